package co.midalor.sdk.internal.core.auth;

import android.content.Context;
import android.content.SharedPreferences;

import co.midalor.util.logger.RaveLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Persistent storage of plugin tokens by group (a plugin's token key), each group a map of
 * name to value, kept in SharedPreferences as one JSON object per group.
 */
public class RavePluginPersistenceManager {

    private static final String TAG = "RavePluginPersistence";
    private static final String PREFS_NAME = "rave_plugin_tokens";

    private Context context;

    public RavePluginPersistenceManager(Context context) {
        this.context = context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The value stored under that name in that group, or null. */
    public synchronized String getToken(String group, String name) {
        // readGroup yields an empty map for a missing or unreadable group, so this returns null
        // rather than throwing.
        return readGroup(group).get(name);
    }

    /** Stores a value in a group; a null value removes it. */
    public synchronized void putToken(String group, String name, String value) {
        // Read-modify-write of the whole group, kept atomic by synchronized on this instance.
        Map<String, String> values = readGroup(group);
        if (value == null) {
            values.remove(name);
        } else {
            values.put(name, value);
        }
        // Removing the last name removes the group's key entirely.
        writeGroup(group, values);
    }

    /** Removes every group. */
    public synchronized void clearAll() {
        // Removes every group, whichever plugin wrote it. commit writes synchronously.
        prefs().edit().clear().commit();
    }

    /** A snapshot of every group. */
    public synchronized Map<String, Map<String, String>> getTokenGroupsBackup() {
        Map<String, Map<String, String>> backup = new HashMap<String, Map<String, String>>();
        // Every key in these prefs is a group, since only writeGroup writes here.
        for (String group : prefs().getAll().keySet()) {
            backup.put(group, readGroup(group));
        }
        return backup;
    }

    /** Writes the groups of a snapshot back, replacing those groups. */
    public synchronized void restoreTokenGroupsFromBackup(Map<String, Map<String, String>> backup) {
        // Groups missing from the backup are kept as they are. A null or empty map in the backup
        // removes that group.
        if (backup != null) {
            for (Map.Entry<String, Map<String, String>> entry : backup.entrySet()) {
                writeGroup(entry.getKey(), entry.getValue());
            }
        }
    }

    private Map<String, String> readGroup(String group) {
        Map<String, String> values = new HashMap<String, String>();
        String stored = prefs().getString(group, null);
        if (stored != null) {
            try {
                // An unreadable group reads as empty, so the next put overwrites it.
                values = RaveAuthRESTAPI.toMap(new JSONObject(stored));
            } catch (JSONException e) {
                RaveLog.e(TAG, "Token group " + group + " is unreadable", e);
            }
        }
        return values;
    }

    private void writeGroup(String group, Map<String, String> values) {
        if (values == null || values.isEmpty()) {
            prefs().edit().remove(group).commit();
        } else {
            // For example, a group with one name "token" is stored as the string {"token":"t"}.
            prefs().edit().putString(group, new JSONObject(values).toString()).commit();
        }
    }
}
