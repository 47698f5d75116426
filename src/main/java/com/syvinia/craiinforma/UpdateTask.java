/*
 * Synchronises local SQLite tables with a SOAP web service as a background task, one dataset after
 * another: puntivendita, prodotti with allergeni, and premi, then vini, produttorivini and cedi
 * only when App.bNuovaVersione is set. Each dataset follows the same path: read its saved
 * timestamp from lastupdateinfo, send it as _datLastUpdate, parse the JSON string the service
 * returns, and write the rows plus a new timestamp in one transaction. The sections share
 * App.myDB, which is closed and reopened between steps, the myDB field, and the
 * AggiornamentoInCorso preference flag. A failure in one section is caught and logged, and the
 * next section still runs. Progress strings go through publishProgress to NotificationHelper, and
 * onPostExecute finishes the notification.
 */
package com.syvinia.craiinforma;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.maps.OverlayItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;

/**
 * The Integer parameters passed to execute are never read, progress values are text labels, and
 * the task returns no result.
 */
public class UpdateTask extends AsyncTask<Integer, String, Void> {

	/**
	 * Each SOAP action is NAMESPACE followed by the method name, and it must match the method name
	 * used to build the matching SoapObject.
	 */
	private static final String SOAP_ACTION_PDV_ALL = "http://soap.example/Get_pvlist_all";
	private static final String SOAP_ACTION_PREMI = "http://soap.example/Get_premi";
	private static final String SOAP_ACTION_PROD = "http://soap.example/Get";
	private static final String SOAP_ACTION_VINI = "http://soap.example/Get_vlist";
	private static final String SOAP_ACTION_PRODUTTORI_VINI = "http://soap.example/Get_vlist_prod";
	private static final String SOAP_ACTION_CEDI = "http://soap.example/Get_cedi_app_functions";
    private static final String METHOD_PREMI = "Get_premi";
    private static final String METHOD_PRODOTTI = "Get";
	private static final String METHOD_PDV_ALL = "Get_pvlist_all";
	private static final String NAMESPACE = "http://soap.example/";
	private static final String URL = "https://services.example/Services/Mobile/Database.asmx";
	/**
	 * Passed as the method name for the SoapObject requests, the same way as the static METHOD_
	 * constants above.
	 */
	private String METHOD_VINI = "Get_vlist";
	private String METHOD_PRODUTTORI_VINI = "Get_vlist_prod";
	private String METHOD_CEDI = "Get_cedi_app_functions";
	/**
	 * ctx supplies the SharedPreferences and the notification helper, so it must outlive the task.
	 */
	Context ctx;
	Activity actCaller;
	/**
	 * Each parsed response is kept in a field, but it is read only inside the same section of
	 * doInBackground that set it.
	 */
	private JSONObject jObjectPremi;
	private JSONObject jObjectProd;
	private JSONObject jObjectVini;
	private JSONObject jObjectProduttoriVini;
	private JSONObject jObjectCedi;
	private JSONObject jObjectPdv;
	/**
	 * Raw response text per dataset; a section that receives no SoapPrimitive leaves the previous
	 * value here.
	 */
	private String jStringPremi;
	private String jStringCedi;
	private String jStringProduttoriVini;
	private String jStringVini;
	private String jStringProd;
	private String jStringPdv;
	/**
	 * Created in the constructor so that onPreExecute can post the notification before any
	 * background work starts.
	 */
	private NotificationHelper mNotificationHelper;

	/**
	 * Reassigned to App.myDB.getWritableDatabase() at the start of each write section, so it
	 * always points at the database of the section that is running.
	 */
	private SQLiteDatabase myDB = null;

	public List<OverlayItem> pdvList = new LinkedList<OverlayItem>();
	/**
	 * Holds the lastupdateinfo UPDATE for puntivendita, which is built before the transaction and
	 * run as its last statement.
	 */
	private String sqlUpd = "";

    public UpdateTask (Context ctx, Activity actCaller) {
        this.ctx = ctx;
		this.actCaller = actCaller;
        mNotificationHelper = new NotificationHelper(ctx);
	}
	// This is called before doInBackground()
	@Override
	protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the notification exists before the first
        // publishProgress call.
        mNotificationHelper.createNotification();
	}

	// This is called each time you call publishProgress()
	@Override
	protected void onProgressUpdate(String... progress) {
        // Only the first string is shown; every call in doInBackground passes one label such as
        // "Prodotti: 40".
        mNotificationHelper.progressUpdate(progress[0]);
	}

	// This is called when doInBackground() is finished
	@Override
	protected void onPostExecute(Void result) {
        // Runs on the UI thread after doInBackground returns, whether or not the sections
        // succeeded, because every failure is caught inside.
        mNotificationHelper.completed();

		// Uses App.actApp rather than the actCaller field, and runs only when the vini/cedi
		// sections were also attempted.
		if(App.bNuovaVersione){
			Utils.checkCedi(ctx, App.actApp);
		}

	}

	/**
	 * Scales Math.random(), which lies in [0, 1), to the span and truncates it, so the result lies
	 * from 'from' up to but not including 'to'. For example, from=5, to=10, random 0.99 gives
	 * 9.95, which becomes 9. Passing a null argument throws on unboxing.
	 */
	public Integer getRandomInRange(Integer from, Integer to) {
		// The cast truncates toward zero, and from == to always returns from.
		Integer randomInteger = (int) ((Math.random() * (to - from)) + from);
		return randomInteger;
	}

	/**
	 * Runs the sections strictly in this order on the worker thread. Each section builds a
	 * request, reads its timestamp, calls the service, and replaces rows inside a transaction.
	 * Only SQLException is caught next to each transaction. JSON and number parse errors escape
	 * past the finally block, which ends the transaction without marking it successful, and they
	 * are caught by the section's outer catch, so neither the rows nor the timestamp of that
	 * section are kept.
	 */
	@Override
	protected Void doInBackground(Integer... params) {

		
		// The flag is committed synchronously before any network work, so other readers of these
		// preferences see the update as running.
		SharedPreferences settings = ctx.getSharedPreferences(Utils.VARS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("AggiornamentoInCorso", true);
		editor.commit();
    	
		Integer iRecordSalvati = 0;
		Integer iRecordCancellati = 0;
		
		// Request for puntivendita; the credentials and the timestamp are added as named
		// properties of this SoapObject.
		SoapObject RequestPv = new SoapObject(NAMESPACE, METHOD_PDV_ALL);

		RequestPv.addProperty("sUser", "YOUR_SERVICE_USER");
		RequestPv.addProperty("sPass", "YOUR_SERVICE_PASSWORD");

		// Starts empty, but both branches below replace it; COUNT(*) always yields one row, so the
		// inner moveToFirst succeeds.
		String currentDateTimeString = "";
		String[] resultColumns = { "data" };
		// Reads the saved timestamp row for tipo 'pdv'; at most the first row is used.
		Cursor allRows = App.myDB.getReadableDatabase().query(
				"lastupdateinfo", resultColumns,
				"tipo = 'pdv'", null,
				null, null, null, null);
		// The saved timestamp is sent only when lastupdateinfo has a row and puntivendita is not
		// empty. Otherwise the default start value asks the service for every record, so an
		// emptied table is refilled completely.
		if (allRows.moveToFirst()) {
			// verifico se effettivamente ho dei pdv sul db... se ho un
			// lastupdate sul db, ma poi il db è vuoto,
			// non facendo l'update completo, non avrei nessun pdv
			Cursor pvCount = App.myDB.getReadableDatabase().rawQuery(
					"SELECT COUNT(*) FROM puntivendita;",
					null);
			if (pvCount.moveToFirst()) {
				if (pvCount.getInt(0) > 0) {
					// Column 0 is "data", the only requested column.
					currentDateTimeString = allRows.getString(0);
				} else {
					currentDateTimeString = "1970-01-01";
				}
			}
			pvCount.close();
		} else {
			currentDateTimeString = "1970-01-01";
		}
		allRows.close();
		// The helper is closed before the network call, so no database handle stays open while the
		// request blocks.
		App.myDB.close();

		RequestPv.addProperty("_datLastUpdate", currentDateTimeString);
		Log.d("Aggiornamento Dati - PDV", "_datLastUpdate: " + currentDateTimeString);

		// SOAP 1.1 envelope with ksoap2's dotNet flag set, which serialises the request the way
		// ksoap2 does for .NET web services.
		SoapSerializationEnvelope soapEnvelopePv = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelopePv.dotNet = true;
		soapEnvelopePv.setOutputSoapObject(RequestPv);
		AndroidHttpTransport ahtPv = new AndroidHttpTransport(URL);

		try {
			// Blocking HTTP call on the worker thread. The reply is expected to be one primitive
			// string holding JSON; any other reply type throws ClassCastException, which the outer
			// catch handles, and the section is skipped.
			ahtPv.call(SOAP_ACTION_PDV_ALL, soapEnvelopePv);
			SoapPrimitive response = (SoapPrimitive) soapEnvelopePv.getResponse();
			if (response instanceof SoapPrimitive) {
				jStringPdv = response.toString();
			}
			// Parses the raw text; a missing or malformed string throws here, before any database
			// write.
			jObjectPdv = new JSONObject(jStringPdv);
			// Expected shape is {"menu": {"pv": [ ... ]}}; a missing key throws JSONException,
			// which the outer catch handles.
			JSONArray menuitemArray = jObjectPdv.getJSONObject("menu").getJSONArray("pv");

			try {
				// The new timestamp is taken before the writes, from the device clock, with no
				// time zone in the pattern. The next run therefore asks for changes since this
				// moment.
				SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				currentDateTimeString = s.format(new Date());
				// The value spliced into the SQL is only the formatter output, never response
				// data.
				sqlUpd = "UPDATE lastupdateinfo SET data = '"
						+ currentDateTimeString + "' WHERE tipo = 'pdv'; ";
				App.myDB.close();
				Log.d("Aggiornamento Dati - PDV",
						"SQL Lastupdateinfo pdv: " + sqlUpd);

				// InsertHelper below compiles its INSERT against this handle, so the handle must
				// stay open until ih.close().
				myDB = App.myDB.getWritableDatabase();
				
				// preparo lo statement
				DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(myDB, "puntivendita");
				// Column indexes are looked up once and reused for every row bound in the loop.
				final int idxId = ih.getColumnIndex("id");
				final int idxRagione_sociale = ih.getColumnIndex("ragione_sociale");
				final int idxIndirizzo = ih.getColumnIndex("indirizzo");
				final int idxCitta = ih.getColumnIndex("citta");
				final int idxCap = ih.getColumnIndex("cap");
				final int idxProvincia = ih.getColumnIndex("provincia");
				final int idxRegione = ih.getColumnIndex("regione");
				final int idxTelefono = ih.getColumnIndex("telefono");
				final int idxFax = ih.getColumnIndex("fax");
				final int idxEmail = ih.getColumnIndex("email");
				final int idxVolantino = ih.getColumnIndex("link_volantino");
				final int idxLatitudine = ih.getColumnIndex("latitudine");
				final int idxLongitudine = ih.getColumnIndex("longitudine");
				
				// Java-level locking is turned off for speed during the bulk write. The code
				// relies on no other thread using this database until it is turned back on in the
				// finally block.
				myDB.setLockingEnabled(false);
				myDB.beginTransaction();
				
				try {
					Log.d("Aggiornamento Dati - PDV","N° Pdv da aggiornare: " + menuitemArray.length());
					
					// Each record is applied as delete-then-reinsert by id, so a record already
					// present is replaced and a flagged one is removed.
					for (int i = 0; i < menuitemArray.length(); i++) {
						JSONObject jobj = menuitemArray.getJSONObject(i);
						// P1 is the integer key; P2 to P11 are read as strings and bound as text.
						Integer id = jobj.getInt("P1");
						String ragione_sociale = jobj.getString("P2");
						ragione_sociale = ragione_sociale.replace("'", "'");
						String indirizzo = jobj.getString("P3");
						indirizzo = indirizzo.replace("'", "'");
						String citta = jobj.getString("P4");
						citta = citta.replace("'", "'");
						String cap = jobj.getString("P5");
						cap = cap.replace("'", "'");
						String provincia = jobj.getString("P6");
						provincia = provincia.replace("'", "'");
						String regione = jobj.getString("P7");
						regione = regione.replace("'", "'");
						String telefono = jobj.getString("P8");
						telefono = telefono.replace("'", "'");
						String fax = jobj.getString("P9");
						fax = fax.replace("'", "'");
						String email = jobj.getString("P10");
						email = email.replace("'", "'");
						String link_volantino = jobj.getString("P11");
						link_volantino = link_volantino.replace("'", "'");
						// Coordinates default to 0 when P12 is absent. A present value has its
						// comma decimal separator turned into a dot, then is scaled by 1E6 and
						// truncated to int. For example, "45,4642" becomes 45.4642, which becomes
						// 45464200.
						Integer latitudine = 0;
						if (jobj.has("P12")
								&& jobj.getString("P12").toString() != "0") {
							double dLat = Double
									.parseDouble(jobj.getString("P12").replace(
											",", "."));
							// A value that does not parse throws NumberFormatException; this rolls
							// back the whole puntivendita transaction, not just this row.
							latitudine = (int) (dLat * 1E6);
						}
						Integer longitudine = 0;
						if (jobj.has("P13")
								&& jobj.getString("P13").toString() != "0") {
							double dLon = Double
									.parseDouble(jobj.getString("P13").replace(
											",", "."));
							longitudine = (int) (dLon * 1E6);
						}

						// P15 is required; getBoolean throws if the key is missing or is not a
						// boolean or the text true/false.
						boolean eliminato = jobj
								.getBoolean("P15");
						
						// The id goes in as a bound argument, so the delete runs whether or not
						// the row exists.
						myDB.delete("puntivendita", "id = ?", new String[] {String.valueOf(id)});
								
						// A record flagged in P15 only gets the delete above, which removes it
						// from the local table.
						if (!(eliminato)) {
							// non eliminato... lo reinserisco
							
							ih.prepareForInsert();
							
							// The Integer values are unboxed into InsertHelper's int bind
							// overload.
							ih.bind(idxId, id);
							ih.bind(idxRagione_sociale, ragione_sociale);
							ih.bind(idxIndirizzo, indirizzo);
							ih.bind(idxCitta, citta);
							ih.bind(idxCap, cap);
							ih.bind(idxProvincia, provincia);
							ih.bind(idxRegione, regione);
							ih.bind(idxTelefono, telefono);
							ih.bind(idxFax, fax);
							ih.bind(idxEmail, email);
							ih.bind(idxVolantino, link_volantino);
							
							ih.bind(idxLatitudine, latitudine);
							ih.bind(idxLongitudine, longitudine);

							ih.execute();
						}
						
						
						// Reports roughly every tenth record. With 250 records, i=120 gives
						// 120/250 = 0.48, shown as 48. The last report is at i=240, which shows
						// 96, so 100 is never published.
						if(i % 10 == 0) {
		                	float fCoeff = (float)i / (float)menuitemArray.length();
							int iProgress = (int) (fCoeff * 100);
			                publishProgress("Punti vendita: " + iProgress);
		                }
						
					}
					
					// The timestamp update sits inside the same transaction as the rows, so both
					// commit together or neither does.
					myDB.execSQL(sqlUpd);
					// Without this call, endTransaction in the finally block rolls back every
					// delete and insert above.
					myDB.setTransactionSuccessful();
				}
				catch (SQLException e) {
					// A SQL error is swallowed here, and the transaction is rolled back because it
					// was never marked successful.
					e.printStackTrace();
				} finally {
					// Runs on every exit path: the insert statement is released, the transaction
					// ends, and locking is restored before any outer catch runs.
					ih.close();
					myDB.endTransaction();
					myDB.setLockingEnabled(true);
				}
			
			} catch (Exception e) {
				// Catches errors raised while preparing or after leaving the transaction, such as
				// JSON or number errors; the timestamp stays unchanged, so the next run requests
				// the same range.
				e.printStackTrace();
			}
		} catch (Exception e) {
			// Network, cast or top-level JSON failure; the database was not touched in this
			// section.
			e.printStackTrace();
		}
		
		// The helper is closed between sections; the next section reopens it through
		// getReadableDatabase.
		App.myDB.close();

		
		

    	
		
		// Same flow as puntivendita, for the prodotti table with tipo 'prod'; allergeni come in
		// the same response.
		SoapObject RequestProd = new SoapObject(NAMESPACE, METHOD_PRODOTTI);

		RequestProd.addProperty("sUser", "YOUR_SERVICE_USER");
		RequestProd.addProperty("sPass", "YOUR_SERVICE_PASSWORD");

		// Falls back to a full download when there is no saved row or prodotti is empty, exactly
		// as for puntivendita.
		String currentDateTimeStringProd = "";
		String[] resultColumnsProd = { "data" };
		Cursor allRowsProd = App.myDB.getReadableDatabase().query(
				"lastupdateinfo", resultColumnsProd,
				"tipo = 'prod'", null,
				null, null, null, null);
		if (allRowsProd.moveToFirst()) {
			// verifico se effettivamente ho dei prodotti sul db... se ho un
			// lastupdate sul db, ma poi il db è vuoto,
			// non facendo l'update completo, non avrei nessun prodotto
			Cursor prodCount = App.myDB.getReadableDatabase().rawQuery(
					"SELECT COUNT(*) FROM prodotti;",
					null);
			if (prodCount.moveToFirst()) {
				if (prodCount.getInt(0) > 0) {
					currentDateTimeStringProd = allRowsProd.getString(0);
				} else {
					currentDateTimeStringProd = "1970-01-01";
				}
			}
			prodCount.close();
		} else {
			currentDateTimeStringProd = "1970-01-01";
		}
		allRowsProd.close();
		App.myDB.close();

		RequestProd.addProperty("_datLastUpdate", currentDateTimeStringProd);
		Log.d("Aggiornamento Dati - PRODOTTI", "_datLastUpdate: " + currentDateTimeStringProd);

		SoapSerializationEnvelope soapEnvelopeProd = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelopeProd.dotNet = true;
		soapEnvelopeProd.setOutputSoapObject(RequestProd);
		AndroidHttpTransport ahtProd = new AndroidHttpTransport(URL);

		try {
			// The reply must be a primitive JSON string; otherwise this section and the allergeni
			// section are both skipped.
			ahtProd.call(SOAP_ACTION_PROD, soapEnvelopeProd);
			SoapPrimitive response = (SoapPrimitive) soapEnvelopeProd.getResponse();
			if (response instanceof SoapPrimitive) {
				jStringProd = response.toString();
			}
			jObjectProd = new JSONObject(jStringProd);
			// menuObject is kept because the allergeni block below reads its second array from the
			// same response.
			JSONObject menuObject = jObjectProd.getJSONObject("menu");
			// A missing "prodotti" key skips the whole outer try, allergeni included.
			JSONArray menuitemArray = menuObject.getJSONArray("prodotti");

			// This inner try covers only prodotti; its failures do not stop the allergeni block
			// that follows.
			try {
				SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				currentDateTimeStringProd = s.format(new Date());
				// Kept local, unlike sqlUpd for puntivendita, and executed at the end of the
				// transaction.
				String sqlUpdProd = "UPDATE lastupdateinfo SET data = '"
						+ currentDateTimeStringProd + "' WHERE tipo = 'prod'; ";
				App.myDB.close();
				Log.d("Aggiornamento Dati - PRODOTTI",
						"SQL Lastupdateinfo prodotti: " + sqlUpdProd);

				myDB = App.myDB.getWritableDatabase();
				
				// preparo lo statement
				DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(myDB, "prodotti");
				// The table columns share names with the JSON keys P2 to P9, and P2 is the key
				// used for replacement.
				final int idxP2 = ih.getColumnIndex("P2");
				final int idxP3 = ih.getColumnIndex("P3");
				final int idxP4 = ih.getColumnIndex("P4");
				final int idxP5 = ih.getColumnIndex("P5");
				final int idxP6 = ih.getColumnIndex("P6");
				final int idxP7 = ih.getColumnIndex("P7");
				final int idxP8 = ih.getColumnIndex("P8");
				final int idxP9 = ih.getColumnIndex("P9");
				
				
				// The same bulk-write setup as puntivendita; locking is restored in the finally
				// block.
				myDB.setLockingEnabled(false);
				myDB.beginTransaction();

				try {
					Log.d("Aggiornamento Dati - PRODOTTI",
							"N° Prodotti da aggiornare: " + menuitemArray.length());
					
					// There is no deletion flag here: every record in the response is deleted and
					// then inserted again.
					for (int i = 0; i < menuitemArray.length(); i++) {
						JSONObject jobj = menuitemArray.getJSONObject(i);
						// P2, P8 and P9 must be integers or numeric strings, or getInt throws and
						// the prodotti transaction rolls back.
						Integer P2 = jobj.getInt("P2");
						String P3 = jobj.getString("P3");
						P3 = P3.replace("'", "'");
						String P4 = jobj.getString("P4");
						P4 = P4.replace("'", "'");
						String P5 = jobj.getString("P5");
						P5 = P5.replace("'", "'");
						String P6 = jobj.getString("P6");
						P6 = P6.replace("'", "'");
						String P7 = jobj.getString("P7");
						P7 = P7.replace("'", "'");
						Integer P8 = jobj.getInt("P8");
						Integer P9 = jobj.getInt("P9");
						
						// cancello sempre il prodotto se lo trovo in base all'id
						myDB.delete("prodotti", "P2 = ?", new String[] {String.valueOf(P2)});

						// inserisco sempre
						
						ih.prepareForInsert();
						
						// The same InsertHelper is reused for every row; each prepareForInsert
						// call clears the previous bindings.
						ih.bind(idxP2, P2);
						ih.bind(idxP3, P3);
						ih.bind(idxP4, P4);
						ih.bind(idxP5, P5);
						ih.bind(idxP6, P6);
						ih.bind(idxP7, P7);
						ih.bind(idxP8, P8);
						ih.bind(idxP9, P9);
						
						ih.execute();
						
						// Same progress scheme as above, labelled "Prodotti".
						if(i % 10 == 0) {
			                	float fCoeff = (float)i / (float)menuitemArray.length();
								int iProgress = (int) (fCoeff * 100);
				                publishProgress("Prodotti: " + iProgress);
			                }
						
					}
					
					// Commits the prodotti timestamp with the rows.
					myDB.execSQL(sqlUpdProd);
					myDB.setTransactionSuccessful();
				}
				catch (SQLException e) {
					e.printStackTrace();
				} finally {
					ih.close();
					myDB.endTransaction();
					myDB.setLockingEnabled(true);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		
		
			// carico allergeni
			try {
				// Runs only after the prodotti request and parse succeeded, because it sits inside
				// the same outer try. A missing "allergeni" array throws and is caught below.
				JSONArray menuitemArrayAllergeni = menuObject.getJSONArray("allergeni");

				// Reopens the database, since the prodotti block above may have ended with the
				// helper in any state.
				myDB = App.myDB.getWritableDatabase();
				
				// preparo lo statement
				DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(myDB, "allergeni");
				// A2 is the integer key and A3 is the text value.
				final int idxA2 = ih.getColumnIndex("A2");
				final int idxA3 = ih.getColumnIndex("A3");

				myDB.setLockingEnabled(false);
				myDB.beginTransaction();
				
				try {
					// Each allergene is replaced by A2, as the comment above states; there is no
					// timestamp of its own and no deletion flag.
					for (int i = 0; i < menuitemArrayAllergeni.length(); i++) {
					      JSONObject jobj = menuitemArrayAllergeni.getJSONObject(i);
					      Integer A2 = jobj.getInt("A2");
					      String A3 = jobj.getString("A3");
					      A3 = A3.replace("'", "'");
		
					      // cancello sempre l'allergene se lo trovo in base all'id, cosi se e' diverso lo modifico
					      myDB.delete("allergeni", "A2 = ?", new String[] {String.valueOf(A2)});
					      
					      ih.prepareForInsert();
							
						  ih.bind(idxA2, A2);
						  ih.bind(idxA3, A3);
					      
						  // A SQLException here rolls back all allergeni writes, but prodotti rows
						  // already committed stay.
						  ih.execute();
						  
						  if(i % 10 == 0) {
							  float fCoeff = (float)i / (float)menuitemArrayAllergeni.length();
							  int iProgress = (int) (fCoeff * 100);
							  publishProgress("Allergeni: " + iProgress);
						  }
					      
					}
					
					// No lastupdateinfo row is updated for allergeni; they follow whatever
					// timestamp prodotti saved.
					myDB.setTransactionSuccessful();
				}
				catch (SQLException e) {
					e.printStackTrace();
				} finally {
					ih.close();
					myDB.endTransaction();
					myDB.setLockingEnabled(true);
				}
				

			} catch (Exception e) {
				// Only allergeni failures outside the SQL catch reach here.
				e.printStackTrace();
	            // The flag is cleared early on failure, but the remaining sections still run, and
	            // the end of the method clears it again.
	            editor.putBoolean("AggiornamentoInCorso", false);
	            editor.commit();
			}
		} catch (Exception e) {
			// Prodotti request or parse failure; neither prodotti nor allergeni are written.
			e.printStackTrace();
            editor.putBoolean("AggiornamentoInCorso", false);
            editor.commit();
		}
		
		
		
		
		
		
		
		
		
		// Request for premi, read from lastupdateinfo with tipo 'premi'.
		SoapObject RequestPremi = new SoapObject(NAMESPACE, METHOD_PREMI);
		
		RequestPremi.addProperty("sUser", "YOUR_SERVICE_USER");
		RequestPremi.addProperty("sPass", "YOUR_SERVICE_PASSWORD");
		
		
		
		
		// Set to the saved timestamp, or to the default start value when there is no row or premi
		// is empty.
		String sCurrentDateTimePremi = "";
        String[] saResultColumnsPremi = {"data"};
		Cursor crsPremi = App.myDB.getReadableDatabase().query(
				"lastupdateinfo",
				saResultColumnsPremi, 
				"tipo = 'premi'", 
				null, 
				null, 
				null,
				null, 
				null);
		if (crsPremi.moveToFirst()) {
			// verifico se effettivamente ho dei premi sul db... se ho un lastupdate sul db, ma poi il db è vuoto, 
			// non facendo l'update completo, non avrei nessun premio
			Cursor premiCount = App.myDB.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM premi;", null);
			if (premiCount.moveToFirst()) {
				if(premiCount.getInt(0) > 0) {
					sCurrentDateTimePremi = crsPremi.getString(0);
				} else {
					sCurrentDateTimePremi = "1970-01-01";
				}
			} 
			premiCount.close();
		} else {
			sCurrentDateTimePremi = "1970-01-01";
		}
		crsPremi.close();
		App.myDB.close();
		
		RequestPremi.addProperty("_datLastUpdate", sCurrentDateTimePremi);
		Log.d("Aggiornamento Dati - PREMI", "_datLastUpdate: " + sCurrentDateTimePremi);

		SoapSerializationEnvelope soapEnvelopePremi = new SoapSerializationEnvelope(SoapEnvelope.VER11); 
		soapEnvelopePremi.dotNet = true;
		soapEnvelopePremi.setOutputSoapObject(RequestPremi);
		AndroidHttpTransport ahtPremi = new AndroidHttpTransport(URL);

		try {
		     // The response is handled like the other sections: a primitive JSON string with a
		     // "premi" array under "menu".
		     ahtPremi.call(SOAP_ACTION_PREMI, soapEnvelopePremi);
		     SoapPrimitive response = (SoapPrimitive) soapEnvelopePremi.getResponse();
		     if(response instanceof SoapPrimitive ){
		          jStringPremi = response.toString();
		     }
		     // On a null response jStringPremi keeps its previous value, and the parse runs on
		     // that.
		     jObjectPremi = new JSONObject(jStringPremi);
		     JSONArray menuitemArray = jObjectPremi.getJSONObject("menu").getJSONArray("premi");
		     

			try {
                // The timestamp is taken before the writes, as in the other sections.
                SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                sCurrentDateTimePremi = s.format(new Date());
                String sqlUpdPremi =  "UPDATE lastupdateinfo SET data = '" + sCurrentDateTimePremi +
                                     "' WHERE tipo = 'premi'; ";
				App.myDB.close();
				Log.d("Aggiornamento Dati - PREMI",
						"SQL Lastupdateinfo premi: " + sqlUpdPremi);

				// A writable handle for the premi replacement.
				myDB = App.myDB.getWritableDatabase();

				// preparo lo statement
				DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(myDB, "premi");
				// Column indexes for the premi table, resolved once for every bound row.
				final int idxId = ih.getColumnIndex("id");
				final int idxNome = ih.getColumnIndex("nome");
				final int idxImmagine = ih.getColumnIndex("immagine");
				final int idxDescrizioneBreve = ih.getColumnIndex("descrizione_breve");
				final int idxDescrizioneEstesa = ih.getColumnIndex("descrizione_estesa");
				final int idxPunti = ih.getColumnIndex("punti");
				final int idxPuntiConEuro = ih.getColumnIndex("punti_con_euro");
				final int idxEuro = ih.getColumnIndex("euro");
				final int idxFornitore = ih.getColumnIndex("fornitore");
				final int idxUrl = ih.getColumnIndex("url");
				final int idxCategoriaId = ih.getColumnIndex("categoria_id");
				final int idxCategoria = ih.getColumnIndex("categoria");
				

				// The in-memory bitmap cache is cleared before the transaction starts, so it is
				// emptied even if the premi write later rolls back.
				App.myBitmapManager.bitmapMap.clear();
				Log.d("Aggiornamento Dati - PREMI", "Cancellazione premi e immagini catalogo");
			
				// The same bulk-write setup as the other sections.
				myDB.setLockingEnabled(false);
				myDB.beginTransaction();

				try {
				     // Unlike the other sections, every premi row is deleted first, so after a
				     // commit the table holds exactly the records of this response.
				     myDB.delete("premi", null, null);
				     Log.d("Aggiornamento Dati - PREMI", "N° Premi da aggiornare: " + menuitemArray.length());
				
				     // Rows are inserted in response order; an entry that repeats an id is
				     // inserted again, as no per-id delete happens inside the loop.
				     for (int i = 0; i < menuitemArray.length(); i++) {
					    JSONObject jobj = menuitemArray.getJSONObject(i);
					    Integer idPremio = jobj.getInt("id");
					    String nome = jobj.getString("nome");
					    nome = nome.replace("'", "'");
					    String immagine = jobj.getString("immagine");
					    immagine = immagine.replace("'", "'");
					    String descrizione_breve = jobj.getString("descrizione_breve");
					    descrizione_breve = descrizione_breve.replace("'", "'");
					    String descrizione_estesa = jobj.getString("descrizione_estesa");
					    descrizione_estesa = descrizione_estesa.replace("'", "'");
					    // Dots are stripped before parsing. For example, "1.500" becomes "1500",
					    // which becomes 1500; an empty or dots-only string becomes 0. Any other
					    // non-digit text throws NumberFormatException and rolls back the whole
					    // premi transaction, leaving the old rows.
					    Integer punti;
					    if(jobj.getString("punti").replace(".", "").isEmpty()) {
					    	punti =0;
					    } else {
					        punti = Integer.parseInt(jobj.getString("punti").replace(".", ""));
					    }
					    // Same dot stripping and empty-to-zero rule as punti.
					    Integer punti_con_euro;
					    if(jobj.getString("punti_con_euro").replace(".", "").isEmpty()) {
					    	punti_con_euro =0;
					    } else {
					    	punti_con_euro = Integer.parseInt(jobj.getString("punti_con_euro").replace(".", ""));
					    }
					    String euro = jobj.getString("euro");
					    euro = euro.replace("'", "'");
					    String fornitore = jobj.getString("fornitore");
					    fornitore = fornitore.replace("'", "'");
					    String url = jobj.getString("url");
					    url = url.replace("'", "'");
					    // categoria_id must be numeric, or getInt throws.
					    Integer categoria_id = jobj.getInt("categoria_id");
					    String categoria = jobj.getString("categoria");
					    categoria = categoria.replace("'", "'");
						
					    // Every premi entry is inserted, because the response has no deletion flag
					    // for this table.
					    ih.prepareForInsert();
						
						ih.bind(idxId, idPremio);
						ih.bind(idxNome, nome);
						ih.bind(idxImmagine, immagine);
						ih.bind(idxDescrizioneBreve, descrizione_breve);
						ih.bind(idxDescrizioneEstesa, descrizione_estesa);
						ih.bind(idxPunti, punti);
						ih.bind(idxPuntiConEuro, punti_con_euro);
						ih.bind(idxEuro, euro);
						ih.bind(idxFornitore, fornitore);
						ih.bind(idxUrl, url);
						ih.bind(idxCategoriaId, categoria_id);
						ih.bind(idxCategoria, categoria);
						
						ih.execute();

					    // Same progress scheme, labelled "Premi".
					    if(i % 10 == 0) {
		                	float fCoeff = (float)i / (float)menuitemArray.length();
							int iProgress = (int) (fCoeff * 100);
			                publishProgress("Premi: " + iProgress);
		                }

				     }
				     
					 // Commits the premi timestamp together with the full replacement.
					 myDB.execSQL(sqlUpdPremi);
					 myDB.setTransactionSuccessful();
				}
				catch (SQLException e) {
					// On a SQL error the delete-all is rolled back too, so the previous premi rows
					// remain.
					e.printStackTrace();
				} finally {
					ih.close();
					myDB.endTransaction();
					myDB.setLockingEnabled(true);
				}
			} catch (Exception e) {
				// JSON or number errors also end the transaction without commit, keeping the old
				// catalogue and timestamp, although the bitmap cache was already cleared.
				e.printStackTrace();
			}
		} catch (Exception e) {
			// Failure before any write; the premi table is untouched.
			e.printStackTrace();
            editor.putBoolean("AggiornamentoInCorso", false);
            editor.commit();
		}

		
		
		// The following three sections run only when App.bNuovaVersione is true, the same
		// condition onPostExecute checks before Utils.checkCedi.
		if(App.bNuovaVersione){
			//parte solo se si ha la nuova versione del dB
			
			
			
			
			
			
			// RECUPERO I DATI VINI
			SoapObject RequestVini = new SoapObject(NAMESPACE, METHOD_VINI);
				
			// The credentials are added exactly as for the earlier requests.
			RequestVini.addProperty("sUser", "YOUR_SERVICE_USER");
			RequestVini.addProperty("sPass", "YOUR_SERVICE_PASSWORD");
			
			
			
			
			// Timestamp for tipo 'vini', with the same default start value when vini is empty or
			// has no lastupdateinfo row.
			String sDateTimeVini = "";
	        String[] saResultColumnsVini = {"data"};
			Cursor crsVini = App.myDB.getReadableDatabase().query(
					"lastupdateinfo",
					saResultColumnsVini, 
					"tipo = 'vini'", 
					null, 
					null, 
					null,
					null, 
					null);
			if (crsVini.moveToFirst()) {
				// verifico se effettivamente ho dei vini sul db... se ho un lastupdate sul db, ma poi il db è vuoto, 
				// non facendo l'update completo, non avrei nessun vino
				Cursor viniCount = App.myDB.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM vini;", null);
				if (viniCount.moveToFirst()) {
					if(viniCount.getInt(0) > 0) {
						sDateTimeVini = crsVini.getString(0);
					} else {
						sDateTimeVini = "1970-01-01";
					}
				} 
				viniCount.close();
			} else {
				sDateTimeVini = "1970-01-01";
			}
			crsVini.close();
			App.myDB.close();
			
			RequestVini.addProperty("_datLastUpdate", sDateTimeVini);
			Log.d("Aggiornamento Dati - VINI", "_datLastUpdate: " + sDateTimeVini);

			SoapSerializationEnvelope soapEnvelopeVini = new SoapSerializationEnvelope(SoapEnvelope.VER11); 
			soapEnvelopeVini.dotNet = true;
			soapEnvelopeVini.setOutputSoapObject(RequestVini);
			AndroidHttpTransport ahtVini = new AndroidHttpTransport(URL);

			try {
			     // Blocking call; any failure up to the JSON parse skips the vini section.
			     ahtVini.call(SOAP_ACTION_VINI, soapEnvelopeVini);
			     SoapPrimitive response = (SoapPrimitive) soapEnvelopeVini.getResponse();
			     if(response instanceof SoapPrimitive ){
			          jStringVini = response.toString();
			          // Every occurrence of NaN in the raw text becomes 0.0 before parsing, since
			          // JSONObject does not accept a bare NaN token. The replacement is plain text
			          // substitution, so it also applies inside string values.
			          jStringVini = jStringVini.replace("NaN", "0.0");
			     }
			     jObjectVini = new JSONObject(jStringVini);
			     // The vini array sits under menu.v.
			     JSONArray menuitemArray = jObjectVini.getJSONObject("menu").getJSONArray("v");

			     
			     
			     
				    // The vini timestamp is taken before the writes, as in the other sections.
				    try {
				    	SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				    	sDateTimeVini = s.format(new Date());
	                    String sqlUpdVini =  "UPDATE lastupdateinfo SET data = '" + sDateTimeVini +
	                                         "' WHERE tipo = 'vini'; ";
					    App.myDB.close();
					    Log.d("Aggiornamento Dati - VINI", "SQL Lastupdateinfo vini: " + sqlUpdVini);
	
					    myDB = App.myDB.getWritableDatabase();
	
					    // preparo lo statement
					    DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(myDB, "vini");
					    
					    // ean is the text key used for replacement, and idproduttore holds the V14
					    // value.
					    final int idxEan = ih.getColumnIndex("ean");
					    final int idxDenominazione = ih.getColumnIndex("denominazione");
					    final int idxZona = ih.getColumnIndex("zona");
					    final int idxUvaggio = ih.getColumnIndex("uvaggio");
					    final int idxCaratteristiche = ih.getColumnIndex("caratteristiche");
					    final int idxAbbinamento = ih.getColumnIndex("abbinamento");
					    final int idxTemperatura = ih.getColumnIndex("temperatura");
					    final int idxColore = ih.getColumnIndex("colore");
					    final int idxIdProduttore = ih.getColumnIndex("idproduttore");
						
					    myDB.setLockingEnabled(false);
					    myDB.beginTransaction();

					    // Bulk write inside one transaction; the finally block below ends it and
					    // restores locking.
					    try {
					         Log.d("Aggiornamento Dati - VINI", "N° Vini da aggiornare: " + menuitemArray.length());
					         // Delete-then-reinsert by ean, with V12 marking records to remove.
					         for (int i = 0; i < menuitemArray.length(); i++) {
					            JSONObject jobj = menuitemArray.getJSONObject(i);
					            // V1 is read as a string, so the key is stored and matched as
					            // text.
					            String ean = jobj.getString("V1");
					            ean = ean.replace("'", "'");
					            String denominazione = jobj.getString("V2");
					            denominazione = denominazione.replace("'", "'");
					            String zona = jobj.getString("V3");
					            zona = zona.replace("'", "'");
					            String uvaggio = jobj.getString("V4");
					            uvaggio = uvaggio.replace("'", "'");
					            String caratteristiche = jobj.getString("V5");
					            caratteristiche = caratteristiche.replace("'", "'");
					            String abbinamento = jobj.getString("V6");
					            abbinamento = abbinamento.replace("'", "'");
					            String temperatura = jobj.getString("V7");
					            temperatura = temperatura.replace("'", "'");
					            
					            // V12 is required; missing or non-boolean values throw and roll
					            // back the whole vini transaction.
					            boolean eliminato = jobj.getBoolean("V12");
					            
					            String colore = jobj.getString("V13");
					            colore = colore.replace("'", "'");
					            Integer idProduttore;
					            // An empty V14 becomes producer id 0; any other value must be
					            // numeric for getInt.
					            if(jobj.getString("V14").isEmpty()) {
					            	idProduttore = 0;
			                    } else {
			                    	idProduttore = jobj.getInt("V14");
			                    }

					            // String.valueOf on a String returns the same text; the key is
					            // passed as a bound argument.
					            myDB.delete("vini", "ean = ?", new String[] { String.valueOf(ean) });
	
								// Records flagged in V12 only get the delete above.
								if (!(eliminato)) {
								    // non eliminato... lo reinserisco
								    ih.prepareForInsert();
									
								    ih.bind(idxEan, ean);
								    ih.bind(idxDenominazione, denominazione);
								    ih.bind(idxZona, zona);
								    ih.bind(idxUvaggio, uvaggio);
								    ih.bind(idxCaratteristiche, caratteristiche);
								    ih.bind(idxAbbinamento, abbinamento);
								    ih.bind(idxTemperatura, temperatura);
								    ih.bind(idxColore, colore);
								    ih.bind(idxIdProduttore, idProduttore);
									
								    ih.execute();
								}
								
								
								// Same progress scheme, labelled "Vini".
								if(i % 10 == 0) {
					                	float fCoeff = (float)i / (float)menuitemArray.length();
									int iProgress = (int) (fCoeff * 100);
					                publishProgress("Vini: " + iProgress);
				                }

								
					        }
					        
						    // The vini rows and their timestamp commit together.
						    myDB.execSQL(sqlUpdVini);
						    myDB.setTransactionSuccessful();
					    }
					    catch (SQLException e) {
							// The vini transaction was rolled back; the next section still runs.
							e.printStackTrace();
						} finally {
							ih.close();
							myDB.endTransaction();
							myDB.setLockingEnabled(true);
						}
					} 
					catch(Exception e) {
						// JSON or number errors after the transaction began; vini are rolled back
						// and the timestamp is kept.
						e.printStackTrace();
					}
					
				} 
				catch(Exception e1) {
					// Vini request or parse failure; the flag is cleared and the producers section
					// runs next.
					e1.printStackTrace();
					editor.putBoolean("AggiornamentoInCorso", false);
		            editor.commit();
				}

			
			// RECUPERO DATI PRODUTTORI VINI
			SoapObject RequestProduttoriVini = new SoapObject(NAMESPACE, METHOD_PRODUTTORI_VINI);
				
			// Request for producer records, using tipo 'produttorivini' in lastupdateinfo.
			RequestProduttoriVini.addProperty("sUser", "YOUR_SERVICE_USER");
			RequestProduttoriVini.addProperty("sPass", "YOUR_SERVICE_PASSWORD");
			
			
			
			
			// Default start value when the table is empty or no timestamp row exists.
			String sDateTimeProduttoriVini = "";
	        String[] saResultColumnsProduttoriVini = {"data"};
			Cursor crsProduttoriVini = App.myDB.getReadableDatabase().query(
					"lastupdateinfo",
					saResultColumnsProduttoriVini, 
					"tipo = 'produttorivini'", 
					null, 
					null, 
					null,
					null, 
					null);
			if (crsProduttoriVini.moveToFirst()) {
				// verifico se effettivamente ho dei produttori sul db... se ho un lastupdate sul db, ma poi il db è vuoto, 
				// non facendo l'update completo, non avrei nessun produttore
				Cursor produttoriViniCount = App.myDB.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM produttorivini;", null);
				if (produttoriViniCount.moveToFirst()) {
					if(produttoriViniCount.getInt(0) > 0) {
						sDateTimeProduttoriVini = crsProduttoriVini.getString(0);
					} else {
						sDateTimeProduttoriVini = "1970-01-01";
					}
				} 
				produttoriViniCount.close();
			} else {
				sDateTimeProduttoriVini = "1970-01-01";
			}
			crsProduttoriVini.close();
			App.myDB.close();
			
			RequestProduttoriVini.addProperty("_datLastUpdate", sDateTimeProduttoriVini);
			Log.d("Aggiornamento Dati - PRODUTTORI VINI", "_datLastUpdate: " + sDateTimeProduttoriVini);

			SoapSerializationEnvelope soapEnvelopeProduttoriVini = new SoapSerializationEnvelope(SoapEnvelope.VER11); 
			soapEnvelopeProduttoriVini.dotNet = true;
			soapEnvelopeProduttoriVini.setOutputSoapObject(RequestProduttoriVini);
			AndroidHttpTransport ahtProduttoriVini = new AndroidHttpTransport(URL);

			try {
			     // The same blocking call and primitive-string reply as vini.
			     ahtProduttoriVini.call(SOAP_ACTION_PRODUTTORI_VINI, soapEnvelopeProduttoriVini);
			     SoapPrimitive response = (SoapPrimitive) soapEnvelopeProduttoriVini.getResponse();
			     if(response instanceof SoapPrimitive ){
			          jStringProduttoriVini = response.toString();
			          // Same NaN-to-0.0 text substitution before parsing.
			          jStringProduttoriVini = jStringProduttoriVini.replace("NaN", "0.0");
					  // Logs the whole response body at debug level.
					  Log.d("Aggiornamento Dati - PRODUTTORI VINI", "jStringProduttoriVini: " + jStringProduttoriVini);
			     }
			     jObjectProduttoriVini = new JSONObject(jStringProduttoriVini);
			     // The producer array is also under the key "pv", like puntivendita, but it comes
			     // from a different method.
			     JSONArray menuitemArray = jObjectProduttoriVini.getJSONObject("menu").getJSONArray("pv");

			     
			     
			     
				    // The producer timestamp is taken before the writes.
				    try {
				         SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				         sDateTimeProduttoriVini = s.format(new Date());
		                 String sqlUpdProduttoriVini =  "UPDATE lastupdateinfo SET data = '" + sDateTimeProduttoriVini +
		                                      "' WHERE tipo = 'produttorivini'; ";
					     App.myDB.close();
					     Log.d("Aggiornamento Dati - PRODUTTORI VINI", "SQL Lastupdateinfo produttori vini: " + sqlUpdProduttoriVini);
	
					     myDB = App.myDB.getWritableDatabase();
					     
					     // preparo lo statement
					     DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(myDB, "produttorivini");
					     
					     // sito_internet is filled from P11; the other columns mirror puntivendita
					     // without coordinates.
					     final int idxId = ih.getColumnIndex("id");
					     final int idxRagione_sociale = ih.getColumnIndex("ragione_sociale");
					     final int idxIndirizzo = ih.getColumnIndex("indirizzo");
					     final int idxCitta = ih.getColumnIndex("citta");
					     final int idxCap = ih.getColumnIndex("cap");
					     final int idxProvincia = ih.getColumnIndex("provincia");
					     final int idxRegione = ih.getColumnIndex("regione");
					     final int idxTelefono = ih.getColumnIndex("telefono");
					     final int idxFax = ih.getColumnIndex("fax");
					     final int idxEmail = ih.getColumnIndex("email");
					     final int idxSito = ih.getColumnIndex("sito_internet");
					     
					     myDB.setLockingEnabled(false);
					     myDB.beginTransaction();
					     
					     // Delete-then-reinsert by id, with P15 as the deletion flag.
					     try {
					         Log.d("Aggiornamento Dati - PDV", "N° Pdv da aggiornare: " + menuitemArray.length());
					         for (int i = 0; i < menuitemArray.length(); i++) {
					            JSONObject jobj = menuitemArray.getJSONObject(i);
					    
					            // P1 must be numeric, or getInt throws and the producer
					            // transaction rolls back.
					            Integer idPr = jobj.getInt("P1");
					            String ragione_sociale = jobj.getString("P2");
					            ragione_sociale = ragione_sociale.replace("'", "'"); 
					            String indirizzo = jobj.getString("P3");
					            indirizzo = indirizzo.replace("'", "'");
					            String citta = jobj.getString("P4");
					            citta = citta.replace("'", "'");
					            String cap = jobj.getString("P5");
					            cap = cap.replace("'", "'");
					            String provincia = jobj.getString("P6");
					            provincia = provincia.replace("'", "'");
					            String regione = jobj.getString("P7");
					            regione = regione.replace("'", "'");
					            String telefono = jobj.getString("P8");
					            telefono = telefono.replace("'", "'");
					            String fax = jobj.getString("P9");
					            fax = fax.replace("'", "'");
					            String email = jobj.getString("P10");
					            email = email.replace("'", "'");
					            String sito = jobj.getString("P11");
					            sito = sito.replace("'", "'");
	
					            // P15 is required, as in puntivendita.
					            boolean eliminato = jobj.getBoolean("P15");
	
					            // The integer id is turned into text for the bound argument.
					            myDB.delete("produttorivini", "id = ?", new String[] { String.valueOf(idPr) });

								// Flagged producers stay deleted.
								if (!(eliminato)) {
								    // non eliminato... lo reinserisco
								    ih.prepareForInsert();
									
								    ih.bind(idxId, idPr);
								    ih.bind(idxRagione_sociale, ragione_sociale);
								    ih.bind(idxIndirizzo, indirizzo);
								    ih.bind(idxCitta, citta);
								    ih.bind(idxCap, cap);
								    ih.bind(idxProvincia, provincia);
								    ih.bind(idxRegione, regione);
								    ih.bind(idxTelefono, telefono);
								    ih.bind(idxFax, fax);
								    ih.bind(idxEmail, email);
								    ih.bind(idxSito, sito);
									
								    ih.execute();
								}
								
								// Same progress scheme, labelled "Produttori vino".
								if(i % 10 == 0) {
					                	float fCoeff = (float)i / (float)menuitemArray.length();
									int iProgress = (int) (fCoeff * 100);
					                publishProgress("Produttori vino: " + iProgress);
				                }
					        }
					        
						    // The producer timestamp commits with the rows.
						    myDB.execSQL(sqlUpdProduttoriVini);
						    myDB.setTransactionSuccessful();
					    } 
					    catch (SQLException e) {
							e.printStackTrace();
						} finally {
							ih.close();
							myDB.endTransaction();
							myDB.setLockingEnabled(true);
						}
					} 
					catch(Exception e) {
						// JSON or number errors roll back the producer transaction.
						e.printStackTrace();
					}
					
				}
				catch(Exception e1) {
					// Request or parse failure; the cedi section still runs.
					e1.printStackTrace();
					editor.putBoolean("AggiornamentoInCorso", false);
		            editor.commit();
				}

			
			// RECUPERO CEDI
			SoapObject RequestCedi = new SoapObject(NAMESPACE, METHOD_CEDI);
				
			// Request for cedi with tipo 'cedi' in lastupdateinfo.
			RequestCedi.addProperty("sUser", "YOUR_SERVICE_USER");
			RequestCedi.addProperty("sPass", "YOUR_SERVICE_PASSWORD");
			
			
			
			
			// Default start value when the table is empty or has no timestamp row.
			String sDateTimeCedi = "";
	        String[] saResultColumnsCedi = {"data"};
			Cursor crsCedi = App.myDB.getReadableDatabase().query(
					"lastupdateinfo",
					saResultColumnsCedi, 
					"tipo = 'cedi'", 
					null, 
					null, 
					null,
					null, 
					null);
			if (crsCedi.moveToFirst()) {
				// verifico se effettivamente ho dei cedi sul db... se ho un lastupdate sul db, ma poi il db è vuoto, 
				// non facendo l'update completo, non avrei nessun cedi
				Cursor cediCount = App.myDB.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM cedi;", null);
				if (cediCount.moveToFirst()) {
					if(cediCount.getInt(0) > 0) {
						sDateTimeCedi = crsCedi.getString(0);
					} else {
						sDateTimeCedi = "1970-01-01";
					}
				} 
				cediCount.close();
			} else {
				sDateTimeCedi = "1970-01-01";
			}
			crsCedi.close();
			App.myDB.close();
			
			RequestCedi.addProperty("_datLastUpdate", sDateTimeCedi);
			Log.d("Aggiornamento Dati - CEDI", "_datLastUpdate: " + sDateTimeCedi);

			SoapSerializationEnvelope soapEnvelopeCedi = new SoapSerializationEnvelope(SoapEnvelope.VER11); 
			soapEnvelopeCedi.dotNet = true;
			soapEnvelopeCedi.setOutputSoapObject(RequestCedi);
			AndroidHttpTransport ahtCedi = new AndroidHttpTransport(URL);

			try {
			     // The cedi reply is handled like the other new-version sections.
			     ahtCedi.call(SOAP_ACTION_CEDI, soapEnvelopeCedi);
			     SoapPrimitive response = (SoapPrimitive) soapEnvelopeCedi.getResponse();
			     if(response instanceof SoapPrimitive ){
			          jStringCedi = response.toString();
			          // Same NaN-to-0.0 substitution on the raw text.
			          jStringCedi = jStringCedi.replace("NaN", "0.0");
			     }
			     
			     jObjectCedi = new JSONObject(jStringCedi);
			     // The cedi array is read from under "menu".
			     JSONArray menuitemArray = jObjectCedi.getJSONObject("menu").getJSONArray("cedi");

			     
			     
			     
				    try {
                        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        sDateTimeCedi = s.format(new Date());
                        String sqlUpdCedi =  "UPDATE lastupdateinfo SET data = '" + sDateTimeCedi +
                                             "' WHERE tipo = 'cedi'; ";
					    App.myDB.close();
					    Log.d("Aggiornamento Dati - CEDI", "SQL Lastupdateinfo cedi: " + sqlUpdCedi);
	
					    myDB = App.myDB.getWritableDatabase();

					    // preparo lo statement
					    DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(myDB, "cedi");
					    
					    // The five boolean feature columns follow the text columns.
					    final int idxId = ih.getColumnIndex("id");
					    final int idxRagioneSociale = ih.getColumnIndex("ragione_sociale");
					    final int idxRegione = ih.getColumnIndex("regione");
					    final int idxProvinciaEstesa = ih.getColumnIndex("provincia_estesa");
					    final int idxProvinciaSigla = ih.getColumnIndex("provincia_sigla");
					    final int idxVini = ih.getColumnIndex("vini");
					    final int idxRicette = ih.getColumnIndex("ricette");
					    final int idxCarne = ih.getColumnIndex("carne");
					    final int idxViaggi = ih.getColumnIndex("viaggi");
					    final int idxListaSpesaIntegrata = ih.getColumnIndex("lista_spesa_integrata");
					    
					    
					    myDB.setLockingEnabled(false);
					    myDB.beginTransaction();
					    
					    try {
					         Log.d("Aggiornamento Dati - CEDI", "N° Cedi da aggiornare: " + menuitemArray.length());
					         
					         for (int i = 0; i < menuitemArray.length(); i++) {
					            JSONObject jobj = menuitemArray.getJSONObject(i);
					    
					            // The cedi id is read and stored as text, unlike the integer ids
					            // of the other tables.
					            String idCedi = jobj.getString("P1");
					            idCedi = idCedi.replace("'", "'");
					            String ragione_socialeCedi = jobj.getString("P2");
					            ragione_socialeCedi = ragione_socialeCedi.replace("'", "'"); 
					            String regioneCedi = jobj.getString("P3");
					            regioneCedi = regioneCedi.replace("'", "'");
					            String provincia_estesaCedi = jobj.getString("P4");
					            provincia_estesaCedi = provincia_estesaCedi.replace("'", "'");
					            String provincia_siglaCedi = jobj.getString("P5");
					            provincia_siglaCedi = provincia_siglaCedi.replace("'", "'");
					            
					            // P6 to P10 must be JSON booleans or the text true/false, or
					            // getBoolean throws and the cedi transaction rolls back.
					            boolean vini = jobj.getBoolean("P6");
					            boolean ricette = jobj.getBoolean("P7");
					            boolean carne = jobj.getBoolean("P8");
					            boolean viaggi = jobj.getBoolean("P9");
					            boolean lista_spesa_integrata = jobj.getBoolean("P10");

					            // Each cedi record replaces any row with the same text id.
					            myDB.delete("cedi", "id = ?", new String[] { String.valueOf(idCedi) });

								// reinserisco sempre
								ih.prepareForInsert();
								
								ih.bind(idxId, idCedi);
								ih.bind(idxRagioneSociale, ragione_socialeCedi);
								ih.bind(idxRegione, regioneCedi);
								ih.bind(idxProvinciaEstesa, provincia_estesaCedi);
								ih.bind(idxProvinciaSigla, provincia_siglaCedi);
								// InsertHelper binds a boolean as 1 or 0.
								ih.bind(idxVini, vini);
								ih.bind(idxRicette, ricette);
								ih.bind(idxCarne, carne);
								ih.bind(idxViaggi, viaggi);
								ih.bind(idxListaSpesaIntegrata, lista_spesa_integrata);
								
								// Every cedi entry is reinserted; this response carries no
								// deletion flag.
								ih.execute();

								if(i % 10 == 0) {
					                float fCoeff = (float)i / (float)menuitemArray.length();
									int iProgress = (int) (fCoeff * 100);
					                publishProgress("Cedi: " + iProgress);
				                }
					        }
					        
						    // The cedi timestamp commits with the rows.
						    myDB.execSQL(sqlUpdCedi);
						    myDB.setTransactionSuccessful();
					    } 
					    catch (SQLException e) {
							e.printStackTrace();
						} finally {
							ih.close();
							myDB.endTransaction();
							myDB.setLockingEnabled(true);
						}
					} 

					catch(Exception e) {
						e.printStackTrace();
					}
					

				} 
				catch(Exception e1) {
					// Cedi request or parse failure; the method still goes on to the image
					// download.
					e1.printStackTrace();
					editor.putBoolean("AggiornamentoInCorso", false);
					editor.commit();
				}


			
			
			
		}
		
		// imposto bAllImages con l'esito di downloadImages
		editor.putBoolean("bAllImages", App.downloadImages());
		// The image download runs after every section, whatever their outcome, and its result is
		// persisted here.
		editor.commit();
		
		// The final close and the flag reset mark the whole run as finished, including runs where
		// every section failed.
		if(App.myDB != null) {
			App.myDB.close();
			editor.putBoolean("AggiornamentoInCorso", false);
			editor.commit();
		}
		
		// AsyncTask<..., Void> requires an explicit null.
		return null;
	}

	/**
	 * Reports whether any row of tab has idCol equal to id, then closes the shared helper on both
	 * branches before returning.
	 */
	private boolean idInDb(String tab, String idCol, Object id) {

		boolean bRet = false;
		String[] resultColumns = { idCol };
		// Non-String ids are inlined unquoted and String ids are wrapped in single quotes. For
		// example, id 5 gives "id = 5", and "X1" gives "id = 'X1'".
		String sSelection = "" + id + "";
		if (id instanceof String) {
			sSelection = "'" + id + "'";
		}
		// The selection is built by text concatenation, so tab, idCol and the id text end up in
		// the SQL exactly as passed.
		Cursor allRows = App.myDB.getReadableDatabase().query(
				tab, 
				resultColumns,
				idCol + " = " + sSelection, 
				null, 
				null, 
				null,
				null, 
				null);
		// Only whether a first row exists matters; the column value is never read.
		if (allRows.moveToFirst()) {
			// record trovato
			bRet = true;
			allRows.close();
			allRows = null;
			App.myDB.close();
		} else {
			allRows.close();
			allRows = null;
			App.myDB.close();
		}

		// Returns false when no row matches, and also for an empty table.
		return bRet;
	}
}
