/*
 * Runs the reading screen for the book already loaded into the application. Engine work is queued
 * on the RMSDK thread, mostly through showScreen: it runs an optional step, draws into a
 * page-sized surface and paints the stored highlights, then hands the result to the UI thread.
 * Surfaces taken off screen go to a SurfaceCache for reuse. Opening waits for the page view's
 * first layout, and the current location is written back to the book's row on pause. Bookmarks and
 * highlights live in the bookmarks provider, keyed by book id and type. A long-touch drag makes a
 * highlight that merges with the ones it overlaps.
 */
package au.com.solretro.dlreader;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import au.com.solretro.dlreader.provider.DLReaderDataCommon;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.peldevo.dlreader.DLReaderApplication;
import com.peldevo.dlreader.EditBookmarkDialog;
import com.peldevo.dlreader.LongTouchDetector;
import com.peldevo.dlreader.RMBookAdapter;
import com.peldevo.dlreader.SelectFontSizeDialog;
import com.peldevo.dlreader.TextRange;
import com.peldevo.dlreader.TocActivity;
import com.peldevo.dlreader.jni.RMLocation;
import com.peldevo.dlreader.jni.RMRangeInfo;
import com.peldevo.dlreader.jni.RMSurface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The reading screen of the book the library loaded into DLReaderApplication.currentBook; the
 * book's row is in the "uri" extra. Shows the page the engine draws, turns pages, and hosts the
 * table of contents, the font sizes and the notes of bookmarks and highlights. Every engine call
 * runs on the RMSDK thread.
 */
public class JBReadActivity extends SherlockFragmentActivity implements
        SelectFontSizeDialog.OnSelectFontSizeListener, EditBookmarkDialog.EditBookmarkDialogListener,
        LongTouchDetector.OnLongTouchListener {

    private static final String TAG = "DL Reader [JBReadActivity]";

    /**
     * Request code that marks table of contents results in onActivityResult.
     */
    private static final int REQUEST_TOC = 1;

    /**
     * The longest the UI thread waits for an answer of the engine, in milliseconds.
     */
    private static final long ENGINE_WAIT = 2000;

    /**
     * Selection shared by the bookmark queries; its two arguments are the book id and the bookmark
     * type, and callers append further clauses with AND.
     */
    private static final String SELECT_BOOK_TYPE = "(book_id=?) AND (bookmark_type=?)";

    private DLReaderApplication dlreader;
    private JBRMBook book;
    private RMBookAdapter bookAdapter;
    private Uri bookUri;
    private String bookID;

    private ImageView pageView;
    /**
     * Holds surfaces taken off screen so getSurface can draw into them again instead of making a
     * new bitmap for every page.
     */
    private SurfaceCache surfaceCache;

    /**
     * The surface shown and the bookmark of its screen; both change on the UI thread only.
     */
    private RMSurface shownSurface;
    /**
     * The engine's page tag of the shown surface, saved on pause; null until the first screen is
     * shown.
     */
    private String currentLocation;

    private GestureDetector gestureDetector;
    private LongTouchDetector longTouchDetector;

    /**
     * Where the long touch started, in the pixels of the page shown.
     */
    private PointF selectionStart;

    /**
     * Whether the book was opened; that waits for the page view's size.
     */
    private boolean opened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader);

        // dlreader.currentBook must already hold the book; nothing in this activity loads it.
        dlreader = (DLReaderApplication) getApplication();
        book = dlreader.currentBook;
        bookAdapter = new RMBookAdapter(book);
        bookUri = getIntent().getParcelableExtra("uri");
        // The caller must pass the book's row as the uri extra; its last path segment is the book
        // id that bookmark rows refer to.
        bookID = bookUri.getLastPathSegment();
        surfaceCache = new SurfaceCache();

        // Thumbnails and fulfilment wait while the book is read.
        DLReaderApplication.pauseNonVitalExecutors();

        // One listener serves every toolbar button and branches on the view id.
        View.OnClickListener buttons = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                // Compares next with right-to-left: next in a left-to-right book turns forward,
                // and so does previous in a right-to-left one, since false != true gives true.
                if (id == R.id.reader_previous || id == R.id.reader_next) {
                    // The pages of a right-to-left book run the other way.
                    turnPage((id == R.id.reader_next) != book.isPageProgressionRightToLeft());
                } else if (id == R.id.reader_contents) {
                    // The contents screen returns the chosen place in the Location extra, which
                    // onActivityResult handles.
                    startActivityForResult(new Intent(JBReadActivity.this, TocActivity.class), REQUEST_TOC);
                } else if (id == R.id.reader_font_size) {
                    new SelectFontSizeDialog().show(getSupportFragmentManager(), "fontSize");
                } else if (id == R.id.reader_bookmark) {
                    addBookmark();
                }
            }
        };
        findViewById(R.id.reader_previous).setOnClickListener(buttons);
        findViewById(R.id.reader_next).setOnClickListener(buttons);
        findViewById(R.id.reader_contents).setOnClickListener(buttons);
        findViewById(R.id.reader_font_size).setOnClickListener(buttons);
        findViewById(R.id.reader_bookmark).setOnClickListener(buttons);

        // This gesture detector handles only long presses, which it forwards so the long-touch
        // detector sees the same press.
        longTouchDetector = new LongTouchDetector(this, this);
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                longTouchDetector.onLongPressTriggered(e);
            }
        });

        pageView = (ImageView) findViewById(R.id.reader_page);
        pageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Before the first screen there is no bitmap to map touches onto, so touches are
                // left unconsumed.
                if (null == shownSurface) {
                    return false;
                }
                gestureDetector.onTouchEvent(event);
                longTouchDetector.onTouchEvent(event);
                // Consuming the down event keeps the move and up events coming, which drag
                // tracking needs.
                return true;
            }
        });
        pageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                    int oldRight, int oldBottom) {
                // The book opens once the page view has its size. The page is drawn at that size,
                // so a new size needs a new drawing.
                if (!opened) {
                    // Set before opening, so later layout passes only redraw.
                    opened = true;
                    open(right - left, bottom - top);
                } else if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    // A null step redraws the current place at the new size; getSurface makes a
                    // fresh bitmap because cached sizes no longer match.
                    showScreen(null);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the place and the time of reading on the book's row.
        if (null != currentLocation) {
            // Skipped when no screen was ever shown, so a book that never opened keeps its earlier
            // place.
            ContentValues values = new ContentValues();
            values.put("location_last_read", currentLocation);
            values.put("date_last_read", System.currentTimeMillis());
            getContentResolver().update(bookUri, values, null, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, including a recreation, since each new activity builds its own
        // cache.
        surfaceCache.empty();
        surfaceCache.remover.interrupt();
        // Only a real finish closes the book; a recreated activity reuses dlreader.currentBook,
        // which must stay open.
        if (isFinishing()) {
            final JBRMBook closing = book;
            DLReaderApplication.submitRMSDKOperation(new Runnable() {
                public void run() {
                    closing.close();
                    // Clears the shared field only if it still points to this book, so a book
                    // loaded meanwhile is kept.
                    if (dlreader.currentBook == closing) {
                        dlreader.currentBook = null;
                    }
                }
            });
            // Resumed right after the close is queued, so thumbnail and fulfilment work may start
            // while the close is still waiting on the RMSDK thread.
            DLReaderApplication.resumeNonVitalExecutors();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks are ignored; the engine moves to the chosen place on the RMSDK thread
        // before the redraw.
        if (REQUEST_TOC == requestCode && RESULT_OK == resultCode) {
            final String location = data.getStringExtra("Location");
            showScreen(new Runnable() {
                public void run() {
                    book.gotoBookmark(location);
                }
            });
        }
    }

    /**
     * Keeps the chosen index of text_sizes in "fontSize" and sets that size on the book.
     */
    @Override
    public void onFontSizeSelected(int index) {
        // commit() writes synchronously, so open() finds the new index the next time the screen is
        // created.
        getSharedPreferences(DLReaderApplication.SHARED_PREFERENCES_NAME, MODE_PRIVATE).edit()
                .putInt("fontSize", index).commit();
        // Looked up on the UI thread because it reads resources; only the float goes into the
        // task.
        final float size = getFontSize(index);
        showScreen(new Runnable() {
            public void run() {
                book.setFontSize(size);
            }
        });
    }

    /**
     * Stores the note of a bookmark or a highlight.
     */
    @Override
    public void onFinishedEditBookmarkDialog(String book_id, String bookmark_type, String highlight_content,
            String note, String start_location, String end_location) {
        // Passes the dialog's values through to the application, which updates the stored record.
        dlreader.updateBookmarkRecord(book_id, bookmark_type, highlight_content, note, start_location, end_location);
    }

    @Override
    public boolean onLongTouchStarted(MotionEvent event) {
        // Stored in bitmap pixels, the coordinates getBookmarkAtPoint is later given.
        selectionStart = toPage(event);
        return true;
    }

    @Override
    public boolean onLongTouchCompleted(MotionEvent event) {
        // A long touch that never drags creates nothing.
        return false;
    }

    @Override
    public boolean onLongDragMoved(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onLongDragCompleted(MotionEvent event) {
        // Uses the start stored when the touch began and the point where the drag ended.
        addHighlight(selectionStart, toPage(event));
        return true;
    }

    private float getFontSize(int index) {
        // The index must fall inside text_sizes; e.g. the default index 5 needs at least six
        // entries.
        return Float.parseFloat(getResources().getStringArray(R.array.text_sizes)[index]);
    }

    /**
     * @return the event's point in the pixels of the page shown
     */
    private PointF toPage(MotionEvent event) {
        // Scales view coordinates by bitmap size over view size, e.g. x 540 on a 1080-wide view
        // over a 720-wide bitmap gives 360. It is only reached from touch handling, which first
        // checks that shownSurface is set.
        Bitmap bitmap = shownSurface.getBitmap();
        return new PointF(event.getX() * bitmap.getWidth() / pageView.getWidth(),
                event.getY() * bitmap.getHeight() / pageView.getHeight());
    }

    /**
     * Opens the book at the place last read, in the chosen font size. The engine lays pages out at
     * the size it last drew, so it draws once at the page's size before it looks for the place.
     */
    private void open(final int width, final int height) {
        String lastRead = null;
        Cursor cursor = getContentResolver().query(bookUri, new String[] { "location_last_read" }, null, null, null);
        // With no row, or a null location, lastRead stays null and no gotoBookmark is made.
        if (cursor.moveToFirst()) {
            lastRead = cursor.getString(0);
        }
        cursor.close();
        final String location = lastRead;
        // Index 5 of text_sizes is used until the user picks a size.
        final float fontSize = getFontSize(getSharedPreferences(DLReaderApplication.SHARED_PREFERENCES_NAME,
                MODE_PRIVATE).getInt("fontSize", 5));
        showScreen(new Runnable() {
            public void run() {
                // Inside the step, so making the renderer, setting the font size and the first
                // draw all run in order on the RMSDK thread before showScreen draws again.
                book.createRenderer();
                book.setFontSize(fontSize);
                // This drawing only lays the book out; the screen put on view is the one
                // showScreen draws after the step.
                book.draw(getSurface(width, height));
                if (!TextUtils.isEmpty(location)) {
                    book.gotoBookmark(location);
                }
            }
        });
    }

    /**
     * forward is the engine's reading order, already swapped by the caller for right-to-left
     * books.
     */
    private void turnPage(final boolean forward) {
        showScreen(new Runnable() {
            public void run() {
                if (forward) {
                    book.nextScreen();
                } else {
                    book.previousScreen();
                }
            }
        });
    }

    /**
     * Runs an engine step (or none) on the RMSDK thread, then draws the screen it leaves with the
     * book's highlights over it, and shows that.
     */
    private void showScreen(final Runnable step) {
        // The size is read on the UI thread and captured for the task.
        final int width = pageView.getWidth();
        final int height = pageView.getHeight();
        DLReaderApplication.submitRMSDKOperation(new Runnable() {
            public void run() {
                if (null != step) {
                    step.run();
                }
                final RMSurface surface = getSurface(width, height);
                book.draw(surface);
                // Highlights are queried and painted on every draw, so a change in the bookmarks
                // table shows at the next showScreen.
                drawHighlights(surface);
                // The fields the UI reads are changed only on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (null != shownSurface) {
                            // The displaced surface goes to the cache for a later draw rather than
                            // being dropped.
                            surfaceCache.put(shownSurface);
                        }
                        shownSurface = surface;
                        // The drawn surface's page tag becomes the location saved on pause.
                        currentLocation = surface.m_pageTagID;
                        pageView.setImageBitmap(surface.getBitmap());
                    }
                });
            }
        });
    }

    /**
     * @return a surface of the size from the cache, or a new one
     */
    private RMSurface getSurface(int width, int height) {
        RMSurface surface = surfaceCache.get();
        // A cached surface of another size, e.g. after rotation, is passed over, and a new
        // ARGB_8888 bitmap of the exact size is made.
        if (null == surface || surface.getBitmap().getWidth() != width || surface.getBitmap().getHeight() != height) {
            try {
                surface = new RMSurface(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
            } catch (IOException e) {
                // A new bitmap is always mutable.
                throw new IllegalStateException(e);
            }
        }
        return surface;
    }

    /**
     * Paints the boxes of the book's highlights on the drawn screen (RMSDK thread).
     */
    private void drawHighlights(RMSurface surface) {
        // Draws straight onto the surface's bitmap, so the highlight boxes become part of the
        // shown image.
        Canvas canvas = new Canvas(surface.getBitmap());
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.reader_highlight));
        for (TextRange highlight : getHighlights()) {
            for (RectF box : highlight.getTextBoxes(book, true)) {
                canvas.drawRect(box, paint);
            }
        }
    }

    /**
     * @return the book's highlights from the bookmarks table
     */
    private ArrayList<TextRange> getHighlights() {
        ArrayList<TextRange> highlights = new ArrayList<TextRange>();
        // Reads only this book's rows of type highlight; start and end locations come back in that
        // column order.
        Cursor cursor = getContentResolver().query(DLReaderDataCommon.Bookmarks.CONTENT_URI,
                new String[] { "start_location", "end_location" }, SELECT_BOOK_TYPE,
                new String[] { bookID, "highlight" }, null);
        while (cursor.moveToNext()) {
            highlights.add(new TextRange(cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();
        return highlights;
    }

    private void addBookmark() {
        DLReaderApplication.submitRMSDKOperation(new Runnable() {
            public void run() {
                // The location and page number are read on the RMSDK thread, and the dialog is
                // then shown on the UI thread.
                final String location = book.getCurrentBookmark();
                final int page = book.getPageNumber();
                runOnUiThread(new Runnable() {
                    public void run() {
                        editBookmark(location, page);
                    }
                });
            }
        });
    }

    /**
     * Adds a bookmark at the location unless the book has one there, and edits its note.
     */
    private void editBookmark(String location, int page) {
        // The note stays null for a new bookmark, so the dialog opens with no note.
        String note = null;
        Cursor cursor = getContentResolver().query(DLReaderDataCommon.Bookmarks.CONTENT_URI,
                new String[] { "note" }, SELECT_BOOK_TYPE + " AND (start_location=?)",
                new String[] { bookID, "bookmark", location }, null);
        // An existing bookmark at the same start location is reused, so pressing bookmark twice on
        // one screen adds no second row.
        if (cursor.moveToFirst()) {
            note = cursor.getString(0);
        } else {
            ContentValues values = new ContentValues();
            values.put("book_id", bookID);
            values.put("bookmark_type", "bookmark");
            values.put("start_location", location);
            values.put("page_number", page);
            getContentResolver().insert(DLReaderDataCommon.Bookmarks.CONTENT_URI, values);
        }
        cursor.close();
        // The dialog reports back through onFinishedEditBookmarkDialog.
        new EditBookmarkDialog(bookID, "bookmark", null, note, location, null)
                .show(getSupportFragmentManager(), "editBookmark");
    }

    /**
     * Highlights the text between two points of the page, joined with the highlights it overlaps,
     * stores it with its text and edits its note.
     */
    private void addHighlight(final PointF from, final PointF to) {
        // Called on the UI thread and blocks it for up to ENGINE_WAIT; the page number is sent as
        // a string so it fits in the same array.
        final String ends[] = await(DLReaderApplication.submitRMSDKOperation(new Callable<String[]>() {
            public String[] call() {
                return new String[] { book.getBookmarkAtPoint(from.x, from.y),
                        book.getBookmarkAtPoint(to.x, to.y), String.valueOf(book.getPageNumber()) };
            }
        }));
        // After a timeout or failure, already logged, no highlight is made.
        if (null == ends) {
            return;
        }
        // The adapter waits for the RMSDK thread, so it is called from here, not from there.
        int order = bookAdapter.compareLocations(ends[0], ends[1]);
        // When both points give the same location the range would be empty, so nothing is stored.
        if (0 == order) {
            return;
        }
        // Orders the ends so the range starts at the earlier location, whichever way the drag
        // went.
        TextRange range = order < 0 ? new TextRange(ends[0], ends[1]) : new TextRange(ends[1], ends[0]);

        // The first overlapped highlight becomes the joined one; the others are merged into it.
        TextRange joined = null;
        // Each overlapping highlight widens the range, so later checks compare against the union;
        // e.g. a new range touching two stored highlights ends as one row covering all three.
        for (TextRange highlight : getHighlights()) {
            if (TextRange.intersects(bookAdapter, range, highlight)) {
                range = TextRange.union(bookAdapter, range, highlight);
                if (null == joined) {
                    joined = highlight;
                } else {
                    // Overlapped rows after the first are deleted, matched by their exact start
                    // and end.
                    getContentResolver().delete(DLReaderDataCommon.Bookmarks.CONTENT_URI,
                            SELECT_BOOK_TYPE + " AND (start_location=?) AND (end_location=?)",
                            new String[] { bookID, "highlight", highlight.getStartLocation(),
                                    highlight.getEndLocation() });
                }
            }
        }

        final String start = range.getStartLocation();
        final String end = range.getEndLocation();
        // The text is read for the final joined range, so a merged highlight stores the text of
        // the whole span.
        String text = await(DLReaderApplication.submitRMSDKOperation(new Callable<String>() {
            public String call() {
                RMLocation startLocation = book.getLocationFromBookmark(start);
                RMLocation endLocation = book.getLocationFromBookmark(end);
                RMRangeInfo info = book.getRangeInfo(startLocation, endLocation);
                String text = info.getText();
                // Native objects are released in reverse order of creation.
                info.release();
                endLocation.release();
                startLocation.release();
                return text;
            }
        }));

        // With no overlap a new row is inserted, with the page number read together with the
        // points.
        if (null == joined) {
            ContentValues values = new ContentValues();
            values.put("book_id", bookID);
            values.put("bookmark_type", "highlight");
            values.put("start_location", start);
            values.put("end_location", end);
            values.put("content", text);
            values.put("page_number", Integer.valueOf(ends[2]));
            getContentResolver().insert(DLReaderDataCommon.Bookmarks.CONTENT_URI, values);
        } else {
            // The first overlapped row is found by its old ends and moved to the joined ends with
            // the new text.
            dlreader.updateBookmarkRecord(bookID, "highlight", text, null, joined.getStartLocation(),
                    joined.getEndLocation(), start, end);
        }
        // Reads the stored row back by its final ends to fill the dialog's note.
        String note = dlreader.getHighlightRecord(bookID, start, end).getAsString("note");
        new EditBookmarkDialog(bookID, "highlight", text, note, start, end)
                .show(getSupportFragmentManager(), "editHighlight");
        // Redraws so the new highlight appears; it is queued after the engine work above.
        showScreen(null);
    }

    /**
     * Waits briefly for an answer of the RMSDK thread.
     *
     * @return the answer, or null if there was none in time
     */
    private static <T> T await(Future<T> future) {
        try {
            // Waits at most ENGINE_WAIT, 2000 ms; a timeout, an interruption and a failed task all
            // come back as null.
            return future.get(ENGINE_WAIT, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.e(TAG, "No answer from the reader engine", e);
            return null;
        }
    }
}
