package co.midalor.sdk.connect;

import co.midalor.sdk.RaveException;

import java.util.List;

/**
 * Result of a share: the request ids the provider created and the ids that were invited.
 */
public interface RaveConnectPluginShareRequestsListener {

    /**
     * In the base share, a failure comes with both lists null.
     */
    void onComplete(List<String> requestIds, List<String> invitedIds, RaveException exception);
}
