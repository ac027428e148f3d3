package com.peldevo.dlreader;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import au.com.solretro.dlreader.JBRMBook;
import au.com.solretro.dlreader.StorageUtil;
import au.com.solretro.dlreader.provider.DLReaderDataCommon;

import com.peldevo.cloud.CloudService;
import com.peldevo.dlreader.jni.RMBook;
import com.peldevo.dlreader.jni.RMLicenseMetadata;
import com.peldevo.dlreader.jni.RMLocation;
import com.peldevo.dlreader.jni.RMLog;
import com.peldevo.dlreader.jni.RMSDK_JNI;
import com.slidingmenu.lib.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * This class is used for functions which need to be accessed by multiple activities. It is also the
 * place to initialize the RMSDK.
 */
public class DLReaderApplication extends Application {

    private static final String TAG = "DL Reader [DLReaderApplication]";

    /**
     * This holds the RMSDK JNI object which interfaces with the native C++ code.
     */
    private static RMSDK_JNI m_jni = null;

    /**
     * The device display metrics holds information on the screen.
     */
    private static DisplayMetrics dm = null;

    /**
     * The queue containing all tasks to be executed on the RMSDK thread.
     */
    private static LinkedBlockingQueue<Runnable> queue = null;

    /**
     * Handles tasks on the RMSDK thread.
     */
    protected static PausableExecutor executor = null;
    
    /**
     * The queue containing all tasks relating to thumbnail generation.
     */
    private static LinkedBlockingQueue<Runnable> thumbnailQueue = null;
    
    /**
     * Handles tasks related to thumbnail generation.
     */
    private static ThumbnailExecutor thumbnailExecutor = null;
    
    /**
     * The queue containing all tasks relating to book data fulfillment.
     */
    private static LinkedBlockingQueue<Runnable> fulfillmentQueue = null;

    /**
     * Handles tasks related to book data fulfillment.
     */
    private static FulfillmentExecutor fulfillmentExecutor = null;

    /**
     * The name for user preferences in the viewer.
     */
    public static final String SHARED_PREFERENCES_NAME = "viewerPreferences";

    /**
     * The name for book preferences in the library.
     */
    public static final String SHARED_PREFERENCES_BOOK = "bookPreferences";

    /**
     * The name for most recent book preferences in the library.
     */
    public static final String SHARED_PREFERENCES_BOOK_MOST_RECENT = SHARED_PREFERENCES_BOOK + "_most_recent";

    /**
     * The current version of the book thumbnails.
     */
    public static final int THUMBNAIL_VERSION = 1;

    /**
     * The name for user preferences containing the most recent book thumbnail version.
     */
    public static final String THUMBNAIL_VERSION_NAME = "thumbnailVersion";

    static final String PREF_ACCEPTED_PRIVACY_EULA = "privacyPolicy";
    static final String PREF_DATE_ACCEPTED_PRIVACY_EULA = "privacyAcceptDate";
    static final String EULA_VERSION = "eulaVersion";
    static final int NO_EULA_VERSION = 0;

    public JBRMBook currentBook;

    /**
     * Initialize the RMSDK queue and executor for the first time.
     */
    @Override
    public void onCreate() {

        // Fields are static, so the null checks keep one queue and executor per process even if
        // onCreate runs again.
        if (null == queue) {
            queue = new LinkedBlockingQueue<Runnable>();
        }

        if (null == executor) {
            // One core and one maximum thread put every RMSDK call on a single thread in
            // submission order.
            executor = new PausableExecutor(1, 1, 0L, TimeUnit.NANOSECONDS, queue);
        }
        
        if (null == thumbnailQueue) {
            thumbnailQueue = new LinkedBlockingQueue<Runnable>();
        }

        if (null == thumbnailExecutor) {
            // The RMSDK executor must exist before this line because it is passed in here and in
            // the fulfillment executor below.
            thumbnailExecutor = new ThumbnailExecutor(1, 1, 0L, TimeUnit.NANOSECONDS, thumbnailQueue, executor);
        }
        
        if (null == fulfillmentQueue) {
            fulfillmentQueue = new LinkedBlockingQueue<Runnable>();
        }

        if (null == fulfillmentExecutor) {
            fulfillmentExecutor = new FulfillmentExecutor(1, 1, 0L, TimeUnit.NANOSECONDS, fulfillmentQueue, executor);
        }

        // dm must be set before initializeRMSDK, which passes it to RMSDK_JNI.
        if (null == dm) {
            dm = getResources().getDisplayMetrics();
        }
    }

    /**
     * Determine whether the RMSDK has already been initialized.
     */
    private boolean isRMSDKInitialized() {
        return null != m_jni;
    }

    /**
     * Initialize the RMSDK on a background thread.
     */
    public void initializeRMSDK() {
        // Blocks the caller until initialization has run on the RMSDK thread. Calling this from
        // that thread would wait forever, because its single worker is busy with the caller.
        if (!isRMSDKInitialized()) {
            // initialize the RMSDK in a background thread
            // we synchronously wait until the RMSDK is initialized, so that later RMSDK
            // operations run after the initialization
            Runnable initialization = new Runnable() {
                public void run() {
                    // don't try to create it if it already exists
                    if (null == m_jni) {
                        m_jni = new RMSDK_JNI(getApplicationContext(), dm);
                        m_jni.initRMSDK(getString(R.string.app_name),
                                getString(au.com.solretro.dlreader.R.string.clientVersion),
                                getString(au.com.solretro.dlreader.R.string.clientOS),
                                Locale.getDefault().getLanguage());
                    }
                }
            };

            Future<?> f = submitRMSDKOperation(initialization);
            try {
                f.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Submit a given task to the RMSDK queue.
     * @param r Runnable specifying the task to be completed on the RMSDK thread.
     * @return A Future promising the final state of the RMSDK after the operation completes.
     */
    public static Future<?> submitRMSDKOperation(Runnable r) {
        // executor is null until onCreate has run, so every submit method depends on that.
        return executor.submit(r);
    }
    
    /**
     * Submit a given task to the RMSDK queue.
     *
     * @param c Callable object specifying the thread execution result
     * @return A Future promising the final result when the thread completes.
     */
    public static <T> Future<T> submitRMSDKOperation(Callable<T> c) {
        return executor.submit(c);
    }
    
    /**
     * Add the tasks to the thumbnail queue.
     *
     * @param r The task to add to the queue.
     * @return A Future for the submitted task.
     */
    public static Future<?> submitThumbnailOperation(Runnable r) {
        return thumbnailExecutor.submit(r);
    }
    
    /**
     * Pause the thumbnail executor thread.
     */
    private static void pauseThumbnailExecution() {
        thumbnailExecutor.pause();
    }
    
    /**
     * Resume the thumbnail executor thread.
     */
    private static void resumeThumbnailExecution() {
        thumbnailExecutor.resume();
    }
    
    /**
     * Add the tasks to the fulfillment queue.
     *
     * @param r The task to add to the queue.
     * @return A Future for the submitted task.
     */
    public static Future<?> submitFulfillmentOperation(Runnable r) {
        return fulfillmentExecutor.submit(r);
    }
    
    /**
     * Pause the fulfillment executor thread.
     */
    private static void pauseFulfillmentExecution() {
        fulfillmentExecutor.pause();
    }
    
    /**
     * Resume the fulfillment executor thread.
     */
    private static void resumeFulfillmentExecution() {
        fulfillmentExecutor.resume();
    }

    /**
     * Pause all non-vital executors.
     */
    public static void pauseNonVitalExecutors() {
        // The RMSDK executor is never paused here; only thumbnail and fulfillment work waits.
        pauseThumbnailExecution();
        pauseFulfillmentExecution();
    }

    /**
     * Resume all tasks running in non-vital executors.
     */
    public static void resumeNonVitalExecutors() {
        resumeThumbnailExecution();
        resumeFulfillmentExecution();
    }

    public boolean isOnline() {
        ConnectivityManager connectivityManager
              = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        // A connection still being set up counts as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * @return Whether an alternate authentication provider is selectable to be used as the cloud service.
     */
    public boolean isAuthProviderSelectable() {
        return getResources().getBoolean(au.com.solretro.dlreader.R.bool.allow_auth_provider_selection);
    }

    /**
     * @return Whether viewing books as reflow ePub is enabled and supported
     */
    public boolean isReflowAllowed() {
        return getResources().getBoolean(au.com.solretro.dlreader.R.bool.allow_reflow);
    }

    /**
     * @return Whether the cloud is enabled with available endpoints.
     */
    public boolean isCloudEnabled() {
        // An empty stopr_host string turns the cloud off.
        return !TextUtils.isEmpty(getString(au.com.solretro.dlreader.R.string.stopr_host));
    }

    /**
     * Format a potentially localized error message. If the errorMessage string refers to a locale specific error
     * message then we display the corresponding local message.
     * @param errorMessage -- <code>String</code> containing the error message.
     * @return <code>String</code> containing the localized error message.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public String formatErrorMessage(String errorMessage) {
        String errorToDisplay = null;
        char severity = ' ';

        if (!TextUtils.isEmpty(errorMessage)) {
            // aggregate stream errors under a single error message
            if (errorMessage.contains("STREAM_ERROR")) {
                // Every other token is dropped here, so the result is always the single
                // STREAM_ERROR message with severity 'E'.
                errorMessage = "E_STREAM_ERROR";
            }

            // Example error message -- String useErrorMessage = "E_RMSDK_API_NET_IO_OPEN COMBINE_ERROR
            // E_UNSUPPORTED_MIMETYPE unknown";
            String errors[] = errorMessage.split(" ");

            // split never returns null. It returns an empty array only when the text is all
            // spaces, e.g. "   ", because trailing empty strings are removed.
            if(null == errors || 0 == errors.length) {
                errorToDisplay = findLocalizedErrorMessage("DL_UNPARSEABLE_ERROR");
            }
            else {
                String firstErrorMessage = errors[0];

                // check for firstErrorMessage length to avoid a scenario where firstErrorMessage is just an empty
                // string, and charAt(0) will throw a StringIndexOutOfBoundsException
                if(!TextUtils.isEmpty(firstErrorMessage))
                    severity = firstErrorMessage.charAt(0);

                // If we have a local message then use that, otherwise a general msgKey is used
                if(severity != 'M') {
                    for (int i = 1; i < errors.length; ++i) {
                        String error = errors[i];
                        if (!TextUtils.isEmpty(error)) {
                            char messageTypeFlag = error.charAt(0);

                            /**
                             * If the category indicator is missing, don't replace the message
                             */
                            if (error.indexOf("_") == 1) {
                                if ((messageTypeFlag == 'M') | (messageTypeFlag == 'W') | (messageTypeFlag == 'E')
                                        | (messageTypeFlag == 'F')) {
                                    // Requiring more than 3 characters leaves at least 2 after the
                                    // flag and underscore are stripped.
                                    if (error.length() > 3) {
                                        // Strip off the category flag
                                        error = error.substring(2);
                                        // Replace error key with it's more user friendly string
                                        error = findLocalizedErrorMessage(error);
                                        errors[i] = error;
                                    }
                                }
                            }
                        }
                    } // for (int i =

                    // Strip off the category flag and look up the localized message
                    if (firstErrorMessage.length() > 3) {
                        // Unlike the later tokens, the first one has its two leading characters
                        // removed without checking for the underscore.
                        firstErrorMessage = firstErrorMessage.substring(2);
                        firstErrorMessage = findLocalizedErrorMessage(firstErrorMessage);
                    }

                    // The first token, now a localized message, is the format string and tokens 1
                    // to 8 are its arguments; later tokens are dropped and absent ones are passed
                    // as null, which %s prints as "null". For "E_RMSDK_API_NET_IO_OPEN
                    // COMBINE_ERROR E_UNSUPPORTED_MIMETYPE unknown", the format is the
                    // RMSDK_API_NET_IO_OPEN message, with arguments "COMBINE_ERROR", the
                    // UNSUPPORTED_MIMETYPE message, "unknown" and five nulls.
                    errorToDisplay = String.format(firstErrorMessage, errors.length > 1 ? errors[1] : null, errors.length > 2 ? errors[2] : null, errors.length > 3 ? errors[3] : null, errors.length > 4 ? errors[4] : null, errors.length > 5 ? errors[5] : null, errors.length > 6 ? errors[6] : null, errors.length > 7 ? errors[7] : null, errors.length > 8 ? errors[8] : null);
                }
            }
        }
        return errorToDisplay;
    }

    /**
     * Supports discovering the localized message associated with a RMSDK generated error
     * @param messageKey name of message to lookup
     * @return the localized message, or the general error message if none exists for the key
     */
    private String findLocalizedErrorMessage(String messageKey) {
        String localizedMessage = null;

            Class<au.com.solretro.dlreader.R.string> res = au.com.solretro.dlreader.R.string.class;

            Field field = null;
            String name = messageKey;

            try {
                // The key must match an R.string field name exactly, case included, so a new RMSDK
                // error is localized just by adding a string resource of that name.
                field = res.getField(name);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }

            int fieldID = 0;

            if (null != field) {
                try {
                    fieldID = field.getInt(null);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

                localizedMessage = DLReaderApplication.this.getString(fieldID);
            }
            else {
                // Unknown keys fall back to the general error text and are logged so a resource
                // can be added.
                RMLog.d("DL Reader", "Error code needs a localized message: "+messageKey);
                localizedMessage = DLReaderApplication.this.getString(au.com.solretro.dlreader.R.string.general_error);
            }

        return localizedMessage;
    }

    public String getMostSevereError(Collection<String> errors) {
        int severityRating = 0;
        String severestError = null;

        for(String s : errors) {
            /**
             * Skip strings too short to hold a category flag and an error id
             */
            if(s.length() >= 3) {

                // The category is the first char of the id
                int messageType = "MWEF".indexOf(s.charAt(0));

                /**
                 * -1 means an unknown category
                 */
                if((messageType >= 0) && ((severestError == null) || (messageType >= severityRating))) {
                    severityRating = messageType;
                    severestError  = s;
                }
            }
        }

        return severestError;
    }

    /**
     * This method updates the book bookmark database values for a given URI.
     *
     * @param uri
     *            URI pointing to the bookmark record.
     * @param updateValues
     *            ContentValues for the new record values.
     * @param where
     *            selection clause of the update.
     * @param selectionArgs
     *            arguments for the selection clause.
     * @return the number of records updated
     * @throws NullPointerException
     *             if a required argument is null.
     */
    public int updateDatabaseRecord(final Uri uri, final ContentValues updateValues, final String where,
                                    final String selectionArgs[]) throws NullPointerException {
        return getContentResolver().update(uri, updateValues, where, selectionArgs);
    }

    /**
     * This method gets a content values object for a highlight location.
     *
     * @param bookID the book the highlight belongs to
     * @param startLocation start location of the highlight
     * @param endLocation end location of the highlight
     *
     * @return the highlight record, empty if there is not exactly one match
     */
    public ContentValues getHighlightRecord(final String bookID, final String startLocation, final String endLocation) {
        ContentValues contentValues;
        Cursor cursor;
        Uri highlights = DLReaderDataCommon.Bookmarks.CONTENT_URI;
        String columns[] = new String[] {
              "content",
              "note",
              "date_last_modified",
              "page_number"
        };

        String selection = String.format("(%s=?) AND (%s=?) AND (%s=?) AND (%s=?)", "book_id",
              "bookmark_type", "start_location", "end_location");

        String selectionArgs[] = new String[] {
              bookID,
              "highlight",
              startLocation,
              endLocation
        };

        cursor = getContentResolver().query(highlights, columns, selection, selectionArgs, null);
        contentValues = new ContentValues();

        // Zero matches and duplicate matches both return an empty ContentValues, so callers cannot
        // tell them apart.
        if (1 == cursor.getCount()) {
            cursor.moveToFirst();
            DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
        }

        cursor.close();

        return contentValues;
    }

    /**
     * This method updates the book bookmark database with modified values.
     *
     * @param bookID
     * @param bookmarkType
     * @param content
     * @param note
     * @param origStartLocation
     * @param newStartLocation
     * @param origEndLocation
     * @param newEndLocation
     */
    public boolean updateBookmarkRecord(final String bookID, final String bookmarkType, final String content,
                                        final String note, final String origStartLocation, final String origEndLocation,
                                        final String newStartLocation, final String newEndLocation) {
        boolean result = false;
        ContentValues contentValues;
        Uri bookmarkUrl = DLReaderDataCommon.Bookmarks.CONTENT_URI;
        Long now;
        String where = null;
        String selectionArgs[] = null;

        /**
         * Bookmark
         */
        if (true == bookmarkType.equals("bookmark")) {
            where = String.format("(%s=?) AND (%s=?) AND (%s=?)", "book_id", "bookmark_type",
                  "start_location");

            // Bookmarks are matched by start location only; highlights also need the end location.
            selectionArgs = new String[] {
                  bookID,
                  bookmarkType,
                  origStartLocation
            };
        }
        /**
         * Highlight or Annotation
         */
        else if (true == bookmarkType.equals("highlight")) {
            where = String.format("(%s=?) AND (%s=?) AND (%s=?) AND (%s=?)", "book_id",
                  "bookmark_type", "start_location", "end_location");

            selectionArgs = new String[] {
                  bookID,
                  bookmarkType,
                  origStartLocation,
                  origEndLocation
            };
        }

        /**
         * Update the existing record
         */
        now = System.currentTimeMillis();
        contentValues = new ContentValues();
        // The modification time is updated even when no other value changes.
        contentValues.put("date_last_modified", now);

        if (null != content) {
            contentValues.put("content", content);
        }

        // newStartLocation must be non-null. start_location is written only when it changed.
        if (true != newStartLocation.equals(origStartLocation)) {
            contentValues.put("start_location", newStartLocation);
        }

        // A null newEndLocation leaves end_location as it is, and so does a null content or note.
        if ((null != newEndLocation) && (true != newEndLocation.equals(origEndLocation))) {
            contentValues.put("end_location", newEndLocation);
        }

        if (null != note) {
            contentValues.put("note", note);
        }

        int nUpdates = 0;
        nUpdates = getContentResolver().update(bookmarkUrl, contentValues, where, selectionArgs);
        if (0 < nUpdates) {
            result = true;
            // The selection is expected to match one row. If more match, they are all updated and
            // true is still returned.
            assert 1 == nUpdates;
        }

        return result;
    }

    /**
     * This method updates the book bookmark database with modified values where there is no
     * potential to update the start/end locations.
     *
     * @param bookID
     * @param bookmarkType
     * @param content
     * @param note
     * @param startLocation
     * @param endLocation
     */
    public boolean updateBookmarkRecord(final String bookID, final String bookmarkType, final String content,
                                        final String note, final String startLocation, final String endLocation) {
        // Passing the same locations as original and new means only the date, content and note can
        // change.
        return updateBookmarkRecord(bookID, bookmarkType, content,
                                    note, startLocation, endLocation,
                                    startLocation, endLocation);
    }

    /**
     * Given a book ID this method will find corresponding highlights and bookmarks and check to see if they can be
     * instantiated on this book. If not, then they are removed.
     *
     * @param bookID -- <code>String</code> containing the book ID.
     * @param rmbook -- <code>RMBook</code> the book itself.
     * @return <code>int</code> the number of bookmarks removed.
     */
    public int pruneInvalidBookmarks(final String bookID, RMBook rmbook) {
        /**
         * Check the bookmarks against this book
         */
        int nTotalDeleted = 0;
        Uri bookmarks = DLReaderDataCommon.Bookmarks.CONTENT_URI;
        String columns[] = new String[] {
              "start_location",
              "end_location",
              "bookmark_type"
        };

        String selection = String.format("(%s=?)", "book_id");
        String selectionArgs[] = new String[] {
              String.valueOf(bookID)
        };

        Cursor cursor;
        try {
            cursor = getContentResolver().query(bookmarks, columns, selection, selectionArgs, null);
        }
        catch (Exception e) {
            Log.e(TAG, "Error querying bookmarks for book ID: " + bookID, e);
            // If the query fails, nothing is deleted and 0 is returned.
            return nTotalDeleted;
        }

        /**
         * Remove invalid bookmarks
         */
        while (cursor.moveToNext()) {
            String startLocation = cursor.getString(cursor.getColumnIndex("start_location"));
            String endLocation = cursor.getString(cursor.getColumnIndex("end_location"));
            String bookmarkType = cursor.getString(cursor.getColumnIndex("bookmark_type"));
            boolean isStartValid = false;
            boolean isEndValid = false;
            try {
                /**
                 * Check bookmark start location
                 */
                if (!TextUtils.isEmpty(startLocation)) {
                    RMLocation location = rmbook.getLocationFromBookmark(startLocation);
                    if (null != location) {
                        isStartValid = true;
                        location.release();
                    }

                }

                /**
                 * Check optional highlight end location
                 */
                if (!TextUtils.isEmpty(endLocation)) {
                    RMLocation location = rmbook.getLocationFromBookmark(endLocation);
                    if (null != location) {
                        isEndValid = true;
                        location.release();
                    }
                }
            }
            catch (Exception e) {}

            /**
             * Delete invalid locations
             */
            boolean delete = false;
            String where = null;
            String deleteSelectionArgs[] = null;

            // A bookmark needs only a valid start, and an empty start counts as invalid. Types
            // other than bookmark and highlight are never deleted.
            if (true == bookmarkType.equals("bookmark")) {
                if (!isStartValid) {
                    delete = true;
                    where = String.format("(%s=?) AND (%s=?) AND (%s=?)", "book_id", "bookmark_type", "start_location");
                    deleteSelectionArgs = new String[] {
                          String.valueOf(bookID),
                          bookmarkType,
                          startLocation
                    };
                }

            }
            else if (true == bookmarkType.equals("highlight")) {
                // highlights need both locations to be valid
                if (!(isStartValid && isEndValid)) {
                    delete = true;
                    where = String.format("(%s=?) AND (%s=?) AND (%s=?) AND (%s=?)", "book_id", "bookmark_type",
                          "start_location", "end_location");
                    deleteSelectionArgs = new String[] {
                          String.valueOf(bookID),
                          bookmarkType,
                          startLocation,
                          endLocation
                    };
                }
            }

            if (delete) {
                nTotalDeleted += getContentResolver().delete(bookmarks, where, deleteSelectionArgs);
            }

        }

        if (null != cursor) {
            cursor.close();
        }

        if( nTotalDeleted > 0 ) RMLog.i(TAG, String.format( "Removed %d invalid bookmark(s)", nTotalDeleted ) );

        return nTotalDeleted;
    }

    public static boolean downloadFileFromStream(String filepath, InputStream is) {
        boolean result = false;
        FileOutputStream os = null;
        try {
            // Any existing file at filepath is overwritten.
            os = new FileOutputStream(filepath);
            byte data[] = new byte[1024];
            int count;
            // Copies in 1 KB chunks until read returns -1. The input stream is not closed here, so
            // the caller keeps ownership of it.
            while ((count = is.read(data, 0, data.length)) != -1) {
                os.write(data, 0, count);
            }
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != os) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns false on any I/O error, and a partly written file may remain.
        return result;
    }

    public boolean fileSysHasMnt() {
        boolean foundMntDirectory = false;
        final File mount = new File("/mnt");
        // This tests existence only, not whether /mnt is a directory.
        foundMntDirectory = mount.exists();
        return foundMntDirectory;
    }

    public static String getBookFilenameFromPath(String filepath) throws IllegalArgumentException {
        String result;
        int filenameDelPos = filepath.lastIndexOf('/');
        // Only a '/' somewhere is required, not a leading one: "books/a.epub" gives "a.epub" and
        // "/dir/" gives "".
        if (filenameDelPos <= -1) {
            throw new IllegalArgumentException("filepath should be formatted as an absolute path.");
        }
        result = filepath.substring(filenameDelPos+1);
        return result;
    }

    public static String getBookPathFromFilename(String filename) {
        StorageUtil util = new StorageUtil();
        String DE = util.getDigitalEditionsFolder().getAbsolutePath();
        return DE + "/" + filename;
    }

    /**
     * Grab data needed to fulfilling a book from a ePub file.
     *
     * @return a <code>ContentValues</code> object containing the fulfillment data: distributor ID, resource ID,
     *         user ID and cloud UUID
     */
    public static ContentValues gatherFulfillmentInfo(final String filePath, final float dpi) {
        ContentValues result = new ContentValues();
        RMBook book = new RMBook(filePath, dpi);
        book.load();
        if (book.isLoaded()) {
            RMLicenseMetadata metadata[] = book.getMetadataForLicenses();
            // Only a book with exactly one license gives data. Any other count, or a failed load,
            // returns an empty ContentValues.
            if (metadata.length == 1) {
                RMLicenseMetadata license = metadata[0];
                final String distributorID = license.getDistributorID();
                String resourceID = license.getResourceID();
                String cloudUserID = license.getUserID();
                // The prefix is removed before computing the UUID, and the stored cloud_user_id is
                // the stripped value.
                cloudUserID = CloudService.removePrefix(cloudUserID, CloudService.PREFIX_URN_UUID);
                final String cloudUUID = CloudService.calculateFulfilledBookUUID(distributorID, resourceID, cloudUserID);
                result.put("distributor_id", distributorID);
                result.put("resource_id", resourceID);
                result.put("cloud_user_id", cloudUserID);
                result.put("cloud_uuid", cloudUUID);
            }
            else {
                Log.w(TAG, "Unexpected number of licenses for book at " + filePath);
            }
            // The book is closed only on the loaded path.
            book.close();
        } else {
            Log.w(TAG, "Unable to load fulfillment data for book at " + filePath);
        }
        return result;
    }
}
