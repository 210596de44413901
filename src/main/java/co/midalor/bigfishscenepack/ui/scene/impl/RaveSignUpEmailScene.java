package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.BigFishSignUpListener;
import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.bigfishscenepack.susi.listener.SignInListener;
import co.midalor.bigfishscenepack.susi.listener.SignUpListener;
import co.midalor.bigfishscenepack.susi.model.SignInResponse;
import co.midalor.bigfishscenepack.susi.model.SignUpResponse;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.ui.RaveSceneListener;
import co.midalor.util.logger.RaveLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Sign-up modal for a new BigFish account: email, password, newsletter opt-in and birth year.
 * Under-13s are stopped locally (nothing is sent). A created account is logged in through the
 * BigFish plugin, and the scene reports RESULT_SUCCESSFUL with the sign-up data; closing it
 * reports RESULT_CANCELED.
 */
public class RaveSignUpEmailScene extends ModalWindowScene {

	private static final String TAG = RaveSignUpEmailScene.class.getSimpleName();
	/**
	 * Age is taken from the birth year alone. A year of current minus 13 passes even if the
	 * birthday has not come yet this year, and current minus 12 fails.
	 */
	private static final int COPPA_MIN_AGE = 13;

	private final String email;
	private EditText emailField;
	private EditText passwordField;
	private EditText birthYearField;
	private CheckBox newsletterCheck;

	private BigFishSignUpListener signUpListener;
	/**
	 * Set once a success has been reported, so the close that follows reports nothing more.
	 */
	private boolean callbackDone = false;
	/**
	 * What was entered when the COPPA check failed; reported with the cancel.
	 */
	private BigFishSignUpData failedCoppaData;

	/**
	 * email prefills the email field; it may be null.
	 */
	public RaveSignUpEmailScene(Activity activity, String email) {
		super(activity);
		this.email = email;

		addOnTapListener("handleSignUp", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signUp();
			}
		});
	}

	@Override
	protected String getXmlResourceFileName() {
		return "SignUpEmailScene.xml";
	}

	@Override
	protected String getCSSResourceFileName() {
		return "SignUpEmailScene.css";
	}

	@Override
	public void onSceneViewCreated(ViewGroup sceneView) {
		emailField = (EditText) findViewByXMLId("signup-email-field");
		passwordField = (EditText) findViewByXMLId("signup-password-field");
		birthYearField = (EditText) findViewByXMLId("signup-birth-year-field");
		newsletterCheck = (CheckBox) findViewByXMLId("signup-newsletter-check");
		// With a null email the field keeps whatever the XML gives it.
		if (email != null) {
			emailField.setText(email);
		}
	}

	/**
	 * Checks the fields locally (all problems in one dialog), then the age, then asks the
	 * accounts server to create the account.
	 */
	private void signUp() {
		if (!MidaLor.isNetworkAvailable(getActivity())) {
			showNoConnectionDialog();
			return;
		}
		final String newEmail = emailField.getText().toString().trim();
		// The password is not trimmed, so spaces count toward its 5 to 12 characters (both ends
		// allowed).
		final String password = passwordField.getText().toString();
		final String birthYear = birthYearField.getText().toString().trim();

		List<CharSequence> errors = new ArrayList<CharSequence>();
		// Email, password and birth year problems are all collected, so the user sees every one of
		// them in a single dialog.
		if (newEmail.isEmpty()) {
			errors.add(getLocalizedString("RSNoEmailErrorStr"));
		} else if (!BFIDConnectPlugin.isValidEmail(newEmail)) {
			errors.add(getLocalizedString("RSEmailAddressErrorStr"));
		}
		if (password.isEmpty()) {
			errors.add(getLocalizedString("RSNoPasswordErrorStr"));
		} else if (password.length() < 5 || password.length() > 12) {
			errors.add(getLocalizedString("RSPasswordErrorStr"));
		}
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		// Empty or non-numeric input leaves -1, which fails the range check below. Accepted years
		// run from 1900 to the current year inclusive.
		int year = -1;
		try {
			year = Integer.parseInt(birthYear);
		} catch (NumberFormatException e) {
			// stays -1 and fails below
		}
		if (year < 1900 || year > currentYear) {
			errors.add(getLocalizedString("RSBirthYearErrorStr"));
		}
		if (!errors.isEmpty()) {
			showErrorAlertDialog(errors.toArray(new CharSequence[errors.size()]));
			return;
		}

		final BigFishSignUpData data = new BigFishSignUpData();
		data.acceptedNewsletter = newsletterCheck != null && newsletterCheck.isChecked();
		data.birthYear = birthYear;
		data.passedCoppaCheck = currentYear - year >= COPPA_MIN_AGE;
		if (!data.passedCoppaCheck) {
			// The data is kept so that a later close reports what was entered. It is cleared as
			// soon as a later attempt passes the age check.
			failedCoppaData = data;
			showErrorAlertDialog(getLocalizedString("RSCoppaErrorStr"));
			return;
		}
		failedCoppaData = null;

		// The progress display stays up through both sign-up and login. Every path that stops
		// short dismisses it.
		MidaLor.getProgress().show("Creating account...", null);
		SusiAPI.getInstance().signUp(newEmail, password, data.acceptedNewsletter, new SignUpListener() {
			@Override
			public void onResponse(SignUpResponse response) {
				// A null response is treated as no connection.
				if (response == null) {
					MidaLor.getProgress().dismiss();
					showNoConnectionDialog();
				} else if (!response.success) {
					MidaLor.getProgress().dismiss();
					List<String> messages = new ArrayList<String>();
					// Per-field messages are localization keys; empty ones are skipped, and
					// "Error" is shown when neither field gives one.
					if (response.email != null && response.email.msg != null && !response.email.msg.isEmpty()) {
						messages.add(getLocalizedString(response.email.msg));
					}
					if (response.pass != null && response.pass.msg != null && !response.pass.msg.isEmpty()) {
						messages.add(getLocalizedString(response.pass.msg));
					}
					if (messages.isEmpty()) {
						messages.add(getLocalizedString("Error"));
					}
					showErrorAlertDialog(messages.toArray(new String[messages.size()]));
				} else {
					loginWithBigFish(newEmail, password, data);
				}
			}
		});
	}

	/**
	 * Logs the new account in the way the login scene does: an Authenticator that signs in with
	 * the accounts server, and a BigFish plugin login with no cached token.
	 */
	private void loginWithBigFish(final String newEmail, final String password, final BigFishSignUpData data) {
		final BFIDConnectPlugin bfPlugin = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish");
		// The authenticator is set only for this login and is removed in the completion, whatever
		// the outcome.
		bfPlugin.setAuthenticator(new BFIDConnectPlugin.Authenticator() {
			@Override
			public void authenticate(final ResultHandler handler) {
				SusiAPI.getInstance().signIn(newEmail, password, new SignInListener() {
					@Override
					public void onResponse(SignInResponse response) {
						if (response == null) {
							handler.onFailed("RSNoInternetConnectionErrorStr");
						} else if (response.success) {
							handler.onAuthenticated(response.usertoken, response.useremail, response.username);
						} else {
							handler.onFailed(response.getValidationText());
						}
					}
				});
			}
		});
		// Clears any cached token so this login goes through the authenticator set just above.
		bfPlugin.cacheToken(null);

		MidaLor.authenticationManager.loginWith("BigFish", new RaveCompletionListener() {
			@Override
			public void onComplete(RaveException exception) {
				bfPlugin.setAuthenticator(null);
				MidaLor.getProgress().dismiss();
				if (exception == null) {
					// Set before finish so the scene's own close callback does not report a cancel
					// after the success.
					callbackDone = true;
					report(RaveCallbackResult.RESULT_SUCCESSFUL, data, null);
					finish(false);
				} else if (exception instanceof RaveNoNetworkException) {
					showNoConnectionDialog();
				} else {
					showErrorAlertDialog(exception.getLocalizedMessage());
				}
			}
		});
	}

	/**
	 * A close that follows no success reports RESULT_CANCELED (RESULT_ERROR with an error), with
	 * the entered data when the age check failed.
	 */
	public void setListener(BigFishSignUpListener listener) {
		signUpListener = listener;
		// Wraps the caller's listener in the scene listener, so a close that was not preceded by a
		// success is still reported to the caller exactly once.
		setListener(new RaveSceneListener() {
			@Override
			public void onSceneComplete(boolean wasCanceled, RaveException failedWithError) {
				if (!callbackDone) {
					callbackDone = true;
					report(failedWithError == null ? RaveCallbackResult.RESULT_CANCELED : RaveCallbackResult.RESULT_ERROR,
							failedCoppaData, failedWithError);
				}
			}
		});
	}

	private void report(RaveCallbackResult result, BigFishSignUpData data, RaveException exception) {
		if (signUpListener != null) {
			try {
				// An exception thrown by the caller's callback is logged and not allowed to
				// propagate into the scene.
				signUpListener.onSceneComplete(result, data, exception);
			} catch (Throwable t) {
				RaveLog.e(TAG, "An error occurred inside the onSceneComplete() callback", t);
			}
		}
	}
}
