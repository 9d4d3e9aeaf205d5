/*
 * Checked exception whose message is the argument name, a colon, then the message text.
 */
package com.drarenor.app.container.exceptions;

public class DWArgumentException extends Exception {

    private static final long serialVersionUID = 1L;

    public DWArgumentException(String argumentName, String message) {
        super(argumentName + ": " + message);
    }
}
