/*
 * Drives the reading screen end to end. Setup copies two store books into the books folder, logs
 * in and activates the device. Each test opens books from the My Books grid and checks the page
 * bitmap the reader shows, or the book and bookmark rows in the content provider. open taps a grid
 * row and builds JBReadActivity from the intent MainActivity started. leave closes it as the back
 * key does and waits for the engine, after which the last-read place is in the book row. Two tests
 * build book files in memory, a password-locked PDF and an EPUB with a rights file, and follow the
 * library's dialogs for them.
 */
package au.com.solretro.dlreader;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import au.com.solretro.dlreader.provider.DLReaderDataCommon;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.peldevo.dlreader.DRMProcessorClient;
import com.peldevo.dlreader.TocActivity;
import com.peldevo.dlreader.jni.RMSurface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The reading screen, used as a reader would: an EPUB and a PDF from the store copied onto the
 * device, log in, activate the device, and open the books from My Books.
 */
public class ReadingTest extends AppTest {

    /**
     * Titles as the book rows hold them. The grid and provider lookups all go by dc_title, so
     * these must match the copied files.
     */
    private static final String EPUB = "The Harbour Lights";
    private static final String PDF = "A Short History of Tea";

    private MainActivity main;
    /**
     * Readers still open. leave removes each one it destroys, so closeReaders never runs a
     * lifecycle twice.
     */
    private final List<ActivityController<JBReadActivity>> readers = new ArrayList<ActivityController<JBReadActivity>>();

    @Before
    public void openMyBooks() throws Exception {
        // A new user: two books of the store copied onto the device, a login from the launcher and
        // the device activated with an Adobe ID in My Account.
        StorageUtil storage = new StorageUtil();
        // The folder must exist before anything is copied into it, or Files.copy throws.
        storage.makeDigitalEditionsFolder();
        for (String file : new String[] { "5001.epub", "5002.pdf" }) {
            // Files.copy without a replace option throws if the file is already there, so each
            // test needs a fresh folder.
            InputStream in = new URL(store.baseUrl() + "files/" + file).openStream();
            Files.copy(in, new File(storage.getDigitalEditionsFolder(), file).toPath());
            in.close();
        }
        main = logIn("0400000001", "reader1");

        // The wait below needs both the engine's activation and the ID on the account screen,
        // since either can come first.
        click(main, R.id.account_button_activation);
        View dialog = dialog(main, "activate_dialog");
        ((TextView) dialog.findViewById(R.id.edittext_username)).setText("alice@example.com");
        ((TextView) dialog.findViewById(R.id.edittext_password)).setText("adobe");
        dialog.findViewById(R.id.button_activate).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The account screen shows the ID once the activation has finished; the books are then listed again.
                return DRMProcessorClient.getInstance().isDeviceActivated()
                        && "alice@example.com".equals(text(main, R.id.username_display_field));
            }
        });
    }

    @After
    public void closeReaders() {
        // Finishes every reader a test did not leave, then runs it to destroy so no activity
        // outlives the test.
        for (ActivityController<JBReadActivity> reader : readers) {
            reader.get().finish();
            reader.pause().stop().destroy();
        }
    }

    @Test
    public void opensAnEpubAndAPdfAtTheirFirstPage() throws Exception {
        ActivityController<JBReadActivity> reader = open(EPUB);
        Bitmap epubPage = page(reader);
        assertTrue(hasText(epubPage));
        // Leaving stores the place; a book left on its opening page is recorded as #0:0.
        leave(reader);
        assertEquals("#0:0", lastRead(EPUB));

        reader = open(PDF);
        Bitmap pdfPage = page(reader);
        assertTrue(hasText(pdfPage));
        // The two books must draw differently, so a page left over from the EPUB cannot pass as
        // the PDF's.
        assertFalse(pdfPage.sameAs(epubPage));
        leave(reader);
        assertEquals("#0:0", lastRead(PDF));
    }

    @Test
    public void pageTurnsChangeThePage() throws Exception {
        ActivityController<JBReadActivity> reader = open(EPUB);
        Bitmap first = page(reader);
        click(reader.get(), R.id.reader_next);
        Bitmap second = page(reader);
        assertFalse(second.sameAs(first));
        click(reader.get(), R.id.reader_previous);
        // Next then previous must give back exactly the first bitmap, so the turn is undone and
        // not just drawn again differently.
        assertTrue(page(reader).sameAs(first));
    }

    @Test
    public void surfaceCacheLookupsByPagePassOverSurfacesTheCollectorTook() throws Exception {
        SurfaceCache cache = new SurfaceCache();
        // Two 4-by-4 surfaces tagged for pages 0 and 1 go in, in that order, so entry 0 of the
        // cache list is page 0.
        for (String tag : new String[] { "#0:0", "#1:0" }) {
            RMSurface surface = new RMSurface(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
            surface.m_pageTagID = tag;
            cache.put(surface);
        }
        cache.cache.get(0).clear(); // reclaimed under memory pressure, not yet dropped
        // Removes a tag the cache does not hold, with a cleared entry ahead of the live one.
        cache.remove("#2:0");
        // The lookup passes over the cleared first entry and finds page 1. The second lookup for
        // the same tag gives null, so a hit takes the surface out of the cache.
        assertEquals("#1:0", cache.get("#1:0").m_pageTagID);
        assertNull(cache.get("#1:0"));
        // Stops the cache's remover thread so it does not run past the test.
        cache.remover.interrupt();
    }

    @Test
    public void tableOfContentsJumpsToTheChosenChapter() throws Exception {
        ActivityController<JBReadActivity> reader = open(EPUB);
        Bitmap first = page(reader);
        click(reader.get(), R.id.reader_contents);
        // The contents button starts TocActivity for a result. The test builds that activity from
        // the same intent, picks a chapter and hands its result back with receiveResult, as the
        // system would.
        ShadowActivity.IntentForResult request = shadowOf(reader.get()).getNextStartedActivityForResult();
        assertEquals(TocActivity.class.getName(), request.intent.getComponent().getClassName());
        TocActivity toc = Robolectric.buildActivity(TocActivity.class, request.intent).setup().get();
        ListView chapters = (ListView) toc.findViewById(R.id.tocTree);
        // The test EPUB has three chapters, so position 2 is the last; leaving there records #2:0.
        assertEquals(3, chapters.getAdapter().getCount());
        chapters.performItemClick(null, 2, chapters.getAdapter().getItemId(2));
        assertTrue(toc.isFinishing());
        shadowOf(reader.get()).receiveResult(request.intent, shadowOf(toc).getResultCode(), shadowOf(toc).getResultIntent());
        assertFalse(page(reader).sameAs(first));
        leave(reader);
        assertEquals("#2:0", lastRead(EPUB));
    }

    @Test
    public void fontSizeIsKept() throws Exception {
        ActivityController<JBReadActivity> reader = open(EPUB);
        Bitmap normal = page(reader);
        click(reader.get(), R.id.reader_font_size);
        LinearLayout sizes = (LinearLayout) dialog(reader.get(), "fontSize").findViewById(R.id.font_size_linear_layout);
        // Child 1 of the size row is picked. The stored fontSize must then be 1, read with 5 as
        // the default, so a missing value fails the check.
        sizes.getChildAt(1).performClick();
        Bitmap large = page(reader);
        assertFalse(large.sameAs(normal));
        assertEquals(1, reader.get().getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE).getInt("fontSize", 5));
        leave(reader);

        // A new reader for the same book must draw the same bitmap as the large page, so the size
        // outlasts the reader that set it.
        assertTrue(page(open(EPUB)).sameAs(large));
    }

    @Test
    public void bookmarkWithANoteIsStored() throws Exception {
        ActivityController<JBReadActivity> reader = open(EPUB);
        click(reader.get(), R.id.reader_next);
        // Lets the second page draw first, so the bookmark is taken on page 2 and not on the
        // opening page.
        page(reader);
        click(reader.get(), R.id.reader_bookmark);
        idleEngine(); // the bookmark's place is read on the engine thread before its dialog shows
        View dialog = dialog(reader.get(), "editBookmark");
        ((TextView) dialog.findViewById(R.id.txt_highlight_note_text)).setText("Read this again");
        dialog.findViewById(R.id.save_btn).performClick();
        settle();

        Cursor bookmarks = bookmarks("bookmark");
        assertEquals(1, bookmarks.getCount());
        bookmarks.moveToFirst();
        assertEquals("Read this again", bookmarks.getString(bookmarks.getColumnIndex("note")));
        leave(reader);
        // The bookmark's start equals the place stored on leaving, since both were taken on the
        // same page.
        assertEquals(lastRead(EPUB), bookmarks.getString(bookmarks.getColumnIndex("start_location")));
        bookmarks.close();
    }

    @Test
    public void highlightWithANoteIsStoredAndJoined() throws Exception {
        ActivityController<JBReadActivity> reader = open(EPUB);
        Bitmap plain = page(reader);
        // A long touch at (30,50) dragged to (200,50) selects along one line, and the reader then
        // shows the edit dialog with the selected text.
        drag(reader.get(), 30, 50, 200, 50);
        View dialog = dialog(reader.get(), "editHighlight");
        String selected = ((TextView) dialog.findViewById(R.id.lbl_highlighted_text)).getText().toString();
        // The selection is the message, so a failure shows what was picked.
        assertTrue(selected, selected.length() > 5);
        ((TextView) dialog.findViewById(R.id.txt_highlight_note_text)).setText("Lovely line");
        dialog.findViewById(R.id.save_btn).performClick();
        settle();
        assertFalse(page(reader).sameAs(plain));

        Cursor highlights = bookmarks("highlight");
        assertEquals(1, highlights.getCount());
        highlights.moveToFirst();
        assertEquals(selected, highlights.getString(highlights.getColumnIndex("content")));
        assertEquals("Lovely line", highlights.getString(highlights.getColumnIndex("note")));
        highlights.close();

        // A drag over its end joins the two into one highlight, which keeps the note.
        drag(reader.get(), 150, 50, 100, 72);
        highlights = bookmarks("highlight");
        assertEquals(1, highlights.getCount());
        highlights.moveToFirst();
        String joined = highlights.getString(highlights.getColumnIndex("content"));
        // The row count stays 1 and the text starts with the first selection and is longer. So the
        // first row was extended rather than a second one added.
        assertTrue(joined, joined.startsWith(selected) && joined.length() > selected.length());
        assertEquals("Lovely line", highlights.getString(highlights.getColumnIndex("note")));
        highlights.close();
    }

    @Test
    public void openingABookDropsOnlyItsOwnMarksThatNoLongerFit() throws Exception {
        // The same place, past the end of either book, is marked in both.
        for (String title : new String[] { EPUB, PDF }) {
            ContentValues mark = new ContentValues();
            mark.put("bookmark_type", "bookmark");
            // The book row may not exist yet. bookId gives -1 until exactly one row matches, and
            // -1 becomes null so the wait goes on.
            mark.put("book_id", waitFor(() -> bookId(title) != -1 ? bookId(title) : null));
            mark.put("start_location", "#99:0");
            mark.put("page_number", 1);
            main.getContentResolver().insert(DLReaderDataCommon.Bookmarks.CONTENT_URI, mark);
        }
        // Opening only the EPUB must remove only the EPUB's mark; the PDF's identical mark stays,
        // so the check is per book.
        open(EPUB);
        idleEngine();
        Cursor left = bookmarks("bookmark");
        assertEquals(1, left.getCount());
        left.moveToFirst();
        assertEquals(bookId(PDF), left.getLong(left.getColumnIndex("book_id")));
        left.close();
    }

    @Test
    public void reopeningReturnsToThePageLeft() throws Exception {
        ActivityController<JBReadActivity> reader = open(EPUB);
        click(reader.get(), R.id.reader_next);
        click(reader.get(), R.id.reader_next);
        Bitmap left = page(reader);
        // Taken before leaving, so the date_last_read written on leaving must be at or after it.
        long leftAt = System.currentTimeMillis();
        leave(reader);

        // The reopened book must draw the page left, two turns in, and not its first page.
        assertTrue(page(open(EPUB)).sameAs(left));
        Cursor book = book(EPUB);
        assertTrue(book.getLong(book.getColumnIndex("date_last_read")) >= leftAt);
        book.close();
    }

    @Test
    public void lockedPdfAsksForItsPasswordUntilTheRightOneOpensIt() throws Exception {
        // The file is written and the library scanned before the tap, so the grid has a row for
        // it.
        add("locked.pdf", lockedPdf());
        tap("locked.pdf");
        AlertDialog prompt = libraryDialog(LibraryFragment.PASSWORD_ALERT);
        ((TextView) prompt.findViewById(R.id.password)).setText("coffee");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog wrong = libraryDialog(LibraryFragment.INCORRECT_PASSWORD_ALERT);
        assertEquals(main.getString(R.string.incorrect_password_error), shadowOf(wrong).getMessage().toString());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Confirming the error brings the prompt back, and the right password then opens the book.
        wrong.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        prompt = libraryDialog(LibraryFragment.PASSWORD_ALERT);
        ((TextView) prompt.findViewById(R.id.password)).setText("tea");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reader opens on this book, whose row now has the title decrypted from the file.
        Uri opened = reader().get().getIntent().getParcelableExtra("uri");
        assertEquals(bookId("Locked Leaves"), ContentUris.parseId(opened));
    }

    @Test
    public void bookOfAnAccountNotOnThisDeviceEndsInTheRefusedJoin() throws Exception {
        add("joined.epub", rightsEpub());
        tap("joined.epub");
        // The rights file names a user not activated here, so the tap asks to join accounts.
        // Accepting must end in the refused-join alert, with no reader started.
        AlertDialog join = libraryDialog(LibraryFragment.ACCOUNT_JOIN_ALERT);
        assertEquals(main.getString(R.string.account_join_prompt), shadowOf(join).getMessage().toString());
        join.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog error = libraryDialog(LibraryFragment.ONE_BUTTON_ALERT);
        assertEquals(main.getString(R.string.JOIN_ACCOUNTS_REFUSED), shadowOf(error).getMessage().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Opens a book of My Books by its title and returns the reading screen it starts. */
    private ActivityController<JBReadActivity> open(final String title) {
        tap(title);
        return reader();
    }

    /** Taps a book of My Books by its title. */
    private void tap(final String title) {
        // Clicks go to the GridView inside the pull-to-refresh wrapper.
        final GridView grid = ((PullToRefreshGridView) main.findViewById(R.id.pull_list)).getRefreshableView();
        // Returns the position of the matching row, or null while there is none yet, so the lookup
        // is repeated.
        int position = waitFor(new Callable<Integer>() {
            public Integer call() {
                for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                    // The list is read again after the activation's rescan: only current rows count.
                    Cursor row = (Cursor) grid.getAdapter().getItem(i);
                    if (title.equals(row.getString(row.getColumnIndex("dc_title")))
                            && grid.getAdapter().getItemId(i) == bookId(title)) {
                        return i;
                    }
                }
                return null;
            }
        });
        // The click carries that position's row id, as a real tap on the grid would.
        grid.performItemClick(null, position, grid.getAdapter().getItemId(position));
    }

    /** The reading screen the app started. */
    private ActivityController<JBReadActivity> reader() {
        // Waits for MainActivity to start something and checks it is the reading screen. setup
        // then runs the new activity through create to resume.
        Intent intent = waitFor(new Callable<Intent>() {
            public Intent call() {
                return shadowOf(main).getNextStartedActivity();
            }
        });
        assertEquals(JBReadActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<JBReadActivity> reader = Robolectric.buildActivity(JBReadActivity.class, intent).setup();
        readers.add(reader);
        return reader;
    }

    /** Leaves the reading screen with the back key. */
    private void leave(ActivityController<JBReadActivity> reader) throws Exception {
        // onBackPressed only finishes the reader; the lifecycle is run to destroy by hand. The
        // engine is then awaited, so the place is stored before a test reads the book row.
        reader.get().onBackPressed();
        reader.pause().stop().destroy();
        readers.remove(reader);
        idleEngine();
    }

    /** Lets the engine finish and the page it drew show, and returns a copy of the page shown. */
    private Bitmap page(ActivityController<JBReadActivity> reader) throws Exception {
        // A drawing shown can lead to another one (a new size), so this goes round a few times.
        for (int i = 0; i < 3; i++) {
            idleEngine();
        }
        ImageView page = (ImageView) reader.get().findViewById(R.id.reader_page);
        // A copy is returned, so later draws into the shown bitmap cannot change the page a test
        // compares.
        return ((BitmapDrawable) page.getDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
    }

    private static boolean hasText(Bitmap page) {
        // Scans every second row for a pixel whose red part is below 128, which a blank white page
        // does not have.
        for (int y = 0; y < page.getHeight(); y += 2) {
            for (int x = 0; x < page.getWidth(); x++) {
                if (Color.red(page.getPixel(x, y)) < 128) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A long touch at one point of the page and a drag to another. */
    private void drag(JBReadActivity reader, float fromX, float fromY, float toX, float toY) throws Exception {
        View page = reader.findViewById(R.id.reader_page);
        // All events share one down time. The looper is advanced a second between down and move,
        // so the touch counts as held before the drag. The up at the end point ends the selection,
        // and the engine is let finish.
        long down = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_UP, toX, toY, 0));
        idleEngine();
    }

    /** The view of the dialog the activity shows under the tag. */
    private View dialog(FragmentActivity activity, String tag) {
        // Fails with the tag in its message when no fragment has it. The view returned is the
        // fragment's content.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue("no dialog " + tag, dialog != null);
        return dialog.getView();
    }

    private Cursor book(String title) {
        // The caller must close the cursor. With no match, moveToFirst leaves no current row and
        // any read from it throws.
        Cursor book = main.getContentResolver().query(DLReaderDataCommon.Books.CONTENT_URI, null, "dc_title=?",
                new String[] { title }, null);
        book.moveToFirst();
        return book;
    }

    private long bookId(String title) {
        Cursor book = book(title);
        // -1 means no row or more than one, so a duplicated title counts as not found.
        long id = book.getCount() == 1 ? book.getLong(book.getColumnIndex("_id")) : -1;
        book.close();
        return id;
    }

    private String lastRead(String title) {
        Cursor book = book(title);
        String location = book.getString(book.getColumnIndex("location_last_read"));
        book.close();
        return location;
    }

    private Cursor bookmarks(String type) {
        // Rows of that type across every book; the caller closes the cursor.
        return main.getContentResolver().query(DLReaderDataCommon.Bookmarks.CONTENT_URI, null, "bookmark_type=?",
                new String[] { type }, null);
    }

    /** Puts a book file into the books folder and has the library scan the folder. */
    private void add(String name, byte[] data) throws Exception {
        // The scan's future is waited on with get, so the book row exists before the test taps it.
        Files.write(new File(new StorageUtil().getDigitalEditionsFolder(), name).toPath(), data);
        ((JBDLReaderApplication) main.getApplication()).getLibraryHelper().scanForDocuments(false).get();
    }

    /** The library's dialog of the given kind, once shown. */
    private AlertDialog libraryDialog(int id) {
        return waitFor(() -> {
            // Every library dialog uses the one tag LibraryDialog, told apart by its id argument.
            // The wait holds until the fragment with this id is shown, then returns its
            // AlertDialog.
            Fragment shown = main.getSupportFragmentManager().findFragmentByTag("LibraryDialog");
            return shown != null && shown.getArguments().getInt("id") == id ? (AlertDialog) ((DialogFragment) shown).getDialog() : null;
        });
    }

    /** The store's first EPUB with a rights file whose licence user is not activated here. */
    private static byte[] rightsEpub() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only each entry's name is taken over, so the output stream sets the method and sizes of
        // the copied data itself.
        try (ZipInputStream in = new ZipInputStream(new URL(store.baseUrl() + "files/5001.epub").openStream());
                ZipOutputStream zip = new ZipOutputStream(out)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                zip.putNextEntry(new ZipEntry(entry.getName()));
                in.transferTo(zip);
            }
            zip.putNextEntry(new ZipEntry("META-INF/rights.xml"));
            // The licence token names a user id other than the activated one.
            zip.write(("<rights><licenseToken><user>urn:uuid:other-reader</user>"
                    + "<operatorURL>http://operator.invalid/fulfil</operatorURL></licenseToken></rights>").getBytes(ISO_8859_1));
        }
        // try-with-resources has closed the zip stream, so its central directory is written before
        // the bytes are taken.
        return out.toByteArray();
    }

    /** A one-page PDF, title "Locked Leaves", locked with the user password "tea" (revision 2, 40-bit RC4). */
    private static byte[] lockedPdf() throws Exception {
        // pad fills each password out to 32 bytes in padded.
        byte[] pad = new BigInteger("28BF4E5E4E758A4164004E56FFFA01082E2E00B6D0683E802F0CA9FE6453697A", 16).toByteArray();
        // permissions is the /P value -4 as four little-endian bytes, and id is what the trailer's
        // /ID carries. So the key derived here matches the one a reader derives from the file.
        byte[] id = "locked-leaves-01".getBytes(ISO_8859_1), permissions = { -4, -1, -1, -1 };
        // The owner entry: MD5 of the padded owner password, cut to 5 bytes, is the RC4 key that
        // encrypts the padded user password tea.
        byte[] owner = rc4(Arrays.copyOf(md5(padded("owner", pad)), 5), padded("tea", pad));
        // The file key: MD5 over the padded user password, the owner entry, the permissions and
        // the ID, in that order, cut to 5 bytes, which is 40 bits.
        byte[] key = Arrays.copyOf(md5(padded("tea", pad), owner, permissions, id), 5);
        // The page stream is encrypted with object 4's key. It is held as an ISO-8859-1 string,
        // one char per byte, so content.length() is its byte length for /Length.
        String content = new String(rc4(objectKey(key, 4), "BT (Steeped in secret) Tj ET".getBytes(ISO_8859_1)), ISO_8859_1);
        HexFormat hex = HexFormat.of();
        // /U is the pad encrypted with the file key, which a reader checks a typed password
        // against. The Info title is encrypted with object 6's key, so it only reads as Locked
        // Leaves once the file is unlocked.
        String pdf = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] /Contents 4 0 R >> endobj\n"
                + "4 0 obj << /Length " + content.length() + " >> stream\n" + content + "\nendstream endobj\n"
                + "5 0 obj << /Filter /Standard /V 1 /R 2 /O <" + hex.formatHex(owner) + "> /U <" + hex.formatHex(rc4(key, pad))
                + "> /P -4 >> endobj\n6 0 obj << /Title <"
                + hex.formatHex(rc4(objectKey(key, 6), "Locked Leaves".getBytes(ISO_8859_1))) + "> >> endobj\n"
                + "trailer << /Root 1 0 R /Encrypt 5 0 R /Info 6 0 R /ID [<" + hex.formatHex(id) + "> <" + hex.formatHex(id)
                + ">] >>\n%%EOF\n";
        // ISO-8859-1 turns each char back into its byte, so the encrypted bytes reach the file
        // unchanged.
        return pdf.getBytes(ISO_8859_1);
    }

    private static byte[] padded(String password, byte[] pad) {
        // The password's bytes come first and the start of pad fills the rest of 32. For tea that
        // is 3 bytes, then the first 29 of pad. A password over 32 bytes gives a negative copy
        // length and throws.
        byte[] padded = Arrays.copyOf(password.getBytes(ISO_8859_1), 32);
        System.arraycopy(pad, 0, padded, password.length(), 32 - password.length());
        return padded;
    }

    /** The key of an object (generation 0) from the file key. */
    private static byte[] objectKey(byte[] key, int object) throws Exception {
        // MD5 of the file key and five more bytes: the object number's low byte, two zero number
        // bytes and two zero generation bytes. The result is cut to the key length plus 5, which
        // is 10 bytes for the 5-byte key. Only object numbers below 256 fit in the one byte
        // written.
        return Arrays.copyOf(md5(key, new byte[] { (byte) object, 0, 0, 0, 0 }), key.length + 5);
    }

    private static byte[] md5(byte[]... parts) throws Exception {
        // The parts are hashed in order as one message.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        for (byte[] part : parts) {
            md5.update(part);
        }
        return md5.digest();
    }

    private static byte[] rc4(byte[] key, byte[] data) throws Exception {
        // ARCFOUR is the JCA name for RC4, whose encryption and decryption are the same operation,
        // so one mode serves both.
        Cipher rc4 = Cipher.getInstance("ARCFOUR");
        rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        return rc4.doFinal(data);
    }
}
