/*
 * Links connect plugins, the authentication REST client and the login system into one manager for
 * signing in, connecting and disconnecting accounts, and logging out. Most operations are
 * asynchronous chains: look up a plugin by key name, obtain its token, call the REST client,
 * update the login system's stored user or session, then run a post-login or post-connect action
 * that shows toasts, checks readiness and starts friend sync. The instance keeps state that later
 * calls depend on: an initialisation flag set when the login system finishes starting, the plugin
 * host, and per-plugin conflict, disconnect and token-import policies that fall back to defaults.
 * Most entry points assert that the system is started or initialised before running. Nearly every
 * listener is called through callSafely, so a listener that throws is logged and does not break
 * the chain.
 */
package co.midalor.sdk.internal.core;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveToast;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.RavePermissionManager;
import co.midalor.sdk.internal.core.auth.RaveAuthRESTAPI;
import co.midalor.sdk.internal.core.auth.RaveConnectPluginHost;
import co.midalor.sdk.internal.core.auth.RaveLoginSystem;
import co.midalor.sdk.internal.core.auth.RaveMetaUser;
import co.midalor.sdk.internal.core.auth.RavePluginPersistenceManager;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.login.RaveLoginStatusListener;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.util.logger.RaveLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * This class provides connectivity between Connect Plugins,
 * the authentication REST API, and the login system.
 *
 */
public class RaveAuthenticationManagerImpl extends RaveCoreSupport implements RaveAuthenticationManager, RaveCoreAuthentication {

    /**
     * Log tag for every message from this class; it is also passed as the tag argument to each
     * callSafely call.
     */
    private static final String TAG = "RaveAuthenticationManager";

    /**
     * Created when the field is initialised rather than in the constructor, so plugins can be
     * registered before onRaveInit runs initPlugins.
     */
    private RaveConnectPluginHost pluginHost = new RaveConnectPluginHost();
    /**
     * The REST client, login system and persistence manager are each built once in the constructor
     * and later receive context changes through setContext.
     */
    private RaveAuthRESTAPI restAPI;
    private RaveLoginSystem loginSystem;
    private RavePluginPersistenceManager pluginTokenManager;
    /**
     * Per-plugin conflict policies keyed by plugin name; getConflictResolutionPolicyFor uses the
     * default when a name has no entry or maps to null.
     */
    private HashMap<String, RaveConflictResolutionPolicy> conflictResolutionPolicies;
    private RaveConflictResolutionPolicy defaultConflictResolutionPolicy;
    /**
     * Per-plugin disconnect policies; a null result from getDisconnectPolicyFor makes
     * disconnectFromInternal disconnect without asking.
     */
    private HashMap<String, RaveDisconnectPolicy> disconnectPolicies;
    private RaveDisconnectPolicy defaultDisconnectPolicy;
    /**
     * Per-plugin token import policies; getTokenImportPolicyFor is the only lookup and falls back
     * to the default.
     */
    private HashMap<String, RaveTokenImportPolicy> tokenImportPolicies;
    private RaveTokenImportPolicy defaultTokenImportPolicy;
    /**
     * Becomes true only inside the didInitialize completion and is never reset; until then
     * didNetworkChange and onStart do nothing and never call their listener.
     */
    private boolean isInitialized;
    /**
     * Single slot: each setLoginStatusListener replaces the previous listener, and
     * fireLoginStatusUpdated reaches only the one now stored.
     */
    private RaveLoginStatusListener loginStatusListener;
    /**
     * Extra observer told the outcome of every init, network-change and start run of the login
     * system, after the per-call listener.
     */
    private RaveCompletionListener loginSystemRunListener;
    
    public RaveAuthenticationManagerImpl(Context context) {
        super(context);
        // The REST client has to exist first because the login system is built with it.
        restAPI = new RaveAuthRESTAPI(context, this);
        loginSystem = new RaveLoginSystem(context, this, restAPI);
        pluginTokenManager = new RavePluginPersistenceManager(context);
        conflictResolutionPolicies = new HashMap<String, RaveConflictResolutionPolicy>();
        // Defaults are anonymous inner classes, so they reach this instance's methods such as
        // mergeAccountWith and connectTo when they run.
        defaultConflictResolutionPolicy = createDefaultConflictResolutionPolicy();
        disconnectPolicies = new HashMap<String, RaveDisconnectPolicy>();
        defaultDisconnectPolicy = createDefaultDisconnectPolicy();
        tokenImportPolicies = new HashMap<String, RaveTokenImportPolicy>();
        defaultTokenImportPolicy = createDefaultTokenImportPolicy();
        isInitialized = false;
    }
    
    @Override
    public void setContext(Context context) {
        // Passes the new context to the three collaborators that keep one; the plugin host
        // receives a context only when initPlugins runs.
        super.setContext(context);
        loginSystem.setContext(context);
        restAPI.setContext(context);
        pluginTokenManager.setContext(context);
    }
    
    @Override
    public void onRaveInit(final RaveCompletionListener listener) {
        // Plugins are initialised with the current context first; readiness updates and friend
        // sync wait until the login system reports that its start is done.
        pluginHost.initPlugins(getContext());
        loginSystem.didInitialize(new RaveCompletionListener() {
            
            @Override
            public void onComplete(RaveException exception) {
                // Set whether or not the login system returned an error, so even a failed start
                // unlocks onStart and didNetworkChange.
                isInitialized = true;
                pluginHost.updateReadiness();
                // Friend sync is passed true only here, at initialisation; later runs from onStart
                // and didNetworkChange pass false.
                pluginHost.syncFriends(true);
                // The cache policy hears of a login only when a session id already exists once the
                // login system has finished starting.
                if (getMetaUser().getSid() != null) {
                    MidaLor.getManager().getCachePolicy().onLogin();
                }
                
                // The caller's listener is told first, then the run listener, and both get the
                // same exception object.
                if (listener != null) {
                    listener.onComplete(exception);
                }
                
                if (loginSystemRunListener != null) {
                    loginSystemRunListener.onComplete(exception);
                }
            }
        });
    }
    
    @Override
    public void didNetworkChange(final RaveCompletionListener listener) {
        // When initialisation has not yet finished, this is a silent no-op and the listener is
        // never called.
        if (isInitialized) {
            loginSystem.didNetworkChange(new RaveCompletionListener() {
                
                @Override
                public void onComplete(RaveException exception) {
                    // Friend sync starts after the login system's network-change run ends, even if
                    // that run failed.
                    pluginHost.syncFriends(false);
                    
                    if (listener != null) {
                        listener.onComplete(exception);
                    }
                    
                    if (loginSystemRunListener != null) {
                        loginSystemRunListener.onComplete(exception);
                    }
                }
            });
        }
    }
    
    @Override
    public void setLoginSystemRunListener(RaveCompletionListener listener) {
        loginSystemRunListener = listener;
    }
    
    @Override
    public void invalidSID(RaveCompletionListener listener) {
        loginSystem.invalidSID(listener);
    }
    
    @Override
    public void onStart(final RaveCompletionListener listener) {
        // Same gate as didNetworkChange: before initialisation nothing runs and the listener is
        // never called.
        if (isInitialized) {
            loginSystem.onStart(new RaveCompletionListener() {
                
                @Override
                public void onComplete(RaveException exception) {
                    
                    if (listener != null) {
                        listener.onComplete(exception);
                    }
                    
                    if (loginSystemRunListener != null) {
                        loginSystemRunListener.onComplete(exception);
                    }
                }
            });
            
            // Unlike didNetworkChange, friend sync starts at once, without waiting for the login
            // system's onStart to complete.
            pluginHost.syncFriends(false);
        }
    }
    
    @Override
    public String getSessionID() {
        // Returns the login system's stored sid, which is null when no session exists.
        return getMetaUser().getSid();
    }
    
    @Override
    public boolean isLoggedIn() {
        // Logged in means the stored user has a Rave id; a sid is not required.
        return getMetaUser().getRaveId() != null;
    }
    
    @Override
    public boolean isAnonymous() {
        RaveMetaUser metaUser = getMetaUser();
        // Having no Rave id counts as anonymous, so a user who is not logged in is also reported
        // as anonymous.
        return metaUser.getRaveId() == null || metaUser.getState() == RaveUser.RaveUserState.ANONYMOUS;
    }
    
    @Override
    public RaveMetaUser getMetaUser() {
        return loginSystem.getMetaUser();
    }
    
    @Override
    public RavePluginPersistenceManager getPluginPersistenceManager() {
        return pluginTokenManager;
    }
    
    @Override
    public void onUserUpdated(User user, RaveCompletionListener listener) {
        // The login system stores the updated user and completes the listener.
        loginSystem.onUserUpdated(user, listener);
    }
    
    @Override
    public void registerDeviceId(String deviceId, RaveCompletionListener listener) {
        restAPI.registerDeviceId(deviceId, listener);
    }
    
    @Override
    public Collection<? extends RaveConnectPlugin> getConnectPlugins() {
        return pluginHost.getPlugins();
    }
    
    @Override
    public Object getConnectPlugin(String pluginName) {
        // Returns Object, so callers such as the post-login actions cast it to RaveConnectPlugin;
        // null means no plugin has that name.
        return pluginHost.getPlugin(pluginName);
    }
    
    @Override
    public void registerConnectPlugin(String pluginName) {
        // Null names and names already registered are ignored. Only four fixed names are
        // recognised, each mapped to an internal plugin class loaded by reflection; any other name
        // is dropped without a log entry, and a class that fails to load leaves the plugin
        // unregistered.
        if (pluginName != null && pluginHost.getPlugin(pluginName) == null) {
            if (pluginName.equals("Facebook")) {
                RaveConnectPlugin plugin = createPrivatePlugin("co.midalor.sdk.internal.plugin.RaveFacebookConnectPlugin");
                if (plugin != null) {
                    registerConnectPlugin(plugin);
                }
            } else if (pluginName.equals("Google+")) {
                RaveConnectPlugin plugin = createPrivatePlugin("co.midalor.sdk.internal.plugin.RaveGplusConnectPlugin");
                if (plugin != null) {
                    registerConnectPlugin(plugin);
                }
            } else if (pluginName.equals("Twitter")) {
                RaveConnectPlugin plugin = createPrivatePlugin("co.midalor.sdk.internal.plugin.RaveTwitterConnectPlugin");
                if (plugin != null) {
                    registerConnectPlugin(plugin);
                }
            } else if (pluginName.equals("Phonebook")) {
                RaveConnectPlugin plugin = createPrivatePlugin("co.midalor.sdk.internal.plugin.RavePhonebookConnectPlugin");
                if (plugin != null) {
                    registerConnectPlugin(plugin);
                }
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    private RaveConnectPlugin createPrivatePlugin(String className) {
        // Loads the class with this class's own loader and calls its public no-argument
        // constructor. Each checked reflection failure is logged and turned into a null return,
        // which registerConnectPlugin treats as nothing to register.
        ClassLoader classLoader = getClass().getClassLoader();
        RaveConnectPlugin plugin = null;
        try {
            Class<? extends RaveConnectPlugin> pluginClass = (Class<? extends RaveConnectPlugin>) classLoader
                    .loadClass(className);
            Constructor<? extends RaveConnectPlugin> constructor = pluginClass.getConstructor();
            plugin = constructor.newInstance();
        } catch (ClassNotFoundException e) {
            RaveLog.e(TAG, "Class not found - " + className, e);
        } catch (NoSuchMethodException e) {
            RaveLog.e(TAG, "No suitable constructor found - " + className, e);
        } catch (InvocationTargetException e) {
            RaveLog.e(TAG, "Error creating instance of " + className, e);
        } catch (InstantiationException e) {
            RaveLog.e(TAG, "Error creating instance of " + className, e);
        } catch (IllegalAccessException e) {
            RaveLog.e(TAG, "Error creating instance of " + className, e);
        }
        
        return plugin;
    }
    
    @Override
    public void registerConnectPlugin(RaveConnectPlugin plugin) {
        // Adds an already built plugin, for example one made by createPrivatePlugin.
        pluginHost.addPlugin(plugin);
    }
    
    @Override
    public void loginAsGuest(String extUserId, final RaveCompletionListener listener) {
        // Requires the system to be started. The chain then registers an anonymous user for the
        // external id, stores it as current user, creates a session for its uuid and hands the sid
        // to the login system; the first error ends the chain at the listener.
        assertSystemStarted();
        
        restAPI.registerAnonymous(extUserId, new RaveAuthRESTAPI.AuthUserListener() {
            
            @Override
            public void onComplete(final User user, RaveException exception) {
                if (exception != null) {
                    callSafely(TAG, listener, exception);
                } else {
                    // The user is saved locally before a session exists, so a failure in
                    // createSession leaves the new user stored with no sid.
                    saveToCurrentUser(user, null, true);
                    // Session created from the freshly registered uuid alone, with null as the
                    // first argument.
                    restAPI.createSession(null, user.getUuid(), new RaveAuthRESTAPI.AuthSidListener() {
                        
                        @Override
                        public void onComplete(String sid, RaveException exception) {
                            if (exception != null) {
                                callSafely(TAG, listener, exception);
                                return;
                            }
                            // No plugin key is given and the merged flag is false, since no plugin
                            // took part in a guest login.
                            loginSystem.onNewSID(sid, null, false, new RaveCompletionListener() {
                                
                                @Override
                                public void onComplete(RaveException exception) {
                                    callSafely(TAG, listener, exception);
                                }
                            });
                        }
                    });
                }
            }
        });
    }
    
    @Override
    public void loginWith(final String pluginName, final RaveCompletionListener listener) {
        // Requires the system to be started. It first tries to attach the plugin to the existing
        // session; if that fails or finds no session, it falls back to creating a session through
        // the plugin and, failing that, to registering a new account.
        assertSystemStarted();
        
        // An unknown plugin name completes the listener with an error, and no token is requested.
        final RaveConnectPlugin plugin = pluginHost.getPlugin(pluginName);
        if (plugin == null) {
            callSafely(TAG, listener, new RaveException("No connect plugin registered by name " + pluginName));
            
        } else {
            
            // Passing true picks the signing-in progress text; when the plugin already holds a
            // token the callback runs at once with no progress shown.
            acquireToken(plugin, true, new RaveCompletionListener() {
                
                @Override
                public void onComplete(RaveException exception) {
                    if (exception != null) {
                        callSafely(TAG, listener, exception);
                    } else {
                        RaveLog.d(TAG, "Token acquired for plugin [" + pluginName + "]");
                        // Read before the connect call, so isNewUser reflects whether the user was
                        // anonymous before this plugin was attached.
                        final RaveUser.RaveUserState initialState = getMetaUser().getState();
                        
                        RaveAuthRESTAPI.AuthConnectStateListener connectStateListener = new RaveAuthRESTAPI.AuthConnectStateListener() {
                            
                            @Override
                            public void onComplete(User user, Collection<String> changeSet,
                                    RaveConnectPlugin.ConnectState state, RaveException exception) {
                                // The exception is tested first, which matters on the no-session
                                // path where state is null: the fallback runs without reading the
                                // state.
                                if (exception != null || !state.isConnected) {
                                    // Fall back to creating a session, then to registering a new account
                                    RaveLog.d(TAG, "Falling back to login");
                                    attemptCreateSessionWithRegisterFallback(plugin, false, listener);
                                } else {
                                    boolean isNewUser = initialState == RaveUser.RaveUserState.ANONYMOUS;
                                    RaveMetaUser metaUser = getMetaUser();
                                    // Returned data is copied into the stored user only when the
                                    // server's uuid matches the local Rave id; otherwise the local
                                    // user stays as it was.
                                    if (user.getUuid() != null && user.getUuid().equals(metaUser.getRaveId())) {
                                        saveToCurrentUser(user, changeSet, false);
                                    }
                                    
                                    // The post-connect action is run at once with no exception; it
                                    // refreshes the user and later completes the caller's
                                    // listener.
                                    callSafely(TAG, createPostConnectAction(pluginName, isNewUser, listener), null);
                                }
                            }
                        };
                        
                        // With a session the plugin is linked to that account; without one a
                        // synthetic No session error sends the flow straight into the
                        // create-session-or-register fallback.
                        if (getMetaUser().getSid() != null) {
                            restAPI.connectViaPlugin(plugin, false, connectStateListener);
                        } else {
                            connectStateListener.onComplete(null, null, null, new RaveException("No session"));
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Creates a session through the plugin, or else registers a new account through it. The
     * session path always reports newUser as false; the register path reports the inverse of
     * isNotNewUser. For example, loginWith passes false, so a successful register shows the
     * new-user welcome. If registration also fails, only that last error reaches the listener.
     */
    public void attemptCreateSessionWithRegisterFallback(final RaveConnectPlugin plugin, final boolean isNotNewUser, final RaveCompletionListener listener) {
        final String pluginName = plugin.getKeyName();
        attemptCreateSession(plugin, new RaveCompletionListener() {
            
            @Override
            public void onComplete(RaveException exception) {
                if (exception == null) {
                    callSafely(TAG, createPostLoginAction(pluginName, false, listener), null);
                } else {
                    RaveLog.d(TAG, "Falling back to register");
                    attemptRegisterNewUser(plugin, new RaveCompletionListener() {
                        
                        @Override
                        public void onComplete(RaveException exception) {
                            if (exception == null) {
                                callSafely(TAG, createPostLoginAction(pluginName, !isNotNewUser, listener), null);
                            } else {
                                callSafely(TAG, listener, exception);
                            }
                        }
                    });
                }
            }
        });
    }
    
    @Override
    public void connectTo(String pluginName, RaveCompletionListener listener) {
        RaveLog.d(TAG, "connectTo");
        // Uses the plugin's own conflict policy or the default, without forcing the link.
        connectToInternal(pluginName, false, getConflictResolutionPolicyFor(pluginName), listener);
    }
    
    @Override
    public void connectTo(String pluginName, RaveConflictResolutionPolicy policy, RaveCompletionListener listener) {
        RaveLog.d(TAG, "connectTo");
        // The caller's policy is used as given; when it is null, attemptConnect hands conflict
        // errors straight to the listener.
        connectToInternal(pluginName, false, policy, listener);
    }
    
    @Override
    public void forceConnectTo(String pluginName, RaveCompletionListener listener) {
        RaveLog.d(TAG, "forceConnectTo");
        // Same as connectTo but with force set, which is sent to connectViaPlugin; the default
        // conflict dialog uses it when the user chooses to move the account.
        connectToInternal(pluginName, true, getConflictResolutionPolicyFor(pluginName), listener);
    }
    
    private void connectToInternal(final String pluginName, final boolean force,
            final RaveConflictResolutionPolicy policy, final RaveCompletionListener listener) {
        // Requires initialisation and an existing sid. It then obtains the plugin's token with the
        // connecting progress text, links the plugin to the account through attemptConnect, and
        // runs the post-connect action on success.
        assertInitialized();
        
        if (getMetaUser().getSid() == null) {
            callSafely(TAG, listener, new RaveException("No session"));
        } else {
            final RaveConnectPlugin plugin = pluginHost.getPlugin(pluginName);
            if (plugin == null) {
                callSafely(TAG, listener, new RaveException("No connect plugin registered by name " + pluginName));
            } else {
                acquireToken(plugin, false, new RaveCompletionListener() {
                    
                    @Override
                    public void onComplete(RaveException exception) {
                        if (exception != null) {
                            callSafely(TAG, listener, exception);
                        } else {
                            // Captured after the token arrives but before the connect request, so
                            // a user who was anonymous beforehand is treated as new.
                            final RaveUser.RaveUserState initialState = getMetaUser().getState();
                            attemptConnect(plugin, force, policy, new RaveCompletionListener() {
                                
                                @Override
                                public void onComplete(RaveException exception) {
                                    if (exception == null) {
                                        final boolean isNewUser = initialState == RaveUser.RaveUserState.ANONYMOUS;
                                        // The wrapper calls the listener directly rather than
                                        // through callSafely, so on this success path the listener
                                        // is expected to be non-null and anything it throws is not
                                        // caught.
                                        createPostConnectAction(pluginName, isNewUser, new RaveCompletionListener() {
                                            
                                            @Override
                                            public void onComplete(RaveException exception) {
                                                listener.onComplete(exception);
                                            }
                                        }).onComplete(exception);
                                    } else {
                                        callSafely(TAG, listener, exception);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }
    
    @Override
    public void disconnectFrom(String pluginName, RaveCompletionListener listener) {
        assertInitialized();
        // Passes true so that a successful server disconnect also logs the plugin out locally.
        disconnectFromInternal(pluginName, true, listener);
    }
    
    @Override
    public boolean lastKnownReadinessOf(String pluginName) {
        assertSystemStarted();
        RaveConnectPlugin plugin = pluginHost.getPlugin(pluginName);
        // An unregistered plugin reads as not ready instead of raising an error.
        return plugin == null ? false : plugin.getLastKnownReadiness();
    }
    
    @Override
    public void checkReadinessOf(String pluginName, RaveReadinessListener listener) {
        assertSystemStarted();
        RaveConnectPlugin plugin = pluginHost.getPlugin(pluginName);
        if (plugin == null) {
            // An unknown plugin reports not ready, together with an error.
            callSafely(TAG, false, listener, new RaveException("No connect plugin registered by name " + pluginName));
        } else {
            plugin.checkReadiness(listener);
        }
    }
    
    @Override
    public String getCurrentTokenFrom(String pluginName, RaveConnectPlugin.RaveTokenType tokenType) {
        assertInitialized();
        RaveConnectPlugin plugin = pluginHost.getPlugin(pluginName);
        // Both token getters return null for an unregistered plugin; this overload passes the
        // requested token type on to the plugin.
        return plugin == null ? null : plugin.getCurrentToken(tokenType);
    }
    
    @Override
    public String getCurrentTokenFrom(String pluginName) {
        assertInitialized();
        RaveConnectPlugin plugin = pluginHost.getPlugin(pluginName);
        return plugin == null ? null : plugin.getCurrentToken();
    }
    
    @Override
    public void useTokenForRaveUpgradeWith(String pluginKeyName, String token) {
        // The plugin host keeps the token under the plugin key name; this method does not check
        // that the plugin is registered.
        pluginHost.putUpgradeToken(pluginKeyName, token);
    }
    
    @Override
    public void logOut(final RaveCompletionListener listener) {
        // Requires the system to be started and a logged-in user. Online with a listener, the
        // local logout waits until the server reply and ignores its error. Online without a
        // listener, the local logout runs at once while deleteSession goes ahead in the
        // background. Offline, only the local logout runs.
        assertSystemStarted();
        
        if (!MidaLor.isLoggedIn()) {
            callSafely(TAG, listener, new RaveException("Not logged in"));
        } else {
            boolean networkAvailable = MidaLor.isNetworkAvailable(getContext());
            if (networkAvailable) {
                restAPI.deleteSession(new RaveCompletionListener() {
                    
                    @Override
                    public void onComplete(RaveException exception) {
                        // With a listener, the local logout waits until the server session is deleted
                        if (listener != null) {
                            pluginHost.logOut();
                            loginSystem.logOutAndClearCache(listener);
                        }
                    }
                });
            }
            
            // Covers the two cases the callback above skips: a null listener or no network. With a
            // listener and network the local logout happens only in the callback, so in each case
            // it runs once.
            if (listener == null || !networkAvailable) {
                pluginHost.logOut();
                loginSystem.logOutAndClearCache(listener);
            }
        }
    }
    
    @Override
    public void fetchConnectStateOf(String pluginName, final RaveConnectStateListener listener) {
        // Requires initialisation. An unknown plugin reports not connected with a null user id and
        // an error. Otherwise the server's state is fetched, the returned user and change set are
        // saved, and the listener receives the connected flag and the plugin-side user id.
        assertInitialized();
        
        final RaveConnectPlugin plugin = pluginHost.getPlugin(pluginName);
        if (plugin == null) {
            callSafely(TAG, false, null, listener, new RaveException("No connect plugin registered by name "
                    + pluginName));
        } else {
            restAPI.fetchConnectStateOf(plugin, new RaveAuthRESTAPI.AuthConnectStateListener() {
                
                @Override
                public void onComplete(User user, Collection<String> changeSet,
                        RaveConnectPlugin.ConnectState connectState, RaveException exception) {
                    if (exception != null) {
                        callSafely(TAG, false, null, listener, exception);
                    } else {
                        // The last argument is true only for plugins that have a third-party
                        // source.
                        saveToCurrentUser(user, changeSet, plugin.getThirdPartySource() != null);
                        callSafely(TAG, connectState.isConnected, connectState.userId, listener, exception);
                    }
                }
            });
        }
    }
    
    @Override
    public void fetchThirdPartyInfo(String thirdPartyKey, final RaveConnectStateListener listener) {
        assertInitialized();
        
        // Linear scan that uses the first plugin whose third-party source equals the key; the key
        // must not be null, because equals is called on it.
        for (RaveConnectPlugin plugin : pluginHost.getPlugins()) {
            if (thirdPartyKey.equals(plugin.getThirdPartySource())) {
                fetchConnectStateOf(plugin.getKeyName(), listener);
                return;
            }
        }
        
        callSafely(TAG, false, null, listener, new RaveException("No connect plugin found for third party key "
                + thirdPartyKey));
    }
    
    @Override
    public void mergeAccountWith(final String pluginKeyName, final RaveCompletionListener listener) {
        assertInitialized();
        
        // Fails fast offline with a no-network exception built from a string key, before any
        // plugin lookup.
        if (!MidaLor.isNetworkAvailable(getContext())) {
            callSafely(TAG, listener, new RaveNoNetworkException("RSNoInternetConnectionErrorStr"));
        } else {
            final RaveConnectPlugin plugin = pluginHost.getPlugin(pluginKeyName);
            if (plugin == null) {
                callSafely(TAG, listener, new RaveException("Login provider [" + pluginKeyName + "] not registered"));
            } else if (plugin.getRaveAuthKey() == null || plugin.getRaveAuthDictionary() == null) {
                callSafely(TAG, listener, new RaveException("Login provider [" + pluginKeyName + "] does not support merge"));
            } else {
                restAPI.mergeAccountWith(plugin, new RaveAuthRESTAPI.AuthMergeListener() {
                    @Override
                    public void onComplete(String uuid, RaveException exception) {
                        if (exception != null) {
                            callSafely(TAG, listener, exception);
                        } else {
                            RaveLog.d(TAG, "Successfully merged into user " + uuid);
                            // After a successful merge the local sid is dropped and the cache
                            // cleared, and then the user logs in again with the same plugin.
                            loginSystem.onSIDDeleted(null);
                            loginSystem.clearCache(true);
                            
                            // Plugin token groups are snapshotted after the cache is cleared and
                            // restored once the login completes, whether or not it succeeded.
                            final Map<String, Map<String, String>> tokenGroupsBackup = getPluginPersistenceManager().getTokenGroupsBackup();
                            
                            loginWith(plugin.getKeyName(), new RaveCompletionListener() {
                                
                                @Override
                                public void onComplete(RaveException exception) {
                                    getPluginPersistenceManager().restoreTokenGroupsFromBackup(tokenGroupsBackup);
                                    callSafely(TAG, listener, exception);
                                }
                            });
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Connect-state form of callSafely: a null listener is skipped, and any Throwable the listener
     * throws is logged instead of travelling back into the REST callback.
     */
    protected void callSafely(String tag, boolean isConnected, String userId, RaveConnectStateListener listener,
            RaveException exception) {
        if (listener != null) {
            try {
                listener.onComplete(isConnected, userId, exception);
            } catch (Throwable t) {
                RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
            }
        }
    }
    
    /**
     * Readiness form of callSafely with the same rules: null listeners skipped, throws caught and
     * logged.
     */
    protected void callSafely(String tag, boolean isReady, RaveReadinessListener listener, RaveException exception) {
        if (listener != null) {
            try {
                listener.onComplete(isReady, exception);
            } catch (Throwable t) {
                RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
            }
        }
    }
    
    /**
     * Builds the action run after a successful login. It ignores the exception it receives, shows
     * the welcome toast, fires LOGGED_IN, checks plugin readiness, notifies the cache policy and
     * starts friend sync. The caller's listener is completed with null only when the readiness
     * check answers, whatever it reports, so the cache and sync calls are usually started before
     * the listener runs.
     */
    public RaveCompletionListener createPostLoginAction(final String pluginKeyName, final boolean newUser, final RaveCompletionListener listener) {
        return new RaveCompletionListener() {
            
            @Override
            public void onComplete(RaveException exception) {
                // The status is fired through the global authentication manager, cast to
                // RaveCoreAuthentication, rather than through this instance.
                RaveToast.showWelcomeToast(getContext(), newUser);
                ((RaveCoreAuthentication) MidaLor.authenticationManager)
                        .fireLoginStatusUpdated(RaveLoginStatusListener.RaveLoginStatus.LOGGED_IN, null);
                // The plugin is looked up again by key and used without a null check, so the key
                // must name a registered plugin.
                RaveConnectPlugin plugin = (RaveConnectPlugin) getConnectPlugin(pluginKeyName);                                
                plugin.checkReadiness(new RaveReadinessListener() {
                    
                    @Override
                    public void onComplete(boolean isReady, RaveException exception) {
                        callSafely(TAG, listener, null);
                    }
                });
                
                MidaLor.getManager().getCachePolicy().onLogin();                
                
                ((RaveCoreContacts) MidaLor.contactsManager).tryFriendsSync(pluginKeyName, true, null);
            }
        };
    }
        
    /**
     * Builds the action run after a successful connect. It refreshes the current user first; a
     * failed refresh only clears the login system's has-current-user-data flag and logs a warning,
     * so the connect still succeeds. The welcome toast and cache login run only for a new user,
     * and the listener is completed with null once the readiness check answers.
     */
    public RaveCompletionListener createPostConnectAction(final String pluginKeyName, final boolean newUser, final RaveCompletionListener listener) {
        return new RaveCompletionListener() {
            
            @Override
            public void onComplete(RaveException exception) {
                MidaLor.usersManager.updateCurrent(new RaveCompletionListener() {
                    
                    @Override
                    public void onComplete(RaveException exception) {
                        if (exception != null) {
                            loginSystem.setHasCurrentUserData(false);
                            RaveLog.w(TAG, exception.getLocalizedMessage(), exception);
                        } else {
                            loginSystem.setHasCurrentUserData(true);
                        }
                        
                        if (newUser) {
                            RaveToast.showWelcomeToast(getContext(), newUser);
                            MidaLor.getManager().getCachePolicy().onLogin();
                        }
                        
                        RaveConnectPlugin plugin = (RaveConnectPlugin) getConnectPlugin(pluginKeyName);
                        plugin.checkReadiness(new RaveReadinessListener() {

                            @Override
                            public void onComplete(boolean isReady, RaveException exception) {
                                callSafely(TAG, listener, null);
                            }
                            
                        });
                        
                        ((RaveCoreContacts) MidaLor.contactsManager).tryFriendsSync(pluginKeyName, true, null);
                    }
                });
            }
        };
    }
    
    @Override
    public void setDefaultConflictResolutionPolicy(RaveConflictResolutionPolicy policy) {
        // A null default leaves plugins without their own policy with no policy at all, so
        // conflicts are returned to the caller as errors.
        defaultConflictResolutionPolicy = policy;
    }
    
    @Override
    public void setConflictResolutionPolicyFor(String pluginName, RaveConflictResolutionPolicy policy) {
        // Storing null for a name makes the lookup fall back to the default policy.
        conflictResolutionPolicies.put(pluginName, policy);
    }
    
    @Override
    public void setDisconnectPolicyFor(String pluginName, RaveDisconnectPolicy policy) {
        // A null per-plugin entry falls back to the default disconnect policy.
        disconnectPolicies.put(pluginName, policy);
    }
    
    @Override
    public void setDefaultDisconnectPolicy(RaveDisconnectPolicy policy) {
        // A null default here makes disconnects with no per-plugin policy run at once, with no
        // confirmation step.
        defaultDisconnectPolicy = policy;
    }
    
    /**
     * The policy is accepted but not stored, so it has no effect.
     */
    @Override
    public void setInvalidTokenPolicyFor(String pluginName, RaveInvalidTokenPolicy policy) {
        // ignored
        
    }
    
    /**
     * Also accepted and not stored; nothing in this class reads an invalid-token policy.
     */
    @Override
    public void setDefaultInvalidTokenPolicy(RaveInvalidTokenPolicy policy) {
        // ignored
        
    }
    
    @Override
    public void setLoginStatusListener(RaveLoginStatusListener listener) {
        // Replaces any listener set before; null stops status notifications.
        this.loginStatusListener = listener;
    }
    
    /**
     * Reached from createPostLoginAction through the global manager, so LOGGED_IN appears here
     * after each login that goes through that action.
     */
    @Override
    public void fireLoginStatusUpdated(RaveLoginStatusListener.RaveLoginStatus status, RaveException e) {
        RaveLog.d(TAG, "Firing login status " + status);
        if (loginStatusListener != null) {
            loginStatusListener.onLoginStatusChanged(status, e);
        }
    }
    
    @Override
    public void setDefaultTokenImportPolicy(RaveTokenImportPolicy policy) {
        // Consulted only through getTokenImportPolicyFor, for plugins without their own entry.
        defaultTokenImportPolicy = policy;
    }
    
    @Override
    public void setTokenImportPolicyFor(String pluginName, RaveTokenImportPolicy policy) {
        // A null value for a name falls back to the default import policy.
        tokenImportPolicies.put(pluginName, policy);
    }
    
    @Override
    public void checkCrossAppLogin(final RaveCompletionListener listener) {
        // Requires initialisation. Without external storage write permission, it asks through the
        // current activity and continues only if the permission is granted; a denial completes the
        // listener with a cancellation.
        assertInitialized();
        
        if (!RavePermissionManager.checkPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            RavePermissionManager.requestPermission(MidaLor.getManager().getCurrentActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, null, new RavePermissionManager.PermissionRequestCallback() {
                
                @Override
                public void onRequestCompleted(String[] permissions, int[] grantResults) {
                    // Just one permission is requested, so the first grant result is the only one
                    // read.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        loginSystem.checkCAL(listener);
                    } else {
                        callSafely(TAG, listener, new RaveCanceledException("Permission denied"));
                    }
                }
            });
        } else {
            loginSystem.checkCAL(listener);
        }
    }
    
    @Override
    public RaveCALState getCALState() {
        // Both CAL accessors require initialisation and pass straight through to the login system.
        assertInitialized();
        return loginSystem.getCALState();
    }
    
    @Override
    public void setCALOptOut(boolean optOut) {
        assertInitialized();
        loginSystem.setCALOptOut(optOut);
    }
    
    public static String createUUID() {
        // Removes the four hyphens from the random UUID's 36-character text, leaving 32 hex
        // characters; for example 123e4567-e89b-12d3-a456-426614174000 becomes
        // 123e4567e89b12d3a456426614174000.
        return UUID.randomUUID().toString().replace("-", "");
    }
    
    /**
     * Completes at once when the plugin already holds a token, without showing progress. Otherwise
     * it shows sign-in or connect progress text, picked by isSignIn, and asks the plugin for a new
     * token. An exception thrown synchronously by the plugin is wrapped and passed to the
     * listener, which is called directly and so must be non-null. Progress is not dismissed here.
     */
    @Override
    public void acquireToken(RaveConnectPlugin plugin, boolean isSignIn, RaveCompletionListener listener) {
        if (plugin.getCurrentToken() != null) {
            listener.onComplete(null);
        } else {
            
            if (isSignIn) {
                MidaLor.getProgress().show("Signing in with " + plugin.getDisplayName() + "...", null);
            } else {
                MidaLor.getProgress().show("Connecting with " + plugin.getDisplayName() + "...", null);
            }
            
            try {
                plugin.getNewToken(listener);
            } catch (Exception t) {
                listener.onComplete(new RaveException(t));
            }
        }
    }
    
    /**
     * Plugins with neither a Rave auth key nor a third-party source cannot be linked on the
     * server, so they count as connected at once with no request sent.
     */
    private void attemptConnect(final RaveConnectPlugin plugin,
            boolean force, final RaveConflictResolutionPolicy conflictResolutionPolicy,
            final RaveCompletionListener listener) {
        RaveLog.d(TAG, "Attempting connect");
        if (plugin.getRaveAuthKey() == null && plugin.getThirdPartySource() == null) {
            RaveLog.d(TAG, "Plugin does not have Rave Auth Key or Third Party Source");
            callSafely(TAG, listener, null);
        } else {
            RaveLog.d(TAG, "Connecting via plugin");
            restAPI.connectViaPlugin(plugin, force, new RaveAuthRESTAPI.AuthConnectStateListener() {
                
                @Override
                public void onComplete(User user, Collection<String> changeSet,
                        RaveConnectPlugin.ConnectState connectState, RaveException exception) {
                    
                    // Stays null unless the server returned one of the three conflict codes
                    // handled below.
                    RaveConflictResolutionPolicy.ConflictType conflictType = null;
                    
                    if (exception == null) {
                        // On success the returned data is stored only when its uuid matches the
                        // local Rave id.
                        RaveMetaUser metaUser = getMetaUser();
                        if (user.getUuid() != null && user.getUuid().equals(metaUser.getRaveId())) {
                            saveToCurrentUser(user, changeSet, plugin.getThirdPartySource() != null);
                        }
                    } else if (exception.getErrorCode() == 442 || exception.getErrorCode() == 443
                            || exception.getErrorCode() == 445) {
                        
                        // Codes 442, 443 and 445 are the only errors treated as conflicts; any
                        // other error drops to the final callSafely. A conflict seen while not
                        // logged in is passed back unchanged, without a policy.
                        if (!MidaLor.isLoggedIn()) {
                            callSafely(TAG, listener, exception);
                            return;
                        }
                        
                        // 445 means the plugin account is already in use; 442 and 443 both mean it
                        // is already associated with a Rave account.
                        if (exception.getErrorCode() == 445) {
                            conflictType = RaveConflictResolutionPolicy.ConflictType.PluginAccountAlreadyInUse;
                        } else {
                            conflictType = RaveConflictResolutionPolicy.ConflictType.PluginAccountAlreadyAssociatedWithRaveAccount;
                        }
                        
                        // Guest or personalized users with an already-associated account are
                        // merged automatically, with no policy consulted; error code 459 from the
                        // merge is reported to the caller as success.
                        if (conflictType == RaveConflictResolutionPolicy.ConflictType.PluginAccountAlreadyAssociatedWithRaveAccount
                                && (MidaLor.isLoggedInAsGuest() || MidaLor.isPersonalized())) {
                            mergeAccountWith(plugin.getKeyName(), new RaveCompletionListener() {
                                
                                @Override
                                public void onComplete(RaveException exception) {
                                    if (exception != null && exception.getErrorCode() == 459) {
                                        callSafely(TAG, listener, null);
                                    } else {
                                        callSafely(TAG, listener, exception);
                                    }
                                }
                            });
                            
                            return;
                        } else {
                            
                            // With no policy the conflict error is returned as is.
                            if (conflictResolutionPolicy == null) {
                                callSafely(TAG, listener, exception);
                                return;
                            }
                            
                            // The policy finishes through its callback, which wraps any exception
                            // it is given. A Throwable the policy throws straight away is logged
                            // and replaced by a generic conflict error.
                            try {
                                conflictResolutionPolicy.onConnectConflict(plugin.getKeyName(), conflictType, exception,
                                        new RaveConflictResolutionCallback() {
                                            
                                            @Override
                                            public void conflictHandlingComplete(Exception ex) {
                                                callSafely(TAG, listener,
                                                        ex == null ? null : new RaveException(ex));
                                            }
                                        });
                                
                            } catch (Throwable t) {
                                RaveLog.e(TAG, t.getLocalizedMessage(), t);
                                callSafely(TAG, listener,
                                        new RaveException("There was an error handling the account conflict: "
                                                + t.getLocalizedMessage()));
                            }
                            
                            return;
                        }
                    }
                    
                    // Reached on success, with a null exception, and for every error code other
                    // than 442, 443 and 445.
                    callSafely(TAG, listener, exception);
                }
            });
        }
    }
    
    /**
     * Plugins that cannot authenticate are refused. When shouldMergeBeforeCreatingSession allows
     * it, the current account is first merged into the plugin's account; a failed merge is only
     * logged and session creation goes ahead. The new sid goes to the login system with the plugin
     * key and whether the merge succeeded.
     */
    public void attemptCreateSession(final RaveConnectPlugin plugin, final RaveCompletionListener listener) {
        RaveLog.d(TAG, "Attempting create session");
        if (plugin.getRaveAuthKey() == null && plugin.getThirdPartySource() == null) {
            callSafely(TAG, listener,
                    new RaveException("Can not create a session using plugin [" + plugin.getDisplayName() + "]"));
        } else {
            // One-element array as a mutable holder, since anonymous classes can capture only
            // final locals. The merge callback writes it before session creation starts, so
            // sidListener reads the final value.
            final boolean[] mergedResult = { false };
            
            final RaveAuthRESTAPI.AuthSidListener sidListener = new RaveAuthRESTAPI.AuthSidListener() {
                
                @Override
                public void onComplete(String sid, RaveException exception) {
                    if (exception != null) {
                        callSafely(TAG, listener, exception);
                    } else {
                        loginSystem.onNewSID(sid, plugin.getKeyName(), mergedResult[0], new RaveCompletionListener() {
                            
                            @Override
                            public void onComplete(RaveException exception) {
                                callSafely(TAG, listener, exception);
                            }
                        });
                    }
                }
            };
            
            // Merge and session creation are chained: the session request is sent only from inside
            // the merge callback.
            if (shouldMergeBeforeCreatingSession()) {
                // Attempt to perform guest merge first
                restAPI.mergeAccountWith(plugin, new RaveAuthRESTAPI.AuthMergeListener() {
                    
                    @Override
                    public void onComplete(String uuid, RaveException exception) {
                        if (exception != null) {
                            RaveLog.d(TAG, "Got an exception while trying to merge " + exception.getMessage(),
                                    exception);
                        } else {
                            RaveLog.d(TAG, "Merged into uuid " + uuid);
                            mergedResult[0] = true;
                        }
                        
                        restAPI.createSessionUsingConnectPlugin(plugin, sidListener);
                    }
                });
            } else {
                restAPI.createSessionUsingConnectPlugin(plugin, sidListener);
            }
        }
    }
    
    /**
     * Merging needs all three conditions: a sid, a Rave id, and a state other than AUTHENTICATED.
     * A guest with a session gives true; an authenticated user, or anyone without a sid, gives
     * false.
     */
    private boolean shouldMergeBeforeCreatingSession() {
        boolean shouldMerge = true;
        RaveMetaUser metaUser = getMetaUser();
        String oldUserUUID = metaUser.getRaveId();
        boolean wasNonAuth = metaUser.getState() != RaveUser.RaveUserState.AUTHENTICATED;
        boolean haveSID = metaUser.getSid() != null;            
        
        shouldMerge &= haveSID;
        shouldMerge &= oldUserUUID != null;
        shouldMerge &= wasNonAuth;
        
        return shouldMerge;
    }
    
    /**
     * Same capability check as attemptCreateSession, then registration through the plugin;
     * doPostRegister turns the new user into a session.
     */
    public void attemptRegisterNewUser(final RaveConnectPlugin plugin, final RaveCompletionListener listener) {
        if (plugin.getRaveAuthKey() == null && plugin.getThirdPartySource() == null) {
            callSafely(TAG, listener,
                    new RaveException("Can not register a user using plugin [" + plugin.getDisplayName() + "]"));
        } else {
            restAPI.registerUsingConnectPlugin(plugin, new RaveAuthRESTAPI.AuthUserListener() {
                
                @Override
                public void onComplete(User user, RaveException exception) {
                    if (exception != null) {
                        callSafely(TAG, listener, exception);
                    } else {
                        doPostRegister(user, plugin.getKeyName(), listener);
                    }
                }
            });
        }
    }
    
    /**
     * Matches the guest login steps: store the registered user, create a session for its uuid, and
     * give the sid to the login system, this time with the plugin key and the merged flag false.
     */
    private void doPostRegister(final User user, final String pluginKeyName, final RaveCompletionListener listener) {
        saveToCurrentUser(user, null, true);
        restAPI.createSession(null, user.getUuid(), new RaveAuthRESTAPI.AuthSidListener() {
            
            @Override
            public void onComplete(String sid, RaveException exception) {
                if (exception != null) {
                    callSafely(TAG, listener, exception);
                } else {
                    loginSystem.onNewSID(sid, pluginKeyName, false, new RaveCompletionListener() {
                        
                        @Override
                        public void onComplete(RaveException exception) {
                            callSafely(TAG, listener, exception);
                        }
                    });
                }
            }
        });
    }
    
    /**
     * Requires a logged-in user and a registered plugin. Plugins that cannot talk to the server
     * are only logged out locally and report success. Otherwise the disconnect policy decides, and
     * a successful server disconnect saves the returned user data.
     */
    private void disconnectFromInternal(final String pluginName, final boolean logOutOfPlugin,
            final RaveCompletionListener listener) {
        if (!MidaLor.isLoggedIn()) {
            callSafely(TAG, listener, new RaveException("Not logged in"));
        } else {
            RaveLog.d(TAG, "disconnectFrom");
            final RaveConnectPlugin plugin = pluginHost.getPlugin(pluginName);
            if (plugin == null) {
                callSafely(TAG, listener, new RaveException("No connect plugin registered by name " + pluginName));
            } else {
                if (plugin.getRaveAuthKey() == null && plugin.getThirdPartySource() == null) {
                    plugin.logOut();
                    callSafely(TAG, listener, null);
                } else {
                    
                    final RaveDisconnectPolicy policy = getDisconnectPolicyFor(pluginName);
                    // Wrapped in a Runnable so the same request can run at once or be deferred
                    // until the policy callback allows it.
                    final Runnable disconnectAction = new Runnable() {
                        
                        @Override
                        public void run() {
                            restAPI.disconnectViaPlugin(plugin, new RaveAuthRESTAPI.AuthConnectStateListener() {
                                
                                @Override
                                public void onComplete(User user, Collection<String> changeSet,
                                        RaveConnectPlugin.ConnectState connectState, RaveException exception) {
                                    if (exception != null) {
                                        callSafely(TAG, listener, exception);
                                    } else {
                                        // False only from the disassociate dialog, which keeps the
                                        // plugin's token so the connectTo that follows can reuse
                                        // it through acquireToken.
                                        if (logOutOfPlugin) {
                                            plugin.logOut();
                                        }
                                        // The third-party flag is true only when the plugin has a
                                        // third-party source.
                                        saveToCurrentUser(user, changeSet, plugin.getThirdPartySource() != null);
                                        callSafely(TAG, listener, exception);
                                    }
                                }
                            });
                        }
                    };
                    
                    if (policy == null) {
                        // disconnectAction is immediately executed if there is no policy
                    	// stated for this application.
                        disconnectAction.run();
                    } else {
                        // The policy's callback has three outcomes: an exception is wrapped and
                        // returned, approval runs the disconnect, and refusal completes with a
                        // cancellation.
                        policy.onDisconnect(pluginName, new RaveDisconnectResolutionCallback() {
                            
                            @Override
                            public void finishDisconnectHandling(boolean doDisconnect, Exception exception) {
                                if (exception != null) {
                                    callSafely(TAG, listener, new RaveException(exception));
                                } else if (doDisconnect) {
                                    disconnectAction.run();
                                } else {
                                    callSafely(TAG, listener, new RaveCanceledException("Canceled"));
                                }
                            }
                        });
                    }
                }
            }
        }
    }
    
    private RaveConflictResolutionPolicy getConflictResolutionPolicyFor(String pluginName) {
        // A name with no entry, or one mapped to null, gets the default, which may itself be null.
        RaveConflictResolutionPolicy policy = conflictResolutionPolicies.get(pluginName);
        if (policy == null) {
            policy = defaultConflictResolutionPolicy;
        }
        
        return policy;
    }
    
    /**
     * Default conflict handling. When not logged in, it hands back the original error. For an
     * already-associated account it dismisses progress, then merges if the user is a guest,
     * personalized, or the private auto-merge setting is on; else it offers a force-connect dialog
     * when force disconnect is allowed; else it shows an information dialog. Other conflict types,
     * here an account in use, get the switch-user dialog. Each null callback is skipped.
     */
    private RaveConflictResolutionPolicy createDefaultConflictResolutionPolicy() {
        return new RaveConflictResolutionPolicy() {
            
            @Override
            public void onConnectConflict(final String pluginName, final ConflictType conflictType, RaveException initialException,
                    final RaveConflictResolutionCallback callback) {
                if (!MidaLor.isLoggedIn() && callback != null) {
                    callback.conflictHandlingComplete(initialException);
                }
                else if (conflictType == ConflictType.PluginAccountAlreadyAssociatedWithRaveAccount) {
                    MidaLor.getProgress().dismiss();
                    if (MidaLor.isLoggedInAsGuest() || MidaLor.isPersonalized()
                            || RaveSettings.getAsBoolean("RaveSettings.Private.AutoMergeOnConnect")) {
                        mergeAccountWith(pluginName, new RaveCompletionListener() {
                            
                            @Override
                            public void onComplete(RaveException exception) {
                                // Error code 459 from the merge is reported as a resolved
                                // conflict, as in attemptConnect.
                                if (exception != null && exception.getErrorCode() == 459 && callback != null) {
                                    callback.conflictHandlingComplete(null);
                                } else if (callback != null) {
                                    callback.conflictHandlingComplete(exception);
                                }
                            }
                        });
                    } else if (RaveSettings.getAsBoolean(RaveSettings.General.AllowForceDisconnect)) {
                        // The plugin is fetched by name again; the dialog expects it to be
                        // registered.
                        forceUserConnection(pluginHost.getPlugin(pluginName), new RaveCompletionListener() {
                            
                            @Override
                            public void onComplete(RaveException exception) {
                                if (callback != null) {
                                    callback.conflictHandlingComplete(exception);
                                }
                            }
                        });
                    } else {
                        showForceDisconnectIsNotAllowedDialog(pluginHost.getPlugin(pluginName), new RaveCompletionListener() {
                            
                            @Override
                            public void onComplete(RaveException exception) {
                                if (callback != null) {
                                    callback.conflictHandlingComplete(exception);
                                }
                            }
                        });
                    }
                } else {
                    // Used for the in-use conflict: offers to disconnect the plugin and connect it
                    // again.
                    disassociateRaveConnection(pluginHost.getPlugin(pluginName), new RaveCompletionListener() {
                        
                        @Override
                        public void onComplete(RaveException exception) {
                            if (callback != null) {
                                callback.conflictHandlingComplete(exception);
                            }
                        }
                    });
                }
            }
        };
    }
    
    /**
     * Builds and shows the dialog on the UI thread of the current activity. Change disconnects the
     * plugin on the server but keeps its token, then calls connectTo with the default policy, so
     * another conflict can open a dialog again. Cancel logs the plugin out and reports success
     * with a null exception.
     */
    private void disassociateRaveConnection(final RaveConnectPlugin provider, final RaveCompletionListener listener) {
        RaveLog.d(TAG, "Showing disassociation conflict dialog");
        MidaLor.getManager().getCurrentActivity().runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MidaLor.getManager().getCurrentActivity());
                builder.setTitle(getLocalizedString("Account conflict"))
                        .setMessage(
                                String.format(getLocalizedString("RSAccountSwitchUser").toString(),
                                        getLocalizedString(provider.getDisplayName())))
                        .setPositiveButton(getLocalizedString("Change"), new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The progress cancel handler only logs; it does not stop the
                                // disconnect and reconnect.
                                MidaLor.getProgress().show(getLocalizedString("Connecting your account"),
                                        new RaveProgressDisplay.CancelHandler() {
                                    
                                    @Override
                                    public void onCancel() {
                                        RaveLog.i(TAG, "Unhandled cancel");
                                    }
                                });
                                
                                disconnectFromInternal(provider.getKeyName(), false, new RaveCompletionListener() {
                                    
                                    @Override
                                    public void onComplete(RaveException exception) {
                                        if (exception != null) {
                                            // Progress is dismissed only on failure; on success
                                            // connectTo goes on while the same progress stays
                                            // shown.
                                            RaveLog.e(TAG, "Error - " + exception.getMessage(), exception);
                                            MidaLor.getProgress().dismiss();
                                            callSafely(TAG, listener, exception);
                                        } else {
                                            connectTo(provider.getKeyName(), listener);
                                        }
                                    }
                                });
                            }
                        })
                        .setNegativeButton(getLocalizedString("Cancel"), new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                provider.logOut();
                                callSafely(TAG, listener, null);
                            }
                        })
                        .show();
            }
        });
    }
    
    // Asks whether to move the provider account to the current Rave user and, if confirmed, force-connects it
    private void forceUserConnection(final RaveConnectPlugin provider, final RaveCompletionListener listener) {
        RaveLog.d(TAG, "Showing force conflict dialog");
        // Built on the UI thread. Change calls forceConnectTo, which keeps the plugin's own or the
        // default conflict policy; Cancel logs the plugin out and completes with null, so the
        // caller sees success.
        MidaLor.getManager().getCurrentActivity().runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MidaLor.getManager().getCurrentActivity());
                builder.setTitle(getLocalizedString("Account conflict"))
                        .setMessage(
                                String.format(getLocalizedString("RSAccountChangeAssociation").toString(),
                                        getLocalizedString(provider.getDisplayName())))
                        .setPositiveButton(getLocalizedString("Change"), new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                forceConnectTo(provider.getKeyName(), listener);
                            }
                        })
                        .setNegativeButton(getLocalizedString("Cancel"), new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                provider.logOut();
                                callSafely(TAG, listener, null);
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Unlike the other two dialogs, this one is built and shown on the calling thread, not posted
     * with runOnUiThread. The only button logs the plugin out and completes the listener directly
     * with a cancellation, so the listener must be non-null.
     */
    private void showForceDisconnectIsNotAllowedDialog(final RaveConnectPlugin provider, final RaveCompletionListener listener) {
        String displayName = getLocalizedString(provider.getDisplayName()).toString();
        // The format string takes the localized display name three times.
        CharSequence errorMessage = String.format(getLocalizedString("RSAccountAlreadyConnectedToAnotherRaveAccount").toString(), 
                displayName, displayName, displayName);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(MidaLor.getManager().getCurrentActivity());
        builder.setTitle(getLocalizedString("Account conflict"))
            .setMessage(errorMessage)
            .setPositiveButton(getLocalizedString("Ok"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    provider.logOut();
                    listener.onComplete(new RaveCanceledException("Cancelled due to account conflict"));
                }
            });
        
        builder.show();
    }
    
    private CharSequence getLocalizedString(CharSequence stringKey) {
        // Keys are either string keys or plugin display names, and each is resolved against the
        // current activity.
        return RaveAssetsContext.getInstance().getString(MidaLor.getManager().getCurrentActivity(), stringKey);
    }
    
    private RaveDisconnectPolicy getDisconnectPolicyFor(String pluginName) {
        RaveDisconnectPolicy policy = disconnectPolicies.get(pluginName);
        if (policy == null) {
            policy = defaultDisconnectPolicy;
        } 
        
        return policy;
    }
    
    /**
     * Approves every disconnect at once, with no prompt and no error.
     */
    private RaveDisconnectPolicy createDefaultDisconnectPolicy() {
        return new RaveDisconnectPolicy() {
            
            @Override
            public void onDisconnect(String pluginName, RaveDisconnectResolutionCallback callback) {
                callback.finishDisconnectHandling(true, null);
            }
        };
    }
    
    /**
     * Public, so the token-import policy can be read from outside this class; a name with no entry
     * or a null entry gets the default.
     */
    public RaveTokenImportPolicy getTokenImportPolicyFor(String pluginName) {
        RaveTokenImportPolicy policy = tokenImportPolicies.get(pluginName);
        if (policy == null) {
            policy = defaultTokenImportPolicy;
        } 
        
        return policy;
    }
    
    /**
     * Default import policy. A token is imported when no one is logged in or the user is logged in
     * but not authenticated; only an authenticated user refuses it. After import, a user who is
     * not logged in goes through loginWith; otherwise connectTo runs with a null conflict policy,
     * so conflicts come back as errors rather than dialogs.
     */
    private RaveTokenImportPolicy createDefaultTokenImportPolicy() {
        return new RaveTokenImportPolicy() {

            @Override
            public boolean shouldImportToken(String pluginKeyName) {
                boolean shouldImport = true;
                
                // For example, a logged-in guest who is not authenticated imports the token, while
                // an authenticated user does not.
                if (!MidaLor.isLoggedIn() || (MidaLor.isLoggedIn() && !MidaLor.isAuthenticated())) {
                    shouldImport = true;
                } else {
                    shouldImport = false;
                }
                
                return shouldImport;
            }

            @Override
            public void performPostImportAction(String pluginKeyName, RaveCompletionListener listener) {                
                if (!MidaLor.isLoggedIn()) {
                    loginWith(pluginKeyName, listener);
                } else {
                    connectTo(pluginKeyName, null, listener);
                }
            }
        };
    }
}
