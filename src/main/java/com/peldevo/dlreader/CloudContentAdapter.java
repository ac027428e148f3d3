/*
 * Receives callbacks from the cloud service and writes their results into the local Books content
 * provider and device storage. A book listing is merged into the Books table by cloud UUID. New
 * UUIDs are bulk-inserted, and known rows are refreshed when the server's modified date is newer.
 * Thumbnail and media streams are saved to storage folders, and the matching row is pointed at the
 * saved file. A request-token challenge is signed through the DRM processor with the matching
 * activation record's credentials, and the resulting AccessTokenRequest is cached per user until
 * getAccessTokenRequest collects it. Received access tokens go to AccessTokenStore, and tokens
 * reported invalid are removed from it.
 */
package com.peldevo.dlreader;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import au.com.solretro.dlreader.R;
import au.com.solretro.dlreader.StorageUtil;
import au.com.solretro.dlreader.provider.DLReaderDataCommon.Books;

import com.peldevo.cloud.AccessToken;
import com.peldevo.cloud.AccessTokenRequest;
import com.peldevo.cloud.CloudReceptor;
import com.peldevo.cloud.CloudService;
import com.peldevo.cloud.ContentType;
import com.peldevo.cloud.FulfilledBook;
import com.peldevo.cloud.RequestToken;
import com.peldevo.dlreader.jni.RMActivationRecord;
import com.peldevo.dlreader.jni.RMLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class CloudContentAdapter implements CloudReceptor {

    private static final String TAG = "DL Reader [CloudContentAdapter]";

    /**
     * Kept for the AccessTokenStore calls and for reading the package name and string resources
     * when an access token request is built.
     */
    private Context context;
    /**
     * Every query, update and insert on the Books table goes through this resolver.
     */
    private ContentResolver resolver;
    /**
     * A cache of outstanding access token requests waiting for a response. The keys are the user
     * UUIDs without the "urn:uuid:" prefix; the values are the access token requests.
     */
    private HashMap<String, AccessTokenRequest> pendingAccessTokenRequests;

    /**
     * Constructs a new adapter using the given context.
     *
     * @param context the Context within which the adapter will operate
     */
    public CloudContentAdapter(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
        // Starts empty. In this class, entries are added only by generateAccessTokenRequest and
        // removed only by getAccessTokenRequest with clear set.
        this.pendingAccessTokenRequests = new HashMap<String, AccessTokenRequest>();
    }

    /**
     * Retrieves the current access token request for the given user.
     *
     * @param userID the full user identifier (i.e. "urn:uuid:[UUID]")
     * @param clear whether to clear the request cache for this user
     * @return the access token request, or null if none is found for the given user
     */
    public AccessTokenRequest getAccessTokenRequest(String userID, boolean clear) {
        // Strips the "urn:uuid:" prefix so the lookup uses the unprefixed key form of the cache;
        // for example, "urn:uuid:abc" looks up "abc".
        final String cachedUserID = CloudService.removePrefix(userID, CloudService.PREFIX_URN_UUID);
        final AccessTokenRequest request;
        // With clear set, the request is taken out of the cache, so a second call for the same
        // user returns null. Without it, the request stays for later calls.
        if (clear) {
            request = pendingAccessTokenRequests.remove(cachedUserID);
        } else {
            request = pendingAccessTokenRequests.get(cachedUserID);
        }
        return request;
    }

    @Override
    public void receiveFulfilledBooks(List<FulfilledBook> fulfilledBooks) {
        // One query loads every book row already linked to the cloud. The loop below indexes each
        // row's id, last-modified date and status by UUID, so each fulfilled book is matched
        // without further queries.
        final String[] columns = { BaseColumns._ID, "cloud_status", "cloud_uuid", "cloud_date_last_modified" };
        final String where = String.format("%s IS NOT NULL", "cloud_uuid");
        final Cursor cursor = resolver.query(Books.CONTENT_URI, columns, where, null, null);
        final HashMap<String, Long> uuidToIDMap = new HashMap<String, Long>();
        final HashMap<String, Long> uuidToDateLastModifiedMap = new HashMap<String, Long>();
        final HashMap<String, Integer> uuidToStatusMap = new HashMap<String, Integer>();
        // A null cursor leaves the three maps empty, so every fulfilled book is then treated as
        // new and inserted.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                final String uuid = cursor.getString(cursor.getColumnIndex("cloud_uuid"));
                final long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                final long dateLastModified = cursor.getLong(cursor.getColumnIndex("cloud_date_last_modified"));
                final int cloudStatus = cursor.getInt(cursor.getColumnIndex("cloud_status"));
                // If two rows share a UUID, the later row read overwrites the earlier one in all
                // three maps.
                uuidToIDMap.put(uuid, id);
                uuidToDateLastModifiedMap.put(uuid, dateLastModified);
                uuidToStatusMap.put(uuid, cloudStatus);
            }
            cursor.close();
        }
        // New rows are collected here and written with a single bulkInsert after the loop, instead
        // of one insert per book.
        final ArrayList<ContentValues> contentValuesToInsert = new ArrayList<ContentValues>();

        for (FulfilledBook fulfilledBook : fulfilledBooks) {
            final long dateLastModified = fulfilledBook.getDateModified();
            // The same values object serves both an insert and a full update, so it holds only the
            // columns common to both cases.
            final ContentValues values = new ContentValues();
            values.put("cloud_date_last_modified", dateLastModified);
            values.put("cloud_url", fulfilledBook.getSelfLink());
            values.put("cloud_thumbnail_url", fulfilledBook.getThumbnailLink());
            values.put("cloud_media_url", fulfilledBook.getMediaLink());
            values.put("dc_title", fulfilledBook.getMetadata().getTitle());
            values.put("dc_creator", fulfilledBook.getMetadata().getCreator());
            values.put("dc_publisher", fulfilledBook.getMetadata().getPublisher());
            values.put("dc_description", fulfilledBook.getMetadata().getDescription());
            values.put("dc_language", fulfilledBook.getMetadata().getLanguage());
            values.put("dc_format", fulfilledBook.getMetadata().getFormat());
            values.put("dc_identifier", fulfilledBook.getMetadata().getIdentifier());
            final String uuid = fulfilledBook.getUUID();
            final Long existingID = uuidToIDMap.get(uuid);
            if (existingID == null) {
                // This book does not yet exist in the local database.
                values.put("cloud_status", 1);
                // The listing gives a bare user UUID, and the prefix is added before it is stored
                // in cloud_user_id.
                final String userID = CloudService.addPrefix(fulfilledBook.getUserUUID(), CloudService.PREFIX_URN_UUID);
                values.put("cloud_uuid", uuid);
                values.put("cloud_user_id", userID);
                contentValuesToInsert.add(values);
            } else {
                // This book already exists in the local database.  Update it.
                final int cloudStatus = uuidToStatusMap.get(uuid);
                // A status of 0 is raised to 2 in either path below: inside the full update
                // through values, or on its own in the else-if branch.
                if (cloudStatus == 0) {
                    values.put("cloud_status", 2);
                }
                final Long cachedDateLastModified = uuidToDateLastModifiedMap.get(uuid);
                // An existing row is rewritten only when the server's date is strictly later than
                // the stored one. Otherwise only the status change set just above is written.
                if (dateLastModified > cachedDateLastModified) {
                    final Uri uri = ContentUris.withAppendedId(Books.CONTENT_URI, existingID);
                    RMLog.d(TAG, String.format("Updating book ID %d with new cloud data.", existingID));
                    resolver.update(uri, values, null, null);
                } else if (cloudStatus == 0) {
                    // A fresh ContentValues is used so that the metadata in values, which is not
                    // newer, is not written.
                    final ContentValues status = new ContentValues();
                    status.put("cloud_status", 2);
                    resolver.update(ContentUris.withAppendedId(Books.CONTENT_URI, existingID), status, null, null);
                }
            }
        }
        // When nothing is new, the bulk insert is skipped.
        if (!contentValuesToInsert.isEmpty()) {
            final ContentValues[] valuesToInsert = new ContentValues[contentValuesToInsert.size()];
            contentValuesToInsert.toArray(valuesToInsert);
            resolver.bulkInsert(Books.CONTENT_URI, valuesToInsert);
        }
    }

    @Override
    public void receiveThumbnail(String uuid, ContentType contentType, InputStream inputStream) {
        // Only image types are saved. Any other type is logged and dropped without the stream
        // being read.
        switch (contentType) {
        case JPEG:
        case GIF:
        case PNG:
            final StorageUtil storage = new StorageUtil();
            // When storage is not writable, nothing is saved or logged, and the row is left
            // unchanged.
            if (storage.isWritable()) {
                // The path is the thumbnails folder, then the UUID, then the content type's
                // extension; for example, UUID "abc" gives "<folder>/abc.<extension>".
                final String thumbnailPath = String.format("%s/%s.%s", storage.getThumbnailsFolder(), uuid,
                        contentType.fileExtension());
                if (DLReaderApplication.downloadFileFromStream(thumbnailPath, inputStream)) {
                    RMLog.d(TAG, "Saved thumbnail to " + thumbnailPath);
                    RMLog.d(TAG, String.format("Updating book %s with new thumbnail.", uuid));
                    final ContentValues values = new ContentValues();
                    // thumbnail_url receives the local file path, while cloud_thumbnail_url keeps
                    // the remote link set by the listing. Every row whose cloud_uuid equals the
                    // UUID is updated.
                    values.put("thumbnail_url", thumbnailPath);
                    final String where = String.format("(%s=?)", "cloud_uuid");
                    final String[] selectionArgs = { uuid };
                    resolver.update(Books.CONTENT_URI, values, where, selectionArgs);
                } else {
                    Log.e(TAG, "Error saving thumbnail to " + thumbnailPath);
                }
            }
            break;
        default:
            RMLog.w(TAG, String.format(
                    "Received unexpected thumbnail content type %s for book %s", contentType, uuid));
        }
    }

    @Override
    public void receiveUploadBookResult(String localFileName, FulfilledBook result) {
        // An empty or null UUID means the upload produced no cloud identity, so only an error is
        // logged and no row is touched.
        final String cloudUUID = result.getUUID();
        if (!TextUtils.isEmpty(cloudUUID)) {
            final ContentValues cvs = new ContentValues();
            cvs.put("cloud_status", 2);
            cvs.put("cloud_uuid", cloudUUID);
            // The user UUID is stored as the result returns it. No prefix is added in this method.
            cvs.put("cloud_user_id", result.getUserUUID());
            cvs.put("cloud_date_last_modified", result.getDateModified());
            cvs.put("cloud_url", result.getSelfLink());
            cvs.put("cloud_thumbnail_url", result.getThumbnailLink());
            cvs.put("cloud_media_url", result.getMediaLink());
            cvs.put("dc_title", result.getMetadata().getTitle());
            cvs.put("dc_creator", result.getMetadata().getCreator());
            cvs.put("dc_publisher", result.getMetadata().getPublisher());
            cvs.put("dc_description", result.getMetadata().getDescription());
            cvs.put("dc_language", result.getMetadata().getLanguage());
            cvs.put("dc_format", result.getMetadata().getFormat());
            cvs.put("dc_identifier", result.getMetadata().getIdentifier());
            // The uploaded book is found by its local file_name, since it may have had no
            // cloud_uuid before the upload. One row is expected; the assert, checked only when
            // assertions are enabled, allows zero.
            final String where = String.format("(%s=?)", "file_name");
            final String[] selectionArgs = { localFileName };
            final int rowsChanged = resolver.update(Books.CONTENT_URI, cvs, where, selectionArgs);
            if (rowsChanged == 1) {
                RMLog.d(TAG, String.format("Updated book %s with new cloud data", cloudUUID));
            } else {
                RMLog.w(TAG, String.format("Failed to update book %s with cloud data.", cloudUUID));
                assert rowsChanged == 0;
            }
        } else {
            Log.e(TAG, String.format("Received fulfilled book with null UUID? Upload request for %s", localFileName));
        }
    }

    @Override
    public void receiveMedia(String uuid, ContentType contentType, InputStream inputStream) {
        // Only EPUB and PDF streams are saved. Other types are logged and the stream is left
        // unread.
        switch (contentType) {
        case EPUB:
        case PDF:
            final StorageUtil store = new StorageUtil();
            if (store.isWritable()) {
                // The bare file name (UUID plus extension) is what gets stored in file_name. The
                // full path joins it to the digital editions folder and is used only for the
                // write.
                final String fileNameWithExtension = String.format("%s.%s", uuid, contentType.fileExtension());
                final String mediaFilePath = String.format("%s/%s", store.getDigitalEditionsFolder(), fileNameWithExtension);
                if (DLReaderApplication.downloadFileFromStream(mediaFilePath, inputStream)) {
                    RMLog.d(TAG, "Saved book media to " + mediaFilePath);
                    RMLog.d(TAG, String.format("Updating book %s with new media.", uuid));
                    final ContentValues values = new ContentValues();
                    // After a successful save, the row's cloud and download state columns are
                    // reset together with the new file name. The row is matched by cloud_uuid, as
                    // for thumbnails.
                    values.put("cloud_status", 2);
                    values.put("cloud_download_status", 0);
                    values.put("cloud_has_media", 1);
                    // The name is stored without its folder, which is the same form that
                    // receiveUploadBookResult matches rows by.
                    values.put("file_name", fileNameWithExtension);
                    values.put("fulfillment_status", 0);
                    final String where = String.format("(%s=?)", "cloud_uuid");
                    final String[] selectionArgs = { uuid };
                    resolver.update(Books.CONTENT_URI, values, where, selectionArgs);
                } else {
                    Log.e(TAG, "Error saving media to " + mediaFilePath);
                }
            }
            break;
        default:
            RMLog.w(TAG, String.format(
                    "Received unexpected media content type %s for book %s", contentType, uuid));
        }
    }

    @Override
    public void receiveRequestToken(String userID, RequestToken challenge) {
        final DRMProcessorClient rms = DRMProcessorClient.getInstance();
        // Both DRM operations are submitted to the SDK executor before either result is awaited:
        // the activation refresh here and the challenge signing below.
        final Future<?> activationUpdates = DLReaderApplication.submitRMSDKOperation(new Runnable() {
            @Override
            public void run() {
                rms.updateActivationRecords();
            }
        });

        final String nonceString = challenge.getChallenge();
        // The signer and the activation lookup both use the prefixed form of the user ID.
        final String fullUserID = CloudService.addPrefix(userID, CloudService.PREFIX_URN_UUID);
        final Future<byte[]> signature = DLReaderApplication.submitRMSDKOperation(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                return rms.signChallenge(fullUserID, nonceString);
            }
        });

        try {
            // Waits for the activation refresh so the records read below reflect it. A failure or
            // interruption is only logged, and the lookup goes on with whatever records exist.
            activationUpdates.get();
        } catch (InterruptedException e) {
            Log.w(TAG, "Interrupted while updating activations.");
        } catch (ExecutionException e) {
            Log.w(TAG, "Error updating activations.", e.getCause());
        }

        // The first record whose user ID equals the prefixed ID is chosen. A null list or no match
        // leaves activationRecord null, and then no request is generated.
        final List<RMActivationRecord> activationRecords = rms.getActivationsWithCredentials();
        RMActivationRecord activationRecord = null;
        if (activationRecords != null) {
            for (RMActivationRecord record : activationRecords) {
                if (record.getUserID().equals(fullUserID)) {
                    activationRecord = record;
                    break;
                }
            }
        }

        byte[] nonceSignature = null;
        if (activationRecord != null) {
            try {
                // The signature is awaited only when a matching record exists. If none exists, the
                // signing future is never read.
                nonceSignature = signature.get();
            } catch (InterruptedException e) {
                Log.e(TAG, "Interrupted while signing challenge.");
            } catch (ExecutionException e) {
                Log.e(TAG, "Error signing challenge.", e.getCause());
            }
            // A null signature, whether from a failure or an interruption, means nothing is
            // cached, so getAccessTokenRequest will return null for this user.
            if (nonceSignature != null) {
                generateAccessTokenRequest(challenge, nonceSignature, activationRecord);
            }
        }
    }

    @Override
    public void receiveAccessToken(String userID, AccessToken accessToken) {
        // The token is stored under the prefixed user ID, for example "urn:uuid:abc" for "abc".
        final String fullUserID = CloudService.addPrefix(userID, CloudService.PREFIX_URN_UUID);
        RMLog.d(TAG, "Storing a new access token for " + fullUserID);
        AccessTokenStore.addToken(context, fullUserID, accessToken);
    }

    @Override
    public void receiveInvalidAccessTokenError(AccessToken accessToken, Intent errorData) {
        final String userID = accessToken.getUserUUID();
        // A token that names a user removes only that user's entry. A token without a user UUID
        // clears the whole store, because the bad entry cannot be identified.
        if (!TextUtils.isEmpty(userID)) {
            RMLog.w(TAG, String.format("Stored access token for user %s may be invalid -- removing it.", userID));
            AccessTokenStore.removeToken(context, userID);
        } else {
            RMLog.w(TAG, "Stored access token may be invalid -- clearing entire cache.");
            AccessTokenStore.clearTokens(context);
        }
    }

    /**
     * Generates an access token request from the given challenge request token, challenge response,
     * and activation record.
     *
     * @param challenge the RequestToken received from the challenge-response exchange
     * @param nonceSignature the value resulting from signing the challenge nonce with the user's certificate
     * @param activationRecord the local activation record associated with the certificate
     *   that signed the challenge
     */
    private void generateAccessTokenRequest(RequestToken challenge, byte[] nonceSignature, RMActivationRecord activationRecord) {
        final AccessTokenRequest request = new AccessTokenRequest();
        request.setRequestID(challenge.getRequestID());
        final String userID = challenge.getUserUUID();
        request.setUserUUID(userID);
        // NO_WRAP makes each encoded value a single line with no line breaks. The same encoding is
        // used for the signature, both certificates and the fingerprint.
        final String encodedNonceSignature = Base64.encodeToString(nonceSignature, Base64.NO_WRAP);
        request.setChallengeResponse(encodedNonceSignature);
        final byte[] userCert = activationRecord.getUserCertificate();
        final String userCertBase64 = Base64.encodeToString(userCert, Base64.NO_WRAP);
        request.setUserCertificate(userCertBase64);
        final byte[] authCert = activationRecord.getAuthenticationCertificate();
        final String authCertBase64 = Base64.encodeToString(authCert, Base64.NO_WRAP);
        request.setAuthenticationCertificate(authCertBase64);
        request.setUsername(activationRecord.getUsername());
        request.setMethod(activationRecord.getAuthProvider());
        // The device fingerprint comes from the same DRM processor singleton that signed the
        // challenge.
        final byte[] deviceFingerprint = DRMProcessorClient.getInstance().getDeviceFingerprint();
        final String fingerprintString = Base64.encodeToString(deviceFingerprint, Base64.NO_WRAP);
        request.setDeviceID(fingerprintString);
        // The package name serves as the application ID. Version and name are read from string
        // resources.
        request.setApplicationID(context.getPackageName());
        request.setApplicationVersion(context.getResources().getString(R.string.productVersionNum));
        request.setApplicationName(context.getResources().getString(com.slidingmenu.lib.R.string.app_name));
        // put replaces any earlier pending request for the same key, so only the latest
        // challenge's request is kept. The key is the user UUID as the challenge gives it.
        pendingAccessTokenRequests.put(userID, request);
    }

}
