/*
 * Plain stand-in for the Facebook sign-in service's Session: no session exists unless a test's
 * own call to openForTest opens one. State changes reach the status callbacks of the resumed
 * UiLifecycleHelpers on the main thread.
 */
package com.facebook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Session {

    private static Session activeSession;
    /** Callbacks of the resumed UiLifecycleHelpers. */
    private static final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

    private SessionState state = SessionState.CLOSED;
    private String accessToken;
    final GraphUser user;
    private final List<String> declinedPermissions;

    /** Receives the state changes of the active session. */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private Session(String accessToken, GraphUser user, List<String> declinedPermissions) {
        this.accessToken = accessToken;
        this.user = user;
        this.declinedPermissions = declinedPermissions;
    }

    /**
     * Test hook (only a test calls it): opens an active session as if the user had signed in.
     *
     * @param accessToken the token the session hands out
     * @param user the user the me request returns
     * @param declinedPermissions the permissions the user declined
     * @return the opened session
     */
    public static Session openForTest(String accessToken, GraphUser user, String... declinedPermissions) {
        final Session session = new Session(accessToken, user, Arrays.asList(declinedPermissions));
        activeSession = session;
        session.setState(SessionState.OPENED, null);
        return session;
    }

    /**
     * A sign-in attempt (LoginButton's click): there is no account to sign in with, so the new
     * active session fails to open.
     */
    public static void tryLogin() {
        activeSession = new Session(null, null, new ArrayList<String>());
        activeSession.setState(SessionState.CLOSED_LOGIN_FAILED,
                new Exception("No Facebook account on this host"));
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    /**
     * This stand-in keeps no token cache.
     *
     * @return null
     */
    public static Session openActiveSessionFromCache(Context context) {
        return null;
    }

    /**
     * Static here, so the callbacks hear every active session, while in the SDK a callback is
     * added to one session.
     */
    static void addCallback(StatusCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    static void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public List<String> getDeclinedPermissions() {
        return declinedPermissions;
    }

    /** Closes the session and forgets its token. */
    public void closeAndClearTokenInformation() {
        accessToken = null;
        if (!state.isClosed()) {
            setState(SessionState.CLOSED, null);
        }
    }

    private void setState(final SessionState newState, final Exception exception) {
        state = newState;
        final Handler handler = new Handler(Looper.getMainLooper());
        for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.call(Session.this, newState, exception);
                }
            });
        }
    }
}
