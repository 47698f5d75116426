/*
 * Obtains one device position by registering a single listener on every enabled provider and
 * arming a 20-second fallback on a main-looper Handler. Whichever comes first, a fix from
 * onLocationChanged or the newest last-known position at timeout, goes through inviaPosizione,
 * which unregisters the listener and delivers it. The listener and the timeout both run on the
 * main thread, so the shared flag needs no lock. The flag is never reset, so an instance delivers
 * at most one position in its lifetime.
 */
package com.syvinia.craiinforma;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Chiede una posizione ai provider attivi (GPS e rete). Passa a gotLocation la prima posizione
 * ricevuta oppure, se entro 20 secondi non ne arriva nessuna, l'ultima nota più recente.
 * gotLocation è chiamato una volta sola, sul thread principale, e mai con null.
 */
public class MyLocation {

	/**
	 * Milliseconds.
	 */
	private static final long TIMEOUT = 20000;

	private LocationManager lm;
	private LocationResult locationResult;
	private Handler handler = new Handler(Looper.getMainLooper());
	private boolean bPosizioneInviata = false;

	public void getLocation(Context context, LocationResult result)
	{
		locationResult = result;
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// Nessun provider attivo: nessuna posizione
		if (!gps_enabled && !network_enabled)
			return;

		// A minimum time and distance of zero let the first fix arrive as soon as either provider
		// has one.
		if (gps_enabled)
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
		if (network_enabled)
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());

		// Posted after registering; a fix that arrives earlier removes it in onLocationChanged.
		handler.postDelayed(getLastLocation, TIMEOUT);
	}

	LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			// Cancels the fallback so it cannot run after a real fix.
			handler.removeCallbacks(getLastLocation);
			inviaPosizione(location);
		}
		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	// Timeout: uso l'ultima posizione nota più recente
	Runnable getLastLocation = new Runnable() {
		@Override
		public void run() {
			lm.removeUpdates(locationListener);

			Location gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			if (gps_loc != null && net_loc != null) {
				// getTime is the fix's UTC time in ms, so the newer fix wins: a GPS time of 1000
				// against a network time of 2000 sends the network fix, and a tie also sends the
				// network fix.
				if (gps_loc.getTime() > net_loc.getTime())
					inviaPosizione(gps_loc);
				else
					inviaPosizione(net_loc);
			}
			else if (gps_loc != null)
				inviaPosizione(gps_loc);
			else if (net_loc != null)
				inviaPosizione(net_loc);
		}
	};

	private void inviaPosizione(Location location)
	{
		// Unregistering on every call also stops fixes from the second provider that would arrive
		// after the first.
		lm.removeUpdates(locationListener);
		// Prevents a second delivery, for example when a GPS fix and a network fix were both
		// queued before removeUpdates took effect.
		if (bPosizioneInviata)
			return;
		bPosizioneInviata = true;
		locationResult.gotLocation(location);
	}

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}
}
