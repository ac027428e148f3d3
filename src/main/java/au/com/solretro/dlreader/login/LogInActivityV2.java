/*
 * Hosts the login flow. On first creation it adds a LoginMainFragment that receives the launching
 * Intent's extras. It keeps a static handle to the live instance, reachable through getInstance,
 * on which the user's name, profile ID and email are stored. Behind the fragment it fills a grid
 * of square tiles with every drawable whose resource name starts with bg_. A CountDownTimer
 * ticking every 30 ms then slides all tiles one pixel left and moves any that leave the screen to
 * the right end, for an endless scroll. The tile size is derived from the screen in onCreate and
 * must be set before setBackgroundAlbumImages runs.
 */
package au.com.solretro.dlreader.login;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import au.com.solretro.dlreader.AndroidUtils;
import au.com.solretro.dlreader.R;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.AppEventsLogger;
import com.loopj.android.image.WebImage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class LogInActivityV2 extends SherlockFragmentActivity {
	private static final String TAG = "JBNOW:LogInActivityV2";
	
	/**
	 * Set in onCreate and cleared in onDestroy, so it holds the live instance.
	 */
	private static LogInActivityV2 mInstance;
	private String mUserFacebookName = "";
	private String mProfileID = "";
	private String mEmail = "";
	
	private List<ImageView> imageViews;
	private int mAlbumWidth;
	private int mScreenWidth;
	private int mScreenHeight;
	
	List<Integer> mBackgroundImages;
	
	private CountDownTimer mAnimationTimer; // this will be used to cause the movement of album art
	/**
	 * This is the tick interval in milliseconds, so the tiles move about 33 pixels per second.
	 */
	private final long refreshDuration = 30; // every 'n' milliseconds ticker will run
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    mInstance = this;
	    setContentView(R.layout.login_activity_v2);
	    
	    imageViews = new ArrayList<ImageView>();
	    
	    Display display = getWindowManager().getDefaultDisplay();
		// getSize exists from API 13; older releases use the deprecated width and height getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			mScreenWidth = size.x;
			mScreenHeight = size.y;
		} else {
			mScreenWidth = display.getWidth();
			mScreenHeight = display.getHeight();
		}
		
		//assign album-width to be (minimum of W, H) / 3.25
		mAlbumWidth = (int) ((mScreenWidth < mScreenHeight ? mScreenWidth : mScreenHeight) / 3.25f);
		
		// Integer.MAX_VALUE milliseconds is about 24.8 days; onFinish restarts the timer so the
		// scroll does not stop.
		mAnimationTimer = new CountDownTimer(Integer.MAX_VALUE, refreshDuration) {

			@Override
			public void onFinish() {
				// count-down finished. so start again
				start();
			}

			@Override
			@SuppressLint("NewApi")
			public void onTick(long millisUntilFinished) {
				// please note that use of two for-loops here is necessary for
				// proper working of this stunt
				int maxLeft = 0;
				// Both maxima must come from positions before any tile is moved or wrapped in this
				// tick; otherwise a tile wrapped earlier in the loop would become the new right
				// edge.
				int maxRight = 0;

				// populate the extreme views
				for (ImageView image : imageViews) {
					if (image.getLeft() > maxLeft)
						maxLeft = image.getLeft();
					if (image.getRight() > maxRight)
						maxRight = image.getRight();
				}

				for (ImageView image : imageViews) {

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						image.setLeft(image.getLeft() - 1);
						image.setRight(image.getRight() - 1);

						// A tile whose right edge reaches 0 is fully off-screen, so it is placed
						// starting at the furthest right edge found in the first loop, keeping the
						// row continuous.
						if (image.getRight() <= 0) {
							// this is where the trick plays.
							image.setLeft(maxRight);
							image.setRight(maxRight + mAlbumWidth);
						}
					} else { // all lower versions
						// nothing like setLeft & setRight. use offset
						image.offsetLeftAndRight(-1);
						image.invalidate();

						if (image.getRight() <= 0) {
							// Below Honeycomb the tile jumps right by one screen width plus one
							// tile instead of moving to maxRight.
							image.offsetLeftAndRight(mScreenWidth + mAlbumWidth);
							image.invalidate();
						}
					}
				} // for (ImageView image : imageViews) {
			}
		};
	    
	    setBackgroundAlbumImages();
	 	
	    // On recreation the fragment manager restores the fragment itself, so adding it here again
	    // would stack a second copy.
	    if (savedInstanceState == null) {
	        // Add the fragment on initial activity setup
	        LoginMainFragment loginMainFragment = new LoginMainFragment();
	        loginMainFragment.setArguments(getIntent().getExtras());
	        getSupportFragmentManager().beginTransaction().add(R.id.login_fragment, loginMainFragment).commit();
	        
	    }
	}
	
	public static LogInActivityV2 getInstance(){
		return mInstance;
	}

	@Override
	public void onResume() {
	    super.onResume();
	    
	    try {
	        // Failures in the event logger are printed and swallowed, so resuming still continues.
	        AppEventsLogger.activateApp(this, getResources().getString(R.string.app_facebook_id));
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}

	@Override
	public void onPause() {
	    super.onPause();
	}

	@Override
	public void onDestroy() {
	    mAnimationTimer.cancel();
	    // The static handle is cleared only if it still points here, so a newer instance that has
	    // already registered keeps it.
	    if (mInstance == this) {
	        mInstance = null;
	    }
	    super.onDestroy();
	}
	
	public void setUsername(String aName){
		mUserFacebookName = aName;
	}
	
	public String getUsername(){
		return mUserFacebookName;
	}
	
	public void setProfileID(String aID){
		mProfileID = aID;
		
		// Builds the Graph API picture address for this ID and evicts it from WebImage's cache, so
		// a later load fetches the picture again instead of using a cached copy.
		String url = "http://graph.facebook.com/" + mProfileID + "/picture?type=large";
		WebImage.removeFromCache(url);
	}
	
	public String getProfileID(){
		return mProfileID;
	}
	
	public void setProfileEmail(String aEmail) {
		// A null email is ignored, leaving the previous value, which starts as the empty string.
		if(aEmail != null) {
			mEmail = aEmail;
		}
	}
	
	public String getEmail() {
		return mEmail;
	}
	
	public void onBackArrowPressed(View aView){
		//If invoked by pressing backArrow, make sure the soft-keyboard is dismissed.
		InputMethodManager mInputMethManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// Hides the keyboard with the tapped view's window token before handing over to the normal
		// back handling.
		mInputMethManager.hideSoftInputFromWindow(aView.getWindowToken(), 0);
		onBackPressed();
	}
	
	private void setBackgroundAlbumImages() {
		LinearLayout albumArts = (LinearLayout) findViewById(R.id.album_arts);

		int maxWidth = 0;
		
		// Example: with a 720x1280 screen and 221-pixel tiles, ceil(1280/221) is 6 and
		// ceil(720/221) is 4, so maxWidth is 6. Taking the larger value builds a square grid that
		// covers the screen in either orientation.
		int widthLimit = (int) Math.ceil(mScreenHeight / (double) mAlbumWidth);
		int heightLimit = (int) Math.ceil(mScreenWidth / (double) mAlbumWidth);
				
		maxWidth = (widthLimit > heightLimit) ? widthLimit : heightLimit;
		
		int count = 0;
		
		mBackgroundImages = new ArrayList<Integer>();
		
		Class<R.drawable> res = R.drawable.class;
			
		// Background images are found by reflection on the generated drawable IDs, so any drawable
		// whose name starts with bg_ is included. getDeclaredFields returns the fields in no
		// guaranteed order.
		Field[] fieldlist = res.getDeclaredFields();

		for (Field fld : fieldlist){
			String name = fld.getName();
			if(name.startsWith("bg_")){
				try {
					int imageId = fld.getInt(null);
					mBackgroundImages.add(imageId);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}

		// With no bg_ drawables no tiles are built, imageViews stays empty and each tick does
		// nothing.
		if(mBackgroundImages.size() != 0) {
			
			for (int i = 0; i < maxWidth; i++) {
				LinearLayout linearLayout = new LinearLayout(this);
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				linearLayout.setLayoutParams(params);

				// Each row gets one tile more than maxWidth, which leaves a spare tile past the
				// right edge ready to wrap in; with maxWidth 6 that is 6 rows of 7, or 42 tiles.
				for (int j = 0; j < maxWidth + 1; j++) {
					ImageView imageView = new ImageView(this);

					params = new ViewGroup.LayoutParams(mAlbumWidth, mAlbumWidth);

					imageView.setLayoutParams(params);

					int k = count;
					int numBackgroundImages = mBackgroundImages.size();
					// Cycles through the images in order; with 5 images, tile number 7 uses image
					// 7 % 5 = 2.
					if(count >= numBackgroundImages) {
						k = count%numBackgroundImages;
					}
					
					imageView.setImageResource(mBackgroundImages.get(k));
					imageViews.add(imageView);
					count++;

					linearLayout.addView(imageView);
				}

				albumArts.addView(linearLayout);
			}
		}

		for (final ImageView image : imageViews) {
			image.setMinimumHeight(mAlbumWidth);
			image.setMinimumWidth(mAlbumWidth);

			image.getLayoutParams().height = mAlbumWidth;
			image.getLayoutParams().width = mAlbumWidth;
			
			
			if (AndroidUtils.hasHoneycomb()) {
				// The listener is posted, so it is attached from the main thread's message queue
				// after onCreate returns rather than during view setup.
				image.post(new Runnable() {
					@Override
					@SuppressLint("NewApi")
					public void run() {
						image.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
							@Override
							public void onLayoutChange(View v, int left, int top,
									int right, int bottom, int oldLeft, int oldTop,
									int oldRight, int oldBottom) {
								// keep the animated position instead of the re-laid-out one
								v.setLeft(oldLeft);
								v.setRight(oldRight);
								v.setTop(oldTop);
								v.setBottom(oldBottom);
							}

						});
					}
				});

			}
		}
		
		// The timer starts only here, after the tiles exist, and only when
		// AndroidUtils.hasHoneycomb() is true.
		if (AndroidUtils.hasHoneycomb())
			mAnimationTimer.start();
	}
}
