/*
 * Plain stand-in for the Facebook sign-in service's Response: the outcome of a Graph request.
 */
package com.facebook;

/**
 * Holds only the error, with no Graph object.
 */
public class Response {

    private final FacebookRequestError error;

    Response(FacebookRequestError error) {
        this.error = error;
    }

    /** @return the error, or null when the request succeeded */
    public FacebookRequestError getError() {
        return error;
    }
}
