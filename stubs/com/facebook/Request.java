/*
 * Plain stand-in for the Facebook sign-in service's Graph Request. Nothing goes over the network:
 * with an opened session a request succeeds (the me request returns the session's user), without
 * one it fails. The callback runs later on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

    private final Session session;
    private final Callback callback;

    /** Receives the response of a request. */
    public interface Callback {
        void onCompleted(Response response);
    }

    /** Receives the user of a me request (null when it failed). */
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    /**
     * graphPath, parameters and httpMethod are ignored here, unlike the Facebook SDK, which sends
     * them to the Graph API.
     */
    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.callback = callback;
    }

    /** @return a request for the session's user */
    public static Request newMeRequest(final Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                callback.onCompleted(response.getError() == null ? session.user : null, response);
            }
        });
    }

    /**
     * Nothing is sent and nothing is returned, unlike the SDK, which returns a RequestAsyncTask.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final boolean opened = session != null && session.isOpened();
                callback.onCompleted(new Response(opened ? null : new FacebookRequestError("Session is not open")));
            }
        });
    }
}
