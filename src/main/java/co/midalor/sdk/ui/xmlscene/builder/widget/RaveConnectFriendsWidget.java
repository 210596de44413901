package co.midalor.sdk.ui.xmlscene.builder.widget;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.view.View;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.ui.RaveConnectFriendsController;

/**
 * A Facebook or Google+ connect row. The scene binds the row's switches to its own tap handlers,
 * which call toggle(); the widget connects or disconnects through its controller, shows the
 * connected message or the error, and tells the observer.
 */
public class RaveConnectFriendsWidget {

    /**
     * Told after each toggle, with the plugin's new readiness.
     */
    public interface RaveConnectFriendsWidgetUIObserver {
        void onWidgetToggle(boolean isActive);
    }

    private final BuildingResult buildingResult;
    private String pluginKeyName;
    private Fragment scene;
    private RaveConnectFriendsController controller;
    private RaveConnectFriendsWidgetUIObserver observer;

    /**
     * pluginKeyName comes from the element's `provider` attribute (may be null); init() replaces
     * it with the controller's.
     */
    public RaveConnectFriendsWidget(View view, String pluginKeyName) {
        this.buildingResult = new BuildingResult(view);
        this.pluginKeyName = pluginKeyName;
    }

    public void init(Fragment scene, RaveConnectFriendsController controller, RaveConnectFriendsWidgetUIObserver observer) {
        this.scene = scene;
        this.controller = controller;
        this.observer = observer;
        // From here on, messages and display names use the controller's key, not the attribute's.
        this.pluginKeyName = controller.getPluginKeyName();
    }

    public BuildingResult getBuildingResultResult() {
        return buildingResult;
    }

    /**
     * The string key of the message shown once this row's plugin is connected.
     */
    public String getConnectedMessage() {
        // Any key other than "Facebook", including a null key before init, gets the Google+
        // message.
        return "Facebook".equals(pluginKeyName) ? "RSFacebookConnected" : "RSGplusConnected";
    }

    /**
     * Connects the plugin when it is not ready, else disconnects it.
     */
    public void toggle() {
        // Taps before init do nothing.
        if (controller == null) {
            return;
        }
        // The direction is fixed from readiness at tap time and kept for the callback, so the
        // connected message follows a connect only.
        final boolean connecting = !controller.getDownloaded();
        RaveCompletionListener done = new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException exception) {
                // Dismissed in both directions, though only a disconnect shows progress; with
                // nothing shown, dismiss does nothing.
                MidaLor.getProgress().dismiss();
                if (exception == null) {
                    if (connecting) {
                        showMessage(getConnectedMessage());
                    }
                } else if (exception instanceof RaveNoNetworkException) {
                    showMessage("RSNoInternetConnectionErrorStr");
                } else if (exception instanceof RavePluginConfigurationException) {
                    // The exception's own localized text is passed to showMessage in place of a
                    // key.
                    showMessage(exception.getLocalizedMessage());
                } else if (!(exception instanceof RaveCanceledException)) {
                    // Reached for any other error; a RaveCanceledException shows nothing.
                    showMessage("Error connecting to " + getDisplayName() + ", try again later");
                }
                if (observer != null) {
                    // Readiness is read again after the call, not taken from the intended
                    // direction, so a failed toggle reports the unchanged state.
                    observer.onWidgetToggle(controller.getDownloaded());
                }
            }
        };
        if (connecting) {
            controller.connect(done);
        } else {
            // The progress has no cancel handler, so Back cannot close it while the disconnect
            // runs.
            MidaLor.getProgress().show("Disconnecting...", null);
            controller.disconnect(done);
        }
    }

    private String getDisplayName() {
        // The result is checked by type, so an unknown key falls back to showing the key itself.
        Object plugin = MidaLor.authenticationManager.getConnectPlugin(pluginKeyName);
        return plugin instanceof RaveConnectPlugin ? ((RaveConnectPlugin) plugin).getDisplayName() : pluginKeyName;
    }

    /**
     * Shows a localized message with an OK button, unless the scene has gone.
     */
    private void showMessage(String key) {
        // A scene that is set but no longer added drops the message; with no scene at all, the
        // message is still shown.
        if (scene != null && !scene.isAdded()) {
            return;
        }
        Context context = buildingResult.view.getContext();
        RaveAssetsContext strings = RaveAssetsContext.getInstance();
        new AlertDialog.Builder(context)
                .setMessage(strings.getString(context, key))
                .setPositiveButton(strings.getString(context, "OK"), null)
                .show();
    }
}
