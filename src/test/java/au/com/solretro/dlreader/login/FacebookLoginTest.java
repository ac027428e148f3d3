/*
 * Drives Facebook sign-in on the login screen against the shared book store server. It covers a
 * Facebook user already joined to an account, a new user who registers or connects an existing
 * account, an email that matches an account, and refused sign-ins. Each test opens the screen
 * through facebook(), waits for the fragment the activity swaps in, and then acts on that
 * fragment's views. The store's accounts are copied before each test and written back after it,
 * because joins and merges would otherwise change the server for every later test.
 */
package au.com.solretro.dlreader.login;

import static au.com.solretro.dlreader.login.LoginTest.current;
import static au.com.solretro.dlreader.login.LoginTest.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import au.com.solretro.dlreader.AppTest;
import au.com.solretro.dlreader.MainActivity;
import au.com.solretro.dlreader.R;
import au.com.solretro.dlreader.ReaderHttpApi;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class FacebookLoginTest extends AppTest {

    /**
     * Copy of the store's accounts taken before each test; restoreAccounts must run after every
     * test so a join made here does not reach later tests.
     */
    private LoginTest.StoreAccounts accounts;

    @Before
    public void keepAccounts() throws Exception {
        accounts = new LoginTest.StoreAccounts();
    }

    @After
    public void restoreAccounts() throws Exception {
        accounts.restore();
    }

    @Test
    public void joinedFacebookAccountLogsStraightIn() {
        // This token's user is already linked to an account, so no merge screen appears and
        // MainActivity starts directly.
        LogInActivityV2 login = facebook("fb-token-ben", "200002", "Ben Carter", "ben@example.com");
        MainActivity main = follow(login, MainActivity.class);
        SharedPreferences p = prefs(main);
        // The saved name is the account's own first name, not the full Facebook name given to the
        // session.
        assertEquals("Ben", p.getString("user_name", null));
        assertEquals("1002", p.getString("user_id", null));
        assertTrue(p.getBoolean("is_social_login", false));
    }

    @Test
    public void newFacebookUserReadsTheTermsAcceptsThemAndRegisters() {
        LogInActivityV2 login = facebook("fb-token-dana", "200004", "Dana Fox", "dana@example.com");
        shown(login, LoginMergeFragment.class);
        assertEquals("Dana Fox", label(login, R.id.facebook_name));
        assertEquals("dana@example.com", label(login, R.id.free_trial));
        // The count of shown dialogs lets the test prove that the click opened neither a progress
        // dialog nor an alert.
        int dialogs = ShadowDialog.getShownDialogs().size();
        click(login, R.id.startFreeTrialButton); // terms not accepted: no registering
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        click(login, R.id.terms_and_conditions);
        LoginTermsConditionFragment terms = shown(login, LoginTermsConditionFragment.class);
        WebView page = (WebView) terms.getView().findViewById(R.id.terms_condition_webview);
        assertEquals(store.baseUrl() + "support/termshtml", shadowOf(page).getLastLoadedUrl());
        login.onBackPressed();
        shown(login, LoginMergeFragment.class);
        // Going back must close the dialog shown while the terms page loads, even though the
        // WebView never reported the page as finished.
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the page never finished loading

        // Once the box is ticked, the same button registers, and the new account takes its email
        // from the Facebook user.
        click(login, R.id.agree_terms_checkbox);
        click(login, R.id.startFreeTrialButton);
        shown(login, LoginStartReadingFragment.class);
        click(login, R.id.startListeningButton);
        MainActivity main = follow(login, MainActivity.class);
        assertEquals("Dana", prefs(main).getString("user_name", null));
        assertEquals("dana@example.com", prefs(main).getString("email", null));
    }

    @Test
    public void newFacebookUserConnectsAnAccountThatIsFreeAndTheRightPassword() {
        LogInActivityV2 login = facebook("fb-token-dana", "200004", "Dana Fox", "dana@example.com");
        shown(login, LoginMergeFragment.class);
        click(login, R.id.mergeAccountButton);
        LoginNowAccountFragment connect = shown(login, LoginNowAccountFragment.class);
        // The fragment used for plain login is reused here, and its title shows it is in connect
        // mode.
        assertEquals("Connect Accounts", ((TextView) connect.getView().findViewById(R.id.title)).getText().toString());

        type(login, R.id.login_mobile_number, "0400000002"); // Ben has his own Facebook account
        type(login, R.id.login_password, "reader2");
        click(login, R.id.login_now_account_btn);
        // An account already tied to a Facebook user is refused with an alert, while a wrong
        // password gives an inline error.
        alert(login.getString(R.string.merge_failed_already_merged));

        type(login, R.id.login_mobile_number, "0400000001");
        type(login, R.id.login_password, "wrong1");
        click(login, R.id.login_now_account_btn);
        waitFor(() -> login.getString(R.string.facebook_merge_failed).equals(error(login, R.id.login_error)));

        // The mobile number typed before stays in place, so only the password is changed.
        type(login, R.id.login_password, "reader1");
        click(login, R.id.login_now_account_btn);
        shown(login, LoginStartReadingFragment.class);
        SharedPreferences p = prefs(login);
        assertEquals("1001", p.getString("user_id", null));
        assertEquals("0400000001", p.getString("mobile_number", null));
        assertTrue(p.getBoolean("is_social_login", false));
        // After a social login no password is stored, so later logins have to come through
        // Facebook.
        assertNull(p.getString("password", null)); // Facebook logs in again, not the password
    }

    @Test
    public void facebookEmailOfAnAccountConnectsWithThatAccountsPassword() {
        // This Facebook email matches an account with no Facebook link, so the app asks for that
        // account's password instead of offering registration.
        LogInActivityV2 login = facebook("fb-token-alice", "200001", "Alice Brown", "alice@example.com");
        shown(login, LoginEmailFoundFragment.class);
        assertEquals("Alice Brown", label(login, R.id.facebook_name));
        assertEquals("alice@example.com", label(login, R.id.free_trial));

        type(login, R.id.merge_password_edittext, "wrong1");
        click(login, R.id.connectButton);
        waitFor(() -> login.getString(R.string.facebook_merge_failed).equals(error(login, R.id.email_found_error)));

        type(login, R.id.merge_password_edittext, "reader1");
        click(login, R.id.connectButton);
        LoginStartReadingFragment start = shown(login, LoginStartReadingFragment.class);
        assertEquals("Alice", prefs(login).getString("user_name", null));
        assertEquals("1001", prefs(login).getString("user_id", null));
        assertNull(prefs(login).getString("password", null));

        // The first cover is captured before leaving, because the fragment's view is not reached
        // after back.
        View cover = ((ViewGroup) start.getView().findViewById(R.id.album_carousel)).getChildAt(0);
        login.onBackPressed(); // the welcome screen is closed: its carousel stops
        settle();
        // The position is read between two settles: if the carousel were still moving, the second
        // settle would shift the cover.
        int left = cover.getLeft();
        settle();
        assertEquals(left, cover.getLeft());
    }

    @Test
    public void connectingAnAccountJoinedMeanwhileSaysSoAndClosesTheProgress() {
        LogInActivityV2 login = facebook("fb-token-alice", "200001", "Alice Brown", "alice@example.com");
        shown(login, LoginEmailFoundFragment.class);
        boolean[] joined = new boolean[1]; // the same Facebook user joins the account elsewhere
        // A merge made straight through the API with the same token joins the account before the
        // screen's own request, so that request fails as already merged.
        ReaderHttpApi.getInstance().socialMerge(login, "alice@example.com", "", "reader1", "fb-token-alice",
                new ReaderHttpApi.RequestCallback() {
                    public void onResponseReceived(JSONObject result) {
                        joined[0] = true;
                    }

                    public void onError(int reasonId, String errorMessage) {
                    }
                });
        waitFor(() -> joined[0]);
        type(login, R.id.merge_password_edittext, "reader1");
        click(login, R.id.connectButton);
        alert(login.getString(R.string.merge_failed_already_merged));
        // Every progress dialog shown during the attempt must be closed, not only the latest one.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof ProgressDialog && d.isShowing());
        }
    }

    @Test
    public void facebookLoginNeedsTheEmailAndATokenTheStoreKnows() {
        // With no email on the Facebook user, the app alerts and closes the session instead of
        // asking the store.
        LogInActivityV2 login = facebook("fb-token-dana", "200004", "Dana Fox", null);
        alert(login.getString(R.string.error_facebook_login_email_required));
        assertTrue(Session.getActiveSession().isClosed());

        // The session is opened again with the extra "email" argument; this gets the permission
        // alert and closes the session again.
        Session.openForTest("fb-token-dana", new GraphUser("200004", "Dana Fox", "dana@example.com"), "email");
        alert(login.getString(R.string.error_facebook_login_email_permission_required));
        assertTrue(Session.getActiveSession().isClosed());

        // The store does not know this token, so the error appears inline, the entry fragment
        // stays, and no activity starts.
        Session.openForTest("fb-token-unknown", new GraphUser("200009", "Eve Gray", "eve@example.com"));
        String shown = waitFor(() -> error(login, R.id.login_error));
        assertTrue(shown, shown.startsWith(login.getString(R.string.error_facebook_login) + ". Error : "));
        assertTrue(current(login) instanceof LoginMainFragment);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    // ---- helpers ----

    /** Opens the login screen and signs in to Facebook (stand-in) while its entry screen is resumed. */
    private LogInActivityV2 facebook(String token, String id, String name, String email) {
        LogInActivityV2 login = launch();
        // The session is opened only after launch, so the resumed activity sees it change; settle
        // then runs the work that the change posted.
        Session.openForTest(token, new GraphUser(id, name, email));
        settle();
        return login;
    }

    private <T extends Fragment> T shown(LogInActivityV2 login, Class<T> type) {
        // A fragment that is attached but not yet resumed does not count, so clicks never reach a
        // screen that is still being swapped in.
        return type.cast(waitFor(() -> type.isInstance(current(login)) && current(login).isResumed() ? current(login) : null));
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);
    }

    private static String label(LogInActivityV2 login, int id) {
        return ((TextView) current(login).getView().findViewById(id)).getText().toString();
    }

    /** Waits for an alert with the message (a progress dialog may have been shown after it). */
    private void alert(String message) {
        waitFor(() -> {
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                // String.valueOf turns a missing message into "null", so an alert without a
                // message never matches. Every shown dialog is scanned, not only the latest.
                if (d instanceof AlertDialog && d.isShowing()
                        && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                    return true;
                }
            }
            return false;
        });
    }
}
