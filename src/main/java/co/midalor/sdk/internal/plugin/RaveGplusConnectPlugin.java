/*
 * Connects the SDK to Google+ through Play services: it signs in and caches an OAuth token, logs
 * out, loads visible people as contacts, and opens share dialogs whose results return through
 * onActivityResult. Sign-in goes from getNewToken through the Play services and GET_ACCOUNTS
 * checks to a lazily built GoogleApiClient. onConnected then fetches the token on a background
 * task and completes the one pending listener held in newTokenListener. A failed connect is
 * resolved with OUR_REQUEST_CODE, and the share paths park listeners in shareListeners under
 * request codes drawn from a shared counter. The Google+ user id and the share deep-link id live
 * in shared preferences.
 */
package co.midalor.sdk.internal.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.connect.RaveConnectPluginBase;
import co.midalor.sdk.connect.RaveConnectPluginProxyActivity;
import co.midalor.sdk.connect.RaveConnectPluginShareRequestsListener;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.IOperationManager;
import co.midalor.sdk.internal.RavePermissionManager;
import co.midalor.sdk.internal.core.RaveContactImpl;
import co.midalor.sdk.internal.net.GGServiceManager;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsSource;
import co.midalor.util.logger.RaveLog;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google+ connect plugin: login, contacts and sharing.
 */
public class RaveGplusConnectPlugin extends RaveConnectPluginBase implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, PlusClient.OnAccessRevokedListener {

    /**
     * Key under which the base class caches this plugin's token; initialize also hands it to the
     * storage migration.
     */
    public final static String TOKEN_KEY = "Gplus";
    private static final String TAG = "RaveGplusConnectPlugin";
    private static final String DISPLAY_NAME = "Google+";
    /**
     * Each scope is added to the client builder, and the list is also joined with spaces after
     * "oauth2:" to form the single scope string passed to GoogleAuthUtil.getToken.
     */
    private static final String[] SCOPES = new String[] {
            "https://www.googleapis.com/auth/plus.login",
            "https://www.googleapis.com/auth/userinfo.email"
    };
    public final static String TYPE = DISPLAY_NAME;
    /**
     * Used both for connection resolution and for user-recoverable auth intents. Share request
     * codes start at 49405 and only grow or return to a code already issued, so they stay above
     * this value.
     */
    private static final int OUR_REQUEST_CODE = 49404;

    private boolean isRegistering = false;

    /**
     * Name of the private preferences file that holds the share deep-link id; the user id is kept
     * in the default preferences instead.
     */
    private static final String SHARED_PREF_DEEP_LINK = "co.midalor.login.GplusLoginProvider.DeepLinkId";
    private static final String SHARED_PREF_KEY_GUID = "co.midalor.login.GplusLoginProvider.guid";
    private static final String SHARED_PREF_DEEP_LINK_KEY = "DeepLinkId";

    // RequestCode must be different for every request.
    private static int nextRequestCode = 49405;

    /**
     * True only while a sign-in started by getNewToken is pending, so only that flow makes
     * onConnectionFailed launch a resolution screen; onConnected clears it.
     */
    private boolean mResolveOnFail = false;
    private GoogleApiClient client;
    /**
     * Last connection failure. The next sign-in resolves it directly instead of connecting again;
     * any activity result and a failure without a resolution clear it.
     */
    private ConnectionResult mConnectionResult;
    /**
     * The single pending sign-in listener. Every path that reports to it sets it back to null so
     * it fires once, and a new getNewToken replaces one that is still pending.
     */
    private RaveCompletionListener newTokenListener;
    private Context context;
    /**
     * Pending share results keyed by the request code written as a decimal string; every access
     * synchronizes on the map itself.
     */
    private HashMap<String, RaveConnectPluginShareRequestsListener> shareListeners;
    //Determines if the Google Play Services are unavailable
    private boolean isPlayServicesUnavailable;

    public RaveGplusConnectPlugin() {
        super();

        isRegistering = false;
        shareListeners = new HashMap<String, RaveConnectPluginShareRequestsListener>();
    }

    @Override
    public void initialize(final Context ctx) {
        super.initialize(ctx);
        // Kept for the Play services and permission checks, shared preferences and the content
        // resolver, so initialize must run before any of those methods.
        this.context = ctx;

        migrateV2TokenStorage(TOKEN_KEY);
    }

    @Override
    public String getDisplayName() {
        return DISPLAY_NAME;
    }

    /**
     * Google+ client callback.
     */
    @Override
    public void onAccessRevoked(ConnectionResult connectionResult) {
        // A revoked grant reconnects the client and drops the cached token, and dropping a cached
        // token also clears the stored user id.
        RaveLog.v(TAG, "onAccessRevoked");
        client.disconnect();
        client.connect();
        cacheToken(null);
    }

    /**
     * Google+ client callback.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        RaveLog.v(TAG, "ConnectionFailed " + result.toString());

        // Without mResolveOnFail, background connects such as the one from fetchExternalContacts
        // never open a resolution screen; a pending sign-in is failed instead.
        if (result.hasResolution() && mResolveOnFail) {
            RaveLog.i(TAG, "Requires resolution");

            // If the error has a resolution, start a Google Play services
            // activity to resolve it.

            try {
                // onActivityResult treats OUR_REQUEST_CODE as the answer to this resolution and
                // reconnects on RESULT_OK or reports cancel or error otherwise.
                result.startResolutionForResult(new RaveConnectPluginProxyActivity(this, MidaLor.getManager().getCurrentActivity()), OUR_REQUEST_CODE);
            } catch (IntentSender.SendIntentException e) {
                // If the resolution intent cannot be sent, connect again; mResolveOnFail is still
                // true, so a new failure retries the resolution.
                client.connect();
            }
        } else if (newTokenListener != null) {
            // A failure that is not resolved now ends the waiting sign-in.
            callSafely(TAG, newTokenListener, new RaveException("Error Connecting to Google+"));
            newTokenListener = null;
        }

        // Stored on every path, so a later getNewToken on a disconnected client goes through
        // startResolution instead of a plain connect.
        mConnectionResult = result;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        RaveLog.v(TAG, "Connected. Yay!");
        // Once connected, later failures in this session no longer open resolution screens until a
        // new sign-in sets the flag again.
        mResolveOnFail = false;
        // Needs a current activity; the application context is what the background token request
        // uses.
        final Context appContext = MidaLor.getManager().getCurrentActivity().getApplicationContext();

        final Person currentPerson = Plus.PeopleApi.getCurrentPerson(client);
        if (currentPerson == null) {
            RaveLog.e(TAG, "Current Person is null!  Cannot get GUID!");
        } else {
            // The id is stored before the token request so it is available right away; caching a
            // changed token clears it, which is why the completion stores it again.
            onGplusUserIdRetrieved(currentPerson.getId());
        }

        // The completion runs on the AsyncTask's background thread, and it hands each outcome to
        // newTokenListener at most once.
        initGplusAuth(appContext, new RaveCompletionListener() {

            @Override
            public void onComplete(RaveException e) {
                if(e != null) {
                    if (newTokenListener != null) {
                        callSafely(TAG, newTokenListener, e);
                        newTokenListener = null;
                    }
                } else {
                    // Caching a new token dropped the id stored above, so it is stored again.
                    if (currentPerson != null) {
                        onGplusUserIdRetrieved(currentPerson.getId());
                    }
                    if (newTokenListener != null) {
                        callSafely(TAG, newTokenListener, null);
                        newTokenListener = null;
                    }
                }
            }
        });
    }

    /**
     * GoogleAuthUtil.getToken blocks, so it runs in an AsyncTask. The client must already be
     * connected because the account name comes from it.
     */
    private void initGplusAuth(final Context context, final RaveCompletionListener listener) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                String scope = "oauth2:" + TextUtils.join(" ", SCOPES);
                String token;
                try {
                    token = GoogleAuthUtil.getToken(context, Plus.AccountApi.getAccountName(client), scope);
                    // The token is cached before the listener runs, so by the time the sign-in
                    // completes, getCurrentToken already returns it.
                    cacheToken(token);
                    listener.onComplete(null);
                } catch (UserRecoverableAuthException e) {
                    RaveLog.i(TAG, "Auth requires user intervention");
                    // The listener is not called here. The consent screen returns under
                    // OUR_REQUEST_CODE, and RESULT_OK reconnects, which leads through onConnected
                    // to this token request again.
                    RaveGplusConnectPlugin.this.startActivityForResult(e.getIntent(), OUR_REQUEST_CODE);
                } catch (IOException e) {
                    RaveLog.e(TAG, "IOException getting G+ Token", e);
                    listener.onComplete(new RaveException(e));
                } catch (GoogleAuthException e) {
                    RaveLog.e(TAG, "GoogleAuthException getting G+ Token", e);
                    listener.onComplete(new RaveException(e));
                }
                return null;
            }
        };
        task.execute();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        RaveLog.v(TAG, "Connection Suspended. Bye!");
    }

    @Override
    public void getNewToken(final RaveCompletionListener listener) {

        // Any status other than SUCCESS fails the sign-in and marks the service unavailable, a
        // stricter test than the one in onStart.
        if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            isPlayServicesUnavailable = true;
            callSafely(TAG, listener, new RavePluginConfigurationException("Google Play services are unavailable or out of date. Please install or update and try again."));
        } else {
            isPlayServicesUnavailable = false;
            if(!RavePermissionManager.checkPermission(context, android.Manifest.permission.GET_ACCOUNTS)) {
                // The permission is requested from the current activity with a user-facing
                // rationale, and the sign-in continues or is canceled in the callback.
                RavePermissionManager.requestPermission(MidaLor.getManager().getCurrentActivity(), android.Manifest.permission.GET_ACCOUNTS, "Google+ requires access to your basic Google account info to sign-in. This permission will be called Contacts.", new RavePermissionManager.PermissionRequestCallback() {
                    @Override
                    public void onRequestCompleted(String[] permissions, int[] grantResults) {
                        // Only one permission was requested, so the first entry holds its result.
                        if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            doGetNewTokenAfterPermissionCheck(listener);
                        } else {
                            callSafely(TAG, listener, new RaveCanceledException("Permission denied"));
                        }
                    }
                });
            } else {
                doGetNewTokenAfterPermissionCheck(listener);
            }
        }
    }

    private void doGetNewTokenAfterPermissionCheck(final RaveCompletionListener listener) {

        // Builds the client with this plugin's callbacks only when none exists; an existing client
        // keeps whatever callbacks it was built with.
        initClient(this, this); //Just in case

        RaveLog.v(TAG, "Tapped sign in");
        // When disconnected, the listener is parked for onConnected or the failure paths, and a
        // remembered failure is resolved instead of connecting again.
        if (!client.isConnected()) {
            RaveLog.i(TAG, "Attempting to connect");
            mResolveOnFail = true;
            newTokenListener = listener;
            if (mConnectionResult != null) {
                startResolution();
            } else {
                client.connect();
            }
        } else {
            RaveLog.i(TAG, "Attemping Gplus Auth");
            // Already connected: calling onConnected directly skips the connect and requests a
            // fresh token for the same account.
            newTokenListener = listener;
            //Just re-up the token
            onConnected(null);
        }
    }

    /**
     * The client is created once and reused. Its callbacks are fixed at build time, which is why
     * logOut discards an unconnected client before building one with logout callbacks.
     */
    private void initClient(GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        if(client == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(new RaveConnectPluginProxyActivity(this, MidaLor.getManager().getCurrentActivity()), connectionCallbacks, connectionFailedListener);
            for (String scope : SCOPES) {
                builder.addScope(new Scope(scope));
            }
            builder.addApi(Plus.API);
            client = builder.build();
        }
    }

    @Override
    public void logOut() {
        // The stored id and cached token are cleared first, so local state is reset even if the
        // client calls below throw.
        onGplusUserIdRetrieved(null);
        cacheToken(null);

        GGServiceManager.getInstance().removeScheduledAction(-101);

        // Every Google+ step is inside one catch, so a failure there is only logged and
        // super.logOut still runs.
        try{
            // A client that is not connected was built with this plugin's sign-in callbacks, so it
            // is dropped and rebuilt with these logout-only callbacks before it connects.
            if (client != null && !client.isConnected()) {
                client = null;
            }
            this.initClient(new GoogleApiClient.ConnectionCallbacks() {

                @Override
                public void onConnected(Bundle arg0) {
                    RaveLog.d(TAG, "Connected (for logout)");
                    disconnectGplus();
                }

                @Override
                public void onConnectionSuspended(int arg0) {
                    RaveLog.d(TAG, "Connection suspended (for logout)");
                    // Dropping the client makes the next sign-in build a new one with the plugin's
                    // own callbacks.
                    client = null;
                }
            }, new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult arg0) {
                    RaveLog.d(TAG, "Connection failed (for logout)");
                    client = null;
                }
            });

            if(client != null) {
                if(client.isConnected()) {
                    // A connected client can be disconnected at once; otherwise connect, and the
                    // logout callbacks finish the disconnect in onConnected.
                    disconnectGplus();
                } else {
                    client.connect();
                }
            }
        } catch(Throwable e) {
            RaveLog.w(TAG, "Error logging out of G+", e);
        }
        super.logOut();
    }

    /**
     * clearDefaultAccount is called on the client first, and the client is then dropped so the
     * next sign-in builds a fresh one with this plugin's callbacks.
     */
    private void disconnectGplus() {
        RaveLog.d(TAG, "disconnecting Gplus");
        Plus.AccountApi.clearDefaultAccount(client);
        if(client.isConnected()){
            client.disconnect();
        }
        client = null;
    }

    @Override
    public void onStart(Activity activity) {

        // The deep link is read from the current activity's intent but saved through the activity
        // passed in, and getShareInstallId later reads it back once.
        String deepLinkId = PlusShare.getDeepLinkId(MidaLor.getManager().getCurrentActivity().getIntent());

        if(deepLinkId != null) {
            Log.i(TAG, "Deep link id: " + deepLinkId);
            saveDeepLinkId(activity, deepLinkId);
        }

        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

        // Only disabled, invalid or missing services mark the plugin unavailable here; other
        // statuses such as an update being required leave it available until getNewToken checks.
        if(ConnectionResult.SERVICE_DISABLED == status
                || ConnectionResult.SERVICE_INVALID == status
                || ConnectionResult.SERVICE_MISSING == status) {
            isPlayServicesUnavailable = true;
        } else {
            isPlayServicesUnavailable = false;
        }
    }

    @Override
    public void onStop() {

    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent activityResultIntent) {

        // Stays true for OUR_REQUEST_CODE; every other code, matched or not, returns false.
        boolean result = true;

        RaveLog.v(TAG, "ActivityResult: "+requestCode);

        // Any activity result forgets the remembered failure, so the next sign-in starts with a
        // plain connect.
        mConnectionResult = null;
        if (requestCode == OUR_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            // If we have a successful result, we will want to be able to
            // resolve any further errors, so turn on resolution with our
            // flag.

            mResolveOnFail = true;
            // If we have a successful result, lets call connect() again. If
            // there are any more errors to resolve we'll get our
            // onConnectionFailed, but if not, we'll get onConnected.
            client.connect();
        } else if (requestCode == OUR_REQUEST_CODE && resultCode != Activity.RESULT_OK) {

            // The sign-in resolution did not succeed; report it to the waiting listener.
            if(resultCode == Activity.RESULT_CANCELED){
                if (newTokenListener != null) {
                    callSafely(TAG, newTokenListener, new RaveCanceledException("Canceled"));
                    newTokenListener = null;
                }
            } else {
                if (newTokenListener != null) {
                    callSafely(TAG, newTokenListener, new RaveException("Error Connecting to Google+"));
                    newTokenListener = null;
                }
            }

        } else {

            //Here's where we catch the results from the share action.
            synchronized (shareListeners) {

                String reqCodeString = String.valueOf(requestCode);
                // Codes not in the map are ignored, so results for requests this plugin did not
                // start never reach a share listener.
                if(shareListeners.containsKey(reqCodeString)) {
                    RaveConnectPluginShareRequestsListener listener = shareListeners.remove(reqCodeString);
                    // A returned code becomes the next one tried. For example, with 49405 and
                    // 49406 pending, a result for 49405 makes the next share reuse 49405.
                    nextRequestCode = requestCode;
                    if (resultCode == Activity.RESULT_OK) {
                        listener.onComplete(null, null, null);
                    } else {
                        listener.onComplete(null, null, new RaveException("Gplus Error - " + resultCode));
                    }

                }
                result = false;
            }
        }

        return result;
    }

    /**
     * Precondition: mConnectionResult is not null, which is why doGetNewTokenAfterPermissionCheck
     * calls this only after checking it.
     */
    private void startResolution() {
        RaveLog.i(TAG, "Starting connection resolution");
        if (mConnectionResult.hasResolution()) {
            try {
                mConnectionResult.startResolutionForResult(new RaveConnectPluginProxyActivity(this, MidaLor.getManager().getCurrentActivity()), OUR_REQUEST_CODE);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                client.disconnect();
                client.connect();
                if (newTokenListener != null) {
                    callSafely(TAG, newTokenListener, new RaveException(e));
                    newTokenListener = null;
                }
            }
        } else {
            // A failure with no resolution is forgotten so the next sign-in tries a plain connect
            // again.
            mConnectionResult = null;
            if (newTokenListener != null) {
                callSafely(TAG, newTokenListener, new RaveException("Unable to login to Google+"));
                newTokenListener = null;
            }
        }
    }

    @Override
    public String getKeyName() {
        return DISPLAY_NAME;
    }

    @Override
    public void syncFriends(final RaveCompletionListener listener) {
        // Friends can be synced only after a token has been cached by a sign-in.
        if (getCurrentToken() == null) {
            callSafely(TAG, listener, new RaveException("No token available"));
            return;
        }
        // The callback is set before postContacts so the result of that request reaches it, and a
        // successful sync records the sync date before the listener runs.
        MidaLor.getManager().getMeManager().setOperationCallback(new IOperationManager.IOperationCallback() {
            @Override
            public void publishResult(int operationId, Object resultObj) {
                saveLastFriendsSyncDate();
                RaveLog.i(TAG, "Added G+ Friends");
                callSafely(TAG, listener, null);
            }

            @Override
            public void error(final int errorType, final String errorDescription) {
                RaveLog.e(TAG, "Error adding G+ Friends");
                callSafely(TAG, listener, RaveException.exception(errorType, errorDescription));
            }
        });
        // The contacts source is given as GPLUS with both other arguments null.
        MidaLor.getManager().getMeManager().postContacts(ContactsSource.GPLUS, null, null);
    }

    /**
     * Writes to the default preferences with a blocking commit; passing null removes the stored
     * id.
     */
    private void onGplusUserIdRetrieved(String id) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(SHARED_PREF_KEY_GUID, id).commit();
    }

    private String getCachedGplusUserId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(SHARED_PREF_KEY_GUID, null);
    }

    @Override
    public void fetchExternalContacts(final RaveContactsManager.RaveContactsListener listener) {
        //If client isn't initialized yet.
        initClient(this, this);

        // A disconnected client gets one-shot callbacks that report this fetch and then remove
        // themselves.
        if(!client.isConnected()) {
            // This is a one-shot callback: it unregisters itself on its first event, a failed
            // connect included, so repeated contact fetches do not stack listeners.
            class OneShotCallbacks implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

                @Override
                public void onConnectionSuspended(int cause) {
                    unregister();
                    callSafely(TAG, listener, null, new RaveException("G+ Connection Failed"));
                }

                @Override
                public void onConnected(Bundle connectionHint) {
                    unregister();
                    loadPeople(listener);
                }

                @Override
                public void onConnectionFailed(ConnectionResult result) {
                    unregister();
                    callSafely(TAG, listener, null, new RaveException("G+ Connection Failed"));
                }

                /**
                 * Removing both registrations after the first event keeps repeated fetches from
                 * piling up callbacks on the shared client.
                 */
                private void unregister() {
                    client.unregisterConnectionCallbacks(this);
                    client.unregisterConnectionFailedListener(this);
                }
            }
            OneShotCallbacks callbacks = new OneShotCallbacks();
            client.registerConnectionCallbacks(callbacks);
            client.registerConnectionFailedListener(callbacks);

            client.connect();
        } else {
            loadPeople(listener);
        }
    }

    private void loadPeople(final RaveContactsManager.RaveContactsListener listener) {
        try {
            // No page token is passed, so only the first page of visible people is requested.
            Plus.PeopleApi.loadVisible(client, null).setResultCallback(new ResultCallback<People.LoadPeopleResult>() {

                @Override
                public void onResult(People.LoadPeopleResult result) {
                    if(result.getStatus().isSuccess()) {

                        ArrayList<RaveContact> contacts = new ArrayList<RaveContact>();

                        PersonBuffer pb = result.getPersonBuffer();

                        for(int i = 0; i < pb.getCount(); i++) {
                            Person person = pb.get(i);
                            // Sometimes imageUrl is not provided on some G+ users' accounts
                            String imageURL = null;
                            // A null image leaves the contact's image URL null.
                            if(person.getImage() != null) {
                                imageURL = person.getImage().getUrl();
                            }

                            RaveContact contact = new RaveContactImpl(getKeyName(), person.getId(), person.getDisplayName(), imageURL);
                            contacts.add(contact);
                        }
                        // Each contact copies its fields from the Person before the buffer is
                        // closed, so the list stays usable afterwards.
                        pb.close();
                        callSafely(TAG, listener, contacts, null);
                    } else {
                        callSafely(TAG, listener, null, new RaveException(result.getStatus().toString()));
                    }
                }
            });
        } catch (final Exception e) {
            // Catches exceptions thrown while issuing the request, such as a client that is not
            // connected, and reports them through the listener.
            callSafely(TAG, listener, null, new RaveException(e));
        }
    }

    @Override
    public boolean supportsExternalContacts() {
        return true;
    }

    @Override
    public boolean supportsShare() {
        return true;
    }


    @Override
    public void post(String subject, String message, String attachmentImage, final RaveCompletionListener listener) {

        // The image is copied into the media store to obtain a content URI that the share intent
        // can stream; the entry is deleted when the share result arrives.
        final Uri fileUri;
        try {
            final File image = new File(attachmentImage);
            // A missing file is reported to the listener right away, before any folder or
            // media-store entry is created.
            if (!image.exists()) {
                listener.onComplete(new RaveException("Image file does not exist."));
                return;
            }
            final File cameraFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera");
            if (!cameraFolder.exists()) {
                cameraFolder.mkdirs();
            }

            // A null URI means the media store did not accept the image, so the post ends with an
            // error before any dialog opens.
            final String fileUriString = MediaStore.Images.Media.insertImage(this.context.getContentResolver(), attachmentImage, null, null);
            if (fileUriString == null) {
                listener.onComplete(new RaveException("There was an error preparing the image"));
                return;
            }

            fileUri = Uri.parse(fileUriString);
        } catch (final Exception e) {
            // Covers anything thrown while preparing the image, including a null path, which makes
            // the File constructor throw.
            listener.onComplete(new RaveException("Image file not found or invalid."));
            return;
        }


        PlusShare.Builder b = new PlusShare.Builder(MidaLor.getManager().getCurrentActivity())
                .setText(message)
                .setType("text/plain")
                .setStream(fileUri);

        Intent shareIntent = b.getIntent();

        //Setup a listener to catch the response from this shared dialog.
        //The rest of this code is used to ensure we don't respond to requests we didn't initiate.
        int requestCode = nextRequestCode;
        // Probing starts at nextRequestCode and steps past codes in use. For example, with 49405
        // taken and 49406 free, this request gets 49406 and the counter stays at 49406.
        synchronized (shareListeners) {

            while(shareListeners.get(Integer.toString(requestCode)) != null) {
                nextRequestCode++;
                requestCode = nextRequestCode;
            }
            shareListeners.put(Integer.toString(requestCode), new RaveConnectPluginShareRequestsListener() {

                @Override
                public void onComplete(List<String> requestIds,
                        List<String> invitedIds, RaveException exception) {
                    listener.onComplete(exception);
                    // The listener is told first, and then the temporary media-store copy is
                    // removed whether the share succeeded or not.
                    context.getContentResolver().delete(fileUri, null, null);
                }
            });
        }

        // Call the share intent.
        this.startActivityForResult(shareIntent, requestCode);
    }

    @Override
    public void share(final List<String> selectedIds, String subject, String message, final RaveConnectPluginShareRequestsListener listener) {

        //Use a unique linkId as a sort of request id. It does nothing but respond with success or failure.
        SecureRandom random = new SecureRandom();
        // 64 random bits written in hex, at most 16 characters, serve as a request id for this
        // share.
        final String linkId = new BigInteger(64, random).toString(16);

        // A RaveSettings value overrides the link target; otherwise it is the Play Store page for
        // this app's package.
        String contentURL = RaveSettings.get("RaveGplusShareContentURL");
        if(contentURL == null) {
            contentURL = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        }
        Uri contentURI = Uri.parse(contentURL);

       // The same linkId goes on both the call-to-action and the content deep link, so a recipient
       // who opens it brings it back through onStart and getShareInstallId.
       final PlusShare.Builder b = new PlusShare.Builder(MidaLor.getManager().getCurrentActivity())
                .setText(subject)
                .setType("text/plain")
                .addCallToAction("INSTALL_APP", contentURI, linkId)
                .setContentUrl(contentURI).setContentDeepLinkId(linkId);

        // On success the caller receives the linkId as the only request id and the selected ids as
        // the invited ids.
        final RaveConnectPluginShareRequestsListener proxyListener = new RaveConnectPluginShareRequestsListener() {

           @Override
           public void onComplete(List<String> requestIds, List<String> invitedIds, RaveException exception) {

              if (exception == null) {
                  List<String> theIds = new ArrayList<String>();
                  theIds.add(linkId);

                  // pass the linkId as the requestId because we use it
                  // to catch the share deep link.
                  listener.onComplete(theIds, selectedIds, exception);
              } else {
                 listener.onComplete(new ArrayList<String>(), new ArrayList<String>(), null);
              }
           }
       };


       // Named recipients must first be loaded as Person objects because the builder takes people,
       // not ids.
       if(selectedIds != null && selectedIds.size() > 0) {
           // The recipient lookup needs the client connected by an earlier sign-in or contact
           // fetch; without it the share reports an error.
           if (client == null || !client.isConnected()) {
               listener.onComplete(null, null, new RaveException("Google+ is not connected"));
               return;
           }
           Plus.PeopleApi.load(client, selectedIds).setResultCallback(new ResultCallback<People.LoadPeopleResult>() {

               @Override
               public void onResult(People.LoadPeopleResult people) {

                   com.google.android.gms.common.api.Status result = people.getStatus();
                   if(result.isSuccess()) {


                       final PersonBuffer personBuffer = people.getPersonBuffer();
                       List<Person> peopleList = new ArrayList<Person>();
                       for(int i = 0; i < personBuffer.getCount(); i++) {
                           final Person person = personBuffer.get(i);
                           peopleList.add(person);
                       }
                       // The people were collected from the buffer before it is closed here and
                       // before setRecipients uses them.
                       personBuffer.close();

                       b.setRecipients(peopleList);
                       Intent shareIntent = b.getIntent();

                       // Set up a listener to catch the response from this shared dialog.
                       // The rest of this code is used to ensure we don't respond to requests we didn't initiate.
                       int requestCode = nextRequestCode;
                       // The same request-code probing as in post, done on the result-callback
                       // path before the dialog opens.
                       synchronized (shareListeners) {

                           while(shareListeners.get(Integer.toString(requestCode)) != null) {
                               nextRequestCode++;
                               requestCode = nextRequestCode;
                           }
                           shareListeners.put(Integer.toString(requestCode), proxyListener);
                       }

                       // Call the share intent.
                       RaveGplusConnectPlugin.this.startActivityForResult(shareIntent, requestCode);
                   } else {
                       listener.onComplete(null, null, new RaveException("Google Plus Error - " + result.getStatusCode()));
                   }
               }
           });
       } else {

           // With no recipients, the dialog opens directly and the user picks the audience in it.
           Intent shareIntent = b.getIntent();

           // Set up a listener to catch the response from this shared dialog.
           // The rest of this code is used to ensure we don't respond to requests we didn't initiate.
           int requestCode = nextRequestCode;
           synchronized (shareListeners) {

               while(shareListeners.get(Integer.toString(requestCode)) != null) {
                   nextRequestCode++;
                   requestCode = nextRequestCode;
               }
               shareListeners.put(Integer.toString(requestCode), proxyListener);
           }

           // Call the share intent.
           RaveGplusConnectPlugin.this.startActivityForResult(shareIntent, requestCode);
       }
    }


    /**
     * Read-once: a stored deep-link id is returned and cleared, so a second call returns null
     * until onStart saves a new one.
     */
    @Override
    public String getShareInstallId() {

        String shareInstallId = getDeepLinkId(MidaLor.getManager().getCurrentActivity());

        if(shareInstallId != null) {
            clearShareInstallId();
        }

        return shareInstallId;
    }

    /**
     * Re-reads the stored id and writes only when one is present, which avoids a needless commit.
     */
    private void clearShareInstallId() {
        Activity activity = MidaLor.getManager().getCurrentActivity();
        String externalId = getDeepLinkId(activity);

        if(externalId != null) {
            saveDeepLinkId(activity, null);
        }
    }

    /**
     * A null id removes the entry, and the commit blocks until it is written.
     */
    private void saveDeepLinkId(Activity activity, String requestId) {
        activity.getSharedPreferences(SHARED_PREF_DEEP_LINK, Context.MODE_PRIVATE).edit().putString(SHARED_PREF_DEEP_LINK_KEY, requestId).commit();
    }

    private String getDeepLinkId(Activity activity) {
        return activity.getSharedPreferences(SHARED_PREF_DEEP_LINK, Context.MODE_PRIVATE).getString(SHARED_PREF_DEEP_LINK_KEY, null);
    }

    /**
     * Clears the stored user id when a cached token is removed or replaced. For example, "a" to
     * "b" or "a" to null clears it, while null to "a" or "a" to "a" keeps it.
     */
    public void cacheToken(final String token) {
        String lastToken = getCurrentToken(RaveConnectPlugin.RaveTokenType.ACCESS);
        if ((token == null && lastToken != null) || (lastToken != null && !lastToken.equals(token))) {
            onGplusUserIdRetrieved(null);
        }
        cacheToken(TOKEN_KEY, token);
    }

    @Override
    public String getCurrentToken(final RaveConnectPlugin.RaveTokenType type) {
        // The token type is ignored; every type returns the single token cached under TOKEN_KEY.
        return getCachedToken(RaveGplusConnectPlugin.TOKEN_KEY);
    }

    @Override
    public boolean isServiceAvailable(){
        return (!isPlayServicesUnavailable);
    }

    @Override
    public String getConnectedId(final RaveUser user) {
        return user.getGooglePlusId();
    }

    @Override
    public Map<String, ?> getRaveAuthDictionary() {
        // The only entry is "token", holding the cached token.
        Map<String, String> authDict = new HashMap<String, String>();
        authDict.put("token", getCurrentToken());
        return authDict;
    }

    @Override
    public String getRaveAuthKey() {
        return "gplus";
    }

    @Override
    public RaveConnectPlugin.ConnectState mapConnectResponse(JSONObject data) throws JSONException {
        // getJSONObject and getBoolean throw when "gplus", "user" or "connected" are missing,
        // while a missing "gp_uid" becomes an empty string.
        RaveConnectPlugin.ConnectState cs = new RaveConnectPlugin.ConnectState();
        cs.isConnected = data.getJSONObject("gplus").getBoolean("connected");
        cs.userId = data.getJSONObject("user").optString("gp_uid");
        return cs;
    }


    @Override
    protected void checkTokenUidMatchesRaveId(final RaveConnectPluginBase.UIDMatchListener listener) {
        // Three cases: no stored id but a user, both present, or no user.
        String gpUid = getCachedGplusUserId();
        final RaveUser user = MidaLor.getCurrentUser();

        if (gpUid == null && user != null) {

            // This may only build an unconnected client, in which case no connection is attempted
            // and the check reports an invalid token.
            initClient(this, this);

            if(client != null && client.isConnected()) {
                final Person currentPerson = Plus.PeopleApi.getCurrentPerson(client);
                if ((currentPerson != null)) {
                    gpUid = currentPerson.getId();
                    // The id read from the connected client is stored so later checks use the
                    // second case without the client.
                    onGplusUserIdRetrieved(gpUid);
                    listener.onCompletion(gpUid.equals(user.getGooglePlusId()), null);
                } else {
                    listener.onCompletion(false, new RaveException("Invalid Google+ Token"));
                }
            } else {
                listener.onCompletion(false, new RaveException("Invalid Google+ Token"));
            }
        } else if (user != null && gpUid != null) {

            // A match means the stored Google+ id equals the one on the current SDK user.
            listener.onCompletion(gpUid.equals(user.getGooglePlusId()), null);
        } else {
            listener.onCompletion(false, new RaveException("No GooglePlusUID or no user available to check"));
        }
    }

    /**
     * Returns the stored id, which is null after logout or after a cached token changes until
     * onConnected stores it again.
     */
    @Override
    public String getCurrentUid() {
        return getCachedGplusUserId();
    }
}
