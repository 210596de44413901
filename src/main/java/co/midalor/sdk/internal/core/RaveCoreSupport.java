package co.midalor.sdk.internal.core;

import android.content.Context;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.internal.dao.User;
import co.midalor.util.logger.RaveLog;

import java.util.Collection;

/**
 * The common base of the core managers: it holds the context and receives the SDK lifecycle
 * hooks. The default hooks complete the listener with no error.
 */
public abstract class RaveCoreSupport {

    /**
     * Not final: setContext can replace it after construction.
     */
    private Context context;

    public RaveCoreSupport(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void onRaveInit(RaveCompletionListener listener) {
        // The subclass's simple name becomes the log tag if the listener throws.
        callSafely(getClass().getSimpleName(), listener, null);
    }

    public void onStart(RaveCompletionListener listener) {
        callSafely(getClass().getSimpleName(), listener, null);
    }

    public void didNetworkChange(RaveCompletionListener listener) {
        callSafely(getClass().getSimpleName(), listener, null);
    }

    /**
     * Calls the listener and logs anything it throws. A null listener is skipped.
     */
    public static void callSafely(String tag, RaveCompletionListener listener, RaveException exception) {
        if (listener != null) {
            // Catches Throwable so a failing listener never reaches the hook's caller.
            try {
                listener.onComplete(exception);
            } catch (Throwable t) {
                RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
            }
        }
    }

    /**
     * Throws IllegalStateException when MidaLor.start has not run.
     */
    protected void assertSystemStarted() {
        if (MidaLor.authenticationManager == null || MidaLor.getManager() == null) {
            throw new IllegalStateException("MidaLor has not been started");
        }
    }

    /**
     * Throws IllegalStateException when MidaLor has not been started or the login system has
     * not been initialized (onRaveInit).
     */
    protected void assertInitialized() {
        assertSystemStarted();
        // Runs after assertSystemStarted, so coreAuthentication() does not see a null
        // authentication manager.
        if (!coreAuthentication().getMetaUser().isInitialized()) {
            throw new IllegalStateException("MidaLor has not been initialized");
        }
    }

    private RaveCoreAuthentication coreAuthentication() {
        // The authentication manager uses itself. Other managers use the static manager, which is
        // null before start.
        return this instanceof RaveCoreAuthentication ? (RaveCoreAuthentication) this
                : (RaveCoreAuthentication) MidaLor.authenticationManager;
    }

    /**
     * Stores the server's user as the current user. The server always answers the whole user, so
     * changeSet is null. Unless evenIfOtherUser is true (a just-registered user, or a third-party
     * plugin's answer), a user other than the logged-in one is ignored.
     */
    protected void saveToCurrentUser(User user, Collection<String> changeSet, boolean evenIfOtherUser) {
        if (user == null) {
            return;
        }
        RaveCoreAuthentication core = coreAuthentication();
        String raveId = core.getMetaUser().getRaveId();
        // With no logged-in id (raveId null), any user is stored.
        if (!evenIfOtherUser && raveId != null && !raveId.equals(user.getUuid())) {
            return;
        }
        // The change set is not passed on, and no listener is given.
        core.onUserUpdated(user, null);
    }
}
