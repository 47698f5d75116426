// Stand-in for Google Maps API v1's com.google.android.maps.OverlayItem: only a type argument
// in UpdateTask.
package com.google.android.maps;

public class OverlayItem {
}
