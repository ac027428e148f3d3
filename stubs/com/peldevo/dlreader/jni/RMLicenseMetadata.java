/*
 * Plain stand-in for the native reader engine (not a rebuild of it): what a protected book's
 * rights file says of its licence. The stand-in reads it but holds no key to use it.
 */
package com.peldevo.dlreader.jni;

public class RMLicenseMetadata {

    private final String m_distributorID;
    private final String m_resourceID;
    private final String m_userID;

    RMLicenseMetadata(String distributorID, String resourceID, String userID) {
        m_distributorID = distributorID;
        m_resourceID = resourceID;
        m_userID = userID;
    }

    public String getDistributorID() {
        return m_distributorID;
    }

    public String getResourceID() {
        return m_resourceID;
    }

    public String getUserID() {
        return m_userID;
    }
}
