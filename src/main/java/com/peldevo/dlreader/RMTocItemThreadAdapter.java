/*
 * Reads a table of contents item's title or location by handing a small Callable to the engine
 * thread and blocking on its future. Both getters share read, which turns any failure into null
 * after logging it.
 */
package com.peldevo.dlreader;

import android.util.Log;

import com.peldevo.dlreader.jni.RMTocItem;

import java.util.concurrent.Callable;

/**
 * Reads a table of contents item on the RMSDK thread, for callers on other threads. Calling it on
 * the RMSDK thread itself would wait forever.
 */
public class RMTocItemThreadAdapter {

    private static final String TAG = "DL Reader [RMTocItemThreadAdapter]";

    /**
     * @return the item's title, or null if it could not be read
     */
    public static String getTitle(final RMTocItem item) {
        return read(new Callable<String>() {
            public String call() {
                return item.getTitle();
            }
        });
    }

    /**
     * @return the bookmark string of the item's location, or null if it could not be read
     */
    public static String getLocation(final RMTocItem item) {
        return read(new Callable<String>() {
            public String call() {
                return item.getLocation();
            }
        });
    }

    private static String read(Callable<String> reader) {
        try {
            // get() blocks the calling thread until the engine thread has run the reader; an
            // interruption and an exception from the item both end in the catch.
            return DLReaderApplication.submitRMSDKOperation(reader).get();
        } catch (Exception e) {
            Log.e(TAG, "Could not read a table of contents item", e);
            return null;
        }
    }
}
