// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.UiSettings: keeps the
// flags the app sets (all on at start).
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean myLocationButton = true;
	private boolean zoomControls = true;
	private boolean compass = true;
	private boolean scrollGestures = true;
	private boolean zoomGestures = true;
	private boolean tiltGestures = true;
	private boolean rotateGestures = true;

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
	public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
	public void setCompassEnabled(boolean enabled) { compass = enabled; }
	public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }
	public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
	public void setTiltGesturesEnabled(boolean enabled) { tiltGestures = enabled; }
	public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }

	public boolean isMyLocationButtonEnabled() { return myLocationButton; }
	public boolean isZoomControlsEnabled() { return zoomControls; }
	public boolean isCompassEnabled() { return compass; }
	public boolean isScrollGesturesEnabled() { return scrollGestures; }
	public boolean isZoomGesturesEnabled() { return zoomGestures; }
	public boolean isTiltGesturesEnabled() { return tiltGestures; }
	public boolean isRotateGesturesEnabled() { return rotateGestures; }
}
