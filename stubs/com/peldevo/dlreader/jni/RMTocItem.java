/*
 * Plain stand-in for the native reader engine (not a rebuild of it): one entry of a book's table
 * of contents, with its title, its bookmark string and its nesting level (0 at the top).
 */
package com.peldevo.dlreader.jni;

public class RMTocItem {

    private final String m_title;
    private final String m_location;
    private final int m_level;

    RMTocItem(String title, String location, int level) {
        m_title = title;
        m_location = location;
        m_level = level;
    }

    public String getTitle() {
        return m_title;
    }

    /**
     * @return the bookmark string of the place the entry points to
     */
    public String getLocation() {
        return m_location;
    }

    public int getLevel() {
        return m_level;
    }
}
