/*
 * Internal contract that the authentication manager offers to the other core classes.
 * RaveCoreSupport and the users manager reach it by casting MidaLor.authenticationManager. They
 * read the session ID, login state and meta user from it and pass it server users through
 * onUserUpdated. The REST API holds it for the session ID and meta user.
 */
package co.midalor.sdk.internal.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.internal.core.auth.RaveMetaUser;
import co.midalor.sdk.internal.core.auth.RavePluginPersistenceManager;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.login.RaveLoginStatusListener;

/**
 * SDK-internal view of the authentication manager: session, meta user, plugin persistence, token
 * acquisition and login-status events.
 */
public interface RaveCoreAuthentication {

    void setLoginSystemRunListener(RaveCompletionListener listener);

    void invalidSID(RaveCompletionListener listener);

    String getSessionID();

    boolean isLoggedIn();

    boolean isAnonymous();

    RaveMetaUser getMetaUser();

    RavePluginPersistenceManager getPluginPersistenceManager();

    void onUserUpdated(User user, RaveCompletionListener listener);

    void fireLoginStatusUpdated(RaveLoginStatusListener.RaveLoginStatus status, RaveException exception);

    void acquireToken(RaveConnectPlugin plugin, boolean isSignIn, RaveCompletionListener listener);
}
