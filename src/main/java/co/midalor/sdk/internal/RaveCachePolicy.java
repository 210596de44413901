package co.midalor.sdk.internal;

import co.midalor.util.logger.RaveLog;

/**
 * Told when a user session starts (a restored session, a login, or a new user after a connect);
 * it logs the login.
 */
public class RaveCachePolicy {

    private static final String TAG = "RaveCachePolicy";

    /**
     * Only logs the login; this class keeps no state.
     */
    public void onLogin() {
        RaveLog.d(TAG, "Login recorded");
    }
}
