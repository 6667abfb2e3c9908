/*
 * Checked exception carrying only a message, so callers must catch it or declare it.
 */
package com.norratro;

/**
 * A request made where it is not allowed (on the main thread).
 */
public class RequestException extends Exception {
    public RequestException(String message) {
        super(message);
    }
}
