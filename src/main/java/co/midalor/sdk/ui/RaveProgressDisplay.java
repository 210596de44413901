package co.midalor.sdk.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import co.midalor.sdk.MidaLor;

/**
 * The SDK's one modal progress indicator, shown over the current activity. Every method may be
 * called from any thread; the dialog work runs on the main thread, in call order.
 */
public class RaveProgressDisplay {

    /**
     * Told when the user cancels the progress (Back).
     */
    public interface CancelHandler {
        void onCancel();
    }

    /**
     * Bound to the main looper, so calls from other threads are queued there in call order.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Only ever touched on the main thread, through runOnMainThread, so it needs no lock.
     */
    private ProgressDialog dialog;

    public RaveProgressDisplay() {
    }

    /**
     * Shows the message, replacing any progress already shown. The progress can be canceled only
     * when a cancel handler is given.
     */
    public void show(final CharSequence message, final CancelHandler cancelHandler) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Any earlier dialog is closed first, so at most one progress is shown at a time.
                dismissDialog();
                Activity activity = MidaLor.getManager().getCurrentActivity();
                // Without a live activity nothing is shown, but the earlier dialog is still gone,
                // and setMessage then does nothing.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                dialog = new ProgressDialog(activity);
                dialog.setIndeterminate(true);
                dialog.setMessage(message);
                // Back cancels only when a handler exists; touches outside never cancel.
                dialog.setCancelable(cancelHandler != null);
                dialog.setCanceledOnTouchOutside(false);
                if (cancelHandler != null) {
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            cancelHandler.onCancel();
                        }
                    });
                }
                dialog.show();
            }
        });
    }

    public void setMessage(final CharSequence message) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.setMessage(message);
                }
            }
        });
    }

    public void dismiss() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
            }
        });
    }

    private void dismissDialog() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // its activity's window is already gone
            }
            // Cleared even when dismiss threw, so a later call does not try to dismiss it again.
            dialog = null;
        }
    }

    private void runOnMainThread(Runnable task) {
        // On the main thread the task runs at once, so a main-thread caller sees the change before
        // the call returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }
}
