/*
 * Stand-in for Google Play Services (the Google sign-in service); not the real library, and not
 * rebuilt from it. Only what RaveGplusConnectPlugin uses.
 */
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.plus.Plus;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Hands out OAuth tokens for the account signed in on the device. A token is
 * "<account id>:<nonce>", so the server can tell whose it is.
 */
public final class GoogleAuthUtil {

    /**
     * Test hook: the next getToken throws this (used once) when it is an IOException or a
     * GoogleAuthException (including UserRecoverableAuthException).
     */
    public static volatile Exception nextFailure;

    private static final SecureRandom RANDOM = new SecureRandom();

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        // No main-thread check here; the real getToken throws IllegalStateException when called on
        // the main thread.
        Exception failure = nextFailure;
        nextFailure = null;
        if (failure instanceof IOException) {
            throw (IOException) failure;
        } else if (failure instanceof GoogleAuthException) {
            throw (GoogleAuthException) failure;
        }
        if (scope == null || !scope.startsWith("oauth2:")) {
            throw new GoogleAuthException("Unknown scope: " + scope);
        }
        if (accountName == null || !accountName.equals(Plus.accountName) || Plus.currentPerson == null) {
            throw new GoogleAuthException("Unknown account: " + accountName);
        }
        return Plus.currentPerson.getId() + ":" + new BigInteger(64, RANDOM).toString(16);
    }
}
