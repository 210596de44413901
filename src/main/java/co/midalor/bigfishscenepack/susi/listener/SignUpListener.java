/*
 * Callback for both SusiAPI.signUp overloads, receiving SignUpResponse or null on failure.
 */
package co.midalor.bigfishscenepack.susi.listener;

import co.midalor.bigfishscenepack.susi.model.SignUpResponse;

public interface SignUpListener extends ResponseListener<SignUpResponse> {

    @Override
    void onResponse(SignUpResponse response);
}
