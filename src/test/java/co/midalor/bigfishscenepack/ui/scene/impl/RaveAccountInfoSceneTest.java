/*
 * Opens the account scene over a guest that the kit logs in, and checks what the scene shows and
 * how it saves profile edits. It also covers uploading a picture, signing in and out, and the
 * Facebook, Google+ and phone-book connect rows. Results are read from the server's record of the
 * user and from the Unity reports tagged acct. The helpers find views inside the fragment's view
 * by XML id. tap, toggle and awaitDialog idle the main looper after clicking, so that work posted
 * by a handler has run before the next step. loginGuest has to run before openScene, because the
 * scene shows whoever is the current user.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.midalor.KitTest;
import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.internal.dao.User;
import co.midalor.unity.BigFishStatics;
import co.midalor.xmlscene.util.XMLSceneUtils;

import com.facebook.FacebookSignIn;
import com.google.android.gms.plus.Plus;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The account scene opened through BigFishStatics.BigFishShowAccountInfoScene,
 * with its connect rows.
 */
public class RaveAccountInfoSceneTest extends KitTest {

    /**
     * openScene sets this each time it finds the fragment, so it points to the most recent scene
     * instance; view, text, shown and rowOn all read through it.
     */
    private RaveAccountInfoScene scene;

    @After
    public void resetHooks() {
        FacebookSignIn.userId = null;
        // The outcome goes back to SUCCESS along with the identities, because the Facebook toggle
        // test leaves it at ERROR.
        FacebookSignIn.outcome = FacebookSignIn.Outcome.SUCCESS;
        Plus.accountName = null;
        Plus.currentPerson = null;
    }

    /** Starts the kit, whose guest then sets the profile fields given (not null). */
    private String loginGuest(String name, String email, Date birthdate) throws Exception {
        initialize();
        // When all three are null, no changes are pushed, which leaves the guest with an empty
        // profile, as the editing and save-rule tests need.
        if (name != null || email != null || birthdate != null) {
            RaveUsersManager.RaveUserChanges changes = new RaveUsersManager.RaveUserChanges();
            changes.setDisplayName(name);
            changes.setEmail(email);
            changes.setBirthdate(birthdate);
            // The assertion expects null from call, so the test stops right here if pushing the
            // profile fails.
            assertEquals(null, call(l -> MidaLor.usersManager.pushUserChanges(changes, l)));
        }
        // The uuid is returned so a test can still find this guest on the server after later
        // logins have replaced the current user.
        return ((User) MidaLor.getCurrentUser()).getUuid();
    }

    private void openScene() throws Exception {
        // The arguments are the Unity object, the method and the tag; every report awaited in
        // these tests begins with acct.
        BigFishStatics.BigFishShowAccountInfoScene("Game", "OnAccount", "acct");
        // The fragment is looked up with its class name as its tag, and the wait also requires its
        // view, because every helper reads through scene.getView().
        await(() -> {
            scene = (RaveAccountInfoScene) activity.getFragmentManager().findFragmentByTag(RaveAccountInfoScene.class.getName());
            return scene != null && scene.getView() != null;
        });
    }

    private View view(String id) {
        return XMLSceneUtils.findXMLViewById(scene.getView(), id);
    }

    private String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean shown(String id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    /** Whether the connect row of that widget shows its "on" switch and icon (else both "off"). */
    private boolean rowOn(String widgetId) {
        // The two assertions also require switch-off and icon-on to agree with switch-on, so a row
        // with mismatched views fails the test instead of counting as on or off.
        View row = view(widgetId);
        boolean on = XMLSceneUtils.findXMLViewById(row, "switch-on").getVisibility() == View.VISIBLE;
        assertEquals(on, XMLSceneUtils.findXMLViewById(row, "switch-off").getVisibility() != View.VISIBLE);
        assertEquals(on, XMLSceneUtils.findXMLViewById(row, "icon-on").getVisibility() == View.VISIBLE);
        return on;
    }

    private void tap(String id) throws Exception {
        view(id).performClick();
        // Idling the main looper runs whatever the click posted, so the next assertion sees its
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into a field as the user does (the field has focus). */
    private void type(String id, String text) throws Exception {
        EditText field = (EditText) view(id);
        field.requestFocus();
        field.setText(text);
    }

    /** Waits for a message dialog with the text of that string key, and closes it with OK. */
    private void awaitDialog(String key) throws Exception {
        // The key is turned into text through the kit's assets for this activity, so the match
        // follows the locale the test has set.
        String expected = RaveAssetsContext.getInstance().getString(activity, key).toString();
        await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Only a dialog that is still showing counts, so a dialog that was closed earlier but
            // is still the latest one does not end the wait.
            return dialog != null && dialog.isShowing() && expected.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
        // Idling after OK lets the dialog's handler finish before the caller goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the shown switch of a connect row. */
    private void toggle(String widgetId) throws Exception {
        // Whichever switch view is visible gets clicked, so the same call turns a row on or turns
        // it off.
        View row = view(widgetId);
        View on = XMLSceneUtils.findXMLViewById(row, "switch-on");
        (on.getVisibility() == View.VISIBLE ? on : XMLSceneUtils.findXMLViewById(row, "switch-off")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject me() {
        return server.userById(((User) MidaLor.getCurrentUser()).getUuid());
    }

    @Test
    public void showsProfileAndConnectRows() throws Exception {
        // On a day-first device too, the stored birthday is shown, and saved again, as MM/dd/yy.
        RuntimeEnvironment.setQualifiers("en-rGB");
        String name = "Ann" + System.nanoTime() % 100000;
        String email = name + "@example.com";
        // GregorianCalendar months start at 0, so 4 is May: 17 May 1990 shows as 05/17/90 and the
        // server stores it as 1990-05-17.
        Date birthdate = new GregorianCalendar(1990, 4, 17).getTime();
        loginGuest(name, email, birthdate);
        FacebookSignIn.userId = "fb" + System.nanoTime();
        // Facebook is connected before the scene opens, so its row starts on while the Google+ and
        // phone-book rows start off.
        assertEquals(null, call(l -> MidaLor.authenticationManager.connectTo("Facebook", l)));
        openScene();
        // The email label fills in only after the scene opens, so the test waits for it before
        // reading the other labels.
        await(() -> email.equals(text("email-label")));
        assertEquals(name, text("display-name-label"));
        assertEquals("05/17/90", text("birthday-label"));
        // A user who already has an email cannot edit it here, whereas the empty guest in
        // editsAndSavesProfile can.
        assertFalse(view("email-label").isEnabled());
        assertEquals("Not " + name + "? Sign out", text("signout-button"));
        // Before any edit, the scene shows close and sign out, not save or sign in.
        assertTrue(shown("signout-button") && !shown("signin-button") && shown("close-button") && !shown("save-button"));
        assertTrue(rowOn("facebook-connect-widget"));
        assertFalse(rowOn("gplus-connect-widget"));
        assertFalse(rowOn("phone-book-connect-widget"));
        // Changing the name brings up save; after saving, the untouched birthday reaches the
        // server unchanged as 1990-05-17.
        type("display-name-label", name + "x");
        tap("save-button");
        awaitUnity("acct|0|NULL|");
        assertEquals("1990-05-17", me().getString("birthdate"));
    }

    @Test
    public void editsAndSavesProfile() throws Exception {
        String uuid = loginGuest(null, null, null);
        openScene();
        assertTrue(view("email-label").isEnabled());
        String email = "bobby" + System.nanoTime() + "@example.com";
        type("display-name-label", "Bobby");
        type("email-label", email);
        // Any edit swaps the close button for save and cancel.
        assertTrue(shown("save-button") && shown("cancel-button") && !shown("close-button"));
        tap("birthday-label");
        // The date picker's month is also 0-based, so 11 is December and 24 December 1985 shows as
        // 12/24/85.
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        picker.updateDate(1985, 11, 24);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12/24/85", text("birthday-label"));
        tap("save-button");
        // Report code 0 follows a save; saveRulesErrorsCancelAndBack shows that leaving by back
        // reports 1.
        awaitUnity("acct|0|NULL|");
        JSONObject user = server.userById(uuid);
        // A name made from the new email is only for a user who has none and typed none.
        assertEquals("Bobby", user.getString("display_name"));
        assertEquals(email, user.getString("email"));
        assertEquals("1985-12-24", user.getString("birthdate"));
        // A successful save also removes the scene.
        assertFalse(scene.isAdded());
    }

    @Test
    public void saveRulesErrorsCancelAndBack() throws Exception {
        String taken = "taken" + System.nanoTime() + "@example.com";
        // An earlier guest takes this email and is then logged out, so the second guest's attempt
        // to save it runs into the server's uniqueness rule.
        loginGuest(null, taken, null);
        assertEquals(null, call(l -> MidaLor.logOut(l)));
        String uuid = loginGuest(null, null, null);
        openScene();
        // A three-letter name disables save, yet a tap still brings up the name-length dialog.
        type("display-name-label", "abc");
        assertFalse(view("save-button").isEnabled());
        tap("save-button");
        awaitDialog("RSScreenNameLengthErrorStr");
        type("display-name-label", "Carla");
        assertTrue(view("save-button").isEnabled());
        type("email-label", taken);
        tap("save-button");
        awaitDialog("RSEmailNotUnique");
        // The rejected save left this guest with no email on the server.
        assertTrue(server.userById(uuid).isNull("email"));
        // The server URL is pointed at port 1 on the same host, so the save fails to connect and
        // the scene shows the no-connection dialog; the real URL is put back right after.
        RaveSettings.set(RaveSettings.General.ServerURL, server.getUrl().replace(":" + server.getPort(), ":1"));
        tap("save-button");
        awaitDialog("RSNoInternetConnectionErrorStr");
        RaveSettings.set(RaveSettings.General.ServerURL, server.getUrl());
        // Cancel throws away every unsaved edit, returning to the guest's empty fields, and keeps
        // the scene open with close shown.
        tap("cancel-button");
        assertEquals("", text("display-name-label"));
        assertEquals("", text("email-label"));
        assertTrue(shown("close-button") && !shown("save-button") && !shown("cancel-button"));
        type("display-name-label", "Dora");
        // With edits pending, the first back press only discards them; the second, with nothing
        // left to discard, closes the scene and reports 1.
        scene.onBackPressed();
        assertEquals("", text("display-name-label"));
        assertTrue(scene.isAdded() && shown("close-button"));
        scene.onBackPressed();
        awaitUnity("acct|1|NULL|");
        // None of the names typed in this test was ever saved.
        assertTrue(server.userById(uuid).isNull("display_name"));
    }

    @Test
    public void picksShowsAndUploadsPicture() throws Exception {
        String name = "Pia" + System.nanoTime() % 100000;
        loginGuest(name, name + "@example.com", null);
        openScene();
        ImageView picture = (ImageView) view("primary-profile-picture-view");
        tap("add-picture-button");
        // The add-picture button starts a content picker for a result, which the test answers with
        // a file URI for an 8x8 PNG written to the cache directory.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File file = new File(activity.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The picked 8x8 image replaces the default icon.
        await(() -> shown("save-button") && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 8);
        // Saving uploads the picture; the URL on the server has to match the SDK's current user.
        tap("save-button");
        awaitUnity("acct|0|NULL|");
        String url = me().getString("picture_url");
        assertEquals(url, MidaLor.getCurrentUser().getPictureURL());
        byte[] sent = java.nio.file.Files.readAllBytes(file.toPath());
        // Byte equality shows that the server serves exactly the file that was picked.
        assertTrue(Arrays.equals(sent, new URL(url).openStream().readAllBytes()));
    }

    @Test
    public void signInForwardsLoginResultAndSignOutCloses() throws Exception {
        String email = "sig" + System.nanoTime() + "@example.com";
        boolean[] signedUp = { false };
        // The account is created through SusiAPI, and the test waits for success before logging in
        // a guest, so the login scene can find the account.
        SusiAPI.getInstance().signUp(email, "secret1", response -> signedUp[0] = response.success);
        await(() -> signedUp[0]);
        loginGuest(null, null, null);
        openScene();
        // A guest shows sign in rather than sign out.
        assertTrue(shown("signin-button") && !shown("signout-button"));
        tap("signin-button");
        // The account scene is kept in a local because a later openScene replaces the scene field.
        RaveAccountInfoScene account = scene;
        RaveLoginScene[] login = { null };
        await(() -> (login[0] = (RaveLoginScene) activity.getFragmentManager().findFragmentByTag(RaveLoginScene.class.getName())) != null
                && login[0].getView() != null);
        ((EditText) XMLSceneUtils.findXMLViewById(login[0].getView(), "login-email-field")).setText(email);
        ((EditText) XMLSceneUtils.findXMLViewById(login[0].getView(), "login-password-field")).setText("secret1");
        XMLSceneUtils.findXMLViewById(login[0].getView(), "login-button").performClick();
        // Signing in through the login scene is reported under the account scene's tag acct, and
        // the account scene closes as well.
        awaitUnity("acct|0|NULL|");
        await(() -> !account.isAdded());
        // The server now holds the email as the current user's third-party id.
        assertEquals(email, me().getString("third_party_id"));
        openScene();
        String uuid = ((User) MidaLor.getCurrentUser()).getUuid();
        assertTrue(shown("signout-button"));
        tap("signout-button");
        // Sign out sends a second acct|0 report; counting to two makes sure the earlier sign-in
        // report is not mistaken for this one.
        await(() -> unityMessages().stream().filter(m -> m.endsWith("acct|0|NULL|")).count() == 2);
        assertFalse(scene.isAdded());
        // After signing out there is either no current user or a different one.
        assertTrue(MidaLor.getCurrentUser() == null || !uuid.equals(((User) MidaLor.getCurrentUser()).getUuid()));
    }

    @Test
    public void togglesFacebookAndGooglePlusConnections() throws Exception {
        String name = "Fay" + System.nanoTime() % 100000;
        loginGuest(name, name + "@example.com", null);
        String facebookId = "fb" + System.nanoTime();
        FacebookSignIn.userId = facebookId;
        openScene();
        // The first toggle connects and shows the connected dialog; the second disconnects without
        // a dialog, so the test waits on the row instead.
        toggle("facebook-connect-widget");
        awaitDialog("RSFacebookConnected");
        assertEquals(facebookId, me().getString("fb_uid"));
        assertTrue(rowOn("facebook-connect-widget"));
        toggle("facebook-connect-widget");
        await(() -> !rowOn("facebook-connect-widget"));
        // fb_uid may be missing, JSON null or empty after disconnecting; the default and the
        // replace of "null" make all three compare equal to an empty string.
        assertEquals("", me().optString("fb_uid", "").replace("null", ""));
        // When Facebook sign-in fails, the toggle shows an error dialog and the row stays off.
        FacebookSignIn.outcome = FacebookSignIn.Outcome.ERROR;
        toggle("facebook-connect-widget");
        awaitDialog("Error connecting to Facebook, try again later");
        assertFalse(rowOn("facebook-connect-widget"));
        String googleId = "gp" + System.nanoTime();
        Plus.accountName = googleId + "@example.com";
        Plus.currentPerson = Plus.person(googleId, name, null);
        // The Google+ connect gets an account name, a person and GET_ACCOUNTS before its toggle.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        toggle("gplus-connect-widget");
        awaitDialog("RSGplusConnected");
        assertEquals(googleId, me().getString("gp_uid"));
        assertTrue(rowOn("gplus-connect-widget"));
    }

    @Test
    public void guestTogglingFacebookLogsInWithIt() throws Exception {
        loginGuest(null, null, null);
        String facebookId = "fb" + System.nanoTime();
        FacebookSignIn.userId = facebookId;
        openScene();
        toggle("facebook-connect-widget");
        awaitDialog("RSFacebookConnected");
        assertEquals(facebookId, me().getString("fb_uid"));
        // For a guest with no profile, connecting Facebook also logs in with it: the server record
        // has fb_uid set and its state is authenticated.
        assertEquals("authenticated", me().getString("state"));
        assertTrue(rowOn("facebook-connect-widget"));
    }

    @Test
    public void phoneBookTogglePostsContactEmails() throws Exception {
        // Two accounts are created with these emails and then logged out; their uuids are the
        // friends the phone-book connect should add.
        String[] emails = { "pb1" + System.nanoTime() + "@example.com", "pb2" + System.nanoTime() + "@example.com" };
        String[] friends = new String[2];
        for (int i = 0; i < 2; i++) {
            friends[i] = loginGuest(null, emails[i], null);
            assertEquals(null, call(l -> MidaLor.logOut(l)));
        }
        String name = "Phil" + System.nanoTime() % 100000;
        loginGuest(name, name + "@example.com", null);
        // The contacts query for email rows gets this cursor, which yields one row per email and
        // returns that email for any column read.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new BaseCursor() {
                    int row = -1;

                    @Override
                    public boolean moveToNext() {
                        // Starting from -1, the first call reaches row 0; with two emails the call
                        // returns true twice, then false.
                        return ++row < emails.length;
                    }

                    @Override
                    public String getString(int column) {
                        return emails[row];
                    }

                    @Override
                    public void close() {
                    }
                });
        openScene();
        // Refusing the contacts permission cancels the connect: the row is off and can be tapped again.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        toggle("phone-book-connect-widget");
        // With the permission denied, the toggle asks for it through an activity for result, and
        // the test answers that request with READ_CONTACTS denied, using Android's
        // permission-result extras.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { Manifest.permission.READ_CONTACTS })
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { PackageManager.PERMISSION_DENIED }));
        // The wait ends once switch-off is enabled again, that is, once the cancelled connect has
        // released the row.
        await(() -> XMLSceneUtils.findXMLViewById(view("phone-book-connect-widget"), "switch-off").isEnabled());
        assertFalse(rowOn("phone-book-connect-widget"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        toggle("phone-book-connect-widget");
        awaitDialog("RSPhonebookContactsAdded");
        // The friends list holds the two uuids in contact order, and is compared as JSON text.
        assertEquals(new JSONArray(Arrays.asList(friends)).toString(), me().getJSONArray("friends").toString());
        assertTrue(rowOn("phone-book-connect-widget"));
    }
}
