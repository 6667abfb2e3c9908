/*
 * Checked exception carrying only a message, so callers must catch it or declare it.
 */
package com.norratro;

/**
 * The user is not logged in to the platform.
 */
public class LoginException extends Exception {
    public LoginException(String message) {
        super(message);
    }
}
