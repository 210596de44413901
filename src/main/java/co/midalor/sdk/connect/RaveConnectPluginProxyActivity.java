package co.midalor.sdk.connect;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import co.midalor.util.logger.RaveLog;

/**
 * Stands in for the current (game) activity where an activity is needed to start something for
 * a result. It is a Context over the real activity; the requests it gets are started on the real
 * activity through a headless fragment, and their results go to the plugin's onActivityResult.
 */
public class RaveConnectPluginProxyActivity extends Activity {

    private static final String TAG = "RaveConnectPluginProxyActivity";
    /**
     * Every request adds a fragment under this same tag, and each one removes itself after its
     * result.
     */
    private static final String FRAGMENT_TAG = "co.midalor.sdk.connect.RaveConnectPluginProxy";

    private final RaveConnectPlugin plugin;
    private final Activity current;

    public RaveConnectPluginProxyActivity(RaveConnectPlugin plugin, Activity current) {
        this.plugin = plugin;
        this.current = current;
        // Context calls on the proxy go to the real activity.
        attachBaseContext(current);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Null options, as in the two-argument form of Activity.
        startActivityForResult(intent, requestCode, null);
    }

    @Override
    public void startActivityForResult(final Intent intent, final int requestCode, final Bundle options) {
        current.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each request gets its own fragment, which hands only that result to the plugin.
                addResultFragment().startActivityForResult(intent, requestCode, options);
            }
        });
    }

    @Override
    public void startIntentSenderForResult(final IntentSender intent, final int requestCode, final Intent fillInIntent,
            final int flagsMask, final int flagsValues, final int extraFlags) throws IntentSender.SendIntentException {
        current.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ResultFragment fragment = addResultFragment();
                try {
                    fragment.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, null);
                } catch (IntentSender.SendIntentException e) {
                    RaveLog.e(TAG, "Could not start intent sender", e);
                    // A sender that fails to start is reported as canceled, so the plugin still
                    // gets a result for the request code.
                    fragment.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
                }
            }
        });
    }

    private ResultFragment addResultFragment() {
        ResultFragment fragment = new ResultFragment();
        fragment.plugin = plugin;
        // Committed at once so the fragment is attached before it starts the request; state loss
        // is allowed in case the activity has already saved its state.
        current.getFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss();
        return fragment;
    }

    /**
     * Headless fragment on the real activity: it starts one request and hands its result to the
     * plugin, then removes itself.
     */
    public static class ResultFragment extends Fragment {

        RaveConnectPlugin plugin;

        /**
         * The framework needs the empty constructor to recreate the fragment; a recreated fragment
         * has no plugin.
         */
        public ResultFragment() {
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (plugin != null) {
                plugin.onActivityResult(requestCode, resultCode, data);
                // Cleared so that a second delivery cannot reach the plugin.
                plugin = null;
            }
            // The fragment may already be detached, and then there is nothing to remove.
            if (isAdded()) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
