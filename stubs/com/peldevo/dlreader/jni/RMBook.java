/*
 * Plain stand-in for the native reader engine (not a rebuild of it): a book. It loads the EPUB and
 * PDF files it can read (EpubParser, PdfParser) into plain-text sections (an EPUB spine item or a
 * PDF page each), metadata and a table of contents, and reports an error string for what it
 * cannot open. Its renderer lays a section's text out in fixed-width cells and draws one screen
 * of it with android.graphics; locations are bookmark strings "#section:offset" (see RMLocation).
 */
package com.peldevo.dlreader.jni;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RMBook {

    /**
     * The MIME types of the files the reader handles; toString() gives the type string.
     */
    public enum RMMimeTypes {
        EPUB("application/epub+zip"), PDF("application/pdf"), ACSM("application/vnd.adobe.adept+xml"),
        ACSMNOXML("application/vnd.adobe.adept");

        private final String m_type;

        RMMimeTypes(String type) {
            m_type = type;
        }

        @Override
        public String toString() {
            return m_type;
        }
    }

    private static final String TAG = "RMBook";

    /**
     * The state error of a book that waits for its password.
     */
    private static final String PASSWORD_REQUIRED = "W_BOOK_PASSWORD_REQUIRED";

    private final String m_fileUrl;
    private final float m_dpi;

    /**
     * Errors of the document's state (it cannot be opened as it is) and of reading it.
     */
    protected final ArrayList<String> m_stateErrors = new ArrayList<String>();
    protected final ArrayList<String> m_processErrors = new ArrayList<String>();

    /**
     * Metadata by name: title, creator, publisher, language, description, identifier.
     */
    protected final HashMap<String, String> m_metadata = new HashMap<String, String>();
    protected final ArrayList<RMTocItem> m_toc = new ArrayList<RMTocItem>();

    /**
     * The spine's page progression direction: "ltr", "rtl" or "default".
     */
    protected String m_progression = "default";

    final ArrayList<String> m_sections = new ArrayList<String>();
    final ArrayList<RMLicenseMetadata> m_licenses = new ArrayList<RMLicenseMetadata>();
    RectF m_naturalSize = null;

    private boolean m_loaded = false;
    private PdfParser m_lockedPdf = null;

    // Renderer state: the screen is page m_page of section m_section, which starts at
    // character m_anchor; the layout below is for m_width x m_height at m_fontSize.
    private boolean m_pageNumbers = true;
    private float m_fontSize = 16;
    private int m_width = 0;
    private int m_height = 0;
    private int m_section = 0;
    private int m_page = 0;
    private int m_anchor = 0;
    private float m_margin, m_charWidth, m_lineHeight;
    private int m_columns, m_rows;
    private final HashMap<Integer, int[]> m_lines = new HashMap<Integer, int[]>();
    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * @param fileUrl absolute path of the book file
     * @param dpi dots per inch of the screen the book is shown on
     */
    public RMBook(String fileUrl, float dpi) {
        m_fileUrl = fileUrl;
        m_dpi = dpi > 0 ? dpi : 160;
        m_paint.setTypeface(Typeface.MONOSPACE);
    }

    public String getFileUrl() {
        return m_fileUrl;
    }

    /**
     * @return the MIME type by the file's extension, or null for a type the engine cannot read
     */
    protected String getMimeType() {
        String name = m_fileUrl.toLowerCase();
        if (name.endsWith(".epub")) {
            return RMMimeTypes.EPUB.toString();
        }
        return name.endsWith(".pdf") ? RMMimeTypes.PDF.toString() : null;
    }

    /**
     * Reads the book. Afterwards isLoaded() tells whether it opened; if not, the error lists say
     * why, and isLocked() whether it waits for a password.
     */
    public void load() {
        close();
        File file = new File(m_fileUrl);
        String type = getMimeType();
        try {
            if (!file.isFile()) {
                m_stateErrors.add("E_BOOK_FILE_NOT_FOUND");
            } else if (RMMimeTypes.EPUB.toString().equals(type)) {
                EpubParser.parse(this, file);
            } else if (RMMimeTypes.PDF.toString().equals(type)) {
                PdfParser pdf = new PdfParser(file);
                if (!pdf.canDecrypt()) {
                    m_stateErrors.add("E_PDF_ENCRYPTION_NOT_SUPPORTED");
                } else if (pdf.authenticate("")) {
                    pdf.read(this);
                } else {
                    m_lockedPdf = pdf;
                    m_stateErrors.add(PASSWORD_REQUIRED);
                }
            } else {
                m_stateErrors.add("E_BOOK_FORMAT_NOT_SUPPORTED");
            }
        } catch (Exception e) {
            RMLog.w(TAG, "Cannot read " + m_fileUrl + ": " + e);
            m_sections.clear();
            m_processErrors.add("E_BOOK_DAMAGED");
        }
        m_loaded = m_stateErrors.isEmpty() && m_processErrors.isEmpty() && !m_sections.isEmpty();
    }

    public boolean isLoaded() {
        return m_loaded;
    }

    /**
     * @return whether the book is a PDF that waits for its password
     */
    protected boolean isLocked() {
        return null != m_lockedPdf;
    }

    /**
     * Tries the password of a locked book and reads the book when it fits.
     *
     * @return whether the password opened the book
     */
    protected boolean unlockWithPassword(String password) {
        if (null == m_lockedPdf || null == password || !m_lockedPdf.authenticate(password)) {
            return false;
        }
        try {
            m_lockedPdf.read(this);
        } catch (Exception e) {
            m_sections.clear();
            m_processErrors.add("E_BOOK_DAMAGED");
        }
        m_lockedPdf = null;
        m_stateErrors.remove(PASSWORD_REQUIRED);
        m_loaded = m_stateErrors.isEmpty() && m_processErrors.isEmpty() && !m_sections.isEmpty();
        return true;
    }

    /**
     * Drops what was read; the file name is kept, so the book can be loaded again.
     */
    public void close() {
        m_loaded = false;
        m_lockedPdf = null;
        m_stateErrors.clear();
        m_processErrors.clear();
        m_metadata.clear();
        m_toc.clear();
        m_sections.clear();
        m_licenses.clear();
        m_lines.clear();
        m_progression = "default";
        m_naturalSize = null;
        m_section = m_page = m_anchor = 0;
    }

    /**
     * @return the licences named by a protected book's rights file; none for other books
     */
    public RMLicenseMetadata[] getMetadataForLicenses() {
        return m_licenses.toArray(new RMLicenseMetadata[m_licenses.size()]);
    }

    /**
     * @return a location of this book, or null if the string is no bookmark of it
     */
    public RMLocation getLocationFromBookmark(String bookmark) {
        RMLocation location = RMLocation.parse(bookmark);
        // A locked book's text is not read yet, so its well-formed bookmarks cannot be checked
        // and count as valid.
        if (null == location || isLocked()) {
            return location;
        }
        if (location.m_section >= m_sections.size()
                || location.m_offset > m_sections.get(location.m_section).length()) {
            return null;
        }
        return location;
    }

    /**
     * @return the range's boxes on the current screen and its text
     * @throws IllegalArgumentException if a location is null
     */
    public RMRangeInfo getRangeInfo(RMLocation start, RMLocation end) {
        if (null == start || null == end) {
            throw new IllegalArgumentException("A range needs two locations");
        }
        if (start.compare(end) > 0) {
            RMLocation swap = start;
            start = end;
            end = swap;
        }
        layout();
        ArrayList<RectF> boxes = new ArrayList<RectF>();
        int lines[] = getLines(m_section);
        for (int row = 0; row < m_rows && (m_page * m_rows + row) * 2 < lines.length; row++) {
            int lineStart = lines[(m_page * m_rows + row) * 2];
            int lineEnd = lines[(m_page * m_rows + row) * 2 + 1];
            int from = start.compare(new RMLocation(m_section, lineStart)) <= 0 ? lineStart
                    : (start.m_section == m_section ? start.m_offset : lineEnd);
            int to = end.compare(new RMLocation(m_section, lineEnd)) >= 0 ? lineEnd
                    : (end.m_section == m_section ? end.m_offset : lineStart);
            if (from < to) {
                float top = m_margin + row * m_lineHeight;
                boxes.add(new RectF(m_margin + (from - lineStart) * m_charWidth, top,
                        m_margin + (to - lineStart) * m_charWidth, top + m_lineHeight));
            }
        }
        StringBuilder text = new StringBuilder();
        for (int section = start.m_section; section <= end.m_section && section < m_sections.size(); section++) {
            String sectionText = m_sections.get(section);
            int from = section == start.m_section ? Math.min(start.m_offset, sectionText.length()) : 0;
            int to = section == end.m_section ? Math.min(end.m_offset, sectionText.length()) : sectionText.length();
            if (section > start.m_section) {
                text.append('\n');
            }
            text.append(sectionText, from, Math.max(from, to));
        }
        return new RMRangeInfo(boxes, text.toString());
    }

    /**
     * Readies the renderer.
     *
     * @return whether there is a loaded book to draw
     */
    public boolean createRenderer() {
        return m_loaded;
    }

    /**
     * @return the page size in pixels: a PDF's first media box, else the screen size
     */
    public RectF getNaturalSize() {
        if (null != m_naturalSize) {
            return new RectF(0, 0, m_naturalSize.width() * m_dpi / 72, m_naturalSize.height() * m_dpi / 72);
        }
        layout();
        return new RectF(0, 0, m_width, m_height);
    }

    /**
     * Turns the "page / pages" line at the foot of drawn screens on or off.
     */
    public void setPageNumberDisplay(boolean display) {
        m_pageNumbers = display;
    }

    /**
     * Sets the text size, in the units of the app's text_sizes list (scaled pixels); the current
     * place is kept.
     */
    public void setFontSize(float size) {
        if (size > 0 && size != m_fontSize) {
            m_fontSize = size;
            m_lines.clear();
        }
    }

    /**
     * Draws the current screen into the surface's bitmap, at the bitmap's size, and tags the
     * surface with the screen's bookmark.
     */
    public void draw(RMSurface surface) {
        Bitmap bitmap = surface.m_bitmap;
        if (bitmap.getWidth() != m_width || bitmap.getHeight() != m_height) {
            m_width = bitmap.getWidth();
            m_height = bitmap.getHeight();
            m_lines.clear();
        }
        layout();
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        m_paint.setColor(Color.BLACK);
        m_paint.setTextAlign(Paint.Align.LEFT);
        if (m_loaded) {
            String text = m_sections.get(m_section);
            int lines[] = getLines(m_section);
            float baseline = m_margin + m_lineHeight * 0.75f;
            for (int row = 0; row < m_rows && (m_page * m_rows + row) * 2 < lines.length; row++) {
                int line = (m_page * m_rows + row) * 2;
                canvas.drawText(text, lines[line], lines[line + 1], m_margin, baseline + row * m_lineHeight, m_paint);
            }
            if (m_pageNumbers) {
                int pages = 0;
                int current = 0;
                for (int section = 0; section < m_sections.size(); section++) {
                    if (section == m_section) {
                        current = pages + m_page + 1;
                    }
                    pages += getPageCount(section);
                }
                m_paint.setColor(Color.GRAY);
                m_paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(current + " / " + pages, m_width / 2f, m_height - m_margin / 2, m_paint);
            }
        }
        surface.m_pageTagID = getCurrentBookmark();
    }

    /**
     * @return the number of the current screen, counted from 1 through the book
     */
    public int getPageNumber() {
        layout();
        int pages = 0;
        for (int section = 0; section < m_section; section++) {
            pages += getPageCount(section);
        }
        return pages + m_page + 1;
    }

    /**
     * @return the bookmark of the first character of the current screen
     */
    public String getCurrentBookmark() {
        return new RMLocation(m_section, m_anchor).getBookmark();
    }

    /**
     * @return the bookmark just after the last character of the current screen
     */
    public String getScreenEndBookmark() {
        layout();
        int lines[] = getLines(m_section);
        int last = Math.min((m_page + 1) * m_rows, lines.length / 2) - 1;
        return new RMLocation(m_section, last < 0 ? 0 : lines[last * 2 + 1]).getBookmark();
    }

    /**
     * Shows the screen that holds the location.
     *
     * @return false if the string is no bookmark of this book
     */
    public boolean gotoBookmark(String bookmark) {
        RMLocation location = getLocationFromBookmark(bookmark);
        if (null == location) {
            return false;
        }
        m_section = location.m_section;
        m_anchor = location.m_offset;
        m_page = -1;
        layout();
        return true;
    }

    /**
     * @return false at the end of the book
     */
    public boolean nextScreen() {
        layout();
        if (m_page + 1 < getPageCount(m_section)) {
            showPage(m_section, m_page + 1);
        } else if (m_section + 1 < m_sections.size()) {
            showPage(m_section + 1, 0);
        } else {
            return false;
        }
        return true;
    }

    /**
     * @return false at the start of the book
     */
    public boolean previousScreen() {
        layout();
        if (m_page > 0) {
            showPage(m_section, m_page - 1);
        } else if (m_section > 0) {
            showPage(m_section - 1, getPageCount(m_section - 1) - 1);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Finds the caret place nearest to a point of the screen last drawn (before or after the
     * character under it).
     *
     * @return the bookmark of that place
     */
    public String getBookmarkAtPoint(float x, float y) {
        layout();
        int lines[] = getLines(m_section);
        int first = m_page * m_rows;
        int count = Math.min(m_rows, lines.length / 2 - first);
        int row = Math.max(0, Math.min(count - 1, (int) ((y - m_margin) / m_lineHeight)));
        int lineStart = lines[(first + row) * 2];
        int lineEnd = lines[(first + row) * 2 + 1];
        int column = Math.round((x - m_margin) / m_charWidth);
        return new RMLocation(m_section, Math.max(lineStart, Math.min(lineEnd, lineStart + column))).getBookmark();
    }

    /**
     * Appends text to a section: '\n' ends a line (once), other white space becomes a single
     * space, control characters are dropped; nothing leads a line with a space.
     */
    static void appendText(StringBuilder out, CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int length = out.length();
            char last = 0 == length ? '\n' : out.charAt(length - 1);
            if ('\n' == c) {
                if (' ' == last) {
                    out.setLength(--length);
                    last = 0 == length ? '\n' : out.charAt(length - 1);
                }
                if ('\n' != last) {
                    out.append('\n');
                }
            } else if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
                if (' ' != last && '\n' != last) {
                    out.append(' ');
                }
            } else if (!Character.isISOControl(c)) {
                out.append(c);
            }
        }
    }

    private void showPage(int section, int page) {
        m_section = section;
        m_page = page;
        int lines[] = getLines(section);
        m_anchor = lines[Math.min(page * m_rows, lines.length / 2 - 1) * 2];
    }

    private int getPageCount(int section) {
        return (getLines(section).length / 2 + m_rows - 1) / m_rows;
    }

    /**
     * Computes the cell grid for the current size and text size, and the page that holds the
     * anchor (m_page < 0 asks for it).
     */
    private void layout() {
        if (0 == m_width || 0 == m_height) {
            DisplayMetrics dm = RMSDK_JNI.getDisplayMetrics();
            m_width = null != dm && dm.widthPixels > 0 ? dm.widthPixels : 600;
            m_height = null != dm && dm.heightPixels > 0 ? dm.heightPixels : 800;
            m_lines.clear();
        }
        if (m_lines.isEmpty()) {
            float textSize = m_fontSize * m_dpi / 160;
            m_paint.setTextSize(textSize);
            m_charWidth = m_paint.measureText("MMMMMMMMMM") / 10;
            if (m_charWidth < textSize * 0.3f) {
                m_charWidth = textSize * 0.6f;
            }
            m_lineHeight = textSize * 1.4f;
            m_margin = textSize;
            m_columns = Math.max(1, (int) ((m_width - 2 * m_margin) / m_charWidth));
            // The last line's height is kept free for the page numbers.
            m_rows = Math.max(1, (int) ((m_height - 2 * m_margin) / m_lineHeight) - 1);
            m_page = -1;
        }
        if (m_page < 0) {
            int lines[] = getLines(m_section);
            int line = 0;
            while ((line + 1) * 2 < lines.length && lines[(line + 1) * 2] <= m_anchor) {
                line++;
            }
            showPage(m_section, line / m_rows);
        }
    }

    /**
     * @return the section's lines as start and end offsets, word-wrapped to the column count
     */
    private int[] getLines(int section) {
        int lines[] = m_lines.get(section);
        if (null == lines) {
            String text = section < m_sections.size() ? m_sections.get(section) : "";
            List<Integer> list = new ArrayList<Integer>();
            int length = text.length();
            for (int paragraph = 0; paragraph <= length; ) {
                int paragraphEnd = text.indexOf('\n', paragraph);
                if (paragraphEnd < 0) {
                    paragraphEnd = length;
                }
                int start = paragraph;
                do {
                    int end = Math.min(start + m_columns, paragraphEnd);
                    if (end < paragraphEnd) {
                        int space = text.lastIndexOf(' ', end);
                        if (space > start) {
                            end = space;
                        }
                    }
                    list.add(start);
                    list.add(end);
                    start = end;
                    while (start < paragraphEnd && text.charAt(start) == ' ') {
                        start++;
                    }
                } while (start < paragraphEnd);
                paragraph = paragraphEnd + 1;
            }
            lines = new int[list.size()];
            for (int i = 0; i < lines.length; i++) {
                lines[i] = list.get(i);
            }
            m_lines.put(section, lines);
        }
        return lines;
    }
}
