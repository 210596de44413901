/*
 * Calls the Unity bridge's static BigFish methods and checks the messages they send back, each
 * formatted as "Object.Method: tag|payload", where tag is the caller's third argument.
 * Initialization, the account scene and the cross-app login check answer asynchronously, so those
 * tests await a message ending in the expected text; the sign-up serializer and the find-friends
 * flag are plain calls.
 */
package co.midalor.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;

import co.midalor.KitTest;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveAccountInfoScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveSettings;
import co.midalor.xmlscene.util.XMLSceneUtils;

import java.util.List;

import org.junit.Test;

/**
 * The Unity bridge (BigFishStatics): initialize, the account scene's "pid|..." message, the
 * two plain helpers, and the cross-app login check with its event. The login, sign-up and
 * find-friends scenes' messages are checked by their scene tests, which open them through the bridge.
 */
public class BigFishStaticsTest extends KitTest {

    @Test
    public void initializeReportsToUnity() throws Exception {
        initialize();
        assertEquals("Game.OnInit: init|", awaitUnity("init|"));
        assertTrue(MidaLor.isLoggedInAsGuest());
        // a second call finds the kit started and completes at once
        BigFishStatics.BigFishInitialize("Game", "OnInit", "again");
        assertEquals("Game.OnInit: again|", awaitUnity("again|"));
    }

    @Test
    public void initializeReportsAFailedGuestLogin() throws Exception {
        // With this server URL the guest login fails, and the reply carries more text after
        // "init|" than the bare success message.
        RaveSettings.set(RaveSettings.General.ServerURL, "http://127.0.0.1:1");
        BigFishStatics.BigFishInitialize("Game", "OnInit", "init");
        await(() -> !unityMessages().isEmpty());
        assertFalse(MidaLor.isLoggedIn());
        assertTrue(unityMessages().get(0).length() > "Game.OnInit: init|".length());
    }

    @Test
    public void accountSceneClosedByTheGuestReportsCancel() throws Exception {
        initialize();
        BigFishStatics.BigFishShowAccountInfoScene("Game", "OnScene", "account");
        // The scene is looked up by its class-name tag and clicked only once its view exists.
        await(() -> scene(RaveAccountInfoScene.class) != null && scene(RaveAccountInfoScene.class).getView() != null);
        XMLSceneUtils.findXMLViewById(scene(RaveAccountInfoScene.class).getView(), "close-button").performClick();
        assertEquals("Game.OnScene: account|1|NULL|", awaitUnity("account|1|NULL|"));
    }

    @Test
    public void findFriendsAlwaysShownAndSignUpDataSerialized() {
        assertTrue(BigFishStatics.BigFishShouldShowFindFriendsScene());
        assertEquals("NULL", BigFishStatics.BigFishSignUpDataToString(null));
        BigFishSignUpData data = new BigFishSignUpData();
        data.acceptedNewsletter = true;
        data.birthYear = "1990";
        // Fields are written in order, newsletter, the unset boolean (false), then birth year,
        // each followed by the separator; a null year leaves an empty field.
        assertEquals("true<BigFishSignUpData>false<BigFishSignUpData>1990<BigFishSignUpData>",
                BigFishStatics.BigFishSignUpDataToString(data));
        data.birthYear = null;
        assertEquals("true<BigFishSignUpData>false<BigFishSignUpData><BigFishSignUpData>",
                BigFishStatics.BigFishSignUpDataToString(data));
    }

    @Test
    public void crossAppLoginCheckSendsEventThenCompletion() throws Exception {
        initialize();
        BigFishStatics.MidaLorRegisterCALEventListener("Game", "OnCALEvent", "event");
        BigFishStatics.MidaLorCheckCrossAppLogin("Game", "OnCAL", "check");
        awaitUnity("check|");
        List<String> messages = unityMessages();
        // The event listener's NOT_FOUND message arrives just before the check's completion, so
        // the last two messages are compared.
        assertEquals("Game.OnCALEvent: event|NOT_FOUND", messages.get(messages.size() - 2));
        assertEquals("Game.OnCAL: check|", messages.get(messages.size() - 1));
    }

    @SuppressWarnings("unchecked")
    private <T extends DialogFragment> T scene(Class<T> sceneClass) {
        return (T) activity.getFragmentManager().findFragmentByTag(sceneClass.getName());
    }
}
