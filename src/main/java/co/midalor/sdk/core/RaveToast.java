package co.midalor.sdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import co.midalor.sdk.RaveAssetsContext;

/**
 * The welcome toast shown after a login or after a new user connects.
 */
public final class RaveToast {

    private RaveToast() {
    }

    /**
     * Shows "welcome" for a new user and "welcome back" otherwise, on the main thread.
     */
    public static void showWelcomeToast(final Context context, final boolean newUser) {
        // No context: nothing is posted or shown.
        if (context == null) {
            return;
        }
        // Posted to the main looper so that callers on any thread can show the toast.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                // The text is looked up by key in the SDK assets when the toast is shown.
                CharSequence text = RaveAssetsContext.getInstance().getString(context,
                        newUser ? "RSWelcomeNewUser" : "RSWelcomeBack");
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
