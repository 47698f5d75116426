/*
 * Shows the details of one producer, chosen by the "idProduttore" extra. onCreate reads that row
 * from "produttorivini" and passes each field to setTextView, which fills the text or hides its
 * container when the value is blank. It then wires the map label to open ProduttoreMappa with the
 * name and address. Both the cursor and App.myDB are closed before onCreate returns.
 */
package com.syvinia.craiinforma;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

public class Produttore extends Activity {

	private Context ctx = this;

	private TextView txtProdMappa = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.produttore);

		txtProdMappa = (TextView) findViewById(R.id.txtProdMappa);

		Bundle bundle = getIntent().getExtras();
		// getInt yields 0 when the extra is missing, so the query then looks up id 0.
		int iIdProduttore = bundle.getInt("idProduttore");

		String[] resultColumns = new String[] { "ragione_sociale", "indirizzo", "citta", "telefono", "email", "sito_internet" };
        Cursor allRows = App.myDB.getReadableDatabase().query("produttorivini", resultColumns, "id = "+iIdProduttore, null, null, null, null, null);
		// Only the first row is used; if none matches, no view is filled and the map label gets no
		// click listener.
		if (allRows.moveToFirst()){
        	final String sRagioneSociale = allRows.getString(allRows.getColumnIndex("ragione_sociale"));
			// Address and city are joined with a space; when both are empty, " " trims to nothing
			// and the address group is hidden.
			final String sIndirizzo = allRows.getString(allRows.getColumnIndex("indirizzo")) + " " + allRows.getString(allRows.getColumnIndex("citta"));
            // The text view itself is passed as the container, so an empty name hides the view
            // itself.
            setTextView(R.id.txtProdRagioneSociale, sRagioneSociale.toUpperCase(), R.id.txtProdRagioneSociale);
            setTextView(R.id.txtProdIndirizzo, sIndirizzo , R.id.linProdIndirizzo);
            setTextView(R.id.txtProdTelefono, allRows.getString(allRows.getColumnIndex("telefono")), R.id.linProdTelefono);
            setTextView(R.id.txtProdEmail, allRows.getString(allRows.getColumnIndex("email")), R.id.linProdEmail);
            setTextView(R.id.txtProdSito, allRows.getString(allRows.getColumnIndex("sito_internet")), R.id.linProdSito);
            
            txtProdMappa.setOnClickListener(new View.OnClickListener() {
    			
    			public void onClick(View v) {
    				if(Utils.isOnline(ctx)) {
    					Intent intent = new Intent(Produttore.this, ProduttoreMappa.class);
    					intent.putExtra("sRagioneSocialeProduttore", sRagioneSociale);
    					intent.putExtra("sIndirizzoProduttore", sIndirizzo);
    					startActivity(intent);
    				}else {
    					Utils.showWarningDialog(ctx, "Nessuna connessione di rete rilevata, impossibile visualizzare la mappa.");
    				}
    			}
    		});
        }
           
        allRows.close();
        App.myDB.close();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * s must not be null because trim is called on it. A hidden group keeps its layout text, since
	 * setText runs only for non-blank values.
	 */
	public void setTextView(int id, String s, int linLay){
		TextView txt = (TextView) findViewById(id);
		if(s.trim().length() > 0){
			txt.setText(s);
			findViewById(linLay).setVisibility(View.VISIBLE);
		}else {
			findViewById(linLay).setVisibility(View.GONE);
		}
	}

}
