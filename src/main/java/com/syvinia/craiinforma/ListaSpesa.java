/*
 * Runs a shopping list screen: rows saved in listeSpesaProdotti are loaded into a
 * CustomListAdapter at start, and new items typed in an autocomplete field or returned under
 * request code LETTURA_EAN are inserted as SQLite rows and appended to the adapter. Suggestions
 * merge a resource string array with a comma-separated preference value. The adapter keeps two
 * counters, total items and items not yet in the cart, and every add, clear and load updates them
 * in step. Static fields expose the text field, list and counter views, and setProdottiSuggeriti
 * needs onCreate to have set textView and prodottiSuggeriti first.
 */
package com.syvinia.craiinforma;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

public class ListaSpesa extends ListActivity {
	//	variabili prodotto
	private static ArrayList<String> prodottiSuggeriti;
	/**
	 * Static, so these hold the views of the most recently created instance.
	 */
	public static MultiAutoCompleteTextView textView = null;
	public static ListView livProdotti = null;
	public static TextView txtNumProd = null;
	public static TextView txtNumDaTrovare = null;
	
	/**
	 * prodIns replaces this field with a fresh one-item list, so afterwards it is no longer the
	 * list given to the adapter; items reach the adapter only through newAdpt.add.
	 */
	ArrayList<Prodotto> listaProdotti = null;
	private CustomListAdapter newAdpt = null;
	private ImageButton btnAggiungi = null;
	private ImageButton btnReset = null;
	private ImageButton btnElimina = null;
	private ImageButton btnInfo = null;
    private PopupWindow pw = null;
    
	/**
	 * Request code matched in onActivityResult.
	 */
	final int LETTURA_EAN = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Errors while setting up the window and layout are logged with tag ERROR, and onCreate
		// carries on.
		try{
			super.onCreate(savedInstanceState);
			// Window features must be requested before setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.lista_spesa);
		}catch(Exception e){
			Log.e("ERROR", "ERROR IN CODE: " + e.toString());  
			e.printStackTrace();  
		}
		
		livProdotti = (ListView) findViewById(android.R.id.list);
		textView = (MultiAutoCompleteTextView) findViewById(R.id.actProdotto);
		
		/* AUTOCOMPLETE+SPAZI DI TEXTVIEW */
		//	prodotti "comuni" presi dall'array
		ArrayList<String> prodottiComuni = new ArrayList<String>(
				Arrays.asList(getResources().getStringArray(R.array.prodotticomuni))
		);
		
		//	prodotti "non comuni" presi dalle proprietà
		SharedPreferences settings = getSharedPreferences(Utils.VARS_NAME, Context.MODE_PRIVATE);
		// split(",") on an empty stored value gives one empty string, so an empty entry joins the
		// suggestions; "latte,pane" would give two entries.
		ArrayList<String> prodottiAggiunti = new ArrayList<String>(
				Arrays.asList(settings.getString("prodottiAggiunti", "").split(","))
		);
		
		//	dichiarazioni 
		prodottiSuggeriti = new ArrayList<String>(prodottiComuni.size() + prodottiAggiunti.size());
		// Must run after textView is assigned, since it sets the adapter and tokenizer on it.
		setProdottiSuggeriti(prodottiComuni, prodottiAggiunti, this);
		/* FINE AUTOCOMPLETE+SPAZI DI TEXTVIEW */
		
		txtNumProd = (TextView) findViewById(R.id.txtNumProd);
		txtNumDaTrovare = (TextView) findViewById(R.id.txtNumDaTrovare);
		
		listaProdotti = new ArrayList<Prodotto>();
		
		/* INSERIMENTO SALVATAGGIO SQLITE DEI PRODOTTI DELLA LISTA DELLA SPESA */
		newAdpt = new CustomListAdapter(this, R.layout.prodotto_lista, listaProdotti);
		setListAdapter(newAdpt);

		//	carica i prodotti salvati
		String[] resultColumns = {"_id", "NomeLista", "NomeProd", "Ean", "NelCarrello", "Suggerimento"};		
		// Reads every saved row with no filter or order; the indexes used below follow
		// resultColumns.
		Cursor crsDati = App.myDB.getReadableDatabase().query(
				"listeSpesaProdotti", resultColumns,
				null,
				null, null, null, null, null
		);
		
		if(crsDati.moveToFirst()){
			//	pulisce la listview
			newAdpt.clear();
			newAdpt.setiNumProd(0);
			newAdpt.setiNumDaTrovare(0);
			
			do{
				//	prepara i prodotti
				Prodotto p = new Prodotto();
				
				p.setiIdProd(crsDati.getInt(0));
				p.setsNome(crsDati.getString(2));
				p.setsEan(crsDati.getString(3));
				
				// Any value above zero counts as true, matching the 1 or 0 written by prodIns.
				boolean bNelCarrello = crsDati.getInt(4) > 0,
						suggerito = crsDati.getInt(5) > 0;
				p.setbNelCarrello(bNelCarrello);
				p.setbSuggerimento(suggerito);
							
				newAdpt.notifyDataSetChanged();
	        	newAdpt.add(p);
	        	
	        	//	contatori
	        	newAdpt.setiNumProd(newAdpt.getiNumProd() + 1);
	        	if(!p.getbNelCarrello())
	        		newAdpt.setiNumDaTrovare(newAdpt.getiNumDaTrovare() + 1);
			}while(crsDati.moveToNext());
		}
		App.myDB.close();
		
		/* GESTIONE PANNELLO INFORMAZIONI LISTA SPESA */
		//	gestione layout popup informazioni (click sull'immagine)
		btnInfo = (ImageButton) findViewById(R.id.imbInfo);
		btnInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try{
					// The popup content comes from lista_spesa_info.
					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE); 
			        View layout = inflater.inflate(R.layout.lista_spesa_info, (ViewGroup) findViewById(R.id.popup_info));        
			        
			        //	popup informazioni (proprietà indispensabili per il suo corretto funzionamento,
			        //	metodi lanciati appena viene aperto il popup menu, e settaggio del padre dell'oggetto...)
			        pw = new PopupWindow(layout,
			        		(int) Utils.convertDpToPixel(220, ListaSpesa.this),
			        		(int) Utils.convertDpToPixel(300, ListaSpesa.this)
			        );
			        pw.setWindowLayoutMode(0, 0);                           
			        pw.showAtLocation(layout, Gravity.CENTER, 0, 0);
			        pw.update();
			        
			        //	indietro
			        ImageButton imbIndietro = (ImageButton) layout.findViewById(R.id.imbIndietro);
			        // The back button inside the popup dismisses it; pw holds only the latest
			        // popup, since each info click builds a new one.
			        imbIndietro.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
					        pw.dismiss();
						}
					});
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		});
		
		//	aggiungi prodotto
		btnAggiungi = (ImageButton) findViewById(R.id.imbAggiungi);
		btnAggiungi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The length is checked on the raw text, and trimming happens afterwards.
				if(textView.getText().length() > 0){
					//	aggiorna tabella
					prodIns(textView.getText().toString().trim());						
				}
			}
		});
		
		//	riavvia prodotti da trovare
		btnReset = (ImageButton) findViewById(R.id.imbReset);
		btnReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The adapter method decides what is reset; notifyDataSetChanged then redraws the
				// rows.
				newAdpt.resetNumDaTrovare();
				
				newAdpt.notifyDataSetChanged();
			}
		});
		
		//	elimina lista prodotti
		btnElimina = (ImageButton) findViewById(R.id.imbElimina);
		btnElimina.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
        		// The confirmation dialog is shown only when the list has items.
        		if(newAdpt.getCount() > 0){
					AlertDialog.Builder miaAlert = new AlertDialog.Builder(ListaSpesa.this);
					miaAlert.setMessage("Si \u00e8 sicuri di voler cancellare la lista?");
					
					miaAlert.setPositiveButton("S\u00ec", new DialogInterface.OnClickListener() {
						//	dichiara query per eliminare tutto quanto presente
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Deletes every row of the table, whatever its NomeLista.
							String sSql = "DELETE FROM listeSpesaProdotti;";
							
							App.myDB.getWritableDatabase().execSQL(sSql);
					        
				        	//	cancellato tutto, svuotiamo direttamente la listview
					        newAdpt.clear();
					        newAdpt.setiNumProd(0);
					        newAdpt.setiNumDaTrovare(0);
					        newAdpt.notifyDataSetChanged();
						}
					});
				
					miaAlert.setNegativeButton("No", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							//	non fa nulla
						}
					});
					
					AlertDialog alert = miaAlert.create();
					alert.show();
        		}
			}			
		});		
	}
	
	/**
	 * Duplicates from the two sources are kept; the case-insensitive sort orders "pane", "Burro",
	 * "acqua" as acqua, Burro, pane.
	 */
	public static void setProdottiSuggeriti(ArrayList<String> prodottiComuni, ArrayList<String> prodottiAggiunti, Context ctx){		
		//	recupera e ordina i prodotti presenti in entrambe le liste
		prodottiSuggeriti.clear();
		prodottiSuggeriti.addAll(prodottiComuni);
		prodottiSuggeriti.addAll(prodottiAggiunti);
		Collections.sort(prodottiSuggeriti, String.CASE_INSENSITIVE_ORDER);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>
		(ctx, R.layout.prodotto_comune_li, prodottiSuggeriti);
		
		textView.setAdapter(adapter);
		textView.setTokenizer(new SpaceTokenizer());
	}
	
	/**
	 * Builds a Prodotto for the name and marks it as a suggestion when the name occurs as a
	 * substring of the suggestion list's text, so "pan" matches if "pane" is listed. It inserts a
	 * row not in the cart with an empty Ean, reads back its ROWID as the id, appends it to the
	 * adapter, raises both counters and clears the field.
	 */
	protected void prodIns(String nomeProd){
		int iNelCarrello, iSuggerimento;
		long iLastId = 0;

		listaProdotti = new ArrayList<Prodotto>();
		
		//	crea l'oggetto "prodotto" dal nome ricevuto
		final Prodotto info = new Prodotto();
		info.setsNome(nomeProd);
		info.setbNelCarrello(false);
		
		//	predisponi il prodotto come "Suggerimento"
		if(prodottiSuggeriti.toString().contains(nomeProd))
			info.setbSuggerimento(true);
		
		//	fai il push
		listaProdotti.add(info);
		
		/* INSERIMENTO IN SQLITE INFO PRODOTTO */
		if (listaProdotti != null && listaProdotti.size() > 0) {
			//	date
			SimpleDateFormat s = new SimpleDateFormat("ddMMyyyy");
        	// Today's date as day, month and four-digit year with no separators becomes the
        	// NomeLista value.
        	String sData = s.format(new Date());
        	        	
        	//	inserisce a database il prodotto
        	iNelCarrello = listaProdotti.get(0).getbNelCarrello() ? 1 : 0;
        	iSuggerimento = listaProdotti.get(0).getbSuggerimento() ? 1 : 0;
        	
			// Single quotes in the name are doubled, so "l'olio" is stored as l'olio rather than
			// ending the string literal.
			String sSql =
					"INSERT INTO listeSpesaProdotti(NomeLista, NomeProd, Ean, NelCarrello, Suggerimento) VALUES " +
					"('" + sData + "', " +
					"'" + listaProdotti.get(0).getsNome().replaceAll("'", "''") + "', " +
					"'', " +
					iNelCarrello + ", " +
					iSuggerimento +
					");";
			
			App.myDB.getWritableDatabase().execSQL(sSql);
				
			//	recupera l'id dell'ultima linea inserita
			String sLastId = "SELECT ROWID from listeSpesaProdotti order by ROWID DESC limit 1";
        	Cursor c = App.myDB.getReadableDatabase().rawQuery(sLastId, null);
        	// If the query returns no row, the id stays 0.
        	if (c != null && c.moveToFirst()) {
        	   iLastId = c.getLong(0); //The 0 is the column index, we only have 1 column, so the index is 0
        	}
     	
        	App.myDB.close();
        	
        	listaProdotti.get(0).setiIdProd(iLastId);
        	
			//	aggiunge il prodotto al pannello
			newAdpt.add(listaProdotti.get(0));
			
			//	numero prodotti nella spesa
			newAdpt.setiNumProd(newAdpt.getiNumProd() + 1);

			//	numero prodotti da trovare
			newAdpt.setiNumDaTrovare(newAdpt.getiNumDaTrovare() + 1);

			//	resetta controllo text
			textView.setText("");
    	}
		
		newAdpt.notifyDataSetChanged();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Only LETTURA_EAN is handled, and only with RESULT_OK; the name comes from the
		// "NomeProdottoLetto" extra.
		switch(requestCode){
			case(LETTURA_EAN):{
				if (resultCode == Activity.RESULT_OK) {
					//	inserisce il prodotto letto
					prodIns(data.getStringExtra("NomeProdottoLetto"));
				}
				break;
			}
		}
	}
}
