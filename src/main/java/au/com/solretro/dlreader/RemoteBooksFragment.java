/*
 * Shows the user's purchased books from a content provider, refreshes that list from the server,
 * and downloads a chosen book into a local folder or opens it if a file for it is already there. A
 * refresh runs on pull-to-refresh, or on resume once 24 hours have passed since the last one. The
 * server callback posts OnRemoteBooksRefreshed, and onBooksRefreshed then runs DatabaseUpdateTask,
 * which replaces the table and posts OnRemoteBooksDbUpdated. onDatabaseUpdated rescans the folder
 * and restarts the loader that feeds the list. A download goes through the static
 * DownloadBookTask, one at a time, which reports back through bus events that clear the task. Bus
 * events reach the fragment only between onResume and onPause.
 */
package au.com.solretro.dlreader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import au.com.solretro.dlreader.BusEvents.NetworkChanged;
import au.com.solretro.dlreader.BusEvents.OnBookDeleted;
import au.com.solretro.dlreader.BusEvents.OnBookFulfilled;
import au.com.solretro.dlreader.BusEvents.OnDownloadFailed;
import au.com.solretro.dlreader.BusEvents.OnNewBookDownloaded;
import au.com.solretro.dlreader.BusEvents.OnRemoteBooksDbUpdated;
import au.com.solretro.dlreader.BusEvents.OnRemoteBooksRefreshed;
import au.com.solretro.dlreader.BusEvents.OnUserActivatedAccount;
import au.com.solretro.dlreader.ReaderHttpApi.CustomerBook;
import au.com.solretro.dlreader.ReaderHttpApi.CustomerProducts;
import au.com.solretro.dlreader.ReaderHttpApi.GetBooksListener;
import au.com.solretro.dlreader.ReaderHttpApi.RequestCallback;
import au.com.solretro.dlreader.provider.DLReaderDataCommon;

import com.actionbarsherlock.app.SherlockListFragment;
import com.peldevo.dlreader.DLReaderApplication;
import com.peldevo.dlreader.DRMProcessorClient;
import com.peldevo.dlreader.jni.RMBook.RMMimeTypes;
import com.peldevo.dlreader.jni.RMLog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.image.SmartImageView;
import com.squareup.otto.Subscribe;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The fragment is its own pull-to-refresh listener and its own loader callback, so refresh
 * gestures and cursor delivery both come back to the methods below.
 */
public class RemoteBooksFragment extends SherlockListFragment implements PullToRefreshBase.OnRefreshListener<ListView>, LoaderManager.LoaderCallbacks<Cursor> {
    
    private static final String TAG = "DL Reader [RemoteBooksFragment]";
    
    /**
     * 24*60*60*1000 is 86,400,000 ms, which still fits in an int before it is widened to long;
     * onResume compares the time since the last stored refresh against it.
     */
    private final static long REFRESH_TIME_IN_MILLIS = 24*60*60*1000; // refresh every 24 hours
    /**
     * Static so the flag survives the fragment being recreated. refreshRemoteBooks sets it, and
     * both server callbacks clear it before posting. While it is true, onResume shows the loading
     * view and setDisplayedView ignores requests for the list.
     */
    private static boolean mRefreshing = false;
    
    /**
     * Snapshot of the books folder listing, taken by refreshLocalBooks. It is null before the
     * first listing, or when listFiles returns null. isLocalBook, the row binder and the click
     * handler all read it, so it must be refreshed after any file is added or removed.
     */
    private File[] mLocalBooks;
    /**
     * Created for each download and handed to the task, which owns it from then on. The
     * link-lookup callbacks cancel it when no link is obtained.
     */
    private ProgressDialog mDownloadProgressDialog;
    /**
     * Static so a download survives the fragment being recreated. While it is non-null,
     * downloadBook drops new requests. It is cleared by the download bus events, by a failed link
     * request, and by onDestroy when the activity is finishing.
     */
    private static DownloadBookTask mDownloadTask;
    /**
     * Used only for the list refresh; the download-link lookup uses ReaderHttpApi.getInstance()
     * instead.
     */
    private ReaderHttpApi mReaderHttpApi = new ReaderHttpApi();
    
    /************************************
     * Put the remote list into a ListView
     ************************************/
    private static final String[] PROJECTION = {
          "_id",
          "order_id",
          "product_title",
          "product_creator",
          "thumbnail_url",
          "product_id"
          };
    /**
     * Created in onActivityCreated with no cursor. The loader callbacks swap cursors in and out of
     * it.
     */
    private SimpleCursorAdapter mAdapter = null;
    
    /**
     * Last orientation seen. It starts at -1 so the first comparison in onConfigurationChanged
     * cannot match a real orientation by accident.
     */
    private int mCurrentConfiguration = -1;
    private boolean mOrientationChanged = false;

    /**
     * The same id is passed to initLoader and restartLoader, so a restart replaces this one loader
     * and does not add a second one.
     */
    private static final int LOADER_ID = 2;
    

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // getView() is usable here because onCreateView has already returned the inflated layout.
        super.onActivityCreated(savedInstanceState);
        
        // The fragment is rebuilt on a configuration change. That is why the download task and the
        // refresh flag are static and get reattached in onResume.
        setRetainInstance(false);
    
        // Setup the list adapter        
        mAdapter = new SimpleCursorAdapter(getActivity(),
                R.layout.remoterow, 
                null,                                               // swap in the new cursor
                new String[] {"product_title",
                "product_creator", 
                "thumbnail_url",
                "product_id",
                "order_id",
                },
                new int[] {R.id.product_book_title,
                           R.id.product_book_author,
                           R.id.product_thumbnail,
                           R.id.product_state,
                           }, 
                0);
        
        // SimpleCursorAdapter pairs the from-columns with the view ids by position, so
        // product_state receives product_id, which the binder uses to find the local file. The
        // binder takes over binding for all four views.
        mAdapter.setViewBinder(new ListViewBinder());
        setListAdapter(mAdapter);
        
        // Set up pull-to-refresh
        PullToRefreshListView lv = (PullToRefreshListView) getView().findViewById(R.id.remote_list); 
        // Pull gestures on this list call onRefresh below.
        lv.setOnRefreshListener(this);
        
        // Prepare the loader to fill the list view
        getLoaderManager().initLoader(LOADER_ID, null, this);
        
        // Recorded so that onConfigurationChanged can tell when the orientation really changed.
        mCurrentConfiguration = getResources().getConfiguration().orientation;
    }

    @Override
    public void onStop ()  {
        super.onStop();
        // Dismisses the dialog and drops the fragment reference. A task finishing while stopped
        // keeps its result, and onResume reports it through updateFragment.
        if (mDownloadTask != null)
            mDownloadTask.onDeattachFragment();
    }

    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleanup happens only when the activity is finishing. On a plain recreation the static
        // task is kept so the next instance can pick it up in onResume.
        if (getActivity().isFinishing()) { // We need to clean up any surviving tasks
            ReaderHttpClient.cancelRequests(getActivity(), true);
            if(mDownloadTask != null){
                mDownloadTask.onDeattachFragment();
                // Clearing the static reference stops a later fragment instance from seeing a dead
                // task and then dropping every new download request as already in progress.
                mDownloadTask = null;
            }
        }
    }
    
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The books folder is listed before rows bind, so each row can show Read or Download as
        // soon as it appears.
        View mainView;

        // Remote list
        mainView = inflater.inflate(R.layout.remote_books, container, false);
        
        // Load the local books
        refreshLocalBooks(true);
            
        return mainView;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // Ends any refresh spinner so it is not left running. Unregistering from the bus follows,
        // so events posted while paused are missed; onResume rechecks the refresh time and any
        // pending task to make up for that.
        PullToRefreshListView lv = (PullToRefreshListView) getView().findViewById(R.id.remote_list);
        lv.onRefreshComplete();
        
        // Unregister for Otto bus events
        BusProvider.getInstance().unregister(this);

    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Register ourself for receiving Otto bus events
        BusProvider.getInstance().register(this);
        
        // Check if it's time to refresh the list
        SharedPreferences prefs = getActivity().getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);
        Calendar c = Calendar.getInstance(); 
        // The bus registration above has to come first: updateFragment below may post download
        // events at once, and this fragment has to be subscribed to receive them.
        long currentTime = c.getTimeInMillis();
        // A missing timestamp reads as 0, so the first resume always refreshes.
        long lastUpdateTime = prefs.getLong("last_remote_book_update", 0); 
        // abs also triggers a refresh when the clock is now more than 24 hours earlier than the
        // stored time. Example: stored 100,000,000 and now 90,000,000 gives 10,000,000 ms, under
        // 86,400,000, so no refresh happens.
        long millisSinceLastUpdate = Math.abs(currentTime - lastUpdateTime);
        
        if (millisSinceLastUpdate > REFRESH_TIME_IN_MILLIS) {
            refreshRemoteBooks();
        } else {
            RMLog.i(TAG, "Seconds since last refresh: " + millisSinceLastUpdate/1000);
        }
        
        // Reattach a running download task to this fragment
        if (mDownloadTask != null) {
            // A download started by an earlier instance is handed to this fragment. If it finished
            // while detached, its kept result is reported now.
            mDownloadTask.updateFragment(this);
        } else {
            MainActivity mainActivity = (MainActivity)getActivity();
            // With no running task, a pending link from the activity starts a new download. A
            // link-only download has no id or file type, so the task works both out.
            String downloadLink = mainActivity.getDownloadUrl(true);
            if (downloadLink != null) {
                downloadBook(downloadLink);
            }
        }
        
        // A refresh begun by an earlier instance may still be waiting on the server, so the
        // loading view is restored until its callback arrives.
        if(mRefreshing == true){
            setDisplayedView(CurrentView.Loading);
        }
    }
    
    /**
     * Each value maps to a ViewFlipper child by position: List is 0, Loading is 1, NoInternet is
     * 2.
     */
    private enum CurrentView {List, Loading, NoInternet}
    private void setDisplayedView(CurrentView view){

        switch(view){

            case List:
                // Keeps the loading view up while a refresh is pending. Both refresh callbacks
                // clear mRefreshing before their events switch back to the list.
                if(!mRefreshing){
                    ((ViewFlipper)getView().findViewById(R.id.view_switcher)).setDisplayedChild(0);
                }
                break;

            case Loading:
                ((ViewFlipper)getView().findViewById(R.id.view_switcher)).setDisplayedChild(1);
                break;

            case NoInternet:
                ((ViewFlipper)getView().findViewById(R.id.view_switcher)).setDisplayedChild(2);
                break;
        }
    }
    
    /**************
     * Bus Events
     **************/
    
    @Subscribe
    public void onDownloadFailed(OnDownloadFailed failedEvent) {
        // Rescans the folder so any partial state is reflected. Clearing the task lets
        // downloadBook accept the next request.
        refreshLocalBooks(true);
        mDownloadTask = null;
    }
    
    @Subscribe
    public void onBookDownloaded(OnNewBookDownloaded downloadEvent) {
        // The task posts this event itself on success. Clearing the reference here is what frees
        // the single download slot.
        refreshLocalBooks(true);
        mDownloadTask = null;
    }
    
    @Subscribe
    public void onBookfulfilled(OnBookFulfilled fulfilledEvent) {
        // The book has arrived, refresh the ListViews
        refreshLocalBooks(true);
    }
    
    @Subscribe
    public void onBookDeleted(OnBookDeleted deletedEvent) {
        // A deleted file has to disappear from mLocalBooks so its row goes back to Download.
        refreshLocalBooks(true);
    }
        
    @Subscribe
    public void onNetworkStateChanged(NetworkChanged networkChangeEvent) {
        // A network change switches only the visible panel; it does not start a refresh.
        if(!JBDLReaderApplication.isOnline(getActivity())) {
            setDisplayedView(CurrentView.NoInternet);
        } else {
            setDisplayedView(CurrentView.List);
        }
    }
    
    @Subscribe
    public void onUserActivatedAccount(OnUserActivatedAccount activateEvent) {
        // Rows are rebound after activation, although their status comes only from the folder
        // listing.
        refreshLocalBooks(true);
    }
     
    /**
     * Reads one Purchased row by its _id, the row id the list passes to onListItemClick. It
     * returns null when no row matches. The finally block closes the cursor on every path,
     * including the early return.
     */
    private RemoteBook getRemoteBook(long id) {
        
        String[] projection = {"product_id",
                               "order_id",
                               "product_link",
                               "product_format",
                               "product_title",
                               "product_creator"};
        
        // Builds the single-row URI by appending the id as the last path segment.
        Uri booksUri = ContentUris.withAppendedId(DLReaderDataCommon.Purchased.CONTENT_URI, id);
        Cursor bookCursor = null;
        
        try {
            bookCursor = getActivity().getContentResolver().query(booksUri, projection, null, null, null);
            
            if (bookCursor != null) {
                if (bookCursor.moveToFirst()) {
                    RemoteBook book = new RemoteBook();
                    book.mId            = bookCursor.getString(bookCursor.getColumnIndex("product_id"));
                    book.orderId		= bookCursor.getString(bookCursor.getColumnIndex("order_id"));
                    book.mDownloadLink  = bookCursor.getString(bookCursor.getColumnIndex("product_link"));
                    book.mFileType      = bookCursor.getString(bookCursor.getColumnIndex("product_format"));
                    book.mTitle         = bookCursor.getString(bookCursor.getColumnIndex("product_title"));
                    book.mAuthor        = bookCursor.getString(bookCursor.getColumnIndex("product_creator"));
                    
                    return book;
                }
            }
        } finally {
            if (bookCursor != null) {
                bookCursor.close();
            }
        }
        
        return null;
    }
    
    /**
     * Returns the first file in the folder whose name is the product id followed by an extension.
     * Returns null when the folder has not been listed or nothing matches.
     */
    private String isLocalBook(String bookId) {
        // The dot keeps ids from matching by prefix alone. Example: id 123 matches 123.epub or
        // 123.acsm, but not 1234.epub. A null id becomes the prefix "null." through string
        // concatenation.
        if (mLocalBooks != null) {
            for (File f : mLocalBooks) {
                if (f.getName().startsWith(bookId + ".")) {
                    return f.getName(); 
                }
            }
        }
        
        return null;
    }
    
    /**
     * Static, so it holds no hidden reference to a fragment that may be destroyed; the fragment is
     * attached and detached explicitly. params[0] is a RemoteBook, with an optional link as
     * params[1]. Progress is a percent, and the result is true only when the file was saved under
     * its final name.
     */
    static class DownloadBookTask extends AsyncTask<Object, Integer, Boolean> {

        /**
         * mTempSave receives the bytes as they arrive. mSaveTo is the final name, and the renamed
         * file only appears there after a complete, uncancelled transfer.
         */
        private String mSaveTo, mTempSave;
        private RemoteBooksFragment mFragment;
        private RemoteBook mBook;
        /**
         * Set true in onPreExecute. It is set false by the Cancel button, by onCancelled and by
         * onPostExecute. The copy loop checks it after each chunk.
         */
        Boolean mRunning;
        ProgressDialog mProgressDialog;
        /**
         * Last published percent, kept so that a dialog recreated by updateFragment starts at the
         * current position.
         */
        private Integer mProgress = 0;
        /**
         * The result of a download that finished while no fragment was attached. It is reported
         * when a fragment is attached again.
         */
        private Boolean mResult;

        private String mCustomErrorTitle = "";
        /**
         * Filled only from a fulfilment-error redirect. When it is non-empty, onPostExecute shows
         * it with the second error title instead of the generic download error.
         */
        private String mCustomErrorMessage = "";
        
        /**
         * The dialog passed in must be non-null, because onPreExecute calls showProgressDialog on
         * it.
         */
        public DownloadBookTask (RemoteBooksFragment fragment, ProgressDialog progressDialog) {
            super();
            mFragment       = fragment;
            mProgressDialog = progressDialog;
        }

        /**
         * The dialog is dismissed so it does not outlive its window. With mFragment null,
         * onPostExecute keeps the result for updateFragment instead of reporting it.
         */
        public void onDeattachFragment() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            mFragment = null;
        }
        
        /**
         * Swaps in the recreated fragment so onPostExecute reports to it. A result kept while no
         * fragment was attached is reported to it now.
         */
        public void updateFragment (RemoteBooksFragment fragment) {
            mFragment = fragment;
            // The old dialog belonged to the detached fragment's window and was already dismissed,
            // so it is forgotten before deciding whether to build a new one.
            mProgressDialog = null;
            
            if (mResult != null) {
                // Runs the same reporting path directly on the UI thread. It posts the success or
                // failure event, and this fragment's handler then clears mDownloadTask.
                onPostExecute(mResult);
            } else if (mRunning) {
                // If the task is still running, then show a new progress dialog; the old one was
                // dismissed when the fragment was detached
                mProgressDialog = new ProgressDialog(fragment.getActivity());
                // Rebuilt with the same settings that downloadBook uses. showProgressDialog then
                // restores the saved percent and the Cancel button before the dialog is shown.
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setMax(100);
                mProgressDialog.setMessage("Downloading...");
                mProgressDialog.setCancelable(false);
                showProgressDialog();
                mProgressDialog.show();
            }
        }
        
        /**
         * Requires mProgressDialog to be non-null. Cancel only clears mRunning; the background
         * loop notices after its next chunk, deletes the temp file and returns false, so a cancel
         * is reported as a failed download.
         */
        private void showProgressDialog () {
            mProgressDialog.setProgress(mProgress);
            mProgressDialog.setButton("Cancel", new DialogInterface.OnClickListener() {            
                @Override
                public void onClick(DialogInterface dialog, int which) { 
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();

                    mProgressDialog = null;
                    mRunning = false;
                }
            });
        }
        
        @Override
        protected Boolean doInBackground (Object... params) {
            
            // Every exception in this block is caught below and ends as a false result, which
            // onPostExecute reports as a failed download.
            try {
                mBook = (RemoteBook)params[0];
                String httpLink = mBook.mDownloadLink;
                
                // An empty link means it was fetched separately and passed as the second param
                if (httpLink.equals("")) {
                    // downloadBook passes a second parameter only after looking up a link for a
                    // book whose stored link is empty.
                    httpLink = (String)params[1];
                }
                
                // Scheme-relative links are given an https scheme
                if (httpLink.startsWith("//")) {
                    httpLink = "https:" + httpLink;
                }
                
                URL url = new URL(httpLink);
                HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();

                // Send a browser User-Agent to this host
                if (httpLink.toLowerCase().contains("ofs.contentreserve.com")) {
                    // The header is set only for that one host; all other hosts get the default
                    // agent.
                    urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/27.0.1453.94 Safari/537.36");
                }
                
                StorageUtil storage = new StorageUtil();                
                urlConnection.connect();
                
                // HttpURLConnection follows most redirects itself by default, so a 301 or 302 that
                // shows up here is one it did not follow.
                int responseCode = urlConnection.getResponseCode();
                int fileLength = urlConnection.getContentLength();
                String hlinkLocation = urlConnection.getHeaderField("Location");

                // A length of 0 means an empty body and fails. An unknown length of -1 goes on,
                // and the progress bar simply does not move.
                if (fileLength == 0) {
                    return false;
                } 
                
                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                    if (hlinkLocation.toLowerCase().contains("fulfilmenterror")) {
                        
                        // The Location value is unescaped from HTML entities before parsing, so
                        // the query parameter reads correctly. Tabs and newlines are stripped from
                        // the message before it is shown.
                        Uri errorUri = Uri.parse(Html.fromHtml(hlinkLocation).toString());
                        String errorMessage = errorUri.getQueryParameter("ErrorDetails");
                        errorMessage = errorMessage.replace("\n", "");
                        errorMessage = errorMessage.replace("\t", "");                        

                        mCustomErrorMessage = errorMessage;
                        return false;
                    }

                } else if (responseCode != HttpURLConnection.HTTP_OK) {
                    // Other 301 or 302 responses fall through to the content-type check; any other
                    // non-200 code fails.
                    return false;
                }

                // A missing content type, or an HTML body, is treated as a failure rather than
                // saved as a book.
                String contentType = urlConnection.getContentType();
                if (contentType == null || contentType.toLowerCase().contains("text/html")) {
                    return false;
                }
                
                // Both values are null for link-only downloads, so the type is inferred from the
                // response and the name from the URL.
                String fileType = mBook.mFileType;
                String fileName = mBook.mId;
                
                if (fileType == null) { // We need to work out the filetype for ourselfs
                    
                    // Try to infer the file type from the mime-type
                    if (contentType != null) {
                        // The MIME type is checked first. Example: an EPUB content type gives
                        // "epub" without the URL path being read.
                        if (contentType.equals(RMMimeTypes.ACSM.toString()) || contentType.equals(RMMimeTypes.ACSMNOXML.toString())) {
                            fileType = "acsm";
                        } else if (contentType.equals(RMMimeTypes.EPUB.toString())) {
                            fileType = "epub";
                        } else if (contentType.equals(RMMimeTypes.PDF.toString())) {
                            fileType = "pdf";
                        } 
                    }
    
                    // We couldn't infer the mime type, so check the file suffix
                    if (fileType == null) {
                        // getURL() returns the final URL after any redirects that were followed.
                        // Example: a path ending in /get/book.pdf gives "pdf".
                        String filename = urlConnection.getURL().getPath();
                        
                        if (filename.endsWith("acsm")) {
                            fileType = "acsm";
                        } else if (filename.endsWith(".epub")) {
                            fileType = "epub";
                        } else if (filename.endsWith(".pdf")) {
                            fileType = "pdf";
                        }
                    }
                }

                // If we can't determine the filetype, we won't knoww how to render this book
                if (fileType != null) {                   
                    
                    // Work out the filename
                    if (fileName == null) { // Null id? Infer it from filename
                        // Example: /files/My%20Book.epub decodes to /files/My Book.epub, and the
                        // last segment becomes My Book.epub.
                        fileName = URLDecoder.decode(url.getPath(), "US-ASCII");
                        fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                        File f = new File(storage.getDigitalEditionsFolder() + "/" + fileName);
                        
                        // Bad filename, try generating one ...
                        if (fileName.length() <= 0 || f.exists() || !fileName.endsWith(fileType)) {
                            // A random name is used when the decoded name is empty, already exists
                            // in the folder, or does not end with the type. Otherwise My Book.epub
                            // is reduced to My Book before the extension is added back.
                            fileName = UUID.randomUUID().toString();
                        } else {
                            fileName = fileName.substring(0, fileName.lastIndexOf(".")); // Ensure we strip the filename extension (eg .acm .pdf etc)
                        }
                    }
    
                    // Append the filetype to the fileName
                    fileName = fileName + "." + fileType;

                    // Example: a name of 123 and a type of epub give 123.epub. The temp file is
                    // the dot-prefixed 123.epub.tmp in the same folder, so the final step is a
                    // rename within one directory.
                    mTempSave = storage.getDigitalEditionsUri().getPath() + "." + fileName + ".tmp";
                    mSaveTo =   storage.getDigitalEditionsUri().getPath() + fileName; 
                    
                    String booksFolder = storage.getDigitalEditionsUri().getPath();
                    // The folder path and the name are joined directly. Any id or name that does
                    // not resolve inside the books folder, for example one containing .. segments,
                    // ends the download as a failure before anything is written.
                    if (!isInsideFolder(booksFolder, mTempSave) || !isInsideFolder(booksFolder, mSaveTo)) {
                        return false;
                    }
                    
                    // url.openStream() makes a fresh request to the original URL; the connection
                    // above was used only for the status and headers.
                    InputStream input = new BufferedInputStream(url.openStream());
                    OutputStream output = new FileOutputStream(mTempSave);
                    // Copies in 1 KB chunks. Each chunk updates the percent and then checks for
                    // cancellation.
                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // Progress percent from bytes so far. For example, 512000 of 2048000 bytes
                        // gives 25. The multiply is done in long because total*100 would overflow
                        // an int past about 21 MB. An unknown length leaves the progress as it is.
                        if (fileLength > 0) {
                            mProgress = (int)((total*100)/fileLength);
                            publishProgress(mProgress);
                        }
                        output.write(data, 0, count);
                
                        // Check to see if we have been canceled
                        if (mRunning == false)
                            break;
                    }
                    
                    output.flush();
                    output.close();
                    input.close();
                    
                    File f = new File(mTempSave);                    
                    // A finished copy is renamed to its final name. A cancelled one has its
                    // partial temp file deleted and reports failure.
                    if (mRunning) {
                        f.renameTo(new File(mSaveTo));
                        return true;
                    } else {
                        f.delete();
                        return false;
                    }
                }
                
            } catch (Exception e) {
                // Failures are only printed, so any exception yields the false result below.
                e.printStackTrace();
            }
            
            return false;
        }

        /**
         * Canonical paths resolve .. segments and symbolic links before the comparison. The
         * trailing separator stops a sibling folder from matching by prefix: with base /books, the
         * path /books2/x is rejected while /books/x is accepted.
         */
        private static boolean isInsideFolder(String folderPath, String filePath) throws IOException {
            String base = new File(folderPath).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }

        @Override
        protected void onCancelled() {
            // Clearing the flag makes the copy loop stop at its next check.
            mRunning = false;
        }
        
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the Cancel button is wired and
            // mRunning is true before the copy loop starts reading it.
            super.onPreExecute();
            
            showProgressDialog();
            mRunning = true;
        }
        
        @Override
        protected void onPostExecute (Boolean result) {
            // Runs on the UI thread. The dialog is always dismissed and dropped, whether or not a
            // fragment is attached.
            mRunning = false;
            
            if (mProgressDialog != null)
                mProgressDialog.dismiss();
            
            mProgressDialog = null;
            
            // Did the user leave the fragment?
            if (mFragment != null) {
                
                // On success, the fragment's onBookDownloaded handler rescans the folder and frees
                // the download slot. On failure, onDownloadFailed does the same, and an error
                // dialog follows.
                if (result) {
                    BusProvider.getInstance().post(new OnNewBookDownloaded(mSaveTo, mBook.mTitle, mBook.mAuthor));
                } else {
                    
                    BusProvider.getInstance().post(new OnDownloadFailed());
                    mFragment.showErrorDialog(!mCustomErrorMessage.equals("")? mFragment.getString(R.string.book_download_error2) :mFragment.getString(R.string.error),
                                              !mCustomErrorMessage.equals("")? mCustomErrorMessage : mFragment.getString(R.string.book_download_error));
                }
            } else {
                // Kept for updateFragment: the events would reach no subscriber now
                mResult = result;
            }
        }
        
        @Override
        protected void onProgressUpdate (Integer... progress) {            
            // Runs on the UI thread. It is skipped while detached, but mProgress still holds the
            // value for a dialog rebuilt later.
            super.onProgressUpdate(progress);
            if (mProgressDialog != null)
                mProgressDialog.setProgress(progress[0]);
        }
    }

    public void downloadBook(String downloadLink) {
        // Download book
        RemoteBook book = new RemoteBook();
        // Builds a book that has only a link. A null type and id make the task infer the file type
        // and file name from the response.
        book.mDownloadLink = downloadLink;
        book.mFileType = null;
        book.mId = null;
        book.orderId = null;

        downloadBook(book);
    }

    /**
     * Only one download runs at a time; while mDownloadTask is set, new requests are logged and
     * dropped. When offline, the user is told and no task is created.
     */
    public void downloadBook(final RemoteBook book) {

        if (mDownloadTask != null) {
            Log.w(TAG, "Download already in progress, dropping: " + book.mDownloadLink);
            return;
        }

        if(JBDLReaderApplication.isOnline(getActivity())){
            String httpLink = book.mDownloadLink;

            mDownloadProgressDialog = new ProgressDialog(getActivity());
            mDownloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDownloadProgressDialog.setMax(100);
            mDownloadProgressDialog.setProgress(0);
            mDownloadProgressDialog.setMessage("Downloading...");
            mDownloadProgressDialog.setCancelable(false);
            // The dialog is shown before any network work, including the link lookup, and the task
            // then owns it.
            mDownloadProgressDialog.show();

            mDownloadTask = new DownloadBookTask(this, mDownloadProgressDialog);

            // If httplink is empty, get the link from the server first
            if (httpLink.equals("")) {

                // The order id and product id must be decimal integer strings, since parseInt
                // throws otherwise.
                ReaderHttpApi readerApi = ReaderHttpApi.getInstance();
                readerApi.getDownloadLink(getActivity(), Integer.parseInt(book.orderId), Integer.parseInt(book.mId), new RequestCallback() {

                    @Override
                    public void onResponseReceived(JSONObject response) {

                        // optString returns an empty string when the key is missing, so a missing
                        // link takes the error branch.
                        String link = response.optString("link");

                        if (!link.equals("")) {
                            // The fetched link becomes params[1], which doInBackground uses
                            // because the book's own link is empty.
                            mDownloadTask.execute(book, link);
                        } else {
                            // The slot is freed here because no task ran, so no bus event will
                            // arrive to clear it.
                            mDownloadTask = null;
                            mDownloadProgressDialog.cancel();
                            showErrorDialog(getString(R.string.book_download_error2), getString(R.string.book_download_error));
                        }
                    }

                    @Override
                    public void onError(int error, String e) {
                        mDownloadTask = null;
                        mDownloadProgressDialog.cancel();
                        showErrorDialog(getString(R.string.book_download_error2), getString(R.string.book_download_error));
                    }
                });
            } else {
                // If the link isn't empty, execute the task from here
                mDownloadTask.execute(book);
            }
        } else {
            showNeedInternet();
        }
    }

    /**
     * id is the row _id from the Purchased table. A missing row returns early. A book with no
     * matching local file is downloaded, but only once the DRM device is activated; otherwise the
     * activation prompt is shown. A book that has a local file is opened.
     */
    @Override
    public void onListItemClick(ListView l, final View v, final int position, final long id) {
        // Download non-local books
        // Or try to open local books
        
        // Get the remote book in the cursor
        final RemoteBook book = getRemoteBook(id);
        // The row is gone when the list was replaced since it was shown
        if (book == null) {
            return;
        }
        
        boolean needToDownloadBook = false;
        
        if (mLocalBooks == null) {
            needToDownloadBook = true;
        } 
        
        if (book != null) {
            String fileName = isLocalBook(book.mId);            
            if (fileName == null) {
                needToDownloadBook = true;
            }
        }
        
        if (needToDownloadBook) {
            DRMProcessorClient drmProcessor = DRMProcessorClient.getInstance();
            if (drmProcessor.isDeviceActivated()) {
                // Downloads are refused until the device is activated, since
                // showNeedActivateDialog offers to open the account screen instead.
                downloadBook(book);
            } else {
                // Not activated, tell the user we need to before downloading
                showNeedActivateDialog();
            }
        } else {
            MainActivity mainActivity = (MainActivity)getActivity();
            // The folder is listed again without restarting the loader, so a file removed since
            // the last scan is not opened.
            refreshLocalBooks(false);
            String fileName = isLocalBook(book.mId);
            if (fileName != null) {
                mainActivity.readBook(fileName);
            }
        }
    }
    
    /**
     * Shows a simple dialog with a single OK button that dismisses it. It needs an attached
     * activity.
     */
    private void showErrorDialog(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message)
        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() { 
            @Override
            public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    
    /**
     * Used when downloadBook is called while offline.
     */
    private void showNeedInternet() {
        showErrorDialog(getString(R.string.error), getString(R.string.no_internet_dl_book));
    }

    /**
     * Yes opens the account screen through MainActivity. No just closes the dialog, and
     * setCancelable(false) stops the back key from closing it.
     */
    private void showNeedActivateDialog() {
        
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getString(R.string.activate));
        alertDialogBuilder.setMessage(getString(R.string.activation_prompt)).setCancelable(false)
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
            @Override
            public void onClick(DialogInterface dialog,int id) {
                MainActivity mainActivity = (MainActivity)getActivity();
                mainActivity.showAccount();
            }
        })
        .setNegativeButton("No", new DialogInterface.OnClickListener() { 
            @Override
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    
    private void refreshLocalBooks(boolean refreshView) {
        StorageUtil storage = new StorageUtil();
        File bookPath = storage.getDigitalEditionsFolder();
        // listFiles returns null when the folder is missing or is not a directory, which leaves
        // mLocalBooks null and makes clicks take the download path. With refreshView set, the
        // loader restarts so every row's Read or Download state is bound again.
        mLocalBooks = bookPath.listFiles();
        
        if (refreshView)
            getLoaderManager().restartLoader(LOADER_ID, null, this);
    }
    
    @Subscribe
    public void onDatabaseUpdated(OnRemoteBooksDbUpdated booksUpdated) {        
        // This is the last step of a refresh: it stops the spinner, rescans, reloads the rows and
        // shows the list. mRefreshing is already false by now.
        PullToRefreshListView lv = (PullToRefreshListView) getView().findViewById(R.id.remote_list);
        lv.onRefreshComplete();
        refreshLocalBooks(true);
        setDisplayedView(CurrentView.List);
        
    }
    
    @Subscribe 
    public void onBooksRefreshed(OnRemoteBooksRefreshed event) {
        
        // On failure the list stays as it was and the error text is shown as a toast.
        if (event.failed()) {
            PullToRefreshListView lv = (PullToRefreshListView) getView().findViewById(R.id.remote_list); 
            lv.onRefreshComplete();
            setDisplayedView(CurrentView.List);
            Toast.makeText(getActivity(), event.getErrorMessage(), Toast.LENGTH_LONG).show();
        } else {
            CustomerProducts products = event.getProducts();
            
            // Mark down the update time
            SharedPreferences prefs = getActivity().getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);
            // The time is saved before the table update finishes, so the 24-hour check counts from
            // when the server answered.
            SharedPreferences.Editor prefsEditor = prefs.edit();
            Calendar c = Calendar.getInstance(); 
            prefsEditor.putLong("last_remote_book_update", c.getTimeInMillis());
            prefsEditor.commit();

            new DatabaseUpdateTask(getActivity().getContentResolver()).execute(products.getProducts());
        }
    }
    
    /**
     * Static, and holds only the resolver. It replaces the whole Purchased table with the server
     * list and then posts OnRemoteBooksDbUpdated.
     */
    public static class DatabaseUpdateTask extends AsyncTask<List<CustomerBook>, Void, Boolean> {
        private ContentResolver mResolver;
        
        public DatabaseUpdateTask(ContentResolver contentResolver) {
            super();
            mResolver = contentResolver;
        }
        
        /**
         * Only fields that are non-null and non-empty are added, trimmed, so missing fields are
         * absent from the values. A title of only spaces passes the length check and is stored as
         * an empty string.
         */
        private ContentValues getBookMetadata(CustomerBook customerBook) {
            ContentValues data = new ContentValues();
            
            if ((customerBook.getTitle() != null) && (customerBook.getTitle().length() > 0)) {
                data.put("product_title", customerBook.getTitle().trim());
            }

            if ((customerBook.getAuthors() != null) && (customerBook.getAuthors().length() > 0)) {
                data.put("product_creator", customerBook.getAuthors().trim());
            }

            if ((customerBook.getDownloadFileType() != null) && (customerBook.getDownloadFileType().length() > 0)) {
                data.put("product_format", customerBook.getDownloadFileType().trim());
            }

            if ((customerBook.getProductId() != null) && (customerBook.getProductId().length() > 0)) {
                data.put("product_id", customerBook.getProductId().trim());
            }

            if ((customerBook.getOrderId() != null) && (customerBook.getOrderId().length() > 0)) {
                data.put("order_id", customerBook.getOrderId().trim());
            }

            if ((customerBook.getSmallThumbnail() != null) && (customerBook.getSmallThumbnail().length() > 0)) {
                String thumbnailLink = customerBook.getSmallThumbnail().trim();
                
                // Scheme-relative thumbnail links are given an https scheme
                if (thumbnailLink.startsWith("//")) {
                    thumbnailLink = "https:" + thumbnailLink;
                }
                
                data.put("thumbnail_url", thumbnailLink);
            }
            
            if ((customerBook.getFulfilmentLink() != null) && (customerBook.getFulfilmentLink().length() > 0)) {
                data.put("product_link", customerBook.getFulfilmentLink().trim());
            }
            
            return data;
        }
        
        @Override
        public Boolean doInBackground(List<CustomerBook>... params) {
            // i advances only when a book's values were built without an exception.
            int i = 0;
            
            List<CustomerBook> customerBooks = params[0];
            // The table is emptied first, so books no longer returned by the server disappear, and
            // then the new list is inserted. A server list with zero books therefore leaves the
            // table empty.
            ContentValues[] allValues = new ContentValues[customerBooks.size()];
            
            // Collate an array of book data
            for (CustomerBook book : customerBooks) {
                try {
                    ContentValues values = getBookMetadata(book);
                    allValues[i++] = values;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            
            // Wipe the database
            mResolver.delete(DLReaderDataCommon.Purchased.CONTENT_URI, null, null);

            // Update the db with the new array of books
            mResolver.bulkInsert(DLReaderDataCommon.Purchased.CONTENT_URI, allValues);
            
            return true;
        }
       
        @Override
        protected void onPostExecute (Boolean val) {
            // Posted on the UI thread. It reaches the fragment only while it is registered between
            // onResume and onPause.
            BusProvider.getInstance().post(new OnRemoteBooksDbUpdated());
        }
    }

    private void refreshRemoteBooks() {
        
        if (JBDLReaderApplication.isOnline(getActivity())) {
            // Setting the flag keeps the loading view up until a callback clears it. Both
            // callbacks clear it before posting, so their events can switch back to the list.
            mRefreshing = true;
            // Lets get the list of remote books to refresh
            mReaderHttpApi.getMyBooksV2(getActivity(), 0, 500, new GetBooksListener() { 
                 
                @Override 
                public void onReceivedBooks(CustomerProducts customerBooks) {
                    
                    mRefreshing = false;
                    
                    // Send a message on the bus
                    BusProvider.getInstance().post(new OnRemoteBooksRefreshed(customerBooks));
                } 
                 
                @Override 
                public void onGetBooksError(String error) { 
                    mRefreshing = false;
                    
                    // Send a message on the bus
                    BusProvider.getInstance().post(new OnRemoteBooksRefreshed(error));
                } 
            }, true);
        } else {
            // When offline, no request is made and mRefreshing stays false.
            setDisplayedView(CurrentView.NoInternet);
        }
    }
    
    @Override 
    public void onRefresh(PullToRefreshBase<ListView> view) {
        // The folder is rescanned at once, and the server refresh then runs the full chain through
        // the bus.
        setDisplayedView(CurrentView.Loading);
        refreshLocalBooks(true);
        refreshRemoteBooks();
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads every Purchased row with the list columns, with no selection or sort order. The
        // _id column is what CursorAdapter uses for row ids.
        return new CursorLoader(getActivity(),
                DLReaderDataCommon.Purchased.CONTENT_URI, PROJECTION,
                null, null, null);
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor, which the loader owns and closes itself.
        mAdapter.swapCursor(data);
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter drops its reference before the loader closes the cursor.
        mAdapter.swapCursor(null);
    }
    
    /**
     * Inner class, so it can read mLocalBooks through isLocalBook and reach the activity.
     * Returning true marks a view as handled; false leaves the adapter's default binding in place.
     */
    private class ListViewBinder implements SimpleCursorAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            
            if (cursor != null) {
               switch (view.getId()) {
                    case R.id.product_book_title: {
                        TextView bookTitle = (TextView)view;
                        bookTitle.setText(cursor.getString(columnIndex));
                        return true;
                    }
                    case R.id.product_book_author: {
                        TextView bookAuthor = (TextView)view;
                        bookAuthor.setText(cursor.getString(columnIndex));
                        return true;
                    }
                    case R.id.product_thumbnail: {
                        String imageUrl = cursor.getString(columnIndex);
                        SmartImageView imageView = (SmartImageView)view;
                        
                        if ((imageUrl != null) && (imageUrl.length() > 0)) {
                            imageView.setImageUrl(imageUrl, R.drawable.book, android.R.color.white);
                        } else {
                            imageView.setImageResource(R.drawable.book);
                        }
                        return true;
                    }
                    case R.id.product_state: {
                        // View the book, or download the book?
                        
                        String productId = cursor.getString(columnIndex);
                        // This view is bound to the product_id column, so the lookup finds the
                        // book's file in the current folder listing.
                        String fileName = isLocalBook(productId); 
                        
                        if (fileName != null) {
                            String status = "Read";
                            
                            // Needs to change if we are processing or have an error
                            if (fileName.endsWith(".acsm")) {
                                // A local .acsm file shows Please Wait, and shows Error when the
                                // library's record for it has a non-empty fulfillment_error. Any
                                // other matching file shows Read.
                                status = "Please Wait";
                                
                                JBDLReaderApplication app = (JBDLReaderApplication)getActivity().getApplication();
                                Uri bookUri = app.getLibraryHelper().getBookUri(DLReaderApplication.getBookPathFromFilename(fileName));
                                
                                // With no library record, or a failed query, the status stays
                                // Please Wait.
                                if (bookUri != null) {
                                    Cursor c = null;
                                    try {
                                        String[] projection = {"fulfillment_error"};                            
                                        c = getActivity().getContentResolver().query (bookUri, projection, null, null, null);
                                        if (c != null) {
                                            if (c.moveToFirst()) {
                                                String error = c.getString(c.getColumnIndex("fulfillment_error"));
                                                if (error != null && error.length() > 0) {
                                                    status = "Error";
                                                }
                                            }
                                        }                                   
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        if (c != null) {
                                            c.close();
                                        }
                                    }
                                }
                            }
                            
                            // The state view is a container; its text and image children are set
                            // here rather than the view itself.
                            TextView v = (TextView)view.findViewById(R.id.product_state_text);
                            v.setText(status);
                            ((ImageView)view.findViewById(R.id.product_state_image)).setImageResource(R.drawable.reading);
                        } else {
                            ((TextView)view.findViewById(R.id.product_state_text)).setText("Download");
                            ((ImageView)view.findViewById(R.id.product_state_image)).setImageResource(R.drawable.download);
                        }
                        return true;
                    }
               }
            }
            
            // Returned for a null cursor or for any view not listed above.
            return false;
        }
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Acts only while the fragment is shown. It clears mOrientationChanged whether the
        // fragment is becoming visible or hidden.
        if (isVisible()) {
            if (isVisibleToUser) {

                // If we are becoming visible, then...
                if (mOrientationChanged) {
                    mOrientationChanged = false;
                }
            }
            else {
             // If we are becoming invisible, then...
                mOrientationChanged = false;
            }
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration myConfig) {
        // Compares the current orientation with the stored one. Example: going from portrait to
        // landscape stores landscape and sets mOrientationChanged.
        super.onConfigurationChanged(myConfig);
        int currentOrientation = getResources().getConfiguration().orientation;
        if (mCurrentConfiguration != currentOrientation) {
            mCurrentConfiguration = currentOrientation;
            mOrientationChanged = true;
        }
    }
     
    // Remote (or server) book contains (a tiny amount of) metadata for the book
    private class RemoteBook {
        /**
         * Filled from a Purchased row by getRemoteBook, or by downloadBook(String) with only a
         * link. An empty mDownloadLink makes downloadBook fetch a link from the server first, and
         * a null mFileType or mId makes the task infer the type or the file name.
         */
        private String orderId;
        private String mId;
        private String mDownloadLink;
        private String mFileType;
        private String mTitle;
        private String mAuthor;
    }
}
