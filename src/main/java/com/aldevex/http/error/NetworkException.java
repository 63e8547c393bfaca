/*
 * Exception for network failures, carrying a message and optionally a detail string.
 */
package com.aldevex.http.error;

import com.aldevex.exceptions.AldeVexException;

public class NetworkException extends AldeVexException {

    public NetworkException(String errorMessage) {
        super(errorMessage);
    }

    public NetworkException(String errorMessage, String errorDetail) {
        super(errorMessage, errorDetail);
    }

}
