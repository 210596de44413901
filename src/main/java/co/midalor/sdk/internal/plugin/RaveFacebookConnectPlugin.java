/*
 * Signs in through the Facebook SDK wrapper and keeps two cached values: the access token and the
 * Facebook user id. The token drives getCurrentToken, friend sync and the auth dictionary. Caching
 * a new token by itself drops the stored user id. Friend sync reports each friend's Facebook id to
 * the server as contacts.
 */
package co.midalor.sdk.internal.plugin;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.connect.RaveConnectPluginBase;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsSource;
import co.midalor.util.logger.RaveLog;

import com.facebook.FacebookSignIn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Facebook connect plugin: login and friends.
 */
public class RaveFacebookConnectPlugin extends RaveConnectPluginBase {

    public final static String TOKEN_KEY = "Facebook";
    /** The Facebook user id that the sign-in handed over with the cached token. */
    private static final String UID_KEY = "FacebookUid";
    private static final String TAG = "RaveFacebookConnectPlugin";
    private static final String DISPLAY_NAME = "Facebook";

    public RaveFacebookConnectPlugin() {
        super();
    }

    @Override
    public String getKeyName() {
        // The key name equals the display name, and TOKEN_KEY holds the same text.
        return DISPLAY_NAME;
    }

    @Override
    public String getDisplayName() {
        return DISPLAY_NAME;
    }

    @Override
    public void getNewToken(final RaveCompletionListener listener) {
        FacebookSignIn.logIn(MidaLor.getManager().getCurrentActivity(), new FacebookSignIn.LoginCallback() {

            @Override
            public void onSuccess(String accessToken, String userId) {
                RaveLog.v(TAG, "Logged in to Facebook as " + userId);
                // The uid must be cached after the token, because cacheToken(token) clears it; the
                // reverse order would lose the id.
                cacheToken(accessToken);
                cacheToken(UID_KEY, userId);
                callSafely(TAG, listener, null);
            }

            @Override
            public void onCancel() {
                // Cancellation is reported as RaveCanceledException rather than the plain
                // RaveException used for errors.
                callSafely(TAG, listener, new RaveCanceledException("Canceled"));
            }

            @Override
            public void onError(String message) {
                RaveLog.e(TAG, "Facebook login failed: " + message);
                callSafely(TAG, listener, new RaveException(message));
            }
        });
    }

    /**
     * Caches the token; the user id of an earlier sign-in is dropped with it.
     */
    @Override
    public void cacheToken(final String token) {
        // The one-argument form is also what the plugin host calls for an imported token, which
        // comes without a uid, so the uid of an earlier sign-in is cleared.
        cacheToken(TOKEN_KEY, token);
        cacheToken(UID_KEY, null);
    }

    @Override
    public String getCurrentToken(final RaveConnectPlugin.RaveTokenType type) {
        // The token type is ignored; every type gets the same access token.
        return getCachedToken(TOKEN_KEY);
    }

    @Override
    public void logOut() {
        FacebookSignIn.logOut();
        // Clears both the token and the uid before the base class's logout runs.
        cacheToken(null);
        super.logOut();
    }

    @Override
    public void syncFriends(final RaveCompletionListener listener) {
        // Without a token the friend fetch is not started.
        if (getCurrentToken() == null) {
            callSafely(TAG, listener, new RaveException("No token available"));
            return;
        }
        FacebookSignIn.fetchFriends(getCurrentToken(), new FacebookSignIn.FriendsCallback() {

            @Override
            public void onComplete(List<FacebookSignIn.Friend> friends, String error) {
                if (error != null) {
                    callSafely(TAG, listener, new RaveException(error));
                    return;
                }
                List<String> ids = new ArrayList<String>();
                // Only ids are sent and emails stay null; an empty friend list still goes on to
                // postContacts with an empty list.
                for (FacebookSignIn.Friend friend : friends) {
                    ids.add(friend.id);
                }
                postContacts(ContactsSource.FACEBOOK, null, ids, listener);
            }
        });
    }

    @Override
    public String getConnectedId(final RaveUser user) {
        return user.getFacebookId();
    }

    @Override
    public String getCurrentUid() {
        return getCachedToken(UID_KEY);
    }

    @Override
    public Map<String, ?> getRaveAuthDictionary() {
        Map<String, String> authDict = new HashMap<String, String>();
        // With no token, the map holds null under "token".
        authDict.put("token", getCurrentToken());
        return authDict;
    }

    @Override
    public String getRaveAuthKey() {
        return "facebook";
    }
}
