/*
 * IOException subtype carrying only an error message, so it is caught by ordinary I/O handlers.
 */
package com.aldevex.exceptions;

import java.io.IOException;

public class ResponseIOException extends IOException {
    public ResponseIOException(String error) {
        super(error);
    }
}
