package co.midalor.sdk.ui.widget;

import android.view.View;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.xmlscene.util.XMLSceneUtils;

/**
 * A sign-in widget of a scene: a tap on its view (or on its "sign-in-button") logs in with one
 * connect plugin and hands the result to the completion listener.
 */
public abstract class LoginWidgetBuilder {

    private final String pluginKeyName;
    private RaveCompletionListener completionListener;

    protected LoginWidgetBuilder(View view, String pluginKeyName) {
        this.pluginKeyName = pluginKeyName;
        // One listener serves both the view and its sign-in button, so either tap starts the same
        // login.
        View.OnClickListener login = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        };
        view.setOnClickListener(login);
        // The button is optional; without one, only the view itself is tappable.
        View button = XMLSceneUtils.findXMLViewById(view, "sign-in-button");
        if (button != null) {
            button.setOnClickListener(login);
        }
    }

    public void setCompletionListener(RaveCompletionListener listener) {
        this.completionListener = listener;
    }

    private void login() {
        // completionListener is read when the login finishes, not when it starts, so a listener
        // set afterwards still gets the result; with none set, the result is dropped.
        MidaLor.authenticationManager.loginWith(pluginKeyName, new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException exception) {
                if (completionListener != null) {
                    completionListener.onComplete(exception);
                }
            }
        });
    }
}
