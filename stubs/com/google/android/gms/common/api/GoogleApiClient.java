/*
 * Stand-in for Google Play Services (the Google sign-in service); not the real library, and not
 * rebuilt from it. Only what RaveGplusConnectPlugin uses.
 */
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.plus.Plus;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of the sign-in service. connect() reports asynchronously (posted to the main thread):
 * onConnected when an account is signed in on the device (Plus.accountName), else a
 * SIGN_IN_REQUIRED failure whose resolution is the account chooser.
 */
public class GoogleApiClient {

    /** Test hook: the next connect() fails with this result (used once), when not null. */
    public static volatile ConnectionResult nextConnectFailure;

    /** The account chooser the SIGN_IN_REQUIRED resolution starts. */
    public static final String ACTION_CHOOSE_ACCOUNT = "com.google.android.gms.common.account.CHOOSE_ACCOUNT";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        /**
         * No code in this stub ever calls onConnectionSuspended, unlike the library, which calls
         * it when the connection to the service is lost.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context context;
        private final ConnectionCallbacks callbacks;
        private final OnConnectionFailedListener failedListener;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            this.context = context;
            this.callbacks = callbacks;
            this.failedListener = failedListener;
        }

        /**
         * addScope and addApi ignore their argument in this stub, unlike the library, whose client
         * is built with the added scopes and APIs; here connect() only checks Plus.accountName.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addApi(Api<?> api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks, failedListener);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
    private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean connected;

    private GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        this.context = context;
        this.callbacks.add(callbacks);
        this.failedListeners.add(failedListener);
    }

    public void connect() {
        final ConnectionResult failure = nextConnectFailure;
        nextConnectFailure = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                ConnectionResult result = failure;
                if (result == null && Plus.accountName == null) {
                    Intent chooser = new Intent(ACTION_CHOOSE_ACCOUNT);
                    result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                            PendingIntent.getActivity(context, 0, chooser, PendingIntent.FLAG_IMMUTABLE));
                }
                if (result != null) {
                    connected = false;
                    List<OnConnectionFailedListener> copy;
                    synchronized (failedListeners) {
                        copy = new ArrayList<OnConnectionFailedListener>(failedListeners);
                    }
                    for (OnConnectionFailedListener listener : copy) {
                        listener.onConnectionFailed(result);
                    }
                } else {
                    connected = true;
                    List<ConnectionCallbacks> copy;
                    synchronized (callbacks) {
                        copy = new ArrayList<ConnectionCallbacks>(callbacks);
                    }
                    for (ConnectionCallbacks callback : copy) {
                        callback.onConnected(null);
                    }
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Unlike the library, which calls onConnected at once for a listener registered on a connected
     * client, this stub only stores it until the next successful connect().
     */
    public void registerConnectionCallbacks(ConnectionCallbacks listener) {
        synchronized (callbacks) {
            callbacks.add(listener);
        }
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
        synchronized (callbacks) {
            callbacks.remove(listener);
        }
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        synchronized (failedListeners) {
            failedListeners.add(listener);
        }
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        synchronized (failedListeners) {
            failedListeners.remove(listener);
        }
    }
}
