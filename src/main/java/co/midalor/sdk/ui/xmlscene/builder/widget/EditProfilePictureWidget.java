package co.midalor.sdk.ui.xmlscene.builder.widget;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.xmlscene.util.XMLSceneUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The profile picture of the account scene. A tap on it (or on its "add-picture-button") lets
 * the user pick an image; the image is copied into the cache directory and its path reported.
 * The scene forwards its activity results here and uploads the file later with uploadPhoto.
 */
public class EditProfilePictureWidget {

    /**
     * Told about a picked picture (its local file path) or a failure.
     */
    public interface ProfilePictureListener {
        void profilePictureSelected(String filename);

        void onError(RaveException error);
    }

    /**
     * Lets onActivityResult pick this picker's result out of the others the scene forwards; it
     * must not clash with the scene's own request codes.
     */
    private static final int PICK_PICTURE_REQUEST = 7301;

    private final BuildingResult buildingResult;
    /**
     * A Fragment, so the picker's result goes to the scene, which forwards it here.
     */
    private Fragment scene;
    private ProfilePictureListener listener;

    public EditProfilePictureWidget(View view) {
        this.buildingResult = new BuildingResult(view);
        View.OnClickListener pick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPicture();
            }
        };
        view.setOnClickListener(pick);
        View addButton = XMLSceneUtils.findXMLViewById(view, "add-picture-button");
        if (addButton != null) {
            addButton.setOnClickListener(pick);
        }
    }

    public BuildingResult getBuildingResultResult() {
        return buildingResult;
    }

    /**
     * The fragment that starts the picker, and so receives its result.
     */
    public void setSceneContext(Fragment scene) {
        this.scene = scene;
    }

    public void setListener(ProfilePictureListener listener) {
        this.listener = listener;
    }

    private void pickPicture() {
        // Taps before setSceneContext do nothing.
        if (scene == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try {
            scene.startActivityForResult(intent, PICK_PICTURE_REQUEST);
        } catch (ActivityNotFoundException e) {
            // No app on the device can pick an image; this is reported to the listener instead of
            // thrown.
            reportError(new RaveException(e));
        }
    }

    /**
     * Copies the picked image to a cache file and reports its path. Other requests, cancels and
     * empty results are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this request's successful results with a content URI go on; everything else is left
        // to the scene.
        if (requestCode != PICK_PICTURE_REQUEST || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Context context = buildingResult.view.getContext();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(data.getData());
            if (in == null) {
                throw new IOException("Cannot read " + data.getData());
            }
            // A fresh unique name for each pick, so an earlier copy is never overwritten.
            File file = File.createTempFile("profile_picture", ".img", context.getCacheDir());
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            // The buffer is never empty, so read never returns 0 here and the loop ends only at
            // -1.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // Closed before the path is reported, so the file is complete when the listener uses
            // it; clearing the field keeps finally from closing it twice.
            out.close();
            out = null;
            if (listener != null) {
                listener.profilePictureSelected(file.getAbsolutePath());
            }
        } catch (IOException e) {
            // Any read or write failure goes to the listener's onError, and no path is reported.
            reportError(new RaveException(e));
        } finally {
            // Both streams are closed on every path, and close errors are ignored.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Uploads the picture file as the current user's profile picture.
     */
    public void uploadPhoto(String filename, RaveCompletionListener listener) {
        // Takes any file path; the listener here is the upload's own, not the widget's
        // ProfilePictureListener.
        MidaLor.getManager().getMeManager().uploadPicture(filename, listener);
    }

    private void reportError(RaveException error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
                // nothing left to do
            }
        }
    }
}
