/*
 * Drives the email sign-up scene through the Unity bridge, checking the alerts shown for bad input
 * and the message sent back to Unity. open() initializes the kit, asks BigFishStatics to show the
 * scene, then waits for the fragment. signUp fills the three fields before tapping the button. One
 * test follows a successful sign-up to the server's user record; the other walks the local, server
 * and age checks, then closes the scene.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.dao.User;
import co.midalor.unity.BigFishStatics;

import java.util.Calendar;

import org.junit.Test;

/**
 * The sign-up scene opened through BigFishStatics.BigFishShowSignUpEmailScene.
 */
public class RaveSignUpEmailSceneTest extends SceneKitTest {

    /**
     * Separator between fields in the Unity message; expected payloads are built by joining values
     * with it.
     */
    private static final String DATA = "<BigFishSignUpData>";

    /**
     * initialize must run before the show call. scene() blocks until the fragment has a view, so
     * later lookups by id never see a null view.
     */
    private RaveSignUpEmailScene open() throws Exception {
        initialize();
        BigFishStatics.BigFishShowSignUpEmailScene("Game", "OnSignUp", "signup");
        return scene(RaveSignUpEmailScene.class);
    }

    /**
     * The fields are filled before the tap because the button reads them when clicked. tap then
     * waits a round so the resulting dialog or callback can appear.
     */
    private void signUp(RaveSignUpEmailScene scene, String email, String password, String birthYear) throws Exception {
        type(scene, "signup-email-field", email);
        type(scene, "signup-password-field", password);
        type(scene, "signup-birth-year-field", birthYear);
        tap(scene, "signup-button");
    }

    @Test
    public void signUpLogsInAndReportsTheSignUpData() throws Exception {
        // The nanoTime suffix makes a new address on each run, so the server never rejects it as
        // already taken.
        String email = "signup" + System.nanoTime() + "@example.com";
        RaveSignUpEmailScene scene = open();
        ((CheckBox) view(scene, "signup-newsletter-check")).setChecked(true);
        signUp(scene, email, "twelve_chars", "1990");
        // Expects the tag "signup" and code 0, then the checked newsletter flag and birth year
        // among the DATA-joined fields.
        awaitUnity("signup|0|true" + DATA + "true" + DATA + "1990" + DATA + "|");
        await(() -> !isShown(RaveSignUpEmailScene.class));
        // One Unity message already exists before sign-up, as the other test's count of 1 shows;
        // the sign-up report makes 2.
        assertEquals(2, unityMessages().size());
        String uuid = ((User) MidaLor.getCurrentUser()).getUuid();
        assertEquals(email, server.userById(uuid).getString("third_party_id"));
        assertEquals(email.substring(0, email.indexOf('@')), server.userById(uuid).getString("display_name"));
    }

    @Test
    public void localServerAndAgeErrorsAreShownAndCloseReportsCancel() throws Exception {
        String email = "taken" + System.nanoTime() + "@example.com";
        // The address is registered first, so a later sign-up with it reaches the server's in-use
        // error.
        createAccount(email, "secret");
        RaveSignUpEmailScene scene = open();
        // All local errors go into one alert, joined by newlines: empty email, a 4-character
        // password under the 5 minimum, and an empty year.
        signUp(scene, "", "four", "");
        assertEquals("Please enter your email address.\nThe password must be 5 to 12 characters long.\n"
                + "Please enter your birth year (YYYY).", answer(AlertDialog.BUTTON_POSITIVE));
        // "bad@" fails the format check. 1899 gets the same prompt as an empty year.
        signUp(scene, "bad@", "", "1899");
        assertEquals("Please enter a valid email address.\nPlease enter your password.\n"
                + "Please enter your birth year (YYYY).", answer(AlertDialog.BUTTON_POSITIVE));
        // "thirteen_char" has 13 characters, one over the limit, so only the password line shows.
        signUp(scene, email, "thirteen_char", "1990");
        assertEquals("The password must be 5 to 12 characters long.", answer(AlertDialog.BUTTON_POSITIVE));
        // Valid input passes the local checks, so this error comes from the server.
        signUp(scene, email, "secret", "1990");
        assertEquals("That email address is already in use", answer(AlertDialog.BUTTON_POSITIVE));

        // If the current year is Y, a birth year of Y−12 makes the user 12, under the minimum of
        // 13.
        String young = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 12);
        signUp(scene, "young" + System.nanoTime() + "@example.com", "secret", young);
        assertEquals("Sorry, you must be at least 13 years old to create an account.", answer(AlertDialog.BUTTON_POSITIVE));
        // No sign-up has succeeded, so only the earlier message exists and the user is still a
        // guest.
        assertEquals(1, unityMessages().size());
        assertTrue(MidaLor.isLoggedInAsGuest());

        tap(scene, "close-button");
        // Close reports code 1, false flags, and the year still in the field.
        awaitUnity("signup|1|false" + DATA + "false" + DATA + young + DATA + "|");
        assertEquals(2, unityMessages().size());
    }
}
