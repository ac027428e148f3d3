package au.com.solretro.dlreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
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
import com.peldevo.dlreader.DLReaderApplication;
import com.peldevo.dlreader.DRMProcessorClient;
import com.peldevo.dlreader.TocActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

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

    private static final String EPUB = "The Harbour Lights";
    private static final String PDF = "A Short History of Tea";

    private MainActivity main;
    private final List<ActivityController<JBReadActivity>> readers = new ArrayList<ActivityController<JBReadActivity>>();

    @Before
    public void openMyBooks() throws Exception {
        // A new user: two books of the store copied onto the device, a login from the launcher and
        // the device activated with an Adobe ID in My Account.
        StorageUtil storage = new StorageUtil();
        storage.makeDigitalEditionsFolder();
        for (String file : new String[] { "5001.epub", "5002.pdf" }) {
            InputStream in = new URL(store.baseUrl() + "files/" + file).openStream();
            Files.copy(in, new File(storage.getDigitalEditionsFolder(), file).toPath());
            in.close();
        }
        main = logIn("0400000001", "reader1");

        click(main, R.id.account_button_activation);
        View dialog = dialog(main, "activate_dialog");
        ((TextView) dialog.findViewById(R.id.edittext_username)).setText("alice@example.com");
        ((TextView) dialog.findViewById(R.id.edittext_password)).setText("adobe");
        dialog.findViewById(R.id.button_activate).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return DRMProcessorClient.getInstance().isDeviceActivated();
            }
        });
    }

    @After
    public void closeReaders() {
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
        leave(reader);
        assertEquals("#0:0", lastRead(EPUB));

        reader = open(PDF);
        Bitmap pdfPage = page(reader);
        assertTrue(hasText(pdfPage));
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
        assertTrue(page(reader).sameAs(first));
    }

    @Test
    public void tableOfContentsJumpsToTheChosenChapter() throws Exception {
        ActivityController<JBReadActivity> reader = open(EPUB);
        Bitmap first = page(reader);
        click(reader.get(), R.id.reader_contents);
        ShadowActivity.IntentForResult request = shadowOf(reader.get()).getNextStartedActivityForResult();
        assertEquals(TocActivity.class.getName(), request.intent.getComponent().getClassName());
        TocActivity toc = Robolectric.buildActivity(TocActivity.class, request.intent).setup().get();
        ListView chapters = (ListView) toc.findViewById(R.id.tocTree);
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
        sizes.getChildAt(1).performClick();
        Bitmap large = page(reader);
        assertFalse(large.sameAs(normal));
        assertEquals(1, reader.get().getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE).getInt("fontSize", 5));
        leave(reader);

        assertTrue(page(open(EPUB)).sameAs(large));
    }

    @Test
    public void bookmarkWithANoteIsStored() throws Exception {
        ActivityController<JBReadActivity> reader = open(EPUB);
        click(reader.get(), R.id.reader_next);
        page(reader);
        click(reader.get(), R.id.reader_bookmark);
        View dialog = dialog(reader.get(), "editBookmark");
        ((TextView) dialog.findViewById(R.id.txt_highlight_note_text)).setText("Read this again");
        dialog.findViewById(R.id.save_btn).performClick();
        settle();

        Cursor bookmarks = bookmarks("bookmark");
        assertEquals(1, bookmarks.getCount());
        bookmarks.moveToFirst();
        assertEquals("Read this again", bookmarks.getString(bookmarks.getColumnIndex("note")));
        leave(reader);
        assertEquals(lastRead(EPUB), bookmarks.getString(bookmarks.getColumnIndex("start_location")));
        bookmarks.close();
    }

    @Test
    public void highlightWithANoteIsStoredAndJoined() throws Exception {
        ActivityController<JBReadActivity> reader = open(EPUB);
        Bitmap plain = page(reader);
        drag(reader.get(), 30, 50, 200, 50);
        View dialog = dialog(reader.get(), "editHighlight");
        String selected = ((TextView) dialog.findViewById(R.id.lbl_highlighted_text)).getText().toString();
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
        assertTrue(joined, joined.startsWith(selected) && joined.length() > selected.length());
        assertEquals("Lovely line", highlights.getString(highlights.getColumnIndex("note")));
        highlights.close();
    }

    @Test
    public void reopeningReturnsToThePageLeft() throws Exception {
        ActivityController<JBReadActivity> reader = open(EPUB);
        click(reader.get(), R.id.reader_next);
        click(reader.get(), R.id.reader_next);
        Bitmap left = page(reader);
        long leftAt = System.currentTimeMillis();
        leave(reader);

        assertTrue(page(open(EPUB)).sameAs(left));
        Cursor book = book(EPUB);
        assertTrue(book.getLong(book.getColumnIndex("date_last_read")) >= leftAt);
        book.close();
    }

    /** Opens a book of My Books by its title and returns the reading screen it starts. */
    private ActivityController<JBReadActivity> open(final String title) {
        final GridView grid = ((PullToRefreshGridView) main.findViewById(R.id.pull_list)).getRefreshableView();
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
        grid.performItemClick(null, position, grid.getAdapter().getItemId(position));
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
        return ((BitmapDrawable) page.getDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
    }

    private void idleEngine() throws Exception {
        DLReaderApplication.submitRMSDKOperation(new Runnable() {
            public void run() {
            }
        }).get();
        settle();
    }

    private static boolean hasText(Bitmap page) {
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
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue("no dialog " + tag, dialog != null);
        return dialog.getView();
    }

    private Cursor book(String title) {
        Cursor book = main.getContentResolver().query(DLReaderDataCommon.Books.CONTENT_URI, null, "dc_title=?",
                new String[] { title }, null);
        book.moveToFirst();
        return book;
    }

    private long bookId(String title) {
        Cursor book = book(title);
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
        return main.getContentResolver().query(DLReaderDataCommon.Bookmarks.CONTENT_URI, null, "bookmark_type=?",
                new String[] { type }, null);
    }
}
