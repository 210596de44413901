package co.midalor.unity;

// Jobs 1-7 (Unity bridge, BigFishStatics): initialize, the four scenes and the "pid|..." messages
// their outcomes send, the two plain helpers, and the cross-app login check with its event.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.widget.TextView;

import co.midalor.KitTest;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.ui.scene.impl.FindFriendsScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveAccountInfoScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveLoginScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveSignUpEmailScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveSettings;
import co.midalor.xmlscene.util.XMLSceneUtils;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;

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
        RaveSettings.set(RaveSettings.General.ServerURL, "http://127.0.0.1:1");
        BigFishStatics.BigFishInitialize("Game", "OnInit", "init");
        await(() -> !unityMessages().isEmpty());
        assertFalse(MidaLor.isLoggedIn());
        assertTrue(unityMessages().get(0).length() > "Game.OnInit: init|".length());
    }

    @Test
    public void loginSceneClosedWithBackReportsCancel() throws Exception {
        initialize();
        BigFishStatics.BigFishShowLoginScene("Game", "OnScene", "login");
        assertEquals("Game.OnScene: login|1|NULL|", closeWithBack(RaveLoginScene.class, "login|"));
    }

    @Test
    public void accountSceneClosedByTheGuestReportsCancel() throws Exception {
        initialize();
        BigFishStatics.BigFishShowAccountInfoScene("Game", "OnScene", "account");
        await(() -> scene(RaveAccountInfoScene.class) != null && scene(RaveAccountInfoScene.class).getView() != null);
        XMLSceneUtils.findXMLViewById(scene(RaveAccountInfoScene.class).getView(), "close-button").performClick();
        assertEquals("Game.OnScene: account|1|NULL|", awaitUnity("account|1|NULL|"));
    }

    @Test
    public void signUpSceneReportsTheDataOfAFailedAgeCheck() throws Exception {
        initialize();
        BigFishStatics.BigFishShowSignUpEmailScene("Game", "OnScene", "signup");
        await(() -> scene(RaveSignUpEmailScene.class) != null);
        RaveSignUpEmailScene scene = scene(RaveSignUpEmailScene.class);
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 5);
        ((TextView) XMLSceneUtils.findXMLViewById(scene.getView(), "signup-email-field")).setText("kid" + System.nanoTime() + "@example.com");
        ((TextView) XMLSceneUtils.findXMLViewById(scene.getView(), "signup-password-field")).setText("secret1");
        ((TextView) XMLSceneUtils.findXMLViewById(scene.getView(), "signup-birth-year-field")).setText(year);
        XMLSceneUtils.findXMLViewById(scene.getView(), "signup-button").performClick();
        assertEquals("Game.OnScene: signup|1|false<BigFishSignUpData>false<BigFishSignUpData>" + year + "<BigFishSignUpData>|",
                closeWithBack(RaveSignUpEmailScene.class, "signup|"));
    }

    @Test
    public void findFriendsSceneClosedWithBackSendsPidAndEmptyError() throws Exception {
        initialize();
        BigFishStatics.BigFishShowFindFriendsScene("Game", "OnScene", "friends");
        assertEquals("Game.OnScene: friends|", closeWithBack(FindFriendsScene.class, "friends|"));
    }

    @Test
    public void findFriendsAlwaysShownAndSignUpDataSerialized() {
        assertTrue(BigFishStatics.BigFishShouldShowFindFriendsScene());
        assertEquals("NULL", BigFishStatics.BigFishSignUpDataToString(null));
        BigFishSignUpData data = new BigFishSignUpData();
        data.acceptedNewsletter = true;
        data.birthYear = "1990";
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
        assertEquals("Game.OnCALEvent: event|NOT_FOUND", messages.get(messages.size() - 2));
        assertEquals("Game.OnCAL: check|", messages.get(messages.size() - 1));
    }

    @SuppressWarnings("unchecked")
    private <T extends DialogFragment> T scene(Class<T> sceneClass) {
        return (T) activity.getFragmentManager().findFragmentByTag(sceneClass.getName());
    }

    /** Presses Back on the scene's dialog; returns the one message to Unity that starts with pid. */
    private String closeWithBack(Class<? extends DialogFragment> sceneClass, final String pid) throws Exception {
        await(() -> scene(sceneClass) != null && scene(sceneClass).getDialog() != null);
        scene(sceneClass).getDialog().onBackPressed();
        await(() -> scene(sceneClass) == null);
        String found = null;
        for (String message : unityMessages()) {
            if (message.startsWith("Game.OnScene: " + pid)) {
                assertNull("reported twice: " + message, found);
                found = message;
            }
        }
        return found;
    }
}
