/*
 * Sets up process-wide state when the app starts and offers static helpers to the rest of the
 * code. onCreate runs the parent's setup first, then publishes this instance for getApp and
 * getAppContext. It then installs a persistent cookie store for store requests, makes sure a
 * random device id is in shared preferences and builds the library helper. Last, it starts the
 * RMSDK and blocks until the activation records are read on the RMSDK thread. The static getters
 * need onCreate to have run.
 */
package au.com.solretro.dlreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.loopj.android.http.PersistentCookieStore;
import com.peldevo.dlreader.DLReaderApplication;
import com.peldevo.dlreader.DRMProcessorClient;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;

/**
 * The application object of the reader. At start it readies the RMSDK and the activation
 * records, the store's cookie store, the library helper and the device id sent to the store.
 */
public class JBDLReaderApplication extends DLReaderApplication {

    private static final String TAG = "DL Reader [JBDLReaderApplication]";

    /**
     * Read permissions asked for at Facebook login. The login needs the user's email.
     */
    public static final List<String> facebookPermissions = Arrays.asList("public_profile", "email");

    /**
     * Set once in onCreate; getApp and getAppContext read it.
     */
    private static JBDLReaderApplication sApp = null;

    private LibraryDbHelper mLibraryHelper;

    @Override
    public void onCreate() {
        // The executors and display metrics are set up by the parent first.
        super.onCreate();
        sApp = this;

        // Store sessions are kept by cookie; logout clears this store.
        ReaderHttpClient.setCookieStorage(new PersistentCookieStore(this));

        // The store requests send this id as the device id. It is made once and then kept.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        // Checking first means the id is written once and every later launch reuses it.
        if (!prefs.contains("generated_device_uuid")) {
            // commit() writes synchronously, so the id is stored before onCreate goes on.
            prefs.edit().putString("generated_device_uuid", UUID.randomUUID().toString()).commit();
        }

        mLibraryHelper = new LibraryDbHelper(getResources().getDisplayMetrics());

        // Comes before the task below, which calls into the RMSDK's DRM processor.
        initializeRMSDK();

        // Read the activation records on the RMSDK thread and wait, so the screens see them.
        Future<?> f = submitRMSDKOperation(new Runnable() {
            @Override
            public void run() {
                DRMProcessorClient.getInstance().updateActivationRecords();
            }
        });
        try {
            // Blocking here delays the end of start-up until the RMSDK queue reaches and finishes
            // this task; a failure or interruption is only logged and start-up continues.
            f.get();
        } catch (Exception e) {
            Log.e(TAG, "Unable to read the activation records", e);
        }
    }

    /**
     * @return the application context of the running application.
     */
    public static Context getAppContext() {
        return sApp.getApplicationContext();
    }

    /**
     * @return the running application.
     */
    public static JBDLReaderApplication getApp() {
        return sApp;
    }

    /**
     * @return the helper that keeps the books table in step with the books folder.
     */
    public LibraryDbHelper getLibraryHelper() {
        return mLibraryHelper;
    }

    /**
     * @return true while RMSDK work is running or waiting in the RMSDK queue.
     */
    public boolean isRmsdkBusy() {
        return executor.isBusy();
    }

    /**
     * @param context any context
     * @return whether a network connection is up or being set up.
     */
    public static boolean isOnline(Context context) {
        // getActiveNetworkInfo gives null when no network is active, which counts as offline.
        ConnectivityManager connectivityManager
              = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Shows an alert with a positive and a negative button. Both buttons report to the listener,
     * which tells them apart by DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
     */
    public static void showStandardAlertDialog(Context context, String title, String message,
            String positiveButton, String negativeButton, DialogInterface.OnClickListener listener) {
        // The same listener is set on both buttons; show() needs a context that can host a window,
        // such as an activity.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButton, listener)
                .setNegativeButton(negativeButton, listener)
                .show();
    }

    /**
     * Shows an alert with a single button. A null listener just closes the alert.
     */
    public static void showStandardOneButtonAlertDialog(Context context, String title, String message,
            String button, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, listener)
                .show();
    }
}
