package co.midalor.bigfishscenepack;

import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveException;

/**
 * Final result of a BigFish scene, with the sign-up data when there is any.
 */
public interface BigFishSignUpListener {

    /**
     * signUpData may be null when the scene collected no sign-up data.
     */
    void onSceneComplete(RaveCallbackResult result, BigFishSignUpData signUpData, RaveException exception);
}
