/*
 * Shows the login "start reading" screen: a horizontal strip of ten randomly picked cover images
 * that slides left, and a button that opens MainActivity. onCreateView measures the screen width,
 * sizes the square images from it and builds a CountDownTimer that shifts every image one pixel
 * per tick and wraps images leaving the left edge back to the right. setCarouselImages then fills
 * the strip and starts that timer. onDestroyView cancels the timer and resets the set-up flag, so
 * a later view gets fresh images and a fresh animation.
 */
package au.com.solretro.dlreader.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import au.com.solretro.dlreader.AndroidUtils;
import au.com.solretro.dlreader.MainActivity;
import au.com.solretro.dlreader.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LoginStartReadingFragment extends LoginBaseFragment implements View.OnClickListener {

	private static final String TAG = "LoginStartListeningFragment";

	/**
	 * Guards setCarouselImages against filling the strip twice for one view; cleared in
	 * onDestroyView.
	 */
	private boolean isCarouselImagesSet = false;
	private Activity mActivity;

	/* Carousel operations */
	private LinearLayout mAlbumCarousel;


	/**
	 * Filled by setCarouselImages and read on every timer tick, so both work on the same set of
	 * views.
	 */
	private List<ImageView> imageViews;

	/**
	 * Side length in pixels of each square image, also the width an image is given when it wraps
	 * to the right.
	 */
	private int mAlbumWidth;

	private int mScreenWidth;

	/**
	 * Tick interval in milliseconds; at one pixel per tick the strip moves at most 100 pixels per
	 * second.
	 */
	private final long refreshDuration = 10L;

	private CountDownTimer mAnimationTimer;

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_start_reading_fragment, container, false);
		Button startListeningButton = (Button) view.findViewById(R.id.startListeningButton);
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/itc_avant_garde_gothic_demi_latin.ttf");
		startListeningButton.setTypeface(font);
		startListeningButton.setOnClickListener(this);

		mAlbumCarousel = (LinearLayout) view.findViewById(R.id.album_carousel);
		imageViews = new ArrayList<ImageView>();
		Display display = getActivity().getWindowManager().getDefaultDisplay();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			mScreenWidth = size.x;
		} else {
			mScreenWidth = display.getWidth();
		}
		// For a 1080-pixel-wide screen this gives 1080 / 3.25 = 332.3, truncated to 332, so a
		// little over three images fit across.
		mAlbumWidth = (int) (mScreenWidth / 3.25f);

		// animate carousel
		mAnimationTimer = new CountDownTimer(Integer.MAX_VALUE, refreshDuration) {
			public void onFinish() {
				this.start();
			}

			@SuppressLint("NewApi")
			public void onTick(long millisUntilFinished) {

				// The rightmost edge is taken before any image moves this tick; an image whose
				// right edge reaches 0 is placed at left = maxRight, right = maxRight +
				// mAlbumWidth, just past the last image.
				int maxRight = 0;
				int maxLeft = 0;
				for (ImageView image : imageViews) {
					if (image.getLeft() > maxLeft) {
						maxLeft = image.getLeft();
					}
					if (image.getRight() > maxRight) {
						maxRight = image.getRight();
					}
				}

				for (ImageView image : imageViews) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						image.setLeft(image.getLeft() - 1);
						image.setRight(image.getRight() - 1);
						if (image.getRight() <= 0) {
							// wrap the image around to the right end of the carousel
							image.setLeft(maxRight);
							image.setRight(maxRight + mAlbumWidth);
						}
					} else {
						// Here an image is shifted by mScreenWidth + mAlbumWidth instead of being
						// placed at maxRight, for example 1080 + 332 = 1412 pixels.
						image.offsetLeftAndRight(-1);
						image.invalidate();
						if (image.getRight() <= 0) {
							image.offsetLeftAndRight(mScreenWidth + mAlbumWidth);
							image.invalidate();
						}
					}

				}

			}
		};
		setCarouselImages();

        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean isKeyHandled = true;
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry at
                    // once; any other key is left unhandled.
                    getActivity().getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } else {
                    isKeyHandled = false;
                }
                return isKeyHandled;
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
	public void onDestroyView() {
		// Stops ticks from moving views of a destroyed layout, and clearing the flag lets
		// setCarouselImages run again for the next view.
		mAnimationTimer.cancel();
		isCarouselImagesSet = false;
		super.onDestroyView();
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
			case (R.id.startListeningButton):
				startReading();
				break;
		}
	}

	/**
	 * Copies the action and data of the intent that started the host activity onto the new one, so
	 * MainActivity receives the same request; REORDER_TO_FRONT brings an existing MainActivity
	 * forward, and the login activity then finishes.
	 */
	private void startReading() {
		Intent intent = new Intent(mActivity, MainActivity.class);
		Intent originalIntent = getActivity().getIntent();
		if (originalIntent != null) {
			if (originalIntent.getAction() != null)
				intent.setAction(originalIntent.getAction());
			if (originalIntent.getData() != null)
				intent.setData(originalIntent.getData());
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		mActivity.finish();
	}

	/**
	 * Drawable ids of every "bg_" resource, in shuffled order.
	 */
	List<Integer> mBackgroundImages;

	/**
	 * Runs only once per fragment view because of the flag. It needs at least numBooks (10)
	 * drawables whose names start with "bg_"; with fewer, get(i) throws IndexOutOfBoundsException.
	 */
	public void setCarouselImages() {
		if (!isCarouselImagesSet) {
			int imageCount = 0;
			int i, numBooks = 10;
			mBackgroundImages = new ArrayList	<Integer>();

			// collect all drawables whose resource name starts with "bg_"
			Class<R.drawable> res = R.drawable.class;

			// Each resource id is a static int field of R.drawable, which is why getInt is passed
			// null.
			Field[] fieldlist = res.getDeclaredFields();
			for (Field fld : fieldlist) {
				if ((fld.getName().startsWith("bg_"))) {
					try {
						int drawableId = fld.getInt(null);
						mBackgroundImages.add(drawableId);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
			// Shuffling makes the first numBooks entries a random selection on each set-up.
			Collections.shuffle(mBackgroundImages);
			for (i = 0; i < numBooks; i++) {

				ImageView imageView = new ImageView(getActivity().getApplicationContext());

				imageView.setImageResource(mBackgroundImages.get(i));

				imageView.setLayoutParams(new ViewGroup.LayoutParams(mAlbumWidth, mAlbumWidth));

				// The 15-pixel right padding falls inside the square width, leaving a gap between
				// covers.
				imageView.setPadding(0, 0, 15, 0);
				imageViews.add(imageView);

				imageCount++;

				mAlbumCarousel.addView(imageView);

			}

			for (final ImageView image : imageViews) {
				image.setMinimumHeight(mAlbumWidth);
				image.setMinimumWidth(mAlbumWidth);
				image.getLayoutParams().height = mAlbumWidth;
				image.getLayoutParams().width = mAlbumWidth;
				if (AndroidUtils.hasHoneycomb()) {
					// The layout listener is added from the image's message queue, so it attaches
					// after this method has added every image to the strip.
					image.post(new Runnable() {
						@SuppressLint("NewApi")
						@Override
						public void run() {
							// keep the animated position when a layout pass occurs
							image.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
								@Override
								public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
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
			// The timer is only started on Honeycomb and later.
			if (AndroidUtils.hasHoneycomb()) {
				mAnimationTimer.start();
			}
			isCarouselImagesSet = true;
		}
	}

}
