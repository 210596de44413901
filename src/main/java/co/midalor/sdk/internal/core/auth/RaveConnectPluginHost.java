package co.midalor.sdk.internal.core.auth;

import android.content.Context;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.internal.core.RaveAuthenticationManagerImpl;
import co.midalor.sdk.internal.core.RaveCoreContacts;
import co.midalor.util.logger.RaveLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The registry of connect plugins, keyed by getKeyName(). It fans out initialization, readiness
 * checks, friend sync and logout to every plugin, and imports upgrade tokens.
 */
public class RaveConnectPluginHost {

    private static final String TAG = "RaveConnectPluginHost";

    /**
     * LinkedHashMap keeps registration order, so every fan-out visits plugins in the order they
     * were added. Adding a second plugin with the same key name replaces the first and keeps the
     * first one's position.
     */
    private final Map<String, RaveConnectPlugin> plugins = new LinkedHashMap<String, RaveConnectPlugin>();
    private Context context;

    /**
     * Initializes every plugin; plugins added later are initialized when added.
     */
    public void initPlugins(Context context) {
        // The context is stored before the loop so that any addPlugin call from now on initializes
        // its plugin at once.
        this.context = context;
        for (RaveConnectPlugin plugin : getPlugins()) {
            plugin.initialize(context);
        }
    }

    public void addPlugin(RaveConnectPlugin plugin) {
        plugins.put(plugin.getKeyName(), plugin);
        // Before initPlugins there is no context, so initPlugins initializes this plugin later;
        // either way each added plugin is initialized once.
        if (context != null) {
            plugin.initialize(context);
        }
    }

    /** The plugin registered under that key name, or null. */
    public RaveConnectPlugin getPlugin(String keyName) {
        return plugins.get(keyName);
    }

    public Collection<RaveConnectPlugin> getPlugins() {
        // A copy, so a plugin added or replaced during a fan-out cannot break the loop with a
        // ConcurrentModificationException.
        return new ArrayList<RaveConnectPlugin>(plugins.values());
    }

    public void updateReadiness() {
        for (final RaveConnectPlugin plugin : getPlugins()) {
            // The results are only logged; nothing waits for them or acts on them.
            plugin.checkReadiness(new RaveAuthenticationManager.RaveReadinessListener() {

                @Override
                public void onComplete(boolean isReady, RaveException exception) {
                    RaveLog.d(TAG, plugin.getKeyName() + " ready: " + isReady);
                }
            });
        }
    }

    /**
     * Syncs friends through every plugin that has a token; force syncs even if one ran recently.
     */
    public void syncFriends(boolean force) {
        // A logged-out app never syncs friends, even with cached plugin tokens.
        if (!MidaLor.isLoggedIn()) {
            return;
        }
        for (RaveConnectPlugin plugin : getPlugins()) {
            if (plugin.getCurrentToken() != null) {
                ((RaveCoreContacts) MidaLor.contactsManager).tryFriendsSync(plugin.getKeyName(), force, null);
            }
        }
    }

    public void logOut() {
        for (RaveConnectPlugin plugin : getPlugins()) {
            plugin.logOut();
        }
    }

    /**
     * Imports the token under the token-import policy: when the policy agrees, the
     * plugin caches the token and the policy's post-import action logs in or connects; when
     * that fails, the imported token is cleared.
     */
    public void putUpgradeToken(final String pluginKeyName, String token) {
        final RaveConnectPlugin plugin = getPlugin(pluginKeyName);
        if (plugin == null) {
            RaveLog.i(TAG, "Upgrade token for unregistered plugin " + pluginKeyName);
            return;
        }
        RaveAuthenticationManager.RaveTokenImportPolicy policy = ((RaveAuthenticationManagerImpl) MidaLor.authenticationManager)
                .getTokenImportPolicyFor(pluginKeyName);
        // A missing policy counts as a refusal, so nothing is cached.
        if (policy == null || !policy.shouldImportToken(pluginKeyName)) {
            RaveLog.i(TAG, "Upgrade token for " + pluginKeyName + " not imported");
            return;
        }
        // The token is cached before the post-import action runs. The failure branch caches null,
        // so a failed import leaves no token behind.
        plugin.cacheToken(token);
        policy.performPostImportAction(pluginKeyName, new RaveCompletionListener() {

            @Override
            public void onComplete(RaveException exception) {
                RaveLog.i(TAG, "Token import for " + pluginKeyName + (exception == null ? " done" : " failed: " + exception.getMessage()));
                if (exception != null) {
                    plugin.cacheToken(null);
                }
            }
        });
    }
}
