/*
 * Plain stand-in for the Facebook sign-in service's HttpMethod: the method of a Graph request.
 */
package com.facebook;

/**
 * No POST here, unlike the SDK.
 */
public enum HttpMethod {
    GET,
    DELETE
}
