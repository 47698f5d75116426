/*
 * Cart screen: it reads every row of the "carrello" table, looks up each product in "prodotti" and
 * lists the names one per line. With a non-empty cart it shows a send button, which opens
 * InviaCarrello and closes this screen, and an empty button, which asks for confirmation, deletes
 * all cart rows and closes the screen. An empty cart shows "Carrello Vuoto" in a separate text
 * view instead. The options menu has one item, About, which opens Info.
 */
package com.syvinia.craiinforma;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class VisualCarrello extends Activity {

	private static final String DATABASE_NAME = "JADB.db";
	private final Context context = this;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.carrello);
		
		String elenco_prodotti="";

		// Opens JADB.db for read and write, but the handle is closed at once. The reads below go
		// through App.myDB.
		openOrCreateDatabase(DATABASE_NAME,
					SQLiteDatabase.OPEN_READWRITE, null).close();
		
		String[] columns = new String[] {"C2","C3","C4"};
    	Cursor c = App.myDB.getReadableDatabase().query("carrello", columns, null, null, null, null, null, null); 
		
		
		// The row count also bounds the loop below, which advances the cursor once per row.
		Integer cindex = c.getCount();
		
		if( cindex!=0 ){
			c.moveToFirst(); 
			
			for(int indice=0; indice<cindex; indice++){
				
			
				// Index 2 is C4, the third of the requested columns, used as the product's P2 key.
				String prodotto_id = c.getString(2);
				
				String[] columns2= new String[] {"P2","P4"};
	    	    // The id is spliced into the filter unquoted, so it must be a numeric literal.
	    	    Cursor c2 = App.myDB.getReadableDatabase().query("prodotti", columns2, "P2="+prodotto_id, null, null, null, null, null);
	    	    
	    	    // Every cart row needs a matching product: with no match moveToFirst fails and
	    	    // getString throws. Index 1 is P4, the text that is listed.
	    	    c2.moveToFirst();
	    	    // Two products named A and B give " - A\n - B\n".
	    	    elenco_prodotti = elenco_prodotti + " - " + c2.getString(1) + "\n";
	    	    c2.close();
	    	    
				c.moveToNext();
			}
			
			TextView tvelencoprod = (TextView) findViewById(R.id.txtelencoprodotti);
			tvelencoprod.setText(elenco_prodotti);
			
			
			ImageButton invia_carrello = (ImageButton) findViewById(R.id.invia_carrello);
			invia_carrello.setVisibility(View.VISIBLE);
			invia_carrello.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent=new Intent(VisualCarrello.this, InviaCarrello.class);
					startActivity(intent);
					// Finishing removes the cart screen from the back stack, so Back from
					// InviaCarrello does not return to it.
					VisualCarrello.this.finish();
				}
			});

			ImageButton svuota_carrello = (ImageButton) findViewById(R.id.svuota_carrello);
			svuota_carrello.setVisibility(View.VISIBLE);
			svuota_carrello.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage("Vuoi veramente svuotare il carrello?")
					       .setCancelable(false)
					       .setPositiveButton("Si", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	  // The delete runs on a handle opened here for JADB.db.
					        	  // Afterwards that handle and the shared helper are closed and
					        	  // the screen finishes, so the emptied cart is not shown again.
					        	  SQLiteDatabase db = VisualCarrello.this.openOrCreateDatabase(DATABASE_NAME, 
					        				  SQLiteDatabase.OPEN_READWRITE, null);			        	  
					        	  db.execSQL("DELETE FROM carrello;");
					        	  db.close();
					        	  App.myDB.close();
					        	  VisualCarrello.this.finish();
					           }
					       })
					       .setNegativeButton("No", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					                // Cancelling only closes the dialog; the cart is left as it
					                // was.
					                dialog.cancel();
					           }
					       });
					AlertDialog alert = builder.create();
					alert.show();
				}
			});		

		}else{
			TextView tvelencoprod = (TextView) findViewById(R.id.txtvuoto);
			tvelencoprod.setText("Carrello Vuoto");
		}
		// The listeners above don't use this cursor, so it can be closed after they are set.
		c.close();
		   
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu
		.add(0, 2, 0, "About")
		.setIcon(R.drawable.about)
		.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
		  public boolean onMenuItemClick(MenuItem item) {
			Intent intent = new Intent(VisualCarrello.this, Info.class);
 			startActivity(intent);
			// Returning false lets the menu's default handling of the item go on after Info is
			// started.
			return false;
		 }
		});
    	
    	return true;
    }

}
