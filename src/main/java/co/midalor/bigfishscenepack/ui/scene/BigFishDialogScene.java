package co.midalor.bigfishscenepack.ui.scene;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import co.midalor.sdk.RaveAssetsContext;

/**
 * The small message dialog of the scenes: the messages (each a string key or plain text, run
 * through the localized strings) with an OK button and, when asked, a Cancel button.
 */
public class BigFishDialogScene {

    /**
     * Called once when the dialog closes; canceled is false only when OK was chosen.
     */
    public interface DismissHandler {
        void onDismiss(boolean canceled);
    }

    private final Activity activity;
    private final DismissHandler handler;
    private final String okText;
    private final String cancelText;
    private final CharSequence[] messages;
    /**
     * Starts true: every close other than OK, such as Cancel or Back, reports canceled.
     */
    private boolean canceled = true;

    /**
     * cancelText null means an OK button only; handler may be null.
     */
    public BigFishDialogScene(Activity activity, DismissHandler handler, String okText, String cancelText, CharSequence... messages) {
        this.activity = activity;
        this.handler = handler;
        this.okText = okText;
        this.cancelText = cancelText;
        this.messages = messages;
    }

    /**
     * Shows the dialog on the activity's UI thread.
     */
    public void show() {
        // Posted to the UI thread, so show() may be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setMessage(getMessageText())
                        .setPositiveButton(localize(okText), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The click runs before the dialog dismisses, so onDismiss below
                                // sees false.
                                canceled = false;
                            }
                        });
                if (cancelText != null) {
                    // A null click listener still closes the dialog, and canceled stays true.
                    builder.setNegativeButton(localize(cancelText), null);
                }
                AlertDialog dialog = builder.create();
                // Only the buttons or Back close it, never a touch outside.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        if (handler != null) {
                            handler.onDismiss(canceled);
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * The localized messages, one per line.
     */
    private String getMessageText() {
        StringBuilder text = new StringBuilder();
        if (messages != null) {
            for (CharSequence message : messages) {
                // Null messages are skipped without leaving an empty line.
                if (message == null) {
                    continue;
                }
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(localize(message));
            }
        }
        return text.toString();
    }

    private CharSequence localize(CharSequence key) {
        // An unknown key comes back as itself, so plain text passes through.
        return RaveAssetsContext.getInstance().getString(activity, key);
    }
}
