package co.midalor.sdk.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Android runtime permissions: checks a permission and asks the user for it, showing a
 * rationale first when one is given. Results are reported asynchronously on the main thread.
 */
public final class RavePermissionManager {

    private static final String FRAGMENT_TAG = "co.midalor.sdk.internal.RavePermissionManager";
    private static final int REQUEST_CODE = 4242;

    /**
     * Called with the requested permissions and their results (PackageManager.PERMISSION_*).
     */
    public interface PermissionRequestCallback {
        void onRequestCompleted(String[] permissions, int[] grantResults);
    }

    private RavePermissionManager() {
    }

    public static boolean checkPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the permission on the activity. A permission already granted is reported at once
     * (posted). Otherwise the rationale, when not null, is shown first, then the system request is
     * made and its result reported.
     */
    public static void requestPermission(final Activity activity, final String permission, final String rationale,
            final PermissionRequestCallback callback) {
        final String[] permissions = new String[] { permission };
        if (checkPermission(activity, permission)) {
            // Posted rather than called at once, so even a granted permission is reported later,
            // on the main thread, as a real request is.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onRequestCompleted(permissions, new int[] { PackageManager.PERMISSION_GRANTED });
                }
            });
            return;
        }
        // The dialog and the fragment transaction have to run on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rationale == null) {
                    request(activity, permissions, callback);
                } else {
                    // The OK button has no handler of its own. Any dismissal, by OK, back or a
                    // touch outside, goes on to the system request, so the request always follows
                    // the rationale.
                    new AlertDialog.Builder(activity)
                            .setMessage(rationale)
                            .setPositiveButton(android.R.string.ok, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    request(activity, permissions, callback);
                                }
                            })
                            .show();
                }
            }
        });
    }

    private static void request(Activity activity, String[] permissions, PermissionRequestCallback callback) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.callback = callback;
        // Committed now so the fragment is attached before requestPermissions, which needs an
        // added fragment. Allowing state loss lets this run even after the activity saved its
        // state.
        activity.getFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss();
        fragment.requestPermissions(permissions, REQUEST_CODE);
    }

    /**
     * Headless fragment that makes one permission request, reports its result and removes itself.
     */
    public static class PermissionFragment extends Fragment {

        /**
         * Set only by request(). A fragment the system recreates through the empty constructor has
         * no callback, so its result is not reported.
         */
        PermissionRequestCallback callback;

        public PermissionFragment() {
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (callback != null) {
                // An interrupted request comes back empty; it counts as denied.
                if (grantResults.length == 0) {
                    grantResults = new int[] { PackageManager.PERMISSION_DENIED };
                }
                callback.onRequestCompleted(permissions, grantResults);
                // Cleared so the callback is called at most once.
                callback = null;
            }
            // A fragment that is not added has no fragment manager to remove it through.
            if (isAdded()) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
