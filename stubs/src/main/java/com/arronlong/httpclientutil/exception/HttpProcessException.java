/*
 * Stand-in for com.arronlong httpclientutil's HttpProcessException: the failure of an HttpClientUtil call.
 */
package com.arronlong.httpclientutil.exception;

public class HttpProcessException extends Exception {

    public HttpProcessException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
