/*
 * Each method passes its tag, message and throwable unchanged to the android.util.Log method of
 * the same level, so output and filtering follow Logcat's rules.
 */
package co.midalor.util.logger;

import android.util.Log;

/**
 * Static logging facade of the SDK, over android.util.Log.
 */
public final class RaveLog {

    /**
     * The class has only static methods and is never instantiated.
     */
    private RaveLog() {
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable t) {
        Log.d(tag, msg, t);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
