package co.midalor.sdk.core;

/**
 * The locale the SDK reports to servers.
 */
public interface RaveLocale {

    /**
     * Reported to servers together with getRegion.
     */
    String getLanguage();

    String getRegion();
}
