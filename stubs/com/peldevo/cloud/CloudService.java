/*
 * Working replacement for the cloud client's CloudService type, written from its callers: the
 * static helpers for user ID prefixes and fulfilled book UUIDs.
 */
package com.peldevo.cloud;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class CloudService {

    /** Prefix of full user IDs ("urn:uuid:[UUID]"). */
    public static final String PREFIX_URN_UUID = "urn:uuid:";

    private CloudService() {
    }

    /**
     * @return the value with the prefix in front, unless it already starts with it (null stays null)
     */
    public static String addPrefix(String value, String prefix) {
        if (value == null || value.startsWith(prefix)) {
            return value;
        }
        return prefix + value;
    }

    /**
     * @return the value without the prefix when it starts with it, else the value as given
     */
    public static String removePrefix(String value, String prefix) {
        if (value != null && value.startsWith(prefix)) {
            return value.substring(prefix.length());
        }
        return value;
    }

    /**
     * Computes the cloud UUID of a fulfilled book: a name-based UUID over the three values, so the
     * same book for the same user always gets the same UUID.
     *
     * @return the UUID without prefix
     */
    public static String calculateFulfilledBookUUID(String distributorID, String resourceID, String userID) {
        final String name = distributorID + "|" + resourceID + "|" + userID;
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
