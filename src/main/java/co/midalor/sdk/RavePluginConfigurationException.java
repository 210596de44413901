package co.midalor.sdk;

/**
 * A connect plugin cannot work on this device or with this setup.
 */
public class RavePluginConfigurationException extends RaveException {

    private static final long serialVersionUID = 1L;

    /**
     * The error code stays 0; only this type marks the setup problem.
     */
    public RavePluginConfigurationException(String message) {
        super(message);
    }
}
