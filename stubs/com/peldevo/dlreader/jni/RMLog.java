/*
 * Plain stand-in for the native reader engine (not a rebuild of it): the engine's log, which
 * writes to the Android log.
 */
package com.peldevo.dlreader.jni;

import android.util.Log;

public class RMLog {

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }
}
