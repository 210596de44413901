package co.midalor.bigfishscenepack.ui.scene.impl;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import co.midalor.KitTest;
import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.bigfishscenepack.susi.listener.SignUpListener;
import co.midalor.bigfishscenepack.susi.model.SignUpResponse;
import co.midalor.xmlscene.util.XMLSceneUtils;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Scene steps shared by the scene tests: find a shown scene, type, tap, read and answer the
 * message dialog, and create an accounts account.
 */
public abstract class SceneKitTest extends KitTest {

    /** Waits until a scene of that class is shown with its view, and returns it. */
    protected <T extends Fragment> T scene(final Class<T> type) throws Exception {
        // Also waits for the view, because the fragment can be found by its tag before its view
        // exists, and view lookups on it would fail.
        await(() -> {
            Fragment f = activity.getFragmentManager().findFragmentByTag(type.getName());
            return f != null && f.getView() != null;
        });
        return type.cast(activity.getFragmentManager().findFragmentByTag(type.getName()));
    }

    protected boolean isShown(Class<? extends Fragment> type) {
        // This is true as soon as the fragment is added, even before its view is created.
        return activity.getFragmentManager().findFragmentByTag(type.getName()) != null;
    }

    protected View view(Fragment scene, String xmlId) {
        return XMLSceneUtils.findXMLViewById(scene.getView(), xmlId);
    }

    protected String text(Fragment scene, String xmlId) {
        return ((TextView) view(scene, xmlId)).getText().toString();
    }

    protected void type(Fragment scene, String xmlId, String text) {
        ((TextView) view(scene, xmlId)).setText(text);
    }

    protected void tap(Fragment scene, String xmlId) throws Exception {
        tap(scene.getView(), xmlId);
    }

    protected void tap(View root, String xmlId) throws Exception {
        // performClick returns false when the view has no click listener, so a button that is not
        // wired up fails here.
        assertTrue(XMLSceneUtils.findXMLViewById(root, xmlId).performClick());
        await(() -> true);
    }

    /** The showing message dialog (not the progress), once there is one. */
    protected AlertDialog dialog() throws Exception {
        await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is a subclass of AlertDialog and can be the latest dialog, so it is
            // skipped to reach the message dialog.
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected String dialogText() throws Exception {
        return Shadows.shadowOf(dialog()).getMessage().toString();
    }

    /** Answers the message dialog with OK (or Cancel) and returns its text. */
    protected String answer(int button) throws Exception {
        AlertDialog d = dialog();
        // The message is read before the click, because the click dismisses the dialog.
        String text = Shadows.shadowOf(d).getMessage().toString();
        d.getButton(button).performClick();
        // Waits for the dismissal, so the next dialog() call cannot return this same dialog again.
        await(() -> !d.isShowing());
        return text;
    }

    /** Creates an accounts account as the sign-up call does. */
    protected void createAccount(String email, String password) throws Exception {
        // A one-element array, because the anonymous listener can only capture final locals.
        final SignUpResponse[] result = { null };
        SusiAPI.getInstance().signUp(email, password, new SignUpListener() {
            @Override
            public void onResponse(SignUpResponse response) {
                result[0] = response;
            }
        });
        await(() -> result[0] != null);
        // Fails the test here if the account could not be created, for example because the email
        // is taken.
        assertTrue(result[0].success);
    }
}
