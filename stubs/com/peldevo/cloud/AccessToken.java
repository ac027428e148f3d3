/*
 * Working replacement for the cloud client's AccessToken type, written from its callers: a
 * user's access token to the cloud.
 */
package com.peldevo.cloud;

public class AccessToken {

    private final String userUUID;
    private final String token;

    public AccessToken(String userUUID, String token) {
        this.userUUID = userUUID;
        this.token = token;
    }

    public String getUserUUID() {
        return userUUID;
    }

    public String getToken() {
        return token;
    }
}
