/*
 * Wraps android.util.Log behind one process-wide switch: every method checks m_logEnabled, which
 * starts from GameConfig.LOGGER_ENABLED and can be changed at runtime through setLogEnabled.
 * Overloads without a tag use GameConfig.LOGGER_TAG.
 */
package pelleto.core.common;

import android.util.Log;

public class Logger {
	static final String TAG = GameConfig.LOGGER_TAG;
	static boolean m_logEnabled = GameConfig.LOGGER_ENABLED;
	
	public static void setLogEnabled(boolean isEnabled) {
		m_logEnabled = isEnabled;
	}
	
	public static void d(String text) {
		if (m_logEnabled) {
			Log.d(TAG, text);
		}
	}
	
	public static void d(String tag, String text) {
		if (m_logEnabled) {
			Log.d(tag, text);
		}
	}
	
	public static void e(String tag, String text) {
		if (m_logEnabled) {
			Log.e(tag, text);
		}
	}
	
	public static void w(String tag, String text) {
		if (m_logEnabled) {
			Log.w(tag, text);
		}
	}
	
	public static void e(String text) {
		if (m_logEnabled) {
			Log.e(TAG, text);
		}
	}
	
	/**
	 * Logs the message followed by the full stack trace; a null message prints as "null".
	 */
	public static void e(Exception ex) {
		if (m_logEnabled) {
			Log.e(TAG, ex.getMessage() + " " + Log.getStackTraceString(ex));
		}
	}
	
	public static void e(String tag, Exception ex) {
		if (m_logEnabled) {
			Log.e(tag, ex.getMessage() + " " + Log.getStackTraceString(ex));
		}
	}
	
}
