/*
 * Gives one static check of the running platform's API level against Honeycomb, for code that must
 * branch on it.
 */
package au.com.solretro.dlreader;

import android.os.Build;

/**
 * Checks of the Android version the app runs on.
 */
public class AndroidUtils {

    /**
     * @return whether the device runs Honeycomb (API 11) or later.
     */
    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
