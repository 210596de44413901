/*
 * Reads the Chartboost app id and signature from a raw JSON resource and forwards the hosting
 * activity's lifecycle events to the Chartboost SDK. onCreate starts the SDK with those
 * credentials and then sends its own create event. Every other method passes the same stored
 * activity to the matching static Chartboost call.
 */
package pelleto.core.ChartboostWrapper;

import android.app.Activity;
import android.content.res.Resources;

import com.chartboost.sdk.Chartboost;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import pelleto.core.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ChartboostWrapper {

	private Activity mActivity;
	
	public ChartboostWrapper(Activity activity) {
		mActivity = activity;
	}
	
	/**
	 * Joins lines without separators, which JSON parsing tolerates; on a read error it logs and
	 * returns whatever was read so far, possibly an empty string.
	 */
	private String StreamToString(InputStream in) {
		StringBuilder sb = new StringBuilder();
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String read;
		try {
			while ((read = br.readLine()) != null) {
				sb.append(read);
			}
			br.close();
		} catch (Exception e) {
			Logger.e(e);
		}
		return sb.toString();
	}
	
	public void onCreate() {
		Resources resources = mActivity.getResources();
		// The resource is found by name at runtime; getIdentifier returns 0 if it is absent, and
		// openRawResource then throws.
		int id = resources.getIdentifier("bfg_default_settings", "raw", mActivity.getPackageName());
		InputStream inputStream = resources.openRawResource(id);
		
		String appId = null;
		String appSignature = null;
		String jsonString = StreamToString(inputStream);
		
		// If the JSON is malformed or a key is missing, the exception is only logged, and any
		// value not yet read stays null but is still passed to startWithAppId.
		try {
			JSONObject object = new JSONObject(jsonString);
			appId = object.getString("chartboost_appid");
			appSignature = object.getString("chartboost_appsignature");
		} catch (JSONException e) {
			Logger.e(e);
		}
		
	    // Configure Chartboost
        Chartboost.startWithAppId(mActivity, appId, appSignature);
        Chartboost.onCreate(mActivity);
	}
	
	public void onStart() {
		Chartboost.onStart(mActivity);
	}
	
	public void onResume() {
		Chartboost.onResume(mActivity);
	}
	
	public void onPause() {
		Chartboost.onPause(mActivity);
	}
	
	public void onStop() {
		Chartboost.onStop(mActivity);
	}
	
	public void onDestroy() {
		Chartboost.onDestroy(mActivity);
	}
	
	/**
	 * Tells the caller whether Chartboost handled the back press, so the activity can skip its
	 * default back handling.
	 */
	public boolean onBackPressed() {
        if (Chartboost.onBackPressed()) {
        	return true;
        }
        else {
        	return false;
        }
	}
	
}
