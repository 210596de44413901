/*
 * Runs pelleto.core classes under Robolectric, with Chartboost's static methods replaced by a
 * shadow that appends each call to a shared list. ChartboostWrapper is built on an activity and
 * driven through its lifecycle; the list then shows the ids start received from the settings
 * resource and the order in which calls were forwarded. ResourcesHelper and Logger are static
 * utilities, and each test sets their state before asserting; Logger output is read back from
 * ShadowLog by tag.
 */
package pelleto.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;

import com.chartboost.sdk.Chartboost;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import pelleto.core.ChartboostWrapper.ChartboostWrapper;
import pelleto.core.common.Logger;
import pelleto.core.common.ResourcesHelper;

/**
 * pelleto.core: ChartboostWrapper starts the ad service with the ids of
 * raw/bfg_default_settings (null ids on bad settings JSON), forwards the lifecycle and passes on the
 * service's Back answer; ResourcesHelper.GetNotificationIcon; Logger on and off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PelletoTest.ShadowChartboost.class, instrumentedPackages = "com.chartboost.sdk")
public class PelletoTest {

    /**
     * A new activity per test, created and resumed by setup().
     */
    private Activity activity;

    /** Records the calls the ad service stand-in gets (it keeps nothing itself). */
    @Implements(Chartboost.class)
    public static class ShadowChartboost {
        /**
         * Static and shared by all tests, so each Chartboost test clears it first.
         */
        static final List<String> calls = new ArrayList<String>();

        @Implementation
        protected static void startWithAppId(Activity activity, String appId, String appSignature) {
            // Ids are recorded as given, so a null id shows up as the text "null".
            calls.add("start " + appId + " " + appSignature);
        }

        @Implementation
        protected static void onCreate(Activity activity) {
            calls.add("onCreate");
        }

        @Implementation
        protected static void onStart(Activity activity) {
            calls.add("onStart");
        }

        @Implementation
        protected static void onResume(Activity activity) {
            calls.add("onResume");
        }

        @Implementation
        protected static void onPause(Activity activity) {
            calls.add("onPause");
        }

        @Implementation
        protected static void onStop(Activity activity) {
            calls.add("onStop");
        }

        @Implementation
        protected static void onDestroy(Activity activity) {
            calls.add("onDestroy");
        }
    }

    @Before
    public void createActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void chartboostStartsWithSettingsIdsAndFollowsTheActivity() {
        ShadowChartboost.calls.clear();
        ChartboostWrapper wrapper = new ChartboostWrapper(activity);
        wrapper.onCreate();
        wrapper.onStart();
        wrapper.onResume();
        wrapper.onPause();
        wrapper.onStop();
        wrapper.onDestroy();
        // start comes first with both settings ids, followed by each lifecycle call in the order
        // it was made.
        assertEquals(Arrays.asList("start 0000000000000000000000a1 0000000000000000000000000000000000000b2",
                "onCreate", "onStart", "onResume", "onPause", "onStop", "onDestroy"), ShadowChartboost.calls);
        // The wrapper's onBackPressed result follows Chartboost.backPressConsumed in both
        // directions.
        Chartboost.backPressConsumed = true;
        assertTrue(wrapper.onBackPressed());
        Chartboost.backPressConsumed = false;
        assertFalse(wrapper.onBackPressed());
    }

    @Test
    public void chartboostStartsWithNullIdsOnBadSettings() {
        ShadowChartboost.calls.clear();
        Logger.setLogEnabled(true);
        // Every raw resource read returns truncated JSON, so parsing the settings fails.
        final Resources resources = new Resources(activity.getAssets(), activity.getResources().getDisplayMetrics(),
                activity.getResources().getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                return new ByteArrayInputStream("{\"chartboost_appid\": ".getBytes());
            }
        };
        // An activity serving those resources and the real package name; onCreate still calls
        // start, this time with null ids.
        new ChartboostWrapper(new Activity() {
            @Override
            public Resources getResources() {
                return resources;
            }

            @Override
            public String getPackageName() {
                return activity.getPackageName();
            }
        }).onCreate();
        assertEquals(Arrays.asList("start null null", "onCreate"), ShadowChartboost.calls);
        // The parse failure is logged exactly once under the RobinHood tag with its stack trace,
        // recognized by a "\tat " frame.
        assertEquals(1, ShadowLog.getLogsForTag("RobinHood").size());
        assertTrue(ShadowLog.getLogsForTag("RobinHood").get(0).msg.contains("\tat "));
    }

    @Test
    public void notificationIconIsTheDrawableOrMinusOneWithoutActivity() {
        // Without an activity the icon is -1; with one, it is the scene pack's icon_notification
        // drawable id.
        ResourcesHelper.SetAcivity(null);
        assertEquals(-1, ResourcesHelper.GetNotificationIcon());
        ResourcesHelper.SetAcivity(activity);
        assertEquals(co.midalor.bigfishscenepack.R.drawable.icon_notification, ResourcesHelper.GetNotificationIcon());
    }

    @Test
    public void loggerLogsOnlyWhenEnabled() {
        Logger.setLogEnabled(true);
        Logger.d("shown");
        Logger.w("Tag", "warned");
        Logger.e("Tag", new IllegalStateException("failed"));
        // While disabled, both debug and error calls are dropped; logging is turned back on so
        // later tests still log.
        Logger.setLogEnabled(false);
        Logger.d("hidden");
        Logger.e("Tag", "hidden");
        Logger.setLogEnabled(true);
        // Logger.d logs under the RobinHood tag; w and e use the tag given, and e with an
        // exception logs the message followed by its stack trace.
        assertEquals("shown", ShadowLog.getLogsForTag("RobinHood").get(0).msg);
        assertEquals(1, ShadowLog.getLogsForTag("RobinHood").size());
        assertEquals("warned", ShadowLog.getLogsForTag("Tag").get(0).msg);
        assertTrue(ShadowLog.getLogsForTag("Tag").get(1).msg.startsWith("failed "));
        assertTrue(ShadowLog.getLogsForTag("Tag").get(1).msg.contains("\tat pelleto.core.PelletoTest."));
        assertEquals(2, ShadowLog.getLogsForTag("Tag").size());
    }
}
