package co.midalor.sdk.ui;

import co.midalor.sdk.RaveException;

/**
 * Told when a scene closes.
 */
public interface RaveSceneListener {

    /**
     * A cancel is reported through wasCanceled, separately from failedWithError.
     */
    void onSceneComplete(boolean wasCanceled, RaveException failedWithError);
}
