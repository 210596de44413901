package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.login.RaveLoginStatusListener;

import java.util.Collection;

/**
 * Logs users in through connect plugins, connects and disconnects plugin accounts, and holds the
 * policies that decide conflicts, disconnects and token imports.
 */
public interface RaveAuthenticationManager {

    /**
     * Decides how a connect conflict is resolved; reports exactly once through the callback.
     */
    interface RaveConflictResolutionPolicy {

        enum ConflictType {
            /** Code 445: the current user already has another account of this plugin. */
            PluginAccountAlreadyInUse,
            /** Codes 442 and 443: the plugin account belongs to another Rave account. */
            PluginAccountAlreadyAssociatedWithRaveAccount
        }

        /**
         * initialException is the server error that raised the conflict, such as code 445.
         */
        void onConnectConflict(String pluginKeyName, ConflictType conflictType, RaveException initialException,
                RaveConflictResolutionCallback callback);
    }

    interface RaveConflictResolutionCallback {
        /** A null exception means the conflict was resolved. */
        void conflictHandlingComplete(Exception exception);
    }

    interface RaveDisconnectPolicy {
        /**
         * The policy answers through the callback whether the disconnect goes ahead.
         */
        void onDisconnect(String pluginKeyName, RaveDisconnectResolutionCallback callback);
    }

    interface RaveDisconnectResolutionCallback {
        /**
         * doDisconnect tells whether the plugin account is disconnected.
         */
        void finishDisconnectHandling(boolean doDisconnect, Exception exception);
    }

    /**
     * Decides whether a token found elsewhere is imported, and what follows the import.
     */
    interface RaveTokenImportPolicy {
        boolean shouldImportToken(String pluginKeyName);

        void performPostImportAction(String pluginKeyName, RaveCompletionListener listener);
    }

    /**
     * Has no methods; it only marks the object set as the policy.
     */
    interface RaveInvalidTokenPolicy {
    }

    interface RaveReadinessListener {
        /**
         * In the plugin base, isReady means a cached token whose account is the current user's.
         */
        void onComplete(boolean isReady, RaveException exception);
    }

    interface RaveConnectStateListener {
        /**
         * userId is the third-party user id from the server's connect state.
         */
        void onComplete(boolean isConnected, String userId, RaveException exception);
    }

    /**
     * Cross-app login state: the outcome of the last check.
     */
    enum RaveCALState {
        /** No check has run yet. */
        UNKNOWN,
        /** The user opted out of cross-app login. */
        OPTED_OUT,
        /** No other app's login was found. */
        NOT_FOUND,
        /** Another app's login was found, but this app already has an authenticated user. */
        FOUND,
        /** This app logged in with another app's login. */
        LOGGED_IN
    }

    Collection<? extends RaveConnectPlugin> getConnectPlugins();

    Object getConnectPlugin(String pluginName);

    void registerConnectPlugin(String pluginName);

    void registerConnectPlugin(RaveConnectPlugin plugin);

    void loginAsGuest(String extUserId, RaveCompletionListener listener);

    void loginWith(String pluginName, RaveCompletionListener listener);

    void connectTo(String pluginName, RaveCompletionListener listener);

    void connectTo(String pluginName, RaveConflictResolutionPolicy policy, RaveCompletionListener listener);

    void forceConnectTo(String pluginName, RaveCompletionListener listener);

    void disconnectFrom(String pluginName, RaveCompletionListener listener);

    /**
     * Gives the last check's result without checking again; in the plugin base it is false before
     * any check.
     */
    boolean lastKnownReadinessOf(String pluginName);

    void checkReadinessOf(String pluginName, RaveReadinessListener listener);

    String getCurrentTokenFrom(String pluginName, RaveConnectPlugin.RaveTokenType tokenType);

    String getCurrentTokenFrom(String pluginName);

    void useTokenForRaveUpgradeWith(String pluginKeyName, String token);

    void logOut(RaveCompletionListener listener);

    void fetchConnectStateOf(String pluginName, RaveConnectStateListener listener);

    void fetchThirdPartyInfo(String thirdPartyKey, RaveConnectStateListener listener);

    void mergeAccountWith(String pluginKeyName, RaveCompletionListener listener);

    void setDefaultConflictResolutionPolicy(RaveConflictResolutionPolicy policy);

    void setConflictResolutionPolicyFor(String pluginName, RaveConflictResolutionPolicy policy);

    void setDefaultDisconnectPolicy(RaveDisconnectPolicy policy);

    void setDisconnectPolicyFor(String pluginName, RaveDisconnectPolicy policy);

    void setDefaultInvalidTokenPolicy(RaveInvalidTokenPolicy policy);

    void setInvalidTokenPolicyFor(String pluginName, RaveInvalidTokenPolicy policy);

    void setDefaultTokenImportPolicy(RaveTokenImportPolicy policy);

    void setTokenImportPolicyFor(String pluginName, RaveTokenImportPolicy policy);

    void registerDeviceId(String deviceId, RaveCompletionListener listener);

    void setLoginStatusListener(RaveLoginStatusListener listener);

    void checkCrossAppLogin(RaveCompletionListener listener);

    RaveCALState getCALState();

    void setCALOptOut(boolean optOut);
}
