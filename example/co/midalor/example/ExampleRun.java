/*
 * Drives the BigFish scene pack end to end under Robolectric. It starts a local accounts server
 * and points both server URL settings at it, starts GameActivity, then makes the BigFishStatics
 * calls one after another, waiting for each reply before the next. Replies are read only from log
 * entries under the tag "Unity", which awaitUnity scans. screenshotAndClose finds each scene's
 * fragment by its class name, renders it, presses Back and waits for the scene's callback. Every
 * wait goes through idleUntil, which pumps the main looper and fails after ten seconds, and the
 * printed counter is shared across waits so each log line prints once.
 */
package co.midalor.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import co.midalor.bigfishscenepack.ui.scene.impl.FindFriendsScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveAccountInfoScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveLoginScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveSignUpEmailScene;
import co.midalor.sdk.RaveSettings;
import co.midalor.unity.BigFishStatics;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import accounts.AccountsServer;

/**
 * The example run: plays Unity's part against the accounts-server stand-in (in-process, on a free
 * port). It makes a game's BigFishStatics calls in order, prints every message sent to Unity and
 * saves a screenshot of each scene to target/example/<Scene>.png before closing it with Back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-hdpi")
public class ExampleRun {

    /**
     * Number of "Unity" log entries already printed, so that each awaitUnity prints only entries
     * that are new since the previous wait.
     */
    private int printed;

    @Test
    public void run() throws Exception {
        AccountsServer server = new AccountsServer(0);
        server.start();
        System.out.println("accounts server stand-in: " + server.getUrl());
        // Both the SDK's server URL and the BigFish setting name the same local server, and both
        // are set before any BigFishStatics call.
        RaveSettings.set(RaveSettings.General.ServerURL, server.getUrl());
        RaveSettings.set("BigFishSettings.General.SusiServerURL", server.getUrl());
        // Granted on the shadow application, so code that checks these permissions finds them held
        // without any prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
        // setup() runs create, start and resume, so onCreate has made this activity
        // UnityPlayer.currentActivity before the first BigFishStatics call.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();

        // The last argument is an id that ties the reply to the call: awaitUnity waits for a
        // message containing ": " followed by the id and "|", so "init" waits for ": init|".
        BigFishStatics.BigFishInitialize("Game", "OnInitialize", "init");
        awaitUnity("init|");
        // Registration gets no awaited reply of its own; the run waits on the reply to the check
        // that follows.
        BigFishStatics.MidaLorRegisterCALEventListener("Game", "OnCrossAppLoginEvent", "cal");
        BigFishStatics.MidaLorCheckCrossAppLogin("Game", "OnCrossAppLoginChecked", "check");
        awaitUnity("check|");
        BigFishStatics.BigFishShowLoginScene("Game", "OnLoginScene", "login");
        screenshotAndClose(RaveLoginScene.class, "login|");
        BigFishStatics.BigFishShowAccountInfoScene("Game", "OnAccountInfoScene", "account");
        screenshotAndClose(RaveAccountInfoScene.class, "account|");
        BigFishStatics.BigFishShowSignUpEmailScene("Game", "OnSignUpEmailScene", "signup");
        screenshotAndClose(RaveSignUpEmailScene.class, "signup|");
        BigFishStatics.BigFishShowFindFriendsScene("Game", "OnFindFriendsScene", "friends");
        screenshotAndClose(FindFriendsScene.class, "friends|");

        // Lifecycle steps run in this order, so GameActivity passes pause, stop and destroy to the
        // ad wrapper before the server stops.
        game.pause().stop().destroy();
        server.stop();
    }

    /** Waits for the scene, draws its dialog window to a PNG, then presses Back on it. */
    private void screenshotAndClose(final Class<?> sceneClass, String pid) throws Exception {
        // A one-element array lets the lambda store the fragment it finds, because a local
        // captured by a lambda must be effectively final.
        final DialogFragment[] scene = { null };
        // Scenes are shown with their class name as the fragment tag, and the dialog exists only
        // once the fragment manager has carried out the show, so both must be non-null.
        idleUntil(() -> (scene[0] = (DialogFragment) UnityPlayer.currentActivity.getFragmentManager()
                .findFragmentByTag(sceneClass.getName())) != null
                && scene[0].getDialog() != null);
        // half a second more for what the scene loads off the main thread (pictures, states)
        long settle = System.currentTimeMillis() + 500;
        // Pumps the looper through the settle time instead of sleeping, so main-thread work posted
        // by background loads runs before the window is drawn.
        idleUntil(() -> System.currentTimeMillis() > settle);
        View window = scene[0].getDialog().getWindow().getDecorView();
        // Sized to the laid-out decor view; a width or height of zero would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File("target/example/" + sceneClass.getSimpleName() + ".png");
        // Creates target/example on first use; the result is ignored because the directory may
        // already exist.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        // The scene's Dialog overrides onBackPressed to call the scene's own onBackPressed, so
        // this closes the scene the way the Back key does.
        scene[0].getDialog().onBackPressed();
        // Waits for the scene's reply so that the next scene is shown only after this one has
        // ended.
        awaitUnity(pid);
    }

    /** Runs the main looper until a message to Unity holds the text, printing each new one. */
    private void awaitUnity(final String text) throws Exception {
        idleUntil(() -> {
            // ShadowLog keeps every entry of the run, so the whole list is scanned on each poll
            // and only entries at index printed or beyond are printed.
            List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
            boolean found = false;
            for (int i = 0; i < messages.size(); i++) {
                if (i >= printed) {
                    System.out.println("to Unity: " + messages.get(i).msg);
                    printed = i + 1;
                }
                // Every entry is checked, older ones too, so a reply logged before this wait began
                // still counts.
                found |= messages.get(i).msg.contains(": " + text);
            }
            return found;
        });
    }

    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Ten-second budget for each wait, checked before each pump of the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs the queued main-thread tasks; the short sleep gives background threads time to
            // make progress between pumps.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One last pump after the condition holds, so work posted by the step that satisfied it
        // has run before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
