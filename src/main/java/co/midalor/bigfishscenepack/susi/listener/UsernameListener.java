package co.midalor.bigfishscenepack.susi.listener;

import co.midalor.bigfishscenepack.susi.model.UsernameResponse;

/**
 * Receives the username result, or null on any network or parse failure.
 */
public interface UsernameListener extends ResponseListener<UsernameResponse> {

    /**
     * Redeclared with UsernameResponse; null means failure, not an empty answer.
     */
    @Override
    void onResponse(UsernameResponse response);
}
