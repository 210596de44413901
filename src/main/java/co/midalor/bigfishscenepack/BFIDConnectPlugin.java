package co.midalor.bigfishscenepack;

import android.content.Context;
import android.util.Patterns;

import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.connect.RaveConnectPluginBase;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;

import java.util.Map;

/**
 * BigFish accounts connect plugin. Its token is the accounts token that the accounts server hands
 * out at sign-in; it is sent to the server as the third-party source "bigfish", whose uid is the
 * account's email. The token itself is obtained by the installed Authenticator (the login scene).
 */
public class BFIDConnectPlugin extends RaveConnectPluginBase {

    private static final String TAG = "BFIDConnectPlugin";
    private static final String KEY_NAME = "BigFish";
    private static final String TOKEN_KEY = "BigFish";
    private static final String SHARED_PREFS = "co.midalor.bigfishscenepack.BFIDConnectPlugin";
    private static final String SHARED_PREF_LAST_EMAIL = "lastUsedEmail";

    /**
     * Obtains an accounts token, for example by signing in with an email and password.
     */
    public static interface Authenticator {

        void authenticate(ResultHandler handler);

        /**
         * Receives the outcome of one authenticate call.
         */
        interface ResultHandler {

            void onAuthenticated(String token, String email, String username);

            void onFailed(String message);
        }
    }

    /**
     * Static so that the static email methods can reach the preferences; null until some
     * instance's initialize has run.
     */
    private static Context context;
    private Authenticator authenticator;
    /** The name the last authentication gave: the accounts username, or one made from the email. */
    private String displayName;

    public BFIDConnectPlugin() {
        super();
    }

    @Override
    public void initialize(final Context ctx) {
        super.initialize(ctx);
        // The application context is kept instead of ctx, so the static field never holds an
        // activity.
        context = ctx.getApplicationContext();
    }

    /**
     * False for null, "" and anything that is not shaped like an email address.
     */
    public static boolean isValidEmail(String email) {
        return email != null && !email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The email of the last successful BigFish sign-in, or null.
     */
    public static String getLastUsedEmailAddress() {
        // Before initialize no email can be read, so none is known.
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).getString(SHARED_PREF_LAST_EMAIL, null);
    }

    private static void setLastUsedEmailAddress(String email) {
        // commit writes synchronously, so the email is stored before onAuthenticated completes the
        // listener.
        context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).edit().putString(SHARED_PREF_LAST_EMAIL, email).commit();
    }

    /**
     * Installs the Authenticator that getNewToken calls; null removes it.
     */
    public void setAuthenticator(Authenticator authenticator) {
        this.authenticator = authenticator;
    }

    /**
     * Caches the accounts token; null clears it.
     */
    public void cacheToken(final String token) {
        cacheToken(TOKEN_KEY, token);
    }

    @Override
    public String getKeyName() {
        return KEY_NAME;
    }

    @Override
    public String getDisplayName() {
        return KEY_NAME;
    }

    @Override
    public void getNewToken(final RaveCompletionListener listener) {
        // Without an authenticator the listener fails at once instead of waiting.
        if (authenticator == null) {
            callSafely(TAG, listener, new RaveException("No BigFish authenticator installed"));
            return;
        }
        // The handler is the only way back: an Authenticator that never calls it leaves the
        // listener pending.
        authenticator.authenticate(new Authenticator.ResultHandler() {

            @Override
            public void onAuthenticated(String token, String email, String username) {
                // The token is cached and given to the accounts API before the listener completes,
                // so code run from the listener sees both.
                cacheToken(token);
                SusiAPI.getInstance().setToken(token);
                // A null email keeps the email stored earlier.
                if (email != null) {
                    setLastUsedEmailAddress(email);
                }
                displayName = username != null ? username : BigFishScenePack.getDisplayNameFromEmail(email);
                callSafely(TAG, listener, null);
            }

            @Override
            public void onFailed(String message) {
                callSafely(TAG, listener, new RaveException(message));
            }
        });
    }

    @Override
    public String getCurrentToken(final RaveConnectPlugin.RaveTokenType type) {
        return getCachedToken(TOKEN_KEY);
    }

    @Override
    public void logOut() {
        // The token is cleared first, so getCurrentToken returns null from here on.
        cacheToken(null);
        super.logOut();
    }

    /**
     * BigFish accounts have no friends list, so there is nothing to sync.
     */
    @Override
    public void syncFriends(final RaveCompletionListener listener) {
        callSafely(TAG, listener, null);
    }

    @Override
    public String getConnectedId(final RaveUser user) {
        return user.getThirdPartyId();
    }

    @Override
    public String getCurrentUid() {
        // Null before initialize, or before any sign-in that gave an email.
        return getLastUsedEmailAddress();
    }

    /**
     * None: the token is sent as a third-party source, not with an auth key.
     */
    @Override
    public String getRaveAuthKey() {
        return null;
    }

    @Override
    public Map<String, ?> getRaveAuthDictionary() {
        return null;
    }

    @Override
    public String getThirdPartySource() {
        return "bigfish";
    }

    /**
     * The uid of a BigFish account is its email, so the token belongs to the current user when
     * the user's third-party id is the last used email. Such a user who has no display name yet
     * is given the name of the last authentication first.
     */
    @Override
    protected void checkTokenUidMatchesRaveId(final RaveConnectPluginBase.UIDMatchListener listener) {
        super.checkTokenUidMatchesRaveId(new RaveConnectPluginBase.UIDMatchListener() {

            @Override
            public void onCompletion(boolean matches, RaveException exception) {
                RaveUser user = MidaLor.getCurrentUser();
                // The stored name is used once: it is cleared before the push, so a later check
                // does not push it again.
                if (matches && displayName != null && (user.getDisplayName() == null || user.getDisplayName().isEmpty())) {
                    RaveUsersManager.RaveUserChanges changes = new RaveUsersManager.RaveUserChanges();
                    changes.setDisplayName(displayName);
                    displayName = null;
                    MidaLor.usersManager.pushUserChanges(changes, new RaveCompletionListener() {

                        @Override
                        public void onComplete(RaveException exception) {
                            // The push's exception is not passed on; the check reports a match
                            // whatever the push's result.
                            listener.onCompletion(true, null);
                        }
                    });
                } else {
                    // Without a pending name, the parent's result is passed on unchanged.
                    listener.onCompletion(matches, exception);
                }
            }
        });
    }
}
