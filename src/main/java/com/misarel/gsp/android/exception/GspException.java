package com.misarel.gsp.android.exception;

/**
 * Checked exception of the Gsp SDK, thrown when the environment is set up or used wrongly.
 */
public class GspException extends Exception {
    private static final long serialVersionUID = 1L;

    public GspException(String message) {
        super(message);
    }
}
