// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.GoogleMap: draws
// nothing, keeps what the app hands it so that a run can read it back and fire the app's
// listeners (getMarkers, getCameraTarget/getCameraZoom, performMarkerClick,
// performMyLocationChange).
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private LatLng cameraTarget;
	private float cameraZoom = 2f;
	private int mapType = MAP_TYPE_NORMAL;
	private boolean traffic;
	private OnMarkerClickListener onMarkerClickListener;
	private OnMyLocationChangeListener onMyLocationChangeListener;

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(options);
		markers.add(m);
		return m;
	}

	public void clear() {
		markers.clear();
	}

	public void moveCamera(CameraUpdate update) {
		cameraTarget = update.target;
		if (update.zoom != null)
			cameraZoom = update.zoom;
	}

	public void animateCamera(CameraUpdate update) {
		// Jumps at once where the real GoogleMap animates, so the camera is final when the call
		// returns.
		moveCamera(update);
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public void setTrafficEnabled(boolean enabled) {
		traffic = enabled;
	}

	public boolean isTrafficEnabled() {
		return traffic;
	}

	/**
	 * Ignored; the real GoogleMap shows its my-location layer.
	 */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		onMyLocationChangeListener = listener;
	}

	// --- read-back and event entry points for runs without a real map ---

	/** The markers added since the last clear(), in order. */
	public List<Marker> getMarkers() {
		return markers;
	}

	/** The last camera target (null before any camera update). */
	public LatLng getCameraTarget() {
		return cameraTarget;
	}

	/** The current zoom (2 before any zoom was set). */
	public float getCameraZoom() {
		return cameraZoom;
	}

	/** A tap on a marker: calls the app's OnMarkerClickListener, if any, and returns its answer. */
	public boolean performMarkerClick(Marker marker) {
		return onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
	}

	/** A new my-location fix: calls the app's OnMyLocationChangeListener, if any. */
	public void performMyLocationChange(Location location) {
		if (onMyLocationChangeListener != null)
			onMyLocationChangeListener.onMyLocationChange(location);
	}
}
