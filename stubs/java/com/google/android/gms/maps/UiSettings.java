// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.UiSettings: takes the
// flags the app sets and keeps none, since the stand-in map draws nothing.
package com.google.android.gms.maps;

public final class UiSettings {

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) { }
	public void setZoomControlsEnabled(boolean enabled) { }
	public void setCompassEnabled(boolean enabled) { }
	public void setScrollGesturesEnabled(boolean enabled) { }
	public void setZoomGesturesEnabled(boolean enabled) { }
	public void setTiltGesturesEnabled(boolean enabled) { }
	public void setRotateGesturesEnabled(boolean enabled) { }
}
