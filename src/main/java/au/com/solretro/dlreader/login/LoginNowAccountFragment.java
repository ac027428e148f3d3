/*
 * Shows a mobile-number and password form that either logs the user in or, when the isMerge
 * argument is set, links the typed account to the social login details held in viewerPreferences.
 * Both paths start from onClick, and the plain login path can also start from the password field's
 * send, done or Enter action. Each path passes through checkInputFields and then calls the HTTP
 * API. On success it writes the user's details into viewerPreferences, clearing local purchased
 * and book data first when previous_user_id names a different user, and then runs a LoginTask
 * whose completion moves the user on. Each flow shares mProgress with its callbacks, and in the
 * plain login flow mCancelled lets a cancelled dialog or a paused fragment make the later
 * callbacks do nothing.
 */
package au.com.solretro.dlreader.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import au.com.solretro.dlreader.JBDLReaderApplication;
import au.com.solretro.dlreader.MainActivity;
import au.com.solretro.dlreader.R;
import au.com.solretro.dlreader.ReaderHttpApi;
import au.com.solretro.dlreader.ReaderHttpApi.LoginListener;
import au.com.solretro.dlreader.ReaderHttpApi.LoginTask;
import au.com.solretro.dlreader.ReaderHttpApi.LoginTaskListener;
import au.com.solretro.dlreader.ReaderHttpApi.RequestCallback;
import au.com.solretro.dlreader.ReaderHttpApi.SocialLoginStatus;
import au.com.solretro.dlreader.ReaderHttpClient;
import au.com.solretro.dlreader.provider.DLReaderDataCommon;

import java.util.Calendar;

import org.droidparts.widget.ClearableEditText;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the inherited mTxtError, mHasConnection and the showError, hideError, replaceFragment
 * and isValidPhoneNumber helpers of LoginBaseFragment.
 */
public class LoginNowAccountFragment extends LoginBaseFragment implements View.OnClickListener {
	
	private static final String TAG = "LoginNowAccountFragment";
	
	private EditText mTxtPassword;
	private InputMethodManager mInputMethManager;
	private ClearableEditText mTxtMobileNumber;
	private Button mLoginButton;
	private TextView mForgotPassword;
	
	private Activity mActivity;
	private ProgressDialog mProgress;
	/**
	 * Read once in onCreateView; it chooses the title, the button text, whether the
	 * forgot-password link starts hidden, and which flow the button runs.
	 */
	private boolean mIsMerge = false;
	/**
	 * Used only by the plain login path; the merge path goes through ReaderHttpApi.getInstance()
	 * instead.
	 */
	private ReaderHttpApi mReaderHttpApi = new ReaderHttpApi();
	/**
	 * Set by the dialog's cancel listener and by onPause, and reset to false at the start of each
	 * login attempt; onLoggedIn and onLoginError skip all work while it is true.
	 */
	private boolean mCancelled = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_now_account_fragment, container, false);
		
		// With no arguments mIsMerge stays false, so the fragment defaults to plain login.
		Bundle args = getArguments();
		if (args != null) {
			mIsMerge = getArguments().getBoolean("isMerge");
		}
		
		TextView title = (TextView) view.findViewById(R.id.title);
		if (mIsMerge) {
			title.setText("Connect Accounts");
		} else {
			title.setText("Login");
		}
		
		mActivity = getActivity();
		// The inherited error label that showError and hideError write to.
		mTxtError = (TextView) view.findViewById(R.id.login_error);
		mInputMethManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

		mForgotPassword = (TextView) view.findViewById(R.id.forgot_password);
		
		mTxtPassword = (EditText) view.findViewById(R.id.login_password);
        mTxtPassword.setTypeface(Typeface.DEFAULT);
        mTxtPassword.setTransformationMethod(new PasswordTransformationMethod());
        mTxtPassword.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				hideError(mTxtError);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The forgot-password link is offered only while the password field is empty.
				if (s.length() ==0) {
					mForgotPassword.setVisibility(View.VISIBLE);
				} else {
					mForgotPassword.setVisibility(View.GONE);
				}
				
			}
		});
        
        mTxtPassword.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	boolean handled = false;
                // Because && binds tighter than ||, this fires on IME SEND or DONE, or on a
                // hardware Enter key-down only; the key-up of the same press does not match, so
                // one press triggers one login.
                if (actionId == EditorInfo.IME_ACTION_SEND
                		|| actionId == EditorInfo.IME_ACTION_DONE
                		|| event != null
                		&& event.getAction() == KeyEvent.ACTION_DOWN
                		&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    mInputMethManager.hideSoftInputFromWindow(mTxtPassword.getWindowToken(), 0);
                    checkAndPerfomrLogin();
                    handled = true;
                }
            	// Returning true consumes the action so the default IME handling does not also
            	// run.
            	return handled;
            }
        });
		
		mTxtMobileNumber = (ClearableEditText) view.findViewById(R.id.login_mobile_number);
		mTxtMobileNumber.requestFocus();
		showKeyboardAfterAnimationDelay();
		mTxtMobileNumber.addTextChangedListener(new TextWatcher() {
			
			// Moves focus to the password once the number reaches 10 characters; prevLength holds
			// the length before each edit, so typing the tenth digit (9 to 10) jumps, while
			// deleting from 11 to 10 does not, because 11 exceeds the limit.
			static final int MAX_MOBILE_LENGTH = 10;
			int prevLength = 0;
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				prevLength = s.length();
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if ((prevLength <= MAX_MOBILE_LENGTH) && (s.length() == MAX_MOBILE_LENGTH)) {
					mTxtPassword.requestFocus();
				}
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit to the number clears a shown error.
				hideError(mTxtError);
			}
		});
		
		mLoginButton = (Button) view.findViewById(R.id.login_now_account_btn);
		
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/itc_avant_garde_gothic_demi_latin.ttf");
		mLoginButton.setTypeface(font);
		
		// Merge mode relabels the button and starts with the forgot-password link hidden.
		if (mIsMerge) {
			mLoginButton.setText("Connect Accounts");
			mForgotPassword.setVisibility(View.GONE);
		}
		
		mLoginButton.setOnClickListener(this);
		mForgotPassword.setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing both fields before requesting focus returns focus to the number field on every
		// resume, even if the password held it before.
		mTxtMobileNumber.clearFocus();
		mTxtPassword.clearFocus();
		mTxtMobileNumber.requestFocus();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Marks any in-flight plain login as abandoned, so its callbacks do not touch views or
		// preferences after the fragment leaves the foreground.
		mCancelled = true;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.forgot_password:
		    forgotPassword();
			break;
		case R.id.login_now_account_btn:
			// The same button runs either doMerge or a plain login, depending on mIsMerge.
			if (mIsMerge) {
				doMerge();
			} else {
				checkAndPerfomrLogin();
			}
			break;
		}
	}
	
	private void forgotPassword() {
		mInputMethManager.hideSoftInputFromWindow(mTxtPassword.getWindowToken(), 0);
		replaceFragment(new LoginResetPasswordFragment(),true, LoginResetPasswordFragment.class.getSimpleName());
	}
	
	/**
	 * Sends the typed number and password, along with the access token and email stored in
	 * viewerPreferences (both defaulting to empty strings), to socialMerge. The dialog cannot be
	 * cancelled, so it stays up until a callback branch cancels it.
	 */
	private void doMerge() {
		if (checkInputFields()) {
			mInputMethManager.hideSoftInputFromWindow(mTxtPassword.getWindowToken(), 0);
			
			final String mobile = mTxtMobileNumber.getText().toString();
			final String password = mTxtPassword.getText().toString();
			SharedPreferences viewerPreferences = mActivity.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);
			String accessToken = viewerPreferences.getString("facebook_access_token", "");
			String facebookEmail = viewerPreferences.getString("facebook_email", "");
			
			mProgress = new ProgressDialog(mActivity);
			mProgress.setCanceledOnTouchOutside(false);
			mProgress.setCancelable(false);
			mProgress.setMessage(getResources().getString(R.string.merging_account));
			mProgress.show();
			
			ReaderHttpApi.getInstance().socialMerge(mActivity, facebookEmail, mobile, password, accessToken, new RequestCallback() {
			    
                @Override
                public void onResponseReceived(JSONObject results) {
		            String status = results.optString("status");
                    // There are three outcomes: an already-merged status shows a one-button alert,
                    // LoginSuccess stores the user and logs in, and any other status shows the
                    // merge-failed error.
                    if ( status.equals(SocialLoginStatus.SocialLoginMergeFailedAccountAlreadyMerged.getStringIndex())) {
                        JBDLReaderApplication.showStandardOneButtonAlertDialog(getActivity(),
                                "Merge Failed",  getString(R.string.merge_failed_already_merged), "OK", null);
                        mProgress.cancel();
                    } else if ( status.equals(SocialLoginStatus.LoginSuccess.getStringIndex())) {
						JSONObject result;
						try {
							// getJSONObject throws if userDetails is missing, which falls into the
							// catch below; the optString reads default to empty strings when a
							// field is absent.
							result = results.getJSONObject("userDetails");
							final String userId = result.optString("UserID");
	                        final String firstName = result.optString("FirstName");
	                        final String profilePic = result.optString("ProfilePic");
	                        final String email = result.optString("Email");
	                        
	                        Calendar calendar = Calendar.getInstance();
	                        SharedPreferences viewerPreferences = mActivity.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);
	                        String prevUserID = viewerPreferences.getString("previous_user_id", null);
	                        
	                        // When previous_user_id is stored and differs from the returned id,
	                        // the purchased and books tables are emptied and the most-recent-book
	                        // entry removed; with no stored previous id nothing is deleted.
	                        if (prevUserID != null && !prevUserID.equals(userId)) {
	                            getActivity().getContentResolver().delete(DLReaderDataCommon.Purchased.CONTENT_URI, null, null);
	                            getActivity().getContentResolver().delete(DLReaderDataCommon.Books.CONTENT_URI, null, null);
	                            
	                            SharedPreferences bookPrefs = getActivity().getSharedPreferences("bookPreferences", Context.MODE_PRIVATE);
	                            SharedPreferences.Editor editor = bookPrefs.edit();
	                            editor.remove("bookPreferences_most_recent");
	                            editor.commit();
	                        }
	                        
	                        SharedPreferences.Editor editor = viewerPreferences.edit();
	                        editor.putString("mobile_number", mobile);
	                        // The merge path drops any saved password and marks the session as
	                        // social, whereas plain login stores the password and sets the flag to
	                        // false.
	                        editor.remove("password");
	                        editor.putBoolean("is_social_login", true);
	                        editor.putString("user_name", firstName);
	                        editor.putString("email", email);
	                        editor.putString("user_id", userId);
	                        editor.putString("profile_image_url", profilePic);
	                        editor.putLong("last_login", calendar.getTimeInMillis());
	                        // commit writes synchronously, so the stored values are on disk before
	                        // the LoginTask starts.
	                        editor.commit();
	            				
	        				(new LoginTask(mActivity, new LoginTaskListener() {
	                            
	                            @Override
	                            public void onLoginFinished() {
	                            	// The dialog stays up across the LoginTask and is only
	                            	// cancelled once the task finishes; the flow then moves on to
	                            	// LoginStartReadingFragment.
	                            	mProgress.cancel();
	                                replaceFragment(new LoginStartReadingFragment(), true);
	                            }
	                        })).execute();
							
						} catch (Exception e) {
							// Any exception while reading userDetails or writing preferences is
							// reported as a merge failure.
							e.printStackTrace();
							showError(R.string.facebook_merge_failed, mTxtError);
							mProgress.cancel();
						}
                    } else {
						showError(R.string.facebook_merge_failed, mTxtError);
						mProgress.cancel();
                    }
	            }
	
	            @Override
	            public void onError(int reasonId, String errorMessage) {
	            	showError(R.string.facebook_merge_failed, mTxtError);
	            	mProgress.cancel();
	            }
	        });
		}
	}
	
    /**
     * Validates the input and builds a cancelable dialog, which is shown and the button disabled
     * only when the API calls onLoginStarted. Cancelling the dialog sets mCancelled and re-enables
     * the button, so a result that arrives later is dropped by the checks in onLoggedIn and
     * onLoginError.
     */
    private void checkAndPerfomrLogin() {
        if (checkInputFields()) {
            hideError(mTxtError);
            
            final String mobile = mTxtMobileNumber.getText().toString();
            final String password = mTxtPassword.getText().toString();
            // Reset so that an earlier cancel or onPause does not suppress this attempt's result.
            mCancelled = false;
            mProgress = new ProgressDialog(mActivity);
            mProgress.setCancelable(true);
            mProgress.setMessage(getResources().getString(R.string.logging_in));
            mProgress.setOnCancelListener(new OnCancelListener() {            
                @Override
                public void onCancel(DialogInterface dialog) {
                    mCancelled = true;
                    mLoginButton.setEnabled(true);                    
                }
            });
            
            mReaderHttpApi.login(mActivity, mobile, password, new LoginListener() {
            	
            	@Override
            	public void onLoginStarted() {            
            		mProgress.show();
            		mLoginButton.setEnabled(false);
            	}
                
                @Override
                public void onLoggedIn(String firstName, String userId, String profileImageLink, String email) {
                    if (!mCancelled) {
                    	
                        Calendar calendar = Calendar.getInstance();
                        SharedPreferences viewerPreferences = mActivity.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);
                        String prevUserID = viewerPreferences.getString("previous_user_id", null);
                        
                        if (prevUserID != null && !prevUserID.equals(userId)) {
                            getActivity().getContentResolver().delete(DLReaderDataCommon.Purchased.CONTENT_URI, null, null);
                            getActivity().getContentResolver().delete(DLReaderDataCommon.Books.CONTENT_URI, null, null);
                            
                            SharedPreferences bookPrefs = getActivity().getSharedPreferences("bookPreferences", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = bookPrefs.edit();
                            editor.remove("bookPreferences_most_recent");
                            editor.commit();
                        }
                        
                        // Plain login stores the password and sets is_social_login to false, the
                        // reverse of the merge path.
                        SharedPreferences.Editor editor = viewerPreferences.edit();
                        editor.putString("mobile_number", mobile);
                        editor.putString("password", password);
                        editor.putString("user_name", firstName);
                        editor.putString("email", email);
                        editor.putString("user_id", userId);
                        editor.putBoolean("is_social_login", false);
                        editor.putString("profile_image_url", profileImageLink);
                        editor.putLong("last_login", calendar.getTimeInMillis());
                        editor.commit();
            			
        				(new LoginTask(mActivity, new LoginTaskListener() {
                            
                            @Override
                            public void onLoginFinished() {
                                // The dialog is released only after the LoginTask completes;
                                // MainActivity is then started and this activity finished.
                                mProgress.dismiss();
                                mProgress = null;
                                Intent intent = new Intent(mActivity, MainActivity.class);
                                
                                //Retain paramters in intent
                                Intent originalIntent = getActivity().getIntent();
                                if (originalIntent != null) {
                                    if (originalIntent.getAction() != null){
                                       intent.setAction(originalIntent.getAction());
                                    }
                                    if (originalIntent.getData() != null){
                                       intent.setData(originalIntent.getData());
                                    }
                                }
                                startActivity(intent);
                                mActivity.finish();
                            }
                        })).execute();
                    }
                }
                
                @Override
                public void onLoginError(int reasonId, String errorMessage) {

                	// After a cancel or pause the error is ignored entirely, so the button and
                	// preferences are left as they are.
                	if (!mCancelled) {
						mLoginButton.setEnabled(true);
						mProgress.dismiss();
						mProgress = null;

						SharedPreferences viewerPreferences = mActivity
								.getSharedPreferences("viewerPreferences",
										Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = viewerPreferences
								.edit();
						// A failed attempt keeps the typed number but removes any saved password.
						editor.putString("mobile_number", mobile);
						editor.remove("password");
						editor.commit();

						try {
							// The error text is parsed as JSON and its ErrorMessage field is
							// shown; text that is not valid JSON throws JSONException and the
							// generic error string is shown instead.
							JSONObject errorJSON = new JSONObject(errorMessage);
							Log.i(TAG, "login fail " + errorMessage);
							String message = errorJSON.optString("ErrorMessage");
							showError(message, mTxtError);
						} catch (JSONException e) {
							e.printStackTrace();
							showError(getResources().getString(R.string.error_generic), mTxtError);
						}

						// Cookie storage is cleared only when a failure is actually handled, not
						// when it is ignored.
						ReaderHttpClient.clearCookieStorage();
					}
                }
            });        
        }
    }

	/**
	 * Returns true only when the device is online, the number is exactly 10 characters and passes
	 * isValidPhoneNumber, and the password is non-empty. Otherwise it shows the first failing
	 * error, focuses that field and asks for the keyboard. Connectivity is re-queried only while
	 * mHasConnection is false. For example, a 9-character number fails the length test and shows
	 * error_mobile_invalid.
	 */
	private boolean checkInputFields() {
		boolean canProceed = false;
		if (!mHasConnection) {
			mHasConnection = JBDLReaderApplication.isOnline(getActivity());
			if (!mHasConnection) {
				showError(R.string.error_no_connection, mTxtError);
				return canProceed;
			}
		}
		
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (mTxtMobileNumber.getText().length() == 0) {
			showError(R.string.error_mobile, mTxtError);
			mTxtMobileNumber.requestFocus();
			imm.showSoftInput(mTxtMobileNumber, InputMethodManager.SHOW_IMPLICIT);
		} else if (mTxtMobileNumber.getText().length() != 10 || !isValidPhoneNumber(mTxtMobileNumber.getText().toString())) {
			showError(R.string.error_mobile_invalid, mTxtError);
			mTxtMobileNumber.requestFocus();
			imm.showSoftInput(mTxtMobileNumber, InputMethodManager.SHOW_IMPLICIT);
		} else if (mTxtPassword.getText().length() == 0) {
			showError(R.string.error_password, mTxtError);
			mTxtPassword.requestFocus();
			imm.showSoftInput(mTxtPassword, InputMethodManager.SHOW_IMPLICIT);
		} else {
			mInputMethManager.hideSoftInputFromWindow(mTxtPassword.getWindowToken(), 0);
			canProceed = true;
		}
		
		return canProceed;
	}
}
