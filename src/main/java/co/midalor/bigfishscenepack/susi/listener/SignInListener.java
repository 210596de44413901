/*
 * Callback for SusiAPI.signIn, receiving the parsed SignInResponse or null on failure.
 */
package co.midalor.bigfishscenepack.susi.listener;

import co.midalor.bigfishscenepack.susi.model.SignInResponse;

public interface SignInListener extends ResponseListener<SignInResponse> {

    @Override
    void onResponse(SignInResponse response);
}
