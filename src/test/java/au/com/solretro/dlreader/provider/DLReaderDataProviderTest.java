/*
 * Exercises the books content provider through a ContentResolver. It checks what inserts fill in
 * or refuse on the books, bookmarks, purchased and vendorIDs tables, how updates are validated
 * against stored rows, and how unmatched URIs fail. The helpers build ContentValues from key/value
 * pairs, create empty book files where the provider looks for them, and read single rows back as
 * strings. The two upgrade cases write an old-schema database file by hand, so the provider's
 * first open of it runs the upgrade from version 6 or 7. The provider's own checks surface as
 * IllegalArgumentException, while constraint and trigger failures surface as SQLException.
 */
package au.com.solretro.dlreader.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import au.com.solretro.dlreader.AppTest;
import au.com.solretro.dlreader.provider.DLReaderDataCommon.Bookmarks;
import au.com.solretro.dlreader.provider.DLReaderDataCommon.Books;
import au.com.solretro.dlreader.provider.DLReaderDataCommon.Purchased;
import au.com.solretro.dlreader.provider.DLReaderDataCommon.VendorIDs;

import com.peldevo.dlreader.DLReaderApplication;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The provider's rules: defaults and checks per table, the book_id triggers, and old databases. */
public class DLReaderDataProviderTest extends AppTest {

    /**
     * The exception the provider's argument checks throw, kept apart from the SQLException that
     * SQLite constraints and triggers produce.
     */
    private static final Class<IllegalArgumentException> BAD = IllegalArgumentException.class;
    /**
     * Every call goes through the application's resolver, so the provider's URI matching is
     * exercised along with its rules.
     */
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void bookInsertFillsDefaultsPerCloudStatus() throws Exception {
        // A device book's file_name is checked on disk at insert time, so the files must exist
        // first; an empty file is enough.
        file("a.EPUB");
        file("b.acsm");
        // The format comes from the extension regardless of case (".EPUB" gives epub), the title
        // defaults to the file name, and the flags default to "0".
        assertRow(book(values("cloud_status", 0, "file_name", "a.EPUB")), "dc_format", "application/epub+zip",
                "dc_title", "a.EPUB", "has_drm", "0", "fulfillment_status", "0", "password_required", "0",
                "has_errors", "0", "cloud_has_media", "0");
        // An .acsm file gets the adept format, with has_drm and fulfillment_status set to 1.
        assertRow(book(values("cloud_status", 0, "file_name", "b.acsm")),
                "dc_format", "application/vnd.adobe.adept+xml", "has_drm", "1", "fulfillment_status", "1");
        // A cloud book needs no file, and several may lack one; its title is its uuid.
        assertRow(book(cloudBook("u1")), "dc_title", "u1", "has_drm", "1", "file_name", null);
        // A second cloud book, again without file_name, is accepted, so absent file names do not
        // collide on the file_name uniqueness.
        book(cloudBook("u2"));

        // Both an empty row and a status 0 row without file_name are refused.
        assertThrows(BAD, () -> book(new ContentValues()));
        assertThrows(BAD, () -> book(values("cloud_status", 0)));
        // Each key is required for cloud status 1: removing any single one is refused, and the key
        // is the assertion message so a failure names it.
        for (String key : new String[] { "cloud_uuid", "cloud_user_id", "cloud_date_last_modified", "dc_format" }) {
            ContentValues v = cloudBook("u3");
            v.remove(key);
            assertThrows(key, BAD, () -> book(v));
        }
        // Status 2 is on the device and in the cloud: both sets of rules hold.
        ContentValues both = cloudBook("u3");
        both.put("cloud_status", 2);
        // Status 2 without file_name fails the device rules even though the cloud keys are all
        // present.
        assertThrows(BAD, () -> book(both));
        both.put("file_name", "a.EPUB");
        // With the cloud and device checks passed, the duplicate a.EPUB reaches SQLite and breaks
        // the UNIQUE file_name constraint.
        assertThrows(SQLException.class, () -> book(both)); // the file has its row already
    }

    @Test
    public void bookFileNameAndFormatChecksOnInsertAndUpdate() throws Exception {
        // c.pdf is accepted with any format, d.txt is refused even with one, and e.acsm accepts
        // application/pdf but not text/plain.
        file("c.pdf");
        file("d.txt");
        file("e.acsm");
        // A directory named like a book exists but is not a file, so the check needs a regular
        // file and not just an existing path.
        new File(DLReaderApplication.getBookPathFromFilename("dir.epub")).mkdirs();
        assertThrows(BAD, () -> book(values("cloud_status", 0, "file_name", "missing.epub")));
        assertThrows(BAD, () -> book(values("cloud_status", 0, "file_name", "dir.epub")));
        assertThrows(BAD, () -> book(values("cloud_status", 0, "file_name", "d.txt")));
        assertThrows(BAD, () -> book(values("cloud_status", 0, "file_name", "d.txt", "dc_format", "application/pdf")));
        assertThrows(BAD, () -> book(values("cloud_status", 0, "file_name", "e.acsm", "dc_format", "text/plain")));
        book(values("cloud_status", 0, "file_name", "c.pdf", "dc_format", "any/thing"));
        Uri acsm = book(values("cloud_status", 0, "file_name", "e.acsm", "dc_format", "application/pdf"));

        // Updates check the changed half against the stored one, and every row before writing any.
        assertThrows(BAD, () -> cr.update(acsm, values("dc_format", "text/plain"), null, null));
        assertThrows(BAD, () -> cr.update(acsm, values("file_name", "missing.pdf"), null, null));
        // This table-wide update is refused because the acsm row rejects text/plain; the next line
        // shows that row was left unchanged.
        assertThrows(BAD, () -> cr.update(Books.CONTENT_URI, values("dc_format", "text/plain"), null, null));
        assertRow(acsm, "dc_format", "application/pdf");
        // An epub format fits the .acsm file, and the single-row URI updates exactly one row.
        assertEquals(1, cr.update(acsm, values("dc_format", "application/epub+zip"), null, null));
        // A book only in the cloud has no file to check, until the update puts it on the device.
        Uri cloud = book(cloudBook("u1"));
        // With cloud_status still 1, a file_name naming a missing file is stored without a disk
        // check.
        assertEquals(1, cr.update(cloud, values("file_name", "missing.epub"), null, null));
        // Moving to status 2 in the same update brings the file check in, so the missing file is
        // refused.
        assertThrows(BAD, () -> cr.update(cloud, values("cloud_status", 2, "file_name", "missing2.epub"), null, null));
        file("c2.pdf");
        // Once the file exists, the same move to status 2 succeeds.
        assertEquals(1, cr.update(cloud, values("cloud_status", 2, "file_name", "c2.pdf"), null, null));
    }

    @Test
    public void bookmarkAndHighlightValidation() throws Exception {
        file("a.epub");
        // The last path segment of the returned URI is the new row id, passed on as the bookmark's
        // book_id.
        String id = book(values("cloud_status", 0, "file_name", "a.epub")).getLastPathSegment();
        Cursor c = cr.query(cr.insert(Bookmarks.CONTENT_URI, mark("bookmark", id)),
                new String[] { "date_last_modified" }, null, null, null);
        c.moveToFirst();
        // The bookmark was inserted without date_last_modified, yet the column is not null.
        assertFalse(c.isNull(0)); // filled in when absent
        c.close();
        // A highlight additionally needs end_location; page_number 0 is accepted, so zero counts
        // as a page.
        cr.insert(Bookmarks.CONTENT_URI, mark("highlight", id, "end_location", "#0:9", "page_number", 0));
        ContentValues noPage = mark("bookmark", id);
        noPage.remove("page_number");
        // Refused in turn: a highlight without end_location, a type differing only in case, an
        // unknown type, an empty book_id, an empty start_location, and no page_number at all.
        for (ContentValues bad : new ContentValues[] { mark("highlight", id), mark("Bookmark", id), mark("note", id),
                mark("bookmark", ""), mark("bookmark", id, "start_location", ""), noPage }) {
            // The values' toString is the message, so a failure shows which case slipped through.
            assertThrows(bad.toString(), BAD, () -> cr.insert(Bookmarks.CONTENT_URI, bad));
        }
    }

    @Test
    public void bookIdTriggersGuardAndFollowTheBooks() throws Exception {
        file("a.epub");
        file("b.epub");
        // Two books, so deleting one can be seen to leave the other's bookmark in place.
        Uri a = book(values("cloud_status", 0, "file_name", "a.epub"));
        Uri b = book(values("cloud_status", 0, "file_name", "b.epub"));
        Uri markA = cr.insert(Bookmarks.CONTENT_URI, mark("bookmark", a.getLastPathSegment()));
        cr.insert(Bookmarks.CONTENT_URI, mark("bookmark", b.getLastPathSegment()));
        // The insert trigger raises ABORT when no book has the given book_id, which reaches the
        // caller as SQLException.
        assertThrows(SQLException.class, () -> cr.insert(Bookmarks.CONTENT_URI, mark("bookmark", "999")));
        // The update trigger applies the same check when an existing bookmark is pointed at a
        // missing book.
        assertThrows(SQLException.class, () -> cr.update(markA, values("book_id", 999), null, null));
        // An update leaving book_id valid passes the update trigger and changes one row.
        assertEquals(1, cr.update(markA, values("note", "kept"), null, null));

        // The delete trigger removes book a's bookmarks first, so one bookmark remains and markA's
        // row is gone.
        assertEquals(1, cr.delete(a, null, null));
        assertEquals(1, count(Bookmarks.CONTENT_URI));
        assertEquals(0, count(markA));
    }

    @Test
    public void purchasedAndVendorIdRules() {
        // Missing product_link and order_id are filled with empty strings, not left null.
        assertRow(cr.insert(Purchased.CONTENT_URI, values("product_id", "5001", "product_title", "Harbour")),
                "product_link", "", "order_id", "");
        // product_id and product_title are each required on insert.
        assertThrows(BAD, () -> cr.insert(Purchased.CONTENT_URI, values("product_id", "5002")));
        assertThrows(BAD, () -> cr.insert(Purchased.CONTENT_URI, values("product_title", "Tea")));
        // A second purchase with product_id 5001 breaks the UNIQUE constraint and fails as
        // SQLException.
        assertThrows(SQLException.class,
                () -> cr.insert(Purchased.CONTENT_URI, values("product_id", "5001", "product_title", "Again")));

        // "banana" is inserted before "Apple", so insertion order alone would list it first.
        cr.insert(VendorIDs.CONTENT_URI, values("method", "m", "display_name", "banana"));
        Uri apple = cr.insert(VendorIDs.CONTENT_URI, values("method", "m", "display_name", "Apple"));
        Cursor c = cr.query(VendorIDs.CONTENT_URI, new String[] { "display_name" }, null, null, null);
        c.moveToFirst();
        assertEquals("Apple", c.getString(0)); // ordered without regard to case
        c.close();
        // display_name is required on insert, and the update below shows it cannot be set to null
        // afterwards either.
        assertThrows(BAD, () -> cr.insert(VendorIDs.CONTENT_URI, values("method", "m")));
        ContentValues clear = new ContentValues();
        clear.putNull("display_name");
        assertThrows(BAD, () -> cr.update(apple, clear, null, null));
    }

    @Test
    public void unknownUrisAreRefused() {
        // The URI uses the provider's authority with a path it does not match; every operation,
        // getType included, is refused.
        Uri shelves = Uri.parse("content://au.com.solretro.dlreader.provider.DLReaderDataProvider/shelves");
        assertThrows(BAD, () -> cr.query(shelves, null, null, null, null));
        assertThrows(BAD, () -> cr.delete(shelves, null, null));
        assertThrows(BAD, () -> cr.update(shelves, values("dc_title", "x"), null, null));
        assertThrows(BAD, () -> cr.getType(shelves));
        // Known tables, but not for this operation: a row of books is not inserted into, nor purchases updated.
        assertThrows(BAD, () -> cr.insert(Uri.withAppendedPath(Books.CONTENT_URI, "1"), cloudBook("u1")));
        assertThrows(BAD, () -> cr.update(Purchased.CONTENT_URI, values("order_id", "x"), null, null));
    }

    @Test
    public void upgradeFromVersionSixKeepsRows() throws Exception {
        // In version 6 the fulfilment column is named needs_fulfillment, and the vendorIDs table
        // is absent.
        upgradeKeepsRows(6);
    }

    @Test
    public void upgradeFromVersionSevenKeepsRows() throws Exception {
        // Version 7 already names the column fulfillment_status and has vendorIDs.
        upgradeKeepsRows(7);
    }

    /** Builds the old database, lets the provider open it, and checks what it kept and added. */
    private void upgradeKeepsRows(int version) throws Exception {
        // Creates the file the old row names, so that row refers to an existing book file after
        // the upgrade.
        file("old.epub");
        // The old row stores 1 in this column, and fulfillment_status must read 1 after the
        // upgrade, showing the value is carried over under the current name.
        String fulfilment = version == 6 ? "needs_fulfillment" : "fulfillment_status";
        // The database is written where the provider opens it, before any resolver call in this
        // test reaches the provider.
        File path = RuntimeEnvironment.getApplication().getDatabasePath("reader.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        // The old books table has no cloud columns, and its file_name is NOT NULL and UNIQUE,
        // which the current table must relax for cloud books.
        db.execSQL("CREATE TABLE books (_id INTEGER PRIMARY KEY AUTOINCREMENT, dc_title TEXT NOT NULL,"
                + " dc_creator TEXT, dc_publisher TEXT, dc_format TEXT NOT NULL, dc_language TEXT,"
                + " dc_description TEXT, dc_identifier TEXT, file_name TEXT NOT NULL, thumbnail_url TEXT,"
                + " date_last_read INTEGER NOT NULL, location_last_read TEXT, password_required INTEGER NOT NULL, "
                + fulfilment + " INTEGER NOT NULL, has_drm INTEGER NOT NULL, has_errors INTEGER NOT NULL,"
                + " fulfillment_error TEXT, zoom_level FLOAT, pan_x INTEGER, pan_y INTEGER, reflow_enabled INTEGER,"
                + " UNIQUE(file_name))");
        db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, bookmark_type TEXT NOT NULL,"
                + " book_id INTEGER NOT NULL, start_location TEXT NOT NULL, end_location TEXT, color TEXT,"
                + " content TEXT, date_last_modified INTEGER NOT NULL, page_number FLOAT NOT NULL, note TEXT)");
        // The book_id triggers as onCreate makes them: two on bookmarks, the delete one on books.
        for (String event : new String[] { "INSERT", "UPDATE" }) {
            // The event's first letter names each trigger: fki_ for insert, fku_ for update.
            db.execSQL("CREATE TRIGGER fk" + event.toLowerCase().charAt(0) + "_bookmarks_book_id BEFORE " + event
                    + " ON bookmarks FOR EACH ROW BEGIN SELECT CASE WHEN ((SELECT _id FROM books WHERE _id = NEW.book_id)"
                    + " IS NULL) THEN RAISE(ABORT, 'violates foreign key constraint book_id') END; END;");
        }
        db.execSQL("CREATE TRIGGER fkd_bookmarks_book_id BEFORE DELETE ON books FOR EACH ROW BEGIN"
                + " DELETE FROM bookmarks WHERE book_id = OLD._id; END;");
        db.execSQL("CREATE TABLE purchased (_id INTEGER PRIMARY KEY AUTOINCREMENT, product_title TEXT NOT NULL,"
                + " product_creator TEXT, product_format TEXT, product_id TEXT NOT NULL,"
                + " product_link TEXT NOT NULL, thumbnail_url TEXT, UNIQUE(product_id))");
        // Only version 7 has vendorIDs, so upgrading from 6 must create it; the insert after the
        // upgrade depends on that.
        if (version == 7) {
            db.execSQL("CREATE TABLE vendorIDs (_id INTEGER PRIMARY KEY AUTOINCREMENT, method TEXT NOT NULL,"
                    + " display_name TEXT NOT NULL, node_ID TEXT, type TEXT)");
        }
        // The explicit _id 5 lets the bookmark below and the later queries address this book.
        db.execSQL("INSERT INTO books (_id, dc_title, dc_format, file_name, date_last_read, location_last_read,"
                + " password_required, " + fulfilment + ", has_drm, has_errors) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[] { 5, "Old Book", "application/epub+zip", "old.epub", 1234, "#1:20", 0, 1, 1, 0 });
        db.execSQL("INSERT INTO bookmarks (bookmark_type, book_id, start_location, date_last_modified, page_number)"
                + " VALUES (?, ?, ?, ?, ?)", new Object[] { "bookmark", 5, "#1:20", 99, 3 });
        db.execSQL("INSERT INTO purchased (product_title, product_id, product_link) VALUES (?, ?, ?)",
                new Object[] { "Harbour", "5001", "http://store/5001" });
        // SQLiteOpenHelper compares this user_version with its own version to decide that
        // onUpgrade runs.
        db.setVersion(version);
        db.close();

        // Old values survive and the added cloud columns read "0".
        assertRow(Uri.withAppendedPath(Books.CONTENT_URI, "5"), "dc_title", "Old Book", "file_name", "old.epub",
                "date_last_read", "1234", "location_last_read", "#1:20", "fulfillment_status", "1", "has_drm", "1",
                "cloud_status", "0", "cloud_has_media", "0", "cloud_download_status", "0");
        assertEquals(1, count(Bookmarks.CONTENT_URI));
        // The old purchase keeps its link and gets null for the added order_id, unlike a fresh
        // insert, which fills "".
        assertRow(Uri.withAppendedPath(Purchased.CONTENT_URI, "1"), "product_link", "http://store/5001", "order_id", null);
        cr.insert(VendorIDs.CONTENT_URI, values("method", "m", "display_name", "d"));
        book(cloudBook("u1")); // the new books table takes books without a file
        // Two books: the upgraded one and the cloud book just added.
        assertEquals(2, count(Books.CONTENT_URI));
        // The triggers still guard and follow the books: a new bookmark, then the book's deletion takes both.
        assertThrows(SQLException.class, () -> cr.insert(Bookmarks.CONTENT_URI, mark("bookmark", "999")));
        // A new bookmark for book 5 joins the one kept from the old database.
        cr.insert(Bookmarks.CONTENT_URI, mark("bookmark", "5"));
        assertEquals(1, cr.delete(Uri.withAppendedPath(Books.CONTENT_URI, "5"), null, null));
        // Deleting book 5 removes both bookmarks through the delete trigger.
        assertEquals(0, count(Bookmarks.CONTENT_URI));
    }

    // ---- helpers

    private Uri book(ContentValues v) {
        // Returns the new row's URI, whose last segment is the row id.
        return cr.insert(Books.CONTENT_URI, v);
    }

    private static void file(String name) throws Exception {
        // Leaves an empty file at the path the provider derives from a file_name.
        new FileOutputStream(DLReaderApplication.getBookPathFromFilename(name)).close();
    }

    /**
     * Pairs alternate key and value; an odd count throws ArrayIndexOutOfBoundsException, and any
     * value neither Integer nor String throws ClassCastException.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Integer) {
                v.put((String) pairs[i], (Integer) pairs[i + 1]);
            } else {
                v.put((String) pairs[i], (String) pairs[i + 1]);
            }
        }
        return v;
    }

    private static ContentValues cloudBook(String uuid) {
        // A minimal cloud-only book: status 1 with the four keys that status requires.
        return values("cloud_status", 1, "cloud_uuid", uuid, "cloud_user_id", "urn:uuid:user",
                "cloud_date_last_modified", 100, "dc_format", "application/epub+zip");
    }

    private static ContentValues mark(String type, String book, Object... more) {
        // The base bookmark; putAll then lets the extra pairs add keys or replace these, such as
        // page_number 0 replacing 2.
        ContentValues v = values("bookmark_type", type, "book_id", book, "start_location", "#0:5", "page_number", 2);
        v.putAll(values(more));
        return v;
    }

    private int count(Uri uri) {
        // Counts the rows the URI matches; a single-row URI gives 0 or 1.
        Cursor c = cr.query(uri, new String[] { "_id" }, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Requires exactly one matching row, then compares each named column through getString, so
     * integers compare as text ("0") and a null expectation matches a null column.
     */
    private void assertRow(Uri uri, String... expected) {
        Cursor c = cr.query(uri, null, null, null, null);
        assertEquals(uri.toString(), 1, c.getCount());
        c.moveToFirst();
        for (int i = 0; i < expected.length; i += 2) {
            assertEquals(expected[i], expected[i + 1], c.getString(c.getColumnIndexOrThrow(expected[i])));
        }
        c.close();
    }
}
