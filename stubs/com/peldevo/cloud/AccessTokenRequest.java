/*
 * Working replacement for the cloud client's AccessTokenRequest type, written from its callers:
 * the answer to a RequestToken challenge. The cloud client reads the plain fields.
 */
package com.peldevo.cloud;

public class AccessTokenRequest {

    public String requestID;
    public String userUUID;
    public String challengeResponse;
    public String userCertificate;
    public String authenticationCertificate;
    public String username;
    public String method;
    public String deviceID;
    public String applicationID;
    public String applicationVersion;
    public String applicationName;

    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    public void setUserUUID(String userUUID) {
        this.userUUID = userUUID;
    }

    public void setChallengeResponse(String challengeResponse) {
        this.challengeResponse = challengeResponse;
    }

    public void setUserCertificate(String userCertificate) {
        this.userCertificate = userCertificate;
    }

    public void setAuthenticationCertificate(String authenticationCertificate) {
        this.authenticationCertificate = authenticationCertificate;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public void setApplicationID(String applicationID) {
        this.applicationID = applicationID;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }
}
