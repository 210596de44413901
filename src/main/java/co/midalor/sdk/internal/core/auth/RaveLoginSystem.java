/*
 * Keeps the current user's session in one RaveMetaUser held in memory and mirrored to private
 * SharedPreferences by persist after each change. Startup, network changes and onStart all lead
 * into validateSession, which refreshes the user record or drops a session the server rejects with
 * a 4xx. Startup and local logout then log in a guest whenever no sid is left. Adopting a session
 * through onNewSID also writes a small JSON record with this app's sid and user id to a shared
 * external folder, and checkCAL reads the newest record of another app to adopt its login. The
 * opt-out flag lives in the same preferences and overrides the CAL state.
 */
package co.midalor.sdk.internal.core.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.sdk.internal.core.RaveCoreSupport;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.login.RaveLoginStatusListener;
import co.midalor.util.logger.RaveLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Owns the session lifecycle: it persists the meta user in SharedPreferences, restores and
 * revalidates the session, adopts new sessions, logs out locally and runs the cross-app login
 * (CAL) check.
 */
public class RaveLoginSystem {

    private static final String TAG = "RaveLoginSystem";
    /**
     * Store name for both the session keys and the cross-app opt-out flag, so clearing this store
     * drops both.
     */
    private static final String PREFS_NAME = "rave_login_system";
    private static final String KEY_SID = "sid";
    private static final String KEY_RAVE_ID = "rave_id";
    private static final String KEY_STATE = "state";
    private static final String KEY_USER = "user";
    private static final String KEY_CAL_OPT_OUT = "cal_opt_out";
    /** Folder on shared storage that holds one cross-app login record per app. */
    private static final String CAL_FOLDER = "MidaLorCAL";

    /**
     * Replaced by setContext; every preference and CAL file access uses whichever context is set
     * at call time.
     */
    private Context context;
    private RaveCoreAuthentication core;
    private RaveAuthRESTAPI restAPI;
    private RaveMetaUser metaUser = new RaveMetaUser();
    /**
     * Result of the last checkCAL run or opt-in; it stays UNKNOWN until checkCAL or
     * setCALOptOut(false) changes it.
     */
    private RaveAuthenticationManager.RaveCALState calState = RaveAuthenticationManager.RaveCALState.UNKNOWN;
    /**
     * True while a user record is held: storeUser and setHasCurrentUserData set it, and clearCache
     * and clearSession clear it.
     */
    private boolean hasCurrentUserData;

    public RaveLoginSystem(Context context, RaveCoreAuthentication core, RaveAuthRESTAPI restAPI) {
        this.context = context;
        this.core = core;
        this.restAPI = restAPI;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public RaveMetaUser getMetaUser() {
        return metaUser;
    }

    /**
     * Restores the persisted session, then validates it with the server when there is one;
     * without a session a guest logs in.
     */
    public void didInitialize(RaveCompletionListener listener) {
        SharedPreferences prefs = prefs();
        metaUser.sid = prefs.getString(KEY_SID, null);
        metaUser.raveId = prefs.getString(KEY_RAVE_ID, null);
        String state = prefs.getString(KEY_STATE, null);
        // persist stores the state as the enum constant's name, so valueOf maps it back to the
        // same constant.
        metaUser.state = state == null ? null : RaveUser.RaveUserState.valueOf(state);
        metaUser.user = null;
        String userJSON = prefs.getString(KEY_USER, null);
        if (userJSON != null) {
            try {
                // A stored user that fails to parse is logged and left null, so the sid is kept
                // but no user is held until validation fetches one.
                metaUser.user = new User(new JSONObject(userJSON));
            } catch (JSONException e) {
                RaveLog.e(TAG, "Stored user is unreadable", e);
            }
        }
        hasCurrentUserData = metaUser.user != null;
        metaUser.initialized = true;
        // Wrapped so that, once validation has run, a missing sid (none stored, or dropped after a
        // 4xx) leads into a guest login instead of completing the caller directly.
        validateSession(withGuestSession(listener));
    }

    public void didNetworkChange(RaveCompletionListener listener) {
        validateSession(listener);
    }

    public void onStart(RaveCompletionListener listener) {
        validateSession(listener);
    }

    /**
     * The server rejected the session: it is dropped locally and LOGGED_OUT is fired.
     */
    public void invalidSID(RaveCompletionListener listener) {
        // LOGGED_OUT fires only after the cleared state is persisted, so the meta user already
        // shows no session when it goes out.
        clearSession();
        core.fireLoginStatusUpdated(RaveLoginStatusListener.RaveLoginStatus.LOGGED_OUT, null);
        RaveCoreSupport.callSafely(TAG, listener, null);
    }

    /**
     * Refreshes the user of the current session. A session the server rejects (4xx) is dropped;
     * without network the session is kept.
     */
    private void validateSession(final RaveCompletionListener listener) {
        // Captured so the answer can be compared with the sid that is current when it arrives.
        final String sid = metaUser.sid;
        if (sid == null) {
            RaveCoreSupport.callSafely(TAG, listener, null);
            return;
        }
        restAPI.fetchCurrentUser(sid, new RaveAuthRESTAPI.AuthUserListener() {

            @Override
            public void onComplete(User user, RaveException exception) {
                // Example: if a new login set the sid to "B" while the fetch for "A" ran, the "A"
                // answer neither stores a user nor drops "B", and the listener gets no error.
                if (!sid.equals(metaUser.sid)) {
                    // The session changed meanwhile; this answer is stale.
                    RaveCoreSupport.callSafely(TAG, listener, null);
                } else if (exception == null) {
                    // The id is taken from the fetched user before storeUser, so storeUser's id
                    // check matches and the state is refreshed too.
                    metaUser.raveId = user.getUuid();
                    storeUser(user);
                    RaveCoreSupport.callSafely(TAG, listener, null);
                } else if (exception instanceof RaveNoNetworkException) {
                    // Without network the stored sid, id and user are kept and the caller sees
                    // success.
                    RaveCoreSupport.callSafely(TAG, listener, null);
                } else if (exception.getErrorCode() >= 400 && exception.getErrorCode() < 500) {
                    // Example: a 401 or 404 drops the session through invalidSID, while a 500
                    // keeps it and passes the error on. invalidSID completes this same listener,
                    // so when the caller is the startup wrapper a guest login follows.
                    RaveLog.i(TAG, "Stored session rejected: " + exception.getMessage());
                    invalidSID(listener);
                } else {
                    RaveCoreSupport.callSafely(TAG, listener, exception);
                }
            }
        });
    }

    public void onUserUpdated(User user, RaveCompletionListener listener) {
        // A null user leaves the stored record untouched, and the listener still completes without
        // error.
        if (user != null) {
            storeUser(user);
        }
        RaveCoreSupport.callSafely(TAG, listener, null);
    }

    private void storeUser(User user) {
        metaUser.user = user;
        // The state follows the record only when the record belongs to the stored identity.
        // Example: with raveId "A", a record for "B" replaces the user but keeps A's state.
        if (user.getUuid() != null && user.getUuid().equals(metaUser.raveId)) {
            metaUser.state = user.getState();
        }
        hasCurrentUserData = true;
        // persist writes all four session keys, so a sid and id set by the caller just before are
        // saved in the same commit.
        persist();
    }

    /**
     * Adopts a new session: fetches its user, stores sid, id, state and user, and writes the
     * cross-app login record. A null sid completes with an error.
     */
    public void onNewSID(final String sid, final String pluginKeyName, final boolean merged,
            final RaveCompletionListener listener) {
        if (sid == null) {
            // Checked before any request, so nothing is fetched or changed for a missing sid.
            RaveCoreSupport.callSafely(TAG, listener, new RaveException("No session ID"));
            return;
        }
        restAPI.fetchCurrentUser(sid, new RaveAuthRESTAPI.AuthUserListener() {

            @Override
            public void onComplete(User user, RaveException exception) {
                if (exception != null) {
                    // On failure nothing is changed, so the previous session, if any, stays in
                    // place.
                    RaveCoreSupport.callSafely(TAG, listener, exception);
                } else {
                    // The plugin key and the merged flag are used only in this log line.
                    RaveLog.d(TAG, "New session for " + user.getUuid() + " via " + pluginKeyName
                            + (merged ? " (merged)" : ""));
                    // Order matters: the sid and id must be set before storeUser, whose id check
                    // takes the state, and before writeCALRecord, which writes nothing while
                    // either is null.
                    metaUser.sid = sid;
                    metaUser.raveId = user.getUuid();
                    storeUser(user);
                    writeCALRecord();
                    RaveCoreSupport.callSafely(TAG, listener, null);
                }
            }
        });
    }

    public void onSIDDeleted(RaveCompletionListener listener) {
        // Only the sid goes; the id, state and user record stay stored, so the identity outlives
        // the session.
        metaUser.sid = null;
        persist();
        RaveCoreSupport.callSafely(TAG, listener, null);
    }

    /**
     * Drops the cached current user. With clearUser the identity (id and state) goes too.
     */
    public void clearCache(boolean clearUser) {
        metaUser.user = null;
        hasCurrentUserData = false;
        // Example: clearCache(false) keeps raveId and state, so a later record for the same uuid
        // still updates the state in storeUser.
        if (clearUser) {
            metaUser.raveId = null;
            metaUser.state = null;
        }
        persist();
    }

    /**
     * Local logout: clears the session, user and plugin tokens, removes this app's cross-app
     * login record, fires LOGGED_OUT and logs in a guest.
     */
    public void logOutAndClearCache(RaveCompletionListener listener) {
        clearSession();
        // Every plugin token group is removed, not just one plugin's.
        core.getPluginPersistenceManager().clearAll();
        core.fireLoginStatusUpdated(RaveLoginStatusListener.RaveLoginStatus.LOGGED_OUT, null);
        // The wrapper is invoked directly; with the sid just cleared, it starts a guest login
        // whose result reaches the caller.
        withGuestSession(listener).onComplete(null);
    }

    /**
     * Completes the listener once there is a session: without one a guest logs in first, and the
     * guest login's result is what the listener gets.
     */
    private RaveCompletionListener withGuestSession(final RaveCompletionListener listener) {
        return new RaveCompletionListener() {

            @Override
            public void onComplete(RaveException exception) {
                // In this branch the incoming exception is dropped and only the guest login's
                // result is reported.
                if (metaUser.sid == null) {
                    MidaLor.authenticationManager.loginAsGuest(null, listener);
                } else {
                    RaveCoreSupport.callSafely(TAG, listener, exception);
                }
            }
        };
    }

    private void clearSession() {
        metaUser.sid = null;
        metaUser.raveId = null;
        metaUser.state = null;
        metaUser.user = null;
        hasCurrentUserData = false;
        persist();
        // This app's own CAL record goes too, so other apps stop finding this session; delete
        // reports a missing file only through its return value, which is ignored.
        getCALFile(context.getPackageName()).delete();
    }

    public void setHasCurrentUserData(boolean hasCurrentUserData) {
        this.hasCurrentUserData = hasCurrentUserData;
    }

    private void persist() {
        // putString with a null value removes that key, so a cleared field reads back as null in
        // didInitialize; commit writes synchronously before returning.
        prefs().edit()
                .putString(KEY_SID, metaUser.sid)
                .putString(KEY_RAVE_ID, metaUser.raveId)
                .putString(KEY_STATE, metaUser.state == null ? null : metaUser.state.name())
                .putString(KEY_USER, metaUser.user == null ? null : metaUser.user.toJSON().toString())
                .commit();
    }

    /**
     * Looks for another app's login record. When this app has no authenticated user, a session is
     * created from it and adopted (LOGGED_IN); otherwise the state is FOUND.
     */
    public void checkCAL(final RaveCompletionListener listener) {
        // The opt-out is checked first, so an opted-out app neither reads other apps' records nor
        // adopts a login.
        if (isCALOptedOut()) {
            calState = RaveAuthenticationManager.RaveCALState.OPTED_OUT;
            RaveCoreSupport.callSafely(TAG, listener, null);
            return;
        }
        JSONObject record = findOtherCALRecord();
        String uuid = record == null ? null : record.optString("uuid", null);
        String otherSid = record == null ? null : record.optString("sid", null);
        // A record missing either field counts as no record.
        if (uuid == null || otherSid == null) {
            calState = RaveAuthenticationManager.RaveCALState.NOT_FOUND;
            RaveCoreSupport.callSafely(TAG, listener, null);
        } else if (uuid.equals(metaUser.raveId)
                || (metaUser.raveId != null && metaUser.state == RaveUser.RaveUserState.AUTHENTICATED)) {
            // Reached when the other record names the same user, or when this app already holds an
            // authenticated identity, which is not replaced. Example: an own raveId "B" in the
            // ANONYMOUS state and a record for "A" fall through to the else branch and adopt "A".
            calState = RaveAuthenticationManager.RaveCALState.FOUND;
            RaveCoreSupport.callSafely(TAG, listener, null);
        } else {
            // The other app's sid and uuid are exchanged for a session of this app; if the request
            // fails, the found record stays unused and FOUND is reported with the error.
            restAPI.createSession(otherSid, uuid, new RaveAuthRESTAPI.AuthSidListener() {

                @Override
                public void onComplete(String sid, RaveException exception) {
                    if (exception != null) {
                        calState = RaveAuthenticationManager.RaveCALState.FOUND;
                        RaveCoreSupport.callSafely(TAG, listener, exception);
                    } else {
                        // onNewSID gets no plugin key and merged false; it stores the adopted
                        // session and writes this app's own record for that user.
                        onNewSID(sid, null, false, new RaveCompletionListener() {

                            @Override
                            public void onComplete(RaveException exception) {
                                if (exception == null) {
                                    // LOGGED_IN is fired and the cache policy is told only after
                                    // onNewSID has persisted the session.
                                    calState = RaveAuthenticationManager.RaveCALState.LOGGED_IN;
                                    core.fireLoginStatusUpdated(RaveLoginStatusListener.RaveLoginStatus.LOGGED_IN, null);
                                    MidaLor.getManager().getCachePolicy().onLogin();
                                } else {
                                    calState = RaveAuthenticationManager.RaveCALState.FOUND;
                                }
                                RaveCoreSupport.callSafely(TAG, listener, exception);
                            }
                        });
                    }
                }
            });
        }
    }

    public RaveAuthenticationManager.RaveCALState getCALState() {
        // setCALOptOut(true) leaves calState unchanged, so the stored flag is checked here on
        // every call.
        return isCALOptedOut() ? RaveAuthenticationManager.RaveCALState.OPTED_OUT : calState;
    }

    public void setCALOptOut(boolean optOut) {
        // The flag is written first because writeCALRecord checks it; on opt-in the record can
        // then be written.
        prefs().edit().putBoolean(KEY_CAL_OPT_OUT, optOut).commit();
        if (optOut) {
            getCALFile(context.getPackageName()).delete();
        } else {
            // Opting back in forgets the last result until checkCAL runs again; the record is
            // rewritten only when a sid and an id are present.
            calState = RaveAuthenticationManager.RaveCALState.UNKNOWN;
            writeCALRecord();
        }
    }

    private boolean isCALOptedOut() {
        return prefs().getBoolean(KEY_CAL_OPT_OUT, false);
    }

    private File getCALFile(String packageName) {
        // Example: package com.example.game maps to MidaLorCAL/cal_com.example.game.json under
        // external storage; findOtherCALRecord relies on this cal_ prefix and .json suffix.
        return new File(new File(Environment.getExternalStorageDirectory(), CAL_FOLDER), "cal_" + packageName + ".json");
    }

    /**
     * Records this app's user and session on shared storage for other apps, unless opted out.
     */
    private void writeCALRecord() {
        // Nothing is written while opted out or without both a sid and an id, so a written record
        // always pairs a session with its user.
        if (isCALOptedOut() || metaUser.sid == null || metaUser.raveId == null) {
            return;
        }
        File file = getCALFile(context.getPackageName());
        // time is the write time in milliseconds, which findOtherCALRecord uses to pick the newest
        // record.
        JSONObject record = RaveAuthRESTAPI.json("package", context.getPackageName(), "uuid", metaUser.raveId,
                "sid", metaUser.sid, "time", System.currentTimeMillis());
        try {
            // Creates the MidaLorCAL folder on the first write; failures then surface as an
            // IOException from the stream.
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            out.write(record.toString().getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            RaveLog.w(TAG, "Cannot write the cross-app login record", e);
        }
    }

    /**
     * The newest record written by another app, or null.
     */
    private JSONObject findOtherCALRecord() {
        // listFiles returns null when the folder is missing or unreadable, and then no record is
        // found.
        File[] files = getCALFile(context.getPackageName()).getParentFile().listFiles();
        String own = getCALFile(context.getPackageName()).getName();
        JSONObject newest = null;
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                // Skips this app's own file and anything not named like a record.
                if (!name.startsWith("cal_") || !name.endsWith(".json") || name.equals(own)) {
                    continue;
                }
                try {
                    JSONObject record = new JSONObject(new String(RaveAuthRESTAPI.readAll(new FileInputStream(file)), "UTF-8"));
                    // Example: records with times 100 and 250 give the 250 one. A missing time
                    // reads as 0, and on a tie the file listed first stays.
                    if (newest == null || record.optLong("time") > newest.optLong("time")) {
                        newest = record;
                    }
                } catch (IOException e) {
                    // An unreadable or malformed file is logged and skipped, and the search goes
                    // on.
                    RaveLog.w(TAG, "Cannot read " + name, e);
                } catch (JSONException e) {
                    RaveLog.w(TAG, "Cannot read " + name, e);
                }
            }
        }
        return newest;
    }
}
