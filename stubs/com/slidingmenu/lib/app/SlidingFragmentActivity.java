/*
 * Working replacement for the SlidingMenu library's SlidingFragmentActivity, written from its
 * callers in this app (not the library's code): an ActionBarSherlock fragment activity whose
 * content view sits in a SlidingMenu with the behind view, so findViewById finds both.
 */
package com.slidingmenu.lib.app;

import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

    private SlidingMenu mSlidingMenu;

    /** The sliding menu, made the activity's content view on first use. */
    public SlidingMenu getSlidingMenu() {
        // The library builds its menu during onCreate and throws IllegalStateException afterwards
        // if no behind view was set, while this stub makes one on first use and never checks.
        if (mSlidingMenu == null) {
            mSlidingMenu = new SlidingMenu(this);
            super.setContentView(mSlidingMenu, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return mSlidingMenu;
    }

    /** Puts the layout into the sliding menu, under the behind view. */
    @Override
    public void setContentView(int layoutResID) {
        getSlidingMenu().setContent(getLayoutInflater().inflate(layoutResID, getSlidingMenu(), false));
    }

    /** Sets the layout of the behind view (the menu). */
    public void setBehindContentView(int layoutResID) {
        getSlidingMenu().setMenu(getLayoutInflater().inflate(layoutResID, getSlidingMenu(), false));
    }
}
