/*
 * Shown after Facebook login when the server answers DoRegister, with the Facebook name and email
 * taken from the LogInActivityV2 host. The user either links an existing account, by opening
 * LoginNowAccountFragment with "isMerge" set, or registers a new one through startFreeTrial.
 * Registration is allowed only while the terms checkbox is ticked. It sends the Facebook token
 * that LoginMainFragment saved in "viewerPreferences" to ReaderHttpApi.socialRegister. On success
 * it stores the user the same way LoginMainFragment does, runs LoginTask, then shows
 * LoginStartReadingFragment.
 */
package au.com.solretro.dlreader.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import au.com.solretro.dlreader.R;
import au.com.solretro.dlreader.ReaderHttpApi;
import au.com.solretro.dlreader.provider.DLReaderDataCommon;
import au.com.solretro.dlreader.views.CircleImageView;

import java.util.Calendar;

import org.json.JSONObject;

public class LoginMergeFragment extends LoginBaseFragment implements View.OnClickListener{
	
	private static final String TAG = "LoginMergeFragment";
	
	private Button mFreeTrialBtn;
	private CheckBox mTermsCheckbox;
	
	/**
	 * Set in onCreate, which runs before onCreateView reads the typeface and casts the host to
	 * LogInActivityV2.
	 */
	private Activity mActivity;

    private CircleImageView mProfilePictureView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.login_facebook_merge_fragment, container, false);

		TextView customTextViewHeader = (TextView) rootView.findViewById(R.id.title);
		customTextViewHeader.setText("Connect Accounts");
		
        mTxtError = (TextView) rootView.findViewById(R.id.merge_error);
		
		TextView mergeAccountButton = (TextView) rootView.findViewById(R.id.mergeAccountButton);
        Typeface customTypeFaceLight = Typeface.createFromAsset(mActivity.getAssets(), "fonts/itc_avant_garde_gothic_demi_latin.ttf");
		mergeAccountButton.setTypeface(customTypeFaceLight);
        mergeAccountButton.setOnClickListener(this);

		mFreeTrialBtn = (Button) rootView.findViewById(R.id.startFreeTrialButton);
		mFreeTrialBtn.setTypeface(customTypeFaceLight);
		mFreeTrialBtn.setOnClickListener(this);

		rootView.findViewById(R.id.terms_and_conditions).setOnClickListener(this);

        TextView userNameTextView = (TextView) rootView.findViewById(R.id.facebook_name);
        // Values set on the host by LoginMainFragment.buildUserInfoDisplay during the Facebook
        // login.
        userNameTextView.setText(((LogInActivityV2)mActivity).getUsername());

        TextView emailTextView = (TextView) rootView.findViewById(R.id.free_trial);
        emailTextView.setText(((LogInActivityV2)mActivity).getEmail());

        mProfilePictureView = (CircleImageView) rootView.findViewById(R.id.profile_img);
        setCircleProfileImage(mProfilePictureView);
		
		mTermsCheckbox = (CheckBox) rootView.findViewById(R.id.agree_terms_checkbox);
		// Each toggle updates the register button's opacity; the call after this applies the
		// initial state.
		mTermsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				refreshFreeTrialButton();
			}
		});
		
		refreshFreeTrialButton();

        
        return rootView;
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
		case R.id.startFreeTrialButton:
			startFreeTrial();
			break;
			
		case R.id.mergeAccountButton:
			mergeAccount();
			break;
			
		case R.id.terms_and_conditions :
			termsAndConditions();
			break;

		default:
			break;
		}
	}

	private void termsAndConditions() {
		replaceFragment(new LoginTermsConditionFragment(), true);
	}

	private void mergeAccount() {
		Bundle mergeBundle = new Bundle();
    	// The flag tells LoginNowAccountFragment it is linking to an existing account rather than
    	// doing a plain login.
    	mergeBundle.putBoolean("isMerge", true);
    	
    	Fragment nowAccountFragment = new LoginNowAccountFragment();
    	nowAccountFragment.setArguments(mergeBundle);
    	
    	replaceFragment(nowAccountFragment, true);
	}

	private void startFreeTrial() {
		// The register button stays clickable when the terms are not accepted. Clicking it then
		// only shakes the checkbox and sends nothing.
		if(!mTermsCheckbox.isChecked()){
			Animation shake = AnimationUtils.loadAnimation(mActivity, R.anim.wobble);
			shake.reset();
			mTermsCheckbox.startAnimation(shake);
		}else{
			final ProgressDialog progressDialog = new ProgressDialog(mActivity);
            progressDialog.setMessage("Registering...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // get the access token stored during facebook login
		    SharedPreferences prefs = mActivity.getSharedPreferences("viewerPreferences",Context.MODE_PRIVATE);
			// Token saved by LoginMainFragment when the Facebook session opened.
			String accesstoken = prefs.getString("facebook_access_token", "");
			// pass this into the server with the token
			ReaderHttpApi.getInstance().socialRegister(mActivity, accesstoken, new ReaderHttpApi.RequestCallback() {

				@Override
				public void onResponseReceived(JSONObject results) {
					try{
						String statusValue = results.optString("status");
						results.optString("tstatus");
						
						// Three statuses count as success: plain success, success with the image
						// updated, and success with the image update failed. Any other status
						// shows the registration error.
						if ((statusValue.equals(ReaderHttpApi.SocialLoginStatus.LoginSuccess.getStringIndex()))
								|| (statusValue.equals(ReaderHttpApi.SocialLoginStatus.LoginSuceessUpdateImage.getStringIndex()))
								|| (statusValue.equals(ReaderHttpApi.SocialLoginStatus.LoginSuceessUpdateImageFailed.getStringIndex())))
						{
							// A missing userDetails object throws, and the catch shows the
							// registration error.
							JSONObject userDetails = results.getJSONObject("userDetails");
							String UserID = userDetails.optString("UserID");
							String FirstName = userDetails.optString("FirstName");
							String ProfilePic = userDetails.optString("ProfilePic");
							String Email = userDetails.optString("Email");
							
							 // record login time and save util use id n login email
			                Calendar calendar      = Calendar.getInstance();
			                
			                // check if this is a different user from previous user
							SharedPreferences prefs = mActivity.getSharedPreferences("viewerPreferences",Context.MODE_PRIVATE);
                        	String previousUserId = prefs.getString("previous_user_id",null);
                        	// If the server's user differs from the stored previous user, local
                        	// purchased and book data and the most-recent-book entry are cleared,
                        	// as in LoginMainFragment.
                        	if ((previousUserId != null) && (!previousUserId.equals(UserID)))
                        	{
                        		getActivity().getContentResolver().delete(DLReaderDataCommon.Purchased.CONTENT_URI,null,null);
                                getActivity().getContentResolver().delete(DLReaderDataCommon.Books.CONTENT_URI,null,null);

                                SharedPreferences bookPrefs = getActivity().getSharedPreferences("bookPreferences",Context.MODE_PRIVATE);
                        	    SharedPreferences.Editor editorBookPrefs = bookPrefs.edit();
                                editorBookPrefs.remove("bookPreferences_most_recent");
                                editorBookPrefs.commit();
                        	}
                        	
                        	
			                // update preferences
			                SharedPreferences.Editor editor  = prefs.edit();  
			                editor.putString("mobile_number", Email);
			                editor.putBoolean("is_social_login", true);
			                
                        	editor.putString("user_name", FirstName);
                        	editor.putString("email", Email);
                        	editor.putString("user_id", UserID);
                        	editor.putString("profile_image_url", ProfilePic);
                        	
			                // Stores the login time in epoch milliseconds, then commits before
			                // LoginTask starts.
			                editor.putLong("last_login", calendar.getTimeInMillis());
			                editor.commit();      
			                
			                //login successful!

			                new ReaderHttpApi.LoginTask(mActivity, new ReaderHttpApi.LoginTaskListener() {
				                public void onLoginFinished()
				                {
				                	progressDialog.cancel();

                                	LoginStartReadingFragment loginStartReadingFragment = new LoginStartReadingFragment();
            	    			    replaceFragment(loginStartReadingFragment, true);
				                }
				                }).execute();
						}
						else
						{
                        	// show error
							showError(getResources().getString(R.string.facebook_registration_fail), mTxtError);
						}
						
					}catch(Exception e){
						e.printStackTrace();
                    	// show error
						showError(getResources().getString(R.string.facebook_registration_fail), mTxtError);
					}finally{
						// The finally block cancels the dialog whichever branch ran.
						progressDialog.cancel();
					}

				}
				@Override
				public void onError(int errorCode, String errorMessage) {
					// The server's error text is appended after a space.
					showError(getResources().getString(R.string.facebook_registration_fail)+ " "+errorMessage, mTxtError);
					progressDialog.cancel();
				}                        		
			});
		}
	}
	
	/**
	 * Shows the button at full opacity when the terms are accepted and half opacity otherwise.
	 * From API 11 the whole view uses setAlpha (1.0 or 0.5). Older versions only have background
	 * drawable alpha on a 0–255 scale, where 125 is about half.
	 */
	@SuppressLint("NewApi")
	private void refreshFreeTrialButton(){
		if(mTermsCheckbox.isChecked()){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mFreeTrialBtn.setAlpha(1.0f);
			} else {
				mFreeTrialBtn.getBackground().setAlpha(255);  
			}
		}else{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mFreeTrialBtn.setAlpha(0.5f);
			} else {
				mFreeTrialBtn.getBackground().setAlpha(125);  
			}
		}
	}

}
