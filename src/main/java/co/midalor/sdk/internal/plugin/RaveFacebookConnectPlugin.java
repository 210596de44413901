package co.midalor.sdk.internal.plugin;

import android.content.Context;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.connect.RaveConnectPluginBase;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.IOperationManager;
import co.midalor.sdk.internal.core.RaveContactImpl;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsSource;
import co.midalor.util.logger.RaveLog;

import com.facebook.FacebookSignIn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook connect plugin: login and friends.
 */
public class RaveFacebookConnectPlugin extends RaveConnectPluginBase {

    public final static String TOKEN_KEY = "Facebook";
    private static final String TAG = "RaveFacebookConnectPlugin";
    private static final String DISPLAY_NAME = "Facebook";

    public RaveFacebookConnectPlugin() {
        super();
    }

    @Override
    public void initialize(final Context ctx) {
        super.initialize(ctx);

        // Moves any token stored under TOKEN_KEY into the current storage format before it is
        // used.
        migrateV2TokenStorage(TOKEN_KEY);
    }

    @Override
    public String getKeyName() {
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
                cacheToken(accessToken);
                callSafely(TAG, listener, null);
            }

            @Override
            public void onCancel() {
                callSafely(TAG, listener, new RaveCanceledException("Canceled"));
            }

            @Override
            public void onError(String message) {
                RaveLog.e(TAG, "Facebook login failed: " + message);
                callSafely(TAG, listener, new RaveException(message));
            }
        });
    }

    public void cacheToken(final String token) {
        cacheToken(TOKEN_KEY, token);
    }

    @Override
    public String getCurrentToken(final RaveConnectPlugin.RaveTokenType type) {
        return getCachedToken(TOKEN_KEY);
    }

    @Override
    public void logOut() {
        FacebookSignIn.logOut();
        cacheToken(null);
        super.logOut();
    }

    @Override
    public void syncFriends(final RaveCompletionListener listener) {
        // Friends are synced only when a token is cached; otherwise the listener gets an error
        // without any server call.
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
                for (FacebookSignIn.Friend friend : friends) {
                    ids.add(friend.id);
                }
                MidaLor.getManager().getMeManager().setOperationCallback(new IOperationManager.IOperationCallback() {
                    @Override
                    public void publishResult(int operationId, Object resultObj) {
                        saveLastFriendsSyncDate();
                        RaveLog.i(TAG, "Added Facebook Friends");
                        callSafely(TAG, listener, null);
                    }

                    @Override
                    public void error(final int errorType, final String errorDescription) {
                        RaveLog.e(TAG, "Error adding Facebook Friends");
                        callSafely(TAG, listener, RaveException.exception(errorType, errorDescription));
                    }
                });
                MidaLor.getManager().getMeManager().postContacts(ContactsSource.FACEBOOK, null, ids);
            }
        });
    }

    @Override
    public void fetchExternalContacts(final RaveContactsManager.RaveContactsListener listener) {
        if (getCurrentToken() == null) {
            callSafely(TAG, listener, null, new RaveException("No token available"));
            return;
        }
        FacebookSignIn.fetchFriends(getCurrentToken(), new FacebookSignIn.FriendsCallback() {

            @Override
            public void onComplete(List<FacebookSignIn.Friend> friends, String error) {
                if (error != null) {
                    callSafely(TAG, listener, null, new RaveException(error));
                    return;
                }
                List<RaveContact> contacts = new ArrayList<RaveContact>();
                for (FacebookSignIn.Friend friend : friends) {
                    contacts.add(new RaveContactImpl(getKeyName(), friend.id, friend.name, friend.pictureUrl));
                }
                callSafely(TAG, listener, contacts, null);
            }
        });
    }

    @Override
    public boolean supportsExternalContacts() {
        return true;
    }

    @Override
    public String getConnectedId(final RaveUser user) {
        return user.getFacebookId();
    }

    /**
     * The Facebook user id the cached token belongs to (the text before its last ':').
     */
    @Override
    public String getCurrentUid() {
        String token = getCurrentToken();
        if (token == null || token.lastIndexOf(':') < 0) {
            return null;
        }
        return token.substring(0, token.lastIndexOf(':'));
    }

    @Override
    public Map<String, ?> getRaveAuthDictionary() {
        Map<String, String> authDict = new HashMap<String, String>();
        authDict.put("token", getCurrentToken());
        return authDict;
    }

    @Override
    public String getRaveAuthKey() {
        return "facebook";
    }

    @Override
    public RaveConnectPlugin.ConnectState mapConnectResponse(JSONObject data) throws JSONException {
        RaveConnectPlugin.ConnectState cs = new RaveConnectPlugin.ConnectState();
        cs.isConnected = data.getJSONObject("facebook").getBoolean("connected");
        cs.userId = data.getJSONObject("user").optString("fb_uid");
        return cs;
    }

    @Override
    protected void checkTokenUidMatchesRaveId(final RaveConnectPluginBase.UIDMatchListener listener) {
        String fbUid = getCurrentUid();
        RaveUser user = MidaLor.getCurrentUser();
        if (user != null && fbUid != null) {
            listener.onCompletion(fbUid.equals(user.getFacebookId()), null);
        } else {
            listener.onCompletion(false, new RaveException("No Facebook UID or no user available to check"));
        }
    }
}
