/*
 * Turns a device location into an upper-cased province name in the background, then compares the
 * feature flags stored for that province in the cedi table with the flags saved in preferences.
 * doInBackground asks the platform Geocoder for one address and uses its sub-admin area. On an I/O
 * failure it falls back to the Google Geocoding web service and reads a level-2 administrative
 * area from the JSON. onPostExecute receives the resulting string; if any flag differs, it warns
 * the user, saves the new province and flags, and refreshes the menu through App.updateMenu.
 */
package com.syvinia.craiinforma;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAddressTask extends AsyncTask<Location, Void, String> {

	/**
	 * Context for the geocoder and preferences; the activity is used to post messages on its UI
	 * thread and to refresh its menu.
	 */
	Context ctxLocal;
	Activity actCaller;
	
	public GetAddressTask(Context applicationContext, Activity activity) {
		super();
		this.ctxLocal = applicationContext;
		this.actCaller = activity;
	}

	@Override
	protected String doInBackground(Location... params) {
		Geocoder geocoder;
		List<Address> addresses = null;
		String result = "";

		geocoder = new Geocoder(this.ctxLocal, Locale.getDefault());

		// The location is passed as the first parameter.
		Location location = params[0];

		// Only the first location passed to execute is read.
		Double latitude = location.getLatitude();
		Double longitude = location.getLongitude();

		// Geocoder.getFromLocation - Returns an array of Addresses that are
		// known to describe the area immediately surrounding the given latitude
		// and longitude.
		try {
			// At most one address is requested, and only its province is used.
			addresses = geocoder.getFromLocation(latitude, longitude, 1);
		} catch (IOException ioException) {
			// Catch network or other I/O problems.
			ioException.printStackTrace();
			
			// Fallback request built from the raw coordinates, asking for Italian-language results
			// for the Italian region.
			String requestUrl = "http://maps.googleapis.com/maps/api/geocode/json?latlng=" + latitude + "," + longitude + "&region=it&language=it&sensor=false";
			JSONObject jsonObject = Utils.getAddressInfo(requestUrl);
			try {
				String sStatus = jsonObject.getString("status");

				if (sStatus.equals("OK")) {
					JSONArray results = ((JSONArray) jsonObject.get("results")).getJSONObject(0).getJSONArray("address_components");
					// Only the components at index 3 and 4 are checked, and only the first type of
					// each; the first one typed administrative_area_level_2 gives the province
					// name.
					if (results.getJSONObject(3).getJSONArray("types").getString(0).equals("administrative_area_level_2")) {
						result = results.getJSONObject(3).getString("long_name").toUpperCase();
						return result;
					}
					if (results.getJSONObject(4).getJSONArray("types").getString(0).equals("administrative_area_level_2")) {
						result = results.getJSONObject(4).getString("long_name").toUpperCase();
						return result;
					}
				}
				else if (sStatus.equals("ZERO_RESULTS")) {
					
				
				}
				else if (sStatus.equals("OVER_QUERY_LIMIT")) {
					
				
				}
				else if (sStatus.equals("REQUEST_DENIED")) {
					
				
				}
				else if (sStatus.equals("INVALID_REQUEST")) {
					
				
				}
				else if (sStatus.equals("UNKNOWN_ERROR")) {
					
				
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Every path reaching here returns this fixed text, which onPostExecute then looks up
			// like a province name. That includes a non-OK status, no level-2 component at index 3
			// or 4, or a JSON error.
			return "IO_Exception_getFromLocation";
		} catch (IllegalArgumentException illegalArgumentException) {
			// Catch invalid latitude or longitude values.
			result = "" + latitude + longitude;
			illegalArgumentException.printStackTrace();
			// Invalid coordinates return their text form in place of a province name.
			return result;
		}

		// Handle case where no address was found.
		if (addresses == null || addresses.size() == 0) {
			// This text, and the empty result for an address with no sub-admin area, both reach
			// onPostExecute as province names.
			result = "Nessun indirizzo trovato!";
		} else {
			// If an address was found...
			// Get the first address
			Address address = addresses.get(0);

			// Use the province (sub-admin area) of the address, if available.
			if (address.getSubAdminArea() != null) {
				result = address.getSubAdminArea().toUpperCase();
			} else {
				result = "";
			}
			return result;
		}
		return result;
	}

	@Override
	protected void onPostExecute(final String address) {
		Log.d("GetAddressTask - onPostExecute", "Provincia trovata: " + address);
		
		// Reads the five feature columns of the row whose provincia_estesa equals the result; only
		// the first matching row is used.
		Cursor rows = App.myDB.getReadableDatabase().query("cedi", new String[] {"vini", "ricette", "carne", "viaggi", "lista_spesa_integrata"}, "provincia_estesa = ?", new String[] {address}, null, null, null, null);
		
		if (rows.moveToFirst()) {
			SharedPreferences sprCediSalvato = ctxLocal.getSharedPreferences(Utils.VARS_CEDI, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sprCediSalvato.edit();
			
			// ### Costruisco il messaggio
			final String sMessaggioWarning;
			String sMessaggio = "";
			boolean bVariazioni = false;
			
			// - Indico se la provincia è cambiata rispetto a quella salvata
			if (address.equals(sprCediSalvato.getString("sProvincia", "")))
				sMessaggio += "Provincia uguale alla precedente. ";
			else
				sMessaggio += "Provincia diversa rispetto alla precedente. ";

			// Relational > binds before !=, so each check compares the saved boolean with whether
			// the column value is positive; a stored 2 counts as enabled, just like 1.
			if (sprCediSalvato.getBoolean("bVini", false) != rows.getInt(rows.getColumnIndex("vini")) > 0) {
				sMessaggio += "Abilitazione Vini variata. ";
				bVariazioni = true;
			}
			if (sprCediSalvato.getBoolean("bRicette", false) != rows.getInt(rows.getColumnIndex("ricette")) > 0) {
				sMessaggio += "Abilitazione Ricette variata. ";
				bVariazioni = true;
			}
			if (sprCediSalvato.getBoolean("bCarni", false) != rows.getInt(rows.getColumnIndex("carne")) > 0){
				sMessaggio += "Abilitazione Carne variata. ";
				bVariazioni = true;
			}
			if (sprCediSalvato.getBoolean("bViaggi", false) != rows.getInt(rows.getColumnIndex("viaggi")) > 0) {
				sMessaggio += "Abilitazione Viaggi variata. ";
				bVariazioni = true;
			}
			if (sprCediSalvato.getBoolean("bListaSpesaIntegrata", false) != rows.getInt(rows.getColumnIndex("lista_spesa_integrata")) > 0) {
				sMessaggio += "Abilitazione Lista Spesa Integrata variata. ";
				bVariazioni = true;
			}
			
			// Se ci sono variazioni
			if (bVariazioni) {
				sMessaggioWarning = sMessaggio;
				
				// Avviso l'utente
				actCaller.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						Utils.msg(ctxLocal, sMessaggioWarning);
					}
				});
				
				// Aggiorno i permessi
				editor.putString("sProvincia", address);
				editor.putBoolean("bVini", rows.getInt(rows.getColumnIndex("vini")) > 0);
				editor.putBoolean("bRicette", rows.getInt(rows.getColumnIndex("ricette")) > 0);
				editor.putBoolean("bCarni", rows.getInt(rows.getColumnIndex("carne")) > 0);
				editor.putBoolean("bViaggi", rows.getInt(rows.getColumnIndex("viaggi")) > 0);
				editor.putBoolean("bListaSpesaIntegrata", rows.getInt(rows.getColumnIndex("lista_spesa_integrata")) > 0);
				editor.commit();
			
				App.updateMenu(ctxLocal, actCaller);
			}
			
		} else if (address.length() > 0) {
			actCaller.runOnUiThread(new Runnable() {
				public void run() {
					Utils.showWarningDialog(ctxLocal, "Impossibile trovare dati sulle abilitazioni per la provincia corrente.");
				}
			});
		}
		// The cursor is closed before the shared helper, on every path.
		rows.close();
		App.myDB.close();		
	}
		
}
