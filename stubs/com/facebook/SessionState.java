/*
 * Plain stand-in for the Facebook sign-in service's SessionState: the states a stand-in Session
 * goes through.
 */
package com.facebook;

/**
 * Lacks the SDK's creating, opening and token-updated states.
 */
public enum SessionState {
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this != OPENED;
    }
}
