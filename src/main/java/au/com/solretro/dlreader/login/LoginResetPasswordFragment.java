/*
 * Collects a mobile number to request a password-reset PIN by SMS, or lets the user go straight to
 * PIN entry. The send button and the keyboard's send, done or Enter action both run sendSMS, which
 * validates through checkInputField, shows a blocking dialog and calls forgotPasswordStep1. A
 * status of "1" opens LoginResetPasswordHavePinFragment with the number under the key "mobile";
 * any other status, or a request error, shows the send-PIN error. The already-have-PIN link opens
 * the same fragment with no arguments.
 */
package au.com.solretro.dlreader.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import au.com.solretro.dlreader.JBDLReaderApplication;
import au.com.solretro.dlreader.R;
import au.com.solretro.dlreader.ReaderHttpApi;
import au.com.solretro.dlreader.ReaderHttpApi.RequestCallback;

import org.json.JSONObject;

public class LoginResetPasswordFragment extends LoginBaseFragment implements OnClickListener {
	
	private static final String TAG = "LoginResetPasswordFragment";

	private EditText mMobileNumberEditText;
	private InputMethodManager mInputMethManager;
	/**
	 * Captured in onCreate and passed to forgotPasswordStep1.
	 */
	private Activity mActivity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_password_forgot_fragment, container, false);
		
		TextView titleText = (TextView) view.findViewById(R.id.title);
		titleText.setText("Reset Password");
		
		// The inherited error label that showError and hideError act on here.
		mTxtError = (TextView) view.findViewById(R.id.send_sms_error);
		Button sendSMSButton = (Button) view.findViewById(R.id.send_sms_btn);
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/itc_avant_garde_gothic_demi_latin.ttf");
		sendSMSButton.setTypeface(font);
		sendSMSButton.setOnClickListener(this);
		view.findViewById(R.id.already_have_pin).setOnClickListener(this);
		
		mInputMethManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		mMobileNumberEditText = (EditText) view.findViewById(R.id.send_sms_number);
		mMobileNumberEditText.requestFocus();
		showKeyboardAfterAnimationDelay();
		mMobileNumberEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit to the number clears a shown error.
				hideError(mTxtError);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		mMobileNumberEditText.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	boolean handled = false;
                // Because && binds tighter than ||, this matches IME SEND or DONE, or a hardware
                // Enter key-down only, so one Enter press sends once.
                if (actionId == EditorInfo.IME_ACTION_SEND
                		|| actionId == EditorInfo.IME_ACTION_DONE
                		|| event != null
                		&& event.getAction() == KeyEvent.ACTION_DOWN
                		&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    mInputMethManager.hideSoftInputFromWindow(mMobileNumberEditText.getWindowToken(), 0);
                    sendSMS();
                    handled = true;
                }
            	// Returning true consumes the action so the IME does not also handle it.
            	return handled;
            }
        });
		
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
		mMobileNumberEditText.clearFocus();
		// Clearing and re-requesting focus puts the cursor back in the number field on every
		// resume.
		mMobileNumberEditText.requestFocus();
	}

	/**
	 * This override and the pause, destroy and save-state overrides below only delegate to the
	 * superclass.
	 */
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
		switch(v.getId()) {
		case R.id.send_sms_btn:
			sendSMS();
			break;
		case R.id.already_have_pin:
		    alreadyHavePin();
			break;
		}
	}
	
	private void sendSMS() {
		
		if (checkInputField()) {
			mInputMethManager.hideSoftInputFromWindow(mMobileNumberEditText.getWindowToken(), 0);
			// Not cancelable, so the user cannot start a second request while one is pending; only
			// the callbacks close it.
			final ProgressDialog progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("Sending SMS...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			final String mobileNumber = mMobileNumberEditText.getText().toString();
			ReaderHttpApi.getInstance().forgotPasswordStep1(mActivity, mobileNumber, new RequestCallback() {
                
                @Override
                public void onResponseReceived(JSONObject response) {
                    // Once the fragment is detached, getResources and replaceFragment cannot be
                    // used, so a late response is dropped here.
                    if (!isAdded()) {
                        return;
                    }
                    String status = response.optString("status");
                    // Cancelled before branching so that the dialog closes on both the success and
                    // the failure outcome.
                    progressDialog.cancel();
                    if (status.equals("1")) {
                        // The validated number is handed on under the key "mobile"; alreadyHavePin
                        // opens the same fragment with no arguments.
                        Bundle data = new Bundle();
                        data.putString("mobile", mobileNumber);
                        Fragment fragment = new LoginResetPasswordHavePinFragment();
                        fragment.setArguments(data);
                        replaceFragment(fragment, true, LoginResetPasswordHavePinFragment.class.getSimpleName());
                    } else {
                    	showError(getResources().getString(R.string.error_change_password_send_pin), mTxtError);
                    }
                }
                
                @Override
                public void onError(int reasonId, String errorMessage) {
                    // Same detachment guard as onResponseReceived, applied before any view or
                    // resource access.
                    if (!isAdded()) {
                        return;
                    }
                	showError(getResources().getString(R.string.error_change_password_send_pin), mTxtError);
                	progressDialog.cancel();
                }
            });
		}
	}
	
	private void alreadyHavePin() {
		replaceFragment(new LoginResetPasswordHavePinFragment(), true, "ResetHavePinFragment");
	}
	
	/**
	 * Returns true only when the device is online and the number is exactly 10 characters that
	 * pass isValidPhoneNumber. Otherwise it shows the first failing error, refocuses the field and
	 * requests the keyboard. For example, an empty field shows error_mobile, while an 11-character
	 * number shows error_mobile_invalid.
	 */
	private boolean checkInputField() {
		boolean canProceed = false;
		if (!mHasConnection) {
			mHasConnection = JBDLReaderApplication.isOnline(getActivity());
			if (!mHasConnection) {
				showError(R.string.error_no_connection, mTxtError);
				return canProceed;
			}
		}
		
		if (mMobileNumberEditText.getText().length() == 0) {
			showError(R.string.error_mobile, mTxtError);
			mMobileNumberEditText.requestFocus();
			mInputMethManager.showSoftInput(mMobileNumberEditText, InputMethodManager.SHOW_IMPLICIT);
		} else if (mMobileNumberEditText.getText().length() != 10 || !isValidPhoneNumber(mMobileNumberEditText.getText().toString())) {
			showError(R.string.error_mobile_invalid, mTxtError);
			mMobileNumberEditText.requestFocus();
			mInputMethManager.showSoftInput(mMobileNumberEditText, InputMethodManager.SHOW_IMPLICIT);
		} else {
			canProceed = true;
		}
		
		return canProceed;
	}
}
