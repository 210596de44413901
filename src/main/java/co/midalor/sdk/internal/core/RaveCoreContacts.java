package co.midalor.sdk.internal.core;

import co.midalor.sdk.RaveCompletionListener;

/**
 * SDK-internal view of the contacts manager.
 */
public interface RaveCoreContacts {

    /**
     * Starts a friends sync through that plugin; force syncs even if one ran recently.
     */
    void tryFriendsSync(String pluginKeyName, boolean force, RaveCompletionListener listenerOrNull);
}
