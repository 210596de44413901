/*
 * Holds a static activity set through SetAcivity and uses it to look up the notification icon's
 * drawable id by name.
 */
package pelleto.core.common;

import android.app.Activity;
import android.content.res.Resources;

public class ResourcesHelper {
	
	private static Activity sActivity;
	
	public static void SetAcivity(Activity activity) {
		sActivity = activity;
	}
	
	public static int GetNotificationIcon() {
		// Stays -1 if the lookup throws, for example before SetAcivity is called; a missing
		// drawable gives 0 instead.
		int ret = -1;
		try {
			Resources res = sActivity.getResources();
			ret = res.getIdentifier("icon_notification", "drawable", sActivity.getPackageName());
		} catch (Exception e) {
			Logger.e(e);
		}
		return ret;
	}
}
