// Stand-in for the Chartboost ad service (com.chartboost.sdk.Chartboost). It is not the vendor's
// class: it has only the eight static calls that pelleto.core.ChartboostWrapper makes. No ads are
// shown, so the lifecycle calls do nothing; null ids are accepted.
package com.chartboost.sdk;

import android.app.Activity;

/**
 * The ad service, driven by the host activity's lifecycle.
 */
public class Chartboost {

    /**
     * What onBackPressed() answers: true when an ad would consume the back press. False by
     * default; only tests set it.
     */
    public static boolean backPressConsumed = false;

    /** Starts the service for an app; the ids may be null. */
    public static void startWithAppId(Activity activity, String appId, String appSignature) {
    }

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    /**
     * Returns true when an ad on screen took the back press, so the activity must not handle it.
     */
    public static boolean onBackPressed() {
        // A test-set field here; Chartboost answers whether a shown ad took it.
        return backPressConsumed;
    }
}
