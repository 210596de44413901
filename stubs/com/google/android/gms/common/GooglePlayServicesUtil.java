/*
 * Stand-in for Google Play Services (the Google sign-in service); not the real library, and not
 * rebuilt from it. Only what RaveGplusConnectPlugin uses.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    /** Test hook: the availability status of the service on this device (SUCCESS by default). */
    public static volatile int availability = ConnectionResult.SUCCESS;

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return availability;
    }
}
