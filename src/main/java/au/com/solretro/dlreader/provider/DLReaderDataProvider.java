/*
 * Serves the reader's local SQLite database through the Android content provider interface,
 * covering four tables: books, their bookmarks and highlights, purchased products and vendor IDs.
 * Each public entry point matches the incoming URI against a shared static UriMatcher, where a
 * bare table path selects the whole table and a trailing number selects one row by _id, and then
 * builds SQL for that table. Inserts and book updates validate the values and fill defaults before
 * writing. Each write notifies the content resolver, so cursors returned by query, which register
 * on their URI, can refresh. The nested helper creates the schema, including triggers that tie
 * bookmarks to books, and migrates older databases step by step to the current version.
 */
package au.com.solretro.dlreader.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.peldevo.dlreader.DLReaderApplication;

import java.io.File;
import java.util.HashMap;

public class DLReaderDataProvider extends ContentProvider {

    /**
     * Log tag used when the helper reports a schema upgrade.
     */
    private static final String TAG = "DLReaderDataProvider";

    /**
     * File name handed to SQLiteOpenHelper, which keeps the database in the app's private database
     * directory.
     */
    private static final String DATABASE_NAME = "reader.db";
    private static final String BOOKS_TABLE_NAME = "books";
    private static final String BOOKMARKS_TABLE_NAME = "bookmarks";
    private static final String PURCHASED_TABLE_NAME = "purchased";
    private static final String VENDOR_IDS_TABLE_NAME = "vendorIDs";
    /**
     * Stored schema version; SQLiteOpenHelper calls onUpgrade when the database on disk records a
     * lower number, so any schema change here needs a matching migration step in DatabaseHelper.
     */
    private static final int DATABASE_VERSION = 8;

    /**
     * Codes returned by sUriMatcher: odd codes name a whole table and even codes one row of it,
     * and every switch in this class dispatches on them.
     */
    private static final int BOOKS = 1;
    private static final int BOOK_ID = 2;
    private static final int BOOKMARKS = 3;
    private static final int BOOKMARK_ID = 4;
    private static final int PURCHASED = 5;
    private static final int PURCHASED_ID = 6;
    private static final int VENDORIDS = 7;
    private static final int VENDORIDS_ID = 8;

    /**
     * Shared by query, getType, insert, delete and update; filled once in the static block.
     */
    private static final UriMatcher sUriMatcher;

    private static final String CREATE_VENDOR_IDS_TABLE =
            "CREATE TABLE " + VENDOR_IDS_TABLE_NAME + " (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "method TEXT NOT NULL," +
            "display_name TEXT NOT NULL," +
            "node_ID TEXT," +
            "type TEXT);";

    /**
     * Current books schema, used both for fresh installs and as the target of the version 8
     * migration; file_name has no NOT NULL, and SQLite lets any number of NULLs sit under
     * UNIQUE(file_name), while two rows with the same non-null name clash.
     */
    private static final String CREATE_BOOKS_TABLE =
            "CREATE TABLE " + BOOKS_TABLE_NAME + " (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "dc_title TEXT NOT NULL," +
            "dc_creator TEXT," +
            "dc_publisher TEXT," +
            "dc_format TEXT NOT NULL," +
            "dc_language TEXT," +
            "dc_description TEXT," +
            "dc_identifier TEXT," +
            "file_name TEXT," +
            "thumbnail_url TEXT," +
            "date_last_read INTEGER NOT NULL," +
            "location_last_read TEXT," +
            "password_required INTEGER NOT NULL," +
            "fulfillment_status INTEGER," +
            "distributor_id TEXT," +
            "resource_id TEXT," +
            "has_drm INTEGER NOT NULL," +
            "has_errors INTEGER NOT NULL," +
            "fulfillment_error TEXT," +
            "zoom_level FLOAT," +
            "pan_x INTEGER," +
            "pan_y INTEGER," +
            "reflow_enabled INTEGER," +
            "cloud_status INTEGER NOT NULL," +
            "cloud_uuid TEXT," +
            "cloud_user_id TEXT," +
            "cloud_date_last_modified INTEGER," +
            "cloud_url TEXT," +
            "cloud_thumbnail_url TEXT," +
            "cloud_media_url TEXT," +
            "cloud_has_media INTEGER NOT NULL," +
            "cloud_download_status INTEGER NOT NULL," +
            "cloud_download_error TEXT, " +
            "UNIQUE(file_name));";

    /**
     * book_id refers to books._id, but the link is kept by the triggers below rather than by a
     * FOREIGN KEY clause.
     */
    private static final String CREATE_BOOKMARKS_TABLE =
            "CREATE TABLE " + BOOKMARKS_TABLE_NAME + " (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "bookmark_type TEXT NOT NULL," +
            "book_id INTEGER NOT NULL," +
            "start_location TEXT NOT NULL," +
            "end_location TEXT," +
            "color TEXT," +
            "content TEXT," +
            "date_last_modified INTEGER NOT NULL," +
            "page_number FLOAT NOT NULL," +
            "note TEXT);";

    /**
     * Aborts an insert whose non-null book_id names no row in books; a NULL book_id passes this
     * check but is then refused by the NOT NULL on the column.
     */
    private static final String BOOKMARKS_INSERT_TRIGGER =
            "CREATE TRIGGER fki_" + BOOKMARKS_TABLE_NAME + "_book_id " +
                    "BEFORE INSERT ON " + BOOKMARKS_TABLE_NAME + " " +
                    "FOR EACH ROW BEGIN " +
                        "SELECT CASE " +
                            "WHEN (NEW.book_id IS NOT NULL) AND ((SELECT _id FROM " + BOOKS_TABLE_NAME + " WHERE _id = NEW.book_id) IS NULL) " +
                            "THEN RAISE(ABORT, 'Insert on table " + BOOKMARKS_TABLE_NAME + " violates foreign key constraint book_id') " +
                        "END; " +
                    "END;";

    /**
     * Checks every updated row, not only rows whose book_id changes: with NEW.book_id = 7 and no
     * book 7, the subquery yields NULL and the whole update aborts; there is no NULL guard here,
     * so a NULL book_id also aborts.
     */
    private static final String BOOKMARKS_UPDATE_TRIGGER =
            "CREATE TRIGGER fku_" + BOOKMARKS_TABLE_NAME + "_book_id " +
                    "BEFORE UPDATE ON " + BOOKMARKS_TABLE_NAME + " " +
                    "FOR EACH ROW BEGIN " +
                        "SELECT CASE " +
                            "WHEN ((SELECT _id FROM " + BOOKS_TABLE_NAME + " WHERE _id = NEW.book_id) IS NULL) " +
                            "THEN RAISE(ABORT, 'Update on table " + BOOKMARKS_TABLE_NAME + " violates foreign key constraint book_id') " +
                        "END; " +
                    "END;";

    // Removes the bookmarks of a book when the book is deleted
    private static final String BOOKMARKS_DELETE_TRIGGER =
            "CREATE TRIGGER fkd_" + BOOKMARKS_TABLE_NAME + "_book_id " +
                    "BEFORE DELETE ON " + BOOKS_TABLE_NAME + " " +
                    "FOR EACH ROW BEGIN " +
                        "DELETE FROM " + BOOKMARKS_TABLE_NAME + " WHERE book_id = OLD._id;" +
                    "END;";

    // Table to keep track of books that the user has purchased through the books store
    private static final String CREATE_PURCHASED_TABLE =
            "CREATE TABLE " + PURCHASED_TABLE_NAME + " (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "product_title TEXT NOT NULL," +
            "product_creator TEXT," +
            "product_format TEXT," +
            "product_id TEXT NOT NULL," +
            "order_id TEXT," +
            "product_link TEXT NOT NULL," +
            "thumbnail_url TEXT, " +
            "UNIQUE(product_id));";


    /**
     * Used when the caller passes no sort order: most recent date_last_read first, bookmarks
     * grouped by book and then in page order, vendor IDs alphabetical ignoring case.
     */
    private static final String BOOKS_DEFAULT_SORT_ORDER = "date_last_read DESC";
    private static final String BOOKMARKS_DEFAULT_SORT_ORDER = "book_id ASC, page_number ASC";
    private static final String VENDOR_IDS_DEFAULT_SORT_ORDER = "display_name COLLATE NOCASE ASC";

    /**
     * Identity maps from requested column name to table column; SQLiteQueryBuilder uses them to
     * expand a null projection to every listed column and to refuse requests for columns that are
     * not listed.
     */
    private static HashMap<String, String> sBooksProjectionMap;
    private static HashMap<String, String> sBookmarksProjectionMap;
    private static HashMap<String, String> sPurchasedProjectionMap;
    private static HashMap<String, String> sVendorIDsProjectionMap;

    /**
     * Created in onCreate; the database file itself is opened lazily by the first
     * getReadableDatabase or getWritableDatabase call.
     */
    private DatabaseHelper mOpenHelper;

    static {
        // NO_MATCH makes match return -1 for unregistered URIs, which every switch sends to its
        // default branch.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("au.com.solretro.dlreader.provider.DLReaderDataProvider", BOOKS_TABLE_NAME, BOOKS);
        // The # wildcard matches only a run of digits, so for every *_ID code the second path
        // segment is a numeric _id; for example .../books/42 gives BOOK_ID with segment 42.
        sUriMatcher.addURI("au.com.solretro.dlreader.provider.DLReaderDataProvider", BOOKS_TABLE_NAME + "/#", BOOK_ID);
        sUriMatcher.addURI("au.com.solretro.dlreader.provider.DLReaderDataProvider", BOOKMARKS_TABLE_NAME, BOOKMARKS);
        sUriMatcher.addURI("au.com.solretro.dlreader.provider.DLReaderDataProvider", BOOKMARKS_TABLE_NAME + "/#", BOOKMARK_ID);
        sUriMatcher.addURI("au.com.solretro.dlreader.provider.DLReaderDataProvider", PURCHASED_TABLE_NAME + "/", PURCHASED);
        sUriMatcher.addURI("au.com.solretro.dlreader.provider.DLReaderDataProvider", PURCHASED_TABLE_NAME + "/#", PURCHASED_ID);
        sUriMatcher.addURI("au.com.solretro.dlreader.provider.DLReaderDataProvider", VENDOR_IDS_TABLE_NAME, VENDORIDS);
        sUriMatcher.addURI("au.com.solretro.dlreader.provider.DLReaderDataProvider", VENDOR_IDS_TABLE_NAME + "/#", VENDORIDS_ID);

        // Only columns named in a map can be selected through query, so a new table column also
        // needs an entry in the matching map.
        sBooksProjectionMap = new HashMap<String, String>();
        sBooksProjectionMap.put("_id", "_id");
        sBooksProjectionMap.put("dc_title", "dc_title");
        sBooksProjectionMap.put("dc_creator", "dc_creator");
        sBooksProjectionMap.put("dc_publisher", "dc_publisher");
        sBooksProjectionMap.put("dc_format", "dc_format");
        sBooksProjectionMap.put("dc_language", "dc_language");
        sBooksProjectionMap.put("dc_description", "dc_description");
        sBooksProjectionMap.put("dc_identifier", "dc_identifier");
        sBooksProjectionMap.put("file_name", "file_name");
        sBooksProjectionMap.put("thumbnail_url", "thumbnail_url");
        sBooksProjectionMap.put("date_last_read", "date_last_read");
        sBooksProjectionMap.put("location_last_read", "location_last_read");
        sBooksProjectionMap.put("password_required", "password_required");
        sBooksProjectionMap.put("fulfillment_status", "fulfillment_status");
        sBooksProjectionMap.put("distributor_id", "distributor_id");
        sBooksProjectionMap.put("resource_id", "resource_id");
        sBooksProjectionMap.put("has_drm", "has_drm");
        sBooksProjectionMap.put("has_errors", "has_errors");
        sBooksProjectionMap.put("fulfillment_error", "fulfillment_error");
        sBooksProjectionMap.put("zoom_level", "zoom_level");
        sBooksProjectionMap.put("pan_x", "pan_x");
        sBooksProjectionMap.put("pan_y", "pan_y");
        sBooksProjectionMap.put("reflow_enabled", "reflow_enabled");
        sBooksProjectionMap.put("cloud_status", "cloud_status");
        sBooksProjectionMap.put("cloud_uuid", "cloud_uuid");
        sBooksProjectionMap.put("cloud_user_id", "cloud_user_id");
        sBooksProjectionMap.put("cloud_date_last_modified", "cloud_date_last_modified");
        sBooksProjectionMap.put("cloud_url", "cloud_url");
        sBooksProjectionMap.put("cloud_thumbnail_url", "cloud_thumbnail_url");
        sBooksProjectionMap.put("cloud_media_url", "cloud_media_url");
        sBooksProjectionMap.put("cloud_has_media", "cloud_has_media");
        sBooksProjectionMap.put("cloud_download_status", "cloud_download_status");
        sBooksProjectionMap.put("cloud_download_error", "cloud_download_error");

        sBookmarksProjectionMap = new HashMap<String, String>();
        sBookmarksProjectionMap.put("_id", "_id");
        sBookmarksProjectionMap.put("bookmark_type", "bookmark_type");
        sBookmarksProjectionMap.put("book_id", "book_id");
        sBookmarksProjectionMap.put("start_location", "start_location");
        sBookmarksProjectionMap.put("end_location", "end_location");
        sBookmarksProjectionMap.put("color", "color");
        sBookmarksProjectionMap.put("content", "content");
        sBookmarksProjectionMap.put("date_last_modified", "date_last_modified");
        sBookmarksProjectionMap.put("page_number", "page_number");
        sBookmarksProjectionMap.put("note", "note");

        sPurchasedProjectionMap = new HashMap<String, String>();
        sPurchasedProjectionMap.put("_id", "_id");
        sPurchasedProjectionMap.put("product_title", "product_title");
        sPurchasedProjectionMap.put("product_creator", "product_creator");
        sPurchasedProjectionMap.put("product_format", "product_format");
        sPurchasedProjectionMap.put("product_id", "product_id");
        sPurchasedProjectionMap.put("order_id", "order_id");
        sPurchasedProjectionMap.put("product_link", "product_link");
        sPurchasedProjectionMap.put("thumbnail_url", "thumbnail_url");

        sVendorIDsProjectionMap = new HashMap<String, String>();
        sVendorIDsProjectionMap.put("_id", "_id");
        sVendorIDsProjectionMap.put("method", "method");
        sVendorIDsProjectionMap.put("display_name", "display_name");
        sVendorIDsProjectionMap.put("node_ID", "node_ID");
        sVendorIDsProjectionMap.put("type", "type");
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Each case sets the table and column map, adds an _id condition for single-row URIs and
        // picks an order; the builder ANDs appendWhere text with the caller's selection, so
        // .../bookmarks/3 with selection color=? queries _id=3 AND (color=?).
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String orderBy;
        switch (sUriMatcher.match(uri)) {
            case BOOKS:
                qb.setTables(BOOKS_TABLE_NAME);
                qb.setProjectionMap(sBooksProjectionMap);
                orderBy = TextUtils.isEmpty(sortOrder) ? BOOKS_DEFAULT_SORT_ORDER : sortOrder;
                break;
            case BOOK_ID:
                qb.setTables(BOOKS_TABLE_NAME);
                qb.setProjectionMap(sBooksProjectionMap);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                orderBy = TextUtils.isEmpty(sortOrder) ? BOOKS_DEFAULT_SORT_ORDER : sortOrder;
                break;

            case BOOKMARKS:
                qb.setTables(BOOKMARKS_TABLE_NAME);
                qb.setProjectionMap(sBookmarksProjectionMap);
                orderBy = TextUtils.isEmpty(sortOrder) ? BOOKMARKS_DEFAULT_SORT_ORDER : sortOrder;
                break;
            case BOOKMARK_ID:
                qb.setTables(BOOKMARKS_TABLE_NAME);
                qb.setProjectionMap(sBookmarksProjectionMap);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                orderBy = TextUtils.isEmpty(sortOrder) ? BOOKMARKS_DEFAULT_SORT_ORDER : sortOrder;
                break;

            case PURCHASED:
                qb.setTables(PURCHASED_TABLE_NAME);
                qb.setProjectionMap(sPurchasedProjectionMap);
                // An empty or null sortOrder leaves orderBy null, so no ORDER BY clause is emitted
                // and rows come back in whatever order SQLite returns them.
                orderBy = TextUtils.isEmpty(sortOrder) ? null : sortOrder;      // Purchased uses default ordering
                break;
            case PURCHASED_ID:
                qb.setTables(PURCHASED_TABLE_NAME);
                qb.setProjectionMap(sPurchasedProjectionMap);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                orderBy = TextUtils.isEmpty(sortOrder) ? null : sortOrder;      // Purchased uses default ordering
                break;

            case VENDORIDS:
                qb.setTables(VENDOR_IDS_TABLE_NAME);
                qb.setProjectionMap(sVendorIDsProjectionMap);
                orderBy = TextUtils.isEmpty(sortOrder) ? VENDOR_IDS_DEFAULT_SORT_ORDER : sortOrder;
                break;
            case VENDORIDS_ID:
                qb.setTables(VENDOR_IDS_TABLE_NAME);
                qb.setProjectionMap(sVendorIDsProjectionMap);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                orderBy = TextUtils.isEmpty(sortOrder) ? VENDOR_IDS_DEFAULT_SORT_ORDER : sortOrder;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);

        }

        // On the first call this is where DatabaseHelper.onCreate or onUpgrade runs.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        // groupBy and having are null; selectionArgs bind only to the ? placeholders in the
        // caller's selection.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

        // Registers the cursor on the request URI including its descendants, so a notifyChange
        // from insert on .../books/12 also reaches a cursor opened on .../books.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Returns a dir MIME type for whole-table URIs and an item type for single-row URIs; an
        // unmatched URI throws instead of returning null.
        switch (sUriMatcher.match(uri)) {
            case BOOKS:
                return "vnd.android.cursor.dir/vnd.peldevo.book";
            case BOOK_ID:
                return "vnd.android.cursor.item/vnd.peldevo.book";
            case BOOKMARKS:
                return "vnd.android.cursor.dir/vnd.peldevo.bookmark";
            case BOOKMARK_ID:
                return "vnd.android.cursor.item/vnd.peldevo.bookmark";

            case PURCHASED:
                return "vnd.android.cursor.dir/vnd.peldevo.purchased";
            case PURCHASED_ID:
                return "vnd.android.cursor.item/vnd.peldevo.purchased";

            case VENDORIDS:
                return "vnd.android.cursor.dir/vnd.peldevo.vendorID";
            case VENDORIDS_ID:
                return "vnd.android.cursor.item/vnd.peldevo.vendorID";
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values;
        Uri resultUri;

        // Null values are refused outright; otherwise a copy is made, so the defaults added below
        // and in the insert helpers never show up in the caller's object.
        if (initialValues == null) {
            throw new IllegalArgumentException("Null initial values");
        } else {
            values = new ContentValues(initialValues);
        }

        // Only table URIs accept inserts; a URI ending in an id, such as .../books/5, falls to
        // default and throws.
        switch (sUriMatcher.match(uri)) {
            case BOOKS:
                resultUri = insertBooks(uri, values);
                break;
            case BOOKMARKS:
                resultUri = insertBookmarks(uri, values);
                break;

            case PURCHASED:
                // product_link is NOT NULL in the purchased table, so an absent value becomes an
                // empty string; order_id gets the same empty default.
                if (values.containsKey("product_link") == false) {
                    values.put("product_link", "");
                }
                if (values.containsKey("order_id") == false) {
                    values.put("order_id", "");
                }
                resultUri = insertPurchases(uri, values);
                break;

            case VENDORIDS:
                resultUri = insertVendorIDs(uri, values);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return resultUri;
    }

    private Uri insertPurchases(Uri uri, ContentValues values) {
        long rowId;
        Uri resultUri;

        // Validation runs before the database is opened, so a product with no product_id or
        // product_title throws IllegalArgumentException and nothing is written.
        validatePurchasedProduct(values);

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 on failure, including a second row with an existing
        // product_id under UNIQUE(product_id), and that case becomes an SQLException below.
        rowId = db.insert(PURCHASED_TABLE_NAME, null, values);
        if (rowId > 0) {
            // The returned URI is built from the shared CONTENT_URI constant rather than from the
            // request URI, and the change is announced on that new row URI.
            resultUri = ContentUris.withAppendedId(DLReaderDataCommon.Purchased.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(resultUri, null);
        } else {
            throw new SQLException("Failed to insert row into " + uri);
        }

        return resultUri;
    }

    private Uri insertBooks(Uri uri, ContentValues values) {
        long rowId;
        Uri resultUri;

        String cloudUUID;
        int cloudStatus;

        // cloud_status is the one field every book must supply, because it decides which of the
        // two validation branches below apply.
        if (values.containsKey("cloud_status") == false) {
            throw new IllegalArgumentException("Cloud status value is missing!");
        } else {
            cloudStatus = values.getAsInteger("cloud_status");
        }

        // NOT NULL flag columns absent from the values are set to 0, so the insert cannot fail on
        // them.
        if (values.containsKey("password_required") == false) {
            values.put("password_required", 0);
        }

        if (values.containsKey("has_errors") == false) {
            values.put("has_errors", 0);
        }

        if (values.containsKey("cloud_has_media") == false) {
            values.put("cloud_has_media", 0);
        }

        if (values.containsKey("cloud_download_status") == false) {
            values.put("cloud_download_status", 0);
        }

        // A missing date_last_read becomes the current time in milliseconds, which also puts a new
        // book first under the default date_last_read DESC order.
        Long now = Long.valueOf(System.currentTimeMillis());
        if (values.containsKey("date_last_read") == false) {
            values.put("date_last_read", now);
        }

        // Branch for statuses that CloudStatus.isOnDevice accepts: a file_name is required, and
        // the file it resolves to must already exist as a regular file before any row is written.
        if (DLReaderDataCommon.CloudStatus.isOnDevice(cloudStatus) == true) {
            if (values.containsKey("file_name") == false) {
                throw new IllegalArgumentException("Null value for book file name!");
            }

            String filename = values.getAsString("file_name");
            // The name is resolved to a path by getBookPathFromFilename only for the existence
            // check; the row keeps file_name as given.
            String filepath = DLReaderApplication.getBookPathFromFilename(filename);
            File theFile = new File(filepath);
            validateFile(theFile);

            // With no dc_format given, the MIME type comes from the extension compared in lower
            // case, so Story.EPUB gives application/epub+zip and notes.txt throws; a supplied
            // format is instead checked against the name by validateFileFormat.
            if (values.containsKey("dc_format") == false) {
                if (filename.toLowerCase().endsWith(".epub")) {
                    values.put("dc_format", "application/epub+zip");
                } else if (filename.toLowerCase().endsWith(".pdf")) {
                    values.put("dc_format", "application/pdf");
                } else if (filename.toLowerCase().endsWith(".acsm")) {
                    values.put("dc_format", "application/vnd.adobe.adept+xml");
                } else {
                    throw new IllegalArgumentException("Book format is not supported!");
                }
            } else {
                String format = values.getAsString("dc_format");
                validateFileFormat(format, filename);
            }

            // dc_title is NOT NULL, so a missing title falls back to the file name.
            if (values.containsKey("dc_title") == false) {
                values.put("dc_title", filename);
            }

            // An .acsm name sets has_drm to 1 and fulfillment_status to 1, other names get 0 for
            // both; values the caller supplied are kept.
            if (values.containsKey("has_drm") == false) {
                if (filename.toLowerCase().endsWith(".acsm")) {
                    values.put("has_drm", 1);
                } else {
                    values.put("has_drm", 0);
                }
            }

            if (values.containsKey("fulfillment_status") == false) {
                if (filename.toLowerCase().endsWith(".acsm")) {
                    values.put("fulfillment_status", 1);
                } else {
                    values.put("fulfillment_status", 0);
                }
            }
        }

        // Branch for statuses that CloudStatus.isInCloud accepts; it requires the cloud identity
        // fields and an explicit dc_format, since no file name is used here to infer one. A status
        // accepted by both checks runs both branches, and because every default here is guarded by
        // containsKey, values set by the on-device branch, such as has_drm or dc_title, are kept.
        if (DLReaderDataCommon.CloudStatus.isInCloud(cloudStatus) == true) {
            if (values.containsKey("cloud_uuid") == false) {
                throw new IllegalArgumentException("Cloud UUID value is missing!");
            } else {
                cloudUUID = values.getAsString("cloud_uuid");
            }

            if (values.containsKey("cloud_user_id") == false) {
                throw new IllegalArgumentException("Cloud User ID value is missing!");
            }

            if (values.containsKey("cloud_date_last_modified") == false) {
                throw new IllegalArgumentException("Cloud date last modified value is missing!");
            }

            if (values.containsKey("dc_format") == false) {
                throw new IllegalArgumentException("Dublin Core format value is missing!");
            }

            if (values.containsKey("dc_title") == false) {
                // For these books the title falls back to the cloud UUID.
                values.put("dc_title", cloudUUID);
            }

            if (values.containsKey("has_drm") == false) {
                values.put("has_drm", 1);
            }
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Returns -1 when SQLite rejects the row, for example a file_name already used by another
        // book, and that is rethrown as SQLException.
        rowId = db.insert(BOOKS_TABLE_NAME, null, values);
        if (rowId > 0) {
            resultUri = ContentUris.withAppendedId(DLReaderDataCommon.Books.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(resultUri, null);
        } else {
            throw new SQLException("Failed to insert row into " + uri);
        }

        return resultUri;
    }

    private Uri insertBookmarks(Uri uri, ContentValues values) {
        long rowId;
        Uri resultUri;

        // Make sure that the fields are filled
        Long now = Long.valueOf(System.currentTimeMillis());
        // The timestamp default has to be set before validateBookmarkType, because
        // validateBookmark rejects values with no date_last_modified.
        if (values.containsKey("date_last_modified") == false) {
            values.put("date_last_modified", now);
        }

        // Ensure that the Bookmark or Highlight has all of the required fields
        validateBookmarkType(values);

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // The insert trigger aborts this when book_id names no book; insert then returns -1 and an
        // SQLException follows.
        rowId = db.insert(BOOKMARKS_TABLE_NAME, null, values);
        if (rowId > 0) {
            resultUri = ContentUris.withAppendedId(DLReaderDataCommon.Bookmarks.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(resultUri, null);
        } else {
            throw new SQLException("Failed to insert row into " + uri);
        }

        return resultUri;
    }

    private Uri insertVendorIDs(Uri uri, ContentValues values) {
        long rowId;
        Uri resultUri;

        // display_name and method are NOT NULL columns; checking for their keys here gives a
        // specific error message instead of a failed insert.
        if (values.containsKey("display_name") == false) {
            throw new IllegalArgumentException("Vendor ID does not have a display name!");
        }

        if (values.containsKey("method") == false) {
            throw new IllegalArgumentException("Vendor ID does not have a method!");
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        rowId = db.insert(VENDOR_IDS_TABLE_NAME, null, values);
        if (rowId > 0) {
            resultUri = ContentUris.withAppendedId(DLReaderDataCommon.VendorIDs.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(resultUri, null);
        } else {
            throw new SQLException("Failed to insert row into " + uri);
        }

        return resultUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;

        String bookId;
        String bookmarkId;
        String purchasedId;
        String vendorIdId;
        switch (sUriMatcher.match(uri)) {
            case BOOKS:
                // A null selection on a table URI deletes every row of that table; deleting books
                // also fires the trigger that removes their bookmarks first.
                count = db.delete(BOOKS_TABLE_NAME, selection, selectionArgs);
                break;
            case BOOK_ID:
                bookId = uri.getPathSegments().get(1);
                // The id condition is ANDed with any caller selection: .../books/9 with selection
                // has_errors=1 deletes where _id=9 AND (has_errors=1), so a single-row delete can
                // remove zero rows.
                count = db.delete(BOOKS_TABLE_NAME, "_id=" + bookId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;

            case BOOKMARKS:
                count = db.delete(BOOKMARKS_TABLE_NAME, selection, selectionArgs);
                break;
            case BOOKMARK_ID:
                bookmarkId = uri.getPathSegments().get(1);
                count = db.delete(BOOKMARKS_TABLE_NAME, "_id=" + bookmarkId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;

            case PURCHASED:
                count = db.delete(PURCHASED_TABLE_NAME, selection, selectionArgs);
                break;
            case PURCHASED_ID:
                purchasedId = uri.getPathSegments().get(1);
                count = db.delete(PURCHASED_TABLE_NAME, "_id=" + purchasedId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;

            case VENDORIDS:
                count = db.delete(VENDOR_IDS_TABLE_NAME, selection, selectionArgs);
                break;
            case VENDORIDS_ID:
                vendorIdId = uri.getPathSegments().get(1);
                count = db.delete(VENDOR_IDS_TABLE_NAME, "_id=" + vendorIdId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notification goes to the request URI whether or not any rows were removed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) throws IllegalArgumentException {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int rowsUpdated;

        // uriType is passed down so each helper can tell a whole-table update from a single-row
        // one.
        final int uriType = sUriMatcher.match(uri);
        switch (uriType) {

            case BOOKS:
            case BOOK_ID:
                rowsUpdated = updateBooks(uri, values, selection, selectionArgs, db, uriType);
                break;

            case BOOKMARKS:
            case BOOKMARK_ID:
                rowsUpdated = updateBookmarks(uri, values, selection, selectionArgs, db, uriType);
                break;

            case VENDORIDS:
            case VENDORIDS_ID:
                rowsUpdated = updateVendorIDs(uri, values, selection, selectionArgs, db, uriType);
                break;

            default:
                throw new IllegalArgumentException("Unexpected URI: " + uri);
        }

        // Sent only after the helper returns; a helper that throws skips the notification and the
        // caller gets the exception.
        getContext().getContentResolver().notifyChange(uri, null);

        return rowsUpdated;
    }

    private int updateBooks(Uri uri, ContentValues values, String selection,
                            String[] selectionArgs, SQLiteDatabase db, int uriType) throws IllegalArgumentException {
        int rowsUpdated = 0;

        String bookId = null;
        String newFilename;
        String currentFilename;
        String newFormat;
        String currentFormat;
        Integer newCloudStatus;
        int currentCloudStatus;

        // For a single-row URI the id condition is folded into selection here, so the validation
        // query below and the final update select the same rows.
        if (uriType == BOOK_ID) {
            bookId = uri.getPathSegments().get(1);
            selection = "_id=" + bookId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
        }

        // Check to make sure that a book is a valid file
        newCloudStatus = values.getAsInteger("cloud_status");
        // Only the three columns that decide validation are involved: new values come from the
        // ContentValues, current ones from each matching row.
        newFilename = values.getAsString("file_name");
        newFormat = values.getAsString("dc_format");
        String[] columns = {"cloud_status", "file_name", "dc_format"};
        // Every matching row is checked before anything is written, so one invalid row makes the
        // whole update throw with no rows changed.
        Cursor queryCursor = db.query(BOOKS_TABLE_NAME, columns, selection, selectionArgs, null, null, null);
        if (queryCursor != null) {
            try {
                while (queryCursor.moveToNext()) {
                    boolean validate = false;
                    currentCloudStatus = queryCursor.getInt(queryCursor.getColumnIndex("cloud_status"));
                    currentFilename = queryCursor.getString(queryCursor.getColumnIndex("file_name"));
                    currentFormat = queryCursor.getString(queryCursor.getColumnIndex("dc_format"));

                    // A new cloud_status in the update takes precedence over the stored one; for
                    // example, a row stored as on-device that is given a status isOnDevice rejects
                    // skips the file checks.
                    if (newCloudStatus != null) {
                        if (DLReaderDataCommon.CloudStatus.isOnDevice(newCloudStatus.intValue()) == true) {
                            validate = true;
                        }
                    } else {
                        if (DLReaderDataCommon.CloudStatus.isOnDevice(currentCloudStatus) == true) {
                            validate = true;
                        }
                    }

                    if (validate == true) {
                        // A new file_name must resolve to an existing regular file; the stored
                        // file is not rechecked when the name does not change.
                        if (newFilename != null) {
                            String filepath = DLReaderApplication.getBookPathFromFilename(newFilename);
                            File bookFile = new File(filepath);
                            validateFile(bookFile);
                        }

                        // The format and name pair is checked using whichever half is new: a new
                        // dc_format with the stored file_name, or the stored dc_format with a new
                        // file_name; when neither changes, no format check runs.
                        if ((newFormat != null) && (newFilename != null)) {
                            validateFileFormat(newFormat, newFilename);
                        } else if (newFormat != null) {
                            validateFileFormat(newFormat, currentFilename);
                        } else if (newFilename != null) {
                            validateFileFormat(currentFormat, newFilename);
                        }
                    }
                }
            } finally {
                // Closed in finally, so an exception from validation still releases the cursor.
                queryCursor.close();
            }

            // Only book codes reach this method, so the update runs with the combined selection
            // built above.
            switch (uriType) {

                case BOOKS:
                case BOOK_ID:
                    rowsUpdated = db.update(BOOKS_TABLE_NAME, values, selection, selectionArgs);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        return rowsUpdated;
    }

    private int updateBookmarks(Uri uri, ContentValues values, String selection,
                                String[] selectionArgs, SQLiteDatabase db, int uriType) throws IllegalArgumentException {
        int rowsUpdated;

        String bookmarkId = null;

        // Bookmark updates do no validation here; the update trigger aborts the statement when any
        // updated row's book_id names no book, and that exception reaches the caller.
        switch (uriType) {
            case BOOKMARKS:
                rowsUpdated = db.update(BOOKMARKS_TABLE_NAME, values, selection, selectionArgs);
                break;
            case BOOKMARK_ID:
                bookmarkId = uri.getPathSegments().get(1);
                rowsUpdated = db.update(BOOKMARKS_TABLE_NAME, values, "_id=" + bookmarkId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return rowsUpdated;
    }

    private int updateVendorIDs(Uri uri, ContentValues values, String selection, String[] selectionArgs, SQLiteDatabase db, int uriType) throws IllegalArgumentException {
        int rowsUpdated;

        String vendorIDId = null;

        // A key that is present with a null value would clear a NOT NULL column, so it is rejected
        // up front; keys absent from values leave their columns untouched.
        if (values.containsKey("display_name")) {
            if (values.getAsString("display_name") == null) {
                throw new IllegalArgumentException("Display name cannot be removed!");
            }
        }

        if (values.containsKey("method")) {
            if (values.getAsString("method") == null) {
                throw new IllegalArgumentException("Method cannot be removed!");
            }
        }

        switch (uriType) {
            case VENDORIDS:
                rowsUpdated = db.update(VENDOR_IDS_TABLE_NAME, values, selection, selectionArgs);
                break;
            case VENDORIDS_ID:
                vendorIDId = uri.getPathSegments().get(1);
                rowsUpdated = db.update(VENDOR_IDS_TABLE_NAME, values, "_id=" + vendorIDId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return rowsUpdated;
    }

    /**
     * exists() rules out a missing path and isFile() rules out directories and other non-regular
     * entries; both failures name the path in the message.
     */
    private static void validateFile(File theFile) throws IllegalArgumentException {
        if (theFile.exists() == false) {
            throw new IllegalArgumentException("Book file does not exist: " + theFile.toString());
        }
        if (theFile.isFile() == false) {
            throw new IllegalArgumentException("Book file is not a normal file: " + theFile.toString());
        }
    }

    /**
     * Extensions are compared in lower case and only three are accepted, so Book.PDF passes and
     * book.mobi throws.
     */
    private static void validateFileFormat(String format, String filename) throws IllegalArgumentException {
        Boolean extIsEPUB = filename.toLowerCase().endsWith(".epub");
        Boolean extIsPDF = filename.toLowerCase().endsWith(".pdf");
        Boolean extIsACSM = filename.toLowerCase().endsWith(".acsm");

        if ((extIsEPUB == false) && (extIsPDF == false) && (extIsACSM == false)) {
            throw new IllegalArgumentException("File type not supported for file: " + filename);
        }

        // Only .acsm names constrain the format, which must be exactly application/epub+zip or
        // application/pdf; for .epub and .pdf names the format string is not compared.
        if (extIsACSM == true) {
            if ((format.equals("application/epub+zip") == false) && (format.equals("application/pdf") == false)) {
                throw new IllegalArgumentException("File format " + format + " is not supported. The original file is " + filename);
            }
        }
    }

    /**
     * getAsString renders numbers as text, so TextUtils.isEmpty rejects only missing, null or
     * empty-string fields; a page_number of 0 becomes "0" and passes.
     */
    private static void validateBookmark(ContentValues bookmark) {
        if (TextUtils.isEmpty(bookmark.getAsString("book_id"))) {
            throw new IllegalArgumentException("Bookmark does not have a book_id!");
        }

        if (TextUtils.isEmpty(bookmark.getAsString("start_location"))) {
            throw new IllegalArgumentException("Bookmark does not have a start location!");
        }

        if (TextUtils.isEmpty(bookmark.getAsString("date_last_modified"))) {
            throw new IllegalArgumentException("Bookmark does not have a date last modified!");
        }

        if (TextUtils.isEmpty(bookmark.getAsString("page_number"))) {
            throw new IllegalArgumentException("Bookmark does not have a page number!");
        }
    }

    /**
     * A highlight needs every bookmark field plus an end_location.
     */
    private static void validateHighlight(ContentValues highlight) {
        validateBookmark(highlight);

        if (TextUtils.isEmpty(highlight.getAsString("end_location"))) {
            throw new IllegalArgumentException("Highlight does not have a end location!");
        }
    }

    /**
     * Only product_id and product_title must be non-empty; product_link and order_id are defaulted
     * in insert before this runs.
     */
    private static void validatePurchasedProduct(ContentValues product) {
        if (TextUtils.isEmpty(product.getAsString("product_id"))) {
            throw new IllegalArgumentException("Product does not have a product_id!");
        }

        if (TextUtils.isEmpty(product.getAsString("product_title"))) {
            throw new IllegalArgumentException("Product does not have a product_title!");
        }
    }

    /**
     * Dispatch is on an exact, case-sensitive match, so a type of Highlight or BOOKMARK is refused
     * as unsupported.
     */
    private static void validateBookmarkType(ContentValues bookmark) {
        String bookmarkType = bookmark.getAsString("bookmark_type");

        if (bookmarkType.equals("bookmark")) {
            validateBookmark(bookmark);
        } else if (bookmarkType.equals("highlight")) {
            validateHighlight(bookmark);
        } else {
            throw new IllegalArgumentException("Bookmark type '" + bookmarkType + "' is not supported!");
        }
    }

    /**
     * Owns creation and migration of the database; the provider reaches it only through
     * getReadableDatabase and getWritableDatabase.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Tables are created before the triggers, because each trigger names tables that must
            // already exist: the insert and update triggers sit on bookmarks and read books, and
            // the delete trigger sits on books.
            db.execSQL(CREATE_BOOKS_TABLE);
            db.execSQL(CREATE_BOOKMARKS_TABLE);
            db.execSQL(BOOKMARKS_INSERT_TRIGGER);
            db.execSQL(BOOKMARKS_UPDATE_TRIGGER);
            db.execSQL(BOOKMARKS_DELETE_TRIGGER);
            db.execSQL(CREATE_PURCHASED_TABLE);
            db.execSQL(CREATE_VENDOR_IDS_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

            // Versions 1 to 6 go through every migration step in turn
            switch (oldVersion) {
                // Cases fall through: oldVersion 7 runs only upgradeSevenToEight and stops at the
                // break, while any of 1 to 6 runs upgradeSixToSeven first.
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    upgradeSixToSeven(db);
                case 7:
                    upgradeSevenToEight(db);
                    // Only update when the version is less than the current
                    break;
                case 8:
                default:
                    onCreate(db);
            }
        }

        /**
         * Brings a version 6 books table to version 7: needs_fulfillment values move into a new
         * fulfillment_status column, and the old column is then dropped by rebuilding the table
         * through rename, create, copy and drop. The added column needs DEFAULT 0 because SQLite
         * will not add a NOT NULL column without a default to an existing table.
         */
        private void upgradeSixToSeven(SQLiteDatabase db) {
            // Create the vendor IDs table
            db.execSQL(CREATE_VENDOR_IDS_TABLE);

            // Create the new fulfillment status column
            db.execSQL("ALTER TABLE " + BOOKS_TABLE_NAME + " ADD COLUMN fulfillment_status INTEGER NOT NULL DEFAULT 0");

            // Copy the values for fulfillment status into the new column
            db.execSQL("UPDATE " + BOOKS_TABLE_NAME +
                    " SET fulfillment_status = needs_fulfillment");

            // Copy the books table to a temp file
            db.execSQL("ALTER TABLE " + BOOKS_TABLE_NAME + " RENAME TO " + "books_temp;");

            // Re-create the Books table with the new properties
            db.execSQL("CREATE TABLE " + BOOKS_TABLE_NAME + " (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "dc_title TEXT NOT NULL," +
                    "dc_creator TEXT," +
                    "dc_publisher TEXT," +
                    "dc_format TEXT NOT NULL," +
                    "dc_language TEXT," +
                    "dc_description TEXT," +
                    "dc_identifier TEXT," +
                    "file_name TEXT NOT NULL," +
                    "thumbnail_url TEXT," +
                    "date_last_read INTEGER NOT NULL," +
                    "location_last_read TEXT," +
                    "password_required INTEGER NOT NULL," +
                    "fulfillment_status INTEGER NOT NULL," +
                    "has_drm INTEGER NOT NULL," +
                    "has_errors INTEGER NOT NULL," +
                    "fulfillment_error TEXT," +
                    "zoom_level FLOAT," +
                    "pan_x INTEGER," +
                    "pan_y INTEGER," +
                    "reflow_enabled INTEGER, " +
                    "UNIQUE(file_name));");

            // Copy all of the values from the temp table into the new books table
            // Don't copy the needs_fulfillment column - it was replaced by fulfillment_status.
            String fields = "_id, dc_title, dc_creator, dc_publisher, dc_format, dc_language, dc_description, " +
                    "dc_identifier, file_name, thumbnail_url, date_last_read, " +
                    "location_last_read, password_required, fulfillment_status, has_drm, " +
                    "has_errors, fulfillment_error, zoom_level, pan_x, pan_y, " +
                    "reflow_enabled";
            // The same list is used on both sides, so columns pair up by position; copying _id
            // keeps the book ids that bookmark rows point at.
            String sql = String.format("INSERT INTO %s (%s) SELECT %s FROM %s;",
                    BOOKS_TABLE_NAME, fields, fields, "books_temp");
            db.execSQL(sql);

            // Remove old table
            db.execSQL("DROP TABLE " + "books_temp;");
        }

        /**
         * Rebuilds books with the version 8 cloud columns. The three NOT NULL cloud columns are
         * first added to the renamed copy with DEFAULT 0, so every old row carries values for them
         * and arrives in the new table with cloud_status 0, while the nullable cloud columns stay
         * NULL.
         */
        private void upgradeSevenToEight(SQLiteDatabase db) {
            // Copy the books table to a temp file
            db.execSQL("ALTER TABLE " + BOOKS_TABLE_NAME + " RENAME TO " + "books_temp;");

            // Create the new cloud columns in the temp copy of the books table
            db.execSQL("ALTER TABLE " + "books_temp" + " ADD COLUMN cloud_status INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE " + "books_temp" + " ADD COLUMN cloud_has_media INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE " + "books_temp" + " ADD COLUMN cloud_download_status INTEGER NOT NULL DEFAULT 0");

            // Re-create the books table with the new properties
            db.execSQL(CREATE_BOOKS_TABLE);

            // Copy all of the values from the temp table into the new books table
            String fields = "_id, dc_title, dc_creator, dc_publisher, dc_format, dc_language, dc_description, " +
                    "dc_identifier, file_name, thumbnail_url, date_last_read, " +
                    "location_last_read, password_required, fulfillment_status, has_drm, " +
                    "has_errors, fulfillment_error, zoom_level, pan_x, pan_y, " +
                    "reflow_enabled, cloud_status, cloud_has_media, cloud_download_status";
            // A column of CREATE_BOOKS_TABLE left out of this list is NULL in the copied rows,
            // which only works for nullable columns, so the three NOT NULL cloud columns added
            // above must be in the list.
            String sql = String.format("INSERT INTO %s (%s) SELECT %s FROM %s;",
                    BOOKS_TABLE_NAME, fields, fields, "books_temp");
            db.execSQL(sql);

            // Add a column to keep track of the order ID
            db.execSQL("ALTER TABLE " + PURCHASED_TABLE_NAME + " ADD COLUMN order_id TEXT");

            // Remove old table
            db.execSQL("DROP TABLE " + "books_temp;");

            // The delete trigger moved to books_temp with the rename and was dropped with it
            db.execSQL(BOOKMARKS_DELETE_TRIGGER);
        }

    }
}
