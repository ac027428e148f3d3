/*
 * Plain stand-in for the native reader engine (not a rebuild of it): the engine's entry object.
 * It keeps the application context and the display metrics for the other stand-in classes.
 */
package com.peldevo.dlreader.jni;

import android.content.Context;
import android.util.DisplayMetrics;

import java.io.File;

public class RMSDK_JNI {

    private static final String TAG = "RMSDK_JNI";

    private static Context s_context = null;
    private static DisplayMetrics s_metrics = null;

    public RMSDK_JNI(Context context, DisplayMetrics dm) {
        s_context = context;
        s_metrics = dm;
    }

    /**
     * Starts the engine. The stand-in has nothing to start and only logs who started it.
     */
    public void initRMSDK(String appName, String clientVersion, String clientOS, String language) {
        RMLog.i(TAG, appName + " " + clientVersion + " (" + clientOS + ", " + language + ")");
    }

    /**
     * @return the app's files folder, where the DRM device keeps its records; null before the
     *         engine was created.
     */
    static File getFilesDir() {
        return null == s_context ? null : s_context.getFilesDir();
    }

    /**
     * @return the display metrics given at creation, or null before the engine was created.
     */
    static DisplayMetrics getDisplayMetrics() {
        return s_metrics;
    }
}
