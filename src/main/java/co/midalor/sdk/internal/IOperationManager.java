package co.midalor.sdk.internal;

/**
 * Runs asynchronous server operations and reports each to one callback.
 */
public interface IOperationManager {

    interface IOperationCallback {
        void publishResult(int operationId, Object resultObj);

        void error(int errorType, String errorDescription);
    }

    /**
     * Each operation's result or error goes to the single callback set here.
     */
    void setOperationCallback(IOperationCallback callback);
}
