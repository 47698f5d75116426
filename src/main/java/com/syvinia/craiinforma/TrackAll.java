/*
 * Main menu screen: it makes sure the shared database helper exists, applies a bundled font to the
 * four text buttons and gives each button a screen to open. The profiles button first counts the
 * rows of the "profili" table and shows a warning instead of opening Profili when there are none.
 * The update button opens AggiornaDati and then counts the "prodotti" rows through
 * verifica_dati_db to decide whether to enable three buttons. Every count goes through the
 * app-wide App.myDB helper and closes it once read.
 */
package com.syvinia.craiinforma;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

public class TrackAll extends Activity{

	/**
	 * Last row count returned by verifica_dati_db; only the update button's handler writes or
	 * reads it.
	 */
	private int numrighe;
	private final Context ctx = this;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		
		// App.myDB is static and shared by every screen, so it is created here only if no other
		// screen has done so; each later click handler relies on it being non-null.
		if (App.myDB == null)
		{
			App.myDB = new SQLiteDBHelper(ctx);
		}
		final Button imgbtncontrollo = (Button) findViewById(R.id.imgbntcontrollo);
		final Button imgbtnprofili = (Button) findViewById(R.id.imgbntprofili);
		final Button imgbtnaggiorna = (Button) findViewById(R.id.imgbntaggiorna);
		Button imgbtnregistrati = (Button) findViewById(R.id.imgbntregistrati);
		ImageButton imgbtnInfo = (ImageButton) findViewById(R.id.imgbtnInfo);
        Typeface tf = Typeface.createFromAsset(ctx.getAssets(), "fonts/CRAI_regular.ttf");
        Utils.setFontMultiple(tf, imgbtncontrollo, imgbtnprofili, imgbtnaggiorna, imgbtnregistrati);
        
		
		imgbtncontrollo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(TrackAll.this, Inigma.class);
				// Tags the intent with this screen's name under the key "NomeActivity".
				intent.putExtra("NomeActivity", "TrackAll");
				startActivity(intent);
			}
		});
		
		imgbtnregistrati.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// One click starts two screens: the registration page in a browser, then
				// AggiornaDati.
				Uri uri = Uri.parse("http://www.supermarket.example/account/account.asp"); 
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				
				Intent intent2 = new Intent(TrackAll.this, AggiornaDati.class);
				startActivity(intent2);
			}
		});

		
		imgbtnaggiorna.setOnClickListener(new View.OnClickListener() {

		
			public void onClick(View v) {
				Intent intent = new Intent(TrackAll.this, AggiornaDati.class);
				startActivity(intent);
				
				// startActivity does not wait for AggiornaDati to run, so this count reflects the
				// "prodotti" table as it is when the button is pressed.
				numrighe=verifica_dati_db();
				// Buttons are only ever enabled here, never disabled; with zero rows nothing
				// changes.
				if(numrighe>0)
				{
					imgbtncontrollo.setEnabled(true);
					imgbtnprofili.setEnabled(true);
					imgbtnaggiorna.setEnabled(true);
				}
				
			}
		});


		imgbtnprofili.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {								   
            		String[] columns = new String[] {"U2","U3"};
            		Cursor c = App.myDB.getReadableDatabase().query("profili", columns, null, null, null, null, null, null); 
				   
            		// Only the row count is used, so the selected columns are not read; the cursor
            		// and shared helper are closed before branching so neither branch leaves them
            		// open.
            		Integer cindex = c.getCount();
            		c.close();
            		App.myDB.close();
			    	if( cindex==0 )
			    	{
			    		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			    		builder.setTitle("ATTENZIONE");
			    		builder.setIcon(R.drawable.alerts_and_states_warning);
			    		// setCancelable(false) means only the OK button closes the dialog, and its
			    		// empty listener just lets it dismiss.
			    		builder.setMessage("Nessun profilo trovato!")
	               		.setCancelable(false)
	               		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	               			public void onClick(DialogInterface dialog, int id) {
	               				}
	               			});
	               			builder.show();
			    	}
			    	else
			    	{					   
						Intent intent = new Intent(TrackAll.this, Profili.class);
						startActivity(intent);		    			
			    	}		
				
			}
		});
		
        imgbtnInfo.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) {
            	Intent intent = new Intent(TrackAll.this, TrackAllInfo.class);
            	startActivity(intent);
            }
        });
		
	}
	
	

    /**
     * Counts the rows of the "prodotti" table, then closes the cursor and the shared helper; an
     * empty table gives 0, which leaves the buttons as they are.
     */
    private int verifica_dati_db()
    {
    	String[] columns = new String[] {"_id,P2"};
    	Cursor c = App.myDB.getReadableDatabase().query("prodotti", columns, null, null, null, null, null, null); 
    	
		Integer cindex = c.getCount();
		c.close();
		App.myDB.close();
		
		return cindex;
  
    }
 
}
