/*
 * Shows the detail screen for one store whose id arrives as the "myPdvId" intent extra. On
 * creation it sends a SOAP request with the date of the last local refresh and writes the first
 * returned record into the local "puntivenditadett" table. Any failure in that step is printed and
 * skipped, so the screen then uses whatever is already cached. It fills the header from the
 * "puntivendita" table and the hours, departments and services from the detail table, packing the
 * present department and service tiles into rows and counting them in two shared fields. Taps on
 * the address, phone, email and flyer image start map, call, mail and PDF download or viewing.
 */
package com.syvinia.craiinforma;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;

/**
 * Activity for the store detail layout; onCreate does all the loading and view setup, and the
 * other methods place views and keep the tile counts.
 */
public class PuntoVenditaDett extends Activity {
	// SOAP per le informazioni del punto vendita
	private static final String NAMESPACE = "http://soap.example/";
	private static final String METHOD_NAME = "Get_pv_info";
	private static final String SOAP_ACTION = "http://soap.example/Get_pv_info";
	private static final String URL = "https://services.example/Services/Mobile/Database.asmx";
	/**
	 * Parsed JSON body of the latest SOAP reply, read only inside onCreate.
	 */
	private JSONObject jObject;
	/**
	 * Raw text of the SOAP reply, assigned only when the response is a SoapPrimitive.
	 */
	private String jString;
	
	// Database
	private static final String DATABASE_NAME = "JADB.db";
	
	/**
	 * Joins the four address columns, so they show as "A - B - C - D".
	 */
	private String sep = " - ";
	/**
	 * Coordinates are kept as integers from the master row; the address click divides them by
	 * 1000000.0, so 45123456 becomes 45.123456.
	 */
	private Integer latitudine;
	private Integer longitudine;
	
	/**
	 * An empty link means no flyer: the image is hidden and the "no flyer" message is shown
	 * instead.
	 */
	private String link_volantino = "";
	
	/**
	 * Kept as fields because the completion receiver, built later inside a click listener, needs
	 * the manager and the id returned by enqueue to query the right download.
	 */
	private DownloadManager dm;
	private long enqueue;
	
	/**
	 * Running counts of visible departments and services. They start at 0 and only
	 * drawRepartoServizio raises them. Each count picks the row for the next tile and decides
	 * whether the empty message appears.
	 */
	private int iNumServizi = 0;
	private int iNumReparti = 0;

	/**
	 * Progress dialog and download receiver are fields so a new download can replace the old
	 * receiver and onDestroy can release both.
	 */
	private ProgressDialog pd;
	private BroadcastReceiver onComplete = null;
	
	/**
	 * Gives anonymous listeners the activity context, since this inside them means the listener.
	 */
	private Context ctx = this;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.punto_vendita_dett);

		// Recupero intent
		Bundle bundle = getIntent().getExtras();
		// This one id keys both the "idpdv" column of the detail table and the "id" column of the
		// master table.
		final String myPdvId = bundle.getString("myPdvId");

		SoapObject Request;
		SoapPrimitive resultString;
		String[] resultColumns;
		Cursor allRows;
		String currentDateTime;

		Request = new SoapObject(NAMESPACE, METHOD_NAME);

		Request.addProperty("sUser", "YOUR_SOAP_USER");
		Request.addProperty("sPass", "YOUR_SOAP_PASSWORD");

		// Reads when this store's detail row was last stored and sends that date to the server;
		// with no cached row the fixed date "1970-01-01" is sent instead.
		resultColumns = new String[] { "datlastupd" };
		allRows = App.myDB.getReadableDatabase().query("puntivenditadett",
				resultColumns, "idpdv = ?", new String[] { myPdvId }, null, null, null,
				null);

		if (allRows.moveToFirst()) {
			currentDateTime = allRows.getString(0);
		} else {
			currentDateTime = "1970-01-01";
		}

		allRows.close();

		Request.addProperty("_datLastUpdate", currentDateTime);
		Request.addProperty("id_puntovendita", myPdvId);

		// SOAP 1.1 envelope with dotNet set, which makes ksoap2 encode the request in the form
		// .NET ASMX services expect.
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		
		envelope.setOutputSoapObject(Request);

		AndroidHttpTransport aht = new AndroidHttpTransport(URL);

		try {
			Utils.callSoap(aht, SOAP_ACTION, envelope);

			// The response is cast straight to SoapPrimitive, so a reply of another type throws
			// into the outer catch and the cache is left as it was.
			resultString = (SoapPrimitive) envelope.getResponse();

			// Costruisco l'oggetto JSon con il risultato SOAP
			if (resultString instanceof SoapPrimitive) {
				jString = resultString.toString();
			}

			// The reply text must be a JSON object whose "menu" object holds a "pvinfo" array; a
			// missing key throws JSONException into the outer catch.
			jObject = new JSONObject(jString);

			JSONObject menuObj = jObject.getJSONObject("menu");
			JSONArray menuitemArray = menuObj.getJSONArray("pvinfo");

			// Leggo il primo elemento
			try {
				// Only the first array element is used; an empty array throws into the inner catch
				// and nothing is written.
				JSONObject jsonObj = menuitemArray.getJSONObject(0);

				// I1 is the store id, read with getInt, which throws if it is absent. I2 to I8
				// fill the seven hour columns lun to dom, I9 to I16 the service flags and I19 to
				// I29 the department flags; I17 and I18 are never read.
				Integer id = jsonObj.getInt("I1");
				String lun = Utils.getJsonStr(jsonObj, "I2", "Non disponibile");
				String mar = Utils.getJsonStr(jsonObj, "I3", "Non disponibile");
				String mer = Utils.getJsonStr(jsonObj, "I4", "Non disponibile");
				String gio = Utils.getJsonStr(jsonObj, "I5", "Non disponibile");
				String ven = Utils.getJsonStr(jsonObj, "I6", "Non disponibile");
				String sab = Utils.getJsonStr(jsonObj, "I7", "Non disponibile");
				String dom = Utils.getJsonStr(jsonObj, "I8", "Non disponibile");
				Integer bancomat = Utils.getJsonInt(jsonObj, "I9");
				Integer carta_credito = Utils.getJsonInt(jsonObj, "I10");
				Integer parcheggio = Utils.getJsonInt(jsonObj, "I11");
				Integer buoni_pasto = Utils.getJsonInt(jsonObj, "I12");
				Integer consegna_domicilio = Utils.getJsonInt(jsonObj, "I13");
				Integer e_commerce = Utils.getJsonInt(jsonObj, "I14");
				Integer sviluppo_foto = Utils.getJsonInt(jsonObj, "I15");
				Integer toteminf = Utils.getJsonInt(jsonObj, "I16");
				Integer pescheria = Utils.getJsonInt(jsonObj, "I19");
				Integer macelleria = Utils.getJsonInt(jsonObj, "I20");
				Integer ortofrutta = Utils.getJsonInt(jsonObj, "I21");
				Integer pane_fresco = Utils.getJsonInt(jsonObj, "I22");
				Integer salumi_formaggi = Utils.getJsonInt(jsonObj, "I23");
				Integer gastronomia_servita = Utils.getJsonInt(jsonObj, "I24");
				Integer edicola = Utils.getJsonInt(jsonObj, "I25");
				Integer giocattoli = Utils.getJsonInt(jsonObj, "I26");
				Integer tabacchi = Utils.getJsonInt(jsonObj, "I27");
				Integer casalinghi = Utils.getJsonInt(jsonObj, "I28");
				Integer ecopoint = Utils.getJsonInt(jsonObj, "I29");

				// Costruisco la query SQL da passare al DB
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				// Today's date uses the same yyyy-MM-dd shape as the default above and is stored
				// as datlastupd, so the next visit sends it back as _datLastUpdate.
				currentDateTime = sdf.format(new Date());

				String sql;
				Object[] sqlArgs;

				// Se il dealer esiste lo aggiorno
				if (pvInDb(id)) {
					// Has 27 SET placeholders plus the WHERE id, 28 in all; sqlArgs must list the
					// values in exactly this order, with id last.
					sql = "UPDATE puntivenditadett SET datlastupd = ?"
							+ ", lun = ?"
							+ ", mar = ?, mer = ?"
							+ ", gio = ?, ven = ?"
							+ ", sab = ?, dom = ?"
							+ ", bancomat = ?, carta_credito = ?"
							+ ", parcheggio = ?"
							+ ", buoni_pasto = ?"
							+ ", consegna_domicilio = ?"
							+ ", e_commerce = ?"
							+ ", sviluppo_foto = ?"
							+ ", toteminf = ?, pescheria = ?"
							+ ", macelleria = ?"
							+ ", ortofrutta = ?"
							+ ", pane_fresco = ?"
							+ ", salumi_formaggi = ?"
							+ ", gastronomia_servita = ?"
							+ ", edicola = ?, giocattoli = ?"
							+ ", tabacchi = ?"
							+ ", casalinghi = ?, ecopoint = ?"
							+ " WHERE idpdv = ?; ";
					sqlArgs = new Object[] { currentDateTime, lun, mar, mer,
							gio, ven, sab, dom, bancomat, carta_credito,
							parcheggio, buoni_pasto, consegna_domicilio,
							e_commerce, sviluppo_foto, toteminf, pescheria,
							macelleria, ortofrutta, pane_fresco,
							salumi_formaggi, gastronomia_servita, edicola,
							giocattoli, tabacchi, casalinghi, ecopoint, id };
				}
				// Altrimenti lo inserisco
				else {
					// Has 28 columns and 28 placeholders with idpdv first; moving a column means
					// moving its value to the same place in sqlArgs.
					sql = "INSERT INTO "
							+ "puntivenditadett(idpdv, "
							+ "datlastupd, lun, mar, "
							+ "mer, gio, ven, sab, "
							+ "dom, bancomat, "
							+ "carta_credito, "
							+ "parcheggio, "
							+ "buoni_pasto, "
							+ "consegna_domicilio, "
							+ "e_commerce, "
							+ "sviluppo_foto, toteminf, pescheria, "
							+ "macelleria, ortofrutta, pane_fresco, "
							+ "salumi_formaggi, gastronomia_servita, edicola, "
							+ "giocattoli, tabacchi, casalinghi, "
							+ "ecopoint) " + "VALUES (?"
							+ ",?"
							+ ", ?"
							+ ", ?, ?, ?"
							+ ", ?, ?, ?"
							+ ", ?, ?, ?"
							+ ", ?, ?"
							+ ", ?, ?"
							+ ", ?, ?"
							+ ", ?, ?"
							+ ", ?, ?"
							+ ", ?, ?"
							+ ", ?, ?"
							+ ", ?, ?"
							+ "); ";
					sqlArgs = new Object[] { id, currentDateTime, lun, mar,
							mer, gio, ven, sab, dom, bancomat, carta_credito,
							parcheggio, buoni_pasto, consegna_domicilio,
							e_commerce, sviluppo_foto, toteminf, pescheria,
							macelleria, ortofrutta, pane_fresco,
							salumi_formaggi, gastronomia_servita, edicola,
							giocattoli, tabacchi, casalinghi, ecopoint };

				}

				// execSQL binds sqlArgs by position: the Integer flags bind as numbers and the
				// hours and date as text.
				App.myDB.getWritableDatabase().execSQL(sql, sqlArgs);
			}

			catch (Exception e) {
				// Errors while reading the record or writing the row are only printed, so the
				// screen is still built from the existing cache.
				e.printStackTrace();
			}
		}

		catch (Exception e) {
			// Transport, cast and JSON failures are handled the same way, so the screen still
			// opens with cached data when offline.
			e.printStackTrace();
		}

		allRows.close();
		
		// Carico i dati
		resultColumns = new String[] { "ragione_sociale", "indirizzo", "citta",
				"cap", "provincia", "telefono", "fax", "email", "latitudine", "longitudine", "link_volantino" };
		// The master row fills the header. If no row matches, the header views keep their layout
		// text and link_volantino stays empty.
		allRows = App.myDB.getReadableDatabase().query("puntivendita",
				resultColumns, "id = ?", new String[] { myPdvId }, null, null, null, null);

		if (allRows.getCount() > 0) {
			allRows.moveToFirst();

			// Each setTextView call hides the linked container when the text is empty; for the
			// name both ids are the same, so the label hides itself.
			setTextView(R.id.txtRagSoc, Utils.getStringDef(allRows.getString(0)), R.id.txtRagSoc);

			setTextView(R.id.txtIndirizzo, Utils.getStringDef(allRows.getString(1))
					+ sep + Utils.getStringDef(allRows.getString(2)) + sep
					+ Utils.getStringDef(allRows.getString(3)) + sep
					+ Utils.getStringDef(allRows.getString(4)), R.id.trIndirizzo);

			setTextView(R.id.txtTelefono, Utils.getStringDef(allRows.getString(5)), R.id.linTelefono);

			setTextView(R.id.txtFax, Utils.getStringDef(allRows.getString(6)), R.id.linFax);

			setTextView(R.id.txtEmail, Utils.getStringDef(allRows.getString(7)), R.id.trEmail);
			
			// Columns 8 and 9 are read with getInt, so the coordinates stay integers until the
			// address click scales them.
			latitudine = allRows.getInt(8);
			longitudine = allRows.getInt(9);		
			link_volantino = Utils.getStringDef(allRows.getString(10));
		}

		allRows.close();
		
		// A null column list returns every column, so the values below are fetched by name through
		// getColumnIndex, not by position.
		allRows = App.myDB.getReadableDatabase().query("puntivenditadett", null, "idpdv = ?", new String[] { myPdvId }, null, null, null, null);
		
		if (allRows.getCount() > 0) {
			allRows.moveToFirst();
			
			// Orari
			setTextView(R.id.txtOrarioLun, allRows.getString(allRows.getColumnIndex("lun")), R.id.txtOrarioLun);
			setTextView(R.id.txtOrarioMar, allRows.getString(allRows.getColumnIndex("mar")), R.id.txtOrarioMar);
			setTextView(R.id.txtOrarioMer, allRows.getString(allRows.getColumnIndex("mer")), R.id.txtOrarioMer);
			setTextView(R.id.txtOrarioGio, allRows.getString(allRows.getColumnIndex("gio")), R.id.txtOrarioGio);
			setTextView(R.id.txtOrarioVen, allRows.getString(allRows.getColumnIndex("ven")), R.id.txtOrarioVen);
			setTextView(R.id.txtOrarioSab, allRows.getString(allRows.getColumnIndex("sab")), R.id.txtOrarioSab);
			setTextView(R.id.txtOrarioDom, allRows.getString(allRows.getColumnIndex("dom")), R.id.txtOrarioDom);
			
			// Reparti
			LinearLayout linNessunReparto = (LinearLayout) findViewById(R.id.linNessunReparto);
			TableLayout tblReparti = (TableLayout) findViewById(R.id.tblReparti);
			TableRow tbrReparti1 = (TableRow) findViewById(R.id.tbrReparti1);
			TableRow tbrReparti2 = (TableRow) findViewById(R.id.tbrReparti2);
			TableRow tbrReparti3 = (TableRow) findViewById(R.id.tbrReparti3);
			TableRow tbrReparti4 = (TableRow) findViewById(R.id.tbrReparti4);

			/****************** REPARTI ******************/
			// Dispongo nelle righe i reparti presenti
			drawRepartoServizio(0, allRows.getInt(allRows.getColumnIndex("pescheria")), R.id.frPescheria, tbrReparti1, getiNumReparti());
			drawRepartoServizio(0, allRows.getInt(allRows.getColumnIndex("macelleria")), R.id.frMacelleria, tbrReparti1, getiNumReparti());
			drawRepartoServizio(0, allRows.getInt(allRows.getColumnIndex("ortofrutta")), R.id.frOrtofrutta, tbrReparti1, getiNumReparti());
			drawRepartoServizio(0, allRows.getInt(allRows.getColumnIndex("pane_fresco")), R.id.frPaneFresco, tbrReparti2, getiNumReparti());
			drawRepartoServizio(0, allRows.getInt(allRows.getColumnIndex("salumi_formaggi")), R.id.frSalumiFormaggi, tbrReparti2, getiNumReparti());
			drawRepartoServizio(0, allRows.getInt(allRows.getColumnIndex("gastronomia_servita")), R.id.frGastronomiaServita, tbrReparti2, getiNumReparti());
			drawRepartoServizio(0, allRows.getInt(allRows.getColumnIndex("edicola")), R.id.frEdicola, tbrReparti3, getiNumReparti());
			drawRepartoServizio(0, allRows.getInt(allRows.getColumnIndex("giocattoli")), R.id.frGiocattoli, tbrReparti3, getiNumReparti());
			drawRepartoServizio(0, allRows.getInt(allRows.getColumnIndex("tabacchi")), R.id.frTabacchi, tbrReparti3, getiNumReparti());
			drawRepartoServizio(0, allRows.getInt(allRows.getColumnIndex("casalinghi")), R.id.frCasalinghi, tbrReparti4, getiNumReparti());
			drawRepartoServizio(0, allRows.getInt(allRows.getColumnIndex("ecopoint")), R.id.frEcopoint, tbrReparti4, getiNumReparti());
			
			// Individuo i reparti nascondo la riga se non presenti
			if(getiNumReparti() == 0) {
				TextView tv = new TextView(this);
				tv.setText("Nessun reparto disponibile");
				
				linNessunReparto.addView(tv);
				linNessunReparto.setVisibility(View.VISIBLE);
				tblReparti.setVisibility(View.GONE);
			}
			else {
				linNessunReparto.setVisibility(View.GONE);
				tblReparti.setVisibility(View.VISIBLE);
			}
			
			/****************** SERVIZI ******************/
			LinearLayout linNessunServizio = (LinearLayout) findViewById(R.id.linNessunServizio);
			TableLayout tblServizi = (TableLayout) findViewById(R.id.tblServizi);
			TableRow tbrServizi1 = (TableRow) findViewById(R.id.tbrServizi1);
			TableRow tbrServizi2 = (TableRow) findViewById(R.id.tbrServizi2);
			TableRow tbrServizi3 = (TableRow) findViewById(R.id.tbrServizi3);
			
			// Dispongo nelle righe i servizi presenti
			drawRepartoServizio(1, allRows.getInt(allRows.getColumnIndex("bancomat")), R.id.frBancomat, tbrServizi1, getiNumServizi());
			drawRepartoServizio(1, allRows.getInt(allRows.getColumnIndex("carta_credito")), R.id.frCartaCredito, tbrServizi1, getiNumServizi());
			drawRepartoServizio(1, allRows.getInt(allRows.getColumnIndex("parcheggio")), R.id.frParcheggio, tbrServizi1, getiNumServizi());
			drawRepartoServizio(1, allRows.getInt(allRows.getColumnIndex("buoni_pasto")), R.id.frBuoniPasto, tbrServizi2, getiNumServizi());
			drawRepartoServizio(1, allRows.getInt(allRows.getColumnIndex("consegna_domicilio")), R.id.frConsegnaDomicilio, tbrServizi2, getiNumServizi());
			drawRepartoServizio(1, allRows.getInt(allRows.getColumnIndex("e_commerce")), R.id.frEcommerce, tbrServizi2, getiNumServizi());
			drawRepartoServizio(1, allRows.getInt(allRows.getColumnIndex("sviluppo_foto")), R.id.frSviluppoFoto, tbrServizi3, getiNumServizi());
			drawRepartoServizio(1, allRows.getInt(allRows.getColumnIndex("toteminf")), R.id.frTotemInf, tbrServizi3, getiNumServizi());
			
			// Individuo i servizi nascondo la riga se non presenti
			if(getiNumServizi() == 0) {
				TextView tv = new TextView(this);
				tv.setText("Nessun servizio disponibile");
				
				linNessunServizio.addView(tv);
				linNessunServizio.setVisibility(View.VISIBLE);
				tblServizi.setVisibility(View.GONE);
			}
			else {
				linNessunServizio.setVisibility(View.GONE);
				tblServizi.setVisibility(View.VISIBLE);
			}
		}
		
		// All database reads end here; none of the listeners below touch the database.
		App.myDB.close();
		
		TextView txtIndirizzo = (TextView) findViewById(R.id.txtIndirizzo);
		// The map opens only when online and when Utils.checkGooglePlayServices passes. Offline
		// shows a warning, and a failed check does nothing here.
		txtIndirizzo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Check della connessione di rete
				if(Utils.isOnline(ctx)) {
					// Check Google Play Services
					if(Utils.checkGooglePlayServices(PuntoVenditaDett.this)) {
						Intent myIntent = new Intent(PuntoVenditaDett.this, CercaPuntoVendita.class);
						// The scaled coordinates are sent as doubles under "lat" and "lng".
						myIntent.putExtra("lat", latitudine / 1000000.0);
						myIntent.putExtra("lng", longitudine / 1000000.0);
				        startActivity(myIntent);
					}
				}
				else
					Utils.showWarningDialog(ctx, "Nessuna connessione di rete rilevata, impossibile visualizzare la mappa.");
			}
		});	
		
		final TextView txtTelefono = (TextView) findViewById(R.id.txtTelefono);
		txtTelefono.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
		        // ACTION_CALL dials the label's current text directly rather than opening the
		        // dialer, and needs the CALL_PHONE permission.
		        Intent callIntent = new Intent(Intent.ACTION_CALL); 
		        callIntent.setData(Uri.parse("tel:" + txtTelefono.getText())); 
		        startActivity(callIntent); 
			}
		});	
		
		final TextView txtEmail = (TextView) findViewById(R.id.txtEmail);
		txtEmail.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The message/rfc822 type limits the chooser to apps that accept mail. The address
				// comes from the label, with a fixed subject and an empty body.
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{(String) txtEmail.getText()});
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Richiesta informazioni");
				emailIntent.putExtra(Intent.EXTRA_TEXT, "");
				startActivity(Intent.createChooser(emailIntent, "Email"));
			}
		});
		
		// Aggiungo il click listener sulle immagini
		ImageView ImgVolantino1 = (ImageView) findViewById(R.id.imgVolantino1);
		
		boolean bVolantino;
		
		// A non-empty link shows the image and wires its tap. Otherwise the image is made
		// INVISIBLE, which keeps its space, and bVolantino drives the message below.
		if (link_volantino.length() > 0) {
			bVolantino = true; 
			
			ImgVolantino1.setVisibility(View.VISIBLE);
			ImgVolantino1.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The file name is the last path segment of the link; a link ending in
					// "/flyer.pdf" gives "flyer.pdf". That name is both the download target and
					// the lookup key in the public Downloads folder.
					Uri uri = Uri.parse(link_volantino);
					File f = new File("" + uri);
					String sFileName = f.getName();
					
					File f1 = new File(Environment.getExternalStorageDirectory() + File.separator + 
		                     Environment.DIRECTORY_DOWNLOADS, sFileName); 
					
					// Il file è presente allora lo visualizzo direttamente
					if(f1.exists())
						Utils.showPdf(PuntoVenditaDett.this, Uri.fromFile(f1));
					// Altrimenti lo scarico
					else {
						
						// Check della connessione di rete
						if(Utils.isOnline(ctx)) {
							// Dialog download
							pd = ProgressDialog.show(ctx, "", "Download volantino.\nAttendere prego...");

							dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
							DownloadManager.Request request = new DownloadManager.Request(uri);
							request.setTitle("CraiInForma")
							    .setDescription("Download volantino " + sFileName)
							    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, sFileName)
							    .setShowRunningNotification(true);
							// The id returned here is what the receiver filters on when it queries
							// status.
							enqueue = dm.enqueue(request);
							
							// Only one receiver is registered at a time: the previous one is
							// unregistered before it is replaced, because onDestroy releases only
							// the one held in the field.
							if (onComplete != null)
								unregisterReceiver(onComplete);
							onComplete = new BroadcastReceiver() {
							    public void onReceive(Context ctxt, Intent intent) {
							        String action = intent.getAction();
							        
							        // The broadcast arrives for any DownloadManager download, but
							        // the query filters by the stored enqueue id, so only this
							        // screen's latest request is checked.
							        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
							            DownloadManager.Query query = new DownloadManager.Query();
							            
							            intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
							            
							            query.setFilterById(enqueue);
							            Cursor c = dm.query(query);
							            
							            // Nascondo il dialog
							            pd.dismiss();
							            
							            // Controllo lo stato del download
							            if (c.moveToFirst()) {
							                // On success the file name is taken from the local
							                // URI, looked up again in Downloads and opened only if
							                // it exists. Any other status just closes the dialog.
							                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
							                
							                if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
							                    String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
							                    
							                    Uri uri = Uri.parse(uriString);
							    				File f = new File("" + uri);
							    				String sFileName = f.getName();
							    				
							    				File f1 = new File(Environment.getExternalStorageDirectory() + File.separator + 
							    	                     Environment.DIRECTORY_DOWNLOADS, sFileName); 

							    				// Accertarsi che il file esiste
							    				if(f1.exists())
							    					Utils.showPdf(ctxt, Uri.fromFile(f1));
							                }
							            }
							            // The cursor is closed whether or not a row was found.
							            c.close();
							        }
							    }
							};
							
							// Registered on the activity, so it must be unregistered in onDestroy
							// or by the next download.
							registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
						}
						else
							Utils.showWarningDialog(ctx, "Nessuna connessione di rete rilevata, impossibile scaricare il volantino.");
					}
				}
			});
		}
		else {
			bVolantino = false;
			
			ImgVolantino1.setVisibility(View.INVISIBLE);
		}
		
		// The flyer section uses the same pattern as departments and services: a generated message
		// when absent, the table when present.
		LinearLayout linNessunVolantino = (LinearLayout) findViewById(R.id.linNessunVolantino);
		TableLayout tblVolantini = (TableLayout) findViewById(R.id.tblVolantini);
		
		if(!bVolantino) {
			TextView tv = new TextView(this);
			tv.setText("Nessun volantino disponibile");
			
			linNessunVolantino.addView(tv);
			linNessunVolantino.setVisibility(View.VISIBLE);
			tblVolantini.setVisibility(View.GONE);
		}
		else {
			linNessunVolantino.setVisibility(View.GONE);
			tblVolantini.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true lets the options menu show, but nothing is added to it.
		return true;
	}
	
	@Override
	public void onDestroy(){
	    super.onDestroy();
	    // Releases the receiver and the dialog so neither outlives the activity; both stay null
	    // when no download was started.
	    if(onComplete != null)
	    	unregisterReceiver(onComplete);
	    if(pd != null)
	    	pd.dismiss();
	 }

	/**
	 * Sets the text of view id only when it is non-empty. Otherwise it hides the linkedId view and
	 * leaves the text unchanged. text must not be null, because length() is called on it.
	 */
	public void setTextView(int id, String text, int linkedId) {
		TextView txt = (TextView) findViewById(id);

		if (text.length() > 0)
			txt.setText(text);
		else
			findViewById(linkedId).setVisibility(View.GONE);
	}

	/**
	 * Returns true when the detail table has at least one row whose idpdv equals id; the cursor is
	 * closed on both paths before returning.
	 */
	private boolean pvInDb(Integer id) {
		String[] resultColumns;
		Cursor allRows;

		boolean bInDb;

		// Verifico se il punto vendita è già presente nella tabella di dettaglio
		resultColumns = new String[] { "idpdv" };

		allRows = App.myDB.getReadableDatabase().query("puntivenditadett",
				resultColumns, "idpdv = " + id, null, null, null, null, null);

		if (allRows.moveToFirst()) {
			bInDb = true;
			allRows.close();
		} else {
			bInDb = false;
			allRows.close();
		}

		return bInDb;
	}

	/**
	 * Type 0 counts departments and type 1 counts services. When colVal is 1 the count becomes
	 * iNum + 1, and the tile is taken out of tbr and appended to the row that count selects, so
	 * tiles are packed in call order. Any other colVal hides the tile and leaves the count
	 * unchanged.
	 */
	private void drawRepartoServizio(int type, int colVal, int resFr, TableRow tbr, int iNum) {
		FrameLayout fr = (FrameLayout) findViewById(resFr);
		
		if (colVal == 1) {
			if(type == 1)
				setiNumServizi(iNum + 1);
			else if(type == 0)
				setiNumReparti(iNum + 1);
			
			// The tile must leave its current row first, because a view can have only one parent
			// and addView throws if it still has one.
			tbr.removeView(fr);
		
			if(type == 1)
				rowToDrawServizio(getiNumServizi()).addView(fr);
			else if(type == 0)
				rowToDrawReparto(getiNumReparti()).addView(fr);
			
			fr.setVisibility(View.VISIBLE);
		}
		else
			fr.setVisibility(View.GONE);
	}
	
	/**
	 * Maps a 1-based tile position to rows of three: 1-3 to the first row, 4-6 to the second and
	 * 7-9 to the third. Anything else, including 0, falls back to the first row; for example,
	 * count 5 gives tbrServizi2.
	 */
	public TableRow rowToDrawServizio(int iNumServizi) {
		TableRow tr;
		
		if (iNumServizi > 0 && iNumServizi <= 3)
			tr = (TableRow) findViewById(R.id.tbrServizi1);
		else if (iNumServizi > 3 && iNumServizi <= 6)
			tr = (TableRow) findViewById(R.id.tbrServizi2);
		else if (iNumServizi > 6 && iNumServizi <= 9)
			tr = (TableRow) findViewById(R.id.tbrServizi3);
		else
			tr = (TableRow) findViewById(R.id.tbrServizi1);
		
		return tr;
	}
	
	/**
	 * Same mapping with a fourth row for positions 10-12; for example, the 11th department goes to
	 * tbrReparti4, and 13 or more falls back to the first row.
	 */
	public TableRow rowToDrawReparto(int iNumReparti) {
		TableRow tr;
		
		if (iNumReparti > 0 && iNumReparti <= 3)
			tr = (TableRow) findViewById(R.id.tbrReparti1);
		else if (iNumReparti > 3 && iNumReparti <= 6)
			tr = (TableRow) findViewById(R.id.tbrReparti2);
		else if (iNumReparti > 6 && iNumReparti <= 9)
			tr = (TableRow) findViewById(R.id.tbrReparti3);
		else if (iNumReparti > 9 && iNumReparti <= 12)
			tr = (TableRow) findViewById(R.id.tbrReparti4);
		else
			tr = (TableRow) findViewById(R.id.tbrReparti1);
		
		return tr;
	}

	/**
	 * Plain accessors used by onCreate and drawRepartoServizio; they do no bounds checks.
	 */
	public int getiNumServizi() {
		return iNumServizi;
	}

	public void setiNumServizi(int iNumServizi) {
		this.iNumServizi = iNumServizi;
	}

	public int getiNumReparti() {
		return iNumReparti;
	}

	public void setiNumReparti(int iNumReparti) {
		this.iNumReparti = iNumReparti;
	}
}
