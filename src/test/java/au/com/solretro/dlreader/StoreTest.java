/*
 * Drives the store tab of MainActivity against the test store. Each test logs in, activates the
 * device if asked, opens the tab and waits for the four purchased rows. It then clicks rows and
 * watches the progress dialog, the row's state text, the books folder and the library's book rows.
 * Two tests hold the download by overriding the paused AsyncTask executor, so a cancel or a
 * leave-and-return can happen before it runs. Extra purchased rows are inserted straight into the
 * provider to test a prefix id and a product the store refuses.
 */
package au.com.solretro.dlreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import au.com.solretro.dlreader.login.LogInActivityV2;
import au.com.solretro.dlreader.provider.DLReaderDataCommon;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.peldevo.dlreader.DRMProcessorClient;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The store tab: the purchased list from the store, downloads into the books folder, and reading them. */
public class StoreTest extends AppTest {

    private static final String EPUB = "The Harbour Lights"; // 5001, link from api/downloadlink
    private static final String PDF = "A Short History of Tea"; // 5002, link in the list
    private static final String EPUB2 = "Winter in the Valley"; // 5003, link in the list
    private static final String ACSM = "The Night Garden"; // 5004, link in the list

    private MainActivity main;
    /**
     * pull takes the refresh drag; list is the ListView inside it, whose adapter may also give
     * items that are not cursors, which rows skips.
     */
    private PullToRefreshListView pull;
    private ListView list;

    @Test
    public void listsPurchasesDownloadsAnEpubAndAPdfAndReadsThem() {
        logInAndOpenStore(true);
        assertEquals("Margaret Ellison", text(row(EPUB), R.id.product_book_author));
        assertEquals("Download", state(EPUB));

        // download waits for the row to read Read, so each file is complete before the next click.
        download(EPUB, "Read");
        download(PDF, "Read");
        assertTrue(new File(books(), "5001.epub").length() > 0);
        assertTrue(new File(books(), "5002.pdf").length() > 0);
        // A product whose id starts another's is not taken for that one's file.
        ContentValues prefix = new ContentValues();
        prefix.put("product_title", "Tea for Two");
        // 500 begins the ids of the files already downloaded, yet its row must still offer
        // Download.
        prefix.put("product_id", "500");
        main.getContentResolver().insert(DLReaderDataCommon.Purchased.CONTENT_URI, prefix);
        // The insert makes the list load again, now with five rows.
        waitForRows(5);
        assertEquals("Download", state("Tea for Two"));

        // Both are taken into My Books; once the engine is idle the row opens the local copy.
        waitFor(() -> inLibrary("5001.epub") && inLibrary("5002.pdf") && !JBDLReaderApplication.getApp().isRmsdkBusy());
        // Clicking a downloaded row starts the reader. Its uri names the book row, whose file_name
        // must be the file just downloaded.
        clickRow(EPUB);
        Intent read = waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(JBReadActivity.class.getName(), read.getComponent().getClassName());
        Cursor book = main.getContentResolver().query((Uri) read.getParcelableExtra("uri"),
                new String[] { "file_name" }, null, null, null);
        assertTrue(book.moveToFirst());
        assertEquals("5001.epub", book.getString(0));
        book.close();
    }

    @Test
    public void downloadsNeedActivationAndAnOwnedProductAndAnAcsmShowsItsFulfilmentError() {
        logInAndOpenStore(false);
        // Without activation the click shows the activation prompt rather than a progress dialog,
        // and no file is written.
        clickRow(EPUB);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.activation_prompt), shadowOf(prompt).getMessage().toString());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(new File(books(), "5001.epub").exists());

        activate();
        // A row for a product of another account (Ben's 5005, order 7101): the store refuses its link.
        ContentValues other = new ContentValues();
        other.put("product_title", "Stars Over the Plains");
        other.put("product_id", "5005");
        other.put("order_id", "7101");
        main.getContentResolver().insert(DLReaderDataCommon.Purchased.CONTENT_URI, other);
        waitForRows(5);
        clickRow("Stars Over the Plains");
        // Waits for an alert that is neither the activation prompt nor a progress dialog, which is
        // the download error.
        AlertDialog error = waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != prompt && !(d instanceof ProgressDialog) ? d : null;
        });
        assertEquals(main.getString(R.string.book_download_error2), shadowOf(error).getTitle().toString());
        assertEquals(main.getString(R.string.book_download_error), shadowOf(error).getMessage().toString());
        // The refused product stays downloadable.
        assertEquals("Download", state("Stars Over the Plains"));

        // The next download runs; the engine refuses the ACSM's fulfilment and the row says so.
        error.dismiss();
        // download waits for Error instead of Read; the acsm file itself is still kept in the
        // folder.
        download(ACSM, "Error");
        assertTrue(new File(books(), "5004.acsm").exists());
    }

    @Test
    public void cancelledDownloadLeavesNoFileAndTheNextOneRuns() {
        logInAndOpenStore(true);
        // The download is held until Cancel has been pressed.
        List<Runnable> held = new ArrayList<Runnable>();
        // Tasks go into held instead of running, so the download is queued but not started when
        // its dialog appears. reset restores the executor before anything else is started.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        int position = position(EPUB2);
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        ShadowPausedAsyncTask.reset();
        assertEquals(1, held.size());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The positive button closes the dialog before the task has run.
        progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(progress.isShowing());
        // Running the held task afterwards must end in the download error, with no file named with
        // 5003 and the row still offering Download.
        held.get(0).run();
        settle();

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.book_download_error), shadowOf(error).getMessage().toString());
        assertEquals(0, books().list((dir, name) -> name.contains("5003")).length);
        assertEquals("Download", state(EPUB2));

        error.dismiss();
        // A later click on the same row must download normally.
        download(EPUB2, "Read");
    }

    @Test
    public void aDownloadGoesOnWhileTheScreenIsLeftAndIsReportedOnReturn() throws Exception {
        logInAndOpenStore(true);
        List<Runnable> held = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        clickRow(EPUB2);
        ShadowPausedAsyncTask.reset();
        // The screen goes through pause, stop, restart and resume while the task is held, and the
        // progress dialog must be shown again on return.
        ActivityController<?> screen = mainScreen();
        screen.pause().stop().restart().resume();
        settle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Downloading...", shadowOf(progress).getMessage().toString());

        // It ends while the screen is away; back on it the book is there and the next download runs.
        screen.pause().stop();
        held.get(0).run();
        settle();
        screen.restart().resume();
        // Back on the screen the row reads Read, the book is in the library and the dialog is
        // gone.
        waitFor(() -> "Read".equals(state(EPUB2)) && inLibrary("5003.epub"));
        assertFalse(progress.isShowing());
        // A new download still starts, so the finished one left no task in the way.
        download(PDF, "Read");
    }

    @Test
    public void aForgottenSessionIsRenewedAndTheListFetchedAgain() {
        logInAndOpenStore(false);
        // The row id before the refresh; a changed id shows a new list was loaded after the
        // session was renewed.
        long before = list.getAdapter().getItemId(position(EPUB));
        store.forgetSessions();
        pullToRefresh();
        // The tab must be back on the list view with new rows, four of them and no toast, so the
        // renewal was silent.
        waitFor(() -> shown() == 0 && list.getAdapter().getItemId(position(EPUB)) != before);
        assertEquals(4, rows());
        assertNull(ShadowToast.getTextOfLatestToast());

        // When the renewal is refused, the user is asked for the password again.
        main.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE).edit().putString("password", "old").commit();
        store.forgetSessions();
        pullToRefresh();
        AlertDialog ask = waitFor(() -> ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Invalid Login!", shadowOf(ask).getTitle().toString());
    }

    @Test
    public void withoutInternetTheStoreTabSaysSo() {
        LogInActivityV2 login = launch();
        enterAccount(login, "0400000001", "reader1");
        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be given back later.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null); // the login answer is already on its way
        main = follow(login, MainActivity.class);
        openStoreTab();
        // 2 is the no-internet view.
        assertEquals(2, shown());

        online(cm, network);
        // Once online the tab shows the list view again, and a pull then loads the four rows.
        assertEquals(0, shown());
        pullToRefresh();
        waitForRows(4);

        // Losing and regaining the network must switch the views both ways.
        online(cm, null);
        assertEquals(2, shown());
        online(cm, network);
        assertEquals(0, shown());
    }

    /** Sets the active network (null: none) and tells the app, as the system does. */
    private void online(ConnectivityManager cm, NetworkInfo network) {
        shadowOf(cm).setActiveNetworkInfo(network);
        // The app learns of the change only through the connectivity broadcast, as on a device;
        // settle lets its receiver run.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
    }

    // ---- helpers ----

    /** The store tab keeps its refresh flag and download task in statics: a test starts as a new process. */
    @Before
    public void noRefreshOrDownloadRunning() throws Exception {
        for (String name : new String[] { "mRefreshing", "mDownloadTask" }) {
            Field f = RemoteBooksFragment.class.getDeclaredField(name);
            f.setAccessible(true);
            // mRefreshing goes back to false and mDownloadTask to null.
            f.set(null, name.equals("mRefreshing") ? Boolean.FALSE : null);
        }
    }

    /** The main screen's controller, to leave the screen and come back as a user does. */
    @SuppressWarnings("unchecked")
    private ActivityController<?> mainScreen() throws Exception {
        // AppTest keeps the controllers it starts in a private list named started. The last one is
        // taken as the main screen, so this must be called before another activity starts.
        Field f = AppTest.class.getDeclaredField("started");
        f.setAccessible(true);
        List<ActivityController<?>> started = (List<ActivityController<?>>) f.get(this);
        return started.get(started.size() - 1);
    }

    private void logInAndOpenStore(boolean activate) {
        main = logIn("0400000001", "reader1");
        if (activate) {
            activate();
        }
        openStoreTab();
        // Four rows: the purchases the store lists for this account.
        waitForRows(4);
    }

    private void activate() {
        click(main, R.id.account_button_activation);
        // The same steps as in My Account. The wait ends only when the engine reports activation
        // and the account screen shows the ID.
        View dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("activate_dialog")).getView();
        ((TextView) dialog.findViewById(R.id.edittext_username)).setText("reader@example.com");
        ((TextView) dialog.findViewById(R.id.edittext_password)).setText("adobe");
        dialog.findViewById(R.id.button_activate).performClick();
        waitFor(() -> DRMProcessorClient.getInstance().isDeviceActivated()
                && "reader@example.com".equals(text(main, R.id.username_display_field)));
    }

    private void openStoreTab() {
        // The first child of the tab strip holds the tab views, and child 1 is the store tab.
        TabPageIndicator tabs = (TabPageIndicator) main.findViewById(R.id.indicator);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        settle();
        pull = (PullToRefreshListView) main.findViewById(R.id.remote_list);
        list = pull.getRefreshableView();
    }

    /** Pulls the list down from its top and lets go, as a reader asks for a new list. */
    private void pullToRefresh() {
        // All events share one time. The move goes from y 5 to 605 in steps of 15, 41 moves making
        // a 600-pixel pull, then the up at 605 lets go.
        long t = SystemClock.uptimeMillis();
        float x = pull.getWidth() / 2f;
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int y = 5; y <= 605; y += 15) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 605, 0));
        settle();
    }

    private boolean inLibrary(String file) {
        Cursor book = main.getContentResolver().query(DLReaderDataCommon.Books.CONTENT_URI, new String[] { "dc_title" },
                "file_name=?", new String[] { file }, null);
        // A row whose dc_title is still null does not count as in the library.
        boolean found = book.moveToFirst() && book.getString(0) != null;
        book.close();
        return found;
    }

    private File books() {
        return new StorageUtil().getDigitalEditionsFolder();
    }

    /** The view the store tab shows: 0 the list, 1 loading, 2 no internet. */
    private int shown() {
        return ((ViewFlipper) main.findViewById(R.id.view_switcher)).getDisplayedChild();
    }

    private int rows() {
        int rows = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only Cursor items are rows; the adapter's other items are skipped.
            rows += list.getAdapter().getItem(i) instanceof Cursor ? 1 : 0;
        }
        return rows;
    }

    private void waitForRows(int count) {
        waitFor(() -> rows() == count);
    }

    private int position(String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Cursor && title.equals(((Cursor) item).getString(((Cursor) item).getColumnIndex("product_title")))) {
                return i;
            }
        }
        // Throws instead of waiting, so the list must already show the row.
        throw new AssertionError("no row " + title);
    }

    /** The row as the list shows it now. */
    private View row(String title) {
        // A fresh view from the adapter rather than the one on screen, so its text is current even
        // before the list is laid out again.
        return list.getAdapter().getView(position(title), null, list);
    }

    private String state(String title) {
        return text(row(title), R.id.product_state_text);
    }

    private void clickRow(String title) {
        int position = position(title);
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        settle();
    }

    /** Downloads a book through its row, with the progress dialog, until the row shows the state. */
    private void download(String title, String state) {
        // The latest dialog before the click; a different one after it shows the download began.
        // The wait ends when the progress dialog has closed and the row shows the state. Progress
        // must have reached 100 even when the state is Error.
        Dialog before = ShadowDialog.getLatestDialog();
        clickRow(title);
        assertTrue("no download of " + title, ShadowDialog.getLatestDialog() != before);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Downloading...", shadowOf(progress).getMessage().toString());
        waitFor(() -> !progress.isShowing() && state.equals(state(title)));
        assertEquals(100, progress.getProgress());
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
