package co.midalor.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import co.midalor.sdk.internal.core.auth.RaveAuthRESTAPI;
import co.midalor.util.logger.RaveLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Localized strings (assets/RaveStrings.json, a flat JSON object of key to text) and images from
 * the SDK assets. An unknown key comes back as itself.
 */
public class RaveAssetsContext {

    private static final String TAG = "RaveAssetsContext";
    private static final String STRINGS_FILE = "RaveStrings.json";
    private static final RaveAssetsContext instance = new RaveAssetsContext();

    private Context context;
    private Map<String, String> strings;

    public static RaveAssetsContext getInstance() {
        return instance;
    }

    /** The context used when a caller has none (for example no current activity yet). */
    public synchronized void setContext(Context context) {
        // Dropping the loaded strings makes the next lookup load them again with the new context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        strings = null;
    }

    /** The text for that key; the key itself when unknown, and "" for a null key. */
    public CharSequence getString(Context context, CharSequence key) {
        if (key == null) {
            return "";
        }
        String text = getStrings(context).get(key.toString());
        // An unknown key is returned as is, so untranslated keys show their raw text.
        return text != null ? text : key;
    }

    private synchronized Map<String, String> getStrings(Context context) {
        if (strings == null) {
            Context source = context != null ? context : this.context;
            // With no context the empty result is not cached, so a later call that has a context
            // still loads the file.
            if (source == null) {
                return new HashMap<String, String>();
            }
            // Starts as an empty map so that a missing or bad file leaves an empty map cached, and
            // the file is not read again.
            strings = new HashMap<String, String>();
            try {
                strings = RaveAuthRESTAPI.toMap(new JSONObject(new String(RaveAuthRESTAPI.readAll(source.getAssets().open(STRINGS_FILE)), "UTF-8")));
            } catch (IOException e) {
                RaveLog.w(TAG, "No " + STRINGS_FILE + " in the assets", e);
            } catch (JSONException e) {
                RaveLog.e(TAG, STRINGS_FILE + " is not a JSON object", e);
            }
        }
        return strings;
    }

    /** The image at that assets path, or null when it is missing. */
    public Bitmap getImage(Context context, String assetPath) {
        Context source = context != null ? context : this.context;
        if (source == null || assetPath == null) {
            return null;
        }
        try {
            InputStream in = source.getAssets().open(assetPath);
            // BitmapFactory returns null for data it cannot decode, so the result can be null even
            // when the asset exists.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (IOException e) {
            RaveLog.w(TAG, "No image " + assetPath + " in the assets", e);
            return null;
        }
    }
}
