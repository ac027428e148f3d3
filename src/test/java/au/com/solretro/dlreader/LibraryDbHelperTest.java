/*
 * Drives LibraryDbHelper directly. put fetches a file from the store into the digital editions
 * folder, and the helper adds it to the books table through addNewBookToDatabase or
 * scanForDocuments. rows then reads the table back through the content resolver, sorted by
 * file_name. The download tests first activate the device on the RMSDK queue and register a
 * listener that counts finished fulfilments. fulfilmentsAfterDownloads, and endDownloads after
 * each test, wait on the fulfilment queue before the count is read.
 */
package au.com.solretro.dlreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.net.Uri;

import au.com.solretro.dlreader.provider.DLReaderDataCommon;

import com.peldevo.dlreader.DLReaderApplication;
import com.peldevo.dlreader.DRMProcessorClient;
import com.peldevo.dlreader.DRMProcessorClientAdapter;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

/** The rules of LibraryDbHelper: ACSM parsing, the folder scan and download requests. */
public class LibraryDbHelperTest extends AppTest {

    private final LibraryDbHelper helper = JBDLReaderApplication.getApp().getLibraryHelper();
    private final File folder = new StorageUtil().getDigitalEditionsFolder();

    @Test
    public void acsmIsStoredPendingWithItsMetadataOnlyWithAFulfilmentToken() throws Exception {
        File acsm = put("5004.acsm");
        assertNull(helper.addNewBookToDatabase(acsm));
        // Values come back in this column order. fulfillment_status is 1 and the thumbnail URL is
        // built from the store's base URL.
        List<String[]> rows = rows("dc_title", "dc_creator", "dc_format", "dc_language", "dc_identifier",
                "thumbnail_url", "fulfillment_status", "file_name");
        assertEquals(1, rows.size());
        assertEquals("[The Night Garden, Edmund Hale, application/epub+zip, en, urn:isbn:9780000050047, "
                + store.baseUrl() + "covers/5004-large.png, 1, 5004.acsm]", Arrays.toString(rows.get(0)));

        File noToken = new File(folder, "other.acsm");
        String text = new String(Files.readAllBytes(acsm.toPath()), StandardCharsets.UTF_8);
        // This is the same ACSM with its fulfillmentToken elements renamed to loanToken. Adding it
        // leaves the table at one row.
        Files.write(noToken.toPath(), text.replace("fulfillmentToken", "loanToken").getBytes(StandardCharsets.UTF_8));
        helper.addNewBookToDatabase(noToken);
        assertEquals(1, rows("file_name").size());
    }

    @Test
    public void scanAddsNewFilesAndDropsRowsWhoseFileIsGone() throws Exception {
        put("5001.epub");
        File pdf = put("5002.pdf");
        scan();
        assertEquals("[[5001.epub, The Harbour Lights], [5002.pdf, A Short History of Tea]]", byFile());
        // The _id of 5001.epub, first by file name, is kept so the test can show below that a
        // later scan keeps an existing row instead of re-adding it.
        String epubId = rows("_id", "file_name").get(0)[0];

        // On the second scan, the deleted PDF's row is dropped and the new EPUB's row is added.
        pdf.delete();
        put("5003.epub");
        scan();
        assertEquals("[[5001.epub, The Harbour Lights], [5003.epub, Winter in the Valley]]", byFile());
        assertEquals(epubId, rows("_id", "file_name").get(0)[0]);
    }

    /** Download requests end before the next test, which may have an activated device. */
    @After
    public void endDownloads() throws Exception {
        // An empty task is queued on the fulfilment queue and awaited, serving as a barrier behind
        // the download requests queued before it.
        DLReaderApplication.submitFulfillmentOperation(() -> { }).get();
    }

    @Test
    public void aDownloadRequestedAgainBeforeItEndsIsIgnored() throws Exception {
        AtomicInteger fulfilments = activateAndCountFulfilments();
        // Downloads wait while the engine is busy: hold it until both requests are made.
        CountDownLatch hold = new CountDownLatch(1);
        // Not awaited: get() here would block until the countDown below, which this thread has not
        // yet reached.
        DLReaderApplication.submitRMSDKOperation(() -> {
            hold.await();
            return null;
        });
        File acsm = put("5004.acsm");
        helper.addNewBookToDatabase(acsm);
        Uri row = Uri.withAppendedPath(DLReaderDataCommon.Books.CONTENT_URI, rows("_id").get(0)[0]);
        // Adding the ACSM has already asked for this download while the engine is held. With this
        // second request the count below is still 1.
        helper.downloadDrmBook("5004.acsm", acsm.getPath(), row);
        hold.countDown();
        assertEquals(1, fulfilmentsAfterDownloads(fulfilments));

        // Once the first download has ended, the same request is served again and counts a second
        // fulfilment.
        helper.downloadDrmBook("5004.acsm", acsm.getPath(), row);
        assertEquals(2, fulfilmentsAfterDownloads(fulfilments));
    }

    @Test
    public void aDownloadSkippedForACopyOnTheDeviceCanBeRequestedOnceTheCopyIsGone() throws Exception {
        AtomicInteger fulfilments = activateAndCountFulfilments();
        File copy = new File(folder, "5004.epub");
        // A one-byte file named as the ACSM's book. While it is present, adding the ACSM leads to
        // no fulfilment.
        Files.write(copy.toPath(), new byte[] { 1 });
        File acsm = put("5004.acsm");
        helper.addNewBookToDatabase(acsm);
        assertEquals(0, fulfilmentsAfterDownloads(fulfilments));

        copy.delete();
        Uri row = Uri.withAppendedPath(DLReaderDataCommon.Books.CONTENT_URI, rows("_id").get(0)[0]);
        helper.downloadDrmBook("5004.acsm", acsm.getPath(), row);
        assertEquals(1, fulfilmentsAfterDownloads(fulfilments));
    }

    private AtomicInteger activateAndCountFulfilments() throws Exception {
        // Downloads left by earlier work end before the device is activated.
        endDownloads();
        DLReaderApplication.submitRMSDKOperation(
                () -> DRMProcessorClient.getInstance().activateDevice("alice@example.com", "adobe", "AdobeID")).get();
        AtomicInteger fulfilments = new AtomicInteger();
        DRMProcessorClient.getInstance().registerListener(new DRMProcessorClientAdapter() {
            @Override
            public void onFulfillmentFinished(Set<String> errors, Uri fulfilled) {
                fulfilments.incrementAndGet();
            }
        });
        return fulfilments;
    }

    private File put(String file) throws Exception {
        File book = new File(folder, file);
        // Files.copy with no options throws if the target exists, so each name can be put only
        // once per test.
        try (InputStream in = new URL(store.baseUrl() + "files/" + file).openStream()) {
            Files.copy(in, book.toPath());
        }
        return book;
    }

    /** Scans the folder and waits for the books it adds (they queue behind the scan). */
    private void scan() throws Exception {
        // The first get() returns once the scan ends. Awaiting a second scan then waits past the
        // additions the first one queued.
        helper.scanForDocuments(false).get();
        helper.scanForDocuments(false).get();
    }

    private int fulfilmentsAfterDownloads(AtomicInteger fulfilments) throws Exception {
        // Reading the count after endDownloads makes it include every download requested so far.
        endDownloads();
        return fulfilments.get();
    }

    private List<String[]> rows(String... columns) {
        List<String[]> rows = new ArrayList<>();
        try (Cursor c = JBDLReaderApplication.getAppContext().getContentResolver()
                .query(DLReaderDataCommon.Books.CONTENT_URI, columns, null, null, "file_name")) {
            while (c.moveToNext()) {
                String[] row = new String[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // Every column is read as text, in the order of the projection.
                    row[i] = c.getString(i);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * The result renders like [[5001.epub, The Harbour Lights], ...], in file name order.
     */
    private String byFile() {
        List<String> rows = new ArrayList<>();
        for (String[] row : rows("file_name", "dc_title")) {
            rows.add(Arrays.toString(row));
        }
        return rows.toString();
    }
}
