/*
 * Shows a map of points of sale, lets the user geocode a typed address and move the camera there,
 * and opens a detail screen when a marker is tapped. The map is obtained in setUpMapIfNeeded and,
 * once it exists, setUpMap adds the markers and keeps the UiSettings; checkReady guards every
 * later map call. searchPlace shows a progress dialog, then a background thread queries the
 * geocoding web service, falls back to the platform Geocoder, and posts coordinates and zoom to
 * mapHandler, which moves the camera on the UI thread. Location updates recenter the camera once
 * at start and then only while the follow option is checked.
 */
package com.syvinia.craiinforma;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CercaPuntoVendita extends FragmentActivity implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMyLocationChangeListener {
    /**
     * The same ID is passed to showDialog, dismissDialog and onCreateDialog, so all three refer to
     * a single progress dialog.
     */
    private static final int PROGRESS_DIALOG_ID = 1;
    private Button btnSearch;
    private EditText inputName;
	private GoogleMap mMap;
	private UiSettings mUiSettings;
	private LocationManager myLocationManager = null;
	/**
	 * This distance goes to Utils.calculateZoomLevel when a search result's name equals the typed
	 * text, and for the default starting view.
	 */
	private int nMetriDiametroCitta = 10000;
	/**
	 * This distance is used for intent-supplied coordinates and for search results whose name
	 * differs from the typed text.
	 */
	private int nMetriDiametroVia = 1500;
	/**
	 * Only menu item 3 sets this flag; while it is true, every location fix recenters the camera.
	 */
	private Boolean bSeguiLaMiaPosizione = false;
	/**
	 * While true, the next location fix recenters the camera once and onMyLocationChange then
	 * clears it; onCreate sets it false when the intent carries coordinates, so a fix does not
	 * pull the view away from them.
	 */
	private Boolean bPrimaAnimazione = true;
	/**
	 * Holds the latest fix and stays null until the first one, so enabling menu item 3 can
	 * recenter only after a fix has arrived.
	 */
	private Location myLocation = null;
	private Context ctx = this;
	/**
	 * It is assigned once in setUpMap, and a non-null value stops markers from being added again
	 * if setUpMap runs another time.
	 */
	private PuntiVendita pdvMarkers = null;
	// Moves the camera to the position found by the search thread
	private final Handler mapHandler = new Handler() 
	{
		// The search thread sends messages with the keys lat, lng and dZoom; the handler is
		// created while the activity is built on the main thread, so the camera is moved from
		// there.
		@Override
		public void handleMessage(Message msg) 
		{
			if ((msg != null) && (msg.getData() != null))
			{
				try
				{
					// A Bundle returns 0 for a missing key, and the Geocoder branch can send a
					// zoom of 0.0, so the camera can move with a zoom of 0. A null mMap ends up in
					// the NullPointerException catch below.
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(msg.getData().getDouble("lat"), msg.getData().getDouble("lng")), msg.getData().getFloat("dZoom")));
				}
				catch (NullPointerException ex)
				{
					Utils.msg(CercaPuntoVendita.this, "Nessun risultato trovato");
					Log.w("Punti Vendita - Cerca", ex.getMessage() == null ? "address = null" : ex.getMessage());
				}
			}
			else
				Utils.msg(CercaPuntoVendita.this, "Nessun risultato trovato");
			Log.i("GEOCODER", "" + msg);
			if (msg != null)
				Log.i("GEOCODER", "" + msg.obj);
		}
	};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, because the window features
        // are fixed once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cerca_punto_vendita);
        
        btnSearch =(Button) findViewById(R.id.searchButton);
        inputName =(EditText) findViewById(R.id.addressName);
        
        // The font is loaded from the app assets and applied only to the search button.
        Typeface tf = Typeface.createFromAsset(ctx.getAssets(), "fonts/CRAI_regular.ttf");
        Utils.setFontMultiple(tf, btnSearch);
        // Do a null check to confirm that we have not already instantiated the map.
		setUpMapIfNeeded();
		
    	try 
    	{
			// A failure here is only logged, and setup goes on; checkReady below decides whether
			// the map can be used.
			MapsInitializer.initialize(ctx);
		} 
    	catch (GooglePlayServicesNotAvailableException e) 
    	{
			e.printStackTrace();
		}
        
    	myLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    	
    	// Without a map (e.g. Play services missing or outdated) there is nothing to set up.
    	if (!checkReady())
    		return;
    	
    	// Extras with lat and lng centre the camera on that point at the 1500 m zoom; otherwise
    	// the camera starts at a fixed coordinate at the 10000 m zoom.
    	Bundle bdl = getIntent().getExtras();
        if (bdl != null)
        {
        	bPrimaAnimazione = false;
        	mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(bdl.getDouble("lat"), bdl.getDouble("lng")), Utils.calculateZoomLevel(this, nMetriDiametroVia)));
        }
        else
        {
        	bPrimaAnimazione = true;
	      	if (myLocationManager != null) 
	      	{
	     		// A disabled GPS only triggers a warning; the camera still moves to the default
	     		// view.
	     		if (!myLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
	     			Utils.showWarningDialog(this, "Il GPS è attualmente disabilitato. E' possibile abilitarlo dal menu impostazioni.");
	     		
	     		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.465454, 9.186516), Utils.calculateZoomLevel(this, nMetriDiametroCitta)));
	      	}
        }
        // mUiSettings is not null here, because mMap is assigned only in setUpMapIfNeeded, which
        // calls setUpMap whenever it gets a map.
        mUiSettings.setMyLocationButtonEnabled(true);

        mMap.setMyLocationEnabled(true);
        // Registering this activity sends fixes to onMyLocationChange, which stores them and may
        // move the camera.
        mMap.setOnMyLocationChangeListener(this);
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();
        // This retries getting the map if onCreate could not, and does nothing once mMap is set.
        setUpMapIfNeeded();
    }

    @Override
    protected void onDestroy() 
    {
		super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Items 3 to 8 in group 1 match the cases in onOptionsItemSelected; only items 3 and 4
        // carry a checked state.
        SubMenu mapSubMenu = menu.addSubMenu("Opzioni Mappa");
        mapSubMenu.setIcon(android.R.drawable.ic_menu_mapmode);
        MenuItem item = mapSubMenu.add(1, 3, 3, "Segui la mia posizione");
        item.setCheckable(true);
        item.setChecked(false);
        item = mapSubMenu.add(1, 4, 4, "Traffico");
        item.setCheckable(true);
        item.setChecked(false);
        item = mapSubMenu.add(1, 5, 5, "Mappa normale");
        item.setCheckable(false);
        mapSubMenu.add(1, 6, 6, "Mappa satellite").setCheckable(false);
        mapSubMenu.add(1, 7, 7, "Mappa ibrida").setCheckable(false);
        mapSubMenu.add(1, 8, 8, "Mappa terreno").setCheckable(false);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
	    // Every option acts on the map, so none works without it.
	    if (!checkReady())
	    	return super.onOptionsItemSelected(item);
	    switch (item.getItemId()) 
	    {
		    case 3:
			    // A checkable menu item does not toggle itself, so the state is flipped here
			    // before it is read.
			    item.setChecked(!item.isChecked());
			    bSeguiLaMiaPosizione = item.isChecked();
			    if (bSeguiLaMiaPosizione)
			    {
				    // When following is switched on, the camera recenters at once if a fix is
				    // already known.
				    if (myLocation != null)
				        mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(myLocation.getLatitude(), myLocation.getLongitude())));
			    }
			    break;
		    case 4:
			    item.setChecked(!item.isChecked());
			    mMap.setTrafficEnabled(item.isChecked());
			    break;
		    case 5:
			    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			    break;
		    case 6:
			    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			    break;
		    case 7:
			    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			    break;
		    case 8:
			    mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			    break;
		    default:
			    break;
	    }
	    return super.onOptionsItemSelected(item);
    }

    /**
     * Sets up the map if it has not already been instantiated. This will
     * ensure that we only call {@link #setUpMap()} when {@link #mMap} is not null.
     * <p>
     * It is also called from onResume(), in case the map could not be obtained before.
     */
    private void setUpMapIfNeeded() 
    {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) 
        {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment ) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) 
            setUpMap();
        }
    }
    
    /**
     * Adds the marker click listener and the points of sale markers, and keeps the map UI settings.
     * <p>
     * This should only be called when we are sure that {@link #mMap} is not null.
     */
    private void setUpMap() 
    {
        // The click listener is registered on every call, while the markers are added only the
        // first time.
        mMap.setOnMarkerClickListener(this);
	    if (pdvMarkers == null)
	    {
	    	pdvMarkers = new PuntiVendita(ctx);
	    	// Clearing before adding leaves the map holding only the PuntiVendita markers.
	    	mMap.clear(); // clears all markers
	    	for (int i = 0; i < pdvMarkers.size(); i++)
	    		mMap.addMarker(pdvMarkers.getItem(i));
	    }
        // The settings object is kept so that the checkbox handlers can change it later.
        mUiSettings = mMap.getUiSettings();
    }
    
    /**
     * Ensures that the Map has been initialized and is ready to accept operations.
     */
    private boolean checkReady() 
    {
        boolean ready = false;
        if (mMap == null) 
        {
            Toast.makeText(this, "La mappa non è ancora pronta", Toast.LENGTH_SHORT).show();
        } 
        else 
        {
        	ready = true;
        }
        return ready;
    }
    
    /**
     * The View parameter lets this method act as a click handler; its value is not used.
     */
    public void searchPlace(View button) 
    {
        // The keyboard is hidden before the dialog appears and the slow network work starts.
        hideSoftInput();
        
        final Thread searchThread = new Thread("SearchThread")
        {
			public void run() 
			{
				// This counter selects the source: values 0 to 4 use the first URL, 5 to 9 the
				// second URL, and 10 and above the Geocoder. The loop stops once it passes 15.
				int iNumTentativi = 0;
				int iNumTentativiGoogle1 = 5;
				
				boolean bLoop = false;
				do
				{
					// Connectivity is checked on every pass, and being offline ends the search
					// with a message.
					if (Utils.isOnline(ctx))
	            	{
						Double dlat = 0.0;
						Double dlng = 0.0;
						float dZoom = 0.0f;
						Bundle bdlData = new Bundle();
						// A fresh Message and Bundle are made for each attempt, because a sent
						// message cannot be reused.
						Message message = mapHandler.obtainMessage();
		    			if (iNumTentativi < 10)
		    			{
							// try the Google geocoding web service
							JSONObject jsonObject;
							// The trimmed input is encoded by Utils.strToUrl; the first form adds
							// ",italy" to the address, and the second limits results by region and
							// language instead.
							if (iNumTentativi < iNumTentativiGoogle1)
								jsonObject = Utils.getAddressInfo("http://maps.googleapis.com/maps/api/geocode/json?address=" + Utils.strToUrl(inputName.getText().toString().trim()) + ",italy&sensor=false");
		    				else
		    					jsonObject = Utils.getAddressInfo("http://maps.google.com/maps/api/geocode/json?address=" + Utils.strToUrl(inputName.getText().toString().trim()) + "&region=it&language=it&sensor=false");
							try 
							{
								// Every answer but OVER_QUERY_LIMIT ends the loop, an unreadable one too.
								bLoop = false;
								// Only OVER_QUERY_LIMIT increments the counter, so 10 such replies
								// in a row move the search on to the Geocoder.
								String sStatus = jsonObject.getString("status");
								if (sStatus.equals("OK"))
								{
									bLoop = false;
									
									// Only the first result is used, and its geometry location
									// gives the coordinates.
									Double lng = ((JSONArray) jsonObject.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
									Double lat = ((JSONArray) jsonObject.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat");
									// The first address component's long_name is compared with the
									// trimmed input, ignoring case. For example, input "abc" and a
									// long_name of "ABC" give the 10000 m zoom, while input "abc
									// 5" gives the 1500 m zoom.
									if (((JSONArray) jsonObject.get("results")).getJSONObject(0).getJSONArray("address_components").getJSONObject(0).getString("long_name").equalsIgnoreCase(inputName.getText().toString().trim()))
										dZoom = Utils.calculateZoomLevel(CercaPuntoVendita.this, nMetriDiametroCitta);
									else									
										dZoom = Utils.calculateZoomLevel(CercaPuntoVendita.this, nMetriDiametroVia);
									bdlData.putDouble("lat", lat);
			    					bdlData.putDouble("lng", lng);
			    					bdlData.putFloat("dZoom", dZoom);
			    					message.setData(bdlData);
			    					mapHandler.sendMessage(message);
								}
								else if (sStatus.equals("ZERO_RESULTS"))
								{
									runMsgOnUIThread("Nessun risultato trovato.");
									bLoop = false;
								}
								else if (sStatus.equals("OVER_QUERY_LIMIT"))
								{
									// Waiting 200 ms before retrying spaces out requests after a
									// quota reply, and the wait counts as one attempt.
									Thread.sleep(200);
									bLoop = true;
									iNumTentativi++;
								}
								else if (sStatus.equals("REQUEST_DENIED"))
								{
									runMsgOnUIThread("Richiesta non accettata. Riprovare.");
									bLoop = false;
								}
								else if (sStatus.equals("INVALID_REQUEST"))
								{
									runMsgOnUIThread("Verificare indirizzo. Riprovare.");
									bLoop = false;
								}
								else if (sStatus.equals("UNKNOWN_ERROR"))
								{
									runMsgOnUIThread("Nessuna risposta dal server Google. Riprovare fra qualche secondo.");
									bLoop = false;
								}
							} 
							catch (JSONException e) 
							{
								e.printStackTrace();
								runMsgOnUIThread("Nessuna risposta dal server Google. Riprovare fra qualche secondo.");
							}
		    				catch (InterruptedException e) 
		    				{
		    					e.printStackTrace();
		    				} 
							finally
	    					{
								// The dialog is dismissed after every web attempt, whatever its
								// outcome, including attempts that are about to be retried.
								dismissDialog(PROGRESS_DIALOG_ID);
	    					}
		    			}
		    			else
		    			{
		    				// The platform Geocoder is reached only after 10 web-service attempts
		    				// have all been over quota.
		    				Geocoder geocoder = new Geocoder(ctx, Locale.getDefault());
		    				try
		    				{
		    					// At most one match is asked for, and its coordinates are sent the
		    					// same way as in the web path.
		    					List<Address> list = geocoder.getFromLocationName(inputName.getText().toString().trim(), 1);
		    					if (list != null && list.size() > 0)
		    					{
			    					Address address = list.get(0);
			    					bLoop = false;

			    					dlat = address.getLatitude();
			    					dlng = address.getLongitude();
			    					// The zoom stays at 0.0 when the address has no locality,
			    					// because neither zoom distance is chosen.
			    					dZoom = 0.0f;
			    					if (address.getLocality() != null)
			    					{
			    						if (address.getLocality().equalsIgnoreCase(inputName.getText().toString().trim()))
			    							dZoom = Utils.calculateZoomLevel(CercaPuntoVendita.this, nMetriDiametroCitta);
			    						else									
			    							dZoom = Utils.calculateZoomLevel(CercaPuntoVendita.this, nMetriDiametroVia);
			    					}
			    					bdlData.putDouble("lat", dlat);
			    					bdlData.putDouble("lng", dlng);
			    					bdlData.putFloat("dZoom", dZoom);
			    					message.setData(bdlData);
			    					mapHandler.sendMessage(message);
		    					}
		    					else
		    					{
		    						runMsgOnUIThread("Nessun risultato trovato.");
		    						bLoop = false;
		    					}
		    				}
		    				catch (IOException ex)
		    				{
		    					// An I/O failure retries the Geocoder, and the counter is
		    					// incremented in finally. This gives up to six Geocoder tries, at
		    					// counts 10 to 15.
		    					bLoop = true;
		    				}
		    				finally
		    				{
		    					dismissDialog(PROGRESS_DIALOG_ID);
		    					iNumTentativi++;
		    				}
		    			}
	            	}
	            	else
	            	{
	            		bLoop = false;
	            		dismissDialog(PROGRESS_DIALOG_ID);
	            		runMsgOnUIThread("Nessuna connessione rilevata. Impossibile effettuare la ricerca al momento.");
	            	}
				}
				while (bLoop && iNumTentativi <= 15);
				// bLoop is still true only when the attempts ran out on retryable replies.
				if (bLoop)
					runMsgOnUIThread("Nessuna risposta dal server Google. Riprovare fra qualche secondo.");
			}
		};
		// The dialog is shown before the thread starts, so that the thread's dismissDialog calls
		// have a dialog to close.
		showDialog(PROGRESS_DIALOG_ID);
		searchThread.start();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        Dialog progress;
        switch (id) 
        {
            case PROGRESS_DIALOG_ID:
                // Passing 0 as the theme argument uses the default dialog theme.
                progress = new ProgressDialog(ctx, 0);
                ((ProgressDialog) progress).setIndeterminate(true);
                ((ProgressDialog) progress).setTitle("Cerca Punti Vendita");
                ((ProgressDialog) progress).setMessage("Cercando...");
                break;
            default:
                // Any ID other than PROGRESS_DIALOG_ID produces no dialog.
                progress = null;
        }
        return progress;
    }
    
    private void hideSoftInput() 
    {
        InputMethodManager inputManager =(InputMethodManager) 
        		getSystemService(INPUT_METHOD_SERVICE);
        // The token comes from the currently focused view, normally the address field that was
        // just edited.
        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    
    /**
     * Called when the zoom controls preference has been toggled.
     */
    public void setZoomButtonsEnabled(View v) 
    {
        if (checkReady()) 
        {
        	// The View must be a CheckBox, and its checked state is copied into the setting; the
        	// handlers below follow the same pattern.
        	mUiSettings.setZoomControlsEnabled(((CheckBox) v).isChecked());
        }
    }
    /**
    * Called when the compass preference has been toggled.
    */
    public void setCompassEnabled(View v) 
    {
        if (checkReady()) 
        {
        	mUiSettings.setCompassEnabled(((CheckBox) v).isChecked());
        }
    }
    /**
    * Called when the my location button preference has been toggled.
    */
    public void setMyLocationButtonEnabled(View v) 
    {
        if (checkReady()) 
        {
        	mUiSettings.setMyLocationButtonEnabled(((CheckBox) v).isChecked());
        }
    }
    /**
     * Called when the my location layer preference has been toggled.
     */
    public void setMyLocationLayerEnabled(View v) 
    {
        if (checkReady()) 
        {
            // Unlike its neighbours, this handler changes the map's location layer instead of
            // mUiSettings.
            mMap.setMyLocationEnabled(((CheckBox) v).isChecked());
        }
    }
    /**
    * Called when the scroll gestures preference has been toggled.
    */
    public void setScrollGesturesEnabled(View v) 
    {
        if (checkReady()) 
        {
        	mUiSettings.setScrollGesturesEnabled(((CheckBox) v).isChecked());
        }
    }
    /**
    * Called when the zoom gestures preference has been toggled.
    */
    public void setZoomGesturesEnabled(View v) 
    {
        if (checkReady()) 
        {
        	mUiSettings.setZoomGesturesEnabled(((CheckBox) v).isChecked());
        }
    }
    /**
    * Called when the tilt gestures preference has been toggled.
    */
    public void setTiltGesturesEnabled(View v) 
    {
        if (checkReady()) 
        {
        	mUiSettings.setTiltGesturesEnabled(((CheckBox) v).isChecked());
        }
    }
    /**
    * Called when the rotate gestures preference has been toggled.
    */
    public void setRotateGesturesEnabled(View v) 
    {
        if (checkReady()) 
        {
        	mUiSettings.setRotateGesturesEnabled(((CheckBox) v).isChecked());
        }
    }

	@Override
	public boolean onMarkerClick(Marker mrk) 
	{
		final ProgressDialog progressDialog;
		// The dialog is shown on the UI thread before the worker starts, and the worker dismisses
		// it after launching the detail screen.
		progressDialog = ProgressDialog.show(ctx, "", "Caricamento in corso.\nAttendere prego...");
		// The snippet is read here on the UI thread and becomes the myPdvId extra for
		// PuntoVenditaDett.
		final String sSnippet = mrk.getSnippet();
		Thread t = new Thread()
		{
			public void run()
			{
				try
			    {
					sleep(100);
				} 
			    catch (Exception e) 
			    {
					e.printStackTrace();
				}
				Intent intent = new Intent(ctx, PuntoVenditaDett.class);
				intent.putExtra("myPdvId", sSnippet);
	    		ctx.startActivity(intent);
	    		progressDialog.dismiss();
			}
		};
		t.start();
		// Returning true consumes the tap, so the map does not also run its default marker
		// handling.
		return true;
	}

	@Override
	public void onMyLocationChange(Location location) 
	{
		myLocation = location;
		// The flags are checked on every fix; bPrimaAnimazione is cleared here, so the one-time
		// recentering happens only once.
		if (bSeguiLaMiaPosizione || bPrimaAnimazione)
		{
			mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
			bPrimaAnimazione = false;
		}
	}

	/**
	 * The search thread calls this method to show messages, and it posts Utils.msg to the UI
	 * thread.
	 */
	private void runMsgOnUIThread(final String msg)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				Utils.msg(ctx, msg);
			}
			
		});
	}
}
