/*
 * Shows three connect rows for Facebook, Google+ and the phone book, each backed by its own
 * RaveConnectFriendsController. Taps on the toggle ids check the network first. The two social
 * rows then hand the toggle to their widget, while the phone book row is connected or disconnected
 * here through its controller and a completion listener. View creation, resume, widget toggle
 * callbacks and phone-book completion all end in refreshControls, which redraws each row from its
 * controller's getDownloaded().
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.ui.RaveConnectFriendsController;
import co.midalor.sdk.ui.xmlscene.builder.widget.PhoneBookConnectWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.RaveConnectFriendsWidget;
import co.midalor.xmlscene.util.XMLSceneUtils;

/**
 * Lets the user connect Facebook, Google+ and the phone book to find friends, with the same
 * connect rows as the account scene. Closing it reports to the scene listener.
 */
public class FindFriendsScene extends ModalWindowScene implements
		RaveConnectFriendsWidget.RaveConnectFriendsWidgetUIObserver {

	/**
	 * Passed to the Facebook widget's init and read again by refreshControls, so the row shows the
	 * state that the widget's toggles change.
	 */
	private final RaveConnectFriendsController facebookController = new RaveConnectFriendsController("Facebook");
	private final RaveConnectFriendsController gPlusController = new RaveConnectFriendsController("Google+");
	/**
	 * Never handed to its widget; togglePhoneBook drives this controller directly.
	 */
	private final RaveConnectFriendsController phoneBookController = new RaveConnectFriendsController("Phonebook");
	/**
	 * Stays null until onSceneViewCreated runs, and after it if the layout lacks the id, so every
	 * use checks for null.
	 */
	private RaveConnectFriendsWidget facebookConnectWidget;
	private RaveConnectFriendsWidget gPlusConnectWidget;
	private PhoneBookConnectWidget phoneBookConnectWidget;

	public FindFriendsScene(Activity activity) {
		super(activity);

		// Registered before the view exists, so each handler reads the widget field when tapped
		// rather than capturing it now.
		addOnTapListener("toggleFacebook", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle(facebookConnectWidget);
			}
		});
		addOnTapListener("toggleGPlus", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle(gPlusConnectWidget);
			}
		});
		addOnTapListener("togglePhoneBook", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePhoneBook();
			}
		});
	}

	@Override
	protected String getXmlResourceFileName() {
		return "FindFriendsScene.xml";
	}

	@Override
	protected String getCSSResourceFileName() {
		return "FindFriendsScene.css";
	}

	@Override
	public void onSceneViewCreated(ViewGroup sceneView) {
		// The scene implements the widget's UI observer interface and passes itself, which is how
		// onWidgetToggle can be reached.
		facebookConnectWidget = findWidgetById("facebook-connect-widget", RaveConnectFriendsWidget.class);
		if (facebookConnectWidget != null) {
			facebookConnectWidget.init(this, facebookController, this);
		}
		gPlusConnectWidget = findWidgetById("gplus-connect-widget", RaveConnectFriendsWidget.class);
		if (gPlusConnectWidget != null) {
			gPlusConnectWidget.init(this, gPlusController, this);
		}
		// Gets no init; only its view and its contacts-added message are used here.
		phoneBookConnectWidget = findWidgetById("phone-book-connect-widget", PhoneBookConnectWidget.class);
		// Draws the initial rows from the controllers right after the widgets are found.
		refreshControls();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws so the rows match the controllers after the scene comes back.
		refreshControls();
	}

	@Override
	public void onWidgetToggle(boolean isActive) {
		// isActive is ignored; every row is re-read from its controller instead.
		refreshControls();
	}

	private void toggle(RaveConnectFriendsWidget widget) {
		// The network check comes first, so the dialog shows even when the widget is missing.
		if (!MidaLor.isNetworkAvailable(getActivity())) {
			showNoConnectionDialog();
		} else if (widget != null) {
			widget.toggle();
		}
	}

	/**
	 * Connects the phone book (a guest logs in with it instead) or disconnects it.
	 */
	private void togglePhoneBook() {
		if (!MidaLor.isNetworkAvailable(getActivity())) {
			showNoConnectionDialog();
			return;
		}
		// Direction comes from the current state: not downloaded means connect, downloaded means
		// disconnect. The final copy lets the listener show the contacts-added message only after
		// a connect.
		final boolean connecting = !phoneBookController.getDownloaded();
		RaveCompletionListener done = new RaveCompletionListener() {
			@Override
			public void onComplete(RaveException exception) {
				// Dismissed in every outcome, before any dialog opens.
				MidaLor.getProgress().dismiss();
				refreshControls();
				if (exception == null) {
					if (connecting && phoneBookConnectWidget != null) {
						showMessageAlertDialog(getLocalizedString(phoneBookConnectWidget.getContactsAddedMessage()));
					}
				} else if (exception instanceof RaveNoNetworkException) {
					showNoConnectionDialog();
				} else if (!(exception instanceof RaveCanceledException)) {
					showErrorAlertDialog("Error connecting to " + getLocalizedString("Phonebook") + ", try again later");
				}
			}
		};
		if (connecting) {
			phoneBookController.connect(done);
		} else {
			phoneBookController.disconnect(done);
		}
	}

	/**
	 * Shows each row's on or off switch and icon from its plugin's readiness.
	 */
	private void refreshControls() {
		if (facebookConnectWidget != null) {
			setRowState(facebookConnectWidget.getBuildingResultResult().view, facebookController.getDownloaded());
		}
		if (gPlusConnectWidget != null) {
			setRowState(gPlusConnectWidget.getBuildingResultResult().view, gPlusController.getDownloaded());
		}
		if (phoneBookConnectWidget != null) {
			setRowState(phoneBookConnectWidget.getBuildingResultResult().view, phoneBookController.getDownloaded());
		}
	}

	/**
	 * With isReady true, switch-on and icon-on become VISIBLE while switch-off and icon-off become
	 * GONE; false swaps them.
	 */
	private void setRowState(View row, boolean isReady) {
		setVisible(XMLSceneUtils.findXMLViewById(row, "switch-on"), isReady);
		setVisible(XMLSceneUtils.findXMLViewById(row, "icon-on"), isReady);
		setVisible(XMLSceneUtils.findXMLViewById(row, "switch-off"), !isReady);
		setVisible(XMLSceneUtils.findXMLViewById(row, "icon-off"), !isReady);
	}

	private static void setVisible(View view, boolean visible) {
		if (view != null) {
			// GONE rather than INVISIBLE, so the hidden element takes no space; views the row
			// lacks are skipped.
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
}
