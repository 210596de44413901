package co.midalor.sdk.ui.widget.gplus;

import android.view.View;

import co.midalor.sdk.ui.widget.LoginWidgetBuilder;

/**
 * The "sign in with Google+" widget.
 */
public class GplusLoginWidgetBuilder extends LoginWidgetBuilder {

    public GplusLoginWidgetBuilder(View view) {
        // The key name under which the Google+ connect plugin is looked up.
        super(view, "Google+");
    }
}
