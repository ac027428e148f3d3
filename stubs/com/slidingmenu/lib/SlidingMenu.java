/*
 * Working replacement for the SlidingMenu library's SlidingMenu, written from its callers in this
 * app (not the library's code): a frame holding the activity's content and, above it on the left,
 * the behind view (the menu), which shows and hides without a sliding animation.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Unlike the library, where the content slides aside with an animation and a touch gesture to
 * uncover the menu behind it, this stub lays the menu over the content and only switches it
 * between GONE and VISIBLE.
 */
public class SlidingMenu extends FrameLayout {

    private View mContent;
    private View mMenu;

    // Looks only: kept, not drawn.
    private int mMode;
    private int mTouchModeAbove;
    private int mShadowWidth;
    private int mShadowDrawableRes;
    private float mFadeDegree;

    public SlidingMenu(Context context) {
        super(context);
    }

    /** Sets the view under the menu (the activity's content). */
    public void setContent(View view) {
        if (mContent != null) {
            removeView(mContent);
        }
        mContent = view;
        addView(view, 0);
    }

    /** Sets the behind view; it stays hidden until {@link #showMenu()}. */
    public void setMenu(View view) {
        if (mMenu != null) {
            removeView(mMenu);
        }
        mMenu = view;
        // Touches on the menu do not fall through to the content below it.
        view.setClickable(true);
        view.setVisibility(GONE);
        addView(view);
    }

    /** Shows the behind view, unless the menu is disabled through setEnabled(false). */
    public void showMenu() {
        if (mMenu != null && isEnabled()) {
            mMenu.setVisibility(VISIBLE);
        }
    }

    /** Hides the behind view if it shows, else shows it. */
    public void toggle() {
        if (isMenuShowing()) {
            mMenu.setVisibility(GONE);
        } else {
            showMenu();
        }
    }

    public boolean isMenuShowing() {
        return mMenu != null && mMenu.getVisibility() == VISIBLE;
    }

    /** Sets the behind view's width from a dimension resource. */
    public void setBehindWidthRes(int resId) {
        if (mMenu != null) {
            mMenu.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
            mMenu.requestLayout();
        }
    }

    /** The menu is always on the left here. */
    public void setMode(int mode) {
        mMode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        mShadowDrawableRes = resId;
    }

    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }
}
