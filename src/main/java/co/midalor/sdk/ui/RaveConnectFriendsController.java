package co.midalor.sdk.ui;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.core.RaveUser;

/**
 * Connects or disconnects the current user and one connect plugin (e.g. "Facebook" or
 * "Google+"), for a connect-friends row.
 */
public class RaveConnectFriendsController {

    private final String pluginKeyName;

    public RaveConnectFriendsController(String pluginKeyName) {
        // The key under which the authentication manager finds the plugin; every call passes it
        // unchanged.
        this.pluginKeyName = pluginKeyName;
    }

    public String getPluginKeyName() {
        return pluginKeyName;
    }

    /**
     * True when the plugin is connected and ready, so its friends can be downloaded.
     */
    public boolean getDownloaded() {
        // Reads the manager's last known value and makes no server call, so it can be read on
        // every redraw.
        return MidaLor.authenticationManager.lastKnownReadinessOf(pluginKeyName);
    }

    /**
     * Connects the plugin to the current user. A guest (or nobody) logs in with the plugin
     * instead, so the account takes over that identity.
     */
    public void connect(RaveCompletionListener listener) {
        RaveUser user = MidaLor.getCurrentUser();
        // A null user is treated like a guest, so with nobody logged in, connecting logs in.
        if (user == null || user.isGuest()) {
            MidaLor.authenticationManager.loginWith(pluginKeyName, listener);
        } else {
            MidaLor.authenticationManager.connectTo(pluginKeyName, listener);
        }
    }

    public void disconnect(RaveCompletionListener listener) {
        MidaLor.authenticationManager.disconnectFrom(pluginKeyName, listener);
    }
}
