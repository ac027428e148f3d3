/*
 * Checks how DLReaderApplication turns engine error strings into user messages and picks the most
 * severe of several. A token of a category letter and underscore maps to the string resource named
 * by the rest, unknown keys fall back to general_error, and an empty string gives null. The first
 * key's message serves as the format for the tokens after it, and any stream error overrides
 * everything. getMostSevereError ranks by the leading letter: F over E over W over M.
 */
package com.peldevo.dlreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import au.com.solretro.dlreader.AppTest;
import au.com.solretro.dlreader.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Engine error strings become the app's messages: lookup by key, fallback, arguments, severity. */
public class ErrorMessageTest extends AppTest {

    private final DLReaderApplication app = (DLReaderApplication) RuntimeEnvironment.getApplication();

    @Test
    public void formatErrorMessageLooksUpKeysAndFillsArguments() {
        // The category prefix is dropped, so E_BOOK_DAMAGED reads R.string.BOOK_DAMAGED.
        assertEquals(app.getString(R.string.BOOK_DAMAGED), app.formatErrorMessage("E_BOOK_DAMAGED"));
        String general = app.getString(R.string.general_error);
        assertEquals(general, app.formatErrorMessage("E_NO_SUCH_KEY"));
        // A string of spaces is not empty, so it falls back to the general message rather than
        // null.
        assertEquals(general, app.formatErrorMessage("   "));
        assertNull(app.formatErrorMessage(""));
        // Two spaces in a row leave an empty token between them.
        assertEquals(app.getString(R.string.BOOK_DAMAGED), app.formatErrorMessage("E_BOOK_DAMAGED  unknown"));

        // The first key's message is the format; later flagged keys become their messages, other
        // tokens stay as they are ("about_version" is the one string resource with an argument).
        assertEquals(app.getString(R.string.about_version, "4.2"), app.formatErrorMessage("W_about_version 4.2"));
        assertEquals(app.getString(R.string.about_version, app.getString(R.string.DEVICE_NOT_ACTIVATED)),
                app.formatErrorMessage("E_about_version E_DEVICE_NOT_ACTIVATED"));
        // X is not a flagged category, so the token is passed through literally as the argument.
        assertEquals(app.getString(R.string.about_version, "X_DEVICE_NOT_ACTIVATED"),
                app.formatErrorMessage("E_about_version X_DEVICE_NOT_ACTIVATED"));

        // Any stream error is shown as the one STREAM_ERROR message, whatever else came with it.
        String stream = app.formatErrorMessage("E_STREAM_ERROR");
        assertEquals(stream, app.formatErrorMessage("E_BOOK_DAMAGED E_NET_STREAM_ERROR http://host/book"));
        // Even without a category prefix, a STREAM_ERROR token selects the stream message.
        assertEquals(stream, app.formatErrorMessage("W_about_version STREAM_ERROR"));
    }

    @Test
    public void mostSevereErrorGoesByCategory() {
        assertEquals("F_FATAL", app.getMostSevereError(Arrays.asList("M_NOTE", "F_FATAL", "E_ERROR", "W_WARN")));
        assertEquals("E_ERROR", app.getMostSevereError(Arrays.asList("W_WARN", "E_ERROR", "M_NOTE")));
        assertEquals("W_WARN", app.getMostSevereError(Arrays.asList("W_WARN", "M_NOTE")));
        // X_ODD has no known category and "E_" is passed over, leaving M_NOTE.
        assertEquals("M_NOTE", app.getMostSevereError(Arrays.asList("X_ODD", "E_", "M_NOTE")));
        // Neither an unknown category nor a bare letter without an underscore counts, so the
        // result is null.
        assertNull(app.getMostSevereError(Arrays.asList("X_ODD", "F")));
    }
}
