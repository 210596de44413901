/*
 * Static facade holding the authentication, users and contacts managers, a RaveManager that tracks
 * the current activity, the progress display and the application context. start must run before
 * onStart, logOut or getProgress are used, because until then these fields are null. Session
 * queries go through the authentication manager's meta user: logged in means a Rave id exists, and
 * guest, personalized and authenticated add a check of the user state. isNetworkAvailable falls
 * back to the stored application context when given null.
 */
package co.midalor.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveLocale;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.internal.RaveManager;
import co.midalor.sdk.internal.core.RaveAuthenticationManagerImpl;
import co.midalor.sdk.internal.core.RaveContactsManagerImpl;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.sdk.internal.core.RaveCoreSupport;
import co.midalor.sdk.internal.core.RaveUsersManagerImpl;
import co.midalor.sdk.internal.core.auth.RaveMetaUser;
import co.midalor.sdk.ui.RaveProgressDisplay;

import java.util.Locale;

/**
 * The SDK's static facade: it starts the SDK, holds the manager singletons and answers questions
 * about the current session.
 */
public final class MidaLor {

    public static RaveAuthenticationManager authenticationManager;
    public static RaveUsersManager usersManager;
    public static RaveContactsManager contactsManager;

    private static RaveManager manager;
    private static RaveProgressDisplay progress;
    private static Context appContext;

    private MidaLor() {
    }

    /**
     * Starts the SDK once per application: settings, managers, progress display, tracking of the
     * last started or resumed activity, and the network's return. Returns false when it was
     * already started.
     */
    public static synchronized boolean start(Context context) {
        // Compares application contexts, so calls from two activities of one app give the same
        // object and the second start returns false.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Identity comparison: a different context object runs everything again and replaces the
        // managers.
        if (app == appContext) {
            return false;
        }
        // Stored before the rest so isNetworkAvailable can fall back to it.
        appContext = app;
        RaveSettings.load(app);
        RaveAssetsContext.getInstance().setContext(app);
        manager = new RaveManager();
        // An activity passed here becomes current at once, because the lifecycle callbacks below
        // only see later events.
        if (context instanceof Activity) {
            manager.setCurrentActivity((Activity) context);
        }
        authenticationManager = new RaveAuthenticationManagerImpl(app);
        usersManager = new RaveUsersManagerImpl(app);
        contactsManager = new RaveContactsManagerImpl();
        progress = new RaveProgressDisplay();
        // Only a connectivity change that leaves a connected network notifies the authentication
        // manager; losing the network is ignored.
        app.registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (isNetworkAvailable(context)) {
                    ((RaveCoreSupport) authenticationManager).didNetworkChange(null);
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        if (app instanceof Application) {
            // Captures the manager made by this start, so the callbacks keep updating it even if a
            // later start replaces the field.
            final RaveManager trackedManager = manager;
            ((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    // A started activity gets the full onStart, including the plugin calls.
                    onStart(activity);
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    // A resume only updates the current activity; no plugin is called.
                    trackedManager.setCurrentActivity(activity);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    // Cleared only if the destroyed activity is still current, so a newer current
                    // activity is not lost.
                    if (trackedManager.getCurrentActivity() == activity) {
                        trackedManager.setCurrentActivity(null);
                    }
                }
            });
        }
        return true;
    }

    /**
     * An activity started: it becomes the current activity and reaches every plugin's and the
     * authentication manager's onStart.
     */
    public static void onStart(Activity activity) {
        manager.setCurrentActivity(activity);
        // Plugins get onStart before the authentication manager does.
        for (RaveConnectPlugin plugin : authenticationManager.getConnectPlugins()) {
            plugin.onStart(activity);
        }
        ((RaveCoreSupport) authenticationManager).onStart(null);
    }

    public static RaveManager getManager() {
        return manager;
    }

    public static RaveProgressDisplay getProgress() {
        return progress;
    }

    private static RaveMetaUser getMetaUser() {
        // Null before start, which makes every session query false.
        return authenticationManager == null ? null
                : ((RaveCoreAuthentication) authenticationManager).getMetaUser();
    }

    /** True when the current user has a Rave id. */
    public static boolean isLoggedIn() {
        RaveMetaUser metaUser = getMetaUser();
        return metaUser != null && metaUser.getRaveId() != null;
    }

    public static boolean isLoggedInAsGuest() {
        // All three are false when nobody is logged in and differ only in the state they require.
        return isLoggedIn() && getMetaUser().getState() == RaveUser.RaveUserState.ANONYMOUS;
    }

    public static boolean isPersonalized() {
        return isLoggedIn() && getMetaUser().getState() == RaveUser.RaveUserState.PERSONALIZED;
    }

    public static boolean isAuthenticated() {
        return isLoggedIn() && getMetaUser().getState() == RaveUser.RaveUserState.AUTHENTICATED;
    }

    public static boolean isNetworkAvailable(Context context) {
        // Example: a call with null before start has no context, so it returns false.
        Context source = context != null ? context : appContext;
        if (source == null) {
            return false;
        }
        ConnectivityManager connectivity = (ConnectivityManager) source.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        // Requires an active network that is connected, not one still connecting.
        return network != null && network.isConnected();
    }

    /** The current user, or null when nobody is logged in. */
    public static RaveUser getCurrentUser() {
        // Null before start as well as when nobody is logged in.
        return usersManager == null ? null : usersManager.getCurrent();
    }

    public static void logOut(RaveCompletionListener listener) {
        authenticationManager.logOut(listener);
    }

    /** The device's language and region. */
    public static RaveLocale getLocale() {
        // Read once per call, so the returned object keeps this locale even if the default changes
        // later.
        final Locale locale = Locale.getDefault();
        return new RaveLocale() {

            @Override
            public String getLanguage() {
                return locale.getLanguage();
            }

            @Override
            public String getRegion() {
                return locale.getCountry();
            }
        };
    }
}
