package co.midalor.sdk;

/**
 * No network connection was available for the operation.
 */
public class RaveNoNetworkException extends RaveException {

    private static final long serialVersionUID = 1L;

    /**
     * The error code stays 0; only this type marks the missing network.
     */
    public RaveNoNetworkException(String message) {
        super(message);
    }
}
