/*
 * Drives the My Account tab end to end against the shared store server and the app's engine. Each
 * test logs in with the same store account, opens the tab and works its buttons and dialogs. It
 * then checks the shown layout, the account_prefs and viewerPreferences entries, the books folder
 * and the engine's activation state. The last three tests hold the engine or an HTTP answer back
 * with latches, to check that the screen copes when results arrive late.
 */
package au.com.solretro.dlreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import au.com.solretro.dlreader.login.LogInActivityV2;

import com.peldevo.dlreader.DLReaderApplication;
import com.peldevo.dlreader.DRMProcessorClient;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** My Account: activation with an Adobe ID, deactivation, logout, links, version and picture. */
public class AccountTest extends AppTest {

    @Test
    public void myAccountActivatesWithAnAdobeIdAndDeactivates() {
        MainActivity main = openAccount();
        // A fresh login starts on the not-activated layout, so the activation button is there to
        // click.
        assertEquals(R.id.device_not_activated_layout, shownLayout(main));
        enterAdobeId(main, "alice@adobe.example", "secret");
        waitForLayout(main, R.id.device_activated_layout);
        assertEquals("alice@adobe.example", text(main, R.id.username_display_field));
        // The activated ID is saved under the mobile number used to log in, which is the key
        // account_prefs uses.
        assertEquals("alice@adobe.example",
                main.getSharedPreferences("account_prefs", 0).getString("0400000001", null));

        click(main, R.id.account_button_deactivation);
        assertEquals(main.getString(R.string.deactivate_warning), dialogMessage(main));
        // The positive button confirms the deactivation warning; waiting for the layout covers the
        // engine call finishing on its own thread.
        accountDialog(main).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForLayout(main, R.id.device_not_activated_layout);
        assertFalse(DRMProcessorClient.getInstance().isDeviceActivated());
        // Deactivating stays on this screen: no other activity is started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void activationRefusesAnEmptyIdAndWorksOnlyOnline() {
        MainActivity main = openAccount();
        // An empty ID gets a dialog, and dismissing it clears the way for the offline attempt that
        // follows.
        enterAdobeId(main, "", "secret");
        assertEquals(main.getString(R.string.blank_username_or_pw), dialogMessage(main));
        accountDialog(main).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network makes the app see no connection. The activation button then
        // gives the no-network dialog, and the layout and engine state stay unchanged.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(main, R.id.account_button_activation);
        assertEquals(main.getString(R.string.no_network_access), dialogMessage(main));
        assertEquals(R.id.device_not_activated_layout, shownLayout(main));
        assertFalse(DRMProcessorClient.getInstance().isDeviceActivated());
    }

    @Test
    public void anotherAdobeIdForThisMobileWarnsThenReplacesTheBooks() throws Exception {
        File book = putBook();
        MainActivity main = openAccount();
        SharedPreferences accounts = main.getSharedPreferences("account_prefs", 0);
        // A stored ID for this mobile turns the later activation into a change of account, which
        // brings a warning instead of activating at once.
        accounts.edit().putString("0400000001", "first@adobe.example").commit();

        click(main, R.id.account_button_activation);
        View form = adobeIdForm(main);
        // The ID used before is offered.
        assertEquals("first@adobe.example", ((EditText) form.findViewById(R.id.edittext_username)).getText().toString());
        ((EditText) form.findViewById(R.id.edittext_username)).setText("second@adobe.example");
        ((EditText) form.findViewById(R.id.edittext_password)).setText("secret");
        form.findViewById(R.id.button_activate).performClick();
        settle();
        assertEquals(main.getString(R.string.warning_activate), dialogMessage(main));
        assertFalse(DRMProcessorClient.getInstance().isDeviceActivated());

        accountDialog(main).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForLayout(main, R.id.device_activated_layout);
        assertEquals("second@adobe.example", text(main, R.id.username_display_field));
        assertEquals("second@adobe.example", accounts.getString("0400000001", null));
        // Confirming the change of account deletes the book copied in under the old ID.
        assertFalse(book.exists());
    }

    @Test
    public void logoutMovesTheBooksToTheUsersFolderDeactivatesAndReturnsToLogin() throws Exception {
        File book = putBook();
        MainActivity main = openAccount();
        enterAdobeId(main, "alice@adobe.example", "secret");
        waitForLayout(main, R.id.device_activated_layout);
        // The thumbnails folder is named next to the book so that its removal by logout can be
        // checked.
        File thumbnails = new File(book.getParentFile(), "thumbnails");

        // The logout button sits in the action bar's custom view, not in the fragment's layout.
        main.getSupportActionBar().getCustomView().findViewById(R.id.logout).performClick();
        settle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.logout_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        follow(main, LogInActivityV2.class);
        assertTrue(main.isFinishing());

        // Books move into a folder named by StorageUtil.MD5 of the store user ID, here 1001,
        // inside the folder that held them.
        File moved = new File(new File(book.getParentFile(), StorageUtil.MD5("1001")), book.getName());
        assertTrue(moved.exists());
        assertFalse(book.exists());
        assertFalse(thumbnails.exists());
        SharedPreferences prefs = main.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);
        assertNull(prefs.getString("user_name", null));
        assertNull(prefs.getString("password", null));
        // The credentials are dropped, but the user ID is kept as previous_user_id.
        assertEquals("1001", prefs.getString("previous_user_id", null));
        assertFalse(DRMProcessorClient.getInstance().isDeviceActivated());
    }

    @Test
    public void accountShowsUserVersionPictureAndLinksToSignupAndAbout() {
        MainActivity main = openAccount();
        // The picture loads in the background, so the test polls for its drawable instead of
        // reading it at once.
        assertEquals("Hi, Alice!", text(main, R.id.username));
        assertTrue(text(main, R.id.buildNumber), text(main, R.id.buildNumber).startsWith("Version: 1.0"));
        ImageView picture = (ImageView) main.findViewById(R.id.profilepic);
        waitFor(() -> picture.getDrawable() != null);

        click(main, R.id.account_button_create);
        // Signup opens the configured link with a VIEW intent rather than an in-app screen.
        Intent signup = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, signup.getAction());
        assertEquals(main.getString(R.string.signup_link), signup.getDataString());

        click(main, R.id.aboutApp);
        AboutActivity about = follow(main, AboutActivity.class);
        assertTrue(text(about, R.id.about_version).contains("1.0"));
    }

    @Test
    public void activationFinishesWhileTheEngineIsStillBusyWithTheJoinedAccounts() throws Exception {
        MainActivity main = openAccount();
        click(main, R.id.account_button_activation);
        View form = adobeIdForm(main);
        ((EditText) form.findViewById(R.id.edittext_username)).setText("alice@adobe.example");
        ((EditText) form.findViewById(R.id.edittext_password)).setText("secret");
        form.findViewById(R.id.button_activate).performClick();
        // The progress dialog shown at submit is captured before the engine is held, so that its
        // closing can be timed.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        CountDownLatch engine = holdEngine(); // after the activation, before the joined accounts
        // This thread frees the engine after 5 s at the latest, so the test cannot hang if the
        // screen never finishes.
        new Thread(() -> {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ignored) {
            }
            engine.countDown();
        }).start();
        long begin = System.currentTimeMillis();
        waitFor(() -> !progress.isShowing());
        // With the engine held for up to 5 s, a gap under 4 s means the dialog closed before the
        // engine was released.
        assertTrue(System.currentTimeMillis() - begin < 4000); // the UI thread did not wait for the engine
        // Releasing early lets the pending engine work finish, so the activated layout and the
        // saved ID can be checked.
        engine.countDown();
        waitForLayout(main, R.id.device_activated_layout);
        assertEquals("alice@adobe.example",
                main.getSharedPreferences("account_prefs", 0).getString("0400000001", null));
    }

    @Test
    public void deactivationEndingAfterTheScreenHasGoneStillDeactivates() throws Exception {
        MainActivity main = openAccount();
        enterAdobeId(main, "alice@adobe.example", "secret");
        waitForLayout(main, R.id.device_activated_layout);
        // Holding the engine keeps the deactivation pending while the fragment is removed.
        CountDownLatch engine = holdEngine();
        try {
            click(main, R.id.account_button_deactivation);
            accountDialog(main).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
            FragmentManager fm = main.getSupportFragmentManager();
            // Removing AccountFragment before the engine answers makes the result arrive with no
            // screen left to update.
            fm.beginTransaction().remove(fm.findFragmentByTag("AccountFragment")).commit();
            fm.executePendingTransactions();
        } finally {
            // The latch is released in finally so that a failing step cannot leave the engine
            // blocked for closeApp.
            engine.countDown();
        }
        // idleEngine lets the deactivation finish and its callback run on the looper before the
        // state is read.
        idleEngine();
        assertFalse(DRMProcessorClient.getInstance().isDeviceActivated());
    }

    @Test
    public void accountScreenGoesIntoAContainerAndMayGoBeforeItsPictureArrives() throws Exception {
        MainActivity main = openAccount();
        CountDownLatch picture = new CountDownLatch(1);
        // Port 0 lets the system pick a free port; this server relays the store's profile picture
        // only after the latch opens.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            byte[] png;
            try (InputStream in = new URL(store.baseUrl() + "images/profile/1001.png").openStream()) {
                // The store connection is opened before waiting, so only this server's own answer
                // is held back.
                picture.await();
                png = in.readAllBytes();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        slow.start();
        Throwable[] failure = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // An uncaught exception on any other thread is recorded here, so the test can assert that
        // none happened.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failure[0] = e);
        try {
            // Pointing profile_image_url at the slow server makes the new fragment load its
            // picture from there.
            main.getSharedPreferences("viewerPreferences", 0).edit().putString("profile_image_url",
                    "http://127.0.0.1:" + slow.getAddress().getPort() + "/me.png").commit();
            FragmentManager fm = main.getSupportFragmentManager();
            AccountFragment account = new AccountFragment();
            // The fragment is added to a plain container and removed again before its picture
            // arrives.
            fm.beginTransaction().add(R.id.viewswitcher, account, "added").commit();
            fm.executePendingTransactions();
            ImageView view = (ImageView) account.getView().findViewById(R.id.profilepic);
            fm.beginTransaction().remove(account).commit();
            fm.executePendingTransactions();
            picture.countDown();
            // The wait ends on either a recorded failure or the picture reaching the view that the
            // removed fragment left behind.
            waitFor(() -> failure[0] != null || view.getDrawable() != null);
            assertNull(failure[0]);
        } finally {
            // Counting down again frees the server thread if the test failed before the first
            // countdown. The old handler is put back and the server is stopped.
            picture.countDown();
            Thread.setDefaultUncaughtExceptionHandler(before);
            slow.stop(0);
        }
    }

    /** Keeps the engine busy, after what is queued so far, until the latch is counted down. */
    private CountDownLatch holdEngine() {
        // The returned latch is the only way to release the engine; an interrupted wait also ends
        // the task.
        CountDownLatch open = new CountDownLatch(1);
        DLReaderApplication.submitRMSDKOperation(new Runnable() {
            public void run() {
                try {
                    open.await();
                } catch (InterruptedException ignored) {
                }
            }
        });
        return open;
    }

    private File putBook() throws Exception {
        // The book is copied from the store's file 5001 into the folder that logout and a change
        // of account act on.
        File book = new File(new StorageUtil().getDigitalEditionsFolder(), "harbour.epub");
        try (InputStream in = new URL(store.baseUrl() + "files/5001.epub").openStream()) {
            Files.copy(in, book.toPath());
        }
        return book;
    }

    private MainActivity openAccount() {
        // Every test uses this store account, whose mobile number is the key checked in
        // account_prefs.
        MainActivity main = logIn("0400000001", "reader1");
        click(main, R.id.tab_my_account);
        return main;
    }

    private View adobeIdForm(MainActivity main) {
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("activate_dialog")).getView();
    }

    private void enterAdobeId(MainActivity main, String id, String password) {
        click(main, R.id.account_button_activation);
        View form = adobeIdForm(main);
        ((EditText) form.findViewById(R.id.edittext_username)).setText(id);
        ((EditText) form.findViewById(R.id.edittext_password)).setText(password);
        form.findViewById(R.id.button_activate).performClick();
        settle();
    }

    private AlertDialog accountDialog(MainActivity main) {
        // Fails with a message, rather than a NullPointerException, when no account dialog is up.
        DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AccountDialog");
        assertNotNull("no account dialog", f);
        return (AlertDialog) f.getDialog();
    }

    private String dialogMessage(MainActivity main) {
        return shadowOf(accountDialog(main)).getMessage().toString();
    }

    private int shownLayout(MainActivity main) {
        // The ViewSwitcher's current child is one of the two account layouts, compared by ID.
        return ((ViewSwitcher) main.findViewById(R.id.account_viewswitcher)).getCurrentView().getId();
    }

    private void waitForLayout(MainActivity main, int layout) {
        waitFor(() -> shownLayout(main) == layout);
    }
}
