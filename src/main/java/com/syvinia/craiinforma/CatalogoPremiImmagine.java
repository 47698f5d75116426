/*
 * Shows one prize image from the URL in the "ImgUrl" extra. A worker thread opens the URL and
 * decodes the stream, then sends the bitmap to a HandlerExtension, which puts it into imvPremio. A
 * progress dialog is shown before the thread starts and is dismissed when the thread finishes.
 */
package com.syvinia.craiinforma;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class CatalogoPremiImmagine extends Activity
{
	ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.catalogo_premi_immagine);

		final ImageView imvImmagine = (ImageView) findViewById(R.id.imvPremio);

		final Bundle bundle = getIntent().getExtras();
		// Without the extra, no dialog is shown and the view stays empty.
		if(bundle.getString("ImgUrl") != null)
		{
			// Created in onCreate, so it delivers on the UI thread, where the view may be changed.
			final Handler handler = new HandlerExtension(imvImmagine);
			pd = ProgressDialog.show(this, "", "Download immagine.\nAttendere prego...");
			Thread thread = new Thread(){
				@Override
				public void run() {
					try {
						URL url = new URL(bundle.getString("ImgUrl"));
						InputStream stream = url.openConnection().getInputStream();
						// A null result from a non-image response is still sent, but the handler
						// ignores it, so the view stays empty with no message.
						Bitmap bmp = BitmapFactory.decodeStream(stream);
						stream.close();
						Message message = handler.obtainMessage(1, bmp);
						handler.sendMessage(message);
					} catch(MalformedURLException e) {
						e.printStackTrace();
					} catch(IOException e) {
						e.printStackTrace();
						// The user message is posted to the UI thread because this code runs on
						// the worker thread.
						runOnUiThread(new Runnable() {
							public void run() {
								Utils.msg(CatalogoPremiImmagine.this, "Download immagine non riuscito.");
							}
						});
					}
					// Reached after success or after either caught exception.
					pd.dismiss();
				}
			};
			thread.start();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

    static class HandlerExtension extends Handler {
        private final ImageView imageView;

        private HandlerExtension(ImageView imgView) {
            imageView = imgView;
        }

        @Override
        public void handleMessage(Message message) {
            if (message.obj != null) {
                imageView.setImageBitmap((Bitmap)message.obj);
            }
        }
    }
}
