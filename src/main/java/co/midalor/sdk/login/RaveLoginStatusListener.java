package co.midalor.sdk.login;

import co.midalor.sdk.RaveException;

/**
 * Told when the login status of the current user changes.
 */
public interface RaveLoginStatusListener {

    /**
     * Only these two states are reported; there is nothing in between.
     */
    enum RaveLoginStatus {
        LOGGED_IN,
        LOGGED_OUT
    }

    void onLoginStatusChanged(RaveLoginStatus status, RaveException error);
}
