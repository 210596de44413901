/*
 * Callback for SusiAPI.forgotPassword, typed to ForgotPasswordResponse; the response is null when
 * the request failed.
 */
package co.midalor.bigfishscenepack.susi.listener;

import co.midalor.bigfishscenepack.susi.model.ForgotPasswordResponse;

public interface ForgotPasswordListener extends ResponseListener<ForgotPasswordResponse> {

    @Override
    void onResponse(ForgotPasswordResponse response);
}
