/*
 * Drives MainActivity's My Books grid as a user would. Each test copies store files into the
 * library folder or elsewhere, then logs in through the login screen with openApp. It then pulls
 * to refresh, long-presses books, clicks sort and Now Reading, or sends VIEW intents. Checks go
 * through the grid's CursorAdapter, the books and bookmarks content provider, and the activities
 * the screen starts. Helpers poll with waitFor, since loading, scanning and engine work finish off
 * the test thread, and closeMain tears the screen down after each test.
 */
package au.com.solretro.dlreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.CursorAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import au.com.solretro.dlreader.login.LogInActivityV2;
import au.com.solretro.dlreader.provider.DLReaderDataCommon;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.peldevo.dlreader.DLReaderApplication;
import com.peldevo.dlreader.DRMProcessorClient;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** My Books: books put in the books folder, sorting, the long-press menu, Now Reading and VIEW intents. */
public class LibraryTest extends AppTest {

    /**
     * These are the titles the engine reads from the store's 5001.epub, 5002.pdf, 5003.epub and
     * 5004.acsm.
     */
    private static final String HARBOUR = "The Harbour Lights", TEA = "A Short History of Tea",
            WINTER = "Winter in the Valley", GARDEN = "The Night Garden";

    /**
     * Null until openApp runs. closeMain and the tests that reopen the screen drive its lifecycle
     * through it.
     */
    private ActivityController<MainActivity> mainApp;
    private MainActivity main;

    @After
    public void closeMain() {
        // Null when a test failed before openApp ran.
        if (mainApp != null) {
            mainApp.pause().stop().destroy();
        }
    }

    @Test
    public void pulledBooksShowTheEngineTitlesAndTheSortOrderIsKept() throws Exception {
        put("5001.epub");
        openApp(new Intent(Intent.ACTION_MAIN), 1);
        // These are put after the screen has loaded its list. Only a pull makes them show, so the
        // grid still lists just HARBOUR below.
        put("5002.pdf");
        put("5003.epub");
        settle();
        assertEquals(Arrays.asList(HARBOUR), shown(R.id.library_book_title));
        pull();
        waitForRows(3);
        assertTrue(shown(R.id.library_book_title).containsAll(Arrays.asList(HARBOUR, TEA, WINTER)));
        // containsAll, since the order of the authors is not checked here.
        assertTrue(shown(R.id.library_book_author).containsAll(Arrays.asList("Margaret Ellison", "Thomas Reed", "Clara Moss")));

        // Last read at 1000, 2000 and 3000, so by recent reading the order is Harbour (3000), Tea
        // (2000), Winter (1000).
        readAt(WINTER, 1000);
        readAt(TEA, 2000);
        readAt(HARBOUR, 3000);
        waitForTitles(HARBOUR, TEA, WINTER);
        click(main, R.id.sort_title);
        // By title: "A Short…", then "The Harbour…", then "Winter…".
        waitForTitles(TEA, HARBOUR, WINTER);
        click(main, R.id.sort_author);
        waitForTitles(WINTER, HARBOUR, TEA);

        // A fresh screen over the same three rows. The author sort chosen before is still selected
        // and still applied.
        mainApp.pause().stop().destroy();
        openApp(new Intent(Intent.ACTION_MAIN), 3);
        assertTrue(main.findViewById(R.id.sort_author).isSelected());
        waitForTitles(WINTER, HARBOUR, TEA);
        click(main, R.id.sort_recent);
        waitForTitles(HARBOUR, TEA, WINTER);
    }

    @Test
    public void longPressShowsThePropertiesAndDeletes() throws Exception {
        File book = put("5001.epub");
        openApp(new Intent(Intent.ACTION_MAIN), 1);
        // A book present as a file offers Properties and Delete. Choosing Properties opens the
        // LibraryDialog fragment read below.
        assertEquals(Arrays.asList("Properties", "Delete"), longPress(HARBOUR, "Properties"));
        AlertDialog properties = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("LibraryDialog")).getDialog();
        int[] fields = { R.id.library_book_title, R.id.library_book_author, R.id.library_book_format,
                R.id.library_book_language, R.id.library_book_fileurl };
        List<String> texts = new ArrayList<>();
        for (int field : fields) {
            texts.add(((TextView) properties.findViewById(field)).getText().toString());
        }
        // Format and language are shown as readable names, and the file field as the bare file
        // name.
        assertEquals(Arrays.asList(HARBOUR, "Margaret Ellison", "ePUB", "English", "5001.epub"), texts);
        properties.dismiss();

        longPress(HARBOUR, "Delete");
        waitForRows(0);
        assertFalse(book.exists());
        // With no books left, the flipper shows its second child.
        assertEquals(1, ((ViewFlipper) main.findViewById(R.id.view_flipper)).getDisplayedChild());
    }

    @Test
    public void acsmAddedOfflineIsPendingAndItsDownloadEndsInTheRefusedLicence() throws Exception {
        put("5001.epub");
        openApp(new Intent(Intent.ACTION_MAIN), 1);
        // The device is activated while still online, before the network is taken away.
        activate();
        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network is how the app sees being offline. online is kept so the network
        // can be restored below.
        shadowOf(network).setActiveNetworkInfo(null);
        put("5004.acsm");
        pull();
        waitForRows(2);
        // The ACSM's book shows the pending text where the author goes.
        assertEquals(main.getString(R.string.pending), author(GARDEN));

        shadowOf(network).setActiveNetworkInfo(online);
        // A pending book's menu offers Download instead of Delete. Download is chosen once the
        // network is back.
        assertEquals(Arrays.asList("Properties", "Download"), longPress(GARDEN, "Download"));
        String refused = main.getString(R.string.FULFILLMENT_REFUSED);
        // The store refuses the licence, and the refusal text replaces the author.
        waitFor(() -> refused.equals(author(GARDEN)));
        // After the refusal the menu offers Delete as well. A null choice picks nothing.
        assertEquals(Arrays.asList("Properties", "Download", "Delete"), longPress(GARDEN, null));
    }

    @Test
    public void nowReadingOpensTheMostRecentBook() throws Exception {
        put("5001.epub");
        put("5002.pdf");
        openApp(new Intent(Intent.ACTION_MAIN), 2);
        click(main, R.id.tab_my_account);
        // Activation happens in My Account, and then the test returns to My Books.
        activate();
        click(main, R.id.tab_my_books);

        readAt(HARBOUR, 1000);
        readAt(TEA, 2000);
        // Tea, read at 2000, comes before Harbour, read at 1000.
        waitForTitles(TEA, HARBOUR);
        // As a user waits for the library's engine work: a busy engine opens nothing.
        waitFor(() -> !JBDLReaderApplication.getApp().isRmsdkBusy());
        click(main, R.id.now_reading);
        assertEquals(rowUri(TEA), opened());
        // Position 1 is Harbour. Opening it from the grid makes it the book Now Reading opens
        // next.
        grid().performItemClick(null, 1, grid().getAdapter().getItemId(1));
        assertEquals(rowUri(HARBOUR), opened());
        click(main, R.id.now_reading);
        assertEquals(rowUri(HARBOUR), opened());
    }

    @Test
    public void viewIntentOfAFileCopiesItIntoTheLibraryAndOpensIt() throws Exception {
        // A book outside the library folder, in the public Downloads folder.
        File outside = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "harbour.epub");
        outside.getParentFile().mkdirs();
        copy("5001.epub", outside);
        openApp(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(outside), "application/epub+zip"), 1);
        assertEquals(rowUri(HARBOUR), opened());
        File inLibrary = new File(new StorageUtil().getDigitalEditionsFolder(), "harbour.epub");
        // The copy keeps its file name. rowUri above also showed that exactly one row holds the
        // title.
        assertTrue(inLibrary.exists());

        // The copy in the library opens where it is.
        mainApp.pause().newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(inLibrary),
                "application/epub+zip")).resume();
        // The same row opens, so no second row is made for the library copy.
        assertEquals(rowUri(HARBOUR), opened());

        // An ACSM shared by another app leaves the bookmarks of the book opened before.
        ContentValues mark = new ContentValues();
        mark.put("book_id", rowUri(HARBOUR).getLastPathSegment());
        mark.put("bookmark_type", "bookmark");
        mark.put("start_location", "#0:0");
        mark.put("page_number", 1);
        main.getContentResolver().insert(DLReaderDataCommon.Bookmarks.CONTENT_URI, mark);
        // A content URI with no file behind it. Robolectric serves the store's ACSM on each open,
        // and the checked exception becomes an AssertionError because the supplier may not throw
        // it.
        Uri shared = Uri.parse("content://mail/attachments/1");
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(shared, () -> {
            try {
                return new URL(store.baseUrl() + "files/5004.acsm").openStream();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        mainApp.pause().newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(shared,
                "application/vnd.adobe.adept+xml")).resume();
        // The two rows are Harbour and the ACSM's book.
        waitForRows(2);
        idleEngine();
        try (Cursor marks = main.getContentResolver().query(DLReaderDataCommon.Bookmarks.CONTENT_URI, null, null, null, null)) {
            // The bookmark on Harbour is still the only one once the engine has gone idle.
            assertEquals(1, marks.getCount());
        }
    }

    @Test
    public void viewIntentOfAnAcsmTypedFileIsHandledAsAcsm() throws Exception {
        openApp(new Intent(Intent.ACTION_MAIN), 0);
        // A file with no book extension but typed as ACSM. Handling it shows the join-success
        // dialog and deletes the file.
        File result = new File(new StorageUtil().getDigitalEditionsFolder(), "join-result");
        Files.write(result.toPath(), "<success/>".getBytes(StandardCharsets.UTF_8));
        // As the system delivers a new intent to the running screen.
        mainApp.pause().newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(result),
                "application/vnd.adobe.adept+xml")).resume();
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.account_join_success), shadowOf(dialog).getMessage().toString());
        assertFalse(result.exists());
    }

    /** Starts the app from the login screen with the given intent, logs Alice in and waits for the books. */
    private void openApp(Intent intent, int books) throws Exception {
        // Downloads left by an earlier test end before this app's device may be activated.
        DLReaderApplication.submitFulfillmentOperation(() -> { }).get();
        // The given intent goes to the login screen. MainActivity is then built from the intent
        // the login screen starts next.
        LogInActivityV2 login = start(LogInActivityV2.class, intent);
        enterAccount(login, "0400000001", "reader1");
        // waitFor waits until the login screen has started an activity and returns that intent.
        // setup() creates, starts, resumes and shows the screen.
        mainApp = Robolectric.buildActivity(MainActivity.class, waitFor(() -> shadowOf(login).getNextStartedActivity()))
                .setup();
        main = mainApp.get();
        // Counted on the grid's cursor, so this waits for the list to be loaded.
        waitForRows(books);
        // The list is loaded, then the folder scanned: that scan has ended once a later one has.
        ((JBDLReaderApplication) main.getApplication()).getLibraryHelper().scanForDocuments(false).get();
        settle();
    }

    private File put(String file) throws Exception {
        // Files.copy with no options throws if the target exists, so each file is put at most once
        // per test.
        return copy(file, new File(new StorageUtil().getDigitalEditionsFolder(), file));
    }

    private File copy(String file, File to) throws Exception {
        try (InputStream in = new URL(store.baseUrl() + "files/" + file).openStream()) {
            Files.copy(in, to.toPath());
        }
        return to;
    }

    /** Drags the book grid down from its top, as a user pulls to refresh. */
    private void pull() {
        View list = main.findViewById(R.id.pull_list);
        // All events share one timestamp t. The drag goes from y 5 to y 705 in 35 moves of 20
        // pixels, then lifts at 705.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
        for (int y = 25; y <= 705; y += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 705, 0));
        settle();
    }

    /** Activates the device in My Account and waits for the books to be listed again, as activation does. */
    private void activate() {
        // Activation lists the books again with new row ids. The wait ends when the grid has as
        // many items as before and none of them keeps an old id.
        List<Long> before = ids();
        click(main, R.id.account_button_activation);
        // The activation dialog fragment, found by its tag, holds the account fields.
        View dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("activate_dialog")).getView();
        ((TextView) dialog.findViewById(R.id.edittext_username)).setText("alice@example.com");
        ((TextView) dialog.findViewById(R.id.edittext_password)).setText("adobe");
        dialog.findViewById(R.id.button_activate).performClick();
        waitFor(() -> DRMProcessorClient.getInstance().isDeviceActivated() && ids().size() == before.size()
                && Collections.disjoint(ids(), before));
    }

    private GridView grid() {
        return ((PullToRefreshGridView) main.findViewById(R.id.pull_list)).getRefreshableView();
    }

    private List<Long> ids() {
        List<Long> ids = new ArrayList<>();
        // grid() is looked up on every call, so an adapter swapped in meanwhile is the one read.
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            ids.add(grid().getAdapter().getItemId(i));
        }
        return ids;
    }

    /** The texts the grid shows in the given view of each book, in order. */
    private List<String> shown(int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            // A null convertView makes getView build a new row, so the texts come from the cursor
            // as it is now.
            View row = grid().getAdapter().getView(i, null, grid());
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    private String author(String title) {
        // The title and author lists share each book's index. A title not shown gives -1, and get
        // then throws.
        return shown(R.id.library_book_author).get(shown(R.id.library_book_title).indexOf(title));
    }

    private void waitForRows(int count) {
        waitFor(() -> {
            // The cursor is null until the list has loaded.
            Cursor rows = ((CursorAdapter) grid().getAdapter()).getCursor();
            return rows != null && rows.getCount() == count;
        });
    }

    private void waitForTitles(String... titles) {
        waitFor(() -> shown(R.id.library_book_title).equals(Arrays.asList(titles)));
    }

    private Uri rowUri(String title) {
        try (Cursor row = main.getContentResolver().query(DLReaderDataCommon.Books.CONTENT_URI, new String[] { "_id" },
                "dc_title=?", new String[] { title }, null)) {
            // Exactly one row must hold the title, or the test fails.
            assertEquals(1, row.getCount());
            row.moveToFirst();
            return ContentUris.withAppendedId(DLReaderDataCommon.Books.CONTENT_URI, row.getLong(0));
        }
    }

    /** Records that the book was last read at the given time, as the reading screen does. */
    private void readAt(String title, long time) {
        ContentValues values = new ContentValues();
        // Only the order of these times matters to the sort.
        values.put("date_last_read", time);
        main.getContentResolver().update(rowUri(title), values, null, null);
    }

    /** The book whose reading screen the app started. */
    private Uri opened() throws Exception {
        Intent read = waitFor(() -> shadowOf(main).getNextStartedActivity());
        // Only the reading screen is accepted as the activity started.
        assertEquals(JBReadActivity.class.getName(), read.getComponent().getClassName());
        // The engine ends its work on the book before another one is opened.
        idleEngine();
        // The opened book's row URI is carried in the "uri" extra.
        return read.getParcelableExtra("uri");
    }

    /** Long-presses the book, chooses the item (if any) in the menu shown and returns the menu's items. */
    private List<String> longPress(String title, String choice) {
        int position = shown(R.id.library_book_title).indexOf(title);
        // The listener is called directly with no row view. The position and id are those of the
        // title's grid row.
        grid().getOnItemLongClickListener().onItemLongClick(grid(), null, position, grid().getAdapter().getItemId(position));
        settle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(menu).getItems()) {
            items.add(item.toString());
        }
        if (choice != null) {
            // A choice that is not in the menu gives index -1.
            shadowOf(menu).clickOnItem(items.indexOf(choice));
            settle();
        }
        return items;
    }
}
