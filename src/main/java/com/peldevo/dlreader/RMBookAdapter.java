/*
 * Sends the comparison of two bookmark strings to the engine thread through submitRMSDKOperation
 * and blocks on the future. Both locations are therefore made, compared and released on that one
 * thread.
 */
package com.peldevo.dlreader;

import com.peldevo.dlreader.jni.RMBook;
import com.peldevo.dlreader.jni.RMLocation;

import java.util.concurrent.Callable;

/**
 * Compares bookmark strings through a book on the RMSDK thread, for callers on other threads
 * (TextRange). Calling it on the RMSDK thread itself would wait forever.
 */
public class RMBookAdapter {

    private final RMBook m_book;

    /**
     * @param book the open book the bookmarks belong to
     */
    public RMBookAdapter(RMBook book) {
        m_book = book;
    }

    /**
     * @return a negative number, zero or a positive number as the first location comes before,
     *         at or after the second one
     * @throws IllegalArgumentException if a string is no bookmark of the book
     */
    public int compareLocations(final String first, final String second) {
        try {
            // Any failure, including the IllegalArgumentException thrown inside call, reaches the
            // catch below wrapped by the future, and leaves as a new IllegalArgumentException with
            // the cause attached.
            return DLReaderApplication.submitRMSDKOperation(new Callable<Integer>() {
                public Integer call() {
                    RMLocation a = m_book.getLocationFromBookmark(first);
                    RMLocation b = m_book.getLocationFromBookmark(second);
                    if (null == a || null == b) {
                        throw new IllegalArgumentException("Not a bookmark of this book: " + first + ", " + second);
                    }
                    // The locations are released only after compare, since the result needs both.
                    int result = a.compare(b);
                    a.release();
                    b.release();
                    return result;
                }
            }).get();
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not compare " + first + " and " + second, e);
        }
    }
}
