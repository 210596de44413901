package co.midalor.sdk.internal.net;

import android.os.Handler;
import android.os.Looper;

/**
 * Schedules the SDK's background network actions on the main looper, each under its action id.
 */
public class GGServiceManager {

    private static GGServiceManager instance;

    /**
     * Bound to the main looper, so scheduled actions run on the UI thread whichever thread
     * schedules them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A lazy singleton; synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized GGServiceManager getInstance() {
        if (instance == null) {
            instance = new GGServiceManager();
        }
        return instance;
    }

    /**
     * Cancels the scheduled action with that id, if any.
     */
    public void removeScheduledAction(int actionId) {
        // The action id is the message's what, so every pending message with that id on this
        // handler is removed.
        handler.removeMessages(actionId);
    }
}
