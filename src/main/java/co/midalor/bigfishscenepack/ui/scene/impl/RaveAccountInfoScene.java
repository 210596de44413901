/*
 * Runs a modal account screen where the current user edits email, screen name, birthday and
 * profile picture, links or unlinks social and phone-book providers, and signs in or out.
 * onSceneViewCreated looks up the XML views and widgets, wires watchers that record edits in
 * pendingFields and switch the footer to Save/Cancel, then fills the fields from the current user
 * through updateLabels. save checks the screen name and passes to saveProfile, which pushes the
 * changes, may upload a picked picture and refresh the user, then reports success through
 * finishFlow. providerConnectComponents holds each provider row's switches and icons, which
 * refreshControls, setProviderState and toggleLoginProvider keep in line with controller or plugin
 * state. callbackDone records that the sign-up listener has been told the outcome, so the
 * scene-listener path and onDestroy do not report again.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.BigFishScenePack;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.BigFishSignUpListener;
import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.ui.RaveConnectFriendsController;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.sdk.ui.RaveSceneListener;
import co.midalor.sdk.ui.xmlscene.builder.widget.EditProfilePictureWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.PhoneBookConnectWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.RaveConnectFriendsWidget;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.util.XMLSceneUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the UI observer for both social connect widgets, so every widget toggle ends in
 * refreshControls.
 */
public class RaveAccountInfoScene extends ModalWindowScene implements
		RaveConnectFriendsWidget.RaveConnectFriendsWidgetUIObserver {

	public static final String SCENE_NAME = "AccountInfo";
	public static final String FRAGMENT_TAG = RaveAccountInfoScene.class.getName();
	private static final String TAG = RaveAccountInfoScene.class.getSimpleName();
	/**
	 * Key under which the phone-book row is stored in providerConnectComponents and under which
	 * its readiness is looked up; several calls spell the same "Phonebook" literal directly.
	 */
	private static final String PHONEBOOK_PROVIDER_TYPE = "Phonebook";
    /**
     * Packed color int given to setTextColor only when a field is filled from stored user data;
     * fields reset to empty text keep whatever color they had.
     */
    private static final int TEXT_ENABLED_COLOR = -10066330;

	/**
	 * Set once the sign-up listener has received a result; reset on every view build, and checked
	 * by onDestroy and the scene listener so the outcome is not reported twice.
	 */
	private boolean callbackDone = false;
	private Button saveButton;
	private Button cancelButton;
	private Button closeButton;

	/**
	 * True while Save/Cancel replace Close; onBackPressed reads it to choose between discarding
	 * edits and closing, and onSceneViewCreated reapplies it to a rebuilt view.
	 */
	private boolean pendingSaveMode = false;
	/**
	 * Raised by updateLabels while it writes into the fields, so the text watchers and birthday
	 * tap do not mistake programmatic text for user edits.
	 */
	private boolean ignoreTextChanges = false;
	private boolean dismissProgress;
	private EditText emailEdit;
	private EditText screenNameEdit;
	private EditText birthdayEdit;
	private boolean progressDialogCanceled = false;
	private EditProfilePictureWidget profilePictureWidget;
	private PhoneBookConnectWidget phoneBookConnectWidget;
	private RaveConnectFriendsWidget facebookConnectWidget;
	private RaveConnectFriendsWidget gPlusConnectWidget;
	private Button loginButton;
	private TextView logoutButton;
	/**
	 * Logout label as first read from the layout, kept unmodified so updateLabels can substitute
	 * the {user} token afresh each time the name changes.
	 */
	private String logoutButtonText;
	/**
	 * Used to display, pick and parse birthdays. A date of 9 March 2014 formats as "03/09/14"; on
	 * parsing, SimpleDateFormat places a two-digit year within 80 years before and 20 years after
	 * the current date.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy", Locale.getDefault());
	/**
	 * Cleared by cancel; finishFlow reports success and closes in either state.
	 */
	private boolean showFindFriendsOnClose;

	private BigFishSignUpListener signUpListener;
	/**
	 * Unsaved edits keyed "email", "screenName", "birthday" and "profilePicture" (a local file
	 * path). They outlive view rebuilds, are laid over stored values by updateLabels, and are
	 * cleared only by cancel.
	 */
	private HashMap<String, String> pendingFields;

	// Map connect button row parts according to provider
	private HashMap<String, ConnectWidgetComponents> providerConnectComponents;
	/**
	 * Original hint of the birthday field, saved so allowPersonalization can restore it after
	 * swapping in the locked placeholder.
	 */
	private CharSequence birthdayHint;
	/**
	 * Created once in the constructor so the same controllers are handed to the widgets each time
	 * the view is rebuilt; refreshControls reads their download state to draw the rows.
	 */
	private RaveConnectFriendsController facebookController;
	private RaveConnectFriendsController gPlusController;

	/**
	 * Tap listeners are registered by handler name before any view exists; the listeners reach the
	 * views only through fields that onSceneViewCreated fills in later.
	 */
	public RaveAccountInfoScene(Activity context) {
		super(context);

		addOnTapListeners();

		pendingFields = new HashMap<String, String>();

		facebookController = new RaveConnectFriendsController("Facebook");
		gPlusController = new RaveConnectFriendsController("Google+");
	}

	/**
	 * Called by a connect widget after its toggle; redraws labels, provider rows and the picture.
	 */
	@Override
	public void onWidgetToggle(boolean isActive) {
		refreshControls();
	}

	@Override
	protected String getXmlResourceFileName() {
		return "AccountInfoScene.xml";
	}

    @Override
    protected String getCSSResourceFileName() {
        return "AccountScene.css";
    }

    /**
     * Runs on every view build, so every field, widget and row lookup is redone against the new
     * views and old references are replaced.
     */
    @Override
    public void onSceneViewCreated(ViewGroup sceneView) {
		callbackDone = false;
		emailEdit = (EditText) findViewByXMLId("email-label");
        if(emailEdit != null) {
            // Stops the keyboard from opening its full-screen extract editor in landscape, keeping
            // the scene visible while typing.
            emailEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        }
		screenNameEdit = (EditText) findViewByXMLId("display-name-label");
		// ORs the no-suggestions flag into the input type from the layout instead of replacing it;
		// this field is not null-checked, so the layout must define display-name-label.
		screenNameEdit.setInputType(screenNameEdit.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		screenNameEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        birthdayEdit = (EditText) findViewByXMLId("birthday-label");
        if (birthdayEdit != null) {
            // Captured before updateLabels runs, because allowPersonalization may overwrite the
            // hint with the locked placeholder.
            birthdayHint = birthdayEdit.getHint();
        }

		saveButton = (Button) findViewByXMLId("save-button");
		cancelButton = (Button) findViewByXMLId("cancel-button");
		closeButton = (Button) findViewByXMLId("close-button");

		generateDefaultImageStates(saveButton);
		generateDefaultImageStates(cancelButton);

		profilePictureWidget = findWidgetById("profile-picture-widget",
				EditProfilePictureWidget.class);

		// A picked picture is only recorded as pending and previewed from the local file; it is
		// uploaded in saveProfile after the other changes are pushed.
		if (profilePictureWidget != null) {
			if (profilePictureWidget != null) {
				profilePictureWidget.setSceneContext(this);

				profilePictureWidget
						.setListener(new EditProfilePictureWidget.ProfilePictureListener() {
							@Override
							public void profilePictureSelected(String filename) {
								pendingFields.put("profilePicture", filename);
								switchToPendingSaveMode(true);
								updateProfilePicture();
							}

							@Override
							public void onError(RaveException error) {
                                // No-network errors get the dedicated dialog; other errors show
                                // their messages, and a null error shows nothing.
                                if(error instanceof  RaveNoNetworkException) {
                                    showNoConnectionDialog();
                                } else if(error != null) {
                                    showErrorAlertDialog(error.getMessages());
                                }
                            }
						});
			}
		}

        facebookConnectWidget = findWidgetById("facebook-connect-widget",
                RaveConnectFriendsWidget.class);

        if(facebookConnectWidget != null) {
            // The scene is passed both as the context and as the UI observer, so toggles call back
            // into onWidgetToggle.
            facebookConnectWidget.init(this, facebookController, this);
        }

        gPlusConnectWidget = findWidgetById("gplus-connect-widget",
                RaveConnectFriendsWidget.class);

        if(gPlusConnectWidget != null) {
            gPlusConnectWidget.init(this, gPlusController, this);
        }

        phoneBookConnectWidget = findWidgetById("phone-book-connect-widget",
				PhoneBookConnectWidget.class);

		// Locate the visible parts of each provider row
		providerConnectComponents = new HashMap<String, ConnectWidgetComponents>();

		if(facebookConnectWidget != null) {
			View widgetView = facebookConnectWidget.getBuildingResultResult().view;
			findProviderComponentsInWidget(widgetView, "Facebook", facebookController);
		}

		if(gPlusConnectWidget != null) {
            View widgetView = gPlusConnectWidget.getBuildingResultResult().view;
            findProviderComponentsInWidget(widgetView, "Google+", gPlusController);
        }

		if(phoneBookConnectWidget != null) {
			View widgetView = phoneBookConnectWidget.getBuildingResultResult().view;
			// Phone-book row gets a null controller, so the controller loop in refreshControls
			// skips it and its state comes from plugin readiness instead.
			findProviderComponentsInWidget(widgetView, PHONEBOOK_PROVIDER_TYPE, null);
		}

		loginButton = (Button) findViewByXMLId("signin-button");
		logoutButton = (TextView) findViewByXMLId("signout-button");
		// Read before updateLabels rewrites the label; logoutButton is not null-checked, so the
		// layout must define signout-button.
		logoutButtonText = logoutButton.getText().toString();

		if (emailEdit != null) {
			emailEdit.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Reacts only to typing in a focused field. Each keystroke stores the whole
					// current text as pending and enables Save only if the text is a valid email.
					if ((!ignoreTextChanges) && (emailEdit.hasFocus())) {
						allowPersonalization(BFIDConnectPlugin.isValidEmail(s.toString()));
						switchToPendingSaveMode(true);
						pendingFields.put("email", s.toString());
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}

		if (screenNameEdit != null) {
			screenNameEdit.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if ((!ignoreTextChanges) && screenNameEdit.hasFocus()) {
						String text = s.toString();
						// Save is enabled for 4 to 16 characters: "abc" (3) disables it, "abcd"
						// (4) enables it, and a 17-character name disables it again.
						allowPersonalization(text.length() > 3 && text.length() < 17);

						switchToPendingSaveMode(true);
						pendingFields.put("screenName", text);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}

		if (birthdayEdit != null) {
			birthdayEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the field enters save mode at once, even if the picker is then
					// dismissed without picking a date.
					if (!ignoreTextChanges) {
						switchToPendingSaveMode(true);

						DatePickerDialog dialog = new DatePickerDialog(getActivity(),
								new DatePickerDialog.OnDateSetListener() {
									@Override
									public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
										// DatePicker months are zero-based, as GregorianCalendar
										// expects, so (2014, 2, 9) is 9 March and is written as
										// "03/09/14" both to the field and to pendingFields.
										Calendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
										birthdayEdit.setText(dateFormat.format(cal.getTime()));
										pendingFields.put("birthday", birthdayEdit.getText().toString());
									}
								},
								Calendar.getInstance().get(Calendar.YEAR) - 10,
								Calendar.getInstance().get(Calendar.MONTH),
								Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
						dialog.show();
					}
				}
			});
			// Not focusable, so the keyboard never opens and the date can only be set through the
			// picker, while clicks still reach the listener.
			birthdayEdit.setFocusable(false);
		}

		// Reapplies the mode held from before the rebuild; on a first build it is false, showing
		// only Close.
		switchToPendingSaveMode(pendingSaveMode);
		updateLabels();
		updateProfilePicture();


		// Fetches the latest user from the server and relabels once it returns; the error is
		// ignored and labels are redrawn either way.
		MidaLor.usersManager.updateCurrent(new RaveCompletionListener() {
			@Override
			public void onComplete(RaveException ex) {
				updateLabels();
			}
		});
	}

	/**
	 * Looks up the row's switch and icon views by XML id inside the widget's view; ids the row
	 * lacks leave null fields, and a second call for the same key replaces the earlier entry.
	 */
	private void findProviderComponentsInWidget(View widgetView, String pluginKeyName, RaveConnectFriendsController controller) {
		ConnectWidgetComponents widgetComponents = new ConnectWidgetComponents();
		widgetComponents.switchOn = (Button)XMLSceneUtils.findXMLViewById(widgetView, "switch-on");
		widgetComponents.switchOff = (Button)XMLSceneUtils.findXMLViewById(widgetView, "switch-off");
		widgetComponents.iconOn = (ImageView)XMLSceneUtils.findXMLViewById(widgetView, "icon-on");
		widgetComponents.iconOff = (ImageView)XMLSceneUtils.findXMLViewById(widgetView, "icon-off");
		widgetComponents.controller = controller;
		providerConnectComponents.put(pluginKeyName, widgetComponents);
	}

	/**
	 * Binds each handler name to its listener; these are the only tap handlers this scene
	 * registers.
	 */
	private void addOnTapListeners() {
		addOnTapListener("handleSignOut", getLogoutListener());
		addOnTapListener("handleSignIn", getLoginListener());
		addOnTapListener("toggleFacebook", getFacebookToggleListener());
		addOnTapListener("toggleGPlus", getGplusToggleListener());
		addOnTapListener("togglePhoneBook", getPhoneBookToggleListener());
		addOnTapListener("handleCancel", getCancelListener());
		addOnTapListener("handleSave", getSaveListener());
	}

	/**
	 * Protected, so a subclass can supply its own Cancel behaviour.
	 */
	protected View.OnClickListener getCancelListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancel();
			}
		};
	}

	/**
	 * Protected, so a subclass can supply its own Save behaviour.
	 */
	protected View.OnClickListener getSaveListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				save();
			}
		};
	}

	/**
	 * With unsaved edits, Back discards them and keeps the scene open; otherwise it closes the
	 * scene.
	 */
	@Override
	public void onBackPressed() {
		if (pendingSaveMode) {
			cancel();
		} else {
			finish();
		}
	}

	/**
	 * Save/Cancel and Close are never shown together; the buttons are used without null checks, so
	 * the layout must define all three.
	 */
	private void switchToPendingSaveMode(boolean pendingSave) {
		pendingSaveMode = pendingSave;

		if (pendingSave) {
			saveButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
			closeButton.setVisibility(View.GONE);
		} else {
			saveButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
			closeButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Save, the birthday field and the add-picture controls are unlocked or locked together; while
	 * locked, the birthday field shows a localized "Email required to unlock" hint.
	 */
	private void allowPersonalization(boolean allowed) {
		saveButton.setEnabled(allowed);

        CharSequence placeholder = getLocalizedString("Email required to unlock");
        if(birthdayEdit != null) {
            birthdayEdit.setEnabled(allowed);
            if(allowed) {
                birthdayEdit.setHint(birthdayHint);
            } else {
                birthdayEdit.setHint(placeholder);
            }
        }

        setAddPictureVisibility(allowed ? View.VISIBLE : View.GONE);
	}

	/**
	 * Disables Save and Cancel for the duration of a push so the user cannot resubmit or discard
	 * mid-request.
	 */
	private void switchToUpdatePending(boolean updating) {
        saveButton.setEnabled(updating == false);
		cancelButton.setEnabled(updating == false);
	}

    /**
     * Offline, nothing is read or sent. A guest whose fields are all blank just closes, but that
     * shortcut is taken only when a birthday field exists and is empty.
     */
    private void save() {
        if (!MidaLor.isNetworkAvailable(getActivity())) {
            showNoConnectionDialog();
        } else {
            //Check valid display name
            RaveUser currentUser = MidaLor.usersManager.getCurrent();

            String newScreenName = screenNameEdit.getText().toString().trim();
            String newEmailAddress = null;

            if(emailEdit != null) {
                newEmailAddress = emailEdit.getText().toString();
            }
            String newBirthdate = null;
            if(birthdayEdit != null) {
                newBirthdate = birthdayEdit.getText().toString();
            }

            if (currentUser.isGuest()
                    && newScreenName.isEmpty()
                    && newEmailAddress.isEmpty()
                    && (newBirthdate != null && newBirthdate.isEmpty())) {
                // Guest User that entered no data so just hit close button and exit out
                finish();
            } else if ((newScreenName.length() > 0 && newScreenName.length() < 4)
                    || (newScreenName.length() > 16)) {
                showErrorAlertDialog(getLocalizedString("RSScreenNameLengthErrorStr"));
            } else {
                saveProfile();
            }
        }
    }
	/**
	 * Builds a change set from the fields, pushes it, then on success optionally uploads the
	 * pending picture and refreshes the user before finishFlow closes the scene.
	 */
	private void saveProfile() {
		RaveUsersManager.RaveUserChanges userChanges = new RaveUsersManager.RaveUserChanges();
		RaveUser user = MidaLor.getCurrentUser();

		String newScreenName = screenNameEdit.getText().toString(); // New screen name typed in
		String newEmailAddress = null;
		if(emailEdit != null) {
			newEmailAddress = emailEdit.getText().toString();
		}

		String newBirthdate = null;
		if (birthdayEdit != null) {
			newBirthdate = birthdayEdit.getText().toString();
		}

		// A blank screen name leaves the display name out of the change set instead of clearing
		// it.
		if (!newScreenName.equals("")) {
			userChanges.setDisplayName(newScreenName);
		}

		// An email is sent only when the stored user has none, matching updateLabels, which locks
		// the email field once an email is stored.
		if (user.getEmail() == null || user.getEmail().isEmpty()) {
			if (newEmailAddress != null && !newEmailAddress.isEmpty()) {
				userChanges.setEmail(newEmailAddress);

				// When the user has no display name and typed none, a display name derived from
				// the new email is set.
				if ((user.getDisplayName() == null || "".equals(user.getDisplayName())) && "".equals(newScreenName)) {
					String emailScreenName = BigFishScenePack.getDisplayNameFromEmail(newEmailAddress);
					if (emailScreenName != null) {
						userChanges.setDisplayName(emailScreenName);
					}
				}
			}
		}

		if (newBirthdate != null && !newBirthdate.isEmpty()) {
			try {
				// Uses the same "MM/dd/yy" pattern that onDateSet and updateLabels() write.
				userChanges.setBirthdate((Date) dateFormat.parseObject(newBirthdate));
			} catch (ParseException e) {
				// On an unparseable date nothing is pushed; onResume redraws the fields from the
				// stored user and refreshes the provider rows.
				showErrorAlertDialog("Please input birthdate in MM/DD/YY format");
				revertUser();
				onResume();
				return;
			}
		} else {
			// A blank field sends an explicit null birthdate rather than leaving it out.
			userChanges.setBirthdate(null);
		}

		// Save/Cancel stay disabled until the completion below re-enables them, whatever the
		// outcome.
		switchToUpdatePending(true);
		MidaLor.getProgress().show("Saving Profile", null);
		MidaLor.usersManager.pushUserChanges(userChanges, new RaveCompletionListener() {
			@Override
			public void onComplete(RaveException exception) {
				MidaLor.getProgress().dismiss();
				switchToUpdatePending(false);
				if (exception != null) {
					if (exception instanceof RaveNoNetworkException) {
						showNoConnectionDialog();
					} else if(exception.getErrorCode() == 440) {
						boolean showedSpecialError = false;
						String[] messages = exception.getMessages();
						for(String s: messages) {
							if(s.contains("email")) {
								showErrorAlertDialog(getLocalizedString("RSEmailNotUnique"));
								showedSpecialError = true;
								break;
							}
						}
						if(!showedSpecialError) {
							showErrorAlertDialog(exception.getLocalizedMessage());
						}
					} else {
						showErrorAlertDialog(exception.getLocalizedMessage());
					}
					revertUser();
				} else if (pendingFields.containsKey("profilePicture")) {
					MidaLor.getProgress().show("Uploading Profile Picture", null);
                    profilePictureWidget.uploadPhoto(pendingFields.get("profilePicture"), new RaveCompletionListener() {
						@Override
						public void onComplete(RaveException exception) {
							// On upload failure the scene stays open with the picture still
							// pending, so the user can retry.
							if (exception != null) {
								MidaLor.getProgress().dismiss();
								
								if (exception instanceof RaveNoNetworkException) {
				                    showNoConnectionDialog();
				                } else {
				                	showErrorAlertDialog(exception.getLocalizedMessage());
				                }
							} else {
								MidaLor.getProgress().setMessage("Updating Profile");
								MidaLor.usersManager.updateCurrent(new RaveCompletionListener() {
									@Override
									public void onComplete(RaveException exception) {
										MidaLor.getProgress().dismiss();
										if (exception == null) {
											updateProfilePicture();
											finishFlow();
										} else {
				                            if (exception instanceof RaveNoNetworkException) {
						                        showNoConnectionDialog();
						                    } else {
						                    	showErrorAlertDialog(exception.getLocalizedMessage());
						                    }
				                        }
									}
								});
							}
						}
					});
				} else {
					finishFlow();
				}
			}
		});
	}

    /**
     * Reports success with no logout, then closes; both branches currently do the same.
     */
    private void finishFlow() {
        if(showFindFriendsOnClose) {
            doCallback(false, false);
            finish();
        } else {
            doCallback(false, false);
            finish();
        }
    }

    private void revertUser() {
	}

	/**
	 * Drops all unsaved edits and redraws from the stored user; the picture is redrawn only when a
	 * picked file was pending, since otherwise the preview already shows the stored picture.
	 */
	private void cancel() {
		switchToPendingSaveMode(false);
		boolean refreshProfilePic = false;

		showFindFriendsOnClose = false;

		if(pendingFields.containsKey("profilePicture")) {
			refreshProfilePic = true;
		}
		pendingFields.clear();

		updateLabels();

		if(refreshProfilePic) {
			updateProfilePicture();
		}
	}

	/**
	 * Posts the handling to a later turn of the current thread's message loop. Success re-enables
	 * the rows and, on connect, shows the provider's message; errors show a dialog whose dismiss
	 * handler re-syncs the row.
	 */
	private void onConnectWidgetCompletion(final String pluginKeyName, final boolean connected, final RaveException exception) {
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				final RaveConnectPlugin provider = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(pluginKeyName);
				// Closing any dialog opened below re-enables the connect buttons and redraws this
				// provider's row from its last-known readiness.
				final RaveAccountInfoScene.DialogDismissHandler dialogDismissHandler = new RaveAccountInfoScene.DialogDismissHandler(provider);

				if (exception == null) {
					MidaLor.getProgress().dismiss();
					setAllConnectButtonsEnabled(true);
					refreshControls();
					if (connected) {
						if (pluginKeyName.equalsIgnoreCase("Facebook")) {
							showFacebookConnectedMessage(dialogDismissHandler);
						} else if (pluginKeyName.equalsIgnoreCase("Google+")) {
							showGplusConnectedMessage(dialogDismissHandler);
						} else if (pluginKeyName.equalsIgnoreCase("Phonebook")) {
							showContactsAddedMessage(dialogDismissHandler);
						}
					}

				} else {
		            if (dismissProgress) {
		                MidaLor.getProgress().dismiss();
		                dismissProgress = false;
		            }
					if (exception != null) {
						if (exception instanceof RaveNoNetworkException) {
							MidaLor.getProgress().dismiss();
							// Passes the string key rather than resolved text to the dialog.
							showErrorAlertDialog(dialogDismissHandler, "RSNoInternetConnectionErrorStr");
						} else if (exception instanceof RaveCanceledException) {
							MidaLor.getProgress().dismiss();
							// A user cancel shows no dialog; calling onDismiss directly does the
							// same re-enable and row sync a closed dialog would.
							dialogDismissHandler.onDismiss(true);
						} else if (exception instanceof RavePluginConfigurationException) {
							MidaLor.getProgress().dismiss();
							showErrorAlertDialog(dialogDismissHandler, exception.getLocalizedMessage());
						} else {
							MidaLor.getProgress().dismiss();
	            			showErrorAlertDialog(dialogDismissHandler, "Error connecting to " + provider.getDisplayName() + ", try again later");
						}
					}
				}
			}
		});
	}

	/**
	 * Opens the login scene on top; its result is passed straight to signUpListener and marks
	 * callbackDone, so this scene does not report again when it closes on success.
	 */
	private View.OnClickListener getLoginListener() {
		return new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				if (MidaLor.isNetworkAvailable(getActivity())) {
					RaveLoginScene scene = new RaveLoginScene(getActivity());

					scene.setListener(new BigFishSignUpListener() {
						@Override
						public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData signUpData, RaveException exception) {
							if (signUpListener != null) {
								callbackDone = true;
								signUpListener.onSceneComplete(result, signUpData, exception);
							}

							if (result == RaveCallbackResult.RESULT_SUCCESSFUL) {
								finish(false);
							}
						}
					});

					scene.show();
				} else {
					showNoConnectionDialog();
				}
			}
		};
	}

	/**
	 * Only acts when logged in. Even if logout fails, a short toast is shown and the scene still
	 * reports completion and closes.
	 */
	private View.OnClickListener getLogoutListener() {
		return new View.OnClickListener() {
			@Override
            public void onClick(final View v) {
				if (MidaLor.isLoggedIn()) {
					MidaLor.getProgress().show("Disconnecting...", null);

					MidaLor.logOut(new RaveCompletionListener() {
						@Override
						public void onComplete(RaveException ex) {
							MidaLor.getProgress().dismiss();
							if (ex != null) {
								Toast.makeText(v.getContext(), getLocalizedString("Error logging out"), Toast.LENGTH_SHORT).show();
							}

							doCallback(false, true);
							finish();
						}
					});
				}
			}
		};
	}

	/**
	 * Checks the network, then lets the widget toggle itself; the widget reports back through
	 * onWidgetToggle.
	 */
	private View.OnClickListener getGplusToggleListener() {
		return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(MidaLor.isNetworkAvailable(getActivity())) {
                    gPlusConnectWidget.toggle();
                } else {
                    showNoConnectionDialog();
                }
            }
		};
	}

	/**
	 * Same flow as the Google+ toggle, for the Facebook widget.
	 */
	private View.OnClickListener getFacebookToggleListener() {
		return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(MidaLor.isNetworkAvailable(getActivity())) {
                    facebookConnectWidget.toggle();
                } else {
                    showNoConnectionDialog();
                }
            }
		};
	}

	/**
	 * If no result was delivered by the time the scene is destroyed, completion is reported as not
	 * canceled.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (!callbackDone) {
			callbackSceneComplete(false);
		}
	}

	/**
	 * Redraws the provider rows and labels at once, then fetches fresh user data through
	 * updateUserInfo.
	 */
	@Override
	public void onResume() {
		super.onResume();

		refreshControls();
		updateUserInfo();
	}

    /**
     * Clears the authenticator on the BFIDConnectPlugin instance, if one is registered, while the
     * scene is not in the foreground.
     */
    @Override
    public void onPause() {
        RaveLog.i(TAG, "onPause");
        super.onPause();

        final BFIDConnectPlugin bfPlugin = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish");
        if(bfPlugin != null) {
            bfPlugin.setAuthenticator(null);
        }
    }

    /**
     * Runs on the UI thread. A logged-in user always triggers a server refresh and, when online,
     * an immediate redraw from cached data; logged-out users only get their labels redrawn.
     */
    private void updateUserInfo() {
        // If the user is logged in, just get the profile's current attributes
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MidaLor.isLoggedIn()) {
                    // The progress display is shown only for a logged-in non-guest, online, on a
                    // scene still open; the completion dismisses it in every case.
                    if (!(isFinished() || (MidaLor.getCurrentUser() != null && MidaLor.getCurrentUser().isGuest()))) {
                        if(MidaLor.isNetworkAvailable(getActivity())) {
                            MidaLor.getProgress().show("Getting user info", new RaveProgressDisplay.CancelHandler() {
                                @Override
                                public void onCancel() {

                                }
                            });
                        }
                    }

                    MidaLor.usersManager.updateCurrent(new RaveCompletionListener() {
                        @Override
                        public void onComplete(RaveException ex) {
                            MidaLor.getProgress().dismiss();
                            if (ex != null) {
                                RaveLog.e(TAG, "Error - " + ex.getMessage(), ex);
                            } else {
                                refreshControls();
                            }
                        }
                    });
                    if(MidaLor.isNetworkAvailable(getActivity())) {
                        refreshControls();
                    }
                } else {
                    updateLabels();
                }
            }
        });
	}

	/**
	 * Lists providers whose stored id is non-empty; a user with only a Facebook id yields
	 * ["Facebook"]. Phone-book linkage is never included.
	 */
	private List<String> getConnectedTypes() {
		List<String> types = new ArrayList<String>();
		RaveUser user = MidaLor.getCurrentUser();

		if (user.getFacebookId() != null && !"".equals(user.getFacebookId())) {
			types.add("Facebook");
		}

		if (user.getGooglePlusId() != null && !"".equals(user.getGooglePlusId())) {
			types.add("Google+");
		}

		if (user.getTwitterId() != null && !"".equals(user.getTwitterId())) {
			types.add("Twitter");
		}

		if (user.getThirdPartyId() != null && !"".equals(user.getThirdPartyId())) {
			types.add("BigFish");
		}

		return types;
	}

	/**
	 * Disconnects the provider if its plugin reports ready, otherwise logs a guest in with it or
	 * connects it to the current account. Every connect button is disabled first and re-enabled
	 * from each completion or error path.
	 */
	private void toggleLoginProvider(String type) {
		setAllConnectButtonsEnabled(false);
		final RaveConnectPlugin lp = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(type);
		if (lp == null) {
			showErrorAlertDialog("No plugin found for " + type);
			setAllConnectButtonsEnabled(true);
		} else {
			if (lp.getLastKnownReadiness()) {
				List<String> connectedTypes = getConnectedTypes();
				// True only when this provider is the sole linked one and an email is stored, e.g.
				// ["Facebook"] with type "Facebook"; then a successful disconnect reports a logout
				// and closes the scene. With "Phonebook" it is always false.
				final boolean closeAfter = (connectedTypes.size() == 1) && (connectedTypes.contains(type)) && (MidaLor.getCurrentUser().getEmail() != null);

				MidaLor.authenticationManager.disconnectFrom(lp.getKeyName(), new RaveCompletionListener() {
					@Override
					public void onComplete(RaveException exception) {
						if (exception == null) {
							if (closeAfter) {
								doCallback(false, true);
								finish();
								return;
							} else {
								refreshControls();
							}
						} else {
							refreshControls();
							if (exception instanceof RaveNoNetworkException) {
								showNoConnectionDialog();
							} else {
								showErrorAlertDialog(exception.getLocalizedMessage());
							}
						}
						setAllConnectButtonsEnabled(true);
					}
				});
				// Flips the row's switches to disconnected before the request ends, leaving the
				// icons unchanged; refreshControls in the completion redraws the row from actual
				// state.
				setConnectWidgetState(providerConnectComponents.get(type), false, false); // Reflect disconnected state
			} else {
				if (MidaLor.getCurrentUser().isGuest()) {
					MidaLor.authenticationManager.loginWith(lp.getKeyName(), new RaveCompletionListener(){

						@Override
						public void onComplete(RaveException exception) {
							MidaLor.getProgress().dismiss();

				           	// Redraw and re-enable are posted to the UI thread, and happen whether
				           	// or not the login succeeded.
				           	getActivity().runOnUiThread(new Runnable() {
				        		@Override
								public void run() {
									refreshControls();
									setAllConnectButtonsEnabled(true);
									}
				        	});

							if (exception != null) {
								if (exception instanceof RaveNoNetworkException) {
									showErrorAlertDialog("RSNoInternetConnectionErrorStr");
								} else if(exception instanceof RavePluginConfigurationException) {
									showErrorAlertDialog(exception.getLocalizedMessage());
								} else if(!(exception instanceof RaveCanceledException)) {
									MidaLor.getProgress().dismiss();
					            	showErrorAlertDialog("Error connecting to " + lp.getDisplayName() + ", try again later");
				                }
							}
						}
					});
				} else {
					// A non-guest connects the provider to the current account; the outcome goes
					// through onConnectWidgetCompletion, which also re-enables the buttons.
					MidaLor.authenticationManager.connectTo(lp.getKeyName(), new RaveCompletionListener() {
						@Override
						public void onComplete(RaveException exception) {
							onConnectWidgetCompletion(lp.getKeyName(), (exception == null), exception);
						}
					});
				}

				// Shows the row as connected while the request is still running.
				setConnectWidgetState(providerConnectComponents.get(type), true, false); // Reflect connected state
			}
		}
	}

	private void refreshControls() {
		updateLabels();
		// Only plugins that have a row in providerConnectComponents are updated, using the
		// download state of their controller. The PhoneBook row has a null controller, so it is
		// skipped here and handled separately below.
		for (RaveConnectPlugin provider : MidaLor.authenticationManager.getConnectPlugins()) {
			String keyName = provider.getKeyName();
			RaveAccountInfoScene.ConnectWidgetComponents components = providerConnectComponents.get(keyName);
			if (components != null && components.controller != null) {
				setProviderState(keyName, components.controller.getDownloaded());
			}
		}

		// PhoneBook has no connect controller, so its readiness comes from the authentication manager
		setProviderState(PHONEBOOK_PROVIDER_TYPE, MidaLor.authenticationManager.lastKnownReadinessOf("Phonebook"));

		updateProfilePicture();
	}

	/**
	 * Writes stored user values, then pending edits on top, into the fields with ignoreTextChanges
	 * raised so the watchers stay quiet. Guests and a missing user leave every value null, so
	 * their fields are cleared.
	 */
	public void updateLabels() {
		String email = null;
		String displayName = null;
		Date birthdate = null;

		ignoreTextChanges = true;
		RaveUser currentUser = MidaLor.getCurrentUser();
		if (currentUser != null) {
			if (emailEdit != null) {
				if (currentUser.getEmail() != null && !"".equals(currentUser.getEmail())) {
					// A stored email locks the field, so an account's email can be set only once
					// from this scene.
					emailEdit.setEnabled(false);
				} else {
					emailEdit.setEnabled(true);
				}
			}
			if (!currentUser.isGuest()) {
				email = currentUser.getEmail();
				displayName = currentUser.getDisplayName();
				currentUser.getThirdPartyId();
                birthdate = currentUser.getBirthdate();
			}
		} else {
			if (emailEdit != null) {
				emailEdit.setEnabled(false);
			}
		}

		if (emailEdit != null) {
			if ((email != null) && (!email.isEmpty())) {
				emailEdit.setText(email);
                emailEdit.setTextColor(TEXT_ENABLED_COLOR);
            } else {
				emailEdit.setText("");
			}
		}

		if ((displayName != null) && (!displayName.isEmpty())) {
			screenNameEdit.setText(displayName);
            screenNameEdit.setTextColor(TEXT_ENABLED_COLOR);
        } else {
			screenNameEdit.setText("");
		}

        if (birthdate != null && birthdayEdit != null) {
            birthdayEdit.setText(formatBirthDate(birthdate));
            birthdayEdit.setTextColor(TEXT_ENABLED_COLOR);
        } else if (birthdayEdit != null) {
            birthdayEdit.setText("");
        }

		if (pendingFields.get("email") != null && emailEdit != null) {
			email = pendingFields.get("email");
			emailEdit.setText(email);
		}

		if (pendingFields.get("screenName") != null) {
			displayName = pendingFields.get("screenName");
			screenNameEdit.setText(displayName);
		}

		if (pendingFields.get("birthday") != null && birthdayEdit != null) {
			birthdayEdit.setText(pendingFields.get("birthday"));
		}

		// The login/logout buttons follow whether a display name was found, stored or pending,
		// which a guest without a pending name never has.
		setLoggedInState(displayName != null);

		int displayLength = 0;
		if (displayName != null) {
			// Substitutes every {user} token in the saved template, so repeat calls with a new
			// name still work.
			logoutButton.setText(logoutButtonText.replace("{user}", displayName));
			displayLength = displayName.length();
		}

		// Unlocked when the email, pending or stored, is valid, or the name is 4 to 16 characters;
		// a guest with pending screen name "Fish" has length 4 and is unlocked.
		allowPersonalization(BFIDConnectPlugin.isValidEmail(email) || (displayLength > 3 && displayLength < 17));

		ignoreTextChanges = false;
	}

    private String formatBirthDate(Date birthDate) {
        return dateFormat.format(birthDate);
    }

	/**
	 * Also resets the login/logout buttons from the session state. The "BigFish" key has no row to
	 * draw, and the phone-book key skips the picture redraw.
	 */
	private void setProviderState(String type, boolean isReady) {
		RaveLog.i(TAG, "setProviderState - " + type + " " + (isReady ? "- READY" : "- NOT READY"));
		setLoggedInState(MidaLor.isLoggedIn() && !MidaLor.isLoggedInAsGuest());
		if (! type.equals("BigFish")) {
			setConnectWidgetState(providerConnectComponents.get(type), isReady, true);
		}
		if (!type.equals(PHONEBOOK_PROVIDER_TYPE)) {
			updateProfilePicture();
		}
	}

	/**
	 * Null components and rows lacking either icon are left untouched. When switchOn exists,
	 * switchOff must too, since it is used without a check; icons change only when updateIcon is
	 * true.
	 */
	private void setConnectWidgetState(RaveAccountInfoScene.ConnectWidgetComponents connectComponents, boolean isReady, boolean updateIcon) {
		if (connectComponents != null) {
			if (connectComponents.isValid()) {
				if (connectComponents.switchOn != null) {
					connectComponents.switchOn.setVisibility(isReady ? View.VISIBLE : View.GONE);
					connectComponents.switchOff.setVisibility(isReady ? View.GONE : View.VISIBLE);
				}
				if (updateIcon && (connectComponents.iconOn != null)) {
					connectComponents.iconOn.setVisibility(isReady ? View.VISIBLE : View.GONE);
					connectComponents.iconOff.setVisibility(isReady ? View.GONE : View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Exactly one of the login and logout buttons is visible at a time.
	 */
	private void setLoggedInState(boolean isLoggedIn) {
    	RaveLog.i(TAG, "setLoggedInState - " + (isLoggedIn ? "LOGGED IN" : "NOT LOGGED IN"));
		loginButton.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
		logoutButton.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
    }
	/**
	 * Covers both switches of every provider row plus the login and logout buttons; missing views
	 * are skipped.
	 */
	private void setAllConnectButtonsEnabled(boolean isEnabled) {
		RaveLog.i(TAG, "setAllConnectButtonsEnabled " + isEnabled);
		for (RaveAccountInfoScene.ConnectWidgetComponents providerComponents : providerConnectComponents.values()) {
			setButtonEnabled(providerComponents.switchOn, isEnabled);
			setButtonEnabled(providerComponents.switchOff, isEnabled);
		}
        setButtonEnabled(loginButton, isEnabled);
        setButtonEnabled(logoutButton, isEnabled);
	}

	private void setButtonEnabled(TextView b, boolean on) {
		if (b != null) {
			b.setEnabled(on);
		}
	}

	/**
	 * Picks the image in order: a pending local file, then the stored picture URL, then the
	 * bundled placeholder. With the placeholder, add-picture controls show only for a non-guest
	 * whose stored email is valid.
	 */
	private void updateProfilePicture() {
		if (!(isFinished())) {
			if(profilePictureWidget != null) {
				ImageView profilePictureView = (ImageView) XMLSceneUtils.findXMLViewById(profilePictureWidget.getBuildingResultResult().view, "primary-profile-picture-view");
				String imageUrl = null;
				if (pendingFields.containsKey("profilePicture")) {
					imageUrl = "file://" + pendingFields.get("profilePicture");
				}

				if ((imageUrl == null) && (MidaLor.getCurrentUser() != null)){
					imageUrl = MidaLor.getCurrentUser().getPictureURL();
				}

				if ((imageUrl != null) && !(imageUrl.isEmpty())) {
					ImageLoader.getInstance().displayImage(imageUrl, profilePictureView);
					setAddPictureVisibility(View.VISIBLE);
				} else {
					profilePictureView.setImageBitmap(RaveAssetsContext.getInstance().getImage(getContext(), "Images/profile_icon.png"));

					int visibility = View.GONE;
					RaveUser currentUser = MidaLor.getCurrentUser();
					if(currentUser != null && !currentUser.isGuest()) {
						String email = currentUser.getEmail();
						if(BFIDConnectPlugin.isValidEmail(email)) {
							visibility = View.VISIBLE;
						}
					}
					setAddPictureVisibility(visibility);
				}
			}
		}
	}

	/**
	 * Applies one visibility to both the plus image and the add-picture button; either may be
	 * absent from the widget.
	 */
	private void setAddPictureVisibility(int visibility) {
		if(profilePictureWidget != null) {
			ImageView addPicturePlusView = (ImageView)XMLSceneUtils.findXMLViewById(profilePictureWidget.getBuildingResultResult().view, "add-picture-image");
			if(addPicturePlusView != null) {
				addPicturePlusView.setVisibility(visibility);
			}

			Button addPictureButton = (Button)XMLSceneUtils.findXMLViewById(profilePictureWidget.getBuildingResultResult().view, "add-picture-button");
			if(addPictureButton != null) {
				addPictureButton.setVisibility(visibility);
			}
		}
	}

	/**
	 * The phone book has no toggle widget, so the tap goes through toggleLoginProvider with the
	 * phone-book key.
	 */
	private View.OnClickListener getPhoneBookToggleListener() {
		return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(MidaLor.isNetworkAvailable(getActivity())) {
                    toggleLoginProvider("Phonebook");
                } else {
                    showNoConnectionDialog();
                }

            }
		};
	}

	/**
	 * The widget supplies a string key, which is localized here before display.
	 */
	private void showFacebookConnectedMessage(BigFishDialogScene.DismissHandler dismissHandler) {
		showMessageAlertDialog(dismissHandler, getLocalizedString(facebookConnectWidget.getConnectedMessage()));
	}

	private void showGplusConnectedMessage(BigFishDialogScene.DismissHandler dismissHandler) {
		showMessageAlertDialog(dismissHandler, getLocalizedString(gPlusConnectWidget.getConnectedMessage()));
	}

	private void showContactsAddedMessage(BigFishDialogScene.DismissHandler dismissHandler) {
		showMessageAlertDialog(dismissHandler, getLocalizedString(phoneBookConnectWidget.getContactsAddedMessage()));
	}

	/**
	 * Results go to the picture widget before the base class, so a picked image reaches the
	 * widget's listener.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (profilePictureWidget != null) {
            profilePictureWidget.onActivityResult(requestCode, resultCode, data);
        }
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Keeps the sign-up listener and installs a scene listener that converts the outcome: canceled
	 * wins over an exception, an exception alone is an error, and otherwise success. A throwing
	 * listener is logged and callbackDone is still set.
	 */
	public void setListener(BigFishSignUpListener listener) {
		this.signUpListener = listener;

		setListener(new RaveSceneListener() {
			@Override
			public void onSceneComplete(boolean canceled, RaveException exception) {
				if (!callbackDone && signUpListener != null) {
					try {
						RaveCallbackResult result;
						if (canceled) {
							result = RaveCallbackResult.RESULT_CANCELED;
						} else if (exception != null) {
							result = RaveCallbackResult.RESULT_ERROR;
						} else {
							result = RaveCallbackResult.RESULT_SUCCESSFUL;
						}

						signUpListener.onSceneComplete(result, null, exception);
					} catch (Throwable t) {
						RaveLog.e(TAG, "There was an error in the callback", t);
					}

					callbackDone = true;
				}
			}
		});
	}

	/**
	 * Older name for setListener, kept as a plain alias.
	 */
	@Deprecated
	public void setSignUpListener(BigFishSignUpListener signUpListener) {
		setListener(signUpListener);
	}

	/**
	 * Sets callbackDone before notifying, so the scene-listener path triggered by
	 * callbackSceneComplete does not report a second time. The result is always canceled or
	 * successful, never an error.
	 */
	protected void doCallback(boolean cancel, boolean logOut) {
		callbackDone = true;
		if (signUpListener != null) {
			try {
				signUpListener.onSceneComplete(cancel ? RaveCallbackResult.RESULT_CANCELED : RaveCallbackResult.RESULT_SUCCESSFUL, null, null);
			} catch (Throwable t) {
				RaveLog.e(TAG, "There was an error in the callback", t);
			}
		}

		callbackSceneComplete(cancel);
	}

	/**
	 * Views of one provider row plus the controller whose download state drives it; the controller
	 * is null for the phone-book row.
	 */
	protected static class ConnectWidgetComponents {
		public Button switchOn;
		public Button switchOff;
		public ImageView iconOn;
		public ImageView iconOff;
		public RaveConnectFriendsController controller;

		public boolean isValid() {
			// Action switches are optional; require icons only
			return (iconOn != null) && (iconOff != null);
		}
	}

	/**
	 * Dismiss handler for connect-result dialogs; it re-syncs the provider's row once the user
	 * closes the dialog.
	 */
	class DialogDismissHandler implements BigFishDialogScene.DismissHandler {
		private RaveConnectPlugin provider;

		public DialogDismissHandler(RaveConnectPlugin lp) {
			provider = lp;
		}

        @Override
		public void onDismiss(boolean canceled) {
        	setAllConnectButtonsEnabled(true);
        	setProviderState(provider.getKeyName(), provider.getLastKnownReadiness());
		}
	}

}
