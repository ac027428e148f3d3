/*
 * Tests the mobile-and-password login screen against the shared book store server held as store:
 * the entry screen, login, input checks, password reset by SMS pin, and replies that arrive after
 * the screen was recreated or stopped. Reset tests read the pin the server issued through
 * store.pin and check the server's state to know when a request was taken. The file also holds
 * helpers that FacebookLoginTest imports: current, error and StoreAccounts. StoreAccounts copies
 * the server's account list by reflection before each test and writes it back after, so a changed
 * password does not outlive its test.
 */
package au.com.solretro.dlreader.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.solretro.dlreader.AppTest;
import au.com.solretro.dlreader.MainActivity;
import au.com.solretro.dlreader.R;

import bookstore.BookStoreServer;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    /**
     * Restored after every test, because the reset tests change a stored password.
     */
    private StoreAccounts accounts;

    @Before
    public void keepAccounts() throws Exception {
        accounts = new StoreAccounts();
    }

    @After
    public void restoreAccounts() throws Exception {
        accounts.restore();
    }

    @Test
    public void launcherShowsTheLoginEntryScreen() {
        LogInActivityV2 login = launch();
        // Album art has been added by the time launch returns.
        assertTrue(((LinearLayout) login.findViewById(R.id.album_arts)).getChildCount() > 0);
        assertEquals(View.VISIBLE, login.findViewById(R.id.authButton).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginUsingNowAccount).getVisibility());
    }

    @Test
    public void accountLoginSavesTheUserAndOpensMyBooks() {
        MainActivity main = logIn("0400000001", "reader1");
        assertEquals("Alice", main.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE)
                .getString("user_name", null));
        assertEquals(View.VISIBLE, main.findViewById(R.id.pager).getVisibility());
    }

    @Test
    public void accountLoginShowsEachInputErrorAndTheStoresRefusal() {
        LogInActivityV2 login = launch();
        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The network is saved and then removed, so the first attempt fails the connection check
        // before any field check; it is put back afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(login, R.id.loginUsingNowAccount);
        click(login, R.id.login_now_account_btn);
        assertEquals(login.getString(R.string.error_no_connection), error(login, R.id.login_error));

        shadowOf(cm).setActiveNetworkInfo(network);
        // error() gives null for a hidden view, so waiting this long makes the next check read a
        // fresh message and not the old one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the error hides itself
        click(login, R.id.login_now_account_btn);
        // Each check reports one problem at a time, in this order: empty number, a number with a
        // non-digit, then empty password.
        assertEquals(login.getString(R.string.error_mobile), error(login, R.id.login_error));
        type(login, R.id.login_mobile_number, "040000000a");
        click(login, R.id.login_now_account_btn);
        assertEquals(login.getString(R.string.error_mobile_invalid), error(login, R.id.login_error));
        type(login, R.id.login_mobile_number, "0400000001");
        click(login, R.id.login_now_account_btn);
        assertEquals(login.getString(R.string.error_password), error(login, R.id.login_error));

        type(login, R.id.login_password, "wrong1");
        click(login, R.id.login_now_account_btn);
        // The store's refusal text is shown exactly as it was received.
        waitFor(() -> "Invalid login!".equals(error(login, R.id.login_error)));
        assertNull(login.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE).getString("password", null));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsPinAndThenLogsIn() {
        LogInActivityV2 login = launch();
        click(login, R.id.loginUsingNowAccount);
        click(login, R.id.forgot_password);
        type(login, R.id.send_sms_number, "0400000002");
        click(login, R.id.send_sms_btn);
        shown(login, LoginResetPasswordHavePinFragment.class);
        // When coming from the send step the number is already known, so its field is hidden.
        assertEquals(View.GONE, login.findViewById(R.id.reset_mobile_number).getVisibility());
        type(login, R.id.reset_pin, store.pin("0400000002"));
        type(login, R.id.reset_password, "newpass2");
        type(login, R.id.reset_confirm_password, "newpass2");
        click(login, R.id.reset_save_password_btn);
        shown(login, LoginNowAccountFragment.class);
        assertEquals("Password successfully changed.", ShadowToast.getTextOfLatestToast());

        type(login, R.id.login_mobile_number, "0400000002");
        type(login, R.id.login_password, "newpass2");
        click(login, R.id.login_now_account_btn);
        MainActivity main = follow(login, MainActivity.class);
        assertEquals("Ben", main.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE)
                .getString("user_name", null));
    }

    @Test
    public void passwordResetRefusesAnUnknownNumberShortOrUnequalPasswordsAndAWrongPin() {
        LogInActivityV2 login = launch();
        click(login, R.id.loginUsingNowAccount);
        click(login, R.id.forgot_password);
        type(login, R.id.send_sms_number, "0499999999");
        click(login, R.id.send_sms_btn);
        waitFor(() -> login.getString(R.string.error_change_password_send_pin).equals(error(login, R.id.send_sms_error)));

        // Coming straight to the pin screen shows the number field, since no number was sent.
        click(login, R.id.already_have_pin);
        shown(login, LoginResetPasswordHavePinFragment.class);
        type(login, R.id.reset_mobile_number, "0400000002");
        type(login, R.id.reset_pin, "123456");
        type(login, R.id.reset_password, "abc");
        type(login, R.id.reset_confirm_password, "abc");
        click(login, R.id.reset_save_password_btn);
        // A 3-character password fails the length check, while the 6-character "abcdef" below
        // passes it and fails only the match.
        assertEquals(login.getString(R.string.error_change_password_length_error), error(login, R.id.reset_error));
        type(login, R.id.reset_password, "abcdef");
        type(login, R.id.reset_confirm_password, "abcdeg");
        click(login, R.id.reset_save_password_btn);
        assertEquals(login.getString(R.string.error_password_match), error(login, R.id.reset_error));
        type(login, R.id.reset_confirm_password, "abcdef");
        click(login, R.id.reset_save_password_btn);
        // The store rejects a pin it never issued, and the screen stays put so the user can try
        // again.
        waitFor(() -> "Error changing password.".equals(error(login, R.id.reset_error)));
        assertTrue(current(login) instanceof LoginResetPasswordHavePinFragment);
    }

    @Test
    public void resetRepliesReachingALeftOrTurnedScreenAreTakenWithoutACrash() throws Exception {
        // The controller is kept so the test can recreate, stop and restart the activity while
        // requests are still open.
        ActivityController<LogInActivityV2> c = Robolectric.buildActivity(LogInActivityV2.class).setup();
        LogInActivityV2 login = c.get();
        click(login, R.id.loginUsingNowAccount);
        click(login, R.id.forgot_password);
        type(login, R.id.send_sms_number, "0400000002");
        login.findViewById(R.id.send_sms_btn).performClick();
        c.recreate(); // the screen turns while the pin is sent
        // The reply's arrival is judged from the store's state, because the screen that sent the
        // request no longer exists.
        replyArrives(() -> store.pin("0400000002") != null);
        // The first pin is kept so the second send can be told apart by a changed pin.
        String first = store.pin("0400000002");

        // After recreate, the controller gives the new activity, and the old reference is dropped.
        login = c.get();
        type(login, R.id.send_sms_number, "0400000002");
        login.findViewById(R.id.send_sms_btn).performClick();
        c.pause().stop(); // the user leaves the app while the pin is sent
        replyArrives(() -> !first.equals(store.pin("0400000002")));
        c.restart().resume();
        // The reply delivered while stopped takes effect on resume and moves to the pin screen.
        shown(login, LoginResetPasswordHavePinFragment.class);

        type(login, R.id.reset_pin, store.pin("0400000002"));
        type(login, R.id.reset_password, "newpass2");
        type(login, R.id.reset_confirm_password, "newpass2");
        login.findViewById(R.id.reset_save_password_btn).performClick();
        c.recreate();
        // A cleared pin shows that the store accepted the reset.
        replyArrives(() -> store.pin("0400000002") == null);
        shown(c.get(), LoginResetPasswordHavePinFragment.class);
        c.pause().stop().destroy();
    }

    @Test
    public void closingTheLoginScreenStopsItsAlbumArt() {
        ActivityController<LogInActivityV2> c = Robolectric.buildActivity(LogInActivityV2.class).setup();
        // The first image inside the first row of album art, whose position shows whether the art
        // still moves.
        View art = ((ViewGroup) ((ViewGroup) c.get().findViewById(R.id.album_arts)).getChildAt(0)).getChildAt(0);
        c.pause().stop().destroy();
        int left = art.getLeft();
        settle();
        // After destroy, settling must leave the image where it was.
        assertEquals(left, art.getLeft());
    }

    /** Waits until the store has taken the request, then lets its reply reach the main looper. */
    private void replyArrives(Callable<Boolean> taken) throws Exception {
        waitFor(taken);
        // The request being taken does not mean its reply has been posted yet, so ten rounds of 50
        // ms sleeps and settles give the reply about half a second to reach the main looper.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            settle();
        }
    }

    // ---- helpers, also used by FacebookLoginTest ----

    static Fragment current(LogInActivityV2 login) {
        // The fragment in the login container, or null before one is added.
        return login.getSupportFragmentManager().findFragmentById(R.id.login_fragment);
    }

    /** Waits until the login screen shows a fragment of the type. */
    <T extends Fragment> T shown(LogInActivityV2 login, Class<T> type) {
        return type.cast(waitFor(() -> type.isInstance(current(login)) && current(login).isResumed() ? current(login) : null));
    }

    /** The error the current fragment shows in the view, or null when it is hidden. */
    static String error(LogInActivityV2 login, int id) {
        TextView v = (TextView) current(login).getView().findViewById(id);
        // The text of a hidden error view counts as no error.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    /** The store's accounts as a test found them, put back after it: the server serves the whole run. */
    static class StoreAccounts {
        /**
         * The server's store object, whose accounts list is swapped back.
         */
        private final Object data;
        private final Field list;
        private final String saved;

        StoreAccounts() throws Exception {
            Field f = BookStoreServer.class.getDeclaredField("mStore");
            f.setAccessible(true);
            data = f.get(store);
            list = data.getClass().getDeclaredField("Accounts");
            list.setAccessible(true);
            // Turning the list into JSON makes a separate copy, so changes the test makes to the
            // live list do not change the snapshot.
            saved = new Gson().toJson(list.get(data));
        }

        void restore() throws Exception {
            // Locking store keeps the swap from mixing with other code that synchronizes on the
            // same server object.
            synchronized (store) {
                // Parsing with the field's generic type rebuilds the list with its real element
                // class, not plain maps.
                list.set(data, new Gson().fromJson(saved, list.getGenericType()));
            }
        }
    }
}
