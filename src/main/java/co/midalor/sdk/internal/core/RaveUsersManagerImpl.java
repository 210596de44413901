/*
 * Manages the logged-in user's profile on top of RaveCoreSupport. Reads come from the meta user
 * held by the authentication manager. updateCurrent and pushUserChanges call GET or PUT /me with
 * the session ID, and the shared userUpdate listener parses the returned user and stores it
 * through saveToCurrentUser before completing the caller's listener. checkThirdPartyAccountExists
 * needs no session and reports two flags.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.internal.core.auth.RaveAuthRESTAPI;
import co.midalor.sdk.internal.dao.User;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * The current user's profile: the stored user, refreshed from and pushed to the server.
 */
public class RaveUsersManagerImpl extends RaveCoreSupport implements RaveUsersManager {

    private static final String TAG = "RaveUsersManager";

    public RaveUsersManagerImpl(Context context) {
        super(context);
    }

    /**
     * The static manager is cast on every call, so this returns null before MidaLor.start. Callers
     * guard against that or call assertSystemStarted first.
     */
    private RaveCoreAuthentication core() {
        return (RaveCoreAuthentication) MidaLor.authenticationManager;
    }

    /**
     * The stored current user, or null when nobody is logged in.
     */
    @Override
    public RaveUser getCurrent() {
        if (MidaLor.authenticationManager == null || !core().isLoggedIn()) {
            return null;
        }
        return core().getMetaUser().getUser();
    }

    @Override
    public void updateCurrent(final RaveCompletionListener listener) {
        // Before start this throws IllegalStateException instead of completing the listener; a
        // missing session is reported through the listener instead.
        assertSystemStarted();
        String sid = core().getSessionID();
        if (sid == null) {
            callSafely(TAG, listener, new RaveException("No session"));
            return;
        }
        RaveAuthRESTAPI.request("GET", "/me", sid, null, userUpdate(listener));
    }

    /**
     * Sends only the fields that were set (PUT /me); a birthdate goes as yyyy-MM-dd, or null.
     */
    @Override
    public void pushUserChanges(RaveUserChanges changes, RaveCompletionListener listener) {
        assertSystemStarted();
        String sid = core().getSessionID();
        if (sid == null) {
            callSafely(TAG, listener, new RaveException("No session"));
            return;
        }
        JSONObject body = new JSONObject();
        try {
            for (Map.Entry<String, Object> field : changes.fields.entrySet()) {
                Object value = field.getValue();
                if (value instanceof Date) {
                    // The fixed four-digit-year pattern with Locale.US keeps the digits
                    // independent of the device locale.
                    value = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format((Date) value);
                }
                // A field set to null is sent explicitly as JSON null, because JSONObject.put with
                // a Java null would remove the key instead.
                body.put(field.getKey(), value == null ? JSONObject.NULL : value);
            }
        } catch (JSONException e) {
            callSafely(TAG, listener, new RaveException(e));
            return;
        }
        RaveAuthRESTAPI.request("PUT", "/me", sid, body, userUpdate(listener));
    }

    private RaveAuthRESTAPI.RESTListener userUpdate(final RaveCompletionListener listener) {
        return new RaveAuthRESTAPI.RESTListener() {

            @Override
            public void onComplete(JSONObject data, RaveException exception) {
                if (exception == null) {
                    try {
                        // Passing false means a response for a user other than the logged-in one
                        // is not stored. A response without a user object becomes the listener's
                        // error.
                        saveToCurrentUser(new User(data.getJSONObject("user")), null, false);
                    } catch (JSONException e) {
                        exception = new RaveException(e);
                    }
                }
                callSafely(TAG, listener, exception);
            }
        };
    }

    /**
     * Asks whether an account exists for that email (POST /users/exists) and whether it has a
     * password.
     */
    @Override
    public void checkThirdPartyAccountExists(String email, final RaveAccountExistsListener listener) {
        String sid = MidaLor.authenticationManager == null ? null : core().getSessionID();
        RaveAuthRESTAPI.request("POST", "/users/exists", sid, RaveAuthRESTAPI.json("email", email), new RaveAuthRESTAPI.RESTListener() {

            @Override
            public void onComplete(JSONObject data, RaveException exception) {
                // On error both flags are false and the exception is passed along. On success,
                // missing keys also read as false through optBoolean.
                boolean exists = exception == null && data.optBoolean("exists");
                boolean hasPassword = exception == null && data.optBoolean("has_password");
                // The listener is called directly here, not through callSafely, so anything it
                // throws is caught and logged by the posting code in RaveAuthRESTAPI.request.
                if (listener != null) {
                    listener.onComplete(exists, hasPassword, exception);
                }
            }
        });
    }
}
