/*
 * Working replacement for the cloud client's RequestToken type, written from its callers: a
 * challenge the cloud sends before it issues an access token.
 */
package com.peldevo.cloud;

public class RequestToken {

    private final String requestID;
    private final String userUUID;
    private final String challenge;

    public RequestToken(String requestID, String userUUID, String challenge) {
        this.requestID = requestID;
        this.userUUID = userUUID;
        this.challenge = challenge;
    }

    public String getRequestID() {
        return requestID;
    }

    public String getUserUUID() {
        return userUUID;
    }

    /** @return the nonce to be signed */
    public String getChallenge() {
        return challenge;
    }
}
