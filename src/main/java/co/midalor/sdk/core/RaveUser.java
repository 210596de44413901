package co.midalor.sdk.core;

import java.util.Date;

/**
 * Read-only view of the current user's profile. An empty or null provider id means that provider
 * is not connected.
 */
public interface RaveUser {

    enum RaveUserState {
        ANONYMOUS,
        PERSONALIZED,
        AUTHENTICATED
    }

    boolean isGuest();

    String getEmail();

    String getDisplayName();

    Date getBirthdate();

    String getPictureURL();

    String getFacebookId();

    String getGooglePlusId();

    String getTwitterId();

    String getThirdPartyId();
}
