/*
 * Runs the account screen, which shows the user's name, profile picture and app version, and lets
 * the user activate or deactivate the device through DRMProcessorClient or log out. Activation and
 * deactivation are runnables handed to DLReaderApplication.submitRMSDKOperation, and their results
 * come back through one-shot DRMProcessorClient listeners. The activation result is reposted on
 * the main looper as a bus event, which this fragment receives only while it is registered,
 * between onResume and onPause. The nested AccountDialog finds this fragment again by its tag and
 * reads its resultMessage, mUsername and mPassword fields. Logging out clears preferences, moves
 * loose book files into a per-user folder, then either deactivates or goes straight back to login.
 */
package au.com.solretro.dlreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import au.com.solretro.dlreader.login.LogInActivityV2;
import au.com.solretro.dlreader.views.CircleImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.peldevo.dlreader.DLReaderApplication;
import com.peldevo.dlreader.DRMProcessorClient;
import com.peldevo.dlreader.DRMProcessorClientAdapter;
import com.peldevo.dlreader.DRMProcessorClientListener;
import com.peldevo.dlreader.jni.RMActivationRecord;
import com.peldevo.dlreader.jni.RMLog;
import com.facebook.Session;
import com.loopj.android.image.WebImage;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;

public class AccountFragment extends SherlockFragment {

	private static final String TAG = "DL Reader [AccountActivity]";
	private static final String ACCOUNT_PREFS = "account_prefs";

	/**
	 * Dialog ids passed to showDialog(int) and read back by AccountDialog from its "id" argument;
	 * any other value, including the -1 default, gets the one-button error alert.
	 */
	private static final int ONE_BUTTON_ALERT = 1, TWO_BUTTON_ALERT = 2,
			ADOBE_ID_CONFLICT = 3;

	/**
	 * Text of the one-button error alert. It survives recreation through onSaveInstanceState and
	 * onActivityCreated under "lastResultMessage", and AccountDialog replaces null with the
	 * general error string.
	 */
	private String resultMessage;

	/*
	 * This is true as long as an activation task is running in this instance of
	 * the application. Used to restore a progress spinner after a rotation of
	 * the screen
	 */
	private static boolean activationInProgress = false;

	private TextView tvUsername;

	/**
	 * Application object, used only to rank and format activation errors when activation fails.
	 */
	JBDLReaderApplication dlreader;

	/**
	 * Holds two children, the not-activated and activated layouts; each switch method calls
	 * showNext only when the wrong child is current, which relies on there being exactly two so
	 * one step always toggles.
	 */
	private ViewSwitcher switcher;

	/**
	 * Single progress spinner; showDialog(String) reuses it while present and dismissDialog nulls
	 * it, so the next show builds a fresh one for the current activity.
	 */
	private ProgressDialog pDialog;

	String defaultAuthProvider;

	/**
	 * Credentials last accepted from AdobeIdDialog, kept so the ADOBE_ID_CONFLICT dialog's OK
	 * button can restart activation with them.
	 */
	String mUsername = "";
	String mPassword = "";

	/**
	 * Set only by logout(); it makes deactivationFinished go on to the login screen instead of
	 * staying on this screen.
	 */
	private boolean userRequestedLogout = false;

	/**
	 * Set when the user confirms the ID conflict; after the next successful activation, loose
	 * files in the book folder are deleted and the flag is cleared.
	 */
	boolean forcedActivation = false;

	/**
	 * Inflates the account layout, wires the buttons, builds the version label, greets the user
	 * from "viewerPreferences" and loads the profile picture off the UI thread.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.account, container, false);

		defaultAuthProvider = getString(R.string.auth_provider);

		dlreader = (JBDLReaderApplication) getActivity().getApplication();

		switcher = (ViewSwitcher) view.findViewById(R.id.account_viewswitcher);

		tvUsername = (TextView) view.findViewById(R.id.username_display_field);

		view.findViewById(R.id.account_button_activation)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						activationButtonOnClick(view);
					}
				});

		view.findViewById(R.id.account_button_deactivation)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						deactivationButtonOnClick(view);
					}
				});

		view.findViewById(R.id.account_button_create)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Any failure to open the sign-up link, such as no app handling
						// ACTION_VIEW, is only printed.
						try {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.signup_link)));
							startActivity(browserIntent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		view.findViewById(R.id.aboutApp)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), AboutActivity.class);
						getActivity().startActivity(intent);
					}
				});

		// Debuggable builds also show which server and which social app id the build targets.
		boolean isDebuggable = (0 != (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

		TextView buildNumber = (TextView) view.findViewById(R.id.buildNumber);
		try {
			String versionName = getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(), 0).versionName;
			// If the package lookup fails, the label keeps its layout text and the debug suffixes
			// are appended to that text.
			buildNumber.setText("Version: " + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (isDebuggable) {

			if (ReaderHttpClient.isUAT) {
				buildNumber.setText(buildNumber.getText() + ", UAT");
			} else {
				buildNumber.setText(buildNumber.getText() + ", Live");
			}

			// Each check appends a label only when the configured app id resource equals that
			// exact literal; any other value appends nothing.
			if (getResources().getString(R.string.app_facebook_id).equals("LIVE_FACEBOOK_APP_ID"))
				buildNumber.setText(buildNumber.getText() + ", Live FB App");
			if (getResources().getString(R.string.app_facebook_id).equals("UAT_FACEBOOK_APP_ID"))
				buildNumber.setText(buildNumber.getText() + ", UAT FB App");
			if (getResources().getString(R.string.app_facebook_id).equals("LOCAL_FACEBOOK_APP_ID"))
				buildNumber.setText(buildNumber.getText() + ", Local FB App");
		}
		
		buildNumber.setVisibility(View.VISIBLE);
		
		Button logoutButton = (Button)view.findViewById(R.id.logout);
		
		// The layout may have no logout button, so the listener is attached only when the button
		// is found.
		if (logoutButton != null) {
			logoutButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					handleLogoutClick();
				}
			});
		}
		
		
		SharedPreferences viewerPreferences = getActivity().getSharedPreferences ("viewerPreferences", Context.MODE_PRIVATE);
		
		TextView username = (TextView)view.findViewById(R.id.username);
		
		// With no stored name the greeting reads "Hi, !".
		username.setText("Hi, " + viewerPreferences.getString("user_name", "") + "!");
		
		String profilePic = viewerPreferences.getString("profile_image_url", "");
		
		// An empty or missing URL skips the download entirely.
		if (profilePic.length() > 0) {
		
			final CircleImageView profilePictureView = (CircleImageView)view.findViewById(R.id.profilepic);
			
			final WebImage webImage = new WebImage(profilePic);
			
			final Activity activity = getActivity();
			
			// The bitmap is fetched on a plain thread and handed back through runOnUiThread,
			// because views may only be touched on the UI thread; the activity is captured
			// beforehand because getActivity can return null once the fragment is detached.
			Thread thread = new Thread() {
				@Override
				public void run() {
					final Bitmap bitmap = webImage.getBitmap(activity);
					
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							profilePictureView.setImageBitmap(bitmap);
						}
					});
				}
			};
		
			thread.start();
		}
		
		return view;
	}


	/**
	 * Asks for confirmation in a non-cancelable dialog; only Yes goes on to logout().
	 */
	public void handleLogoutClick() {

		// Confirm with the user that they want to logout
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getActivity());
		
		alertDialogBuilder.setTitle(getString(R.string.logout));
		
		alertDialogBuilder
		.setMessage(getString(R.string.logout_message))
		.setCancelable(false)
		.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int id) {
								dialog.dismiss();
								AccountFragment.this.logout();
					}
				})
		.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int id) {
						
						dialog.cancel();
					}
				});
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		
		alertDialog.show();
		
	}
	
	/**
	 * The flag is set before the task starts, so the deactivation that LogoutTask may trigger ends
	 * in returnToLogin.
	 */
	private void logout() {
		
		userRequestedLogout = true;
		
		new LogoutTask().execute();
		
	}
	
	/**
	 * Starts the login screen and finishes the host activity so that Back does not return here.
	 */
	private void returnToLogin() {
		
		// return to login
		
		Intent intent = new Intent(getActivity(), LogInActivityV2.class);
		getActivity().startActivity(intent);
		getActivity().finish();
		
	}
	

	/**
	 * Unregisters from the bus so that activation results arriving while paused are not delivered
	 * to this instance, and drops the spinner so it does not outlive the window.
	 */
	@Override
	public void onPause() {
		super.onPause();

		BusProvider.getInstance().unregister(this);

		dismissDialog();
	}

	/**
	 * Re-registers on the bus and rebuilds the view from the DRM client's current state; the
	 * static activationInProgress flag restores the spinner when the fragment was recreated
	 * mid-activation, for example after a rotation.
	 */
	@Override
	public void onResume() {
		super.onResume();

		BusProvider.getInstance().register(this);

		if (DRMProcessorClient.getInstance().isDeviceActivated()) {
	
			List<RMActivationRecord> activations = DRMProcessorClient.getInstance()
					.getActivationsWithCredentials();
			switchToActivatedView(activations);
		} else {
			switchToDeactivatedView();
		}

		if (activationInProgress) {
			showDialog(getString(R.string.activating));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle saveBundle) {

		// The key must match the one read back in onActivityCreated.
		saveBundle.putString("lastResultMessage", resultMessage);

		super.onSaveInstanceState(saveBundle);
	}

	@Override
	public void onActivityCreated(Bundle savedBundle) {
		super.onActivityCreated(savedBundle);

		if (savedBundle != null) {
			resultMessage = savedBundle.getString("lastResultMessage");
		}
	}


	/**
	 * Asks for the Adobe ID, then checks if another ID was already used with
	 * this mobile number. If it was, it shows an alert, otherwise it starts the
	 * activation process.
	 * 
	 * @param v
	 *            the button being pushed
	 */
	public void activationButtonOnClick(View v) {
		hideKeyboard(v);
	
		// Without network the flow stops at an error box and no credentials dialog is shown.
		if (!JBDLReaderApplication.isOnline(getActivity())) {
			showResultBox(getString(R.string.no_network_access));
		} else {

			AdobeIdDialog dialog = AdobeIdDialog.newInstance();
			dialog.setListener(new AdobeIdDialogListener() {

				@Override
				public void onUserCancelled() {
				}

				@Override
				public void onUserAccepted(String user, String password) {

					// acceptDetails trims both fields, so whitespace-only input also ends here.
					if (user.length() == 0 || password.length() == 0) {
						showResultBox(getString(R.string.blank_username_or_pw));
						return;
					}

					SharedPreferences appPrefs = getActivity().getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);
					SharedPreferences accountPrefs = getActivity().getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE);

					mUsername = user;
					mPassword = password;

					// The last ID used is stored in ACCOUNT_PREFS under the mobile number. A
					// different ID, compared ignoring case, asks for confirmation first; stored
					// "a@x" with entered "A@X" counts as the same and activates directly.
					String mobileNumber = appPrefs.getString("mobile_number", null);

					if (mobileNumber != null) {

						String prevId = accountPrefs.getString(mobileNumber, null);

						if (prevId != null && !user.equalsIgnoreCase(prevId)) {
							showDialog(ADOBE_ID_CONFLICT);
							return;
						}
					}

					// Everything OK. Start activation

					startActivation(user, password, defaultAuthProvider);

				}
			});

			// The dialog is shown through the fragment manager under the tag "activate_dialog",
			// with the listener set in code beforehand.
			dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.JbDialog);
			dialog.show(getFragmentManager(), "activate_dialog");
		}
	}

	public void deactivationButtonOnClick(View v) {
		showDialog(TWO_BUTTON_ALERT);
	}

	/**
	 * Shows the spinner and sets activationInProgress, then submits a runnable that registers a
	 * one-shot listener and calls activateDevice with the given credentials and auth provider.
	 */
	public void startActivation(String username, String password,
                                String authProvider) {

		showDialog(getString(R.string.activating));

		final String un = username;
		final String ps = password;
		final String ap = authProvider;

		Runnable startActivationRunnable = new Runnable() {
			@Override
			public void run() {
				// The listener unregisters itself after its first result, so repeated activations
				// do not pile up listeners.
				DRMProcessorClientListener drmListener = new DRMProcessorClientAdapter() {
					@Override
					public void onActivationFinished(Set<String> errors) {
						RMLog.i(TAG, "accountActivation finished errors: "
								+ errors.toString());
						
						// Cleared on the callback's thread before the result is posted, so a
						// fragment resumed after this point does not show the spinner again.
						AccountFragment.activationInProgress = false;
						
						// The errors are copied so the posted event holds its own set rather than
						// the one the client passed in.
						final HashSet<String> errorSet = new HashSet<String>();
						errorSet.addAll(errors);
						
						DRMProcessorClient.getInstance().unregisterListener(this);
						
						// Post this result to the event queue, so it will be picked up by the handler if
						// it exists

						try {
						
							Context appContext = JBDLReaderApplication.getAppContext();
							
							// The callback may arrive on a background thread, and posting to the
							// main looper makes the bus event fire on the UI thread, where the
							// subscriber touches views. The application context is used because
							// this fragment may already be gone; if no subscriber is registered
							// then, none receives the event.
							Handler handler = new Handler(appContext.getMainLooper());
							
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									BusProvider.getInstance().post(
											new BusEvents.OnAccountActivationCompleted(errorSet));

								}
							});
						
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				};
				DRMProcessorClient.getInstance().registerListener(drmListener);
				DRMProcessorClient.getInstance().activateDevice(un, ps, ap);
			}
		};
		
		// Set before submission, so the flag is already true if the fragment is recreated while
		// the operation is still queued.
		activationInProgress = true;

		DLReaderApplication.submitRMSDKOperation(startActivationRunnable);
	}
	
	/**
	 * Bus subscriber; it receives the event only while registered, between onResume and onPause.
	 */
	@Subscribe
	public void onActivationFinished(BusEvents.OnAccountActivationCompleted e) {
		activationFinished(e.getErrors());
	}

	/**
	 * To be called when an activation task has completed.
	 * 
	 * Launches an activation dialog other than success if there was a problem.
	 */
	protected void activationFinished(Set<String> e) {
		// Null errors are allowed: logging is skipped, and on failure no message box is shown.
		Set<String> errors = (e == null ? null : new HashSet<String>(e));
		
		if (errors != null) {
			for (String error : errors) {
				Log.e(TAG, "Device activation error returned: " + error);
			}
		}

		dismissDialog();

		final List<RMActivationRecord> activations = DRMProcessorClient.getInstance()
				.getActivationsWithCredentials();

		// Success is judged by whether the client now returns activation records, not by the error
		// set, so errors together with records still count as success.
		if (activations != null && !activations.isEmpty()) {

			// Activation succeeded - activate all joined Account Devices

			Runnable activateJoinedAccounts = new Runnable() {

				@Override
				public void run() {
					DRMProcessorClient.getInstance().activateJoinedAccounts();

				}
			};

			// This task and the following update are both submitted; only the update's Future is
			// waited on.
			DLReaderApplication.submitRMSDKOperation(activateJoinedAccounts);

			// update all activation records. Wait for this to complete,
			// off the UI thread, before proceeding on the UI thread

			final Future<?> future = DLReaderApplication.submitRMSDKOperation(new Runnable() {

				@Override
				public void run() {
					DRMProcessorClient.getInstance().updateActivationRecords();

				}
			});

			// Created on the UI thread, so this handler posts back to the main looper.
			final Handler handler = new Handler();

			// A separate thread blocks on future.get so the UI thread never waits; a failed or
			// interrupted update is only printed and the UI step still runs.
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						future.get();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					} catch (ExecutionException e1) {
						e1.printStackTrace();
					}

					handler.post(new Runnable() {
						@Override
						public void run() {
							if (getActivity() == null) {
								return; // the screen has gone meanwhile
							}

							// Just pick off the first one
			
							RMActivationRecord firstActivation = activations.get(0);
			
							// After a confirmed ID change, only files directly in the book folder
							// are deleted; subfolders are left alone.
							if (forcedActivation) {
								StorageUtil util = new StorageUtil();
								File bookFolder = util.getDigitalEditionsFolder();
				
								File files[] = bookFolder.listFiles();
				
								if (files != null) {
									for (File eFile : files) {
										if (eFile.isFile()) {
											eFile.delete();
										}
									}
								}
							}
			
							// Reset on every success, so a later normal activation never deletes
							// books.
							forcedActivation = false;

			
							switchToActivatedView(activations);
			
							// Sort out any existing linked accounts
			
							SharedPreferences appPrefs = getActivity().getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);
							SharedPreferences accountPrefs = getActivity().getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE);
			
							String mobileNumber = appPrefs.getString("mobile_number", null);
			
							if (mobileNumber != null) {

								String prevAdobeId = accountPrefs.getString(mobileNumber, null);

								// A missing or different stored ID for this mobile number posts
								// OnUserActivatedAccount; this comparison is case-sensitive, while
								// the check before activation ignores case.
								if (prevAdobeId == null || !prevAdobeId.equals(firstActivation.getUsername())) {
									// This is a new device - join accounts
					
									BusProvider.getInstance().post(new BusEvents.OnUserActivatedAccount());
				
								}
							}
			
							if (mobileNumber != null) {
				
								// Record the ID against the phone number
				
								SharedPreferences.Editor editor = accountPrefs.edit();
								// Stored so the next AdobeIdDialog prefills this ID and the next
								// activation can detect a change of ID.
								editor.putString(mobileNumber, firstActivation.getUsername());
								editor.commit();
							}
						}
					});
				}
			};

			thread.start();
			
		} else {
			// Unknown activation error

			if (errors != null) {

				// Get the most severe error

				String mse = dlreader.getMostSevereError(errors);

				// create a complete and appropriate error message and
				// show a dialog with it
				String errM = dlreader.formatErrorMessage(mse);

				// The message comes from the application's ranking and formatting of the errors;
				// when that yields the generic error text, the activation-specific generic message
				// is shown instead.
				if (errM.equals(getString(R.string.general_error))) {
					showResultBox(getString(R.string.general_activation_error));
				} else {
					showResultBox(errM);
				}
			}
		}
	}

	/**
	 * Submits an operation to deactivate the device.
	 */
	public void startDeactivation() {
		// Mirrors startActivation, except that the listener calls deactivationFinished directly
		// instead of going through the bus.
		showDialog(getString(R.string.deactivating));

		Runnable startDeactivation = new Runnable() {
			@Override
			public void run() {
				DRMProcessorClientListener drmListener = new DRMProcessorClientAdapter() {
					@Override
					public void onDeactivationFinished(Set<String> errors) {
						// deactivationFinished moves to the UI thread itself, so this callback may
						// run on any thread.
						deactivationFinished();
						DRMProcessorClient.getInstance().unregisterListener(this);
					}
				};
				DRMProcessorClient.getInstance().registerListener(drmListener);
				DRMProcessorClient.getInstance().deactivateDevice();
			}
		};

		DLReaderApplication.submitRMSDKOperation(startDeactivation);		
	
	}

	/**
	 * To be called when a deactivation task has completed.
	 * 
	 * Switches back to the view which shows the deactivated view.
	 */
	protected void deactivationFinished() {
		Runnable deactivationFinished = new Runnable() {
			@Override
			public void run() {
				dismissDialog();
				switchToDeactivatedView();
				
				if (userRequestedLogout) {
				   returnToLogin();
				}
			}
		};
		
		// If the fragment is already detached, nothing runs: the spinner stays and the login
		// redirect is skipped.
		Activity activity = getActivity();
		
		if (activity != null) {
			activity.runOnUiThread(deactivationFinished);
		}
		
	}

	/**
	 * When a spinner already exists it is reused and only its text changes.
	 */
	private void showDialog(String message) {
		if (pDialog == null) {
			pDialog = new ProgressDialog(getActivity());
		}
		pDialog.setMessage(message);
		pDialog.setCancelable(false);
		pDialog.show();
	}

	private void dismissDialog() {
		if (pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
	}

	/**
	 * Null results are ignored; the message is stored on the fragment because AccountDialog reads
	 * it from there rather than from its arguments.
	 */
	private void showResultBox(String result) {
		if (result != null) {
			resultMessage = result;
			showDialog(ONE_BUTTON_ALERT);
		}
	}

	/**
	 * Passes the id and this fragment's tag; AccountDialog looks the fragment up by that tag, so
	 * this fragment must have been added with one.
	 */
	private void showDialog(int id) {
		DialogFragment dialog = new AccountDialog();
		Bundle args = new Bundle();
		args.putInt("id", id);
		args.putString("accountTag", getTag());
		dialog.setArguments(args);

		dialog.show(getFragmentManager(), "AccountDialog");
	}

	private void switchToDeactivatedView() {
		// Compares view identity with the layout child; with two children, one showNext reaches
		// the other.
		if (switcher.getCurrentView() != getView().findViewById(
				R.id.device_not_activated_layout)) {
			switcher.showNext();
		}
	}

	/**
	 * Callers must pass a non-empty list, because the first record's username is shown.
	 */
	private void switchToActivatedView(List<RMActivationRecord> activations) {
		if (switcher.getCurrentView() != getView().findViewById(
				R.id.device_activated_layout)) {
			switcher.showNext();
		}

		// Arbitrarily pick the first record

		RMActivationRecord firstActivation = activations.get(0);

		tvUsername.setText(firstActivation.getUsername());
	}

	/**
	 * HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
	 */
	private void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	
	// Display dialogs to the user
	public static class AccountDialog extends DialogFragment {

		/**
		 * Refreshes the one-button alert's message on each resume, so a message set after the
		 * dialog was created or restored is shown; the two custom dialogs keep their fixed text.
		 */
		@Override
		public void onResume() {
			super.onResume();

			Bundle bundle = getArguments();
			int id = bundle.getInt("id", -1);

			String tag = bundle.getString("accountTag");

			if (tag == null) {
				tag = "";
			}

			// An empty tag is used when none was stored; if no fragment is found, the refresh is
			// simply skipped.
			Fragment fragment = getFragmentManager().findFragmentByTag(tag);

			if (fragment != null) {
				AccountFragment accountFragment = (AccountFragment) fragment;

				switch (id) {
				// Add custom alert dialogs here. Don't forget to write the
				// proper promptId when you call showDialog(int)
				case TWO_BUTTON_ALERT:
				case ADOBE_ID_CONFLICT:
					break;
				default:
					AlertDialog alertDialog = (AlertDialog) getDialog();
					alertDialog.setMessage(accountFragment.resultMessage);
				}
			}
		}

		/**
		 * Builds one of three alerts by id, and throws if the owning AccountFragment cannot be
		 * found by tag, since every button acts on it.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle bundle = getArguments();
			int id = bundle.getInt("id", -1);

			String tag = bundle.getString("accountTag");

			if (tag == null) {
				tag = "";
			}

			Fragment fragment = getFragmentManager().findFragmentByTag(tag);

			if (fragment == null) {
				throw new IllegalArgumentException();
			}

			final AccountFragment accountFragment = (AccountFragment) fragment;

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// A null message falls back to the general error text; the two custom cases then
			// replace it with their own message.
			if (accountFragment.resultMessage == null) {
				accountFragment.resultMessage = getString(R.string.general_error);
			}

			builder.setMessage(accountFragment.resultMessage);

			switch (id) {
			// Add custom alert dialogs here. Don't forget to write the proper
			// promptId when you call accountFragment.showDialog(int)
			case TWO_BUTTON_ALERT: {
				builder.setTitle(getString(R.string.deactivate_device))
						.setMessage(getString(R.string.deactivate_warning))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(R.string.deactivate,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										// Only starts deactivation; the spinner, view switch and
										// any login redirect follow from deactivationFinished.
										accountFragment.startDeactivation();
									}
								});
				break;
			}

			case ADOBE_ID_CONFLICT: {

				builder.setTitle(getString(R.string.activate))
						.setMessage(getString(R.string.warning_activate))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										// Activate with the new ID; local books are removed afterwards
										
										accountFragment.forcedActivation = true;
										
										// Uses the credentials kept from the AdobeIdDialog input
										// that raised the conflict.
										accountFragment.startActivation(
												accountFragment.mUsername,
												accountFragment.mPassword,
												accountFragment.defaultAuthProvider);
									}
								});
				break;
			}

			default: {
				// Non-cancelable, so the alert can only be closed with OK.
				builder.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(getString(R.string.general_error))
						.setCancelable(false)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
			}

			}
			AlertDialog dialog = builder.create();

			return dialog;
		}
	}

	/**
	 * Collects user and password and hands them to the listener, prefilling the user from the ID
	 * stored for the mobile number.
	 */
	public static class AdobeIdDialog extends DialogFragment implements
			View.OnClickListener {

		AdobeIdDialogListener mListener = null;

		static AdobeIdDialog newInstance() {
			AdobeIdDialog f = new AdobeIdDialog();

			return f;
		}

		/**
		 * Fragments need a public no-argument constructor so the fragment manager can recreate
		 * them.
		 */
		public AdobeIdDialog() {

		}

		public void setListener(AdobeIdDialogListener listener) {
			mListener = listener;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.activate_adobe_id, container,
					false);
			// getDialog is available here because the fragment is shown as a dialog through
			// show().
			getDialog().setTitle(R.string.activate_device);

			v.findViewById(R.id.button_activate).setOnClickListener(this);
			v.findViewById(R.id.button_cancel).setOnClickListener(this);
			EditText password = (EditText) v
					.findViewById(R.id.edittext_password);
			password.setOnEditorActionListener(new EditText.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView view, int actionId,
						KeyEvent event) {
					// The GO action on the password keyboard submits the same way as the Activate
					// button.
					if (actionId == EditorInfo.IME_ACTION_GO) {
						acceptDetails();
						return true;
					}
					return false;
				}
			});

			EditText username = (EditText) v
					.findViewById(R.id.edittext_username);

			username.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Forces the soft keyboard open whenever the username field gains focus.
					if (hasFocus) {
						getDialog()
								.getWindow()
								.setSoftInputMode(
										WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});

			// Try to fill in what we can

			SharedPreferences appPrefs = getActivity().getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);

			SharedPreferences accountPrefs = getActivity().getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE);

			// Reads the same mobile-number key that activationButtonOnClick and activationFinished
			// use.
			String mobileNumber = appPrefs
					.getString("mobile_number", null);
			
			if (mobileNumber != null) {

				String prevAdobeId = accountPrefs.getString(mobileNumber, null);
				
				if (prevAdobeId != null) {
					// Sweet, we can fill in the username

					username.setText(prevAdobeId);
					
					// Give the password field the focus instead
					
					password.requestFocus();
				}
			}

			return v;
		}

		/**
		 * Dismisses the dialog, then reads both fields trimmed; with no listener set, the input is
		 * dropped.
		 */
		final void acceptDetails() {
			dismiss();

			String username = ((EditText) getView().findViewById(
					R.id.edittext_username)).getText().toString().trim();
			String password = ((EditText) getView().findViewById(
					R.id.edittext_password)).getText().toString().trim();

			if (mListener != null) {
				mListener.onUserAccepted(username, password);
			}
		}

		@Override
		public void onClick(View v) {
			// Anything not matched as the Activate button closes the dialog without notifying the
			// listener, so onUserCancelled is never called from here.
			if (v == v.findViewById(R.id.button_activate)) {
				acceptDetails();
			} else {
				dismiss();
			}
		}
	}

	/**
	 * Callbacks from AdobeIdDialog; onUserAccepted receives trimmed input that may be empty.
	 */
	private interface AdobeIdDialogListener {

		void onUserCancelled();

		void onUserAccepted(String username, String password);
	}
	
	// Logging out clears the viewer preferences and moves the books into a
	// per-user folder. If the device is activated it is deactivated first,
	// otherwise we just return to login
	
	private class LogoutTask extends AsyncTask<Void, Void, Boolean> {
		
		/**
		 * Name of the subfolder under the book folder that receives the signed-out user's files;
		 * it is set in onPreExecute.
		 */
		String mNewBookFolder = "";
		
		@Override
		protected void onPreExecute() {
			// Grab the viewerPreferences and clear everything
			
			SharedPreferences viewerPreferences = getActivity()
					.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);
			
			// The user id must be read before the preferences are cleared, because it names the
			// per-user book folder and is kept as previous_user_id.
			String userID = viewerPreferences.getString("user_id", null);

			if (userID != null && userID.length() > 0) {
				mNewBookFolder = StorageUtil.MD5(userID);
			} else {
				mNewBookFolder = "default";
			}			
			
			SharedPreferences.Editor editor = viewerPreferences.edit();
			
			editor.clear();
			editor.commit();
			
			// The same editor is reused after the committed clear(), so previous_user_id is the
			// only key left.
			if (userID != null && userID.length() > 0) {
				editor.putString("previous_user_id", userID);
				editor.commit();
			}
			
			// Clear all existing cookies ...
			
			ReaderHttpClient.clearCookieStorage();
		
		}
		@Override
		protected Boolean doInBackground(Void... args) {

			StorageUtil util = new StorageUtil();
			
			File bookPath = util.getDigitalEditionsFolder();
			
			// The destination is a subfolder of the book folder; the true argument to
			// moveToDirectory creates it when missing.
			File newBookPath = new File(bookPath + File.separator + mNewBookFolder);
			
			if (bookPath.exists()) {
				
				// The listing is taken before any move, and thumbnails are deleted outright. Only
				// plain files are moved, so existing per-user subfolders stay in place, and a
				// failed move is printed while the rest continue.
				File allFiles[] = bookPath.listFiles();
				
				// Clear the thumbnails ...
				
				File thumbnails = util.getThumbnailsFolder();
				
				if (thumbnails.exists()) {
					FileUtils.deleteQuietly(thumbnails);
				}
				
				
				for (File file : allFiles) {
					try {
						if (file.isFile()) {
							FileUtils.moveToDirectory(file, newBookPath, true);
						} 
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			// close the session as well ...
			
			Session currentSession = Session.getActiveSession();
			
			// The social session is closed and its tokens cleared off the UI thread.
			if (currentSession != null) {
				currentSession.closeAndClearTokenInformation();
			}
			
			return true;
			
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			// When the device is activated, logout ends through deactivation, whose completion
			// returns to login because userRequestedLogout is set.
			if (DRMProcessorClient.getInstance().isDeviceActivated()) {
				
				// Trigger a de-activation
				
				startDeactivation();
			} else {
				
				// Just go back to the login page
				
				returnToLogin();
				
			}

		}
	}

}
