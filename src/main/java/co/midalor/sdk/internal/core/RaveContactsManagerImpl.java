/*
 * Runs friends syncs through connect plugins and throttles unforced syncs per plugin.
 * tryFriendsSync looks up the plugin through the authentication manager, checks login, checks the
 * per-plugin timestamp map, and then calls the plugin's syncFriends. A failed sync clears its
 * timestamp so the next call retries. Every outcome reaches the caller through
 * RaveCoreSupport.callSafely.
 */
package co.midalor.sdk.internal.core;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.util.logger.RaveLog;

import java.util.HashMap;
import java.util.Map;

/**
 * The current user's contacts. Friends are synced through the registered connect plugins.
 */
public class RaveContactsManagerImpl implements RaveContactsManager, RaveCoreContacts {

    private static final String TAG = "RaveContactsManager";
    /** An unforced sync through a plugin runs at most once in this many milliseconds. */
    private static final long SYNC_INTERVAL = 15 * 60 * 1000;

    private final Map<String, Long> lastSyncTimes = new HashMap<String, Long>();

    @Override
    public void tryFriendsSync(final String pluginKeyName, boolean force, final RaveCompletionListener listenerOrNull) {
        // A null authentication manager, before MidaLor is started, is handled the same way as an
        // unknown plugin name.
        RaveConnectPlugin plugin = MidaLor.authenticationManager == null ? null
                : (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(pluginKeyName);
        if (plugin == null) {
            RaveCoreSupport.callSafely(TAG, listenerOrNull, new RaveException("No connect plugin registered by name " + pluginKeyName));
            return;
        }
        if (!MidaLor.isLoggedIn()) {
            RaveCoreSupport.callSafely(TAG, listenerOrNull, new RaveException("Not logged in"));
            return;
        }
        Long lastSync = lastSyncTimes.get(pluginKeyName);
        long now = System.currentTimeMillis();
        // Example: with the 900000 ms interval, after a sync starts at t=0, an unforced call at
        // t=600000 completes at once with no error. A call at t=900000 or later, or any forced
        // call, syncs again.
        if (!force && lastSync != null && now - lastSync < SYNC_INTERVAL) {
            RaveCoreSupport.callSafely(TAG, listenerOrNull, null);
            return;
        }
        // The time is recorded before the plugin answers, so an unforced call made while this sync
        // is still running is also answered at once.
        lastSyncTimes.put(pluginKeyName, now);
        plugin.syncFriends(new RaveCompletionListener() {

            @Override
            public void onComplete(RaveException exception) {
                if (exception != null) {
                    RaveLog.i(TAG, "Friends sync through " + pluginKeyName + " failed: " + exception.getMessage());
                    // Dropping the timestamp lets the next unforced call retry immediately.
                    lastSyncTimes.remove(pluginKeyName);
                }
                RaveCoreSupport.callSafely(TAG, listenerOrNull, exception);
            }
        });
    }
}
