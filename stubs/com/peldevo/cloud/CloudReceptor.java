/*
 * Working replacement for the cloud client's CloudReceptor type, written from its callers: the
 * callbacks through which the cloud client hands its results to the app.
 */
package com.peldevo.cloud;

import android.content.Intent;

import java.io.InputStream;
import java.util.List;

public interface CloudReceptor {

    void receiveFulfilledBooks(List<FulfilledBook> fulfilledBooks);

    void receiveThumbnail(String uuid, ContentType contentType, InputStream inputStream);

    void receiveUploadBookResult(String localFileName, FulfilledBook result);

    void receiveMedia(String uuid, ContentType contentType, InputStream inputStream);

    void receiveRequestToken(String userID, RequestToken challenge);

    void receiveAccessToken(String userID, AccessToken accessToken);

    void receiveInvalidAccessTokenError(AccessToken accessToken, Intent errorData);
}
