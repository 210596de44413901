/*
 * Holds the phone book's connect state as a cached token. getNewToken caches the grant string
 * under TOKEN_KEY once READ_CONTACTS is held or granted, getCurrentToken hands the token back only
 * while the permission still holds, and logOut clears it. syncFriends reads every email address
 * from the contacts provider and posts them with the PHONEBOOK source. Each of these uses the
 * context field, so initialize must run before any of them.
 */
package co.midalor.sdk.internal.plugin;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.connect.RaveConnectPluginBase;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.RavePermissionManager;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Phone book plugin: local only (no server identity). Its token is the user's READ_CONTACTS
 * grant, and its friend sync posts the device contacts' emails.
 */
public class RavePhonebookConnectPlugin extends RaveConnectPluginBase {

    /**
     * Cache key of the grant, shared by getNewToken, cacheToken, getCurrentToken and logOut.
     */
    public final static String TOKEN_KEY = "Phonebook";
    private static final String TAG = "RavePhonebookConnectPlugin";
    private static final String DISPLAY_NAME = "Phonebook";
    private static final String GRANTED = "granted";

    /**
     * Set by initialize and null until then; every permission check and the contacts query use it.
     */
    private Context context;

    public RavePhonebookConnectPlugin() {
        super();
    }

    @Override
    public void initialize(final Context ctx) {
        super.initialize(ctx);
        this.context = ctx;
    }

    @Override
    public String getKeyName() {
        return DISPLAY_NAME;
    }

    @Override
    public String getDisplayName() {
        return DISPLAY_NAME;
    }

    @Override
    public void getNewToken(final RaveCompletionListener listener) {
        // Already granted: cache the token and complete at once, without prompting the user.
        if (RavePermissionManager.checkPermission(context, Manifest.permission.READ_CONTACTS)) {
            cacheToken(TOKEN_KEY, GRANTED);
            callSafely(TAG, listener, null);
            return;
        }
        // Not yet granted: ask through the current activity, and finish from the callback instead
        // of here.
        RavePermissionManager.requestPermission(MidaLor.getManager().getCurrentActivity(), Manifest.permission.READ_CONTACTS, null, new RavePermissionManager.PermissionRequestCallback() {
            @Override
            public void onRequestCompleted(String[] permissions, int[] grantResults) {
                // Only one permission was requested, so its result sits at index 0.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    cacheToken(TOKEN_KEY, GRANTED);
                    callSafely(TAG, listener, null);
                } else {
                    // A refusal completes as a cancellation, not as a general failure.
                    callSafely(TAG, listener, new RaveCanceledException("Permission denied"));
                }
            }
        });
    }

    /**
     * The grant, while the user has connected the phone book and the permission still holds.
     */
    @Override
    public String getCurrentToken(final RaveConnectPlugin.RaveTokenType type) {
        // Checked on every call, so revoking the permission in system settings makes the plugin
        // look disconnected even though the grant is still cached.
        if (!RavePermissionManager.checkPermission(context, Manifest.permission.READ_CONTACTS)) {
            return null;
        }
        return getCachedToken(TOKEN_KEY);
    }

    @Override
    public void cacheToken(final String token) {
        cacheToken(TOKEN_KEY, token);
    }

    @Override
    public void logOut() {
        // The grant is cleared before the base logout runs.
        cacheToken(TOKEN_KEY, null);
        super.logOut();
    }

    @Override
    public void syncFriends(final RaveCompletionListener listener) {
        if (getCurrentToken() == null) {
            callSafely(TAG, listener, new RaveException("No token available"));
            return;
        }
        List<String> emails = new ArrayList<String>();
        // The projection holds just the address column, so column 0 below is always the email.
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Email.ADDRESS }, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String email = cursor.getString(0);
                    // Null addresses are skipped and repeats dropped, so an address stored on two
                    // contacts is posted once.
                    if (email != null && !emails.contains(email)) {
                        emails.add(email);
                    }
                }
            } finally {
                // Closed even when reading throws.
                cursor.close();
            }
        }
        // A null cursor still posts, with an empty list.
        postContacts(ContactsSource.PHONEBOOK, emails, null, listener);
    }

    /**
     * The phone book is this device's, so a granted token always belongs to the current user.
     */
    @Override
    protected void checkTokenUidMatchesRaveId(final RaveConnectPluginBase.UIDMatchListener listener) {
        listener.onCompletion(true, null);
    }

    @Override
    public String getConnectedId(final RaveUser user) {
        return null;
    }

    @Override
    public String getCurrentUid() {
        return null;
    }

    @Override
    public String getRaveAuthKey() {
        return null;
    }

    @Override
    public Map<String, ?> getRaveAuthDictionary() {
        return null;
    }
}
