package co.midalor.sdk.connect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveUser;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One third-party identity provider, known by its key name. It obtains and caches a token, tells
 * the server how to authenticate with it, receives the activity lifecycle and results, syncs
 * friends, fetches contacts and shares. A plugin with neither an auth key nor a third-party source
 * is purely local.
 */
public interface RaveConnectPlugin {

    /**
     * The server's connect state for this plugin; userId is the third-party user id.
     */
    class ConnectState {
        public boolean isConnected;
        public String userId;
    }

    enum RaveTokenType {
        ACCESS
    }

    /**
     * The base class keeps this context to reach the default shared preferences.
     */
    void initialize(Context context);

    String getKeyName();

    String getDisplayName();

    void getNewToken(RaveCompletionListener listener);

    /**
     * In the base class this is the ACCESS token; checkReadiness treats null as not ready.
     */
    String getCurrentToken();

    String getCurrentToken(RaveTokenType type);

    /** Caches a token, such as an imported one; null clears it. */
    void cacheToken(String token);

    void logOut();

    void onStart(Activity activity);

    void onStop();

    /**
     * The base class claims no request code and returns false.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void syncFriends(RaveCompletionListener listener);

    void fetchExternalContacts(RaveContactsManager.RaveContactsListener listener);

    boolean supportsExternalContacts();

    boolean supportsShare();

    void post(String subject, String message, String attachmentImagePath, RaveCompletionListener listener);

    void share(List<String> selectedIds, String subject, String message, RaveConnectPluginShareRequestsListener listener);

    String getShareInstallId();

    boolean isServiceAvailable();

    /**
     * checkTokenUidMatchesRaveId compares this with getCurrentUid; an empty or null id means not
     * connected.
     */
    String getConnectedId(RaveUser user);

    String getCurrentUid();

    /** The key under which the server knows this provider, or null for none. */
    String getRaveAuthKey();

    /** What the server needs to authenticate with this provider (for example the token). */
    Map<String, ?> getRaveAuthDictionary();

    /** The third-party source this plugin's token is sent as, or null for none. */
    String getThirdPartySource();

    /**
     * In the base class, throws when the plugin's object, its connected flag or the user object is
     * missing.
     */
    ConnectState mapConnectResponse(JSONObject data) throws JSONException;

    boolean getLastKnownReadiness();

    void checkReadiness(RaveAuthenticationManager.RaveReadinessListener listener);
}
