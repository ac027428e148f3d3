/*
 * Lets a user finish a password reset by entering the code sent to their mobile, a new password
 * and its confirmation, then sends them to the server. onCreateView uses the "mobile" argument to
 * decide whether the mobile field is shown, and wires both the save button and the send/done/enter
 * key of the confirm field to savePassword. savePassword only proceeds when checkInputField
 * returns true; it then shows a blocking progress dialog and calls forgotPasswordStep2, whose
 * callback either pops the back stack past the reset flow or shows an error. One shared
 * TextWatcher clears the error text whenever the code or either password field changes.
 */
package au.com.solretro.dlreader.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import au.com.solretro.dlreader.JBDLReaderApplication;
import au.com.solretro.dlreader.R;
import au.com.solretro.dlreader.ReaderHttpApi;

import org.json.JSONObject;

public class LoginResetPasswordHavePinFragment extends LoginBaseFragment implements View.OnClickListener {

	private static final String TAG = "LoginResetPasswordHavePinFragment";

	// UI references
	private EditText mMobileEditText;
	private EditText mPinEditText;
	private EditText mPasswordEditText;
	private EditText mPasswordConfirmEditText;
	private InputMethodManager mInputMethManager;
    private Activity mActivity;
	/**
	 * Number handed in through the "mobile" argument; while it is non-empty the mobile field stays
	 * hidden and savePassword sends this value instead of the field's text.
	 */
	private String mMobile = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_password_reset_fragment, container, false);
		mMobileEditText = (EditText) view.findViewById(R.id.reset_mobile_number);
		mPinEditText = (EditText) view.findViewById(R.id.reset_pin);
        mPinEditText.requestFocus();

        Bundle arguments = this.getArguments();
        TextView infoText = (TextView) view.findViewById(R.id.reset_info_text);
        // When arguments exist they are expected to carry a "mobile" string, because equals is
        // called on the value straight away; an empty string falls back to the same visible-field
        // layout as having no arguments.
        if(arguments != null) {
            mMobile = this.getArguments().getString("mobile");
            if(!mMobile.equals("")) {
                mMobileEditText.setVisibility(View.GONE);
                infoText.setText("Please enter the 6-digit code sent to " + mMobile + " below.");
            } else {
                mMobileEditText.setVisibility(View.VISIBLE);
                infoText.setText(R.string.reset_info);
                mMobileEditText.requestFocus();
            }
        } else {
            mMobileEditText.setVisibility(View.VISIBLE);
            infoText.setText(R.string.reset_info);
            mMobileEditText.requestFocus();
        }
        TextView txtHeading = (TextView) view.findViewById(R.id.title);
        txtHeading.setText("Reset Password");
		// Error label that every showError and hideError call in this fragment targets; it is
		// assigned before the watcher and the save paths below can fire.
		mTxtError = (TextView) view.findViewById(R.id.reset_error);

		Button savePasswordButton = (Button) view.findViewById(R.id.reset_save_password_btn);
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/itc_avant_garde_gothic_demi_latin.ttf");
		savePasswordButton.setTypeface(font);
		savePasswordButton.setOnClickListener(this);
		mInputMethManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		mPasswordEditText = (EditText) view.findViewById(R.id.reset_password);
		mPasswordConfirmEditText = (EditText) view.findViewById(R.id.reset_confirm_password);
		showKeyboardAfterAnimationDelay();

        // Text listeners
        TextWatcher tWatcher = new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Any edit to the code or password fields removes the message left by the last
                // failed check, so it disappears as soon as the user starts correcting input.
                hideError(mTxtError);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        // The mobile field gets no watcher, so typing a number does not clear a shown error.
        mPinEditText.addTextChangedListener(tWatcher);
        mPasswordEditText.addTextChangedListener(tWatcher);
        mPasswordConfirmEditText.addTextChangedListener(tWatcher);

		mPasswordConfirmEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent key) {
				boolean handled = false;
				// && binds tighter than ||, so this reads SEND or DONE or (key down and Enter);
				// when the id matches, short-circuiting means key is never read, which matters
				// because editor actions raised by the soft keyboard can arrive with a null
				// KeyEvent.
				if (id == EditorInfo.IME_ACTION_SEND || id == EditorInfo.IME_ACTION_DONE || key.getAction() == KeyEvent.ACTION_DOWN && key.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

					mInputMethManager.hideSoftInputFromWindow(mPasswordConfirmEditText.getWindowToken(), 0);
					savePassword();
					// Returning true consumes the action, so the keyboard does not also apply its
					// default behaviour after savePassword has run.
					handled = true;
				}
				return handled;
			}
		});

		return view;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as the context passed to forgotPasswordStep2 in savePassword.
        mActivity = getActivity();
    }

    @Override
	public void onResume() {
        super.onResume();
        mMobileEditText.clearFocus();
        mPinEditText.clearFocus();
        mPasswordEditText.clearFocus();
        mPasswordConfirmEditText.clearFocus();
        // All four fields drop focus and focus then goes to the mobile field; when that field is
        // GONE it cannot take focus.
        mMobileEditText.requestFocus();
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
			// The save button is the only view given this listener.
			case(R.id.reset_save_password_btn):
				savePassword();
				break;
		}
	}

	/**
	 * Does nothing unless every check passes. The number from the arguments takes priority over
	 * the mobile field. The confirm field's text is sent as the password; validation has already
	 * made it equal to the first field. The dialog cannot be dismissed by the user, so both
	 * callbacks cancel it; a reply to a fragment already detached is dropped.
	 */
	private void savePassword() {
		if (checkInputField()) {

			mInputMethManager.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(), 0);

            String pinText = mPinEditText.getText().toString();
            String mobile;
            if(!mMobile.equals("")) {
                mobile = mMobile;
            } else {
                mobile = mMobileEditText.getText().toString();
            }
            String password = mPasswordConfirmEditText.getText().toString();

            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Changing password");
            progressDialog.setCancelable(false);
            progressDialog.show();

			// Argument order is activity, mobile, password, then code, which differs from the
			// order of the fields on screen.
			ReaderHttpApi.getInstance().forgotPasswordStep2(mActivity, mobile, password, pinText, new ReaderHttpApi.RequestCallback() {
				@Override
				public void onResponseReceived(JSONObject response) {
					if (!isAdded()) {
						return;
					}
					// Success is a "status" value equal to "1"; optString turns a numeric 1 into
					// "1" as well and returns "" when the key is missing, so a reply without
					// status counts as a failure.
					if(response.optString("status").equals("1")) {
                        Toast.makeText(getActivity(),"Password successfully changed.", Toast.LENGTH_SHORT).show();
                        // Pops every entry up to and including the one named
                        // "LoginResetPasswordFragment", returning the user to the screen that was
                        // shown before that entry was added.
                        getActivity().getSupportFragmentManager().popBackStack("LoginResetPasswordFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
					} else {
						showError("Error changing password.", mTxtError);
					}
                    progressDialog.cancel();
				}

				@Override
				public void onError(int errorCode, String errorMessage) {
					if (!isAdded()) {
						return;
					}
					// The server's errorMessage is not shown; the user always sees the generic
					// error string.
					showError(getResources().getString(R.string.error_generic), mTxtError);
                    progressDialog.cancel();
				}
			});
		}
	}

	/**
	 * Runs the checks in a fixed order and reports only the first failure, focusing the offending
	 * field and opening the keyboard on it; returns true only when every check passes. For
	 * example, a password of "abc" stops at the length check, and "abcdef" confirmed as "abcdeg"
	 * stops at the match check with focus on the first password field.
	 */
	private boolean checkInputField() {
		boolean isInputValid = false;

		// Once a connection has been seen, mHasConnection stays true and later calls skip the
		// online check.
		if (!mHasConnection) {
			mHasConnection = JBDLReaderApplication.isOnline(getActivity());
			if (!mHasConnection) {
				showError(R.string.error_no_connection, mTxtError);
				return isInputValid;
			}
		}

		// The mobile field is only required while it is visible, that is, when no number came in
		// through the arguments.
		if (mMobileEditText.getVisibility() == View.VISIBLE && mMobileEditText.getText().length() == 0) {
			showError(R.string.error_mobile, mTxtError);
			mMobileEditText.requestFocus();
			mInputMethManager.showSoftInput(mMobileEditText, InputMethodManager.SHOW_IMPLICIT);
		} else if (mPinEditText.getText().length() == 0) {
			showError(R.string.reset_code_error, mTxtError);
			mPinEditText.requestFocus();
			mInputMethManager.showSoftInput(mPinEditText, InputMethodManager.SHOW_IMPLICIT);
		} else if (mPasswordEditText.getText().length() == 0) {
			showError(R.string.error_password, mTxtError);
			mPasswordEditText.requestFocus();
			mInputMethManager.showSoftInput(mPasswordEditText, InputMethodManager.SHOW_IMPLICIT);
        } else if(mPasswordEditText.getText().toString().trim().length()==0){
            showError(R.string.error_change_password_spaces_error, mTxtError);
            mPasswordEditText.requestFocus();
            mInputMethManager.showSoftInput(mPasswordEditText, InputMethodManager.SHOW_IMPLICIT);
		}  else if (mPasswordEditText.getText().length() < 6) {
			showError(R.string.error_change_password_length_error, mTxtError);
			mPasswordEditText.requestFocus();
			mInputMethManager.showSoftInput(mPasswordEditText, InputMethodManager.SHOW_IMPLICIT);
		} else if (mPasswordConfirmEditText.getText().length() == 0) {
			showError(R.string.error_password_confirm, mTxtError);
			mPasswordConfirmEditText.requestFocus();
			mInputMethManager.showSoftInput(mPasswordConfirmEditText, InputMethodManager.SHOW_IMPLICIT);
		} else if (!mPasswordEditText.getText().toString().equals(mPasswordConfirmEditText.getText().toString())) {
			showError(R.string.error_password_match, mTxtError);
			mPasswordEditText.requestFocus();
			mInputMethManager.showSoftInput(mPasswordEditText, InputMethodManager.SHOW_IMPLICIT);
		} else {
			isInputValid = true;
		}

		return isInputValid;
	}
}
