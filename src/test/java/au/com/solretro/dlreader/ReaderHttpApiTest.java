/*
 * Tests ReaderHttpApi, the app's store client, against the test store the tests inherit. Every
 * call reports through an Answer, which keeps the last callback as one string for the tests to
 * compare. Without a network, every call must report the connectivity reason. With a network,
 * response interceptors added to the static Apache client inside ReaderHttpClient rewrite the
 * store's answers. These force parse failures, error statuses and failed logins, and hold answers
 * so a cancel can happen while requests are in flight. Each interceptor is removed by its class in
 * a finally block, because the client is shared by every later request.
 */
package au.com.solretro.dlreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;

import au.com.solretro.dlreader.ReaderHttpApi.CustomerProducts;
import au.com.solretro.dlreader.login.LogInActivityV2;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.loopj.android.http.AsyncHttpClient;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import org.apache.http.HttpResponseInterceptor;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ReaderHttpApiTest extends AppTest {

    private final ReaderHttpApi api = ReaderHttpApi.getInstance();
    private Context app;

    @Before
    public void app() {
        // Fetched before each test, so the calls and string lookups use that test's application
        // context.
        app = RuntimeEnvironment.getApplication();
    }

    /** Takes what a call reports: "started", "in", "books", "response", or "reason: message". */
    static class Answer implements ReaderHttpApi.LoginListener, ReaderHttpApi.GetBooksListener,
            ReaderHttpApi.RequestCallback {
        /**
         * Only the latest callback is kept, so "started" is overwritten when a login finishes.
         * onGetBooksError has no reason code and writes 0, so every error compares in one "reason:
         * message" form.
         */
        String value;

        public void onLoginStarted() { value = "started"; }
        public void onLoggedIn(String name, String id, String picture, String email) { value = "in"; }
        public void onLoginError(int reason, String message) { value = reason + ": " + message; }
        public void onReceivedBooks(CustomerProducts products) { value = "books"; }
        public void onGetBooksError(String message) { value = "0: " + message; }
        public void onResponseReceived(JSONObject result) { value = "response"; }
        public void onError(int reason, String message) { value = reason + ": " + message; }
    }

    private String answer(Answer a) {
        // Treats null and "started" as still pending, so a login is awaited past its start report
        // to its final one. Any other value ends the wait and is returned.
        return waitFor(() -> a.value == null || a.value.equals("started") ? null : a.value);
    }

    @Test
    public void withoutNetworkEveryCallSaysSoAndSendsNothing() {
        // With no active network the app sees no connection at all. The expected text joins the
        // connectivity reason and the no-internet string, the way onError and onLoginError write
        // them.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String offline = ReaderHttpApi.ERROR_REASON_CONNECTIVITY + ": " + app.getString(R.string.connection_error_no_internet);
        Answer[] a = new Answer[8];
        for (int i = 0; i < a.length; i++) {
            a[i] = new Answer();
        }
        api.login(app, "0400000001", "reader1", a[0]);
        assertEquals(offline, a[0].value); // at once, never "started"
        // Gives the social calls an open session, so their failure can only come from the missing
        // network.
        Session.openForTest("fb-token-ben", new GraphUser("200002", "Ben Carter", "ben@example.com"));
        api.socialLogin(app, a[1]);
        api.socialLoginRegisterMerge(app, "fb-token-ben", a[2]);
        api.socialRegister(app, "fb-token-dana", a[3]);
        api.socialMerge(app, "alice@example.com", "0400000001", "reader1", "fb-token-alice", a[4]);
        api.forgotPasswordStep1(app, "0400000002", a[5]);
        api.forgotPasswordStep2(app, "0400000002", "newpass2", "123456", a[6]);
        api.getDownloadLink(app, 7001, 5001, a[7]);
        // Answers may come after the call returns, so each one is waited for rather than read
        // directly.
        for (Answer each : a) {
            assertEquals(offline, answer(each));
        }
        Answer books = new Answer();
        // getMyBooksV2 reports through onGetBooksError, so its text carries 0 instead of the
        // connectivity reason. It is read without a wait, so this report must come before the call
        // returns.
        api.getMyBooksV2(app, 0, 500, books, true);
        assertEquals("0: " + app.getString(R.string.connection_error_no_internet), books.value);
    }

    @Test
    public void productListThatCannotBeReadOrFailsIsReportedWithoutARetry() throws Exception {
        Answer in = new Answer();
        // The list calls below need a logged-in session, so the login is awaited to its end first.
        api.login(app, "0400000001", "reader1", in);
        assertEquals("in", answer(in));

        // The body is consumed before it is replaced, and the HTML stands where the product list
        // was expected, so only the parse message may come back.
        assertEquals("0: Failed to parse product list", books(true, (response, context) -> {
            response.getEntity().consumeContent(); // gives the connection back
            response.setEntity(new StringEntity("<html>Closed</html>"));
        }));
        String failed = "0: " + app.getString(R.string.get_book_list_error);
        // A 503 on every answer ends in the generic list error.
        assertEquals(failed, books(true, (response, context) -> response.setStatusCode(503)));
        // No interceptor is added here, so the failure comes only from the sessions the store has
        // forgotten.
        store.forgetSessions();
        assertEquals(failed, books(false, null)); // 401, and this call may not log in again
    }

    @Test
    public void productListIsReportedFailedWhenTheLoginAgainFails() throws Exception {
        // With the sessions forgotten, the first list request is refused, and retry true makes the
        // api log in again.
        store.forgetSessions();
        // The list answers 401, then the login gets an error page
        assertEquals("0: " + app.getString(R.string.get_book_list_error), books(true, (response, context) -> {
            // Only 200 answers are rewritten, so the list's refusal passes unchanged and only the
            // login's reply becomes a 503 page.
            if (response.getStatusLine().getStatusCode() == 200) {
                response.getEntity().consumeContent();
                response.setEntity(new StringEntity("<html>Unavailable</html>"));
                response.setStatusCode(503);
            }
        }));
    }

    @Test
    public void requestsCancelledWithTheirContextAnswerNothing() throws Exception {
        // go releases the held answers. The latch counts the two answers that reached the
        // interceptor, so the cancel runs only while both requests are held.
        AtomicBoolean go = new AtomicBoolean();
        CountDownLatch answered = new CountDownLatch(2);
        HttpResponseInterceptor hold = (response, context) -> {
            answered.countDown();
            // The answer thread stays here until go is set, whatever the cancel does to it, so
            // both requests are still unfinished when cancelRequests runs.
            while (!go.get()) {
                LockSupport.parkNanos(1000000); // keeps the interrupt of a cancel
            }
        };
        http().addResponseInterceptor(hold);
        Answer post = new Answer();
        Answer get = new Answer();
        try {
            api.login(app, "0400000001", "reader1", post);
            api.getDownloadLink(app, 7001, 5001, get);
            assertTrue(answered.await(15, TimeUnit.SECONDS)); // the store has answered both
            // Cancels the requests started with this context while both are still held.
            ReaderHttpClient.cancelRequests(app, true);
        } finally {
            // Set in finally so the held threads never spin for ever if the wait or the cancel
            // throws.
            go.set(true);
        }
        // Twenty rounds of 50 ms, about one second, with the looper settled each time. The checks
        // below then mean nothing was reported, not that a report was still on its way.
        for (int i = 0; i < 20; i++) {
            settle();
            Thread.sleep(50);
        }
        // Each lambda has its own class, so removal by class takes out only this interceptor.
        http().removeResponseInterceptorByClass(hold.getClass());
        // The login reported its start before the cancel and nothing after it; the download link
        // reported nothing at all.
        assertEquals("started", post.value);
        assertNull(get.value);
    }

    private DefaultHttpClient http() throws Exception {
        // Interceptors must go on the Apache client underneath the AsyncHttpClient, which is
        // reachable only through the static client field. Being static, anything added here
        // touches every later request until it is removed.
        Field f = ReaderHttpClient.class.getDeclaredField("client");
        f.setAccessible(true);
        return (DefaultHttpClient) ((AsyncHttpClient) f.get(null)).getHttpClient();
    }

    /** Asks for the books while the store's answers pass through the given change. */
    private String books(boolean retry, HttpResponseInterceptor change) throws Exception {
        // The change is added before the call and removed in finally, so it never reaches a later
        // request, even when the wait fails. A null change leaves the store's answers untouched.
        DefaultHttpClient http = http();
        if (change != null) {
            http.addResponseInterceptor(change);
        }
        try {
            Answer books = new Answer();
            api.getMyBooksV2(app, 0, 500, books, retry);
            return answer(books);
        } finally {
            if (change != null) {
                http.removeResponseInterceptorByClass(change.getClass());
            }
        }
    }

    @Test
    public void facebookTokenTheStoreRefusesOnRenewalAsksToLogInWithFacebookAgain() {
        // The test logs in by the Facebook path, swaps the token for one the store refuses, then
        // drops the store's sessions. getMyBooksV2 must then renew with the refused token.
        LogInActivityV2 login = launch();
        Session.openForTest("fb-token-ben", new GraphUser("200002", "Ben Carter", "ben@example.com"));
        MainActivity main = follow(login, MainActivity.class);
        Session.openForTest("fb-token-revoked", new GraphUser("200002", "Ben Carter", "ben@example.com"));
        store.forgetSessions();

        Answer books = new Answer();
        api.getMyBooksV2(main, 0, 500, books, true);
        // Passes once any showing alert carries the relogin message. The books listener must stay
        // empty, because the failure goes to the dialog and not to the listener.
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d instanceof AlertDialog && "Please relogin using your Facebook account"
                        .equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                    return true;
                }
            }
            return false;
        });
        assertNull(books.value);
    }
}
