/*
 * Plain stand-in for the Facebook sign-in service's UiLifecycleHelper: while its owner is resumed,
 * the status callback receives the state changes of the active Session.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        if (callback != null) {
            Session.addCallback(callback);
        }
    }

    /** The stand-in shows no login screen, so there is no result to take. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onPause() {
        Session.removeCallback(callback);
    }

    public void onDestroy() {
        Session.removeCallback(callback);
    }

    /**
     * Saves nothing, unlike the SDK, which stores the session in outState.
     */
    public void onSaveInstanceState(Bundle outState) {
    }
}
