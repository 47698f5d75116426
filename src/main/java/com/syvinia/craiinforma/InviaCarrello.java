/*
 * Uploads the local cart to a SOAP web service while a progress dialog is shown. A background
 * thread runs aggiorna, which reads the user, password, version and last-update values from the
 * first sistema row. It joins the carrello rows into text and sends them as SendCart. An exact
 * "OK" reply deletes every cart row, and any other outcome keeps the cart and shows a message. The
 * activity finishes in both cases.
 */
package com.syvinia.craiinforma;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;

public class InviaCarrello extends Activity {
		private static final String NAMESPACE = "http://mobile.example/";
	    private static final String URL =
	 	    "https://service.example/Services/Mobile/Database.asmx";
	    private static final String METHOD_NAME = "SendCart";
	    /**
	     * The action is the namespace plus the method name, for example NAMESPACE + "SendCart".
	     */
	    private static final String SOAP_ACTION = NAMESPACE + METHOD_NAME;
		private static final String DATABASE_NAME = "JADB.db";
	    private ProgressDialog progressDialog;
	    private String StatoCarrello = "";
	 
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	 
	        setContentView(R.layout.invio_carrello);
	 
	        progressDialog = ProgressDialog.show(this, "", "Invio carrello in corso.\nAttendere prego...");
	 
	        // The network call runs off the UI thread, and the dialog is dismissed when aggiorna
	        // returns.
	        Thread t = new Thread() {
	            public void run() {
	                try {
	                    sleep(100);
	                } catch (Exception e) {
	                }
	                StatoCarrello = aggiorna();
	                progressDialog.dismiss();
	            }
	        };
	        t.start();

	    }

	 	/**
	 	 * Server reply text. It stays null when the call throws, and the failure check below then
	 	 * treats it as not OK.
	 	 */
	 	private String jString;

		private String aggiorna() {
	 	    String CarrelloString = "";
	        String[] resultColumnsCarr = new String[] {"C2","C3","C4","C5"};
	        
	    	//Apriamo il DB!
	        openOrCreateDatabase(DATABASE_NAME,MODE_PRIVATE, null).close();

	        // C2 is selected but never read; the loop uses columns 1 to 3, which are C3, C4 and
	        // C5.
	        Cursor allRowsCarrello = App.myDB.getReadableDatabase().query("carrello", resultColumnsCarr, null, null, null, null, null, null);
	        
	        // Richiesta da inviare al WebService; utente e password vengono letti dalla tabella sistema
	        SoapObject Request;
	        String[] resultColumnsSis = new String[] {"S2","S3","S4","S5"};
	    	Cursor allRowsSistema = App.myDB.getReadableDatabase().query("sistema", resultColumnsSis, null, null, null, null, null, null);
	    	// Only the first row of sistema is read.
	    	allRowsSistema.moveToFirst();
	    	
	    	String utente = allRowsSistema.getString(0);
	    	String pass = allRowsSistema.getString(1);
	    	String VersSistema =  allRowsSistema.getString(2);
	    	String LastUpdate = allRowsSistema.getString(3);
	    	allRowsSistema.close();
	    	
	        Integer cindex = allRowsCarrello.getCount();
	        // With an empty cart the loop does not run, and sData is sent as "".
	        allRowsCarrello.moveToFirst();
	            
	        for(int i = 0; i < cindex; i++) {
	        	if(i == cindex - 1) {
	        		// Rows are joined with "\n" and no trailing newline; two rows give
	        		// "a;b;c\nd;e;f".
	        		CarrelloString +=  allRowsCarrello.getString(1) + ";" + allRowsCarrello.getString(2) + ";" + allRowsCarrello.getString(3);	        		
	        	} else {
	        		CarrelloString +=  allRowsCarrello.getString(1) + ";" + allRowsCarrello.getString(2) + ";" + allRowsCarrello.getString(3) + "\n";	        		
	        	}
	        	allRowsCarrello.moveToNext();
	              	
	        }
	        allRowsCarrello.close();
	                        
	 	    Request = new SoapObject(NAMESPACE, METHOD_NAME);
	 	    Request.addProperty("sUser", utente);
	 	    Request.addProperty("sPass", pass);
	 	    Request.addProperty("_datLastUpdate", LastUpdate);
	 	    Request.addProperty("sVers", VersSistema);
	 	    Request.addProperty("sData", CarrelloString);
	        	
	        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope( SoapEnvelope.VER11);
	        // The dotNet flag makes ksoap2 serialize the properties in the form .NET ASMX services
	        // expect.
	        soapEnvelope.dotNet = true;
	  	    soapEnvelope.setOutputSoapObject(Request);
	  	    
	        AndroidHttpTransport aht = new AndroidHttpTransport(URL);
			//      this is the actual part that will call the webservice
	 		try {
	 			aht.call(SOAP_ACTION, soapEnvelope);
	
	 			// Get the SoapResult from the envelope body.
	 			SoapPrimitive resultString = (SoapPrimitive) soapEnvelope.getResponse();
	
	 			if (resultString instanceof SoapPrimitive) {
	 				jString = resultString.toString();
	 			}
	 			// The cart is emptied only on an exact "OK" reply, through a direct connection to
	 			// the same database file.
	 			if (jString.contentEquals("OK")) {
	 				// Apriamo il DB!
	 				SQLiteDatabase myDB = openOrCreateDatabase(DATABASE_NAME,
	 						MODE_PRIVATE, null);
	 				myDB.execSQL("DELETE FROM carrello;");
	 				myDB.close();
	 				App.myDB.close();
	 			}
	 		} catch (Exception e) {
	 			// Any transport or parsing failure is only logged, so the cart rows are kept.
	 			e.printStackTrace();
	 		}

			// Without the server's OK the cart stays as it is, and the user is told so.
			if (!"OK".equals(jString))
				runOnUiThread(new Runnable() {
					public void run() {
						Utils.msg(getApplicationContext(), "Invio del carrello non riuscito.");
					}
				});
			// The activity closes after the attempt whatever the outcome.
			finish();
	 		return jString;
	 	}
}
