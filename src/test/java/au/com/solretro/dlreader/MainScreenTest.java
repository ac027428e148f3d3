/*
 * Checks MainActivity after a login through logIn: the pager and its tabs, the action bar's menu
 * and Now Reading buttons, and side-menu switching of the viewswitcher. It also covers back
 * handling, Help's dialog, the activation prompt, and the Store tab's response to connectivity
 * broadcasts. The hourly login refresh is driven through "last_login" and "password" in the
 * viewerPreferences file. Dialogs are read through Robolectric's ShadowAlertDialog and
 * ShadowDialog, and reopen pauses then resumes the same activity so that its resume-time checks
 * run again.
 */
package au.com.solretro.dlreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ViewFlipper;

import au.com.solretro.dlreader.login.LogInActivityV2;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Main screen (tabs, side menu, action bar, hourly login refresh, network changes) and Help. */
public class MainScreenTest extends AppTest {

    @Test
    public void mainScreenShowsBookTabsSideMenuAndAccount() {
        MainActivity main = logIn("0400000001", "reader1");
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Two pages, My Books then Store, each with one tab in the indicator.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("My Books", pager.getAdapter().getPageTitle(0));
        assertEquals("Store", pager.getAdapter().getPageTitle(1));
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(0);
        assertEquals(2, tabs.getChildCount());
        View bar = main.getSupportActionBar().getCustomView();
        // No book yet: nothing to go on reading.
        assertEquals(View.GONE, bar.findViewById(R.id.now_reading).getVisibility());
        // The side menu's Now Reading item is disabled too.
        assertFalse(main.findViewById(R.id.tab_now_reading).isEnabled());

        // The bar's menu button opens the side menu. Choosing My Account closes it, shows the
        // second child and puts a logout button in the bar.
        bar.findViewById(R.id.menu).performClick();
        assertTrue(main.getSlidingMenu().isMenuShowing());
        click(main, R.id.tab_my_account);
        assertFalse(main.getSlidingMenu().isMenuShowing());
        assertEquals(1, ((ViewFlipper) main.findViewById(R.id.viewswitcher)).getDisplayedChild());
        assertNotNull(main.getSupportActionBar().getCustomView().findViewById(R.id.logout));

        // Back from My Account returns to My Books and keeps the screen open; a second back
        // finishes it.
        main.onBackPressed();
        settle();
        assertEquals(0, ((ViewFlipper) main.findViewById(R.id.viewswitcher)).getDisplayedChild());
        assertNotNull(main.getSupportActionBar().getCustomView().findViewById(R.id.now_reading));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void helpShowsTheFaqsWithTheUsersDetails() {
        MainActivity main = logIn("0400000002", "reader2");
        click(main, R.id.tab_help);
        // Built from the details of the user reader2 logs in as, one detail per line.
        assertEquals("Name: Ben\nEmail: ben@example.com\nUser ID: 1002",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void nowReadingOpensTheMostRecentBookOrAsksForActivation() throws Exception {
        // The book is put in the library before login, so Now Reading has something to open.
        try (InputStream in = new URL(store.baseUrl() + "files/5001.epub").openStream()) {
            Files.copy(in, new File(new StorageUtil().getDigitalEditionsFolder(), "harbour.epub").toPath());
        }
        MainActivity main = logIn("0400000001", "reader1");
        View nowReading = main.getSupportActionBar().getCustomView().findViewById(R.id.now_reading);
        // Now Reading shows once the book has been listed.
        waitFor(() -> nowReading.getVisibility() == View.VISIBLE);
        assertTrue(main.findViewById(R.id.tab_now_reading).isEnabled());

        // Not activated yet: the side menu's Now Reading asks for activation, which leads to My Account.
        click(main, R.id.tab_now_reading);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.activation_prompt), shadowOf(prompt).getMessage().toString());
        // The positive button leads to My Account, the viewswitcher's second child.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, ((ViewFlipper) main.findViewById(R.id.viewswitcher)).getDisplayedChild());
    }

    @Test
    public void hourlyRefreshAsksAgainForAPasswordTheStoreRefuses() {
        MainActivity main = logIn("0400000001", "reader1");
        SharedPreferences prefs = main.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);
        // The stored password becomes one the store refuses; reader1 is the one it accepts.
        prefs.edit().putString("password", "old-password").commit();
        // Logged in less than an hour ago: no refresh, so no prompt (counted at the end).
        reopen(main);
        // Two hours is 7,200,000 ms, which is past the hour, so the next reopen refreshes the
        // login.
        long twoHoursAgo = System.currentTimeMillis() - 2 * 3600 * 1000L;
        prefs.edit().putLong("last_login", twoHoursAgo).commit();
        reopen(main);
        // Waits for the first shown dialog titled "Invalid Login!".
        AlertDialog dialog = waitFor(() -> passwordPrompts().isEmpty() ? null : passwordPrompts().get(0));
        assertEquals("Please re-enter your password", shadowOf(dialog).getMessage().toString());
        ((EditText) shadowOf(dialog).getView()).setText("reader1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("reader1", prefs.getString("password", null));
        // The new password has been saved, and last_login is set within the last 60,000 ms.
        waitFor(() -> prefs.getLong("last_login", 0) > System.currentTimeMillis() - 60000);
        // Exactly one prompt, which shows that the first reopen, under an hour after login, asked
        // for none.
        assertEquals(1, passwordPrompts().size());
    }

    @Test
    public void hourlyRefreshWithoutFacebookSessionAsksToLogInAgain() {
        LogInActivityV2 login = launch();
        Session session = Session.openForTest("fb-token-ben",
                new GraphUser("200002", "Ben Carter", "ben@example.com"));
        // A Facebook login makes the login screen start the main screen. peek leaves that intent
        // in place for follow below.
        waitFor(() -> shadowOf(login).peekNextStartedActivity());
        // The session ends and the last login is more than an hour old when the main screen opens.
        session.closeAndClearTokenInformation();
        login.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE).edit()
                .putLong("last_login", System.currentTimeMillis() - 2 * 3600 * 1000L).commit();
        MainActivity main = follow(login, MainActivity.class);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With no Facebook session, the refresh asks to log in again, and its positive button
        // starts the login screen.
        assertEquals("Please relogin using your Facebook account", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(LogInActivityV2.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void networkChangesSwitchTheStoreTabToNoInternetAndBack() {
        MainActivity main = logIn("0400000001", "reader1");
        ViewFlipper store = (ViewFlipper) main.findViewById(R.id.view_switcher);
        // While online, the Store tab shows its first child. A connectivity broadcast with no
        // active network switches it to the third, and a broadcast with the network back returns
        // it.
        waitFor(() -> store.getDisplayedChild() == 0);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertEquals(2, store.getDisplayedChild());

        shadowOf(cm).setActiveNetworkInfo(network);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertEquals(0, store.getDisplayedChild());
    }

    private static List<AlertDialog> passwordPrompts() {
        List<AlertDialog> prompts = new ArrayList<AlertDialog>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a null title into "null", which never matches.
            if (d instanceof AlertDialog && "Invalid Login!".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                prompts.add((AlertDialog) d);
            }
        }
        return prompts;
    }

    /** The user leaves the main screen and comes back to it. */
    private void reopen(MainActivity main) {
        // Only onPause and onResume are called, with no onStop or onStart between them.
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnResume(main);
        settle();
    }
}
