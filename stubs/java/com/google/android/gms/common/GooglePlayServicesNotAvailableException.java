// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesNotAvailableException
// (checked; declared by MapsInitializer.initialize, never thrown here).
package com.google.android.gms.common;

/**
 * Holds no errorCode, unlike the Play services class.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
