/*
 * Wraps the server's user JSON and reads each field on demand, mapping absent, JSON null and empty
 * values to null. The login system keeps this object as the current user and persists it through
 * toJSON.
 */
package co.midalor.sdk.internal.dao;

import co.midalor.sdk.core.RaveUser;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A user record as the server sends it (the user JSON). Empty or null values read as null.
 */
public class User implements RaveUser {

    private final JSONObject json;

    public User(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJSON() {
        // Returns the wrapped object itself, so changes made to it show in every getter.
        return json;
    }

    private String get(String key) {
        // isNull is also true for a key that is missing, so absent fields read as null.
        if (json.isNull(key)) {
            return null;
        }
        String value = json.optString(key, null);
        return value == null || value.length() == 0 ? null : value;
    }

    public String getUuid() {
        return get("uuid");
    }

    public RaveUserState getState() {
        // Any other value, including a missing state, yields ANONYMOUS, which makes isGuest true.
        String state = get("state");
        if ("authenticated".equals(state)) {
            return RaveUserState.AUTHENTICATED;
        } else if ("personalized".equals(state)) {
            return RaveUserState.PERSONALIZED;
        }
        return RaveUserState.ANONYMOUS;
    }

    @Override
    public boolean isGuest() {
        return getState() == RaveUserState.ANONYMOUS;
    }

    @Override
    public String getEmail() {
        return get("email");
    }

    @Override
    public String getDisplayName() {
        return get("display_name");
    }

    @Override
    public Date getBirthdate() {
        String birthdate = get("birthdate");
        if (birthdate == null) {
            return null;
        }
        try {
            // Example: "1990-05-17" parses to midnight of that day in the default time zone; text
            // that cannot be parsed yields null.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthdate);
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public String getPictureURL() {
        return get("picture_url");
    }

    @Override
    public String getFacebookId() {
        return get("fb_uid");
    }

    @Override
    public String getGooglePlusId() {
        return get("gp_uid");
    }

    @Override
    public String getTwitterId() {
        return get("tw_uid");
    }

    @Override
    public String getThirdPartyId() {
        return get("third_party_id");
    }
}
