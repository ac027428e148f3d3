/*
 * Shared base for the login screens. It caches the host activity and input method service in
 * onCreate, refreshes the online flag on every resume, and gives subclasses helpers for sliding
 * fragment swaps, delayed keyboard show and hide, phone number checks, loading the profile picture
 * and an animated error line. Every delayed action goes through the one handler, and onPause
 * clears that handler's queue, so pending keyboard toggles and error auto-hides are dropped when
 * the screen leaves the foreground.
 */
package au.com.solretro.dlreader.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import au.com.solretro.dlreader.JBDLReaderApplication;
import au.com.solretro.dlreader.R;
import au.com.solretro.dlreader.views.CircleImageView;

import com.loopj.android.image.WebImage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginBaseFragment extends Fragment {

	/**
	 * Set in onCreate, so the helpers that use it must not run before that.
	 */
	protected Activity mActivity;
	/**
	 * Left unset here; subclasses assign it from their own layout and pass it to showError.
	 */
	protected TextView mTxtError;
	protected InputMethodManager mInputMethManager;
	/**
	 * Created with the fragment, so it posts to the thread that built the fragment; all delayed
	 * work goes through it so onPause can cancel everything in one call.
	 */
	protected final Handler handler = new Handler();
	protected boolean mHasConnection;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = getActivity();
		mInputMethManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		
	}

	@Override
	public void onResume() {
		// Checked before super.onResume so the flag is fresh each time the screen returns; it is
		// not updated while the fragment stays resumed.
		mHasConnection = JBDLReaderApplication.isOnline(getActivity());
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		

		// stop delayed operations
		handler.removeCallbacksAndMessages(null);
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	}

	/*
	 * replace Fragment
	 */
	protected void replaceFragment(Fragment fragment, boolean addToBackStack) {
		// Both short forms target R.id.login_fragment and never put a tag on the new fragment
		// itself.
		replaceFragment(fragment, R.id.login_fragment, addToBackStack, null, null);
	}

	protected void replaceFragment(Fragment fragment, boolean addToBackStack, String fragmentTag) {
		replaceFragment(fragment, R.id.login_fragment, addToBackStack, fragmentTag, null);
	}

	protected void replaceFragment(Fragment fragment, int fragmentResourceToReplace, boolean addToBackStack, String fragmentTag, String replaceTag) {
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		// The first pair animates the forward swap and the second pair plays when the back stack
		// pops it.
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		if (replaceTag != null) {
			ft.replace(fragmentResourceToReplace, fragment, replaceTag);
		} else {
			ft.replace(fragmentResourceToReplace, fragment);
		}
		// fragmentTag names the back stack entry only; replaceTag is the tag a later lookup of the
		// fragment would use.
		if (addToBackStack) {
			ft.addToBackStack(fragmentTag);
		}
		// Commits even if the activity has already saved its state, as can happen when this runs
		// from a network callback; such a swap may be lost if the activity is restored.
		ft.commitAllowingStateLoss();
	}

	/*
	 * Show Keyboard
	 */
	protected void showKeyboard() {
		// toggleSoftInput flips the current state, so calling this while the keyboard is already
		// up can hide it.
		mInputMethManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	protected void showKeyboardAfterAnimationDelay() {
		// Waits fragment_animation_duration milliseconds so the toggle happens after the slide-in
		// finishes; onPause cancels it if the screen leaves first.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mInputMethManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		}, getResources().getInteger(R.integer.fragment_animation_duration));
	}

	/*
	 * hide Keyboard
	 */
	protected void hideKeyboard(final View view) {
		mInputMethManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	protected void hideKeyboardAfterAnimationDelay(final View view) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mInputMethManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}, getResources().getInteger(R.integer.fragment_animation_duration));
	}

	

	/*
	 * phone number validation
	 */
	protected boolean isValidPhoneNumber(CharSequence target) {
		boolean valid = false;
		if (target != null && !TextUtils.isEmpty(target)) {
			// Optional +country code, optional bracketed area code, then at least four characters
			// that start and end with a digit, with digits, dashes, spaces or dots between; for
			// example "+61 (02) 1234-5678" matches, while "123" fails because the last group needs
			// four characters.
			Pattern p = Pattern.compile("(\\+[0-9]+[\\- \\.]*)?" + "(\\([0-9]+\\)[\\- \\.]*)?" + "([0-9][0-9\\- \\.][0-9\\- \\.]+[0-9])");

			Matcher m = p.matcher(target);

			valid = m.matches();
		}
		return valid;

	}

	

	/*
	 * set current user's profile image
	 */
	protected void setCircleProfileImage(final CircleImageView profilePictureView) {
		// The host must be LogInActivityV2 or this cast throws; the profile ID it returns is
		// placed into a public picture URL.
		String profilePictureURL = "http://graph.facebook.com/" + ((LogInActivityV2) getActivity()).getProfileID() + "/picture?type=large";
		final WebImage webImage = new WebImage(profilePictureURL);
		// The bitmap is fetched on a new thread to keep network work off the UI thread, then set
		// on the UI thread because views may only be touched there.
		new Thread() {
			@Override
			public void run() {
				final Bitmap bitmap = webImage.getBitmap(mActivity);
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						profilePictureView.setImageBitmap(bitmap);

					}
				});
			}
		}.start();
	}

	
	/*
	 * shared error view
	 */
	protected void hideError(final TextView errorTextView) {
		// Skips when the line is already invisible, so repeated hides don't replay the slide.
		if (errorTextView != null && View.INVISIBLE != errorTextView.getVisibility()) {
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					errorTextView.clearAnimation();
				}
			});
			errorTextView.startAnimation(animation);
			// Visibility is set right after the animation starts; the listener clears the
			// animation once it ends.
			errorTextView.setVisibility(View.INVISIBLE);
		}
	}

	protected void showError(String errorMessage, final TextView errorTextView) {
		// Only acts when the line is not visible, so a second error while one is showing is
		// ignored until the first one hides.
		if (errorTextView != null && View.VISIBLE != errorTextView.getVisibility()) {
			errorTextView.setText(errorMessage);
			errorTextView.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_from_up);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					errorTextView.clearAnimation();
				}
			});
			errorTextView.startAnimation(animation);

			// Hides the message automatically after 3500 ms through the shared handler.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideError(errorTextView);
				}
			}, 3500);
		}
	}

	protected void showError(int errorMessageID, final TextView errorTextView) {
		showError(getString(errorMessageID), errorTextView);
	}

}
