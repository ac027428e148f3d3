/*
 * Plain stand-in for the Facebook sign-in service's AppEventsLogger: app events are not sent.
 */
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

    public static void activateApp(Context context, String applicationId) {
    }
}
