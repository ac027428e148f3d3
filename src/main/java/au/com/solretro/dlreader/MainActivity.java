/*
 * Runs the app's main screen: a two-page pager of local and remote books, with a side tab group
 * that switches between the books view and the account view, opens the most recent book, or shows
 * help. onCreate picks a layout by screen size class, builds the pager, restores the selected side
 * tab, then passes the launch intent through onNewIntent, which stores it and any http or https
 * link for fragments to collect once. While resumed, the activity listens on the event bus and for
 * connectivity broadcasts, and book events refresh the now-reading buttons from the books
 * provider. When online, onResume renews the login at most once an hour and, on failure, asks for
 * a new password or a social relogin.
 */
package au.com.solretro.dlreader;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ViewFlipper;

import au.com.solretro.dlreader.login.LogInActivityV2;
import au.com.solretro.dlreader.provider.DLReaderDataCommon;

import com.helpshift.Helpshift;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.squareup.otto.Subscribe;
import com.viewpagerindicator.TabPageIndicator;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends SlidingFragmentActivity {
    @SuppressWarnings("unused")
    private static final String TAG = "DL Reader [MainActivity]";
    private TabPageIndicator mIndicator;
    /**
     * Only onCreate sets this, and only to true, for the large and xlarge size classes; every
     * other class leaves it false.
     */
    private boolean mIsLargeScreen;
    private TitleFragmentAdapter mAdapter;
    private ViewPager mPager;
    private ConnectionBroadcastReceiver mBroadCastReceiver;
    /**
     * Filled by onNewIntent from an http or https intent URI and handed out through
     * getDownloadUrl, which clears it when asked to consume.
     */
    private String mDownloadUrl = null;
    /**
     * Holds the last intent given to onNewIntent after the activity's own intent has been replaced
     * with an empty one, so the data is handled once; getPendingIntent(true) clears it.
     */
    private Intent mPendingIntent = null;
    /**
     * Holds a side tab view id such as R.id.tab_my_books, not a pager position; it is saved under
     * "current_tab", and showTab sets it only for the my-books and my-account tabs.
     */
    private int mCurrentTab=0;

    //
    // symbolic constants for the pager positions of the tabs.
    //
    private final int TAB_LOCAL_BOOKS=0;
    private final int TAB_REMOTE_BOOKS=1;

    /**
     * Builds the tag FragmentPagerAdapter gives the fragments it adds, so a live page can be found
     * by position; a pager id of 7 and index 1 gives "android:switcher:7:1".
     */
    private static String makeFragmentName(int viewId, int index) {
        return "android:switcher:" + viewId + ":" + index;
    }

    private void setupSlidingMenu(){
        // left-side menu, no touch mode above the content
        getSlidingMenu().setMode(0);
        getSlidingMenu().setTouchModeAbove(2);
        // The widths come from dimension resources, so onConfigurationChanged can reapply the
        // behind width when the configuration changes.
        getSlidingMenu().setShadowWidthRes(R.dimen.shadow_width);
        getSlidingMenu().setShadowDrawable(R.drawable.shadow);
        getSlidingMenu().setBehindWidthRes(R.dimen.slidingmenu_width);
        getSlidingMenu().setFadeDegree(0.35f);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main);
        // Created here but registered only between onResume and onPause.
        mBroadCastReceiver = new ConnectionBroadcastReceiver();
        
        /*
         * Checks the current screen size. On a large screen the sliding menu is disabled
         * and the action bar is hidden.
         */
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            mIsLargeScreen = true;
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            mIsLargeScreen = true;
        }

        if (mIsLargeScreen) {
            // Large screens still get a behind view, an empty one, and the menu is then disabled
            // so it cannot open; the action bar is hidden as well.
            setBehindContentView(R.layout.empty);
            getSlidingMenu().setEnabled(false);
            getSupportActionBar().hide();
        } else {
            setBehindContentView(R.layout.sliding_menu);
            setupSlidingMenu();
        }
        
        // The pager gets its adapter before the indicator is attached, because the indicator
        // builds its tabs from the pager's adapter.
        mAdapter = new TitleFragmentAdapter(this, getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);

        int savedTab;
        // The restored value is a side tab view id; a fresh start falls back to the my-books tab.
        if (savedInstanceState != null && savedInstanceState.containsKey("current_tab")) {
            savedTab = savedInstanceState.getInt("current_tab");
        } else {
            savedTab = R.id.tab_my_books;
        }

        // tabCheck clicks the radio button so the side group shows it as checked, but the group's
        // listener is attached only in onResume, so showTab is called directly to apply the tab
        // now.
        tabCheck(savedTab);
        showTab(savedTab);
        // Runs after showTab so it finds the now-reading button in the action bar view just
        // installed.
        updateNowReadingButtons();
        // Handles the launch intent the same way as intents delivered later, so a link that
        // started the activity is also stored for download.
        onNewIntent(getIntent());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("current_tab", mCurrentTab);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    	// Reapplies the behind width because the dimension resource can differ between
    	// configurations.
    	getSlidingMenu().setBehindWidthRes(R.dimen.slidingmenu_width);
    }

    /**
     * Ignores a request for the tab already in mCurrentTab. Now reading and help act as one-off
     * actions and leave mCurrentTab unchanged, so choosing them again runs them again. Only my
     * books and my account switch the view flipper (child 0 and child 1) and install their own
     * action bar layout.
     */
    private void showTab(int tabid) {
    	if(mCurrentTab != tabid) {
	    	switch(tabid) {
                case R.id.tab_now_reading:
                    readMostRecentBook();
                    break;

                case R.id.tab_my_books:
                    mCurrentTab = tabid;
                    ((ViewFlipper) findViewById(R.id.viewswitcher)).setDisplayedChild(0);

                    // Setting a new custom view discards the old one, so the menu and now-reading
                    // listeners must be bound again on every switch to this tab.
                    getSupportActionBar().setCustomView(R.layout.main_actionbar);
                    getSupportActionBar().setDisplayShowCustomEnabled(true);
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                    getSupportActionBar().setDisplayShowHomeEnabled(false);
                    getSupportActionBar().getCustomView().findViewById(R.id.menu)
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    getSlidingMenu().showMenu();
                                }
                            });
                    getSupportActionBar().getCustomView().findViewById(R.id.now_reading)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    readMostRecentBook();
                                }
                            });

                    setTitle("My Books");
                    // The now-reading button belongs to the layout just set, so its visibility has
                    // to be worked out again.
                    updateNowReadingButtons();

	                // Any failure while refreshing the library flipper is printed and swallowed,
	                // so the tab switch still completes.
	                try {
                        LibraryFragment f = getLibraryFragment();
                        if(f!=null) {
                            f.refreshFlipper();
                        }
	                } catch (Exception e) {
	                	e.printStackTrace();
	                }

	                break;
                case R.id.tab_my_account:
                    mCurrentTab = tabid;
	                ((ViewFlipper) findViewById(R.id.viewswitcher)).setDisplayedChild(1);

                    getSupportActionBar().setCustomView(R.layout.account_actionbar);
                    getSupportActionBar().setDisplayShowCustomEnabled(true);
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                    getSupportActionBar().setDisplayShowHomeEnabled(false);
                    getSupportActionBar().getCustomView().findViewById(R.id.menu)
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    getSlidingMenu().showMenu();
                                }
                            });

                    // The account action bar layout may have no logout button, hence the null
                    // check before binding.
                    Button logout = (Button) getSupportActionBar().getCustomView()
                            .findViewById(R.id.logout);

                    if (logout != null) {
                        logout.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                handleLogoutClick();
                            }
                        });
                    }
                    setTitle("My Account");
                    break;
                case R.id.tab_help:
                    helpClicked();
                    break;
	    	}
    	}
    }
    
    /**
     * Clicks the view with the given id; for a button in the side group this checks it and, once
     * onResume has set the group listener, runs showTab. Nothing happens when no view has that id.
     */
    public void tabCheck(int id) {

		View item = findViewById(id);
		if (item != null) {
			item.performClick();
		}	
    }
    
    /**
     * Expects the fragment tagged "AccountFragment" to exist while the account action bar, which
     * holds the logout button, is shown.
     */
    public void handleLogoutClick() {
    	AccountFragment accountFrag = getAccountFragment();
    	accountFrag.handleLogoutClick();
    }//end handleLogoutClick

   
    @Override
    protected void onPause() {
        super.onPause();
        // Reverses the two registrations made in onResume, so bus events and connectivity
        // broadcasts arrive only while the activity is in the foreground.
        BusProvider.getInstance().unregister(this);
        unregisterReceiver(mBroadCastReceiver);
    }
    
    /**
     * Asks the books provider for only the _id column; one row is enough to know a book exists.
     * The sort order does not change the result. A null cursor leaves the flag false, and the
     * cursor is closed in finally even if a step throws.
     */
    private void updateNowReadingButtons() {
        String[] projection = new String[] {"_id"};
        boolean weHaveABook = false;
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(DLReaderDataCommon.Books.CONTENT_URI, projection, null, null, "date_last_read DESC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    weHaveABook = true;
                } else {
                    weHaveABook = false;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // With no books, the now-reading side tab is disabled and cannot be chosen.
        findViewById(R.id.tab_now_reading).setEnabled(weHaveABook);

        // Only the my-books action bar layout holds this button, so on the account layout the
        // lookup returns null and is skipped.
        ImageButton nowReading =
                (ImageButton) getSupportActionBar().getCustomView().findViewById(R.id.now_reading);
        if (nowReading != null) {
            nowReading.setVisibility(weHaveABook ? View.VISIBLE : View.GONE);
        }
    }//end updateNowReadingButtons
    
    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        registerReceiver(mBroadCastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // The listener is set again on every resume, so a side tab choice runs showTab and then
        // closes the sliding menu if it is open.
        RadioGroup sideTabGroup = (RadioGroup) findViewById(R.id.side_tab);
        sideTabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                showTab(checkedId);

                if (getSlidingMenu().isMenuShowing()) {
                    getSlidingMenu().toggle();
                }
            }
        });

        // Re-checks the remembered side tab now that the group listener is in place.
        tabCheck(mCurrentTab);
        updateNowReadingButtons();
        if(JBDLReaderApplication.isOnline(this)){
        	refreshLogin();
        }

        // A positive Helpshift notification count marks the help side tab with a warning drawable;
        // zero clears it.
        Integer notifCount = Helpshift.getNotificationCount();
        RadioButton helpSideButton = (RadioButton) findViewById(R.id.tab_help);
        if (notifCount > 0) {
            helpSideButton.setButtonDrawable(getResources()
                    .getDrawable(R.drawable.hs__warning));
        } else {
            helpSideButton.setButtonDrawable(null);
        }
    }
    
    @Override
    public void onBackPressed() {    
        // Back from the account tab returns to my books instead of leaving the activity.
        if(mCurrentTab == R.id.tab_my_account) {
            tabCheck(R.id.tab_my_books);
        } else {
            finish();
        }
    }//end onBackPressed
    
    /**
     * Logs in again only when at least 3600 seconds separate now and the stored last_login. With
     * no stored value, 0, the gap is huge and a login runs; a login 1800 seconds ago is skipped.
     * Math.abs also triggers a login when the clock has moved behind the stored time.
     */
    private void refreshLogin() {
    	final Calendar calendar = Calendar.getInstance();
    	
    	final SharedPreferences viewerPreferences = getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);
    	long lastLogin = viewerPreferences.getLong("last_login", 0);
    	long timeDiffInSeconds = ((calendar.getTimeInMillis() - lastLogin) / 1000);
    	if(Math.abs(timeDiffInSeconds) >= (60 * 60)) {
    		ReaderHttpApi.LoginListener listener = new ReaderHttpApi.LoginListener() {
                public void onLoginStarted() {
                }

                public void onLoggedIn(String firstName, String userId, String profileImageLink,
                                String email) {
                    SharedPreferences.Editor editor = viewerPreferences.edit();
                    // Stores the time captured when refreshLogin began, not the time the login
                    // finished; failures never update it, so the next call can retry at once.
                    editor.putLong("last_login", calendar.getTimeInMillis());
                    editor.commit();
                    Log.v("DL Reader [MainActivity]", "Refreshed login successfully");
                }

                public void onLoginError(int connectReason, String message) {
                    // Both values stay empty when the message is not JSON, and optString also
                    // yields an empty string for a missing key, so the password prompt needs a
                    // real server error code.
                    String errCode = "";
                    String errMsg = "";
                    JSONObject errorMessageJson;
                    try {
                        errorMessageJson = new JSONObject(message);
                        errCode = errorMessageJson.optString("ErrorCode");
                        errMsg = errorMessageJson.optString("ErrorMessage");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    
                    Log.e("DL Reader [MainActivity]", "Failed to refresh login reason: " + message);
                    boolean is_social_login = viewerPreferences.getBoolean("is_social_login", false);
                    /*
                     * A non-empty error code means the server gave a response; together with an
                     * "invalid login!" message the stored password is taken to be out of date.
                     */
	        		if (!is_social_login && !errCode.equals("") && errMsg.toLowerCase().equals("invalid login!")){
	        		    Log.e("DL Reader [MainActivity]", "Password must have changed, prompt user to login with alert dialog");
	        		    showReenterPasswordDialog();
	        		}

                    // Social accounts are never asked for a password; an invalid session and a bad
                    // access token both lead to the same relogin dialog.
                    if (is_social_login) {
                        if (connectReason == ReaderHttpApi.ERROR_REASON_INVALID_SESSION) {
                            Log.e("DL Reader [MainActivity]", "Session is invalid. Prompt user to relogin");
                            showSocialReloginDialog();
                        }
                        if (connectReason == ReaderHttpApi.ERROR_REASON_ACCESS_TOKEN) {
                            Log.e("DL Reader [MainActivity]", "Access token is invalid. Prompt user to relogin");
                            showSocialReloginDialog();
                        }
                    }
                }
            };  
            
            ReaderHttpApi.getInstance().refreshLogin(this, listener);
    	}//if
    }//end refreshLogin
    
    
    public void showAccount() {
    	tabCheck(R.id.tab_my_account);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(null != intent) {
        	Uri uri = intent.getData();
        	if(null != uri) {
        		//possible URL intent , then process it
        		String scheme = uri.getScheme();
        		if(scheme.equals("http") || scheme.equals("https")) {
        			String surl = uri.toString();
        			if(null != surl && surl.length() > 0) {
        				mDownloadUrl = surl;
        			}
        		}
        	}
        }
        mPendingIntent = intent;
        setIntent(new Intent());        
    }
    
    /**
     * Returns the stored intent; with consume set, it is cleared so a second caller gets null.
     */
    public Intent getPendingIntent(boolean consume) {
    	Intent intent = mPendingIntent;
    	if(consume) {
    		mPendingIntent = null;
    	}
    	return intent;
    }
    
    public String getDownloadUrl(boolean consume) {
    	String durl = mDownloadUrl;
    	if(consume) {
    		mDownloadUrl = null;
    	}
    	return durl;
    }
    
    /**
     * Returns null until the adapter has created the fragment at that position.
     */
    private Fragment getFragment(int tab) {
    	String name = makeFragmentName(findViewById(R.id.pager).getId(), tab);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(name);
        return fragment;    	
    }
    
    /**
     * Looks the fragment up by the fixed tag "AccountFragment", not by a pager tag.
     */
    private AccountFragment getAccountFragment() {
    	String name = "AccountFragment";    	
        AccountFragment fragment = (AccountFragment)getSupportFragmentManager().findFragmentByTag(name);
        return fragment;    	    	
    }
    
    /**
     * The cast relies on getItem always placing a LibraryFragment at TAB_LOCAL_BOOKS; null means
     * the page has not been created yet.
     */
    private LibraryFragment getLibraryFragment() {
    	Fragment f = getFragment(TAB_LOCAL_BOOKS);
    	LibraryFragment lf = null;
    	if(null != f) { 
    		lf = (LibraryFragment) f;
	    }
    	return lf;
    }
    
    private RemoteBooksFragment getRemoteBooksFragment() {
    	Fragment f = getFragment(TAB_REMOTE_BOOKS);
    	RemoteBooksFragment lf = null;
    	if(null != f) { 
    		lf = (RemoteBooksFragment) f;
	    }
    	return lf;    	
    }

    /**
     * Does nothing when the library fragment does not exist yet.
     */
    public void readMostRecentBook() {
        LibraryFragment f = getLibraryFragment();
        if(null != f) {            
        	f.readMostRecentBook();
        }    	    	        
    }
        
    /**
     * Name and email go to Helpshift only when both are stored, and the user id only when it is
     * non-empty; the FAQ screen opens either way.
     */
    public void helpClicked() {
        SharedPreferences helpShiftPrefs =
                this.getSharedPreferences("viewerPreferences", MODE_PRIVATE);
        String hsEmail = helpShiftPrefs.getString("email", "");
        String hsName = helpShiftPrefs.getString("user_name", "");
        if (!hsEmail.equals("")
                && !hsName.equals("")) {
            Helpshift.setNameAndEmail(hsName, hsEmail);
        }

        String hsUserId = helpShiftPrefs.getString("user_id", "");
        if (!hsUserId.equals("")) {
            Helpshift.setUserIdentifier(hsUserId);
        }

        Helpshift.showFAQs(this);
    }

    public void readBook(String bookid) {
        LibraryFragment f = getLibraryFragment();
        if(null != bookid && null != f) {
        	f.readBook(bookid);
        }
    }
    
    /**
     * Every connectivity change is forwarded as a NetworkChanged bus event without looking at the
     * intent's contents.
     */
    class ConnectionBroadcastReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            BusProvider.getInstance().post(new BusEvents.NetworkChanged());
        }
    }//end ConnectionBroadcastReceiver


    class TitleFragmentAdapter extends FragmentPagerAdapter {
        protected final int[] CONTENT = new int[] {
            R.string.tab_local,
            R.string.tab_remote
        };//end CONTENT

        private Context mContext;
        /**
         * Fixed at the length of CONTENT, so the pager has exactly two pages, and getItem's switch
         * covers both positions.
         */
        private int mCount = CONTENT.length;

        public TitleFragmentAdapter(Context context, FragmentManager fm) {
            super(fm);
	        mContext = context;
        }


        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case TAB_LOCAL_BOOKS: {
                	//local books
                    fragment = new LibraryFragment();
                    break;
                }
                case TAB_REMOTE_BOOKS: {
                	//remote books
                    fragment = new RemoteBooksFragment();
                    break;
                }
            }
            return fragment;
        }//end getItem


        @Override
        public int getCount() {
            return mCount;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index inside CONTENT even if a larger position is passed.
            int id = CONTENT[position % CONTENT.length];
            return mContext.getString(id);
        }//end getPageTitle
    }//end TitleFragmentAdapter
    
    /*
     * BUS EVENTS
     */
    
    @Subscribe
    public void onNewBookDownloaded(BusEvents.OnNewBookDownloaded e) {
        // Downloads, deletions and library refreshes can each change whether any book exists, so
        // all three events rerun the same check.
        updateNowReadingButtons();
    }//end onNewBookDownloaded
    
    
    @Subscribe
    public void onBookDeleted(BusEvents.OnBookDeleted e) {
        updateNowReadingButtons();
    }//end onBookDeleted
    

    @Subscribe
    public void OnBooksRefreshed(BusEvents.OnBooksRefreshed e) {
        updateNowReadingButtons();
    }//end OnBooksRefreshed


    //TODO:  all the below should be converted to a bus event
    
    public void loadingFinished() {
        // Forwards to the library fragment, and does nothing when that fragment has not been
        // created.
        LibraryFragment f = getLibraryFragment();
        if(null != f) {
            f.loadingFinished();
        }
    }
    
    public void presentIncorrectPassword() {
        LibraryFragment f = getLibraryFragment();
        if(null != f) {
            f.presentIncorrectPassword();
        }
    }
    
    public void askUserForPassword() {
        LibraryFragment f = getLibraryFragment();
        if(null != f) {
            f.askUserForPassword();
        }        
    }

    /**
     * Saves the typed text under "password" and calls refreshLogin again. Because a failed login
     * leaves last_login unchanged, the hourly check still passes and the login is retried at once.
     */
    public void showReenterPasswordDialog() {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
            .setTitle("Invalid Login!")
            .setMessage("Please re-enter your password")
            .setView(input)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Editable value = input.getText();
                    
                    SharedPreferences viewerPreferences = getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = viewerPreferences.edit();
                    editor.putString("password", value.toString());
                    editor.commit();
                    refreshLogin();
                    dialog.dismiss();
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Cancel leaves the stored password unchanged and only scrolls the pager back
                    // to the local books page.
                    mPager.setCurrentItem(TAB_LOCAL_BOOKS, true);
                }
            }).show();
    }//end showReenterPasswordDialog
    
    /**
     * The positive button opens LogInActivityV2 for a fresh social login; the negative button only
     * closes the dialog.
     */
    public void showSocialReloginDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        startActivity(new Intent(MainActivity.this, LogInActivityV2.class));
                        break;
        
                    case DialogInterface.BUTTON_NEGATIVE:                
                        break;
                }                
            }
        };

        JBDLReaderApplication.showStandardAlertDialog(this, "Invalid Login!", "Please relogin using your Facebook account", "Login", "Cancel", dialogClickListener);
    }//end showSocialReloginDialog
}//end MainActivity
