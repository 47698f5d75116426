/*
 * Places one marker for a producer on a Google map. onCreate takes the name and address extras and
 * resolves the address into dLat and dLon with the platform Geocoder. When that throws
 * IOException, it uses the Google geocoding web service instead. It then clears the map, adds the
 * marker and centers the camera on it. The options menu switches traffic and map type on the same
 * mMap. setUpMapIfNeeded must run before the finally block, which dereferences mMap.
 */
package com.syvinia.craiinforma;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProduttoreMappa extends FragmentActivity implements GoogleMap.OnMarkerClickListener {

	private Context ctx = this;
	
	/**
	 * Shared between the geocoding steps and the finally block; these hold their default 0.0
	 * unless a lookup assigns them.
	 */
	private double dLat;
	private double dLon;	

	private int nMetriDiametroCitta = 10000;
	/**
	 * Value handed to Utils.calculateZoomLevel when the camera is moved in the finally block.
	 */
	private int nMetriDiametroVia = 1500;

	// Google Map
	private GoogleMap mMap;

	// Maps Settings
	private UiSettings mUiSettings;

	private Geocoder geocoder;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.produttore_mappa);
		
		Bundle bundle = getIntent().getExtras();
		// getString returns null for a missing extra, and trim would then throw, so both extras
		// are required.
		final String sRagioneSocialeProduttore = bundle.getString("sRagioneSocialeProduttore").trim();
		final String sIndirizzoProduttore = bundle.getString("sIndirizzoProduttore").trim();

		setUpMapIfNeeded();

		try {
			MapsInitializer.initialize(ctx);
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		}

		geocoder = new Geocoder(ctx, Locale.getDefault());

		try{

			// Asks for at most one match; only its coordinates are used.
			List<Address> risultati = geocoder.getFromLocationName(sIndirizzoProduttore, 1);
			if (risultati != null && risultati.size() > 0) {
				dLat = risultati.get(0).getLatitude();
				dLon = risultati.get(0).getLongitude();
			} else {
				// onCreate already runs on the UI thread, so the message is shown straight away.
				runOnUiThread(new Runnable() {
					public void run() {
						Utils.msg(ctx, "Nessun risultato trovato");
					}
				});
			}

		} catch (IOException ex) {  
			// Geocoder non disponibile: si ricorre al servizio web di geocoding di Google

			JSONObject jsonObj;

			// The address is encoded with Utils.strToUrl. Results are biased to Italy and returned
			// in Italian. The request runs on a worker thread: Android refuses network I/O on the UI thread.
			final JSONObject[] risposta = new JSONObject[1];
			Thread thread = new Thread() {
				@Override
				public void run() {
					risposta[0] = Utils.getAddressInfo("http://maps.google.com/maps/api/geocode/json?address=" + Utils.strToUrl(sIndirizzoProduttore.trim()) + "&region=it&language=it" + "&sensor=false");
				}
			};
			thread.start();
			try {
				// join blocks the UI thread until the request thread ends, so risposta[0] is read
				// only after the request thread has finished.
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			jsonObj = risposta[0];

			try {
				String sStatus = jsonObj.getString("status");

				if (sStatus.equals("OK")) {
					// Takes the first result's geometry.location object, reading "lat" here and
					// "lng" below.
					dLat = ((JSONArray)jsonObj.get("results")).getJSONObject(0)
							.getJSONObject("geometry").getJSONObject("location")
							.getDouble("lat");

					dLon = ((JSONArray)jsonObj.get("results")).getJSONObject(0)
							.getJSONObject("geometry").getJSONObject("location")
							.getDouble("lng");
				} else if (sStatus.equals("ZERO_RESULTS")) {
					// the geocode was successful but returned no results
					return;

				} else if (sStatus.equals("OVER_QUERY_LIMIT")) {
					return;

				} else if (sStatus.equals("REQUEST_DENIED")) {
					return;

				} else if (sStatus.equals("INVALID_REQUEST")) {
					return;

				} else if (sStatus.equals("UNKNOWN_ERROR")) {
					return;
				}

			} catch (JSONException ex2) {
				ex2.printStackTrace();
			}
		} finally {
			// A finally block runs even after the returns above and after an exception not caught
			// here. The marker and camera move therefore happen on every path, using whatever dLat
			// and dLon hold at that point.
			mMap.clear();
			mMap.addMarker(new MarkerOptions().position(new LatLng(dLat, dLon)).title(sRagioneSocialeProduttore).snippet(sIndirizzoProduttore).icon(BitmapDescriptorFactory.fromResource(R.drawable.location_place_verde)));
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(dLat, dLon), Utils.calculateZoomLevel(this, nMetriDiametroVia)));
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// creando il submenu
		SubMenu mapSubMenu = menu.addSubMenu("Opzioni Mappa");
		mapSubMenu.setIcon(android.R.drawable.ic_menu_mapmode);

		// Creating items di submenu 
		MenuItem swTrffic = mapSubMenu.add(1, 2, 2, "Traffico"); 
		// The framework does not toggle checkable items by itself, so onOptionsItemSelected flips
		// this item's state by hand.
		swTrffic.setCheckable(true); 
		swTrffic.setChecked(false); 

		mapSubMenu.add(1, 3, 3, "Mappa normale").setCheckable(false);
		mapSubMenu.add(1, 4, 4, "Mappa satellite").setCheckable(false);
		mapSubMenu.add(1, 5, 5, "Mappa ibrida").setCheckable(false);
		mapSubMenu.add(1, 6, 6, "Mappa terreno").setCheckable(false);

		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids match those given in onCreateOptionsMenu: 2 toggles traffic, and 3 to 6 each select
		// one map type.
		switch (item.getItemId()) {
		case 2:
			if(item.isChecked())
				item.setChecked(false);
			else
				item.setChecked(true);

			mMap.setTrafficEnabled(item.isChecked());

			break;

		case 3:
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			break;

		case 4:
			mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			break;

		case 5:
			mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			break;

		case 6:
			mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			break;
		}

		return super.onOptionsItemSelected(item);
	}


	/**
	 * mMap stays null if the fragment returns no map, and setUpMap is then skipped.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
					.getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	private void setUpMap() {
		// Gestione eventi click sui marker
		mMap.setOnMarkerClickListener(this);

		// Impostazioni UI per Android
		mUiSettings = mMap.getUiSettings();
	}


	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false keeps the map's default marker behaviour: it shows the info window and
		// centers on the marker.
		return false;
	}

}
