/*
 * Exercises the Google+ connect plugin through MidaLor.authenticationManager, steering the Google
 * classes through static fields: services availability, account name, current person, visible
 * people, and the next connect or auth failure. Each test calls start first, which initializes the
 * kit, looks up the plugin and draws a fresh Google id, so users on the shared server do not
 * collide. Helpers set the device account and the GET_ACCOUNTS permission, start sign-in either
 * blocking or in the background, and answer the activity results and proxy-fragment callbacks the
 * plugin waits on. Assertions read the server's user record, the plugin's token and uid, and what
 * the listeners received.
 */
package co.midalor.sdk.internal.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import co.midalor.KitTest;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.internal.core.RaveContactImpl;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.sdk.internal.dao.User;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/*
 * The Google+ plugin, driven through MidaLor.authenticationManager: sign in, log out, friend sync and
 * contacts fetch, post, share and share-install id, readiness.
 */
public class RaveGplusConnectPluginTest extends KitTest {

    /**
     * Request code the plugin uses for sign-in resolutions: the proxy's account chooser and the
     * token approval intent both use it, and share request codes are checked to start above it.
     */
    private static final int SIGN_IN_CODE = 49404;

    /**
     * Set by start from the manager's "Google+" entry; null until start runs.
     */
    private RaveGplusConnectPlugin plugin;
    /**
     * Unique per start; friendSyncAndContactsFetch reassigns it to sign in two accounts one after
     * the other.
     */
    private String gplusId;

    /**
     * Runs after every test because these fields are static, so a failure or account left set
     * would carry into the next test; visiblePeople is cleared in place, so it must stay a mutable
     * list.
     */
    @After
    public void resetGoogle() {
        GooglePlayServicesUtil.availability = ConnectionResult.SUCCESS;
        Plus.accountName = null;
        Plus.currentPerson = null;
        Plus.visiblePeople.clear();
        GoogleApiClient.nextConnectFailure = null;
        GoogleAuthUtil.nextFailure = null;
    }

    /**
     * Must come before the other helpers. The nanoTime suffix keeps each test's gp_uid distinct,
     * e.g. "gp" + 123456789 gives "gp123456789".
     */
    private void start() throws Exception {
        initialize();
        plugin = (RaveGplusConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("Google+");
        gplusId = "gp" + System.nanoTime();
    }

    /** The device is signed in to the Google account of that id. */
    private void deviceAccount(String id) {
        Plus.accountName = id + "@gmail.com";
        Plus.currentPerson = Plus.person(id, "Player " + id, null);
    }

    private void permitAccounts(boolean granted) {
        // The plugin's permission check reads the application shadow, so this is where
        // GET_ACCOUNTS has to be changed.
        Application app = RuntimeEnvironment.getApplication();
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        }
    }

    private void signIn() throws Exception {
        // With the account present and the permission granted, no dialog or resolution is started,
        // so the blocking call must finish with null.
        deviceAccount(gplusId);
        permitAccounts(true);
        assertNull(call(listener -> MidaLor.authenticationManager.loginWith("Google+", listener)));
    }

    /** Starts loginWith("Google+"); its result is added to the returned list. */
    private List<RaveException> signInLater() {
        // Returns at once; the list stays empty until the listener fires, so callers drive the UI
        // and then await its first element.
        List<RaveException> result = new ArrayList<RaveException>();
        MidaLor.authenticationManager.loginWith("Google+", result::add);
        return result;
    }

    private JSONObject serverUser() {
        // The cast and uuid lookup require a logged-in current user.
        return server.userById(((User) MidaLor.getCurrentUser()).getUuid());
    }

    private IntentForResult awaitStarted() throws Exception {
        // Waits for a queued start-for-result and then removes it, so successive calls return
        // successive intents in the order they were started.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The proxy fragment a resolution was started from (another than the previous one). */
    private Fragment awaitProxy(Fragment previous) throws Exception {
        // One-element array so the await lambda can store the found fragment; the check against
        // previous makes a second attempt wait for a new proxy instead of returning the one left
        // from the first attempt.
        Fragment[] proxy = { null };
        await(() -> (proxy[0] = activity.getFragmentManager()
                .findFragmentByTag("co.midalor.sdk.connect.RaveConnectPluginProxy")) != null && proxy[0] != previous);
        return proxy[0];
    }

    /** Confirms the rationale, then the user answers the system's GET_ACCOUNTS request. */
    private void answerAccountsRequest(boolean granted) throws Exception {
        // The rationale dialog must be showing before its positive button is clicked; the click
        // launches the system permission request as an activity for result.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        IntentForResult request = awaitStarted();
        // The permission state is updated before the result arrives, so whatever the plugin checks
        // on receipt matches the answer.
        permitAccounts(granted);
        // Shaped like a runtime permission result: parallel name and result arrays with one entry
        // each.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { Manifest.permission.GET_ACCOUNTS })
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED }));
    }

    private boolean readiness() throws Exception {
        // Boxed and null at first so await can tell "no answer yet" from false; the exception
        // argument is ignored.
        Boolean[] ready = { null };
        plugin.checkReadiness((isReady, exception) -> ready[0] = isReady);
        await(() -> ready[0] != null);
        return ready[0];
    }

    @Test
    public void signInRegistersTheGoogleAccount() throws Exception {
        start();
        signIn();
        // The token has the form "<google id>:…", the same shape cacheToken("someone-else:1") uses
        // below.
        assertEquals(gplusId, serverUser().getString("gp_uid"));
        assertTrue(plugin.getCurrentToken().startsWith(gplusId + ":"));
    }

    @Test
    public void signInChecksServicesAndAsksForTheAccountsPermission() throws Exception {
        start();
        deviceAccount(gplusId);
        // SIGN_IN_REQUIRED still counts as available after onStart, but loginWith rejects it with
        // a configuration error, and only after that does isServiceAvailable turn false.
        GooglePlayServicesUtil.availability = ConnectionResult.SIGN_IN_REQUIRED;
        plugin.onStart(activity);
        assertTrue("only missing, disabled or invalid services count as unavailable", plugin.isServiceAvailable());
        assertTrue(call(listener -> MidaLor.authenticationManager.loginWith("Google+", listener))
                instanceof RavePluginConfigurationException);
        assertFalse(plugin.isServiceAvailable());

        GooglePlayServicesUtil.availability = ConnectionResult.SUCCESS;
        // Denied at first, so loginWith shows the rationale and asks again; refusing there cancels
        // the attempt and leaves no token.
        permitAccounts(false);
        List<RaveException> denied = signInLater();
        answerAccountsRequest(false);
        await(() -> !denied.isEmpty());
        assertTrue(denied.get(0) instanceof RaveCanceledException);
        assertNull(plugin.getCurrentToken());

        // Same plugin, this time granted through the request, so the sign-in completes and
        // registers the Google id.
        List<RaveException> granted = signInLater();
        answerAccountsRequest(true);
        await(() -> !granted.isEmpty());
        assertNull(granted.get(0));
        assertEquals(gplusId, serverUser().getString("gp_uid"));
    }

    @Test
    public void signInResolvesConnectionFailures() throws Exception {
        start();
        permitAccounts(true);
        // A failure without a resolution ends the attempt; it is kept, and the next attempt resolves it directly.
        GoogleApiClient.nextConnectFailure = new ConnectionResult(ConnectionResult.SERVICE_DISABLED);
        assertEquals("Error Connecting to Google+",
                call(listener -> MidaLor.authenticationManager.loginWith("Google+", listener)).getMessage());
        assertEquals("Unable to login to Google+",
                call(listener -> MidaLor.authenticationManager.loginWith("Google+", listener)).getMessage());

        // No account chosen on the device: the account chooser is started through the proxy.
        List<RaveException> canceled = signInLater();
        // Any proxy is accepted here; the chooser's result is handed straight to the fragment
        // under the sign-in code.
        Fragment proxy = awaitProxy(null);
        proxy.onActivityResult(SIGN_IN_CODE, Activity.RESULT_CANCELED, null);
        await(() -> !canceled.isEmpty());
        assertTrue(canceled.get(0) instanceof RaveCanceledException);

        List<RaveException> chosen = signInLater();
        // The retry must use a new proxy, so the canceled one is excluded; the account is set
        // before RESULT_OK so the reconnect finds it.
        proxy = awaitProxy(proxy);
        deviceAccount(gplusId);
        proxy.onActivityResult(SIGN_IN_CODE, Activity.RESULT_OK, null);
        await(() -> !chosen.isEmpty());
        assertNull(chosen.get(0));
        assertEquals(gplusId, serverUser().getString("gp_uid"));
    }

    @Test
    public void signInLetsTheUserApproveTheToken() throws Exception {
        start();
        deviceAccount(gplusId);
        permitAccounts(true);
        // The recoverable failure carries the approval intent, which the plugin starts from the
        // activity under the sign-in code, as the next asserts check.
        GoogleAuthUtil.nextFailure = new UserRecoverableAuthException("approve", new Intent("approve.TOKEN"));
        List<RaveException> approved = signInLater();
        IntentForResult asked = awaitStarted();
        assertEquals("approve.TOKEN", asked.intent.getAction());
        assertEquals(SIGN_IN_CODE, asked.requestCode);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        await(() -> !approved.isEmpty());
        assertNull(approved.get(0));
        assertEquals(gplusId, serverUser().getString("gp_uid"));
        // Again on the connected client: the approval reaches the waiting listener too.
        plugin.cacheToken(null);
        GoogleAuthUtil.nextFailure = new UserRecoverableAuthException("approve", new Intent("approve.TOKEN"));
        List<RaveException> again = signInLater();
        shadowOf(activity).receiveResult(awaitStarted().intent, Activity.RESULT_OK, null);
        await(() -> !again.isEmpty());
        assertNull(again.get(0));

        // Logged out, a refused approval ends the sign-in as canceled, and no token is kept.
        assertNull(call(MidaLor::logOut));
        GoogleAuthUtil.nextFailure = new UserRecoverableAuthException("approve", new Intent("approve.TOKEN"));
        List<RaveException> refused = signInLater();
        shadowOf(activity).receiveResult(awaitStarted().intent, Activity.RESULT_CANCELED, null);
        await(() -> !refused.isEmpty());
        assertTrue(refused.get(0) instanceof RaveCanceledException);
        assertNull(plugin.getCurrentToken());
    }

    @Test
    public void logOutForgetsTheGoogleAccount() throws Exception {
        start();
        signIn();
        assertNull(call(MidaLor::logOut));
        assertNull(plugin.getCurrentToken());
        assertNull(plugin.getCurrentUid());
        assertFalse(plugin.getLastKnownReadiness());
        // A client that a failed sign-in left unconnected does not sign in again when logging out.
        GoogleApiClient.nextConnectFailure = new ConnectionResult(ConnectionResult.SERVICE_DISABLED);
        // The failed connect returns an error; the logout after it must still finish with null.
        assertNotNull(call(listener -> MidaLor.authenticationManager.loginWith("Google+", listener)));
        assertNull(call(MidaLor::logOut));
        // A single await pass lets work queued by logOut run before the uid is checked.
        await(() -> true);
        assertNull(plugin.getCurrentUid());
    }

    @Test
    public void friendSyncAndContactsFetch() throws Exception {
        start();
        // Ann's Google id is Bob's plus "ann", so it is unique as well; she signs in only so that
        // her server user exists, and her uuid is kept for the friend check.
        String bob = gplusId;
        gplusId = bob + "ann";
        signIn();
        String ann = ((User) MidaLor.getCurrentUser()).getUuid();
        assertNull(call(MidaLor::logOut));
        gplusId = bob;
        // Logged out, there is no token, so syncFriends fails before doing anything.
        assertEquals("No token available", call(plugin::syncFriends).getMessage());
        signIn();
        // The sync date is stored per plugin under "Google+"; the sleep before syncing ensures the
        // new date string differs from this one.
        String lastSync = ((RaveCoreAuthentication) MidaLor.authenticationManager).getPluginPersistenceManager()
                .getToken("Google+", "LastFriendsSyncDate");
        Thread.sleep(5);
        assertNull(call(plugin::syncFriends));
        assertNotEquals(lastSync, ((RaveCoreAuthentication) MidaLor.authenticationManager).getPluginPersistenceManager()
                .getToken("Google+", "LastFriendsSyncDate"));

        // Visible people become contacts in list order, with plugin key "Google+", the Google id
        // as external id, and a null picture kept as null.
        Plus.visiblePeople.add(Plus.person("f1", "Friend One", "https://img.example/f1.png"));
        Plus.visiblePeople.add(Plus.person("f2", "Friend Two", null));
        List<List<RaveContact>> fetched = new ArrayList<List<RaveContact>>();
        plugin.fetchExternalContacts((contacts, exception) -> fetched.add(contacts));
        await(() -> !fetched.isEmpty());
        RaveContactImpl first = (RaveContactImpl) fetched.get(0).get(0);
        RaveContactImpl second = (RaveContactImpl) fetched.get(0).get(1);
        assertEquals(Arrays.asList("Google+", "f1", "Friend One", "https://img.example/f1.png"), Arrays.asList(
                first.getPluginKeyName(), first.getExternalId(), first.getDisplayName(), first.getPictureUrl()));
        assertEquals(Arrays.asList("f2", "Friend Two", null),
                Arrays.asList(second.getExternalId(), second.getDisplayName(), second.getPictureUrl()));
        assertEquals(2, fetched.get(0).size());
        // Ann, a player, is visible to Bob's Google account: the sync makes her his friend.
        Plus.visiblePeople.add(Plus.person(bob + "ann", "Ann", null));
        assertNull(call(plugin::syncFriends));
        // Ann is the only friend, at index 0 of the friends array.
        assertEquals(ann, serverUser().getJSONArray("friends").getString(0));

        assertNull(call(MidaLor::logOut));
        // After logout and with a connect failure set, the fetch reports the error through its
        // exception argument.
        GoogleApiClient.nextConnectFailure = new ConnectionResult(ConnectionResult.SERVICE_DISABLED);
        List<RaveException> failed = new ArrayList<RaveException>();
        plugin.fetchExternalContacts((contacts, exception) -> failed.add(exception));
        await(() -> !failed.isEmpty());
        assertEquals("a fetch that cannot connect says so", "G+ Connection Failed", failed.get(0).getMessage());
    }

    /**
     * Native graphics so Bitmap.compress writes real PNG bytes that the plugin can read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void postAnImageOpensTheShareDialog() throws Exception {
        start();
        // A missing path is rejected before any share intent is started.
        assertEquals("Image file does not exist.", call(listener -> plugin.post("Subject", "Look", "/no/such.png", listener)).getMessage());
        File image = new File(activity.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 4×4 ARGB image saved as PNG in the activity's files directory gives the plugin a
            // real file to share.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<RaveException> posted = new ArrayList<RaveException>();
        plugin.post("Subject", "Look", image.getPath(), posted::add);
        IntentForResult share = awaitStarted();
        assertEquals("Look", share.intent.getStringExtra(Intent.EXTRA_TEXT));
        Uri copy = share.intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The share carries a MediaStore copy instead of the private file; once RESULT_OK arrives
        // the listener gets null and the copy shows up among the content resolver's deleted URIs.
        assertTrue(copy.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        shadowOf(activity).receiveResult(share.intent, Activity.RESULT_OK, null);
        await(() -> !posted.isEmpty());
        assertNull(posted.get(0));
        assertTrue("the media store copy is removed",
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getDeletedUris().contains(copy));
    }

    @Test
    public void shareCarriesTheRecipientsAndReportsTheLinkId() throws Exception {
        start();
        List<RaveException> unconnected = new ArrayList<RaveException>();
        // Unconnected, the callback fires synchronously with the error, so the assert needs no
        // await.
        plugin.share(Collections.singletonList("r1"), "Join me", "Play", (requestIds, invitedIds, exception) -> unconnected.add(exception));
        assertEquals("Google+ is not connected", unconnected.get(0).getMessage());
        signIn();
        Plus.visiblePeople.add(Plus.person("r1", "Recipient", null));
        Plus.visiblePeople.add(Plus.person("r2", "Other", null));
        List<List<String>> reported = new ArrayList<List<String>>();
        plugin.share(Collections.singletonList("r1"), "Join me", "Play", (requestIds, invitedIds, exception) -> {
            reported.add(requestIds);
            reported.add(invitedIds);
        });
        IntentForResult share = awaitStarted();
        // Recipients pass through unchanged, and the content URL is the app's Play Store page
        // built from its package name.
        assertEquals(Collections.singletonList("r1"), share.intent.getStringArrayListExtra(PlusShare.EXTRA_RECIPIENT_IDS));
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()),
                share.intent.getParcelableExtra(PlusShare.EXTRA_CONTENT_URL));
        // Content and call-to-action carry the same deep link id; on RESULT_OK it comes back as
        // the only request id, with the recipients as invited ids.
        String linkId = share.intent.getStringExtra(PlusShare.EXTRA_CONTENT_DEEP_LINK_ID);
        assertEquals(linkId, share.intent.getStringExtra(PlusShare.EXTRA_CALL_TO_ACTION_DEEP_LINK_ID));
        shadowOf(activity).receiveResult(share.intent, Activity.RESULT_OK, null);
        await(() -> !reported.isEmpty());
        assertEquals(Arrays.asList(Collections.singletonList(linkId), Collections.singletonList("r1")), reported);
    }

    @Test
    public void shareRequestCodesStayAboveSignInAndAreReusedOnceFree() throws Exception {
        start();
        List<String> outcomes = new ArrayList<String>();
        // Both shares start before either returns, so each needs its own request code.
        for (int i = 0; i < 2; i++) {
            plugin.share(null, "Join me", "Play", (requestIds, invitedIds, exception) ->
                    outcomes.add(requestIds.size() + "/" + invitedIds + "/" + exception));
        }
        // Sorted so the checks do not depend on which share's intent was started first.
        int[] codes = { awaitStarted().requestCode, awaitStarted().requestCode };
        Arrays.sort(codes);
        int first = codes[0];
        int second = codes[1];
        // The codes are consecutive and above the sign-in code, so share and sign-in results
        // cannot be mistaken for each other.
        assertTrue(first > SIGN_IN_CODE);
        assertEquals(first + 1, second);

        // A cancel still calls the listener: no request ids, an empty invited list and no error,
        // which prints as "0/[]/null".
        assertFalse(plugin.onActivityResult(first, Activity.RESULT_CANCELED, null));
        assertEquals("a canceled share reports no ids and no error", Collections.singletonList("0/[]/null"), outcomes);
        // A second result for the freed code reaches no listener, so nothing is added.
        assertFalse(plugin.onActivityResult(first, Activity.RESULT_OK, null));
        assertEquals(1, outcomes.size());

        // The freed code is taken again; the next share skips the one still pending.
        plugin.share(null, "Join me", "Play", (requestIds, invitedIds, exception) -> outcomes.add("third"));
        plugin.share(null, "Join me", "Play", (requestIds, invitedIds, exception) -> outcomes.add("fourth"));
        codes = new int[] { awaitStarted().requestCode, awaitStarted().requestCode };
        Arrays.sort(codes);
        // The freed first code is taken again and second is skipped while it is still pending, so
        // the new pair is {first, second + 1}.
        assertEquals(Arrays.toString(new int[] { first, second + 1 }), Arrays.toString(codes));
        // The pending share for second completes at index 1 with one request id and null invited
        // ids, because that share was given null recipients.
        assertFalse(plugin.onActivityResult(second, Activity.RESULT_OK, null));
        assertEquals("1/null/null", outcomes.get(1));
    }

    @Test
    public void shareInstallIdComesFromTheGamesDeepLinkOnce() throws Exception {
        // Set before start so the plugin reads deep_link_id from the launch intent's query; the
        // first read returns it and clears it, so the second read gives null.
        activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.example/open?deep_link_id=link42")));
        start();
        assertEquals("link42", plugin.getShareInstallId());
        assertNull(plugin.getShareInstallId());
    }

    @Test
    public void readyWhenTheGoogleIdIsTheUsers() throws Exception {
        start();
        signIn();
        // Ready when the connected Google id matches the user's gp_uid, which getCurrentUid then
        // returns.
        assertTrue(readiness());
        assertEquals(serverUser().getString("gp_uid"), plugin.getCurrentUid());
    }

    @Test
    public void tokenCacheKeepsTheGoogleIdOnlyWithItsToken() throws Exception {
        start();
        signIn();
        // Caching the same token keeps the known uid; caching a different one drops it until
        // readiness reads the id from the connected client's current person.
        plugin.cacheToken(plugin.getCurrentToken());
        assertEquals(gplusId, plugin.getCurrentUid());

        Plus.currentPerson = Plus.person("someone-else", "Someone", null);
        plugin.cacheToken("someone-else:1");
        assertNull(plugin.getCurrentUid());
        assertFalse("the id is read again from the connected client and is not the user's", readiness());
        assertEquals("someone-else", plugin.getCurrentUid());

        // A null token clears the uid, makes readiness false, and stores false as the last known
        // readiness.
        plugin.cacheToken(null);
        assertNull(plugin.getCurrentUid());
        assertFalse(readiness());
        assertFalse(plugin.getLastKnownReadiness());
    }
}
