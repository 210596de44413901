package co.midalor.sdk.ui.widget.facebook;

import android.view.View;

import co.midalor.sdk.ui.widget.LoginWidgetBuilder;

/**
 * The "sign in with Facebook" widget.
 */
public class FacebookLoginWidgetBuilder extends LoginWidgetBuilder {

    public FacebookLoginWidgetBuilder(View view) {
        // The same key that RaveConnectFriendsWidget compares against to choose its connected
        // message.
        super(view, "Facebook");
    }
}
