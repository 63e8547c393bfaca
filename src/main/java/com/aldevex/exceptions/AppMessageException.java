/*
 * Checked exception that carries only a message string.
 */
package com.aldevex.exceptions;

public class AppMessageException extends Exception {
    public AppMessageException(String message) {
        super(message);
    }
}
