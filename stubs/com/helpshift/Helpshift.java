/*
 * Plain stand-in for the Helpshift support service: there are never notifications, and the FAQ
 * screen is a plain dialog that shows the user details it was given.
 */
package com.helpshift;

import android.app.Activity;
import android.app.AlertDialog;

public final class Helpshift {

    private static String name = "";
    private static String email = "";
    private static String userIdentifier = "";

    private Helpshift() {
    }

    /** @return the number of unread support messages: always 0 */
    public static Integer getNotificationCount() {
        return 0;
    }

    public static void setNameAndEmail(String name, String email) {
        Helpshift.name = name;
        Helpshift.email = email;
    }

    public static void setUserIdentifier(String userIdentifier) {
        Helpshift.userIdentifier = userIdentifier;
    }

    /** Shows the support dialog with the name, email and user id given so far. */
    public static void showFAQs(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Help")
                .setMessage("Name: " + name + "\nEmail: " + email + "\nUser ID: " + userIdentifier)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
