package co.midalor.sdk;

import android.content.Context;

import co.midalor.sdk.internal.core.auth.RaveAuthRESTAPI;
import co.midalor.util.logger.RaveLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * App-configured key/value settings, read from assets/RaveSettings.json (a flat JSON object of
 * string values). A key set with set() wins over the file.
 */
public final class RaveSettings {

    private static final String TAG = "RaveSettings";
    private static final String SETTINGS_FILE = "RaveSettings.json";

    public static final class General {
        public static final String AllowForceDisconnect = "RaveSettings.General.AllowForceDisconnect";
        public static final String ServerURL = "RaveSettings.General.ServerURL";

        private General() {
        }
    }

    private static final Map<String, String> settings = new HashMap<String, String>();
    /**
     * Keys given through set(), including ones set to null; load() skips them.
     */
    private static final Set<String> overridden = new HashSet<String>();

    private RaveSettings() {
    }

    /** The value of that key, or null when it is not set. */
    public static synchronized String get(String key) {
        return settings.get(key);
    }

    /** True only when the value is "true" (any case). */
    public static boolean getAsBoolean(String key) {
        // A missing key is null, which parses as false.
        return Boolean.parseBoolean(get(key));
    }

    /** Sets a key; it then wins over the settings file. A null value unsets it. */
    public static synchronized void set(String key, String value) {
        // The key is recorded even for null, so a later load() cannot bring back a value unset
        // here.
        overridden.add(key);
        if (value == null) {
            settings.remove(key);
        } else {
            settings.put(key, value);
        }
    }

    /** Reads the settings file from the assets; keys set with set() are kept. */
    public static synchronized void load(Context context) {
        try {
            // A second load() adds or replaces file keys but keeps keys that are no longer in the
            // file.
            Map<String, String> file = RaveAuthRESTAPI.toMap(new JSONObject(new String(RaveAuthRESTAPI.readAll(context.getAssets().open(SETTINGS_FILE)), "UTF-8")));
            // File values lose to keys set in code, whether set() ran before or after load().
            file.keySet().removeAll(overridden);
            settings.putAll(file);
        } catch (IOException e) {
            // A missing file is only logged; the settings keep their current values.
            RaveLog.w(TAG, "No " + SETTINGS_FILE + " in the assets", e);
        } catch (JSONException e) {
            RaveLog.e(TAG, SETTINGS_FILE + " is not a JSON object", e);
        }
    }
}
