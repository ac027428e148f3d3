/*
 * Plain stand-in for the native reader engine (not a rebuild of it): the boxes of a text range on
 * the screen last laid out (one per line piece, in surface pixels) and the range's text.
 */
package com.peldevo.dlreader.jni;

import android.graphics.RectF;

import java.util.List;

public class RMRangeInfo {

    private final List<RectF> m_boxes;
    private final String m_text;

    RMRangeInfo(List<RectF> boxes, String text) {
        m_boxes = boxes;
        m_text = text;
    }

    /**
     * @return the number of boxes of the range on the current screen
     */
    public int getBoxCount() {
        return m_boxes.size();
    }

    /**
     * @param index box index, 0 to getBoxCount() - 1
     * @param checkForClumping accepted for callers; the stand-in's line boxes never overlap, so
     *            there is nothing to clump
     * @return a copy of the box
     */
    public RectF getBox(int index, boolean checkForClumping) {
        return new RectF(m_boxes.get(index));
    }

    /**
     * @return the whole text of the range, also the part off the current screen
     */
    public String getText() {
        return m_text;
    }

    /**
     * Frees the range. The stand-in holds nothing to free.
     */
    public void release() {
    }
}
