/*
 * Plain stand-in for the native reader engine (not a rebuild of it): a drawing surface over a
 * mutable Bitmap. RMBook.draw paints the current screen into it and tags it with that screen's
 * bookmark in m_pageTagID.
 */
package com.peldevo.dlreader.jni;

import android.graphics.Bitmap;

import java.io.IOException;

public class RMSurface {

    /**
     * The bookmark of the first character of the screen last drawn here; empty before a draw.
     */
    public String m_pageTagID = "";

    final Bitmap m_bitmap;

    /**
     * @param bitmap a mutable bitmap to draw into
     * @throws IOException if the bitmap is null or cannot be drawn into
     */
    public RMSurface(Bitmap bitmap) throws IOException {
        if (null == bitmap || !bitmap.isMutable()) {
            throw new IOException("A surface needs a mutable bitmap");
        }
        m_bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return m_bitmap;
    }
}
