/*
 * Writes, deletes and clears cloud access tokens in one private preferences file, keyed by the
 * prefixed user ID. Only the token's string form from getToken is kept.
 */
package com.peldevo.dlreader;

import android.content.Context;

import com.peldevo.cloud.AccessToken;
import com.peldevo.cloud.CloudService;

/**
 * Keeps the cloud access tokens in the app's preferences, one token per user. A user ID is
 * stored in its full form ("urn:uuid:[UUID]"), so the full and the bare ID name the same user.
 */
public final class AccessTokenStore {

    private static final String PREFERENCES_NAME = "accessTokens";

    private AccessTokenStore() {
    }

    /**
     * Stores the token for the user, replacing any earlier one.
     */
    public static void addToken(Context context, String userID, AccessToken accessToken) {
        // commit() writes synchronously and returns only after the disk write, so the calling
        // thread waits until then.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(CloudService.addPrefix(userID, CloudService.PREFIX_URN_UUID), accessToken.getToken()).commit();
    }

    /**
     * Removes the user's token.
     */
    public static void removeToken(Context context, String userID) {
        // The key goes through the same addPrefix call as in addToken; otherwise a bare ID would
        // miss the stored entry.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .remove(CloudService.addPrefix(userID, CloudService.PREFIX_URN_UUID)).commit();
    }

    /**
     * Removes every stored token.
     */
    public static void clearTokens(Context context) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .clear().commit();
    }
}
