package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The current user's profile on the server.
 */
public interface RaveUsersManager {

    interface RaveAccountExistsListener {
        void onComplete(boolean accountExists, boolean hasPassword, RaveException exception);
    }

    /**
     * Profile fields to change; only the fields that were set are sent.
     */
    class RaveUserChanges {
        /** The fields that were set, by server field name; a null value is sent as null. */
        public final Map<String, Object> fields = new LinkedHashMap<String, Object>();

        public void setDisplayName(String displayName) {
            // Setting a field twice keeps its first position and takes the last value.
            fields.put("display_name", displayName);
        }

        public void setEmail(String email) {
            fields.put("email", email);
        }

        public void setBirthdate(Date birthdate) {
            fields.put("birthdate", birthdate);
        }
    }

    RaveUser getCurrent();

    void updateCurrent(RaveCompletionListener listener);

    void pushUserChanges(RaveUserChanges changes, RaveCompletionListener listener);

    void checkThirdPartyAccountExists(String email, RaveAccountExistsListener listener);
}
