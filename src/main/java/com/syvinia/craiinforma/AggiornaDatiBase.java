/*
 * Updates the product catalogue from the same SOAP web service using fixed credentials, sending
 * the date of the last product update so the reply carries only later changes. A button press
 * shows a progress dialog and runs aggiorna on a worker thread. aggiorna picks the reference date
 * from "lastupdateinfo", empties profili, prodprof and sistema, and then replaces prodotti and
 * allergeni rows one key at a time. It works with both its own handle on JADB.db and the shared
 * App.myDB helper. It finishes the activity once the reply is parsed, and otherwise posts a
 * failure message.
 */
package com.syvinia.craiinforma;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;

public class AggiornaDatiBase extends Activity {

	private ProgressDialog progressDialog;
	// SETTO I DATI PER INVOCARE IL WEB SERVICE
	private static final String NAMESPACE = "http://ws.example/";
	private static final String URL = "https://db.example/Services/Mobile/Database.asmx";
	private static final String METHOD_NAME = "Get";
	private static final String SOAP_ACTION = "http://ws.example/Get";
	private String jString;
	private JSONObject jObject;
	/**
	 * File opened directly by aggiorna, next to the App.myDB helper used for the lastupdateinfo
	 * lookup.
	 */
	private static final String DATABASE_NAME = "JADB.db";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.aggiorna_base);
		ImageButton imgbtnaggdati = (ImageButton) findViewById(R.id.imgbntaggiorna);

		imgbtnaggdati.setOnClickListener(new View.OnClickListener() {
			// There is no connectivity check here; an offline call fails inside aggiorna and leads
			// to the failure message.
			public void onClick(View v) {
				progressDialog = ProgressDialog.show(AggiornaDatiBase.this, "",
						"Aggiornamento dati.\nAttendere prego...");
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
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		menu.add(0, 2, 0, "About").setIcon(R.drawable.about)
				.setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								Intent intent = new Intent();
								intent.setClass(AggiornaDatiBase.this,
										Info.class);
								startActivity(intent);
								return false;
							}
						});

		return true;

	}

	/**
	 * Runs on the worker thread; the request date, the SOAP call, the table writes and the final
	 * finish-or-message decision all happen in this order.
	 */
	public void aggiorna() {

		// SETTO I DATI PER INVOCARE IL WEB SERVICE
		SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

		// Constant credentials, not taken from user input.
		Request.addProperty("sUser", "YOUR_USER");
		Request.addProperty("sPass", "YOUR_PASSWORD");

		String currentDateTimeStringProd = "";
		String[] resultColumnsProd = new String[] { "data" };
		Cursor allRowsProd;

		// crea o apri il database JADB
		SQLiteDatabase myDB = this.openOrCreateDatabase(DATABASE_NAME,
				MODE_PRIVATE, null);

		// cerco in lastupdateinfo il valore dell'ultimo aggiornamento dei prodotti
		allRowsProd = App.myDB.getReadableDatabase().query("lastupdateinfo",
				resultColumnsProd, "tipo = 'prod'", null, null, null, null,
				null);
		if (allRowsProd.moveToFirst()) {
			// cerco se esistono prodotti all'interno del database
			Cursor prodCount = myDB.rawQuery("SELECT COUNT(*) FROM prodotti;",
					null);

			// COUNT(*) always yields one row, so this branch is the normal path.
			if (prodCount.moveToFirst()) {
				if (prodCount.getInt(0) > 0) {
					// recupero data ultimo aggiornamento
					currentDateTimeStringProd = allRowsProd.getString(0);
				} else {
					// forzo la data di riferimento per l'allineamento dei dati
					// a 01/01/1970
					currentDateTimeStringProd = "1970-01-01";
				}
			}
			prodCount.close();
		} else {
			currentDateTimeStringProd = "1970-01-01";
		}

		allRowsProd.close();
		Request.addProperty("_datLastUpdate", currentDateTimeStringProd);

		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		soapEnvelope.dotNet = true;

		// setta i parametri all'interno del soap envelope
		soapEnvelope.setOutputSoapObject(Request);

		// creo l'oggetto che invoca il web service e passo la sua url
		AndroidHttpTransport aht = new AndroidHttpTransport(URL);

		try {
			aht.call(SOAP_ACTION, soapEnvelope);
			SoapPrimitive resultString = (SoapPrimitive) soapEnvelope.getResponse();
			if (resultString instanceof SoapPrimitive) {
				jString = resultString.toString();
			}
			jObject = new JSONObject(jString);
			JSONObject menuObject = jObject.getJSONObject("menu");
			JSONArray menuitemArray = menuObject.getJSONArray("prodotti");

			try {
				// svuoto le tabelle del database
				myDB.execSQL("DELETE FROM profili;");
				myDB.execSQL("DELETE FROM prodprof;");
				myDB.execSQL("DELETE FROM sistema;");

				// Closes the shared helper's connection used for the lastupdateinfo query; the
				// local myDB handle stays open for the writes below.
				App.myDB.close();
				for (int i = 0; i < menuitemArray.length(); i++) {

					Integer P2 = menuitemArray.getJSONObject(i).getInt("P2");
					String P3 = menuitemArray.getJSONObject(i).getString("P3")
							.toString();
					// Doubling single quotes keeps each text value inside its SQL literal.
					P3 = P3.replace("'", "''");
					String P4 = menuitemArray.getJSONObject(i).getString("P4")
							.toString();
					P4 = P4.replace("'", "''");
					String P5 = menuitemArray.getJSONObject(i).getString("P5")
							.toString();
					P5 = P5.replace("'", "''");
					String P6 = menuitemArray.getJSONObject(i).getString("P6")
							.toString();
					P6 = P6.replace("'", "''");
					String P7 = menuitemArray.getJSONObject(i).getString("P7")
							.toString();
					P7 = P7.replace("'", "''");
					Integer P8 = menuitemArray.getJSONObject(i).getInt("P8");
					Integer P9 = menuitemArray.getJSONObject(i).getInt("P9");
					// la risposta ha solo quel che e' cambiato dopo _datLastUpdate: sostituisco la riga, se c'e'
					myDB.delete("prodotti", "P2 = ?", new String[] { String.valueOf(P2) });

					// Together with the delete above, a product with P2 = 42 that arrives again
					// ends up as one row holding the new values, while products the reply omits
					// are kept.
					myDB.execSQL("INSERT INTO prodotti(P2,P3,P4,P5,P6,P7,P8,P9) VALUES ("
									+ P2 + ",'" + P3 + "','" + P4 + "','" + P5
									+ "','" + P6 + "','" + P7 + "'," + P8 + ","
									+ P9 + ");");
					App.myDB.close();

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				JSONArray menuitemAllergeni = menuObject
						.getJSONArray("allergeni");

				for (int i = 0; i < menuitemAllergeni.length(); i++) {
					Integer A2 = menuitemAllergeni.getJSONObject(i)
							.getInt("A2");
					String A3 = menuitemAllergeni.getJSONObject(i)
							.getString("A3").toString();
					A3 = A3.replace("'", "''");
					// Allergeni are replaced per A2 in the same way; the table is not emptied
					// first, so entries missing from the reply remain.
					myDB.delete("allergeni", "A2 = ?", new String[] { String.valueOf(A2) });
					myDB.execSQL("INSERT INTO allergeni(A2,A3) VALUES (" + A2
							+ ",'" + A3 + "');");
					App.myDB.close();

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(
						getPackageName(), 0);

				String VersSistema = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// Reached whenever the reply parsed and contained menu.prodotti, even if row writes
			// failed, because those errors are caught inside. The outer catch covers the call, the
			// parsing and a missing "menu" or "prodotti".
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The local handle is closed on every path, after both success and failure.
		myDB.close();
		// The screen closes only once the data is saved: otherwise the user is told
		if (!isFinishing())
			runOnUiThread(new Runnable() {
				// Posted to the UI thread because aggiorna runs on the worker thread.
				public void run() {
					Utils.msg(AggiornaDatiBase.this, "Aggiornamento non riuscito.");
				}
			});
	}
}
