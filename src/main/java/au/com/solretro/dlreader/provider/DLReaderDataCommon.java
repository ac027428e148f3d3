/*
 * Builds the content URIs that reach the app's provider and decodes a book's cloud_status code.
 * Every URI is the same content scheme and authority followed by one table path, so the nested
 * classes differ only in that path.
 */
package au.com.solretro.dlreader.provider;

import android.net.Uri;

/**
 * The content URIs of DLReaderDataProvider's tables and the meaning of the books' cloud_status.
 */
public final class DLReaderDataCommon {

    /**
     * A content URI reaches a provider through its authority, so changing this string moves every
     * URI below to another provider.
     */
    private static final String AUTHORITY = "au.com.solretro.dlreader.provider.DLReaderDataProvider";

    private DLReaderDataCommon() {
    }

    /**
     * The books table.
     */
    public static final class Books {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/books");
    }

    /**
     * The bookmarks and highlights table.
     */
    public static final class Bookmarks {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/bookmarks");
    }

    /**
     * The table of books bought in the store.
     */
    public static final class Purchased {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/purchased");
    }

    /**
     * The table of vendor IDs.
     */
    public static final class VendorIDs {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/vendorIDs");
    }

    /**
     * A book's cloud_status: 0 on the device only, 1 in the cloud only, 2 in both places.
     */
    public static final class CloudStatus {
        /**
         * Values other than 0, 1 and 2 give false here and in isInCloud; 2 gives true in both.
         */
        public static boolean isOnDevice(int cloudStatus) {
            return cloudStatus == 0 || cloudStatus == 2;
        }

        public static boolean isInCloud(int cloudStatus) {
            return cloudStatus == 1 || cloudStatus == 2;
        }
    }
}
