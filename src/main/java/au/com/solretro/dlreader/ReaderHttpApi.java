/*
 * Wraps every backend call the reader makes: password and Facebook-based login, social
 * registration and account merge, the two-step password reset, paged book-list fetching and
 * per-book download links. Each request method first looks for an active network and reports
 * ERROR_REASON_CONNECTIVITY through its listener when there is none; otherwise it builds
 * RequestParams and hands them to ReaderHttpClient. The asynchronous handlers then turn a JSON
 * reply carrying ErrorCode, or a transport failure, into the listener's error callback. Login
 * state lives in the "viewerPreferences" SharedPreferences file: socialLogin writes it, and
 * refreshLogin and getMyBooksV2 read it back to log in again when the book list answers HTTP 401.
 * LoginTask runs after login and moves book files from the previous user's subfolder into the
 * shared digital editions folder.
 */
package au.com.solretro.dlreader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;

// ==================================================
// ReaderHttpApi
// This is a helper class that manages all network communication to the backend API.
// It uses @ReaderHttpClient to do all the actual communication.
//
// It also manages the credentials used for authentication and re-login automatically
// when receiving an HTTP 401 error (authentication failed) while fetching the book list.
//
// ==================================================

// TODO user interface should avoid binding direct with the response to avoid memory leaks
// and when class destroy at the same time responding to callback
// do all operation in this class then callback should be args

public class ReaderHttpApi {
    /**
     * Created lazily by getInstance; the class holds no per-instance fields, so the single
     * instance only gives callers a common entry point.
     */
    private static ReaderHttpApi mInstance = null;
    private static final String TAG = "DL Reader [ReaderHttpApi]";
    /**
     * Reason codes passed as reasonId to LoginListener.onLoginError and RequestCallback.onError.
     * CONNECTIVITY means no active network was found before sending, INVALID_SESSION that no open
     * Facebook session exists, ACCESS_TOKEN that the Graph me-request returned an error, and OTHER
     * covers backend and transport errors.
     */
    public static final int ERROR_REASON_OTHER = 0;
    public static final int ERROR_REASON_CONNECTIVITY = 1;
    public static final int ERROR_REASON_INVALID_SESSION = 2;
    public static final int ERROR_REASON_ACCESS_TOKEN = 3;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static ReaderHttpApi getInstance() {
        if (mInstance == null) {
            mInstance = new ReaderHttpApi();
        }
        return mInstance;
    }

    // ----------------------------------------
    // Authentication
    // ----------------------------------------

    public interface LoginListener {
        public void onLoginStarted(); // call when the login call is proceeded
        public void onLoggedIn(String firstName, String userId, String profileImageLink, String email); // call when the login successful
        public void onLoginError(int reasonId, String errorMessage); // call when login failed
    }

    /*
     * Login process flow
     * 1. call login() at which point connectivity is checked and login info is send to the network
     * 2. listen for onLoggedIn() event to determine if login successful or not
     */

    public void login(final Context context, String mobileNumber, String password, final LoginListener listener) {
        // Check if no connection
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null result means no default network; in that case no request is sent and the error is
        // reported synchronously, before login returns.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {

            listener.onLoginError(ERROR_REASON_CONNECTIVITY,
                    context.getString(R.string.connection_error_no_internet));

        } else {

            // Fires only after the connectivity check has passed, so a listener never sees a
            // started event followed by a connectivity error.
            listener.onLoginStarted();

            // The parameter names are the form fields api/login reads; DevType carries the device
            // model string from Build.MODEL.
            RequestParams params = new RequestParams();
            params.put("Mobile", mobileNumber);
            params.put("Password", password);
            params.put("DevType", android.os.Build.MODEL);

            // The handler callbacks run asynchronously after login has returned, so every outcome
            // except the connectivity error arrives later.
            ReaderHttpClient.post(context, "api/login", params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(JSONObject result) {

                    // The backend reports failures inside a successful HTTP reply with an
                    // ErrorCode field, so the parsed body must be checked for that key. The raw
                    // JSON text becomes errorMessage, which the retry listener in getMyBooksV2
                    // parses back for ErrorCode and ErrorMessage.
                    if (result.has("ErrorCode")) {
                        listener.onLoginError(ERROR_REASON_OTHER, result.toString());
                    } else {
                        // Login successful
                        String userId = result.optString("UserID");
                        // optString yields "" for absent fields, so a success body missing any of
                        // these still reaches onLoggedIn, with empty strings rather than nulls.
                        String firstName = result.optString("FirstName");
                        String profilePic = result.optString("ProfilePic");
                        String email = result.optString("Email");

                        listener.onLoggedIn(firstName, userId, profilePic, email);
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    // Any transport or HTTP-level failure gets the generic localized login
                    // message; the status code and body are dropped.
                    listener.onLoginError(ERROR_REASON_OTHER, context.getString(R.string.login_error_default));
                }
            });

        }

    }

    /**
     * Reuses the active Facebook session or restores one from the cache. It then fetches the Graph
     * user to confirm the token works, posts the token to api/sociallogin and, on a LoginSuccess
     * status, stores the user details in viewerPreferences before calling onLoggedIn.
     */
    public void socialLogin(final Context context, final LoginListener listener) {
        Session session = Session.getActiveSession();
        if (session == null) {
            session = Session.openActiveSessionFromCache(context);
        }
        // A missing or closed session fails at once with ERROR_REASON_INVALID_SESSION, and no
        // request is made.
        if (session == null || session.isClosed()) {
            Log.i("socialLogin", "session is empty or null");
            listener.onLoginError(ERROR_REASON_INVALID_SESSION, "Facebook session invalid");
            return;
        }
        // Read once, so the saved preference and the backend request both use the token of the
        // session the me-request was made with.
        final String accessToken = session.getAccessToken();
        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(final GraphUser user, Response response) {
                if (user != null) {
                    // The token is stored before the connectivity check and the backend call, so
                    // it stays saved even when those later steps fail.
                    final SharedPreferences viewerPreferences = context.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);
                    viewerPreferences.edit().putString("facebook_access_token", accessToken).commit();
                    // Check if no connection
                    ConnectivityManager cm =
                            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    // Connectivity is checked only after the Graph request has returned a user.
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    if (activeNetwork == null) {

                        listener.onLoginError(ERROR_REASON_CONNECTIVITY,
                                context.getString(R.string.connection_error_no_internet));
                        return;

                    } else {
                        final RequestParams params = new RequestParams();
                        params.put("Access_Token", accessToken);
                        params.put("DevType", android.os.Build.MODEL);
                        // "generated_device_uuid" is read here but not written in this class;
                        // "unknown" is sent when it has never been stored.
                        String deviceID = viewerPreferences.getString("generated_device_uuid", "unknown");
                        params.put("DevID", deviceID);
                        // Missing package info only leaves out AppVersion; the request still goes
                        // ahead.
                        try {
                            // Try to get the app version
                            PackageManager manager = context.getPackageManager();
                            PackageInfo pInfo = manager.getPackageInfo(context.getPackageName(), 0);
                            String version = pInfo.versionName;
                            params.put("AppVersion", version);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        ReaderHttpClient.post(context, "api/sociallogin", params, new JsonHttpResponseHandler() {

                            @Override
                            public void onSuccess(JSONObject results) {
                                String responseString = results.toString();
                                Log.i("socialLogin", responseString);
                                // The status arrives as text and is compared with the enum
                                // position plus one. LoginSuccess is the first constant, so
                                // getStringIndex gives "1", and only a status of "1" counts as
                                // success.
                                String status = results.optString("status");
                                results.optString("tstatus");
                                if (status.equals(SocialLoginStatus.LoginSuccess.getStringIndex())) {

                                    // If userDetails is missing or is not an object, result stays
                                    // an empty JSONObject and every optString below yields "", so
                                    // onLoggedIn is still called, with empty values.
                                    JSONObject result = new JSONObject();
                                    try {
                                        result = results.getJSONObject("userDetails");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Login successful
                                    String userId = result.optString("UserID");
                                    String firstName = result.optString("FirstName");
                                    String profilePic = result.optString("ProfilePic");
                                    String email = result.optString("Email");
                                    // last_login records the wall-clock time of this successful
                                    // login, in milliseconds.
                                    Calendar calendar = Calendar.getInstance();
                                    SharedPreferences.Editor editor = viewerPreferences.edit();

                                    // This flag makes refreshLogin and the 401 retry in
                                    // getMyBooksV2 choose socialLogin instead of password login.
                                    editor.putBoolean("is_social_login", true);
                                    editor.putString("user_name", firstName);
                                    editor.putString("email", email);
                                    editor.putString("user_id", userId);
                                    editor.putString("profile_image_url", profilePic);
                                    editor.putLong("last_login", calendar.getTimeInMillis());
                                    // commit writes synchronously, so the stored values are in
                                    // place before onLoggedIn runs.
                                    editor.commit();

                                    listener.onLoggedIn(firstName, userId, profilePic, email);
                                } else {
                                    // Every other status, including DoRegister and DoMerge,
                                    // arrives as the full JSON text with ERROR_REASON_OTHER;
                                    // callers must parse it to tell these cases apart.
                                    listener.onLoginError(ERROR_REASON_OTHER, results.toString());
                                }
                            }

                            @Override
                            public void onFailure(Throwable error, String content) {
                                Log.i("socialLogin", "error content = " + content);
                                listener.onLoginError(ERROR_REASON_OTHER, content);
                            }
                        });

                    }
                }
                // A Graph error is reported as ERROR_REASON_ACCESS_TOKEN with the SDK's error
                // message. When user is null and there is no error, no callback is made.
                if (response.getError() != null) {
                    Log.i("socialLogin", "refresh token error = " + response.getError());
                    listener.onLoginError(ERROR_REASON_ACCESS_TOKEN, response.getError().getErrorMessage());
                }
            }
        });
        // The me-request runs asynchronously, so socialLogin returns before any callback except
        // the invalid-session one.
        request.executeAsync();

    }

    /**
     * Posts the given token to the same api/sociallogin endpoint as socialLogin but stores
     * nothing. It passes the raw JSON to the callback and leaves the interpretation of the status
     * to the caller.
     */
    public void socialLoginRegisterMerge(final Context context, String accessToken, final RequestCallback callback) {
        // Check if no connection
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            callback.onError(ERROR_REASON_CONNECTIVITY,
                    context.getString(R.string.connection_error_no_internet));
        } else {
            final RequestParams params = new RequestParams();
            params.put("Access_Token", accessToken);
            params.put("DevType", android.os.Build.MODEL);

            SharedPreferences viewerPreferences = context.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);
            String deviceID = viewerPreferences.getString("generated_device_uuid", "unknown");
            params.put("DevID", deviceID);
            try {
                // Try to get the app version
                PackageManager manager = context.getPackageManager();
                PackageInfo pInfo = manager.getPackageInfo(context.getPackageName(), 0);
                String version = pInfo.versionName;
                params.put("AppVersion", version);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            ReaderHttpClient.post(context, "api/sociallogin", params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(JSONObject result) {
                    String responseString = result.toString();
                    Log.i("socialLogin", responseString);

                    // Only ErrorCode marks a failure here; a reply whose status is anything other
                    // than LoginSuccess still goes to onResponseReceived.
                    if (result.has("ErrorCode")) {
                        callback.onError(ERROR_REASON_OTHER, responseString);
                    } else {
                        // Login successful
                        callback.onResponseReceived(result);
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    // The callback receives the Throwable's message, not the response body.
                    Log.i("socialLogin", "error content = " + error.getMessage());
                    callback.onError(ERROR_REASON_OTHER, error.getMessage());
                }
            });
        }
    }

    /**
     * Registers a new account from the Facebook token through api/socialregister, sending the same
     * device and version fields; a successful reply is passed on unchanged.
     */
    public void socialRegister(final Context context, String accessToken, final RequestCallback callback) {
        // Check if no connection
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            callback.onError(ERROR_REASON_CONNECTIVITY,
                    context.getString(R.string.connection_error_no_internet));
        } else {
            final RequestParams params = new RequestParams();
            params.put("Access_Token", accessToken);
            params.put("DevType", android.os.Build.MODEL);

            SharedPreferences viewerPreferences = context.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);
            String deviceID = viewerPreferences.getString("generated_device_uuid", "unknown");
            params.put("DevID", deviceID);
            try {
                // Try to get the app version
                PackageManager manager = context.getPackageManager();
                PackageInfo pInfo = manager.getPackageInfo(context.getPackageName(), 0);
                String version = pInfo.versionName;
                params.put("AppVersion", version);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            ReaderHttpClient.post(context, "api/socialregister", params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(JSONObject result) {
                    if (result.has("ErrorCode")) {
                        callback.onError(ERROR_REASON_OTHER, result.toString());
                    } else {
                        // Registration successful
                        callback.onResponseReceived(result);
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    callback.onError(ERROR_REASON_OTHER, content);
                }
            });
        }
    }

    /**
     * Links the Facebook token to an existing account identified by email, mobile number and
     * password, through api/socialloginmerge.
     */
    public void socialMerge(final Context context, String email, String mobileNumber, String password, String accessToken, final RequestCallback callback) {
        // Check if no connection
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            callback.onError(ERROR_REASON_CONNECTIVITY,
                    context.getString(R.string.connection_error_no_internet));
        } else {
            final RequestParams params = new RequestParams();
            params.put("Email", email);
            params.put("Mobile", mobileNumber);
            params.put("Password", password);
            params.put("Access_Token", accessToken);
            params.put("DevType", android.os.Build.MODEL);


            SharedPreferences viewerPreferences = context.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);
            String deviceID = viewerPreferences.getString("generated_device_uuid", "unknown");
            params.put("DevID", deviceID);
            try {
                // Try to get the app version
                PackageManager manager = context.getPackageManager();
                PackageInfo pInfo = manager.getPackageInfo(context.getPackageName(), 0);
                String version = pInfo.versionName;
                params.put("AppVersion", version);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            ReaderHttpClient.post(context, "api/socialloginmerge", params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(JSONObject result) {
                    if (result.has("ErrorCode")) {
                        callback.onError(ERROR_REASON_OTHER, result.toString());
                    } else {
                        // Merge successful
                        callback.onResponseReceived(result);
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    // Every failure reports the generic localized error; the server's content is
                    // dropped.
                    callback.onError(ERROR_REASON_OTHER, context.getString(R.string.general_error));
                }
            });
        }
    }

    // Step 1 in the forget password process, submit mobile number and wait for sms pin to come through
    public void forgotPasswordStep1(final Context context, String mobileNumber, final RequestCallback callback) {
        // Check if no connection
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            callback.onError(ERROR_REASON_CONNECTIVITY,
                    context.getString(R.string.connection_error_no_internet));
        } else {
            final RequestParams params = new RequestParams();
            // The account/ endpoints use lower-case keys, unlike "Mobile" in api/login; each key
            // must match what its endpoint reads.
            params.put("mobile", mobileNumber);

            ReaderHttpClient.post(context, "account/forgotpasswordstep1", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject result) {
                    if (result.has("ErrorCode")) {
                        callback.onError(ERROR_REASON_OTHER, result.toString());
                    } else {
                        // Step 1 successful
                        callback.onResponseReceived(result);
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    callback.onError(ERROR_REASON_OTHER, content);
                }
            });
        }
    }

    // Step 2 in the forget password process, Receive pin and submit new password
    public void forgotPasswordStep2(final Context context, String hResetMobile, String newPassword, String resetPin,
                                    final RequestCallback callback) {
        // Check if no connection
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            callback.onError(ERROR_REASON_CONNECTIVITY,
                    context.getString(R.string.connection_error_no_internet));
        } else {
            // hResetMobile is sent unchanged as hresetmobile, together with the pin received by
            // SMS and the new password.
            final RequestParams params = new RequestParams();
            params.put("hresetmobile", hResetMobile);
            params.put("newPassword", newPassword);
            params.put("resetpin", resetPin);

            ReaderHttpClient.post(context, "account/forgotpasswordstep2", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject result) {
                    if (result.has("ErrorCode")) {
                        callback.onError(ERROR_REASON_OTHER, result.toString());
                    } else {
                        // Step 2 successful
                        callback.onResponseReceived(result);
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    callback.onError(ERROR_REASON_OTHER, content);
                }
            });
        }
    }

    // ----------------------------------------
    // Books list
    // ----------------------------------------

    // Use this for fetching books
    public static class CustomerBook {
        /**
         * Gson fills these fields by reflection, matching JSON keys to the field names exactly, so
         * their capitalization must follow the backend's keys. A renamed field is silently left
         * null or 0.
         */
        private String Title;
        private String Authors;
        private String ProductID;
        private String OrderID;
        private String ISBN;
        private int ProductType;
        private long FileSize;
        private String DownloadFileType;
        private String FulfilmentLink;
        /**
         * Maps cover size keys such as "Small" and "Large" to cover paths; the two thumbnail
         * getters read it.
         */
        private Map<String, String> CoverPath;

        public String getTitle() {
            return Title;
        }

        public String getAuthors() {
            return Authors;
        }

        public String getProductId() {
            return ProductID;
        }

        public String getOrderId() {
            return OrderID;
        }

        public String getIsbn() {
            return ISBN;
        }

        public int getProductType() {
            return ProductType;
        }

        public long getFileSize() {
            return FileSize;
        }

        public String getDownloadFileType() {
            return DownloadFileType;
        }

        public String getFulfilmentLink() {
            return FulfilmentLink;
        }

        public String getSmallThumbnail() {
            // A size key that is absent yields "" rather than null.
            return CoverPath.containsKey("Small") ? CoverPath.get("Small") : "";
        }

        public String getLargeThumbnail() {
            return CoverPath.containsKey("Large") ? CoverPath.get("Large") : "";
        }
    }

    public static class CustomerProducts {
        /**
         * Filled by Gson from the api/customerproductsnolinks reply; as in CustomerBook, the field
         * names must match the JSON keys.
         */
        private List<CustomerBook> Products;
        private int TotalRecords;
        private String CustomerID;

        public List<CustomerBook> getProducts() {
            return Products;
        }

        public int getTotalRecords() {
            return TotalRecords;
        }

        public String getCustomerId() {
            return CustomerID;
        }
    }

    public interface GetBooksListener {
        // Raises when book list has been retrieved successfully
        public void onReceivedBooks(CustomerProducts products);
        // Raises when error occurs
        public void onGetBooksError(String errorMessage);
    }

    /**
     * getMyBooksV2
     * This is the API for fetching my list of books; it does not include the download URL
     * for individual books, it will be fetched later when download is necessary.
     *
     * @param offset - Index of the first record to fetch
     * @param recordCount - Number of records to fetch
     * @param listener - Listener class to raise completed event
     * @param retryIfFailed - Indicate to retry this operation with login if failed
     */
    public void getMyBooksV2(Context context, final int offset, final int recordCount, final GetBooksListener listener,
                             final boolean retryIfFailed) {
        // Check if no connection
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // When there is no active network the listener receives only the message, since
        // GetBooksListener carries no reason code.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            listener.onGetBooksError(context.getString(R.string.connection_error_no_internet));
        } else {
            RequestParams params = new RequestParams();
            params.put("Offset", String.valueOf(offset));
            params.put("RecordCount", String.valueOf(recordCount));
            // The sort order is always "0"; offset and count are sent as decimal strings.
            params.put("SortBy", "0");

            // A plain AsyncHttpResponseHandler hands over the body as a String, so Gson can map it
            // straight onto CustomerProducts.
            ReaderHttpClient.get(context, "api/customerproductsnolinks", params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(String result) {
                    CustomerProducts products = null;
                    try {
                        Gson gson = new Gson();
                        // A parse exception, or a null result such as Gson gives for an empty
                        // body, leaves products null and leads to onGetBooksError.
                        products = gson.fromJson(result, CustomerProducts.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (products != null) {
                        listener.onReceivedBooks(products);
                    } else {
                        listener.onGetBooksError("Failed to parse product list"); // TODO should localize
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    // Check if error is 401, which indicate unauthorised, that the user is not log on
                    int statusCode = 0;
                    // Only an HttpResponseException carries a status; other failures, such as
                    // timeouts, keep statusCode at 0 and go straight to the book-list error.
                    if (error instanceof HttpResponseException) {
                        statusCode = ((HttpResponseException) error).getStatusCode();
                    }
                    // Example: a first call with retryIfFailed true gets 401 and logs in again.
                    // onLoggedIn then calls getMyBooksV2 with false, so a second 401 ends in
                    // onGetBooksError instead of looping.
                    if (retryIfFailed && statusCode == 401) {
                        // Refresh the login, then retry loading the books once
                        final SharedPreferences viewerPreferences = context.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);
                        // Captured when the 401 arrives, so last_login records that moment rather
                        // than the end of the re-login.
                        final Calendar calendar = Calendar.getInstance();
                        boolean isSocialLogin = viewerPreferences.getBoolean("is_social_login", false);
                        LoginListener loginListener = new LoginListener() {
                            @Override
                            public void onLoginStarted() {

                            }

                            @Override
                            public void onLoggedIn(String firstName, String userId, String profileImageLink, String email) {
                                // Only last_login is updated here; on the password path no user
                                // details are saved by this listener.
                                SharedPreferences.Editor editor = viewerPreferences.edit();
                                editor.putLong("last_login", calendar.getTimeInMillis());
                                editor.commit();
                                Log.v(TAG, "Refreshed social login successfully, retry loading books");
                                getMyBooksV2(context, offset, recordCount, listener, false);
                            }

                            @Override
                            public void onLoginError(int reasonId, String errorMessage) {
                                String errCode = "";
                                String errMsg = "";
                                try {
                                    JSONObject errorMessageJson = new JSONObject(errorMessage);
                                    errCode = errorMessageJson.optString("ErrorCode");
                                    errMsg = errorMessageJson.optString("ErrorMessage");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                Log.e(TAG, "Failed to refresh login reason: " + errorMessage);
                                // A relogin prompt appears only for a non-empty ErrorCode with the
                                // message "invalid login!" in any letter case. Connectivity and
                                // transport errors are not JSON, leave errCode empty and fall to
                                // the book-list error.
                                if (!errCode.equals("") && errMsg.toLowerCase().equals("invalid login!")) {
                                    // Means something wrong when refreshing login; user needs to re-login
                                    // Check if user registered via social or not
                                    boolean isSocialLogin = viewerPreferences.getBoolean("is_social_login", false);
                                    if (isSocialLogin) {
                                        Log.e(TAG, "Access token may be invalid for various reasons. Prompt user to relogin");
                                        // The dialog is shown only when context is a MainActivity;
                                        // otherwise the listener hears nothing on this path.
                                        if (context instanceof MainActivity) {
                                            ((MainActivity) context).showSocialReloginDialog();
                                        }
                                    } else {
                                        Log.e(TAG, "Password must have changed, prompt user to login with alert dialog");
                                        if (context instanceof MainActivity) {
                                            ((MainActivity) context).showReenterPasswordDialog();
                                        }
                                    }
                                } else {
                                    listener.onGetBooksError(context.getString(R.string.get_book_list_error));
                                }
                            }
                        };
                        // Chooses the login method the same way refreshLogin does, but with the
                        // retry listener above.
                        if (isSocialLogin) {
                            socialLogin(context, loginListener);
                        } else {
                            // Null when these keys were never stored; the values are then sent to
                            // login as they are.
                            String mobileNumber = viewerPreferences.getString("mobile_number", null);
                            String password = viewerPreferences.getString("password", null);
                            login(context, mobileNumber, password, loginListener);
                        }
                    } else {
                        // Failed to retry connection or error is something else
                        listener.onGetBooksError(context.getString(R.string.get_book_list_error));
                    }
                }
            });
        }
    }

    // ----------------------------------------
    // Download file
    // ----------------------------------------

    /**
     * Get separate download link for each book
     * @param orderID - Purchase order id
     * @param productID - book id
     * @param callback - received response and error callback
     */
    public void getDownloadLink(final Context context, int orderID, int productID, final RequestCallback callback) {
        // Check if no connection
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            callback.onError(ERROR_REASON_CONNECTIVITY,
                    context.getString(R.string.connection_error_no_internet));
        } else {
            final RequestParams params = new RequestParams();
            // The numeric ids are sent as decimal strings in the query of a GET request.
            params.put("OrderId", String.valueOf(orderID));
            params.put("ProductId", String.valueOf(productID));

            ReaderHttpClient.get(context, "api/downloadlink", params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(JSONObject result) {
                    // A successful reply is passed on as JSON for the caller to read the link
                    // from; an ErrorCode body becomes an error.
                    if (result.has("ErrorCode")) {
                        callback.onError(ERROR_REASON_OTHER, result.toString());
                    } else {
                        // Request download link successful
                        callback.onResponseReceived(result);
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    callback.onError(ERROR_REASON_OTHER, content);
                }
            });
        }
    }

    // ----------------------------------------
    // Helpers
    // ----------------------------------------

    public static enum SocialLoginStatus {
        /**
         * The numeric status codes come from this declaration order: getIndex is ordinal() + 1, so
         * LoginSuccess is 1, DoRegister 6 and DoMerge 9. Inserting or reordering constants changes
         * every code compared with the server's status.
         */
        LoginSuccess,
        LoginSuceessUpdateImage,
        LoginSuceessUpdateImageFailed,
        SocialLoginFailed,
        SocialRegistrationFailed,
        DoRegister,
        RegisterSuceesfullyFailedToLogin,
        SubscriptionExpired,
        DoMerge,
        SocialLoginMergedButLoginFailed,
        SocialLoginMergeFailed,
        SocialLoginMergeFailedEmailNotExist,
        SocialLoginMergeFailedAccountAlreadyMerged,
        SocialLoginFailedInvalidAccessToken,
        SocialLoginFailedGeneralBackendError;

        public int getIndex() {
            return ordinal() + 1;
        }

        public String getStringIndex() {
            return Integer.toString(ordinal() + 1);
        }
    }

    /**
     * This a general callback class for network requests
     */
    public interface RequestCallback {
        /**
         * Per request, the handler calls onResponseReceived for a reply without ErrorCode and
         * onError otherwise.
         */
        public void onResponseReceived(JSONObject result);
        public void onError(int reasonId, String errorMessage);
    }

    // Retrieve latest login info (both general and social) and try to login again
    public void refreshLogin(final Context context, final LoginListener listener) {
        // The same is_social_login flag that socialLogin sets decides which login path is taken.
        SharedPreferences viewerPreferences = context.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);
        boolean isSocialLogin = viewerPreferences.getBoolean("is_social_login", false);
        if (isSocialLogin) {
            socialLogin(context, listener);
        } else {
            String mobileNumber = viewerPreferences.getString("mobile_number", null);
            String password = viewerPreferences.getString("password", null);
            login(context, mobileNumber, password, listener);
        }
    }

    // Change folder name of the user
    // Since non-authenticated user and login user can be different using the same device,
    // this changes folder after login to make sure user can read both files, after logout,
    // and after re-login by the user
    public interface LoginTaskListener {
        public void onLoginFinished(); // Called when task finished successfully, so can proceed to the mainscreen
    }

    /**
     * onPreExecute picks the source folder on the UI thread, doInBackground moves the files, and
     * onPostExecute notifies the listener back on the UI thread.
     */
    public static class LoginTask extends AsyncTask<Void, Void, Boolean> {
        String mPrevBookFolder = "";
        Activity mContext;
        LoginTaskListener mListener;

        public LoginTask(Activity context, LoginTaskListener listener) {
            mContext = context;
            mListener = listener;
        }

        @Override
        protected void onPreExecute() {
            // Figure out which folder to migrate from, based on the stored user id
            String userID = mContext.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE).getString("user_id", null);
            // An empty user id counts the same as a missing one, so files move from the "default"
            // folder.
            if (userID != null && userID.length() > 0) {
                // user logged successfully, set the login folder as prev so can be migrated
                mPrevBookFolder = StorageUtil.MD5(userID);
            } else {
                // user is non authenticated, migrate from default folder
                mPrevBookFolder = "default";
            }
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            // Migrate folder if possible
            StorageUtil util = new StorageUtil();
            File bookPath = util.getDigitalEditionsFolder();
            // The source is <digital editions folder>/<StorageUtil.MD5(user id)>, or <digital
            // editions folder>/default.
            File prevBookPath = new File(bookPath + File.separator + mPrevBookFolder);
            // listFiles returns null when the folder does not exist or is not a directory, and
            // then nothing is moved.
            File[] allFiles = prevBookPath.listFiles();
            if (allFiles != null) {
                for (File file : allFiles) {
                    try {
                        // Each entry, file or directory, moves up into the digital editions folder
                        // itself; true lets the destination be created if it is missing.
                        FileUtils.moveToDirectory(file, bookPath, true);
                    } catch (IOException e) {
                        // A file that cannot be moved stays where it is; the others are still moved
                        e.printStackTrace();
                    }
                }
            }
            // Always true, whatever the moves did; onPostExecute ignores the value.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A null listener is allowed, and the task then finishes silently.
            if (mListener != null) {
                mListener.onLoginFinished();
            }
        }
    }

}
