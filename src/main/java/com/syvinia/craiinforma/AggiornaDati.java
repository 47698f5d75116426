/*
 * Lets the user enter a username and password, prefilled from the "sistema" table, and on a button
 * press downloads the full data set from a SOAP web service and rebuilds the local profili,
 * prodprof, allergeni and sistema tables from it. Two text watchers keep the button enabled only
 * while both fields hold text. The click handler checks connectivity, shows a progress dialog and
 * runs aggiorna on a worker thread. aggiorna writes through the shared App.myDB helper. It calls
 * finish() only after the sistema row is written; on any other path it posts a failure message to
 * the UI thread.
 */
package com.syvinia.craiinforma;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;

public class AggiornaDati extends Activity {
	/**
	 * The activity itself, kept as a Context for the anonymous listeners and the worker thread,
	 * where "this" would mean the inner object.
	 */
	private Context ctx = this;
	private Button imgbtnaggdati = null;
	private EditText etUtente = null;
	private EditText etPass = null;
	 
	private ProgressDialog progressDialog;
	// SETTO I DATI PER INVOCARE IL WEB SERVICE
	private static final String NAMESPACE = "http://ws.example/";
	private static final String URL = "https://db.example/Services/Mobile/Database.asmx";
	private static final String METHOD_NAME = "Get";
	private static final String SOAP_ACTION = "http://ws.example/Get";
	private String jString;
	private JSONObject jObject;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.aggiorna);

		imgbtnaggdati = (Button) findViewById(R.id.btnInviaRiceviDati);
		etUtente = (EditText) findViewById(R.id.edittxtuser);
		etPass = (EditText) findViewById(R.id.edittxtpass);
		// Carico font personalizzato
		Typeface tf = Typeface.createFromAsset(ctx.getAssets(), "fonts/CRAI_regular.ttf");
		Utils.setFontMultiple(tf, imgbtnaggdati);

		// Both watchers call enableAggiorna on every edit. They are attached before the stored
		// credentials are filled in below, so those setText calls also run the check.
		etUtente.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				enableAggiorna();
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});;
		
		etPass.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				enableAggiorna();
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});;
		
 
		
	       // cerco se esiste la tabella sistema se si' recupero username e password
        String[] resultColumnsSis =  new String[]{"S2","S3"};
        Cursor allRowsSis;
        allRowsSis = App.myDB.getReadableDatabase().query("sistema", 
        		resultColumnsSis, null, null, null, null, null, null);       
        //determino il numero delle righe all'interno del database
        Integer cindex= allRowsSis.getCount();
        // With no stored row the fields stay empty and the button keeps its layout state until the
        // user types.
        if (cindex > 0) {
    		allRowsSis.moveToFirst();
    		etUtente.setText(allRowsSis.getString(0));
    		etPass.setText(allRowsSis.getString(1));
    		
        }	
        allRowsSis.close();
		
		
		
		imgbtnaggdati.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When offline only the warning is shown and no thread or dialog is started.
				if (Utils.isOnline(ctx)) {
					progressDialog = ProgressDialog.show(AggiornaDati.this, "",
							"Aggiornamento dati.\nAttendere prego...");
					// The network call and database writes run on a separate thread so the UI
					// thread is not blocked. The dialog is dismissed after aggiorna returns,
					// whether it succeeded or not.
					Thread thread = new Thread() {
						@Override
						public void run() {
							try {
								sleep(100);
							} catch (Exception e) {
							}
							aggiorna();
							progressDialog.dismiss();
						}
					};

					thread.start();
				} else {
					Utils.showWarningDialog(ctx, "Nessuna connessione di rete rilevata, impossibile aggiornare i dati.");
				}

			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		// Item id 2 opens Info; returning false leaves the click unconsumed, so normal
		// options-menu handling can still run.
		menu.add(0, 2, 0, "About").setIcon(R.drawable.about)
				.setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								Intent intent = new Intent();
								intent.setClass(AggiornaDati.this, Info.class);
								startActivity(intent);
								return false;
							}
						});

		return true;

	}

		
		/**
		 * Runs on the worker thread: builds the SOAP request, parses the JSON reply and replaces
		 * each table in turn; its result is either finish() or the failure message at the end.
		 */
		private void aggiorna() {
		// recupero username e password
		EditText userweb =(EditText)findViewById(R.id.edittxtuser);
		// The credentials are read from the fields at call time, so what is sent is whatever the
		// user typed before the press.
		String utentew= userweb.getText().toString();
		EditText passweb =(EditText)findViewById(R.id.edittxtpass);
		String passw = passweb.getText().toString();
		// SETTO I DATI PER INVOCARE IL WEB SERVICE
		
		SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

		Request.addProperty("sUser", utentew);
		Request.addProperty("sPass", passw);
		
		//Forzo la data di riferimento per l'allineamento dei dati a 01/01/1970
		String currentDateTimeStringProd = "1970-01-01";
		String[] resultColumnsProd = new String[] { "data" };

		Log.d("DataSync - Aggiorna dati", "_datLastUpdate: " + currentDateTimeStringProd);
		Request.addProperty("_datLastUpdate", currentDateTimeStringProd);

		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		// Makes ksoap2 shape the request the way an ASMX (.NET) service expects.
		soapEnvelope.dotNet = true;

		// setta i parametri all'interno del soap envelope
		soapEnvelope.setOutputSoapObject(Request);

		// creo l'oggetto che invoca il web service e passo la sua url
		AndroidHttpTransport aht = new AndroidHttpTransport(URL);

		try {
			// Blocks until the reply arrives; a network or SOAP error jumps to the outer catch
			// before any table is touched, so the failure message is shown.
			aht.call(SOAP_ACTION, soapEnvelope);

			SoapPrimitive resultString = (SoapPrimitive) soapEnvelope.getResponse();
			if (resultString instanceof SoapPrimitive) {
			    jString = resultString.toString();
			}

			// The service returns its data as one JSON text inside a SOAP string result.
			jObject = new JSONObject(jString);
 
			// Without a "menu" object nothing is written and finish() is never reached, so the
			// user gets the failure message.
			if (!jObject.isNull("menu")) {
				JSONObject menuObject = jObject.getJSONObject("menu");
			 
				// 1) Tabella profili

				try {

					// Every statement opens the database through the helper and closes it right
					// after, so no connection is held between rows.
					App.myDB.getWritableDatabase().execSQL("DELETE FROM profili;");
					App.myDB.close();
					JSONArray menuitemProfili = menuObject.getJSONArray("profili");

					for (int i = 0; i < menuitemProfili.length(); i++) {
						Integer U2 = menuitemProfili.getJSONObject(i).getInt("U2");
						String U3= menuitemProfili.getJSONObject(i).getString("U3").toString();
						// Single quotes are doubled so the text stays inside its SQL literal:
						// O'Neil is written as 'O''Neil'. Integer fields come from getInt, which
						// throws on non-numeric values, and are inserted unquoted.
						U3 = U3.replace("'", "''"); 
						Integer U4 = menuitemProfili.getJSONObject(i).getInt("U4");	
						String U5= menuitemProfili.getJSONObject(i).getString("U5").toString();
						U5 = U5.replace("'", "''"); 
						String U6 = menuitemProfili.getJSONObject(i).getString("U6").toString();
						U6 = U6.replace("'", "''"); 
	
						App.myDB.getWritableDatabase()
						          .execSQL("INSERT INTO profili(U2,U3,U4,U5,U6) VALUES ("
						        		  + U2
						        		  + ",'" + U3 + "',"
						        		  + U4
						        		  + ",'" + U5 + "','"
						        		  + U6+ "');");
						App.myDB.close();
					}						       
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			 
				try {
					// 2) Tabella prodprof
					App.myDB.getWritableDatabase().execSQL("DELETE FROM prodprof;");
					App.myDB.close();
					
					JSONArray menuitemProdProf = menuObject.getJSONArray("prodprof");

					for (int i = 0; i < menuitemProdProf.length(); i++) {
						Integer R2 = menuitemProdProf.getJSONObject(i).getInt(
								"R2");
						String R3 = menuitemProdProf.getJSONObject(i).getString(
								"R3").toString();
						R3 = R3.replace("'", "''");

						App.myDB.getWritableDatabase().execSQL(
								"INSERT INTO prodprof(R2,R3) VALUES (" + R2
										+ ",'" + R3 + "');");
						App.myDB.close();

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			
				try {
					// 3) Tabella allergeni
					App.myDB.getWritableDatabase().execSQL("DELETE FROM allergeni;");
					App.myDB.close();
					JSONArray menuitemAllergeni = menuObject
							.getJSONArray("allergeni");

					for (int i = 0; i < menuitemAllergeni.length(); i++) {
						Integer A2 = menuitemAllergeni.getJSONObject(i).getInt("A2");
						String A3 = menuitemAllergeni.getJSONObject(i).getString("A3").toString();
						A3 = A3.replace("'", "''"); 
						App.myDB.getWritableDatabase().execSQL(
								"INSERT INTO allergeni(A2,A3) VALUES (" + A2
										+ ",'" + A3 + "');");
						App.myDB.close();

					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				//Aggiorno la tabella sistema
				String VersSistema;
				try {
					// 4) Tabella sistema
					App.myDB.getWritableDatabase().execSQL("DELETE FROM sistema;");
					App.myDB.close();
 
					String packageName = this.getPackageName();
					PackageInfo pInfo = getPackageManager().getPackageInfo(
							packageName, 0);

					VersSistema = pInfo.versionName;				
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					VersSistema = "0.0";
				}

				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd"); 
				String DataCorrente=df.format(new Date());
			    SimpleDateFormat dt = new SimpleDateFormat("HH:mm:ss"); 
			    String OraCorrente=dt.format(new Date());
			    // Builds a local timestamp in yyyy-MM-ddTHH:mm:ss form from two separate formats
			    // joined by "T".
			    String DataOraCorrente = DataCorrente + "T" + OraCorrente;

			    // This single row is what onCreate reads back to prefill the fields next time.
			    App.myDB.getWritableDatabase().execSQL(
						"INSERT INTO sistema(S2,S3,S4,S5) VALUES ('" + utentew.replace("'", "''")
								+ "','" + passw.replace("'", "''") + "','" + VersSistema+ "','" + DataOraCorrente + "');");
				App.myDB.close();
				// Reached only after the sistema insert; isFinishing() is then true, so the
				// failure message below is skipped.
				finish();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The screen closes only once the data is saved: otherwise the user is told
		if (!isFinishing())
			runOnUiThread(new Runnable() {
				// Posted to the UI thread because aggiorna runs on the worker thread.
				public void run() {
					Utils.msg(ctx, "Aggiornamento non riuscito. Verificare utente e password.");
				}
			});
	}

	/**
	 * The button is enabled only when both fields are non-empty; spaces count as text.
	 */
	public void enableAggiorna() {
		if (etUtente.getText().toString().isEmpty() || etPass.getText().toString().isEmpty())
			imgbtnaggdati.setEnabled(false);
		else
			imgbtnaggdati.setEnabled(true);
	}		
}
