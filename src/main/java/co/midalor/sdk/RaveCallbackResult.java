package co.midalor.sdk;

/**
 * Outcome of a scene. The ordinal is sent to Unity, so the order is part of the message format.
 */
public enum RaveCallbackResult {
    /**
     * Ordinal 0. Add new values only at the end so Unity keeps reading the existing ordinals.
     */
    RESULT_SUCCESSFUL,
    RESULT_CANCELED,
    RESULT_ERROR
}
