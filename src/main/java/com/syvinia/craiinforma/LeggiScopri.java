/*
 * Shows details for the product whose code arrives in the launching Intent, first from the local
 * "prodotti" table and then, on request, from a SOAP web service. onCreate fills the static data
 * table from the first row whose P3 matches the code, then wires the internet button. The button
 * handler first syncs the "marchi" table from a brand label list, using and refreshing the
 * last-update date kept in "lastupdateinfo". It then asks a second operation for up to 25 detail
 * values for the product. Labels and details share index positions in etichette and etichetteDett,
 * and drawDettaglio adds one table row per pair.
 */
package com.syvinia.craiinforma;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;

public class LeggiScopri extends Activity {
	//	database
    SQLiteDatabase myDB = null;
	private static final String DATABASE_NAME = "JADB.db";

    /* DICHIARAZIONE VARIABILI GLOBALI */
    String[] etichette = new String[25];
    /**
     * Parallel to etichette: slot n of one pairs with slot n of the other, and both have exactly
     * 25 slots to match the etichetta1..etichetta25 columns and the PDL1..PDL25 and PDI1..PDI25
     * JSON keys.
     */
    String[] etichetteDett = new String[25];
    
	//	web-service
	private static final String SOAP_ACTION = "http://mobile.ws.example/Get_pd_info";
	/**
	 * Operation name for the product detail request; SOAP_ACTION is the matching action header
	 * sent with it.
	 */
	private static final String METHOD_NAME = "Get_pd_info";
	private static final String NAMESPACE = "http://mobile.ws.example/";
	/**
	 * Both requests in the click handler are sent to this single endpoint.
	 */
	private static final String URL = "https://db.ws.example/Services/Mobile/Database.asmx";
	/**
	 * Shared by both requests in the click handler, so the detail reply overwrites the parsed
	 * brand reply.
	 */
	private JSONObject jObject;
	private String jString;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.leggi_scopri);	
		
		//	dichiarazioni
		Intent intent = getIntent();
		// The same code is the P3 lookup key here and the ean_prod parameter of the detail request
		// later.
		String sCod = intent.getStringExtra(getPackageName() + ".myString");

		// This handle is the one the click handler writes through; reads go through
		// App.myDB.getReadableDatabase instead.
		this.myDB = this.openOrCreateDatabase(
				LeggiScopri.DATABASE_NAME,
				MODE_PRIVATE,
				null
		);
		
		/* POPOLAMENTO DETTAGLI PRODOTTO */
		String[] colonneSelez1 = new String[] {"P4", "P5", "P6", "P7"};
		// Only the first matching row is used; P4 to P7 are mapped below to description, type,
		// brand and ingredients.
		Cursor crsProdottoDett = App.myDB.getReadableDatabase().query(
				"prodotti", colonneSelez1,
				"P3 = ?",
				new String[] {sCod}, null, null, null, null
		);
		
		//	se ha trovato qualcosa, compila la tabella con i dettagli del prodotto
		if(crsProdottoDett.moveToFirst()){
			// Column indexes are looked up by name, so the order of colonneSelez1 does not matter;
			// when no row matches, this block is skipped and the four views keep their layout
			// values.
			String descrizione = crsProdottoDett.getString(crsProdottoDett.getColumnIndex("P4"));
			String tipologia = crsProdottoDett.getString(crsProdottoDett.getColumnIndex("P5"));
			String marchio = crsProdottoDett.getString(crsProdottoDett.getColumnIndex("P6"));
			String ingredienti = crsProdottoDett.getString(crsProdottoDett.getColumnIndex("P7"));

			Utils.setTextView(findViewById(R.id.tblDati), R.id.txtDescrDB, descrizione, R.id.txtDescr);
			Utils.setTextView(findViewById(R.id.tblDati), R.id.txtTipoDB, tipologia, R.id.txtTipo);
			Utils.setTextView(findViewById(R.id.tblDati), R.id.txtMarchioDB, marchio, R.id.txtMarchio);
			Utils.setTextView(findViewById(R.id.tblDati), R.id.txtIngredientiDB, ingredienti, R.id.txtIngredienti);
		}
		// Later reads call getReadableDatabase again rather than reusing a handle from here.
		App.myDB.close();
		
		/* CARICAMENTO DETTAGLI PRODOTTO (INTERNET) */
		//	chiama il web service
		Button btnInternet = (Button) findViewById(R.id.BtnInternet);
		// Each click repeats the whole sequence: brand sync first, then product details, and the
		// detail request is sent only if the brand reply was received and parsed.
		btnInternet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Holds the PDLS value of the brand being processed; it is written into the
				// dettagli column.
				int iNumDett = 0;
				// Reopened on every click because the handler writes the brand rows and the update
				// date through this handle.
				LeggiScopri.this.myDB = LeggiScopri.this.openOrCreateDatabase(
						LeggiScopri.DATABASE_NAME,
						MODE_PRIVATE,
						null
				);
				// One row per brand with 25 label columns; IF NOT EXISTS lets repeated clicks run
				// this without error.
				LeggiScopri.this.myDB.execSQL(
						"CREATE TABLE IF NOT EXISTS marchi (_id INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE, " +
							"dettagli BOOLEAN, marchio TEXT, colore TEXT, " +
								"etichetta1 TEXT, etichetta2 TEXT, etichetta3 TEXT, " +
								"etichetta4 TEXT, etichetta5 TEXT, etichetta6 TEXT, " +
								"etichetta7 TEXT, etichetta8 TEXT, etichetta9 TEXT, " +
								"etichetta10 TEXT, etichetta11 TEXT, etichetta12 TEXT, " +
								"etichetta13 TEXT, etichetta14 TEXT, etichetta15 TEXT, " +
								"etichetta16 TEXT, etichetta17 TEXT, etichetta18 TEXT, " +
								"etichetta19 TEXT, etichetta20 TEXT, etichetta21 TEXT, " +
								"etichetta22 TEXT, etichetta23 TEXT, etichetta24 TEXT, " +
								"etichetta25 TEXT" +
						");"
				);
				
				//	recupera la data dell'ultimo aggiornamento della tabella dei marchi
				String currentDateTimeString = "1970-01-01";
				// When lastupdateinfo has no 'marchi' row, the default 1970-01-01 is what gets
				// sent as _datLastUpdate.
				String[] colonne = new String[] {"data"};				
				Cursor cursorDB = App.myDB.getReadableDatabase().query(
						"lastupdateinfo", colonne,
						"tipo = 'marchi'", null, null, null, null, null
				);
				
				// Only the first row's date is read; the delete before each insert below leaves a
				// single 'marchi' row after every sync.
				if(cursorDB.moveToFirst())
					currentDateTimeString = cursorDB.getString(0);
				cursorDB.close();
				
				/* AGGIORNA E CARICA TABELLA MARCHI */
				//	caricare in una tabella specifica l'elenco dei marchi
				SoapObject Request = new SoapObject(NAMESPACE, "Get_Marchi_label_list");
				Request.addProperty("sUser", "YOUR_SERVICE_USER");
	    		Request.addProperty("sPass", "YOUR_SERVICE_PASSWORD");
		    	// The date goes out as stored, in the yyyy-MM-dd form written after a successful
		    	// reply.
		    	Request.addProperty("_datLastUpdate", currentDateTimeString);
		    	
		    	// Create envelope
		    	SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		    	// Makes ksoap2 encode the request in the style .NET web services expect.
		    	soapEnvelope.dotNet = true;
		    	soapEnvelope.setOutputSoapObject(Request);
		    	
		    	//	invocare il web-service
		    	AndroidHttpTransport aht = new AndroidHttpTransport(URL);
		    	
		    	try{
		    		// The reply is expected as one primitive whose text is a JSON document.
		    		Utils.callSoap(aht, "http://mobile.ws.example/Get_Marchi_label_list", soapEnvelope);
		    		SoapPrimitive resultString = (SoapPrimitive) soapEnvelope.getResponse();
		    		
		    		if (resultString instanceof SoapPrimitive) {
			            jString = resultString.toString();
		            }
		    		
		    		//	tira fuori i marchi recuperati
					jObject = new JSONObject(jString);
					
					// Expected shape: {"menu":{"pdl":[...]}}, each element one brand with PDLI
					// name, PDLC colour, PDLS count and labels PDL1 to PDL25.
					JSONArray jsonObj = jObject.getJSONObject("menu")
												.getJSONArray("pdl");			
					
					// A failure inside this block is only printed; no Toast is shown for it.
					try{
						String colore, marchio;			
						// The new date is stored before any brand row is written, so it stays even
						// if a later row throws.
						SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
	                	String sData = s.format(new Date());
	                	
						//	elimina la data del vecchio aggiornamento dei marchi
						LeggiScopri.this.myDB.execSQL("DELETE FROM lastupdateinfo WHERE tipo = 'marchi';");
						
						//	inserisci l'ultimo aggiornamento
						LeggiScopri.this.myDB.execSQL(
								"INSERT INTO lastupdateinfo(tipo, data) VALUES " +
										"('marchi', '" + sData + "');"
						);
						
						for(int i = 0; i < jsonObj.length(); i++) {
							// Fallback text handed to Utils.getJsonStr for every field read in
							// this brand.
							String valoreNul = "Non disponibile";								
							// The integer is concatenated straight into the SQL text as the
							// dettagli value, not bound as a parameter.
							iNumDett = Utils.getJsonInt(jsonObj.getJSONObject(i), "PDLS");								
							marchio = Utils.getJsonStr(jsonObj.getJSONObject(i), "PDLI", valoreNul, true);
							colore = Utils.getJsonStr(jsonObj.getJSONObject(i), "PDLC", valoreNul, true);							
							
							//	assegna le etichette all'array in base al marchio
							for(int l = 0; l < 25; l++){
								// Slot l takes key PDL(l+1), so slot 0 holds PDL1 and slot 24
								// holds PDL25; since the array is overwritten per brand, after the
								// loop it holds the last brand's labels, which are the ones paired
								// with the details below.
								etichette[l] = Utils.getJsonStr(jsonObj.getJSONObject(i), "PDL" + (l + 1), valoreNul, true);
							}

							String sql = "";
							//	valori passati come parametri alla query
							Object[] sqlArgs;
							// Insert or update is chosen by looking the brand name up in marchi.
							if(!marchioInDb(marchio)){
								// After the inlined dettagli value come 27 placeholders: 25
								// labels, then marchio, then colore.
								sql = "INSERT INTO marchi (dettagli, " +
											"etichetta1, etichetta2, " +
											"etichetta3, etichetta4, " +
											"etichetta5, etichetta6, " +
											"etichetta7, etichetta8, " +
											"etichetta9, etichetta10, " +
											"etichetta11, etichetta12, " +
											"etichetta13, etichetta14, " +
											"etichetta15, etichetta16, " +
											"etichetta17, etichetta18, " +
											"etichetta19, etichetta20, " +
											"etichetta21, etichetta22, " +
											"etichetta23, etichetta24, " +
											"etichetta25, marchio, colore) VALUES " +
												"(" + iNumDett + ", ";
								
								// 25 placeholders here plus the two added next make 27, the size
								// of sqlArgs below.
								for(int j = 0; j < 25; j++){
									sql += "?, ";
								}
								
								sql += "?, ? ); ";
								sqlArgs = new Object[27];
							}else{
								// 25 label placeholders, then marchio, colore and the WHERE key
								// make 28 placeholders.
								sql = "UPDATE marchi SET dettagli = " + iNumDett + ",";								
								for(int k = 0; k < 25; k++){
									sql += "etichetta" + (k + 1) + " = ?, ";
								}
								
								sql += "marchio = ?, " +
											"colore = ? " +
											"WHERE marchio = ?; ";
								sqlArgs = new Object[28];
								// The WHERE key is the brand's own name, so the existing row is
								// matched by the same value it is reset to.
								sqlArgs[27] = marchio;
							}
							// Both statements list labels first, then marchio, then colore, so one
							// fill serves both: slots 0 to 24 labels, 25 brand, 26 colour.
							System.arraycopy(etichette, 0, sqlArgs, 0, 25);
							sqlArgs[25] = marchio;
							sqlArgs[26] = colore;
							
							LeggiScopri.this.myDB.execSQL(sql, sqlArgs);
						}
						// Closes the helper that marchioInDb queried; this.myDB stays open.
						App.myDB.close();
				    	/* FINE AGGIORNAMENTO E CARICAMENTO DEL MARCHIO */

						
						/* CARICAMENTO DETTAGLI DATI PRODOTTO */
						//	chiama il web service dei dettagli
						SoapObject Request2 = new SoapObject(NAMESPACE, METHOD_NAME);
						Request2.addProperty("sUser", "YOUR_SERVICE_USER");
			    		Request2.addProperty("sPass", "YOUR_SERVICE_PASSWORD");
				    	Request2.addProperty("ean_prod", sCod);
				    	
				    	// Create envelope
				    	SoapSerializationEnvelope soapEnvelope2 = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				    	soapEnvelope2.dotNet = true;
				    	soapEnvelope2.setOutputSoapObject(Request2);
				    	
				    	//	invocare il web-service
				    	AndroidHttpTransport aht2 = new AndroidHttpTransport(URL);
				    	
				    	try{
				    		// Reply expected as JSON text in a single primitive, as with the brand
				    		// list.
				    		Utils.callSoap(aht, SOAP_ACTION, soapEnvelope2);
				    		SoapPrimitive resultString2 = (SoapPrimitive) soapEnvelope2.getResponse();
				    		
				    		if (resultString2 instanceof SoapPrimitive) {
					            jString = resultString2.toString();
				            }
				    		
				    		//	tira fuori i dettagli del prodotto
				    		jObject = new JSONObject(jString);
							
							// Expected shape: {"menu":{"ppdinfo":{...}}} with keys PDI1 to PDI25.
							JSONObject jsonObj2 = jObject.getJSONObject("menu")
														.getJSONObject("ppdinfo");
							
							try{
								String valoreNul = "Non disponibile";	
								
								//	assegna i dettagli all'array
								for(int p = 0; p < 25; p++){
									// Slot p takes key PDI(p+1); missing keys fall back to
									// valoreNul.
									etichetteDett[p] = Utils.getJsonStr(jsonObj2, "PDI" + (p + 1), valoreNul, true);
								}
								
								//	spento il bottone
								findViewById(R.id.BtnInternet).setVisibility(View.GONE);

								//	disegna i dettagli prodotto
								for(int q = 0; q < 25; q++){
									// The button is hidden just before this, so the 25 rows are
									// appended once per display of the screen.
									drawDettaglio(
											(TableLayout) findViewById(R.id.tblDettagli),
											LeggiScopri.this.etichette[q],
											LeggiScopri.this.etichetteDett[q]
									);
								}							
								/* FINE CARICAMENTO MARCHIO-DETTAGLI */
							} catch (Exception e) {
								e.printStackTrace();
				            }
				    	}catch (Exception ex){
				    		// Reached when the detail request or its reply parsing throws; the
				    		// user sees a long Toast.
				    		ex.printStackTrace();
				    		
				    		//	messaggio di errore!!
				    		CharSequence noDett = "Nessun dettaglio disponibile per questo prodotto";
							int duration = Toast.LENGTH_LONG;
							Toast toast = Toast.makeText(getApplicationContext(), noDett, duration);
							toast.show();	    		
				    	}
					} catch (Exception e) {
						e.printStackTrace();
		            }
		    	}catch (Exception ex){
		    		// Reached when the brand list request fails; the detail request is then never
		    		// sent.
		    		ex.printStackTrace();
		    		
		    		//	messaggio di errore!!
		    		CharSequence noDett = "Nessun dettaglio disponibile per questo prodotto";
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(getApplicationContext(), noDett, duration);
					toast.show();
		    	}
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * True when at least one marchi row has this exact name, so duplicates also count;
	 * String.valueOf turns a null name into the text "null".
	 */
	private boolean marchioInDb(String marchio){
		boolean bMarchioInDb = false;
		String[] colonne = new String[] {"_id"};
		Cursor cursorDB = App.myDB.getReadableDatabase().query(
				"marchi", colonne,
				"marchio = ?",
				new String[] {String.valueOf(marchio)}, null, null, null, null
		);
		
		// The cursor is closed on both branches before returning.
		if(cursorDB.moveToFirst()){
			bMarchioInDb = true;
			cursorDB.close();
		}else
			cursorDB.close();

		return bMarchioInDb;
	}
	
	/**
	 * Appends one row to tbl: the label in bold white with a fixed width, then the detail text in
	 * default style.
	 */
	private void drawDettaglio(TableLayout tbl, String etichetta, String dettaglio){
		//	aggiunge nuovi elementi alla tabella
		TableRow tbr = new TableRow(this);
		TextView txt = new TextView(this);
		// setWidth takes pixels, so this width does not scale with screen density.
		txt.setWidth(110);
		txt.setText(etichetta);
		txt.setTextColor(getResources().getColor(R.color.white));
		txt.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		tbr.addView(txt);
		
		//	set textview
		TextView txt1 = new TextView(this);
		txt1.setText(dettaglio);
		tbr.addView(txt1);
		
		tbl.addView(tbr);		
	}
}
