/*
 * Runs the first login screen, offering a Facebook login button and a button that leads to the
 * own-account login fragment. The Facebook SDK's UiLifecycleHelper receives this fragment's
 * lifecycle and activity-result calls and reports session changes to onSessionStateChange. When a
 * session opens, the access token is stored and the Facebook email is checked. The token then goes
 * to ReaderHttpApi.socialLoginRegisterMerge, and the server status decides the next step: store
 * the user and open MainActivity, or show LoginMergeFragment or LoginEmailFoundFragment. Results
 * pass between fragments through the "viewerPreferences" file and setters on the LogInActivityV2
 * host.
 */
package au.com.solretro.dlreader.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import au.com.solretro.dlreader.JBDLReaderApplication;
import au.com.solretro.dlreader.MainActivity;
import au.com.solretro.dlreader.R;
import au.com.solretro.dlreader.ReaderHttpApi;
import au.com.solretro.dlreader.provider.DLReaderDataCommon;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class LoginMainFragment extends LoginBaseFragment implements View.OnClickListener{
	/**
	 * Facebook login button; onResume also adds a click listener to it, so it must be set before
	 * then.
	 */
	LoginButton mAuthButton;
	/**
	 * Host activity captured in onCreate; fragment callbacks run onCreate before onCreateView, so
	 * it is set by the time onCreateView loads the typeface from its assets.
	 */
	private Activity mActivity;
	
	private static final String TAG = "LoginMainFragment";
	
	private UiLifecycleHelper uiHelper;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.login_main_fragment, container, false);
		
		mAuthButton = (LoginButton) rootView.findViewById(R.id.authButton);
		mAuthButton.setBackgroundResource(R.drawable.button_facebook_nine_patch);
		mAuthButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		// getDimension returns pixels, and dividing by density turns that into a unit-free value
		// for setTextSize. For example, 24px at density 2.0 gives 12.
		int fontSize = (int)(this.getResources().getDimension(R.dimen.font_nine_patch_buttons)/this.getResources().getDisplayMetrics().density);
        mAuthButton.setTextSize(fontSize);
		// Binding the button to this fragment sends the login activity result to this fragment's
		// onActivityResult, which passes it to uiHelper.
		mAuthButton.setFragment(this);
        mAuthButton.setReadPermissions(JBDLReaderApplication.facebookPermissions);
        
        mTxtError = (TextView) rootView.findViewById(R.id.login_error);        
        
        Button btnLogin = (Button) rootView.findViewById(R.id.loginUsingNowAccount);
        Typeface customTypeFaceLight = Typeface.createFromAsset(mActivity.getAssets(), "fonts/itc_avant_garde_gothic_demi_latin.ttf");
        btnLogin.setTypeface(customTypeFaceLight);
        btnLogin.setOnClickListener(this);


        hideKeyboardAfterAnimationDelay(rootView);
        
        return rootView;
    }
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // The helper takes the session callback below, so session state changes arrive in
        // onSessionStateChange.
        uiHelper = new UiLifecycleHelper(mActivity, callback);
        uiHelper.onCreate(savedInstanceState);

        
        // Any active session is closed and its token cleared each time this fragment is created,
        // so the user has to log in to Facebook again.
        Session session = Session.getActiveSession();
        if (session != null) {
       	 session.closeAndClearTokenInformation();
		}
		

    }
	
	/**
	 * Passes every session state change reported by the SDK to onSessionStateChange.
	 */
	private final Session.StatusCallback callback = new Session.StatusCallback() {
	        public void call(Session session, SessionState state, Exception exception) {
	            onSessionStateChange(session, state, exception);
	        }
	    };

	@Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();
        
        // clear the token every time the user clicks the Facebook button
        
        mAuthButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// Only an opened session is closed; a null or already closed session is left
	        	// alone.
	        	Session currentSession = Session.getActiveSession();
	      	    if (currentSession != null && currentSession.isOpened()) {
	      	      currentSession.closeAndClearTokenInformation();
	      	    }
	        }
		});
	}
	
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this call, the result of the Facebook login screen would never reach the session
        // and the callback would not fire.
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

	

	
	
	
	/**
	 * Handles a Facebook session that has just opened. A closed state is only logged. Each path
	 * below cancels the progress dialog when it ends, because the dialog cannot be cancelled by
	 * the user. The flow has three asynchronous stages: permission revoke or profile request, then
	 * the server call, then LoginTask.
	 */
	private void onSessionStateChange(final Session session, SessionState state, Exception exception) {
	    if (state.isOpened()) {
            Log.i(TAG, "Logged in...");
            
            final String accessToken = session.getAccessToken();
            Log.i(TAG, "Access token received");
            
            // store facebook access token
            SharedPreferences prefs = mActivity.getSharedPreferences("viewerPreferences",Context.MODE_PRIVATE);
            // LoginMergeFragment reads this stored token later when it registers the account.
            prefs.edit().putString("facebook_access_token", accessToken).commit();
            
            // update ui
            final ProgressDialog progressDialog = new ProgressDialog(mActivity);
            progressDialog.setMessage("Connecting with Facebook...");
            // The dialog is final so the nested callbacks can cancel it.
            progressDialog.setCancelable(false);
            progressDialog.show();
            
            List<String> declinedPermissionList = session.getDeclinedPermissions();
            boolean didDecline = false;
            for (String declinedPermission:declinedPermissionList)
            {
            	// The check ignores case, so "Email" and "EMAIL" also count as declined.
            	if (declinedPermission.toLowerCase().equals("email"))
                {
                	didDecline = true;
                	break;
                }
            }
            
            // A declined email permission ends the login. DELETE on /me/permissions/ revokes the
            // app's permissions, then the alert is shown and the session closed. The return stops
            // the profile request from running.
            if (didDecline)
            {
            	// user did not grant the permission to access his/her email.  Revoke
              Request request = new Request(session,"/me/permissions/", null, HttpMethod.DELETE,new Request.Callback() 
                  {
                      @Override
                      public void onCompleted(Response response) 
                      {
                      	// explain why the email address is needed
                    	JBDLReaderApplication.showStandardOneButtonAlertDialog(getActivity(), 
                    			"Email Required", 
                    			getResources().getString(R.string.error_facebook_login_email_permission_required), "OK", null);
                    	
                      	// good bye
                      	session.closeAndClearTokenInformation();
                      	progressDialog.cancel();

                      }
                  });
                  request.executeAsync();
                  return;
            }
            else
            {
            	// Request user data and show the results
                Request.newMeRequest(session, new Request.GraphUserCallback() 
                {

                @Override
                public void onCompleted(GraphUser user, Response response) 
                {
                    // A null user means the profile request failed, and the generic Facebook login
                    // error is shown.
                    if (user != null) 
                    {
                        Log.i(TAG,user.toString());

                        // Also pushes name, id and email to the host activity, which the merge
                        // fragments read afterwards.
                        boolean doesHaveEmail = buildUserInfoDisplay(user);
                        if (doesHaveEmail)
                        {
                        	// have the email;  that's the important info !!
                        	
                        	//pass this into the server with the token
                        	ReaderHttpApi.getInstance().socialLoginRegisterMerge(mActivity, accessToken, new ReaderHttpApi.RequestCallback() {

								@Override
								public void onResponseReceived(JSONObject results) {
									try{
										// optString returns an empty string for a missing status,
										// so it matches no status and falls through to the error
										// branch.
										String statusValue = results.optString("status");
										results.optString("tstatus");
										
										if (statusValue.equals(ReaderHttpApi.SocialLoginStatus.LoginSuccess.getStringIndex()))
										{
											
											// getJSONObject throws if userDetails is missing, and
											// the catch below then shows the login error.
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
		                                	// When the stored previous user id differs from the
		                                	// returned one, purchased and book rows and the
		                                	// most-recent-book entry are removed so the old
		                                	// account's library does not show. With no stored id,
		                                	// nothing is deleted.
		                                	if ((previousUserId != null) && (!previousUserId.equals(UserID)))
		                                	{
		                                		// user id changed.  let's clear up the database and shared preferences file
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
                                    		editor.putString("profile_image_url", ProfilePic);
                                    		editor.putString("email", Email);
                                    		editor.putString("user_id", UserID);

							                // Login time is stored as milliseconds since the
							                // epoch.
							                editor.putLong("last_login", calendar.getTimeInMillis());
							                editor.commit();      
							                
							                //login successful!

							                new ReaderHttpApi.LoginTask(mActivity, new ReaderHttpApi.LoginTaskListener() {
								                public void onLoginFinished()
								                {
								                	progressDialog.cancel();

								                	// open the main activity and exit this LogInActivityV2
	                                                Intent intent = new Intent(mActivity,MainActivity.class);
	                                                // REORDER_TO_FRONT brings an existing MainActivity
	                                                // forward instead of stacking a second one.
	                                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	                                                Intent currentIntent = getActivity().getIntent();
	                                                
	                                                // Setup the data
	                                                if (currentIntent != null)
	                                                {	                                        			
	                                        			if (currentIntent.getAction() != null)
	                                        				intent.setAction(currentIntent.getAction());
	                                        			if (currentIntent.getData() != null)
	                                        				intent.setData(currentIntent.getData());
	                                                }
	                                                startActivity(intent);
	                                                // The login activity is finished so Back does not
	                                                // return to it.
	                                                mActivity.finish();								                	
								                }
								                }).execute();

	        	                            	
										}
										else
										{
											// user email merge in to existing account or register new facebook account
											
											Fragment fragmentForMerge = null;
											// DoRegister leads to the register-or-connect choice
											// and DoMerge to the email-found screen. Any other
											// status shows the generic error.
											if (statusValue.equals(ReaderHttpApi.SocialLoginStatus.DoRegister.getStringIndex()))
											{
												fragmentForMerge = new LoginMergeFragment();
											}
											if (statusValue.equals(ReaderHttpApi.SocialLoginStatus.DoMerge.getStringIndex()))
											{
												fragmentForMerge = new LoginEmailFoundFragment();
											}
											
											if (fragmentForMerge != null)
												replaceFragment(fragmentForMerge, true);
											else
												showError(getResources().getString(R.string.error_facebook_login), mTxtError);
											
											progressDialog.cancel();
										}
										
									}catch(Exception e){
										e.printStackTrace();
		                            	// show error
										showError(getResources().getString(R.string.error_facebook_login), mTxtError);
										progressDialog.cancel();
									}					
								}
								@Override
								public void onError(int errorCode, String errorMessage) {
									// Server errors show the generic message followed by the
									// server's text.
									Log.i(TAG, "errorMessage = "+errorMessage);
									progressDialog.cancel();
									showError(getResources().getString(R.string.error_facebook_login)+". Error : "+errorMessage, mTxtError);
								}                        		
                        	});
                        }
                        else
                        {
                        	JBDLReaderApplication.showStandardOneButtonAlertDialog(mActivity, "Email Required", 
                        			getResources().getString(R.string.error_facebook_login_email_required), "OK", null);
                        	
                        	// good bye
                        	session.closeAndClearTokenInformation();
                        	progressDialog.cancel();

                        	
                        }
                        
                    }
                    else
                    {
                    	showError(getResources().getString(R.string.error_facebook_login), mTxtError);
                    	progressDialog.cancel();
                    }
                }
                }).executeAsync();
            }
        }
        else if (state.isClosed()) 
        {
        	Log.i(TAG, "Logged out...");
        }
		}
	
	/**
	 * Returns true only when the Graph user has an email. Name, id and email are passed to the
	 * host, so the host must be a LogInActivityV2 or the casts throw. The email is also written as
	 * facebook_email, null included. The userInfo text is built but not returned.
	 */
	private boolean buildUserInfoDisplay(GraphUser user) {
    	boolean doesHaveEmail = false;
        StringBuilder userInfo = new StringBuilder("");
        userInfo.append(String.format("Name: %s\n\n", 
        		user.getName()));
        ((LogInActivityV2)mActivity).setUsername(user.getName());
        
        userInfo.append(String.format("id: %s\n\n", 
        		user.getId()));
        ((LogInActivityV2)mActivity).setProfileID(user.getId());
       

        String profileEmail = (String)user.asMap().get("email");
        SharedPreferences prefs = mActivity.getSharedPreferences("viewerPreferences",Context.MODE_PRIVATE);
        prefs.edit().putString("facebook_email", profileEmail).commit();

        if (profileEmail != null)
        {
            userInfo.append(String.format("email: %s\n\n", 
            		profileEmail));
        }
        ((LogInActivityV2)mActivity).setProfileEmail(profileEmail);
        
        if (profileEmail != null)
        	doesHaveEmail = true;
        
        return doesHaveEmail;
	}


	@Override
	public void onClick(View v) {
		// Only the own-account login button is handled here; the Facebook button is wired
		// separately.
		switch (v.getId()) {
		case R.id.loginUsingNowAccount:
			loginUsingNowAccount();
			break;
		default:
			break;
		}
	}
	
    private void loginUsingNowAccount(){
    	replaceFragment(new LoginNowAccountFragment(), true);
    }

}
