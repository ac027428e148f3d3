/*
 * Asks the user for the existing account's password so that a social login whose email is already
 * registered can be merged into that account. onCreateView fills the name and email from the host
 * activity, focuses the password field and raises the keyboard after the slide-in; the connect
 * button or the keyboard's Done/Enter both call connectAccount. The forgot-password link, shown
 * only while the field is empty, swaps in the reset screen. connectAccount sends the password,
 * with the stored access token and email, to socialMerge behind a blocking progress dialog. On
 * success it stores the returned user details, runs LoginTask, then moves on to
 * LoginStartReadingFragment; any failure closes the dialog and shows an alert or the error line.
 */
package au.com.solretro.dlreader.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import au.com.solretro.dlreader.JBDLReaderApplication;
import au.com.solretro.dlreader.R;
import au.com.solretro.dlreader.ReaderHttpApi;
import au.com.solretro.dlreader.provider.DLReaderDataCommon;
import au.com.solretro.dlreader.views.CircleImageView;

import java.util.Calendar;

import org.json.JSONObject;

public class LoginEmailFoundFragment extends LoginBaseFragment implements
		View.OnClickListener {

	private static final String TAG = "LoginEmailFoundFragment";

	private CircleImageView mProfilePictureView;
	private EditText mPassWordEditText;
	/**
	 * These hide the base fields of the same name: onCreate sets this mActivity and onCreateView
	 * sets this mInputMethManager, while base helpers such as showKeyboardAfterAnimationDelay keep
	 * using the base copies set in the base onCreate.
	 */
	private Activity mActivity;
	private InputMethodManager mInputMethManager;
	private TextView mForgotPassword;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_facebook_email_found_fragment, container, false);
		TextView connectButton = (TextView) view.findViewById(R.id.connectButton);
	    Typeface font = Typeface.createFromAsset( getActivity().getAssets(), "fonts/itc_avant_garde_gothic_demi_latin.ttf" );
	    connectButton.setTypeface( font );
		connectButton.setOnClickListener(this);
		// Assigned to the base field so the showError calls below have a target.
		mTxtError = (TextView) view.findViewById(R.id.email_found_error);

		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText("Connect Accounts");

		// join Facebook name to email
		TextView userNameTextView = (TextView) view.findViewById(R.id.facebook_name);
		// Name and email come from the host, which must be LogInActivityV2.
		userNameTextView.setText(((LogInActivityV2) getActivity()).getUsername());

		TextView freeTrialTextView = (TextView) view.findViewById(R.id.free_trial);
		freeTrialTextView.setText(((LogInActivityV2) getActivity()).getEmail());				//Email
		
		mForgotPassword = (TextView)view.findViewById(R.id.forgot_password);
		mForgotPassword.setOnClickListener(this);

		//focus on password Edittext and show keyboard
		mInputMethManager = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		mPassWordEditText = (EditText)view.findViewById(R.id.merge_password_edittext);
		mPassWordEditText.requestFocus();
		// Delayed until the slide-in ends, using the base handler, so onPause can cancel it.
		showKeyboardAfterAnimationDelay();
        mPassWordEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Treats Done, Send, or a hardware Enter press as submit; the Enter check counts
				// only ACTION_DOWN so one key press does not submit twice.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_SEND
						|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event
								.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					mInputMethManager.hideSoftInputFromWindow(
							mPassWordEditText.getWindowToken(), 0);
						connectAccount();
					handled = true;
				}
				return handled;
			}
		});
        
        mPassWordEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The forgot-password link shows only while the field is empty: typing hides it
                // and clearing the field brings it back.
                if (s.length() == 0) {
                    mForgotPassword.setVisibility(View.VISIBLE);
                } else {
                    mForgotPassword.setVisibility(View.GONE);
                }
            }
        });
        
        mProfilePictureView = (CircleImageView)view.findViewById(R.id.profile_img);
        setCircleProfileImage(mProfilePictureView);
        return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.forgot_password:
			forgotPassword();
			break;
		case R.id.connectButton:
			connectAccount();
			break;
		default:
			break;
		}

	}

	private void forgotPassword() {
			// hide keyboard if it's there
			mInputMethManager.hideSoftInputFromWindow(
					mPassWordEditText.getWindowToken(), 0);

			// Added to the back stack under its class name so Back returns to this screen.
			replaceFragment(new LoginResetPasswordFragment(), true,
					"LoginResetPasswordFragment");
	}

	private void connectAccount() {
		mInputMethManager.hideSoftInputFromWindow(
				mPassWordEditText.getWindowToken(), 0);

		String password = mPassWordEditText.getText().toString();
		// Token and email are read with empty-string defaults, so a missing value is still sent to
		// the server, as an empty string.
		SharedPreferences viewerPreferences = mActivity.getSharedPreferences(
				"viewerPreferences", Context.MODE_PRIVATE);
		String accessToken = viewerPreferences.getString(
				"facebook_access_token", "");
		String facebookEmail = viewerPreferences.getString(
				"facebook_email", "");
		
		// The non-cancelable dialog blocks input until one of the callback branches below cancels
		// it.
		final ProgressDialog progressDialog = new ProgressDialog(mActivity);
		progressDialog.setMessage(getResources().getString(R.string.merging_account));
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		// Both callbacks run later, so every outcome path must close progressDialog itself.
		ReaderHttpApi.getInstance().socialMerge(mActivity, facebookEmail, "",
				password, accessToken,
				new ReaderHttpApi.RequestCallback() {

					@Override
					public void onResponseReceived(JSONObject results) {
						// optString gives an empty string when status is absent, which falls
						// through to the generic failure branch.
						String status = results.optString("status");
						if (status
								.equals(ReaderHttpApi.SocialLoginStatus.SocialLoginMergeFailedAccountAlreadyMerged
										.getStringIndex())) {
							// An already-merged account gets a modal alert instead of the error
							// line.
							JBDLReaderApplication.showStandardOneButtonAlertDialog(getActivity(), "Merge Failed", getString(R.string.merge_failed_already_merged), 
									"OK", null);
							progressDialog.cancel();
						} else if (status
								.equals(ReaderHttpApi.SocialLoginStatus.LoginSuccess
										.getStringIndex())) {
							JSONObject result;
							try {
								result = results.getJSONObject("userDetails");
								String userId = result.optString("UserID");
								String firstName = result
										.optString("FirstName");
								String profilePic = result
										.optString("ProfilePic");
								String email = result.optString("Email");
								Calendar calendar = Calendar.getInstance();
								SharedPreferences viewerPreferences = mActivity
										.getSharedPreferences(
												"viewerPreferences",
												Context.MODE_PRIVATE);
								// When a stored earlier user ID differs from the returned UserID,
								// that user's purchased and book rows and the most-recent book
								// entry are removed; with no stored ID nothing is deleted.
								String prevUserID = viewerPreferences.getString("previous_user_id", null);
								
								// a different user logged in: clear the previous user's books
								if(prevUserID != null && !prevUserID.equals(userId)){
									getActivity().getContentResolver().delete(DLReaderDataCommon.Purchased.CONTENT_URI, null, null);
									getActivity().getContentResolver().delete(DLReaderDataCommon.Books.CONTENT_URI, null, null);
									
									SharedPreferences bookPrefs = getActivity().getSharedPreferences("bookPreferences", Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = bookPrefs.edit();
									editor.remove("bookPreferences_most_recent");
									editor.commit();
								}
										
								// The email is saved under both mobile_number and email, the
								// stored password is removed and the login is marked social;
								// commit writes synchronously, so the values are stored before
								// LoginTask starts.
								SharedPreferences.Editor editor = viewerPreferences
										.edit();
								editor.putString("mobile_number",
										email);
								editor.remove("password");
								editor.putBoolean(
										"is_social_login", true);
								editor.putString("user_name",
										firstName);
								editor.putString("user_id",
										userId);
								editor.putString("email",
										email);
								editor.putString(
										"profile_image_url",
										profilePic);
								editor.putLong(
										"last_login",
										calendar.getTimeInMillis());
								editor.commit();

								// The dialog stays up until LoginTask reports it has finished; the
								// start-reading screen then replaces this one on the back stack.
								new ReaderHttpApi.LoginTask(
										mActivity,
										new ReaderHttpApi.LoginTaskListener() {

											@Override
											public void onLoginFinished() {
												progressDialog.cancel();
												replaceFragment(
														new LoginStartReadingFragment(),
														true);
											}
										}).execute();
							} catch (Exception e) {
								e.printStackTrace();
								// Reached when userDetails is missing, since getJSONObject throws,
								// or when any step above fails; the dialog is closed so the screen
								// is usable again.
								showError(getResources().getString(
										R.string.facebook_merge_failed),
										mTxtError);
								progressDialog.cancel();
							}
						} else {
							showError(getResources().getString(
									R.string.facebook_merge_failed), mTxtError);
							progressDialog.cancel();
						}
					}

					@Override
					public void onError(int code, String description) {
						// Network or server errors show the same message with the error
						// description appended.
						showError(getResources().getString(R.string.facebook_merge_failed) + " " + description, mTxtError);
						progressDialog.cancel();
					}
				});
	}

	

}
