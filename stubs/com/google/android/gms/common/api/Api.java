/*
 * Stand-in for Google Play Services (the Google sign-in service); not the real library, and not
 * rebuilt from it. Only what RaveGplusConnectPlugin uses.
 */
package com.google.android.gms.common.api;

/**
 * An API a client can be built with.
 */
public final class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
