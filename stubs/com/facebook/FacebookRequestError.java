/*
 * Plain stand-in for the Facebook sign-in service's FacebookRequestError: why a request failed.
 */
package com.facebook;

public class FacebookRequestError {

    private final String errorMessage;

    FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Only the message here, unlike the SDK's fuller toString.
     */
    @Override
    public String toString() {
        return errorMessage;
    }
}
