/*
 * Holds one shared AsyncHttpClient that every ReaderHttpApi call goes through. It turns relative
 * API paths into absolute URLs under BASE_URL and sets a 60-second timeout before each request.
 * setCookieStorage installs the cookie store shared by all requests, and clearCookieStorage
 * empties it.
 */
package au.com.solretro.dlreader;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

public class ReaderHttpClient {

    private static String TAG = "ReaderHttpClient";
    public static boolean isUAT = false; // Should be only for debugging, must be false on release
    // The system property dlreader.store.url (ending with "/") points the app at another store server
    public static final String BASE_URL = System.getProperty("dlreader.store.url", isUAT ? "https://uat-books.store.example/" : "https://books.store.example/");

    /**
     * Static, so cookies, timeout and pending requests are shared by every caller.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    private static PersistentCookieStore cookieStore = null;

    public static void setCookieStorage(PersistentCookieStore store) {
        cookieStore = store;
        client.setCookieStore(cookieStore);
    }

    public static void clearCookieStorage() {
        // Nothing happens until setCookieStorage has supplied a store.
        if (cookieStore != null) {
            cookieStore.clear();
        }
    }

    public static void get(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        Log.i(TAG, "get on : " + getAbsoluteUrl(url) + "/" + params);
        // 60000 ms is 60 seconds; it is set on every call because the client is shared.
        client.setTimeout(60000);
        client.get(context, getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // Post parameters carry passwords and access tokens, so only the URL is logged
        Log.i(TAG, "post on : " + getAbsoluteUrl(url));
        client.setTimeout(60000);
        client.post(context, getAbsoluteUrl(url), params, responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        // Plain concatenation, so relative paths such as "api/login" must not start with "/".
        return BASE_URL + relativeUrl;
    }

    public static void cancelRequests(Context context, boolean mayInterruptIfRunning) {
        // Cancels only the requests that were started with this same Context.
        client.cancelRequests(context, mayInterruptIfRunning);
    }

}
