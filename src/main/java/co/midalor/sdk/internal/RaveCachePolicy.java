package co.midalor.sdk.internal;

import co.midalor.util.logger.RaveLog;

/**
 * Told when a user session starts (a restored session, a login, or a new user after a connect);
 * it records the time of the last login.
 */
public class RaveCachePolicy {

    private static final String TAG = "RaveCachePolicy";

    private volatile long lastLoginTime;

    public void onLogin() {
        lastLoginTime = System.currentTimeMillis();
        RaveLog.d(TAG, "Login recorded at " + lastLoginTime);
    }
}
