// Stand-in for the Google Play services library class com.google.android.gms.common.ConnectionResult
// (play-services-base): only the result codes the app and GoogleApiAvailability use.
package com.google.android.gms.common;

public class ConnectionResult {

    /** Play services are present and usable. */
    public static final int SUCCESS = 0;

    /** Play services are not installed on the device. */
    public static final int SERVICE_MISSING = 1;
}
