/*
 * Extends the engine's book with loading that reports back to the hosting screen, password
 * unlocking, cached metadata and a tree-shaped table of contents. load and setPassword make engine
 * calls and then call MainActivity's callbacks directly, so they belong on the RMSDK thread;
 * unlock hands setPassword to the RMSDK queue for UI callers. getMetadata must run after loading,
 * since the getters only return what it copied.
 */
package au.com.solretro.dlreader;

import android.app.Activity;
import android.text.TextUtils;

import com.peldevo.dlreader.DLReaderApplication;
import com.peldevo.dlreader.jni.RMBook;
import com.peldevo.dlreader.jni.RMTocItem;

import java.util.Collection;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.TreeBuilder;

/**
 * The app's book: the engine's RMBook plus what the library and the reading screen read from it.
 * Engine calls belong on the RMSDK thread; unlock() is the one member made for the UI thread.
 */
public class JBRMBook extends RMBook {

    /**
     * The activity that loads the book, told when loading has finished or needs a password.
     */
    private Activity m_activity = null;

    /**
     * Copied from the engine's metadata by getMetadata; null until it runs.
     */
    private String m_title;
    private String m_creator;
    private String m_publisher;
    private String m_format;
    private String m_language;
    private String m_description;
    private String m_identifier;

    /**
     * False until initializePageProgressionDirection reads the loaded book's direction.
     */
    private boolean m_rightToLeft = false;

    public JBRMBook(String fileUrl, float dpi) {
        super(fileUrl, dpi);
    }

    /**
     * Loads the book and reports to the hosting MainActivity: askUserForPassword() when the book
     * waits for its password, else loadingFinished().
     */
    public void load(Activity activity) {
        // Stored before loading so setPassword can later report to the same activity.
        m_activity = activity;
        load();
        // Any other kind of activity gets no callback, though the book still loads.
        if (m_activity instanceof MainActivity) {
            if (isLocked()) {
                ((MainActivity) m_activity).askUserForPassword();
            } else {
                ((MainActivity) m_activity).loadingFinished();
            }
        }
    }

    /**
     * Tries the password of a locked book (on the RMSDK thread) and reports to the hosting
     * MainActivity: loadingFinished() when it opened the book, else presentIncorrectPassword().
     */
    public void setPassword(String password) {
        // Runs the engine unlock on the calling thread; its result picks between the two
        // callbacks.
        boolean unlocked = unlockWithPassword(password);
        if (m_activity instanceof MainActivity) {
            if (unlocked) {
                ((MainActivity) m_activity).loadingFinished();
            } else {
                ((MainActivity) m_activity).presentIncorrectPassword();
            }
        }
    }

    /**
     * setPassword() for the UI thread: the password is tried on the RMSDK thread.
     */
    public void unlock(final String password) {
        // The password is captured in the task; the outcome arrives through the activity
        // callbacks, not as a return value.
        DLReaderApplication.submitRMSDKOperation(new Runnable() {
            public void run() {
                setPassword(password);
            }
        });
    }

    /**
     * Reads the metadata for the getters. The title and author given fill in what the book lacks.
     */
    public void getMetadata(String title, String author) {
        m_title = m_metadata.get("title");
        m_creator = m_metadata.get("creator");
        m_publisher = m_metadata.get("publisher");
        // The format comes from the engine's MIME type rather than from the metadata map.
        m_format = getMimeType();
        m_language = m_metadata.get("language");
        m_description = m_metadata.get("description");
        m_identifier = m_metadata.get("identifier");
        // Falls back only when the book's own value is null or empty, e.g. a book without title
        // metadata takes the title passed in by the library.
        if (TextUtils.isEmpty(m_title)) {
            m_title = title;
        }
        if (TextUtils.isEmpty(m_creator)) {
            m_creator = author;
        }
    }

    public String getTitle() {
        return m_title;
    }

    public String getCreator() {
        return m_creator;
    }

    public String getPublisher() {
        return m_publisher;
    }

    /**
     * @return the MIME type of the book (see RMBook.RMMimeTypes)
     */
    public String getFormat() {
        return m_format;
    }

    public String getLanguage() {
        return m_language;
    }

    public String getDescription() {
        return m_description;
    }

    public String getIdentifier() {
        return m_identifier;
    }

    /**
     * @return engine error strings of the document's state, e.g. a missing file or a licence
     *         the device lacks; empty when there are none
     */
    public Collection<String> getStateErrorMessages() {
        return m_stateErrors;
    }

    /**
     * @return engine error strings met while reading the document; empty when there are none
     */
    public Collection<String> getProcessErrorMessages() {
        return m_processErrors;
    }

    /**
     * Takes the page progression direction of the loaded book for isPageProgressionRightToLeft().
     */
    public void initializePageProgressionDirection() {
        // Only the exact lowercase value rtl counts; any other value, null included, leaves the
        // book left to right.
        m_rightToLeft = "rtl".equals(m_progression);
    }

    /**
     * @return whether pages turn from right to left (as set by initializePageProgressionDirection)
     */
    public boolean isPageProgressionRightToLeft() {
        return m_rightToLeft;
    }

    /**
     * @return the table of contents as a tree; a level never jumps more than one below the last
     */
    public TreeBuilder<RMTocItem> getTableOfContents() {
        TreeBuilder<RMTocItem> tree = new TreeBuilder<RMTocItem>(new InMemoryTreeStateManager<RMTocItem>());
        // Starting at -1 caps the first item at level 0.
        int level = -1;
        for (RMTocItem item : m_toc) {
            // Each level is capped at one deeper than the one before, because the tree builder
            // adds nodes in order and each must have a parent; e.g. levels 0, 2, 3 become 0, 1, 2,
            // while a drop from 2 to 0 is kept as is.
            level = Math.min(item.getLevel(), level + 1);
            tree.sequentiallyAddNextNode(item, level);
        }
        return tree;
    }
}
