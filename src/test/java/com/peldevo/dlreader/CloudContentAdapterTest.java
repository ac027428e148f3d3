/*
 * Drives CloudContentAdapter with what a cloud service delivers: lists of fulfilled books, an
 * upload result, thumbnail and media streams, and request and access tokens. It reads the effects
 * back from the books provider, the storage folders and the "accessTokens" preferences. onDevice
 * seeds a book through the provider after creating its file, listed builds a FulfilledBook for
 * "user-1" with a chosen uuid, modification time and title, and row reduces a book to "status
 * title modified" for compact comparisons.
 */
package com.peldevo.dlreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import au.com.solretro.dlreader.AppTest;
import au.com.solretro.dlreader.StorageUtil;
import au.com.solretro.dlreader.provider.DLReaderDataCommon.Books;

import com.peldevo.cloud.AccessToken;
import com.peldevo.cloud.AccessTokenRequest;
import com.peldevo.cloud.CloudService;
import com.peldevo.cloud.ContentType;
import com.peldevo.cloud.FulfilledBook;
import com.peldevo.cloud.RequestToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The cloud receptor: book lists merged into books, files saved, access tokens kept. */
public class CloudContentAdapterTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = context.getContentResolver();
    /**
     * The adapter writes through the same application whose resolver the checks read from.
     */
    private final CloudContentAdapter cloud = new CloudContentAdapter(context);

    @Test
    public void bookListsAreMergedIntoBooks() throws Exception {
        // Both device books start with modification time 100.
        Uri newer = onDevice("newer.epub", "u-newer", 100);
        Uri older = onDevice("older.epub", "u-older", 100);
        // u-new matches no row, u-newer is listed later (200) than its row (100), and u-older is
        // listed earlier (50).
        cloud.receiveFulfilledBooks(Arrays.asList(listed("u-new", 10, "New"), listed("u-newer", 200, "Newer"),
                listed("u-older", 50, "Older")));

        Cursor c = cr.query(Books.CONTENT_URI, new String[] { "cloud_status", "cloud_user_id", "dc_title", "has_drm" },
                "cloud_uuid=?", new String[] { "u-new" }, null);
        c.moveToFirst();
        // The unknown book is inserted as cloud-only status 1 with has_drm 1, and "user-1" is
        // stored with the urn:uuid: prefix.
        assertEquals("1 urn:uuid:user-1 New 1", c.getInt(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getInt(3));
        c.close();
        // The later listing rewrites the row's title and time and marks it as both on the device
        // and in the cloud.
        assertEquals("2 Newer 200", row(newer));
        assertEquals("2 older.epub 100", row(older)); // known to the server, not rewritten with older data

        // A second list naming a uuid already stored must not add a row.
        cloud.receiveFulfilledBooks(Arrays.asList(listed("u-new", 10, "Renamed")));
        Cursor all = cr.query(Books.CONTENT_URI, null, null, null, null);
        assertEquals(3, all.getCount()); // known books are never inserted twice
        all.close();
    }

    @Test
    public void uploadedBookGetsItsCloudData() throws Exception {
        // The row has no cloud uuid, so the upload result can only be matched to it by file name.
        Uri local = onDevice("mine.epub", null, 0); // no cloud uuid before its upload
        cloud.receiveUploadBookResult("mine.epub", listed("u-mine", 300, "Mine"));
        // The upload result gives the row status 2 with the listed title and time.
        assertEquals("2 Mine 300", row(local));
    }

    @Test
    public void thumbnailsAndMediaAreSaved() throws Exception {
        // A cloud-only book; its uuid u-1 names the files saved for it below.
        ContentValues v = new ContentValues();
        v.put("cloud_status", 1);
        v.put("cloud_uuid", "u-1");
        v.put("cloud_user_id", "urn:uuid:user-1");
        v.put("cloud_date_last_modified", 5L);
        v.put("dc_format", "application/epub+zip");
        Uri book = cr.insert(Books.CONTENT_URI, v);
        StorageUtil storage = new StorageUtil();
        byte[] png = { 1, 2, 3 };
        byte[] epub = { 4, 5, 6, 7 };
        File thumbnail = new File(storage.getThumbnailsFolder(), "u-1.png");
        cloud.receiveThumbnail("u-1", ContentType.PNG, new ByteArrayInputStream(png));
        // Before mounting, the thumbnail stream is received but no file appears.
        assertFalse(thumbnail.exists()); // nothing is kept while the storage is not mounted

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The folders are taken from a fresh StorageUtil after the storage state changes.
        storage = new StorageUtil();
        cloud.receiveThumbnail("u-1", ContentType.PNG, new ByteArrayInputStream(png));
        // An EPUB stream is not accepted as a thumbnail: the PNG stays intact and no u-1.epub is
        // written to the thumbnails folder.
        cloud.receiveThumbnail("u-1", ContentType.EPUB, new ByteArrayInputStream(epub));
        assertArrayEquals(png, Files.readAllBytes(thumbnail.toPath()));
        assertFalse(new File(storage.getThumbnailsFolder(), "u-1.epub").exists());

        // A JPEG stream is not accepted as media; the EPUB below is saved as u-1.epub in the
        // digital editions folder.
        cloud.receiveMedia("u-1", ContentType.JPEG, new ByteArrayInputStream(png));
        assertFalse(new File(storage.getDigitalEditionsFolder(), "u-1.jpg").exists());
        cloud.receiveMedia("u-1", ContentType.EPUB, new ByteArrayInputStream(epub));
        assertArrayEquals(epub, Files.readAllBytes(new File(storage.getDigitalEditionsFolder(), "u-1.epub").toPath()));
        Cursor c = cr.query(book, new String[] { "cloud_status", "file_name", "cloud_has_media", "thumbnail_url" },
                null, null, null);
        c.moveToFirst();
        // Saving the media gives the book status 2, a file name of uuid plus extension, and
        // cloud_has_media 1.
        assertEquals("2 u-1.epub 1", c.getInt(0) + " " + c.getString(1) + " " + c.getInt(2));
        // Both sides pass through File.getPath, so the stored thumbnail path is compared in
        // normalised form.
        assertEquals(thumbnail.getPath(), new File(c.getString(3)).getPath());
        c.close();
    }

    @Test
    public void accessTokenRequestsAndTokensAreKeptPerUser() {
        DRMProcessorClient drm = DRMProcessorClient.getInstance();
        drm.activateDevice("reader@example.com", "secret", "AdobeID");
        // Tokens are matched against the activated user: fullID carries the urn:uuid: prefix and
        // userID is that id without it.
        String fullID = drm.getActivations().get(0).getUserID();
        String userID = CloudService.removePrefix(fullID, CloudService.PREFIX_URN_UUID);

        cloud.receiveRequestToken(userID, new RequestToken("req-1", userID, "nonce"));
        cloud.receiveRequestToken("someone-else", new RequestToken("req-2", "someone-else", "nonce"));
        // A request token for a user who is not activated yields no access-token request.
        assertNull(cloud.getAccessTokenRequest("someone-else", false));
        AccessTokenRequest request = cloud.getAccessTokenRequest(fullID, false);
        assertEquals("req-1 reader@example.com AdobeID " + context.getPackageName(),
                request.requestID + " " + request.username + " " + request.method + " " + request.applicationID);
        // challengeResponse is the activation's signature over the nonce, Base64-encoded without
        // line breaks.
        assertEquals(Base64.encodeToString(drm.signChallenge(fullID, "nonce"), Base64.NO_WRAP), request.challengeResponse);
        // Passing true returns the same request once more and removes it, so the next lookup finds
        // nothing.
        assertEquals(request, cloud.getAccessTokenRequest(userID, true));
        assertNull(cloud.getAccessTokenRequest(fullID, false));

        cloud.receiveAccessToken(userID, new AccessToken(userID, "token-1"));
        // Tokens are stored under the prefixed user id, even for a user with no activation.
        cloud.receiveAccessToken("user-2", new AccessToken("user-2", "token-2"));
        SharedPreferences tokens = context.getSharedPreferences("accessTokens", Context.MODE_PRIVATE);
        assertEquals("token-1", tokens.getString(fullID, null));
        // An invalid-token error removes only that user's token; user-2's token stays.
        cloud.receiveInvalidAccessTokenError(new AccessToken(fullID, "token-1"), null);
        assertNull(tokens.getString(fullID, null));
        assertEquals("token-2", tokens.getString("urn:uuid:user-2", null));
        cloud.receiveInvalidAccessTokenError(new AccessToken("", "token-?"), null);
        // After this error the preferences hold no tokens at all.
        assertEquals(0, tokens.getAll().size());
        // Deactivating leaves the singleton client with no activation afterwards.
        drm.deactivateDevice();
    }

    /**
     * uuid may be null, and the row is then stored without a cloud uuid.
     */
    private Uri onDevice(String file, String uuid, long modified) throws Exception {
        new FileOutputStream(DLReaderApplication.getBookPathFromFilename(file)).close();
        ContentValues v = new ContentValues();
        v.put("cloud_status", 0);
        v.put("file_name", file);
        v.put("cloud_uuid", uuid);
        v.put("cloud_date_last_modified", modified);
        return cr.insert(Books.CONTENT_URI, v);
    }

    private static FulfilledBook listed(String uuid, long modified, String title) {
        return new FulfilledBook(uuid, "user-1", modified, "self", "thumb", "media",
                new FulfilledBook.Metadata(title, "Author", null, null, "en", "application/epub+zip", "id"));
    }

    private String row(Uri book) {
        Cursor c = cr.query(book, new String[] { "cloud_status", "dc_title", "cloud_date_last_modified" }, null, null, null);
        c.moveToFirst();
        String s = c.getInt(0) + " " + c.getString(1) + " " + c.getLong(2);
        c.close();
        return s;
    }
}
