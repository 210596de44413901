package co.midalor.sdk;

/**
 * An SDK error, carrying the server's error code (0 when there is none) and the individual
 * messages behind it.
 */
public class RaveException extends Exception {

    private static final long serialVersionUID = 1L;

    private int errorCode;
    private String[] messages;

    public RaveException(String message) {
        // Code 0, with the message as the single entry of getMessages.
        this(message, 0, null);
    }

    public RaveException(Throwable cause) {
        super(cause);
        // The code stays 0, and the cause's localized message becomes the only entry.
        messages = new String[] { cause.getLocalizedMessage() };
    }

    public RaveException(String message, int errorCode, String[] messages) {
        super(message);
        this.errorCode = errorCode;
        // A null or empty array is replaced by the main message, so there is always at least one
        // entry.
        this.messages = messages != null && messages.length > 0 ? messages : new String[] { message };
    }

    /**
     * Turns an operation error into an exception whose code is the error type.
     */
    public static RaveException exception(int errorType, String errorDescription) {
        // No separate messages are given, so getMessages holds just the description.
        return new RaveException(errorDescription, errorType, null);
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Never null: at least the main message.
     */
    public String[] getMessages() {
        return messages;
    }
}
