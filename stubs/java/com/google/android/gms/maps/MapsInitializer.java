// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.MapsInitializer: nothing
// to initialise.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public class MapsInitializer {

	public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
	}
}
