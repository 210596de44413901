/*
 * Runs a login modal where a user signs in with an email and password, or through Facebook or
 * Google+ widgets. A tap on the login button validates the fields locally, clears the cached
 * BigFish token and starts a "BigFish" login through the authentication manager. The authenticator
 * installed on the BigFish plugin in onResume does the account check and the SusiAPI sign-in, and
 * reports through its ResultHandler. Each login route ends in onLoginWidgetCompletion, which on
 * success runs doPostLogin once and reports to signUpListener. callbackDone decides whether
 * closing the scene later reports a cancel or an error instead.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.InputType;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.BigFishSignUpListener;
import co.midalor.bigfishscenepack.R;
import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.bigfishscenepack.susi.listener.ForgotPasswordListener;
import co.midalor.bigfishscenepack.susi.listener.SignInListener;
import co.midalor.bigfishscenepack.susi.model.ForgotPasswordResponse;
import co.midalor.bigfishscenepack.susi.model.SignInResponse;
import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.sdk.ui.RaveSceneListener;
import co.midalor.sdk.ui.widget.facebook.FacebookLoginWidgetBuilder;
import co.midalor.sdk.ui.widget.gplus.GplusLoginWidgetBuilder;
import co.midalor.util.logger.RaveLog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A modal scene whose layout and styles are named by the two resource getters below; the views it
 * uses are found by XML id once the scene view is created.
 */
public class RaveLoginScene extends ModalWindowScene {

	private final static String TAG = RaveLoginScene.class.getSimpleName();

	public static final String SCENE_NAME = "Login";
	
	// NOTE: These are static and shared across scene instances
	private static String email;
	/**
	 * Written from the password field in onPause and put back by onSceneViewCreated, so a rebuilt
	 * view keeps the typed password.
	 */
	private static String pw;
	/**
	 * Set after a successful reset request, so onSceneViewCreated can apply showForgotPwText again
	 * to a rebuilt view.
	 */
	private boolean forgotPwUsed;
	
	/**
	 * Makes doPostLogin act only on its first call; onStart clears it so a restarted scene can
	 * finish a login again.
	 */
	private boolean postLoginDone = false;
	/**
	 * True once a result has reached signUpListener, so the scene listener built in setListener
	 * does not send a second cancel or error. Cleared on each view creation.
	 */
	private boolean callbackDone = false;
	
	private EditText emailField;
	private EditText passwordField;
	private TextView emailLabel;
	private TextView passwordLabel;
	private ImageView emailBackground;
	private ImageView passwordBackground;
	private View emailWarning;
	private View passwordWarning;
	protected View backButtonView;
	
	/**
	 * Both error flags outlive the views, so onSceneViewCreated can redo the highlighting after
	 * the view is rebuilt.
	 */
	private boolean emailError;
	private boolean passwordError;
	/**
	 * Normal text colour read from the email field before any highlighting; highlightErrors uses
	 * it for both fields when their errors clear.
	 */
	private int fieldColor;
	
	private BigFishSignUpListener signUpListener;
	
    /**
     * Created without a looper, so it posts to the thread that built the scene. Login callbacks
     * use it to run their progress, dialog and finish steps there.
     */
    final Handler mHandler = new Handler();

    @Override
	protected String getXmlResourceFileName() {
		return "LoginScene.xml";
	}

	@Override
	protected String getCSSResourceFileName() {
		return "LoginScene.css";
	}

	public RaveLoginScene(Activity activity) {
		super(activity);

		addOnTapListeners();
	}

	/**
	 * Overwrites the shared email, so onSceneViewCreated prefills this address instead of the last
	 * used one or a device account.
	 */
	public RaveLoginScene(Activity activity, String email) {
		super(activity);

		addOnTapListeners();

		RaveLoginScene.email = email;
	}

	/**
	 * For each field, an error turns the text red and swaps the label and background for the
	 * warning view; no error restores fieldColor and the label. It relies on onSceneViewCreated
	 * having looked up all eight views.
	 */
	private void highlightErrors() {
		emailField.setTextColor(emailError ? Color.RED : fieldColor);
		emailLabel.setVisibility(emailError ? View.INVISIBLE : View.VISIBLE);
		emailBackground.setVisibility(emailError ? View.INVISIBLE : View.VISIBLE);
		emailWarning.setVisibility(emailError ? View.VISIBLE : View.INVISIBLE);
		passwordField.setTextColor(passwordError ? Color.RED : fieldColor);
		passwordLabel.setVisibility(passwordError ? View.INVISIBLE : View.VISIBLE);
		passwordBackground.setVisibility(passwordError ? View.INVISIBLE : View.VISIBLE);
		passwordWarning.setVisibility(passwordError ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Binds taps on the layout elements with these XML ids: form login, opening sign-up, and
	 * forgotten password.
	 */
	protected void addOnTapListeners() {

        addOnTapListener("loginWithEmail", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The network check comes first, so an offline tap shows only the connection
				// dialog and leaves the field highlighting as it was.
				if (MidaLor.isNetworkAvailable(getActivity()) == false) {
					showNoConnectionDialog();
					return;
				}
				
				// The authenticator later reads this static email for its account check, so it
				// must be set before loginWithBigFish runs.
				email = emailField.getText().toString();

				ArrayList<CharSequence> errors = new ArrayList<CharSequence>();
				
				
				emailError = false;
				// The empty check comes first, so an empty field gets the "no email" message
				// rather than the format error.
				if (email.isEmpty()) {
					emailError = true;
					errors.add(getLocalizedString("RSNoEmailErrorStr"));
				} else if (!BFIDConnectPlugin.isValidEmail(email)) {
					emailError = true;
					errors.add(getLocalizedString("RSEmailAddressErrorStr"));
				}
				
				passwordError = false;
				String password = passwordField.getText().toString();
				// Both fields are checked before anything is shown, so one dialog can list an
				// email and a password message together.
				if (password.length() == 0) {
					passwordError = true;
					errors.add(getLocalizedString("RSNoPasswordErrorStr"));
				} else if (password.length() < 5 || password.length() > 12) {
					passwordError = true;
					errors.add(getLocalizedString("RSPasswordErrorStr"));
				} 

				// Runs even with no errors, so highlighting from an earlier failed tap is cleared
				// before the login starts.
				highlightErrors();
				
				if (errors.size() > 0) {
					showErrorAlertDialog(errors.toArray(new CharSequence[errors.size()]));
				} else {
					loginWithBigFish();
				}
			}
		});

		addOnTapListener("signUp", new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showSignUp();
			}
		});

		addOnTapListener("handleForgot", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				email = emailField.getText().toString();
				if (!BFIDConnectPlugin.isValidEmail(email)) {
					// The email is already known to be invalid here; emptiness only chooses which
					// message appears.
					if (email.isEmpty()) {
						showErrorAlertDialog(getLocalizedString("RSNoEmailErrorStr"));
					} else {
						showErrorAlertDialog(getLocalizedString("RSEmailAddressErrorStr"));
					}
					return;
				}

				showOkCancelDialog(new BigFishDialogScene.DismissHandler() {
					@Override
					public void onDismiss(boolean canceled) {
						// The reset request is sent only when the confirmation dialog is accepted,
						// not cancelled.
						if (!canceled) {
							sendForgotPasswordRequest(email);
						}
					}
				}, "OK", "Cancel", getLocalizedString("RSConfirmResetPassword"));
			}
		});
	}

	/**
	 * Opens sign-up prefilled with the shared email. Its result goes straight to signUpListener
	 * with callbackDone set, so this scene's own close reports nothing more. On success this scene
	 * also finishes.
	 */
	private void showSignUp() {
		RaveSignUpEmailScene signUpEmail = new RaveSignUpEmailScene(getActivity(), email);
		signUpEmail.setListener(new BigFishSignUpListener() {
			@Override
			public void onSceneComplete(RaveCallbackResult raveCallbackResult, BigFishSignUpData signUpData, RaveException e) {
				if (signUpListener != null) {
					callbackDone = true;
					signUpListener.onSceneComplete(raveCallbackResult, signUpData, e);
				}
				if (raveCallbackResult == RaveCallbackResult.RESULT_SUCCESSFUL) {
					finish(false);
				}
			}
		});
		signUpEmail.show();
	}
	
	/**
	 * Shows progress, then asks SusiAPI to send a reset email; the response handler dismisses the
	 * progress whatever the outcome.
	 */
	private void sendForgotPasswordRequest(String email) {
		MidaLor.getProgress().show("Sending email...", new RaveProgressDisplay.CancelHandler() {

			@Override
			public void onCancel() {
				RaveLog.e(TAG, "Unimplemented cancel handler");
			}
		});

		SusiAPI.getInstance().forgotPassword(email, new ForgotPasswordListener() {
			@Override
			public void onResponse(ForgotPasswordResponse response) {
				
				MidaLor.getProgress().dismiss();

				// A null response is treated as no connection. A failed response shows the
				// localized "Error" plus its localized forgotPassword message, or nothing after
				// the colon when that part is null.
				if (response != null && response.success) {
					forgotPwUsed = true;
					showForgotPwText();
					showMessageAlertDialog(getLocalizedString("RSForgotPasswordHelp2"));
				} else if (response == null) {
					showNoConnectionDialog();
				} else {
					showErrorAlertDialog(getLocalizedString("Error") + ": " + (response.forgotPassword == null ? "" : getLocalizedString(response.forgotPassword.msg)));
				}
			}
		});
	}

	/**
	 * Empties the password field and hides the element with id forgot-password-label when the
	 * layout has it.
	 */
	private void showForgotPwText() {
		passwordField.setText("");
		View forgotPwText = findViewByXMLId("forgot-password-label");
		if (forgotPwText != null) {
			forgotPwText.setVisibility(View.INVISIBLE);
		}	
	}
		
	protected void loginWithBigFish() {
		
		// Clear any cached token so a complete login is done
		BFIDConnectPlugin bfPlugin = (BFIDConnectPlugin)MidaLor.authenticationManager.getConnectPlugin("BigFish");
		// The cast requires the plugin registered under "BigFish" to be a BFIDConnectPlugin.
		bfPlugin.cacheToken(null);
		
		// The outcome goes through the same handler as the social widgets, keyed "BigFish".
		MidaLor.authenticationManager.loginWith("BigFish", new RaveCompletionListener() {
			@Override
			public void onComplete(RaveException failedWithError) {
				onLoginWidgetCompletion("BigFish", failedWithError);
			}
		});
	}
	
	private String getDefaultEmailAddress() {
		Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
		Account[] accounts = AccountManager.get(getActivity()).getAccounts();
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				return account.name;
			}
		}
		
		return null;
	}
	
	/**
	 * Finds the views, shows the back button only when this is not the root scene and the icon
	 * only when it is, then prefills and wires both fields.
	 */
	@Override
	public void onSceneViewCreated(ViewGroup sceneView) {

		View backButton = findViewByXMLId("back-button");
		View sceneIcon = findViewByXMLId("scene-icon");
		emailWarning = findViewByXMLId("login-email-warning");
		passwordWarning = findViewByXMLId("login-password-warning");
		
		boolean isRootScene = isRootScene();
		
	    if (backButton != null) {
	    	backButton.setVisibility(isRootScene ? View.INVISIBLE : View.VISIBLE);
	    }
	    
	    if (sceneIcon != null) {
	    	sceneIcon.setVisibility(isRootScene ? View.VISIBLE : View.INVISIBLE);
	    }

	    emailLabel = (TextView)findViewByXMLId("login-email-label");
	    passwordLabel = (TextView)findViewByXMLId("login-password-label");
	    emailBackground = (ImageView)findViewByXMLId("login-email-bg");
	    passwordBackground = (ImageView)findViewByXMLId("login-password-bg");
	    final Button loginButton = (Button)findViewByXMLId("login-button");
	    emailField = (EditText)findViewByXMLId("login-email-field");
	    if (emailField == null) {
	    	RaveLog.e(TAG, "No email field with XML ID login-email found");
	    } else {
		    // Read before any highlighting can turn the text red.
		    fieldColor = emailField.getCurrentTextColor();
	    	// Prefill order: the shared email, then the plugin's last used address, then a device
	    	// account; the field may end up empty.
	    	if (email != null) {
	    		emailField.setText(email);
	    	} else {
	    		String lastEmail = BFIDConnectPlugin.getLastUsedEmailAddress();
	    		if (lastEmail == null) {
	    			lastEmail = getDefaultEmailAddress();
	    		}
    			emailField.setText(lastEmail);
	    	}
	    	
	    	emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	    	
	    	emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	            @Override
	            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

	                // Android does not set the action ID correctly for keyboard events (it just returns IME_NULL)
	                // so we have to special case the TAB key ...
		        	if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_TAB) || actionId == EditorInfo.IME_ACTION_NEXT) {
	                	passwordField.requestFocus();
	                }
	                
	                // Returning false lets the default editor handling continue after the focus
	                // change.
	                return false;
	            }
	        });
			// Keeps the keyboard from opening its full-screen extract editor, so the scene stays
			// visible while typing.
			emailField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

	    }
	    
	    passwordField = (EditText)findViewByXMLId("login-password-field");
	    if (passwordField == null) {
	    	RaveLog.e(TAG, "No passwword field with XML ID login-password-field found");
	    } else {
	    	if (pw != null) {
	    		passwordField.setText(pw);
	    	}

			// Setting a password input type switches the field to a monospace font, so the
			// original typeface is saved here and restored below.
			Typeface typeface = passwordField.getTypeface();
	    	
	    	passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | 
					InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    			    	
	    	passwordField.setTypeface(typeface);

	    	passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	            @Override
	            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
	                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
	                	// Enter or Done on the password field clicks login-button, which starts
	                	// loginWithEmail.
	                	loginButton.performClick();
	                } else if (actionId == EditorInfo.IME_ACTION_PREVIOUS) {
	                	// Previous on the password field moves focus back to the email field.
	                	emailField.requestFocus();
	                }
	                return false;
	             }
	        });
	    	
			passwordField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

	    }

	    View helpText = findViewByXMLId("help-text");
	    if (helpText != null) {
	    	helpText.setVisibility(View.INVISIBLE);
	    }

	    // Reapplies the reset state and any earlier error highlighting to the freshly built views.
	    if (forgotPwUsed) {
	    	showForgotPwText();
	    }
	    
	    if (emailError || passwordError) {
	    	highlightErrors();
	    }
	    
		// A new view starts with no result delivered, so closing it without a login reports a
		// cancel or an error again.
		callbackDone = false;
		
		// Set the completion listeners on the social login widgets
		FacebookLoginWidgetBuilder fbLoginWidget = findWidgetById("sign-in-with-facebook-widget", FacebookLoginWidgetBuilder.class);
		GplusLoginWidgetBuilder gplusLoginWidget = findWidgetById("sign-in-with-gplus-widget", GplusLoginWidgetBuilder.class);
	    
		if (fbLoginWidget != null) {
		    fbLoginWidget.setCompletionListener(new RaveCompletionListener() {
				@Override
				public void onComplete(RaveException raveError) {
					onLoginWidgetCompletion("Facebook", raveError);
				}
		    });
		}

		if (gplusLoginWidget != null) {
			gplusLoginWidget.setCompletionListener(new RaveCompletionListener() {
				
				@Override
				public void onComplete(RaveException raveError) {
					onLoginWidgetCompletion("Google+", raveError);
				}
			});
		}
	}
	
	/**
	 * Maps a login outcome to the UI. No error counts as success. No network posts a dismiss and
	 * error dialog to the handler. Cancel only dismisses progress. A configuration error shows its
	 * message.
	 */
	private void onLoginWidgetCompletion(final String pluginKeyName, RaveException raveError) {
		if (raveError == null) {
			// A null error indicates the user has successfully logged in
			doPostLogin(pluginKeyName);
		} else if (raveError instanceof RaveNoNetworkException) {
		    mHandler.post(new Runnable() {
				@Override
				public void run() {
					MidaLor.getProgress().dismiss();
					showErrorAlertDialog(getActivity().getString(R.string.error_no_network_dialog_message));
				}
			});
		} else if (raveError instanceof RaveCanceledException) {
			MidaLor.getProgress().dismiss();
		} else if (raveError instanceof RavePluginConfigurationException) {
			MidaLor.getProgress().dismiss();
			showErrorAlertDialog(raveError.getLocalizedMessage());
		} else {
			
			MidaLor.getProgress().dismiss();
			
			// If an error comes back telling us that the account is linked to another account then
			// log out of BigFish and recover ...
			if (raveError.getErrorCode() == 442 || raveError.getErrorCode() == 445) {
				showErrorAlertDialog(new BigFishDialogScene.DismissHandler() {
					@Override
					public void onDismiss(boolean canceled) {
						((RaveConnectPlugin)MidaLor.authenticationManager.getConnectPlugin("BigFish")).logOut();
						doPostLogin(pluginKeyName);
					}
				}, getLocalizedString("BFAccountAlreadyConnectedToAnotherRaveAccount"));
			}
			
		}
	}

	/**
	 * Lets a restarted scene complete a login again after an earlier one set postLoginDone.
	 */
	@Override
	public void onStart() {
		super.onStart();
		postLoginDone = false;
	}
	
	/**
	 * Removes the authenticator set in onResume, so the BigFish plugin runs this scene's account
	 * check only while the scene is resumed. It then saves both fields into the shared statics.
	 */
	@Override
	public void onPause() {
		super.onPause();

        BFIDConnectPlugin bfPlugin = (BFIDConnectPlugin)MidaLor.authenticationManager.getConnectPlugin("BigFish");
        if (bfPlugin != null) {
			bfPlugin.setAuthenticator(null);
		}
        
		if (emailField != null) {
			email = emailField.getText().toString();
		}
		if (passwordField != null) {
			pw = passwordField.getText().toString();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
        RaveLog.i(TAG, "onResume");
        
        BFIDConnectPlugin bfPlugin = (BFIDConnectPlugin)MidaLor.authenticationManager.getConnectPlugin("BigFish");
        if (bfPlugin != null) {
        	// Before we authenticate, we check if the set email address exists
	        bfPlugin.setAuthenticator(new BFIDConnectPlugin.Authenticator() {
				@Override
				public void authenticate(final ResultHandler handler) {
					// With no network the pending login fails at once, with the no-connection dialog.
					if (MidaLor.isNetworkAvailable(MidaLor.getManager().getCurrentActivity()) == false) {
						handler.onFailed(getLocalizedString("RSNoInternetConnectionErrorStr"));
						showNoConnectionDialog();
						return;
					}
					
					// Uses the shared email set by the login tap, not a fresh read of the field.
					MidaLor.usersManager.checkThirdPartyAccountExists(RaveLoginScene.email, new RaveUsersManager.RaveAccountExistsListener() {
						@Override
						public void onComplete(boolean exist, boolean hasPassword, RaveException e) {

							// The password is read when the existence check answers, not when
							// login was tapped.
							final String password = passwordField.getText().toString(); 

							// An existing account that has a password signs in here; an error
							// from the existence check reaches the inner else branch. Any other
							// case leads to the sign-up prompt.
							if ((exist && hasPassword) || e != null) {
								// Traced cases: exist and hasPassword sign in. No account plus an
								// error reports the error. An account without a password and no
								// error gets the sign-up prompt. An account without a password
								// plus an error still signs in.
								if (exist) {
							        SusiAPI.getInstance().signIn(RaveLoginScene.email, password, new SignInListener() {
										@Override
										public void onResponse(SignInResponse response) {
											// A null sign-in response means no reply came, so it
											// is reported as no connection.
											if (response == null) {
												handler.onFailed(getLocalizedString("RSNoInternetConnectionErrorStr"));
												showErrorAlertDialog(getLocalizedString("RSNoInternetConnectionErrorStr"));
												return;
											}
											if (response.success) {
												handler.onAuthenticated(response.usertoken, response.useremail, response.username);
											} else {
												// Lists only the non-empty email and password
												// messages from the response; if neither has one,
												// the dialog gets an empty list.
												handler.onFailed(response.getValidationText());
	
												List<String> errorMsgs = new ArrayList<String>();
												if (response.email_login != null && !response.email_login.msg.isEmpty()) {
													errorMsgs.add(response.email_login.msg);
												}
												if (response.pass != null && !response.pass.msg.isEmpty()) {
													errorMsgs.add(response.pass.msg);
												}
												showErrorAlertDialog(errorMsgs.toArray(new String[errorMsgs.size()]));
												
											}
										}
									});
								} else {
									// Dismisses progress and passes the existence-check error to
									// the handler; the connection dialog appears only for a
									// no-network error.
									MidaLor.getProgress().dismiss();
									handler.onFailed(e.getMessage());
									if (e instanceof RaveNoNetworkException) {
										showNoConnectionDialog();
									}
								}
							} else {
								// There's no account with the email address typed in or it has no password,
								// so prompt the user to sign up
								MidaLor.getProgress().dismiss();
								// Dismissing this dialog opens sign-up whether or not it was
								// cancelled.
								showErrorAlertDialog(new BigFishDialogScene.DismissHandler() {
									@Override
									public void onDismiss(boolean canceled) {
										showSignUp();
									}
								}, getLocalizedString("RSPleaseCreatePrompt"));
							} 
						}
					});
				}
	        });
        }
	}

	protected String getSceneName() {
		return SCENE_NAME;
	}
	
    /**
     * The first call posts a step that dismisses progress, reports success, finishes the scene and
     * reloads the shared email from the plugin. The flag is set at once, so later calls do nothing
     * until onStart clears it.
     */
    private void doPostLogin(final String pluginKeyName) {
		// Complete success ... proceed to the next scene ...
		if (!postLoginDone) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					MidaLor.getProgress().dismiss();
					callbackSuccess(pluginKeyName, false);
					finish();
					email = BFIDConnectPlugin.getLastUsedEmailAddress();
				}
			});
		}
		postLoginDone = true;
    }

	@Override
	public void onStop() {
		super.onStop();
	}
    
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Kept for older callers; it does the same as setListener.
	 */
	@Deprecated
	public void setSignUpListener(BigFishSignUpListener listener) {
		setListener(listener);
	}

	/**
	 * Stores the listener and wraps it in a scene listener. If the scene completes with no result
	 * sent yet, it reports RESULT_CANCELED when there is no error and RESULT_ERROR with it
	 * otherwise. A throw from the listener is caught and logged.
	 */
	public void setListener(final BigFishSignUpListener listener) {
		signUpListener = listener;
		setListener(new RaveSceneListener() {
			@Override
			public void onSceneComplete(boolean wasCanceled, RaveException failedWithError) {
				if (!callbackDone && signUpListener != null) {
					try {
						signUpListener.onSceneComplete((failedWithError == null ? RaveCallbackResult.RESULT_CANCELED : RaveCallbackResult.RESULT_ERROR), null, failedWithError);
					} catch (Throwable t) {
						RaveLog.e(TAG, "An error occurred inside the onSceneComplete() callback of " + listener.getClass().getName() + " listening to " + getSceneName(), t);
					}
				}
			}
		});
	}

	/**
	 * Sets callbackDone before calling out, so the scene listener from setListener skips its own
	 * report. Then it signals scene completion as not cancelled, whatever the listener does.
	 */
	protected void callbackSuccess(String pluginKeyName, boolean isNew) {
		callbackDone = true;

		if (signUpListener != null) {
			try {
				// Report success to the creator of this scene
				signUpListener.onSceneComplete(RaveCallbackResult.RESULT_SUCCESSFUL, null, null);
			} catch (Throwable t) {
				RaveLog.e(TAG, "An error occurred inside the onSceneComplete() callback of " + signUpListener.getClass().getName() + " listening to " + getSceneName(), t);
			}
		}

		callbackSceneComplete(false);
	}
}
