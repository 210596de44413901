package co.midalor.sdk.internal;

import android.app.Activity;

import co.midalor.sdk.internal.net.MeManager;

/**
 * The SDK's internal manager: it tracks the foreground activity and owns the cache policy and
 * the "me" operations.
 */
public class RaveManager {

    /**
     * Volatile so a read on any thread sees the activity last set; it may be null before any
     * activity is set.
     */
    private volatile Activity currentActivity;
    /**
     * Both helpers are created once with the manager, so the getters always return the same
     * instances.
     */
    private final RaveCachePolicy cachePolicy = new RaveCachePolicy();
    private final MeManager meManager = new MeManager();

    /** The activity last resumed (or shown on by a scene), or null. */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public RaveCachePolicy getCachePolicy() {
        return cachePolicy;
    }

    public MeManager getMeManager() {
        return meManager;
    }
}
