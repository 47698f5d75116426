// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.model.Marker: a marker
// on the stand-in map, with the values of the MarkerOptions it was added with.
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;
	private final String title;
	private final String snippet;

	public Marker(MarkerOptions options) {
		position = options.getPosition();
		title = options.getTitle();
		snippet = options.getSnippet();
	}

	public LatLng getPosition() { return position; }
	public String getTitle() { return title; }
	public String getSnippet() { return snippet; }
}
