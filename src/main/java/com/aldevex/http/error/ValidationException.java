/*
 * Exception signalling a validation failure, carrying only a message.
 */
package com.aldevex.http.error;

import com.aldevex.exceptions.AldeVexException;

public class ValidationException extends AldeVexException {

    public ValidationException(String errorMessage) {
        super(errorMessage);
    }

}
