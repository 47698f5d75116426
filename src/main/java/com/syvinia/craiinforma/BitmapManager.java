/*
 * Keeps downloaded images in memory, keyed by their URL string, and writes each new download into
 * a private SharedPreferences file as a string made by Utils.encodeTobase64, so that the
 * constructor can load them back into the map on the next start. fetchBitmap looks in the map
 * first. On a miss it downloads only when Utils.isOnline reports a connection, then stores the
 * result in both the map and the preferences, and returns null on any failure. fetchBitmapOnThread
 * shows a cached image straight away, or runs fetchBitmap on a new thread and passes the result to
 * a HandlerExtension, which shows it only if the view's tag still equals the URL.
 */
package com.syvinia.craiinforma;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class BitmapManager {

    /**
     * Only used for the Utils.isOnline check before a download.
     */
    private Context ctx;
    public final Map<String, Bitmap> bitmapMap;

    /**
     * The same file is read in full by the constructor and written to by fetchBitmap, with the URL
     * string as the key.
     */
    SharedPreferences prefs;

    public BitmapManager(Context context) {

        this.ctx = context;
        // Download threads and the UI thread use the map at once.
        this.bitmapMap = Collections.synchronizedMap(new HashMap<String, Bitmap>());

        // Carica immagini in cache
        prefs = context.getSharedPreferences(Utils.IMMAGINI_NAME, Context.MODE_PRIVATE);
        // Every value in this file is cast to String, so nothing but encoded images may be stored
        // under Utils.IMMAGINI_NAME.
        if (prefs != null) {
            Map<String, ?> imagineMap = prefs.getAll();
            for (Map.Entry<String, ?> entry : imagineMap.entrySet()) {
                bitmapMap.put(String.valueOf(entry.getKey()), Utils.decodeBase64((String) entry.getValue()));
            }
        }

    }

    public Bitmap fetchBitmap(String urlString) {

        Bitmap bitmap = null;

        // A cache hit returns without any network access or preference write.
        if (bitmapMap.containsKey(urlString)) {
            bitmap = bitmapMap.get(urlString);
        }
        else {
            // When offline the result stays null and nothing is stored, so a later call for the
            // same URL tries again.
            if (Utils.isOnline(ctx)) {
                if (BuildConfig.DEBUG) {
                    Log.d(this.getClass().getSimpleName(), "Image url:" + urlString);
                }
                try {
                    long lPrima = System.currentTimeMillis();
                    // fetch returns an in-memory stream of the full body, so decoding does no
                    // further network reads; decodeStream returns null when the bytes are not an
                    // image.
                    bitmap = BitmapFactory.decodeStream(fetch(urlString));
                    long lDopo = System.currentTimeMillis();
                    if ( bitmap != null) {
                        if (BuildConfig.DEBUG) {
                            Log.d(this.getClass().getSimpleName(), "Tempo download immagine: " + (lDopo - lPrima) + " millisecondi");
                        }
                        // The memory map is filled before the slower disk write, so other threads
                        // can see the image during commit.
                        bitmapMap.put(urlString, bitmap);
                        // Write image in cache

                        SharedPreferences.Editor editor = prefs.edit();
                        lPrima = System.currentTimeMillis();
                        editor.putString(String.valueOf(urlString), Utils.encodeTobase64(bitmap, 70));
                        // commit writes synchronously on the calling thread, which is why it is
                        // timed here and why this method belongs off the UI thread.
                        editor.commit();
                        lDopo = System.currentTimeMillis();
                        if (BuildConfig.DEBUG) {
                            Log.d(this.getClass().getSimpleName(), "Tempo salvataggio immagine: " + (lDopo - lPrima) + " millisecondi");
                        }

                    }
                    else {
                        if (BuildConfig.DEBUG) {
                            Log.d(this.getClass().getSimpleName(), "Could not get thumbnail");
                        }                    }
                }
                catch (MalformedURLException e) {
                    if (BuildConfig.DEBUG) {
                        Log.e(this.getClass().getSimpleName(), "FetchBitmap failed", e);
                    }
                }
                catch (IOException e) {
                    if (BuildConfig.DEBUG) {
                        Log.e(this.getClass().getSimpleName(), "FetchBitmap failed", e);
                    }
                }
            }
        }

        return bitmap;

    }

    public void fetchBitmapOnThread(final String urlString, final ImageView imageView) {

        // The view stays hidden until a bitmap is set, so a failed or discarded download leaves it
        // hidden.
        imageView.setVisibility(View.GONE);

        if (bitmapMap.containsKey(urlString)) {
            imageView.setImageBitmap(bitmapMap.get(urlString));
            imageView.setVisibility(View.VISIBLE);
        }
        else {

            // Built with the default Handler constructor, so messages are delivered on the Looper
            // of the thread calling this method, normally the UI thread that may touch the view.
            final Handler handler = new HandlerExtension(urlString, imageView);

            Thread thread = new Thread() {
                @Override
                public void run() {
                    Bitmap bitmap = fetchBitmap(urlString);
                    // Only obj is read by handleMessage; a null bitmap is sent too and is ignored
                    // there.
                    Message message = handler.obtainMessage(1, bitmap);
                    handler.sendMessage(message);
                }
            };
            thread.start();
        }
    }

    private InputStream fetch(String urlString) throws MalformedURLException, IOException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet request = new HttpGet(urlString);
        try {
            HttpResponse response = httpClient.execute(request);
            // Read whole, so the connection is closed before the bitmap is decoded.
            return new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
        } finally {
            // Runs after the body has been copied, or after execute fails, so the client never
            // outlives this call.
            httpClient.getConnectionManager().shutdown();
        }
    }

    static class HandlerExtension extends Handler {
        private final String urlString;
        private final ImageView imageView;

        private HandlerExtension(String url, ImageView imgView) {
            urlString = url;
            imageView = imgView;
        }

        @Override
        public void handleMessage(Message message) {
            // The view may have been given a different URL as its tag since the download started,
            // so a late result for the old URL is dropped.
            if ( (imageView.getTag().toString().equals(urlString)) &&
                 (message.obj != null) ) {
                imageView.setImageBitmap((Bitmap) message.obj);
                imageView.setVisibility(View.VISIBLE);
            }
        }

    }

}
