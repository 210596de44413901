/*
 * Generic callback that SusiAPI.sendResponse invokes with each parsed server reply.
 */
package co.midalor.bigfishscenepack.susi.listener;

public interface ResponseListener<T> {

    /**
     * response is null when the request or its parsing failed.
     */
    void onResponse(T response);
}
