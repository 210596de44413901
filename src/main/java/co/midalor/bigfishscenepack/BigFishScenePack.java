package co.midalor.bigfishscenepack;

import android.content.Context;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.internal.core.RaveCoreSupport;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Entry point of the BigFish scene pack: starts the SDK with the scene pack's plugins and
 * reports cross-app login checks.
 */
public class BigFishScenePack {

    /**
     * Receives the RaveCALState name after each cross-app login check, on any thread.
     */
    public static interface BFCALEventListener {

        void onEvent(String event);
    }

    /**
     * Static, so there is one listener for the whole process; a new registration replaces the old
     * one.
     */
    private static BFCALEventListener calEventListener;

    /**
     * Starts the SDK once, registers the BigFish, Facebook, Google+ and Phonebook plugins and runs
     * the SDK's initialization, which completes the listener. A later call completes the listener
     * with null at once.
     */
    public static void initializeScenePack(Context appContext, RaveCompletionListener listener) {
        // False means the SDK was already started, so the plugins are not registered a second
        // time.
        if (!MidaLor.start(appContext)) {
            if (listener != null) {
                listener.onComplete(null);
            }
            return;
        }

        // The scenes show profile pictures through the image loader, which must be configured
        // before its first use.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(appContext));
        }

        // All plugins are registered before onRaveInit, so initialization runs with them in place.
        MidaLor.authenticationManager.registerConnectPlugin(new BFIDConnectPlugin());
        MidaLor.authenticationManager.registerConnectPlugin("Facebook");
        MidaLor.authenticationManager.registerConnectPlugin("Google+");
        MidaLor.authenticationManager.registerConnectPlugin("Phonebook");

        ((RaveCoreSupport) MidaLor.authenticationManager).onRaveInit(listener);
    }

    /**
     * Sets the listener for cross-app login events; null removes it.
     */
    public static void registerCALEventListener(BFCALEventListener listener) {
        calEventListener = listener;
    }

    /**
     * Checks for a login of another app on this device, then passes the resulting cross-app login
     * state to the registered event listener and completes the given listener.
     */
    public static void checkCrossAppLogin(final RaveCompletionListener listener) {
        MidaLor.authenticationManager.checkCrossAppLogin(new RaveCompletionListener() {

            @Override
            public void onComplete(RaveException exception) {
                // Read when the check completes, so a listener registered while the check runs
                // still gets the event.
                if (calEventListener != null) {
                    // The event text is the enum constant's name.
                    calEventListener.onEvent(MidaLor.authenticationManager.getCALState().name());
                }
                if (listener != null) {
                    listener.onComplete(exception);
                }
            }
        });
    }

    /**
     * A screen name made from the part of the email before '@', cut to 16 characters; null when
     * there is no '@' or the name would be shorter than 4 characters.
     */
    public static String getDisplayNameFromEmail(String email) {
        // A null email is treated like an email without '@'.
        int at = email == null ? -1 : email.indexOf('@');
        if (at < 0) {
            return null;
        }
        String name = email.substring(0, Math.min(at, 16));
        return name.length() < 4 ? null : name;
    }
}
