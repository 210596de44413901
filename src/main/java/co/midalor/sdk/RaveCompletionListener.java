package co.midalor.sdk;

/**
 * Completion of an asynchronous SDK call; a null exception means success.
 */
public interface RaveCompletionListener {

    /**
     * The RaveException subclass, such as RaveCanceledException, tells the kind of failure.
     */
    void onComplete(RaveException exception);
}
