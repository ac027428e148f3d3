/*
 * Checks two parts of text selection: how TextRange compares, intersects and unites ranges within
 * one loaded book, and how LongTouchDetector turns a long press and the touch events after it into
 * listener calls. The range test fetches an EPUB from store.baseUrl(), loads it as an RMBook and
 * passes an RMBookAdapter to every TextRange call, so the book must be loaded before any
 * comparison. The touch test records each listener call in order and checks the whole sequence at
 * the end.
 */
package com.peldevo.dlreader;

import static com.peldevo.dlreader.TextRange.SetComparison.Adjoined;
import static com.peldevo.dlreader.TextRange.SetComparison.Disjoint;
import static com.peldevo.dlreader.TextRange.SetComparison.Equivalent;
import static com.peldevo.dlreader.TextRange.SetComparison.Intersection;
import static com.peldevo.dlreader.TextRange.SetComparison.Subset;
import static com.peldevo.dlreader.TextRange.SetComparison.Superset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import au.com.solretro.dlreader.AppTest;

import com.peldevo.dlreader.jni.RMBook;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Text selection rules: how two ranges of a book relate, and long touches turning into drags. */
public class TextRangeTest extends AppTest {

    @Test
    public void rangesCompareIntersectAndUniteInBookOrder() throws Exception {
        // Files.copy throws if the target already exists, so this relies on the cache folder
        // holding no book.epub when the test starts.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "book.epub");
        try (InputStream in = new URL(store.baseUrl() + "files/5001.epub").openStream()) {
            Files.copy(in, file.toPath());
        }
        RMBook book = new RMBook(file.getPath(), 160);
        book.load();
        assertTrue(book.isLoaded());
        RMBookAdapter adapter = new RMBookAdapter(book);

        // Each row holds the first range, the second range and the expected relation of the first
        // to the second; ranges that share one end but differ in length are Subset or Superset,
        // and only identical ends give Equivalent.
        Object[][] cases = {
            { "10-20", "10-20", Equivalent }, { "10-20", "10-30", Subset }, { "10-30", "10-20", Superset },
            { "10-40", "20-30", Superset }, { "10-30", "20-30", Superset }, { "20-30", "10-40", Subset },
            { "20-40", "10-40", Subset }, { "10-30", "20-40", Intersection }, { "20-40", "10-30", Intersection },
            { "10-20", "20-30", Adjoined }, { "20-30", "10-20", Adjoined }, { "10-20", "30-40", Disjoint },
            { "30-40", "10-20", Disjoint },
        };
        for (Object[] c : cases) {
            TextRange a = range((String) c[0]);
            TextRange b = range((String) c[1]);
            assertEquals(c[0] + " vs " + c[1], c[2], TextRange.compareSets(adapter, a, b));
            // Ranges that only touch, as 10-20 and 20-30 do, or that stand apart are expected not
            // to intersect; every other relation must intersect.
            assertEquals(c[0] + " vs " + c[1], c[2] != Disjoint && c[2] != Adjoined, TextRange.intersects(adapter, a, b));
        }
        // The union of two ranges with a gap between them still runs from the earliest start to
        // the latest end, so 10-20 and 30-40 give 10-40 and take in the gap.
        assertEquals(range("10-40"), TextRange.union(adapter, range("10-20"), range("30-40")));
        // Overlapping ranges given later one first unite the same way, so the order of the
        // arguments does not change the union.
        assertEquals(range("10-40"), TextRange.union(adapter, range("20-40"), range("10-30")));
    }

    /** "10-20" is #0:10 to #0:20. */
    private static TextRange range(String spec) {
        String[] ends = spec.split("-");
        return new TextRange("#0:" + ends[0], "#0:" + ends[1]);
    }

    @Test
    public void longTouchBecomesDragPastTheToleranceAndCancelEndsIt() {
        final List<String> heard = new ArrayList<String>();
        // Each callback records its name and returns true, which is what ArrayList.add gives, so a
        // true from onTouchEvent here goes with an event that reached the listener.
        LongTouchDetector detector = new LongTouchDetector(RuntimeEnvironment.getApplication(),
                new LongTouchDetector.OnLongTouchListener() {
                    public boolean onLongTouchStarted(MotionEvent e) {
                        return heard.add("started");
                    }

                    public boolean onLongTouchCompleted(MotionEvent e) {
                        return heard.add("touched");
                    }

                    public boolean onLongDragMoved(MotionEvent e) {
                        return heard.add("moved");
                    }

                    public boolean onLongDragCompleted(MotionEvent e) {
                        return heard.add("dragged");
                    }
                });
        // Before any long press, moves and lifts are neither handled nor reported, as the recorded
        // list, which begins with "started", shows.
        assertFalse(detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 150, 150)));
        assertFalse(detector.onTouchEvent(event(MotionEvent.ACTION_UP, 150, 150)));

        detector.onLongPressTriggered(event(MotionEvent.ACTION_DOWN, 100, 100));
        assertFalse(detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 106, 108))); // 10 px: still a touch
        assertTrue(detector.onTouchEvent(event(MotionEvent.ACTION_UP, 106, 108)));

        detector.onLongPressTriggered(event(MotionEvent.ACTION_DOWN, 100, 100));
        // An 11 px move upward is past the tolerance; with the 10 px move above counting as a
        // touch, the tolerance lies above 10 px and at most 11 px, and the gesture becomes a drag.
        assertTrue(detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 89)));
        assertTrue(detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 100))); // a drag stays a drag
        // Lifting ends the drag with onLongDragCompleted rather than onLongTouchCompleted.
        assertTrue(detector.onTouchEvent(event(MotionEvent.ACTION_UP, 100, 100)));

        detector.onLongPressTriggered(event(MotionEvent.ACTION_DOWN, 100, 100));
        // Cancel ends the gesture without any listener call, and the moves and lifts after it are
        // ignored until the next long press, so the list ends with that last "started".
        assertFalse(detector.onTouchEvent(event(MotionEvent.ACTION_CANCEL, 100, 100)));
        assertFalse(detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 200, 200)));
        assertFalse(detector.onTouchEvent(event(MotionEvent.ACTION_UP, 200, 200)));
        assertEquals("[started, touched, started, moved, moved, dragged, started]", heard.toString());

        // Without a listener the gestures are still followed, and none is handled.
        LongTouchDetector alone = new LongTouchDetector(RuntimeEnvironment.getApplication(), null);
        // With no listener every call returns false, even for a 50 px drag that would otherwise be
        // reported as moved.
        assertFalse(alone.onLongPressTriggered(event(MotionEvent.ACTION_DOWN, 100, 100)));
        assertFalse(alone.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 50)));
        assertFalse(alone.onTouchEvent(event(MotionEvent.ACTION_UP, 100, 50)));
    }

    /**
     * Down time, event time and meta state are all 0, so only the action and the position differ
     * between the events in these tests.
     */
    private static MotionEvent event(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }
}
