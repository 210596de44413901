/*
 * Stand-in for Google Play Services (the Google sign-in service); not the real library, and not
 * rebuilt from it. Only what RaveGplusConnectPlugin uses.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.ConnectionResult;

public class PlusClient {

    private PlusClient() {
    }

    public interface OnAccessRevokedListener {
        void onAccessRevoked(ConnectionResult status);
    }
}
