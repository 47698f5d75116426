/*
 * Wine detail screen: it takes an EAN from the "Vino" extra, reads that row from the "vini" table
 * and fills the screen from it. The colour picks a glass image, the producer id is looked up in
 * "produttorivini" for a name, and each text field is hidden with its container when empty.
 * Tapping the producer row or the info text opens Produttore for that producer id. If no wine
 * matches, the layout stays as inflated and no listeners are set; either way the cursor and the
 * shared helper are closed at the end of onCreate.
 */
package com.syvinia.craiinforma;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Vino extends Activity {
	
	private ImageView imvBicchiere = null;
	private TextView txtInfo = null;
	private Context ctx = this;
	private LinearLayout linProduttore = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vino);
        
        imvBicchiere = (ImageView) findViewById(R.id.imvBicchiere);
        txtInfo = (TextView) findViewById(R.id.txtVinoInfo);
        linProduttore = (LinearLayout) findViewById(R.id.linVinoProduttore);
        // The launching intent must carry a "Vino" string extra; getExtras() is null for an intent
        // with no extras.
        String sIdVino = this.getIntent().getExtras().getString("Vino");
        
        //recupero i dati
        String[] saColumns = new String[] {"ean", "denominazione", "zona", "uvaggio", "caratteristiche", "abbinamento", "temperatura", "colore", "idproduttore"};
        // The EAN is bound as a parameter, so it is matched as text.
        Cursor crsVini = App.myDB.getReadableDatabase().query("vini", saColumns, "ean = ?", new String[] {String.valueOf(sIdVino)}, null, null, null, null); 
        if (crsVini.moveToFirst()) {
        	final int iIdProduttore = crsVini.getInt(crsVini.getColumnIndex("idproduttore"));
        	String sColore = crsVini.getString(crsVini.getColumnIndex("colore"));
        	
        	// Colours are compared ignoring case; a value matching none of the five leaves the
        	// layout's default image. colore must be non-null.
        	if (sColore.equalsIgnoreCase("bianco"))
        		imvBicchiere.setImageResource(R.drawable.bicchiere_bianco);
        	else if (sColore.equalsIgnoreCase("rosso"))
        		imvBicchiere.setImageResource(R.drawable.bicchiere_rosso);
        	else if (sColore.equalsIgnoreCase("rosé"))
        		imvBicchiere.setImageResource(R.drawable.bicchiere_rose);
        	else if (sColore.equalsIgnoreCase("bianco frizzante"))
        		imvBicchiere.setImageResource(R.drawable.bicchiere_spumante_bianco);
        	else if (sColore.equalsIgnoreCase("rosso frizzante"))
        		imvBicchiere.setImageResource(R.drawable.bicchiere_rosso_frizzante);
        	
        	//produttore
            Cursor crsProduttore = App.myDB.getReadableDatabase().query("produttorivini", new String[] {"ragione_sociale"}, "id = " + iIdProduttore, null, null, null, null, null);
            // The int producer id is spliced into the filter; no match hides the whole producer
            // row.
            if (crsProduttore.moveToFirst())
            {
            	findViewById(R.id.linVinoProduttore).setVisibility(View.VISIBLE);
            	// The text view is passed as its own container, so only it is toggled; the row was
            	// made visible just above.
            	setTextView(R.id.txtVinoProduttore, crsProduttore.getString(crsProduttore.getColumnIndex("ragione_sociale")), R.id.txtVinoProduttore);
            }
            else
            	findViewById(R.id.linVinoProduttore).setVisibility(View.GONE);
            crsProduttore.close();
            	
        	
        	// Denominazione is upper-cased for display, and like the EAN it uses its own text view
        	// as container. Each column read here must be non-null.
        	setTextView(R.id.txtVinoDenominazione, crsVini.getString(crsVini.getColumnIndex("denominazione")).toUpperCase(), R.id.txtVinoDenominazione);
        	setTextView(R.id.txtVinoEan, crsVini.getString(crsVini.getColumnIndex("ean")), R.id.txtVinoEan);        	
        	setTextView(R.id.txtVinoProvenienza, crsVini.getString(crsVini.getColumnIndex("zona")), R.id.linVinoProvenienza);        
        	setTextView(R.id.txtVinoUvaggio, crsVini.getString(crsVini.getColumnIndex("uvaggio")), R.id.linVinoUvaggio);
        	setTextView(R.id.txtVinoCaratteristiche, crsVini.getString(crsVini.getColumnIndex("caratteristiche")), R.id.linVinoCaratteristiche);
        	setTextView(R.id.txtVinoAbbinamento, crsVini.getString(crsVini.getColumnIndex("abbinamento")), R.id.linVinoAbbinamento);
        	setTextView(R.id.txtVinoTemperatura, crsVini.getString(crsVini.getColumnIndex("temperatura")), R.id.linVinoTemperatura);
        	
            // Both listeners capture the final producer id; txtInfo stays clickable even when the
            // producer row was hidden.
            linProduttore.setOnClickListener(new View.OnClickListener() {
    			
				public void onClick(View view) {
					startActProduttore(iIdProduttore);
				}
		     });
            
            txtInfo.setOnClickListener(new View.OnClickListener() {
    			
				public void onClick(View view) {
					startActProduttore(iIdProduttore);
				}
		     });
            
        }

        crsVini.close();
        // The shared helper is closed here, so later screens reopen it on their next
        // getReadableDatabase call.
        App.myDB.close();        
    }
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds no items, so the screen has an empty options menu.
		return true;
	}
	
	/**
	 * sText must be non-null. Doubled single quotes become one, so "Nero d''Avola" shows as "Nero
	 * d'Avola". An empty text hides only the container, not the text view itself.
	 */
	public void setTextView(int nViewID, String sText, int nIDContainer) {

		TextView txt = (TextView) findViewById(nViewID);         
		if (sText.length() > 0) 
		{
			txt.setText(sText.replace("''", "'")); 
			
			findViewById(nIDContainer).setVisibility(View.VISIBLE);
		} 
		else 
		{
			findViewById(nIDContainer).setVisibility(View.GONE);
		}
		
	}

	/**
	 * The producer id travels as an int extra under "idProduttore".
	 */
	private void startActProduttore(int iIdProduttore)
	{
		Intent intent = new Intent(ctx, Produttore.class);
		intent.putExtra("idProduttore", iIdProduttore);
		ctx.startActivity(intent);		
	}
    
}
