/*
 * Plain stand-in for the native reader engine (not a rebuild of it): a place in a book, a
 * character offset within a section (an EPUB spine item or a PDF page). Its bookmark string is
 * "#section:offset", e.g. "#2:140".
 */
package com.peldevo.dlreader.jni;

public class RMLocation {

    final int m_section;
    final int m_offset;

    RMLocation(int section, int offset) {
        m_section = section;
        m_offset = offset;
    }

    /**
     * @return the bookmark string of this location
     */
    String getBookmark() {
        return "#" + m_section + ":" + m_offset;
    }

    /**
     * Parses a bookmark string.
     *
     * @return the location, or null if the string is not a bookmark
     */
    static RMLocation parse(String bookmark) {
        if (null != bookmark && bookmark.matches("#\\d{1,9}:\\d{1,9}")) {
            int colon = bookmark.indexOf(':');
            return new RMLocation(Integer.parseInt(bookmark.substring(1, colon)),
                    Integer.parseInt(bookmark.substring(colon + 1)));
        }
        return null;
    }

    /**
     * Compares book order.
     *
     * @return a negative number, zero or a positive number as this location comes before, at or
     *         after the other one
     */
    public int compare(RMLocation other) {
        if (m_section != other.m_section) {
            return m_section < other.m_section ? -1 : 1;
        }
        return m_offset < other.m_offset ? -1 : (m_offset == other.m_offset ? 0 : 1);
    }

    /**
     * Frees the location. The stand-in holds nothing to free.
     */
    public void release() {
    }
}
