/*
 * Plain stand-in for the native reader engine (not a rebuild of it): reads an EPUB file into an
 * RMBook. The package file named by META-INF/container.xml gives the metadata, the spine (the
 * text of each spine item's XHTML becomes one section) and the table of contents (from the NCX,
 * else the nav document). A book with a rights file is protected: its metadata is read, but the
 * stand-in holds no licence key, so it reports an error instead of the text.
 */
package com.peldevo.dlreader.jni;

import android.net.Uri;
import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class EpubParser {

    private static final String METADATA = " title creator publisher language description identifier ";
    private static final String BLOCKS = " p div h1 h2 h3 h4 h5 h6 li tr br hr blockquote section article"
            + " header footer aside nav pre dt dd ul ol table figure figcaption ";

    /**
     * Named XHTML entities that are common in books; relaxed parsing drops other unknown ones.
     */
    private static final String ENTITIES[] = {
        "nbsp", "\u00a0", "shy", "", "mdash", "\u2014", "ndash", "\u2013", "hellip", "\u2026",
        "lsquo", "\u2018", "rsquo", "\u2019", "ldquo", "\u201c", "rdquo", "\u201d", "copy", "\u00a9"
    };

    private final RMBook m_book;
    private final ZipFile m_zip;

    /**
     * Spine item paths to section indexes, and "path#id" to character offsets.
     */
    private final HashMap<String, Integer> m_sections = new HashMap<String, Integer>();
    private final HashMap<String, Integer> m_anchors = new HashMap<String, Integer>();

    private EpubParser(RMBook book, ZipFile zip) {
        m_book = book;
        m_zip = zip;
    }

    static void parse(RMBook book, File file) throws IOException, XmlPullParserException {
        ZipFile zip = new ZipFile(file);
        try {
            new EpubParser(book, zip).read();
        } finally {
            zip.close();
        }
    }

    private void read() throws IOException, XmlPullParserException {
        String opfPath = null;
        XmlPullParser parser = open("META-INF/container.xml");
        for (int event = parser.getEventType(); null == opfPath && event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "rootfile".equals(parser.getName())) {
                opfPath = attribute(parser, "full-path");
            }
        }
        if (TextUtils.isEmpty(opfPath)) {
            throw new IOException("No package file named");
        }

        HashMap<String, String> paths = new HashMap<String, String>();
        ArrayList<String> spine = new ArrayList<String>();
        String navPath = null;
        String tocId = null;
        boolean inMetadata = false;
        parser = open(opfPath);
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            if (event == XmlPullParser.END_TAG && "metadata".equals(name)) {
                inMetadata = false;
            } else if (event != XmlPullParser.START_TAG) {
                continue;
            } else if ("metadata".equals(name)) {
                inMetadata = true;
            } else if (inMetadata && METADATA.contains(" " + name + " ")) {
                String value = readText(parser);
                if (!m_book.m_metadata.containsKey(name) && value.length() > 0) {
                    m_book.m_metadata.put(name, value);
                }
            } else if ("item".equals(name)) {
                String path = resolve(opfPath, attribute(parser, "href"));
                paths.put(attribute(parser, "id"), path);
                String properties = attribute(parser, "properties");
                if (null != properties && (" " + properties + " ").contains(" nav ")) {
                    navPath = path;
                }
            } else if ("spine".equals(name)) {
                tocId = attribute(parser, "toc");
                String progression = attribute(parser, "page-progression-direction");
                if (null != progression) {
                    m_book.m_progression = progression;
                }
            } else if ("itemref".equals(name)) {
                spine.add(attribute(parser, "idref"));
            }
        }

        if (null != m_zip.getEntry("META-INF/rights.xml")) {
            readRights();
            return;
        }

        for (String id : spine) {
            String path = paths.get(id);
            if (null == path) {
                throw new IOException("Spine item without a manifest entry: " + id);
            }
            m_sections.put(path, m_book.m_sections.size());
            m_book.m_sections.add(readSection(path));
        }
        if (m_book.m_sections.isEmpty()) {
            throw new IOException("Empty spine");
        }

        String ncxPath = null == tocId ? null : paths.get(tocId);
        if (null != ncxPath && null != m_zip.getEntry(ncxPath)) {
            readNcx(ncxPath);
        } else if (null != navPath) {
            readNav(navPath);
        }
    }

    /**
     * Notes the licence of a protected book and the error that keeps it closed: the licence's
     * user is not activated here, or (when it is) the stand-in still has no key for the book.
     */
    private void readRights() throws IOException, XmlPullParserException {
        HashMap<String, String> values = new HashMap<String, String>();
        XmlPullParser parser = open("META-INF/rights.xml");
        // The first text of each element name, e.g. user and operatorURL.
        String element = "";
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                element = parser.getName();
            } else if (event == XmlPullParser.TEXT && !values.containsKey(element) && parser.getText().trim().length() > 0) {
                values.put(element, parser.getText().trim());
            }
        }
        String user = values.containsKey("user") ? values.get("user") : "";
        String operator = values.containsKey("operatorURL") ? values.get("operatorURL") : "";
        m_book.m_licenses.add(new RMLicenseMetadata(values.containsKey("distributor") ? values.get("distributor") : operator,
                values.containsKey("resource") ? values.get("resource") : "", user));
        boolean activated = false;
        for (RMActivationRecord record : new RMDRMProcessorClient().getListOfActivations()) {
            activated |= record.getUserID().equals(user);
        }
        m_book.m_stateErrors.add(activated || user.length() == 0 ? "E_BOOK_LICENSE_NOT_AVAILABLE"
                : "E_ADEPT_CORE_USER_NOT_ACTIVATED " + user + " " + operator);
    }

    /**
     * @return the plain text of an XHTML document's body; ids met on the way are noted as anchors
     */
    private String readSection(String path) throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        boolean inBody = false;
        int skip = 0;
        XmlPullParser parser = open(path);
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG || event == XmlPullParser.END_TAG) {
                boolean start = event == XmlPullParser.START_TAG;
                String name = parser.getName().toLowerCase(Locale.US);
                inBody |= "body".equals(name);
                if ("script".equals(name) || "style".equals(name)) {
                    skip += start ? 1 : -1;
                }
                if (BLOCKS.contains(" " + name + " ")) {
                    RMBook.appendText(text, "\n");
                }
                String id = start ? attribute(parser, "id") : null;
                if (null != id) {
                    m_anchors.put(path + "#" + id, text.length());
                }
            } else if (event == XmlPullParser.TEXT && inBody && 0 == skip) {
                RMBook.appendText(text, parser.getText());
            }
        }
        return text.toString().trim();
    }

    private void readNcx(String path) throws IOException, XmlPullParserException {
        int level = -1;
        String label = "";
        XmlPullParser parser = open(path);
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            if (event == XmlPullParser.END_TAG && "navPoint".equals(name)) {
                level--;
            } else if (event != XmlPullParser.START_TAG) {
                continue;
            } else if ("navPoint".equals(name)) {
                level++;
                label = "";
            } else if ("text".equals(name) && level >= 0) {
                label = readText(parser);
            } else if ("content".equals(name) && level >= 0) {
                addTocItem(label, path, attribute(parser, "src"), level);
            }
        }
    }

    private void readNav(String path) throws IOException, XmlPullParserException {
        int navDepth = 0;
        int level = -1;
        XmlPullParser parser = open(path);
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG && 0 == navDepth && "nav".equals(name)
                    && String.valueOf(attribute(parser, "type")).contains("toc")) {
                navDepth = parser.getDepth();
            } else if (0 == navDepth) {
                continue;
            } else if (event == XmlPullParser.START_TAG && "ol".equals(name)) {
                level++;
            } else if (event == XmlPullParser.START_TAG && "a".equals(name)) {
                String href = attribute(parser, "href");
                addTocItem(readText(parser), path, href, Math.max(0, level));
            } else if (event == XmlPullParser.END_TAG && "ol".equals(name)) {
                level--;
            } else if (event == XmlPullParser.END_TAG && "nav".equals(name) && parser.getDepth() == navDepth) {
                return;
            }
        }
    }

    /**
     * Adds a TOC entry for a link that points into the spine; other links are left out.
     */
    private void addTocItem(String title, String base, String href, int level) {
        if (null == href) {
            return;
        }
        int hash = href.indexOf('#');
        String path = resolve(base, hash < 0 ? href : href.substring(0, hash));
        Integer section = m_sections.get(path);
        if (null != section) {
            Integer offset = hash < 0 ? null : m_anchors.get(path + href.substring(hash));
            int length = m_book.m_sections.get(section).length();
            int place = null == offset ? 0 : Math.min(offset, length);
            m_book.m_toc.add(new RMTocItem(title, new RMLocation(section, place).getBookmark(), level));
        }
    }

    private XmlPullParser open(String path) throws IOException, XmlPullParserException {
        ZipEntry entry = m_zip.getEntry(path);
        if (null == entry) {
            throw new IOException("Missing from the book: " + path);
        }
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        try {
            // XHTML may use named entities that XML does not define.
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
            parser.setInput(m_zip.getInputStream(entry), null);
            for (int i = 0; i < ENTITIES.length; i += 2) {
                parser.defineEntityReplacementText(ENTITIES[i], ENTITIES[i + 1]);
            }
        } catch (XmlPullParserException e) {
            RMLog.d("EpubParser", "Strict XML parsing: " + e);
            parser.setInput(m_zip.getInputStream(entry), null);
        }
        return parser;
    }

    /**
     * @return the value of the attribute with this local name, in any namespace, or null
     */
    private static String attribute(XmlPullParser parser, String name) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (name.equals(parser.getAttributeName(i))) {
                return parser.getAttributeValue(i);
            }
        }
        return null;
    }

    /**
     * Reads to the end of the current element.
     *
     * @return the element's text, white space runs made single spaces
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        int depth = parser.getDepth();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT
                && !(event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        return text.toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * @return the zip path of a URL-encoded href relative to the file at base
     */
    private static String resolve(String base, String href) {
        ArrayList<String> parts = new ArrayList<String>();
        for (String part : (base.substring(0, base.lastIndexOf('/') + 1) + Uri.decode(href)).split("/")) {
            if ("..".equals(part)) {
                if (!parts.isEmpty()) {
                    parts.remove(parts.size() - 1);
                }
            } else if (part.length() > 0 && !".".equals(part)) {
                parts.add(part);
            }
        }
        return TextUtils.join("/", parts);
    }
}
