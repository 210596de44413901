/*
 * Exercises the authentication manager against the kit's test server, covering guest and
 * third-party login, connect conflicts, disconnect policies, logout, cross-app login, plugin
 * registration and token upgrade. Before each test the kit is initialized and the manager is taken
 * from MidaLor. After each test, the Facebook sign-in fields and the force-disconnect setting are
 * reset so state does not carry into the next test. call waits for a listener's result, which is
 * null on success. begin only collects the result, so a dialog can be answered while the operation
 * is still pending. Tests confirm changes by reading the server's record for the current uuid.
 */
package co.midalor.sdk.internal.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import co.midalor.KitTest;
import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveAuthenticationManager.RaveConflictResolutionPolicy.ConflictType;
import co.midalor.sdk.internal.core.auth.RaveAuthRESTAPI;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.plugin.RaveGplusConnectPlugin;
import co.midalor.sdk.internal.plugin.RavePhonebookConnectPlugin;
import co.midalor.sdk.login.RaveLoginStatusListener.RaveLoginStatus;

import com.facebook.FacebookSignIn;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The authentication manager: loginAsGuest, loginWith, connectTo/forceConnectTo conflicts,
 * disconnectFrom, logOut, fetchConnectStateOf/fetchThirdPartyInfo, mergeAccountWith, cross-app login,
 * readiness and tokens, registerConnectPlugin, login status listener, registerDeviceId, token upgrade,
 * policy setters.
 */
public class RaveAuthenticationManagerTest extends KitTest {

    /**
     * Set in startKit after initialize and shared by every helper and test.
     */
    protected RaveAuthenticationManager auth;

    @Before
    public void startKit() throws Exception {
        // initialize must come first: the manager field is read right after it.
        initialize();
        auth = MidaLor.authenticationManager;
    }

    @After
    public void resetStandIns() {
        // These static fields outlive a test. The uid is cleared and the outcome restored to
        // SUCCESS. Force disconnect goes back off, since connectToResolvesConflicts turns it on.
        FacebookSignIn.userId = null;
        FacebookSignIn.outcome = FacebookSignIn.Outcome.SUCCESS;
        RaveSettings.set(RaveSettings.General.AllowForceDisconnect, "false");
    }

    /**
     * The nanoTime suffix keeps ids distinct from users made by earlier tests on the same server.
     */
    protected static String newId(String prefix) {
        return prefix + System.nanoTime();
    }

    protected String uuid() {
        return ((User) MidaLor.getCurrentUser()).getUuid();
    }

    protected JSONObject serverUser() {
        return server.userById(uuid());
    }

    /**
     * The uid the sign-in will report is set before the call. Returns null on success or the
     * failing exception.
     */
    protected RaveException loginWithFacebook(String facebookUid) throws Exception {
        FacebookSignIn.userId = facebookUid;
        return call(listener -> auth.loginWith("Facebook", listener));
    }

    /** Ends the Facebook session on the device, so the next connect signs in again. */
    protected void forgetFacebook() {
        ((RaveConnectPlugin) auth.getConnectPlugin("Facebook")).logOut();
    }

    /** Signs up a BigFish account and logs in with it: the user is then authenticated. */
    protected void loginWithBigFish() throws Exception {
        // answers[1] holds the sign-up response and answers[0] the user token. Sign-in waits until
        // sign-up has answered, so the account exists when it runs.
        final String email = newId("bigfish") + "@example.com";
        final Object[] answers = { null, null };
        SusiAPI.getInstance().signUp(email, "secret1", response -> answers[1] = response);
        await(() -> answers[1] != null);
        SusiAPI.getInstance().signIn(email, "secret1", response -> answers[0] = response.usertoken);
        await(() -> answers[0] != null);
        ((BFIDConnectPlugin) auth.getConnectPlugin("BigFish"))
                .setAuthenticator(handler -> handler.onAuthenticated((String) answers[0], email, null));
        // The authenticator replaced above hands over the token and email without any screen, so
        // this login leaves an authenticated user.
        assertNull(call(listener -> auth.loginWith("BigFish", listener)));
    }

    /** Starts an operation without waiting; its result is added to the returned list. */
    protected static List<RaveException> begin(Consumer<RaveCompletionListener> operation) {
        // Empty until the listener fires, so callers poll !isEmpty(). A success adds null, so a
        // finished success is a list holding null.
        final List<RaveException> result = new ArrayList<RaveException>();
        operation.accept(exception -> result.add(exception));
        return result;
    }

    /** Waits for a shown AlertDialog whose message contains the text and clicks the button. */
    protected void answer(final String text, int button) throws Exception {
        final AlertDialog[] found = { null };
        await(() -> {
            // Scans every shown dialog, not only the latest, because another dialog may be on top.
            // If several match, the last one wins.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing()
                        && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).contains(text)) {
                    found[0] = (AlertDialog) dialog;
                }
            }
            return found[0] != null;
        });
        // The click runs only after await has found a matching dialog.
        found[0].getButton(button).performClick();
    }

    @Test
    public void loginAsGuestCreatesAnonymousUserWithSession() throws Exception {
        // A guest login with a unique external id creates an anonymous server user and a session.
        assertNull(call(listener -> auth.loginAsGuest(newId("ext"), listener)));
        assertTrue(MidaLor.isLoggedInAsGuest());
        assertNotNull(((RaveCoreAuthentication) auth).getSessionID());
        assertEquals("anonymous", serverUser().getString("state"));
        // With the server unreachable, the call fails with a no-network error.
        RaveSettings.set(RaveSettings.General.ServerURL, "http://127.0.0.1:1");
        assertTrue(call(listener -> auth.loginAsGuest("x", listener)) instanceof RaveNoNetworkException);
        // The guest is registered, then the session fails: its error reaches the caller.
        RaveSettings.set(RaveSettings.General.ServerURL, server.getUrl());
        List<RaveException> noSession = begin(listener -> auth.loginAsGuest("y", listener));
        // Spins while the main looper is idle, until the guest login has posted work. The URL is
        // then broken after registration begins but before the session request.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(5);
        }
        RaveSettings.set(RaveSettings.General.ServerURL, "http://127.0.0.1:1");
        await(() -> !noSession.isEmpty());
        assertTrue(noSession.get(0) instanceof RaveNoNetworkException);
    }

    @Test
    public void loginWithRegistersThenCreatesSessionThenConnects() throws Exception {
        String facebookUid = newId("fb");
        // The first Facebook login registers a new user that stores the uid.
        assertNull(loginWithFacebook(facebookUid));
        String registered = uuid();
        assertEquals(facebookUid, serverUser().getString("fb_uid"));
        assertTrue(MidaLor.isAuthenticated());
        assertNull(call(listener -> auth.logOut(listener)));
        // Logging in again with the same uid returns the same user, not a new one.
        assertNull(loginWithFacebook(facebookUid));
        assertEquals(registered, uuid());
        assertNull(call(listener -> auth.logOut(listener)));
        assertNull(call(listener -> auth.loginAsGuest(null, listener)));
        String guest = uuid();
        String otherUid = newId("fb");
        // A guest logging in with an unused Facebook account keeps its uuid and gains the link.
        assertNull(loginWithFacebook(otherUid));
        assertEquals(guest, uuid());
        assertEquals(otherUid, serverUser().getString("fb_uid"));
        // a guest whose Facebook account is another user's is merged into that user
        assertNull(call(listener -> auth.logOut(listener)));
        assertNull(call(listener -> auth.loginAsGuest(null, listener)));
        guest = uuid();
        assertNull(loginWithFacebook(facebookUid));
        assertEquals(registered, uuid());
        // The guest's record is gone from the server after the merge.
        assertNull(server.userById(guest));
        // An unknown plugin name fails with a message naming it.
        assertTrue(call(listener -> auth.loginWith("Nope", listener)).getMessage().contains("Nope"));
        // The session is ended so the login signs in again and the CANCEL outcome applies.
        forgetFacebook();
        FacebookSignIn.outcome = FacebookSignIn.Outcome.CANCEL;
        assertTrue(call(listener -> auth.loginWith("Facebook", listener)) instanceof RaveCanceledException);
    }

    @Test
    public void connectToResolvesConflicts() throws Exception {
        String takenUid = newId("fb");
        // takenUid now belongs to owner. The current user then becomes a BigFish-authenticated
        // user, not a guest, before connecting to that uid.
        assertNull(loginWithFacebook(takenUid));
        String owner = uuid();
        assertNull(call(listener -> auth.logOut(listener)));
        loginWithBigFish();
        FacebookSignIn.userId = takenUid;
        // 442 for an authenticated user, force not allowed: explained, canceled, Facebook signed out
        List<RaveException> result = begin(listener -> auth.connectTo("Facebook", listener));
        // The prompt must be answered before the listener fires. The cancel arrives as the cause,
        // and the Facebook token is removed.
        answer("Sign out of Facebook", AlertDialog.BUTTON_POSITIVE);
        await(() -> !result.isEmpty());
        assertTrue(result.get(0).getCause() instanceof RaveCanceledException);
        assertNull(auth.getCurrentTokenFrom("Facebook"));
        // force allowed: the prompt moves the account here
        RaveSettings.set(RaveSettings.General.AllowForceDisconnect, "true");
        List<RaveException> forced = begin(listener -> auth.connectTo("Facebook", listener));
        // With force allowed, the prompt offers to move the account instead of canceling.
        answer("Move it to your account", AlertDialog.BUTTON_POSITIVE);
        await(() -> !forced.isEmpty());
        assertNull(forced.get(0));
        assertEquals(takenUid, serverUser().getString("fb_uid"));
        // optString with a "null" default shows the key is gone from the previous owner.
        assertEquals("null", server.userById(owner).optString("fb_uid", "null"));
        // 445: the switch prompt disconnects the old account and connects the new one
        forgetFacebook();
        // Connecting a new uid while Facebook is already linked is conflict 445.
        String newUid = newId("fb");
        FacebookSignIn.userId = newUid;
        List<RaveException> switched = begin(listener -> auth.connectTo("Facebook", listener));
        answer("Switch to the new one", AlertDialog.BUTTON_POSITIVE);
        await(() -> !switched.isEmpty());
        assertNull(switched.get(0));
        assertEquals(newUid, serverUser().getString("fb_uid"));
        // no policy: the conflict error comes back unchanged
        forgetFacebook();
        FacebookSignIn.userId = newId("fb");
        // A null policy leaves the 445 unresolved and passed back to the caller.
        assertEquals(445, call(listener -> auth.connectTo("Facebook", null, listener)).getErrorCode());
        // The rejected connect leaves the stored uid unchanged.
        assertEquals(newUid, serverUser().getString("fb_uid"));
    }

    @Test
    public void disconnectFromFollowsItsPolicy() throws Exception {
        String facebookUid = newId("fb");
        assertNull(loginWithFacebook(facebookUid));
        // A policy answering false cancels the disconnect. Answering true with an error passes
        // that error on. In both cases the uid stays on the server.
        auth.setDisconnectPolicyFor("Facebook", (plugin, callback) -> callback.finishDisconnectHandling(false, null));
        assertTrue(call(listener -> auth.disconnectFrom("Facebook", listener)) instanceof RaveCanceledException);
        auth.setDisconnectPolicyFor("Facebook",
                (plugin, callback) -> callback.finishDisconnectHandling(true, new IllegalStateException("policy broke")));
        assertTrue(call(listener -> auth.disconnectFrom("Facebook", listener)).getMessage().contains("policy broke"));
        assertEquals(facebookUid, serverUser().getString("fb_uid"));
        // Clearing the policy lets the disconnect go through, removing both the server uid and the
        // local token.
        auth.setDisconnectPolicyFor("Facebook", null);
        assertNull(call(listener -> auth.disconnectFrom("Facebook", listener)));
        assertEquals("null", serverUser().optString("fb_uid", "null"));
        assertNull(auth.getCurrentTokenFrom("Facebook"));
        // Disconnecting a plugin that was never connected still reports success.
        assertNull(call(listener -> auth.disconnectFrom("Phonebook", listener)));
    }

    @Test
    public void logOutEndsSessionAndFiresLoginStatus() throws Exception {
        final List<RaveLoginStatus> statuses = new ArrayList<RaveLoginStatus>();
        // Registered before login. Per the assertion below, only the logout status reaches this
        // listener.
        auth.setLoginStatusListener((status, exception) -> statuses.add(status));
        assertNull(loginWithFacebook(newId("fb")));
        String sid = ((RaveCoreAuthentication) auth).getSessionID();
        String user = uuid();
        assertNull(call(listener -> auth.logOut(listener)));
        // Logout leaves a new guest, not the old user.
        assertTrue(MidaLor.isLoggedInAsGuest());
        assertFalse(user.equals(uuid()));
        assertNull(auth.getCurrentTokenFrom("Facebook"));
        assertEquals(List.of(RaveLoginStatus.LOGGED_OUT), statuses);
        RaveException[] rejected = { null };
        // The old session id gets a 401, showing the server ended it.
        RaveAuthRESTAPI.request("GET", "/me", sid, null, (data, exception) -> rejected[0] = exception);
        await(() -> rejected[0] != null);
        assertEquals(401, rejected[0].getErrorCode());
        String guest = uuid();
        // A null listener is accepted, so the test polls for the new guest instead of waiting on a
        // callback.
        auth.logOut(null);
        await(() -> MidaLor.isLoggedInAsGuest() && !guest.equals(uuid()));
        ((RaveCoreAuthentication) auth).invalidSID(null);
        assertTrue(call(listener -> auth.logOut(listener)).getMessage().contains("Not logged in"));
    }

    @Test
    public void networkReturnAndStartedActivityReachTheLoginSystem() throws Exception {
        List<RaveException> runs = new ArrayList<RaveException>();
        ((RaveCoreAuthentication) auth).setLoginSystemRunListener(runs::add);
        // A connectivity broadcast triggers one login-system run, and starting a new activity
        // triggers a second.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> runs.size() == 1);
        Robolectric.buildActivity(Activity.class).setup();
        await(() -> runs.size() == 2);
    }

    @Test
    public void fetchConnectStateAndThirdPartyInfo() throws Exception {
        String facebookUid = newId("fb");
        assertNull(loginWithFacebook(facebookUid));
        // Holds connected, userId and exception, in that order.
        Object[] state = new Object[3];
        RaveAuthenticationManager.RaveConnectStateListener listener = (connected, userId, exception) -> {
            state[0] = connected;
            state[1] = userId;
            state[2] = exception;
        };
        auth.fetchConnectStateOf("Facebook", listener);
        await(() -> state[0] != null);
        assertEquals(true, state[0]);
        assertEquals(facebookUid, state[1]);
        // Reset so the next await waits for the new answer, not the old one.
        state[0] = null;
        auth.fetchThirdPartyInfo("bigfish", listener);
        await(() -> state[0] != null);
        assertEquals(false, state[0]);
        assertNull(state[2]);
        // Read without waiting, so the listener is called before fetchThirdPartyInfo returns for
        // an unknown name.
        auth.fetchThirdPartyInfo("nope", listener);
        assertTrue(((RaveException) state[2]).getMessage().contains("nope"));
    }

    @Test
    public void mergeAccountWithMovesGuestIntoLinkedUser() throws Exception {
        String facebookUid = newId("fb");
        assertNull(loginWithFacebook(facebookUid));
        String linked = uuid();
        assertNull(call(listener -> auth.logOut(listener)));
        assertNull(call(listener -> auth.loginAsGuest(null, listener)));
        String guest = uuid();
        // The device registered on the guest must survive the merge below.
        assertNull(call(listener -> auth.registerDeviceId("guest-device", listener)));
        FacebookSignIn.userId = facebookUid;
        // The Facebook account belongs to linked, so connecting merges the guest into that user
        // and switches the session to it.
        assertNull(call(listener -> auth.connectTo("Facebook", listener)));
        assertEquals(linked, uuid());
        assertNull(server.userById(guest));
        assertEquals("guest-device", serverUser().getJSONArray("devices").getString(0));
        // Merging again with Facebook gives 459. BigFish has no merge, and an unknown name is
        // reported as not registered.
        assertEquals(459, call(listener -> auth.mergeAccountWith("Facebook", listener)).getErrorCode());
        assertTrue(call(listener -> auth.mergeAccountWith("BigFish", listener)).getMessage().contains("does not support merge"));
        assertTrue(call(listener -> auth.mergeAccountWith("Nope", listener)).getMessage().contains("not registered"));
    }

    @Test
    public void readinessAndTokenGetters() throws Exception {
        String facebookUid = newId("fb");
        assertNull(loginWithFacebook(facebookUid));
        assertTrue(auth.lastKnownReadinessOf("Facebook"));
        // The token is the uid followed by ":" and a suffix. The one-argument getter returns the
        // ACCESS token.
        assertTrue(auth.getCurrentTokenFrom("Facebook").startsWith(facebookUid + ":"));
        assertEquals(auth.getCurrentTokenFrom("Facebook"),
                auth.getCurrentTokenFrom("Facebook", RaveConnectPlugin.RaveTokenType.ACCESS));
        forgetFacebook();
        Object[] ready = { null, null };
        auth.checkReadinessOf("Facebook", (isReady, exception) -> ready[0] = isReady);
        auth.checkReadinessOf("Nope", (isReady, exception) -> ready[1] = exception);
        // Checked without waiting, so both readiness answers arrive before checkReadinessOf
        // returns.
        assertEquals(false, ready[0]);
        assertFalse(auth.lastKnownReadinessOf("Facebook"));
        assertNotNull(ready[1]);
        assertFalse(auth.lastKnownReadinessOf("Nope"));
        assertNull(auth.getCurrentTokenFrom("Nope"));
    }

    @Test
    public void policySettersTakeEffect() throws Exception {
        assertNull(loginWithFacebook(newId("fb")));
        forgetFacebook();
        FacebookSignIn.userId = newId("fb");
        List<ConflictType> seen = new ArrayList<ConflictType>();
        // The default policy sees the 445 as PluginAccountAlreadyInUse. Completing with an
        // exception returns that exception to the caller.
        auth.setDefaultConflictResolutionPolicy((plugin, type, initial, callback) -> {
            seen.add(type);
            callback.conflictHandlingComplete(new Exception("kept " + initial.getErrorCode()));
        });
        assertTrue(call(listener -> auth.connectTo("Facebook", listener)).getMessage().contains("kept 445"));
        assertEquals(List.of(ConflictType.PluginAccountAlreadyInUse), seen);
        // The per-plugin policy replaces the default, and an exception it throws reaches the
        // caller as the error message.
        auth.setConflictResolutionPolicyFor("Facebook", (plugin, type, initial, callback) -> {
            throw new IllegalStateException("policy broke");
        });
        assertTrue(call(listener -> auth.connectTo("Facebook", listener)).getMessage().contains("policy broke"));
    }

    @Test
    public void crossAppLoginAdoptsAnotherAppsSession() throws Exception {
        // Cross-app records are files named cal_<package>.json in one folder on external storage.
        File folder = new File(Environment.getExternalStorageDirectory(), "MidaLorCAL");
        File own = new File(folder, "cal_" + activity.getPackageName() + ".json");
        assertEquals(RaveAuthenticationManager.RaveCALState.UNKNOWN, auth.getCALState());
        // With no records, the check succeeds and the state becomes NOT_FOUND.
        assertNull(call(listener -> auth.checkCrossAppLogin(listener)));
        assertEquals(RaveAuthenticationManager.RaveCALState.NOT_FOUND, auth.getCALState());
        assertNull(loginWithFacebook(newId("fb")));
        String other = uuid();
        // The record copies the live session before invalidSID runs, as another app would have
        // stored it.
        JSONObject record = new JSONObject().put("package", "com.other.game").put("uuid", other)
                .put("sid", ((RaveCoreAuthentication) auth).getSessionID()).put("time", System.currentTimeMillis());
        ((RaveCoreAuthentication) auth).invalidSID(null);
        assertFalse(own.exists());
        assertNull(call(listener -> auth.loginAsGuest(null, listener)));
        folder.mkdirs();
        // Written under another package's name, so the check treats it as a different app's
        // session.
        FileOutputStream out = new FileOutputStream(new File(folder, "cal_com.other.game.json"));
        out.write(record.toString().getBytes("UTF-8"));
        out.close();
        // Adopting the record switches to that app's user and writes this app's own file.
        assertNull(call(listener -> auth.checkCrossAppLogin(listener)));
        assertEquals(RaveAuthenticationManager.RaveCALState.LOGGED_IN, auth.getCALState());
        assertEquals(other, uuid());
        assertTrue(own.exists());
        // A second check finds its own file and reports FOUND instead of logging in again.
        assertNull(call(listener -> auth.checkCrossAppLogin(listener)));
        assertEquals(RaveAuthenticationManager.RaveCALState.FOUND, auth.getCALState());
        // Opting out deletes the own file and makes checks report OPTED_OUT. Opting back in
        // rewrites it and resets the state to UNKNOWN.
        auth.setCALOptOut(true);
        assertFalse(own.exists());
        assertNull(call(listener -> auth.checkCrossAppLogin(listener)));
        assertEquals(RaveAuthenticationManager.RaveCALState.OPTED_OUT, auth.getCALState());
        auth.setCALOptOut(false);
        assertEquals(RaveAuthenticationManager.RaveCALState.UNKNOWN, auth.getCALState());
        assertTrue(own.exists());
    }

    @Test
    public void registerConnectPluginByNameAndByObject() throws Exception {
        // Registering Facebook by name keeps the existing instance, and registering Twitter by
        // name adds nothing.
        assertTrue(auth.getConnectPlugin("Google+") instanceof RaveGplusConnectPlugin);
        Object facebook = auth.getConnectPlugin("Facebook");
        auth.registerConnectPlugin("Facebook");
        auth.registerConnectPlugin("Twitter");
        assertTrue(facebook == auth.getConnectPlugin("Facebook"));
        assertNull(auth.getConnectPlugin("Twitter"));
        auth.registerConnectPlugin(new RavePhonebookConnectPlugin() {
            @Override
            public String getKeyName() {
                return "Book";
            }
        });
        // The count of 5 includes the added "Book" plugin.
        assertEquals(5, auth.getConnectPlugins().size());
        assertNull(call(listener -> auth.loginAsGuest(null, listener)));
        assertNull(call(listener -> auth.connectTo("Book", listener)));
        // The phonebook subclass under a new key connects and stores the token "granted".
        assertEquals("granted", auth.getCurrentTokenFrom("Book"));
    }

    @Test
    public void upgradeTokenIsImportedUnderPolicy() throws Exception {
        // A token not in uid:suffix form leaves no stored token.
        auth.useTokenForRaveUpgradeWith("Facebook", "garbage");
        await(() -> auth.getCurrentTokenFrom("Facebook") == null);
        String facebookUid = newId("fb");
        // With no current user, a valid token creates an authenticated user carrying that uid.
        auth.useTokenForRaveUpgradeWith("Facebook", facebookUid + ":n1");
        await(() -> MidaLor.isAuthenticated());
        assertEquals(facebookUid, serverUser().getString("fb_uid"));
        assertNull(call(listener -> auth.logOut(listener)));
        assertNull(call(listener -> auth.loginAsGuest(null, listener)));
        String guest = uuid();
        // As a guest, an upgrade with a new uid attaches the account to the guest.
        auth.useTokenForRaveUpgradeWith("Facebook", facebookUid + "x:n2");
        await(() -> MidaLor.isAuthenticated());
        assertEquals(guest, uuid());
        assertEquals(facebookUid + "x", serverUser().getString("fb_uid"));
        // A third token is ignored while one is stored and no import policy is set.
        auth.useTokenForRaveUpgradeWith("Facebook", "someone:n3");
        assertEquals(facebookUid + "x:n2", auth.getCurrentTokenFrom("Facebook"));
        List<String> imported = new ArrayList<String>();
        auth.setTokenImportPolicyFor("Facebook", new RaveAuthenticationManager.RaveTokenImportPolicy() {
            @Override
            public boolean shouldImportToken(String plugin) {
                return true;
            }

            @Override
            public void performPostImportAction(String plugin, RaveCompletionListener listener) {
                imported.add(plugin);
            }
        });
        // Once the policy allows import, the token replaces the old one and the post-import hook
        // gets the plugin name.
        auth.useTokenForRaveUpgradeWith("Facebook", "someone:n4");
        assertEquals(List.of("Facebook"), imported);
        assertEquals("someone:n4", auth.getCurrentTokenFrom("Facebook"));
    }
}
