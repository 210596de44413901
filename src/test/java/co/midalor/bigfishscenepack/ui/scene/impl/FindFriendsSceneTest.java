/*
 * Drives the find-friends scene through its phone-book, Facebook and Google+ connect rows and then
 * its close button. It checks the dialog text each toggle shows, the on or off state of each row,
 * the server's record of the signed-in user and the messages sent to Unity. The Facebook and
 * Google+ identities and the contacts permission are set before the kit starts, and the statics
 * are cleared after each test. The helpers toggle, on and me read a row's switch views by XML id
 * and fetch the current user's record by uuid.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.view.View;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.dao.User;
import co.midalor.unity.BigFishStatics;
import co.midalor.xmlscene.util.XMLSceneUtils;

import com.facebook.FacebookSignIn;
import com.google.android.gms.plus.Plus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * The find-friends scene opened through BigFishStatics.BigFishShowFindFriendsScene.
 */
public class FindFriendsSceneTest extends SceneKitTest {

    @After
    public void resetStandIns() {
        // These statics outlive a single test within the sandbox, so clearing them keeps one
        // test's identities out of the next.
        FacebookSignIn.userId = null;
        Plus.accountName = null;
        Plus.currentPerson = null;
    }

    /**
     * Taps whichever switch view of the row is visible, so one call flips the row either way, then
     * answers the resulting dialog with its positive button and returns that dialog's text.
     */
    private String toggle(FindFriendsScene scene, String widget) throws Exception {
        View row = view(scene, widget);
        View off = XMLSceneUtils.findXMLViewById(row, "switch-off");
        tap(row, off.getVisibility() == View.VISIBLE ? "switch-off" : "switch-on");
        return answer(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * A row counts as on when its switch-on view is visible; the switch-off view is not looked at
     * here.
     */
    private boolean on(FindFriendsScene scene, String widget) {
        return XMLSceneUtils.findXMLViewById(view(scene, widget), "switch-on").getVisibility() == View.VISIBLE;
    }

    /**
     * Fetches the record afresh on every call, so each assertion sees what the server holds at
     * that moment.
     */
    private JSONObject me() {
        return server.userById(((User) MidaLor.getCurrentUser()).getUuid());
    }

    @Test
    public void connectRowsToggleTheirAccountsAndCloseReports() throws Exception {
        FacebookSignIn.userId = "fb" + System.nanoTime();
        Plus.accountName = "friend@gmail.com";
        Plus.currentPerson = Plus.person("gp" + System.nanoTime(), "Friend", null);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        initialize();
        BigFishStatics.BigFishShowFindFriendsScene("Game", "OnFindFriends", "ff");
        FindFriendsScene scene = scene(FindFriendsScene.class);

        // Each toggle answers its own confirmation dialog, and all three rows end up on, as the
        // next assertion checks.
        assertEquals("Your phone book contacts were added to your friends.", toggle(scene, "phone-book-connect-widget"));
        assertEquals("You are now connected to Facebook.", toggle(scene, "facebook-connect-widget"));
        assertEquals("You are now connected to Google+.", toggle(scene, "gplus-connect-widget"));
        assertTrue(on(scene, "facebook-connect-widget") && on(scene, "gplus-connect-widget")
                && on(scene, "phone-book-connect-widget"));
        assertEquals(FacebookSignIn.userId, me().getString("fb_uid"));
        assertEquals(Plus.currentPerson.getId(), me().getString("gp_uid"));

        // Disconnecting Facebook brings no dialog to answer, so the test waits for the row to turn
        // off and then checks that fb_uid is null on the server.
        tap(view(scene, "facebook-connect-widget"), "switch-on");
        await(() -> !on(scene, "facebook-connect-widget"));
        assertTrue(me().isNull("fb_uid"));
        // The count is still one, so neither connecting nor disconnecting a row sent a Unity
        // message of its own.
        assertEquals(1, unityMessages().size());

        // The close report carries the tag ff given when the scene was opened, and it arrives
        // before the scene leaves the screen.
        tap(scene, "close-button");
        awaitUnity("ff|");
        await(() -> !isShown(FindFriendsScene.class));
    }
}
