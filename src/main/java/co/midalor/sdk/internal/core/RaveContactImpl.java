/*
 * Holds one contact reported by a connect plugin: the key name of the plugin it came from, the
 * contact's id in that service, a display name and a picture URL. All four fields are final, set
 * once in the constructor and only read back by the getters.
 */
package co.midalor.sdk.internal.core;

import co.midalor.sdk.core.RaveContact;

/**
 * A contact found through a connect plugin.
 */
public class RaveContactImpl implements RaveContact {

    private final String pluginKeyName;
    private final String externalId;
    private final String displayName;
    private final String pictureUrl;

    public RaveContactImpl(String pluginKeyName, String externalId, String displayName, String pictureUrl) {
        this.pluginKeyName = pluginKeyName;
        this.externalId = externalId;
        this.displayName = displayName;
        this.pictureUrl = pictureUrl;
    }

    public String getPluginKeyName() {
        return pluginKeyName;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The picture URL, or null. */
    public String getPictureUrl() {
        return pictureUrl;
    }
}
