/*
 * Drives the login scene opened from Unity through email sign-in, local field checks, a wrong
 * password, sign-up for an unknown email, password reset and Facebook and Google+ sign-in. Each
 * test checks the dialogs shown, the server's record of the current user and the messages sent to
 * Unity. The message list already holds one entry before the scene reports anything. Tests
 * therefore expect a size of one while no report has come, and compare the list from index 1 on
 * against OK. After each test, the Facebook, Google+ and Play-services statics return to their
 * defaults.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.sdk.internal.dao.User;
import co.midalor.unity.BigFishStatics;
import co.midalor.xmlscene.util.XMLSceneUtils;

import com.facebook.FacebookSignIn;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.Plus;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import accounts.AccountsServer;

/**
 * The login scene opened through BigFishStatics.BigFishShowLoginScene.
 */
public class RaveLoginSceneTest extends SceneKitTest {

    /**
     * The success report as it arrives: object and method, then the tag login, the result 0 and
     * NULL.
     */
    private static final String OK = "Game.OnLogin: login|0|NULL|";
    private static final String NO_NETWORK = "No internet connection. Please check your connection and try again.";

    @After
    public void resetStandIns() {
        FacebookSignIn.userId = null;
        FacebookSignIn.outcome = FacebookSignIn.Outcome.SUCCESS;
        Plus.accountName = null;
        Plus.currentPerson = null;
        GooglePlayServicesUtil.availability = ConnectionResult.SUCCESS;
    }

    /**
     * The kit has to be initialized before the scene is shown; scene() then supplies the instance
     * the test works on.
     */
    private RaveLoginScene open() throws Exception {
        initialize();
        BigFishStatics.BigFishShowLoginScene("Game", "OnLogin", "login");
        return scene(RaveLoginScene.class);
    }

    private void login(RaveLoginScene scene, String email, String password) throws Exception {
        type(scene, "login-email-field", email);
        type(scene, "login-password-field", password);
        tap(scene, "login-button");
    }

    /**
     * optString returns an empty string for a missing field, so a missing link fails the equality
     * check instead of throwing.
     */
    private String currentUserField(String field) throws Exception {
        return server.userById(((User) MidaLor.getCurrentUser()).getUuid()).optString(field);
    }

    @Test
    public void emailLoginSignsInWithBigFishAndReportsSuccess() throws Exception {
        String email = "login" + System.nanoTime() + "@example.com";
        createAccount(email, "twelve_chars");
        RaveLoginScene scene = open();
        type(scene, "login-email-field", email);
        type(scene, "login-password-field", "twelve_chars");
        // Done on the password field signs in as the Sign in button does.
        ((TextView) view(scene, "login-password-field")).onEditorAction(EditorInfo.IME_ACTION_DONE);
        awaitUnity(OK);
        await(() -> !isShown(RaveLoginScene.class));
        // Exactly one report followed the scene's opening, so pressing Done did not trigger a
        // second sign-in.
        assertEquals(Collections.singletonList(OK), unityMessages().subList(1, unityMessages().size()));
        assertEquals(email, currentUserField("third_party_id"));
    }

    @Test
    public void emailLoginChecksLocallyInOneDialogAndBackReportsCancel() throws Exception {
        RaveLoginScene scene = open();
        // Both fields fail at once, and their messages share one dialog, email line first, joined
        // by a newline.
        login(scene, "", "four");
        assertEquals("Please enter your email address.\nThe password must be 5 to 12 characters long.",
                answer(AlertDialog.BUTTON_POSITIVE));
        // The email warning shows for a bad email and hides again once the email is valid.
        assertEquals(View.VISIBLE, view(scene, "login-email-warning").getVisibility());
        login(scene, "not-an-email@", "");
        assertEquals("Please enter a valid email address.\nPlease enter your password.", answer(AlertDialog.BUTTON_POSITIVE));
        // Thirteen characters is one more than the 12 allowed, so only the password line appears.
        login(scene, "a@example.com", "thirteen_char");
        assertEquals("The password must be 5 to 12 characters long.", answer(AlertDialog.BUTTON_POSITIVE));
        assertEquals(View.INVISIBLE, view(scene, "login-email-warning").getVisibility());

        // With no active network, the scene stops before any request and sends no report, so the
        // count stays at one.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login(scene, "a@example.com", "valid");
        assertEquals("No internet connection. Please check your connection and try again.", answer(AlertDialog.BUTTON_POSITIVE));
        assertEquals(1, unityMessages().size());

        // Back on the scene's dialog cancels: the scene reports 1 and closes.
        scene.getDialog().onBackPressed();
        awaitUnity("login|1|NULL|");
        await(() -> !isShown(RaveLoginScene.class));
        assertEquals(2, unityMessages().size());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndUnknownAccountLeadsToSignUp() throws Exception {
        String email = "known" + System.nanoTime() + "@example.com";
        createAccount(email, "right");
        RaveLoginScene scene = open();
        login(scene, email, "wrong");
        // The server's own text for a wrong password is shown unchanged.
        assertEquals("The password is incorrect", answer(AlertDialog.BUTTON_POSITIVE));

        String newEmail = "new" + System.nanoTime() + "@example.com";
        // After its dialog, an email with no account leads to the sign-up scene with the email
        // already filled in.
        login(scene, newEmail, "secret");
        assertEquals("No account uses this email address yet. Please create one.", answer(AlertDialog.BUTTON_POSITIVE));
        RaveSignUpEmailScene signUp = scene(RaveSignUpEmailScene.class);
        assertEquals(newEmail, text(signUp, "signup-email-field"));
        type(signUp, "signup-password-field", "secret");
        type(signUp, "signup-birth-year-field", "1990");
        tap(signUp, "signup-button");
        // The sign-up report carries three values separated by <BigFishSignUpData>, the last being
        // the birth year typed.
        awaitUnity("login|0|false<BigFishSignUpData>true<BigFishSignUpData>1990<BigFishSignUpData>|");
        await(() -> !isShown(RaveLoginScene.class) && !isShown(RaveSignUpEmailScene.class));
        assertEquals(2, unityMessages().size());
        assertEquals(newEmail, currentUserField("third_party_id"));
    }

    /**
     * A sandbox of its own (a config no other test has; see SusiAPITest), so the accounts client
     * takes the unreachable address set here; the account is therefore made on the stand-in directly.
     */
    @Test
    @Config(instrumentedPackages = "co.midalor.bigfishscenepack.susi.listener")
    public void unreachableServersShowNoConnectionAndEndTheSignIn() throws Exception {
        // The accounts client's address is set before the kit starts, because in this sandbox that
        // is when it gets read.
        RaveSettings.set("BigFishSettings.General.SusiServerURL", "http://127.0.0.1:1");
        String email = "reach" + System.nanoTime() + "@example.com";
        HttpURLConnection signUp = (HttpURLConnection) new URL(server.getUrl() + "/api/rave/signup").openConnection();
        signUp.setDoOutput(true);
        signUp.getOutputStream().write(("{\"email\": \"" + email + "\", \"pass\": \"secret\"}").getBytes("UTF-8"));
        assertEquals(200, signUp.getResponseCode());
        RaveLoginScene scene = open();
        // With both servers unreachable, the sign-in shows no connection and does not go on to
        // sign-up.
        RaveSettings.set(RaveSettings.General.ServerURL, "http://127.0.0.1:1");
        login(scene, email, "secret");
        assertEquals(NO_NETWORK, answer(AlertDialog.BUTTON_POSITIVE));
        assertFalse(isShown(RaveSignUpEmailScene.class));

        // With only the accounts client unreachable, the result is the same dialog, and the wait
        // checks that no progress dialog is left showing.
        RaveSettings.set(RaveSettings.General.ServerURL, server.getUrl());
        login(scene, email, "secret");
        assertEquals(NO_NETWORK, answer(AlertDialog.BUTTON_POSITIVE));
        await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void forgotPasswordConfirmsRequestsAndShowsHelpOrFailure() throws Exception {
        RaveLoginScene scene = open();
        type(scene, "login-email-field", "");
        tap(scene, "forgot-password-label");
        // With an empty email, the link asks for one before offering any confirmation.
        assertEquals("Please enter your email address.", answer(AlertDialog.BUTTON_POSITIVE));

        type(scene, "login-email-field", "nobody" + System.nanoTime() + "@example.com");
        tap(scene, "forgot-password-label");
        // A confirmation comes first; answering it sends the request, and the server's message is
        // then shown after "Error: ".
        assertEquals("Send a password reset email to this address?", answer(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Error: There is no account with that email address", answer(AlertDialog.BUTTON_POSITIVE));

        int port = server.getPort();
        // With the server stopped, the request fails to connect and shows the no-connection text;
        // finally starts a new server on the same port so later steps and tests can reach it.
        server.stop();
        try {
            tap(scene, "forgot-password-label");
            answer(AlertDialog.BUTTON_POSITIVE);
            assertEquals("No internet connection. Please check your connection and try again.",
                    answer(AlertDialog.BUTTON_POSITIVE));
        } finally {
            server = new AccountsServer(port);
            server.start();
        }

        String email = "forgot" + System.nanoTime() + "@example.com";
        createAccount(email, "secret");
        type(scene, "login-email-field", email);
        type(scene, "login-password-field", "stale");
        tap(scene, "forgot-password-label");
        // After a request succeeds, the password field is cleared and the forgot link is hidden,
        // with no Unity report.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("We sent you an email. Follow its link to reset your password.", answer(AlertDialog.BUTTON_POSITIVE));
        assertEquals("", text(scene, "login-password-field"));
        assertEquals(View.INVISIBLE, view(scene, "forgot-password-label").getVisibility());
        assertEquals(1, unityMessages().size());
    }

    @Test
    public void socialSignInCancelAndErrorKeepTheSceneAndGplusSignsIn() throws Exception {
        RaveLoginScene scene = open();
        View facebook = view(scene, "sign-in-with-facebook-widget");
        // A Facebook cancel and a Facebook error each end with a closed dialog and no report, and
        // the scene stays open.
        for (FacebookSignIn.Outcome outcome : Arrays.asList(FacebookSignIn.Outcome.CANCEL, FacebookSignIn.Outcome.ERROR)) {
            FacebookSignIn.outcome = outcome;
            tap(facebook, "sign-in-button");
            await(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        }
        assertEquals(1, unityMessages().size());

        View gplus = view(scene, "sign-in-with-gplus-widget");
        // Missing Play services stop Google+ sign-in with a dialog, and the scene stays open.
        GooglePlayServicesUtil.availability = ConnectionResult.SERVICE_MISSING;
        tap(gplus, "sign-in-button");
        assertEquals("Google Play services are unavailable or out of date. Please install or update and try again.",
                answer(AlertDialog.BUTTON_POSITIVE));
        assertTrue(isShown(RaveLoginScene.class));

        GooglePlayServicesUtil.availability = ConnectionResult.SUCCESS;
        // With services available and a permission, account and person set, Google+ sign-in
        // succeeds and the server stores the person's id as gp_uid.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        Plus.accountName = "player@gmail.com";
        Plus.currentPerson = Plus.person("gp" + System.nanoTime(), "Player", null);
        tap(gplus, "sign-in-button");
        awaitUnity(OK);
        assertEquals(Plus.currentPerson.getId(), currentUserField("gp_uid"));
    }

    @Test
    public void accountInUseDuringSignInSignsOutOfBigFishWithoutSecondReport() throws Exception {
        FacebookSignIn.userId = "fb" + System.nanoTime();
        RaveLoginScene scene = open();
        ((BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish")).cacheToken("earlier-sign-in");
        ((RaveCoreAuthentication) MidaLor.authenticationManager).invalidSID(null);
        View button = XMLSceneUtils.findXMLViewById(view(scene, "sign-in-with-facebook-widget"), "sign-in-button");
        // The button is clicked twice in a row, yet the test still expects a single dialog and a
        // single OK report.
        button.performClick();
        button.performClick();
        assertEquals("This account is already linked to another player. You have been signed out of it.",
                answer(AlertDialog.BUTTON_POSITIVE));
        awaitUnity(OK);
        assertEquals(Collections.singletonList(OK), unityMessages().subList(1, unityMessages().size()));
        // No BigFish token remains, so the player was signed out of BigFish.
        assertNull(MidaLor.authenticationManager.getCurrentTokenFrom("BigFish"));
    }
}
