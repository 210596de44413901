package co.midalor.sdk.internal.net;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.internal.IOperationManager;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.sdk.internal.core.RaveCoreSupport;
import co.midalor.sdk.internal.core.auth.RaveAuthRESTAPI;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsSource;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Operations on the current user: contact uploads (reported through the operation callback) and
 * the profile picture upload.
 */
public class MeManager implements IOperationManager {

    private static final String TAG = "MeManager";

    private IOperationCallback callback;

    @Override
    public void setOperationCallback(IOperationCallback callback) {
        this.callback = callback;
    }

    private static String getSessionID() {
        // Null when no authentication manager is set; the request is then sent with a null session
        // id.
        return MidaLor.authenticationManager == null ? null
                : ((RaveCoreAuthentication) MidaLor.authenticationManager).getSessionID();
    }

    /**
     * Posts contacts from a source (POST /me/contacts). The known users among them become
     * friends; the callback set at the time of the call gets publishResult(0, null) or
     * error(code, message).
     */
    public void postContacts(ContactsSource source, List<String> emails, List<String> externalIds) {
        // Captured at call time, so a later setOperationCallback does not redirect this result.
        final IOperationCallback operationCallback = callback;
        // The source is sent lower-cased; for example, FACEBOOK is sent as "facebook".
        JSONObject body = RaveAuthRESTAPI.json("source", source.name().toLowerCase(),
                "emails", emails == null ? null : new JSONArray(emails),
                "ids", externalIds == null ? null : new JSONArray(externalIds));
        RaveAuthRESTAPI.request("POST", "/me/contacts", getSessionID(), body, new RaveAuthRESTAPI.RESTListener() {

            @Override
            public void onComplete(JSONObject data, RaveException exception) {
                // Without a callback, the result is dropped.
                if (operationCallback == null) {
                    return;
                }
                if (exception != null) {
                    operationCallback.error(exception.getErrorCode(), exception.getMessage());
                } else {
                    // Success always reports 0 with no data.
                    operationCallback.publishResult(0, null);
                }
            }
        });
    }

    /**
     * Uploads the image file as the user's picture (POST /me/picture), then refreshes the current
     * user so it carries the new picture URL.
     */
    public void uploadPicture(String filename, final RaveCompletionListener listener) {
        byte[] bytes;
        try {
            // The whole file is read into memory first. A read failure completes the listener, and
            // no request is made.
            bytes = RaveAuthRESTAPI.readAll(new FileInputStream(filename));
        } catch (IOException e) {
            RaveCoreSupport.callSafely(TAG, listener, new RaveException(e));
            return;
        }
        RaveAuthRESTAPI.request("POST", "/me/picture", getSessionID(), bytes, new RaveAuthRESTAPI.RESTListener() {

            @Override
            public void onComplete(JSONObject data, RaveException exception) {
                if (exception != null) {
                    RaveCoreSupport.callSafely(TAG, listener, exception);
                } else {
                    // The listener completes only after the user refresh, with the refresh's
                    // result.
                    MidaLor.usersManager.updateCurrent(listener);
                }
            }
        });
    }
}
