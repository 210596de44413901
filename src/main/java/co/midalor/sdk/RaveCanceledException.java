package co.midalor.sdk;

/**
 * The user canceled or denied the operation.
 */
public class RaveCanceledException extends RaveException {

    private static final long serialVersionUID = 1L;

    /**
     * Carries error code 0, with the message as its only entry.
     */
    public RaveCanceledException(String message) {
        super(message);
    }
}
