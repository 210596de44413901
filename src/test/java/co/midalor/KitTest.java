package co.midalor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.unity.BigFishStatics;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import accounts.AccountsServer;

/**
 * Base of the tests: plays Unity's part as a game does (an activity, UnityPlayer.currentActivity)
 * against the accounts-server stand-in, which runs in-process on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class KitTest {

    /**
     * One server per Robolectric sandbox, whose statics last across its tests: the accounts client
     * (SusiServer) keeps the address it first read in it.
     */
    protected static AccountsServer server;

    protected Activity activity;

    @Before
    public void startHost() throws Exception {
        if (server == null) {
            server = new AccountsServer(0);
            server.start();
        }
        // The SDK and the SusiServer client both get the same server URL, and this is set again
        // before every test.
        RaveSettings.set(RaveSettings.General.ServerURL, server.getUrl());
        RaveSettings.set("BigFishSettings.General.SusiServerURL", server.getUrl());
        // Granted up front, so permission checks such as the phone book's pass without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set as Unity would set it, before any bridge call runs.
        UnityPlayer.currentActivity = activity;
    }

    /** Starts the kit through the Unity bridge, as a game does, and waits for its completion. */
    protected void initialize() throws Exception {
        BigFishStatics.BigFishInitialize("Game", "OnInit", "init");
        // Replies come as "pid|error", so an exact "init|" ending means it succeeded; a failure
        // ends with its message instead.
        awaitUnity("init|");
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // Checked before each idle, so a condition that never holds fails after ten seconds
            // instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives work on other threads, such as the server's, time to progress.
            Thread.sleep(5);
        }
        // One last idle runs anything the completion posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts an SDK call and returns the error it completes with (null on success). */
    protected RaveException call(Consumer<RaveCompletionListener> operation) throws Exception {
        final List<RaveException> result = new ArrayList<RaveException>();
        final boolean[] done = { false };
        operation.accept(new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException exception) {
                result.add(exception);
                done[0] = true;
            }
        });
        // Waits on done rather than on result, since a successful call completes with a null
        // error.
        await(() -> done[0]);
        return result.get(0);
    }

    /** The messages sent to Unity so far, as "gameObject.method: message". */
    protected List<String> unityMessages() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Waits until a message to Unity ends with the given text, and returns it. */
    protected String awaitUnity(final String endsWith) throws Exception {
        final String[] found = { null };
        await(() -> {
            // The last match is kept, so when several messages end the same way, the newest is
            // returned.
            for (String message : unityMessages()) {
                if (message.endsWith(endsWith)) {
                    found[0] = message;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
