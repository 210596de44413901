package co.midalor.sdk.connect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.IOperationManager;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.sdk.internal.core.RaveCoreSupport;
import co.midalor.sdk.internal.core.auth.RavePluginPersistenceManager;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsSource;
import co.midalor.util.logger.RaveLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common part of the connect plugins: token storage (kept per plugin key name in the plugin
 * persistence manager), readiness, activity results routed back to the plugin and safe listener
 * calls. Subclasses supply the provider-specific parts.
 */
public abstract class RaveConnectPluginBase implements RaveConnectPlugin {

    /**
     * Result of checking that the cached token belongs to the current Rave user.
     */
    public interface UIDMatchListener {
        /**
         * In the base check, a non-null exception always comes with matches false, because there
         * was no uid or no user to compare.
         */
        void onCompletion(boolean matches, RaveException exception);
    }

    private static final String TAG = "RaveConnectPluginBase";
    private static final String LAST_FRIENDS_SYNC_DATE = "LastFriendsSyncDate";

    private Context context;
    /**
     * False until a readiness check matches; logOut and a check without a token reset it.
     */
    private boolean lastKnownReadiness = false;

    public RaveConnectPluginBase() {
    }

    @Override
    public void initialize(final Context ctx) {
        this.context = ctx;
    }

    /**
     * Forgets the readiness of this plugin. Subclasses clear their own tokens.
     */
    @Override
    public void logOut() {
        lastKnownReadiness = false;
    }

    @Override
    public boolean getLastKnownReadiness() {
        return lastKnownReadiness;
    }

    /**
     * Ready means a token is cached and its account is the current Rave user's. The result is
     * kept for getLastKnownReadiness before the listener is called.
     */
    @Override
    public void checkReadiness(final RaveAuthenticationManager.RaveReadinessListener listener) {
        // No cached token means not ready, without looking at the uid or the user.
        if (getCurrentToken() == null) {
            lastKnownReadiness = false;
            notifyReadiness(listener, false, null);
            return;
        }
        checkTokenUidMatchesRaveId(new UIDMatchListener() {
            @Override
            public void onCompletion(boolean matches, RaveException exception) {
                // Set before the listener runs, so getLastKnownReadiness inside the listener
                // already gives this result.
                lastKnownReadiness = matches;
                notifyReadiness(listener, matches, exception);
            }
        });
    }

    private void notifyReadiness(RaveAuthenticationManager.RaveReadinessListener listener, boolean isReady, RaveException exception) {
        if (listener != null) {
            try {
                listener.onComplete(isReady, exception);
            } catch (Throwable t) {
                RaveLog.e(TAG, "Error calling onComplete for listener " + listener.getClass().getName(), t);
            }
        }
    }

    @Override
    public String getCurrentToken() {
        return getCurrentToken(RaveConnectPlugin.RaveTokenType.ACCESS);
    }

    @Override
    public String getThirdPartySource() {
        return null;
    }

    /**
     * Tells whether the cached token's account is the one linked to the current Rave user: its
     * getCurrentUid is the user's getConnectedId.
     */
    protected void checkTokenUidMatchesRaveId(UIDMatchListener listener) {
        String uid = getCurrentUid();
        RaveUser user = MidaLor.getCurrentUser();
        // Without both a user and a uid there is nothing to compare, so the result is not
        // matching, with an exception.
        if (user != null && uid != null) {
            // uid is non-null here, so a null connected id gives false rather than throwing.
            listener.onCompletion(uid.equals(getConnectedId(user)), null);
        } else {
            listener.onCompletion(false, new RaveException("No " + getKeyName() + " user id or no user available to check"));
        }
    }

    private RavePluginPersistenceManager getPersistence() {
        // Requires the core implementation of the authentication manager; any other type throws
        // ClassCastException.
        return ((RaveCoreAuthentication) MidaLor.authenticationManager).getPluginPersistenceManager();
    }

    /**
     * Moves a token kept in the older format (a plain entry of the default shared preferences
     * named by tokenKey) into the plugin persistence, unless a token is already stored there.
     */
    protected void migrateV2TokenStorage(final String tokenKey) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The old entry is removed below, so every call after the first does nothing.
        if (prefs.contains(tokenKey)) {
            String oldToken = prefs.getString(tokenKey, null);
            // A token already in the plugin persistence wins over the old one.
            if (oldToken != null && getCachedToken(tokenKey) == null) {
                cacheToken(tokenKey, oldToken);
            }
            // Removed even when not copied, so the old entry is handled once; commit writes before
            // returning.
            prefs.edit().remove(tokenKey).commit();
        }
    }

    /**
     * Stores the token under this plugin's key name; a null token clears it.
     */
    protected void cacheToken(final String tokenKey, final String token) {
        // Tokens are kept per key name, so two plugins can use the same tokenKey without
        // overwriting each other.
        getPersistence().putToken(getKeyName(), tokenKey, token);
    }

    protected String getCachedToken(final String tokenKey) {
        return getPersistence().getToken(getKeyName(), tokenKey);
    }

    /**
     * Records the time of the last successful friends sync of this plugin.
     */
    protected void saveLastFriendsSyncDate() {
        // Kept next to the tokens, as the decimal text of the current time in milliseconds.
        getPersistence().putToken(getKeyName(), LAST_FRIENDS_SYNC_DATE, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Posts the contacts of a friend sync; on success the sync is recorded. The listener gets the
     * outcome.
     */
    protected void postContacts(ContactsSource source, List<String> emails, List<String> ids, final RaveCompletionListener listener) {
        // The callback is set before the request starts, so the result has a callback to reach.
        MidaLor.getManager().getMeManager().setOperationCallback(new IOperationManager.IOperationCallback() {
            @Override
            public void publishResult(int operationId, Object resultObj) {
                // Only a successful post records the sync time.
                saveLastFriendsSyncDate();
                RaveLog.i(TAG, "Added " + getKeyName() + " friends");
                callSafely(TAG, listener, null);
            }

            @Override
            public void error(final int errorType, final String errorDescription) {
                RaveLog.e(TAG, "Error adding " + getKeyName() + " friends");
                // The operation's error type becomes the exception's error code.
                callSafely(TAG, listener, RaveException.exception(errorType, errorDescription));
            }
        });
        MidaLor.getManager().getMeManager().postContacts(source, emails, ids);
    }

    /**
     * Starts the intent on the current activity (on the UI thread); the result comes back to this
     * plugin's onActivityResult. Safe to call from any thread.
     */
    protected void startActivityForResult(final Intent intent, final int requestCode) {
        // Read on the calling thread; the proxy wraps this activity and starts requests on it.
        final Activity current = MidaLor.getManager().getCurrentActivity();
        // The proxy is an Activity, which must be built on a thread with a looper.
        current.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The proxy starts the request through a fragment on this activity, so the result
                // reaches this plugin's onActivityResult.
                new RaveConnectPluginProxyActivity(RaveConnectPluginBase.this, current).startActivityForResult(intent, requestCode);
            }
        });
    }

    /**
     * Calls the listener and logs anything it throws. A null listener is skipped.
     */
    protected void callSafely(String tag, RaveCompletionListener listener, RaveException exception) {
        RaveCoreSupport.callSafely(tag, listener, exception);
    }

    /**
     * Same contract as the completion-listener variant, for contact results.
     */
    protected void callSafely(String tag, RaveContactsManager.RaveContactsListener listener, List<RaveContact> contacts, RaveException exception) {
        if (listener != null) {
            try {
                listener.onComplete(contacts, exception);
            } catch (Throwable t) {
                RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
            }
        }
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onStop() {
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public boolean supportsExternalContacts() {
        return false;
    }

    @Override
    public boolean supportsShare() {
        return false;
    }

    @Override
    public void fetchExternalContacts(RaveContactsManager.RaveContactsListener listener) {
        // Unsupported contacts fail through the listener rather than by throwing.
        callSafely(TAG, listener, null, new RaveException(getKeyName() + " does not support external contacts"));
    }

    @Override
    public void post(String subject, String message, String attachmentImagePath, RaveCompletionListener listener) {
        callSafely(TAG, listener, new RaveException(getKeyName() + " does not support posting"));
    }

    @Override
    public void share(List<String> selectedIds, String subject, String message, RaveConnectPluginShareRequestsListener listener) {
        // Unlike post, the listener is called directly, so anything it throws reaches the caller.
        if (listener != null) {
            listener.onComplete(null, null, new RaveException(getKeyName() + " does not support sharing"));
        }
    }

    @Override
    public String getShareInstallId() {
        return null;
    }

    @Override
    public boolean isServiceAvailable() {
        return true;
    }

    /**
     * Reads the connected flag the server gives under this plugin's auth key (or third-party
     * source), and the user's id of this plugin (getConnectedId).
     */
    @Override
    public RaveConnectPlugin.ConnectState mapConnectResponse(JSONObject data) throws JSONException {
        // The auth key is used when set; otherwise the third-party source names the object to
        // read.
        String key = getRaveAuthKey() != null ? getRaveAuthKey() : getThirdPartySource();
        RaveConnectPlugin.ConnectState cs = new RaveConnectPlugin.ConnectState();
        cs.isConnected = data.getJSONObject(key).getBoolean("connected");
        // The user id comes from the returned user object, not from the cached token.
        cs.userId = getConnectedId(new User(data.getJSONObject("user")));
        return cs;
    }
}
