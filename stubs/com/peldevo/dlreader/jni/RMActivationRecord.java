/*
 * Plain stand-in for the native reader engine (not a rebuild of it): the DRM device's record of an
 * activated account. The user ID and the certificates are digests of the record's own data.
 */
package com.peldevo.dlreader.jni;

import java.util.UUID;

public class RMActivationRecord {

    private final String m_username;
    private final String m_authProvider;

    RMActivationRecord(String username, String authProvider) {
        m_username = username;
        m_authProvider = authProvider;
    }

    public String getUsername() {
        return m_username;
    }

    public String getAuthProvider() {
        return m_authProvider;
    }

    /**
     * @return "urn:uuid:" and a name-based UUID of the provider and the username
     */
    public String getUserID() {
        return "urn:uuid:" + UUID.nameUUIDFromBytes(RMDRMProcessorClient.utf8(m_authProvider + "/" + m_username));
    }

    /**
     * @return whether the record can sign and fulfil; every activation made here can
     */
    public boolean getHasCredentials() {
        return true;
    }

    public byte[] getUserCertificate() {
        return RMDRMProcessorClient.digest("SHA-256",
                RMDRMProcessorClient.utf8(getUserID()), RMDRMProcessorClient.utf8(m_username));
    }

    public byte[] getAuthenticationCertificate() {
        return RMDRMProcessorClient.digest("SHA-256", RMDRMProcessorClient.utf8(m_authProvider));
    }
}
