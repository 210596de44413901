package co.midalor.sdk.internal.core.auth;

import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.dao.User;

/**
 * The persisted identity and session record of the current user. The login system owns and
 * persists it.
 */
public class RaveMetaUser {

    /**
     * The fields are package-private so that the login system writes them directly; the getters
     * are the read-only view.
     */
    String sid;
    String raveId;
    RaveUser.RaveUserState state;
    User user;
    boolean initialized;

    /** The session id, or null when there is no session. */
    public String getSid() {
        return sid;
    }

    /** The Rave id (user uuid), or null when not logged in. */
    public String getRaveId() {
        return raveId;
    }

    /**
     * Null when no identity is stored. It only takes a user's state when that user's uuid equals
     * raveId.
     */
    public RaveUser.RaveUserState getState() {
        return state;
    }

    /** The stored user record, or null. */
    public User getUser() {
        return user;
    }

    /** True once the login system has restored the persisted record at initialization. */
    public boolean isInitialized() {
        return initialized;
    }
}
