/*
 * Exception for problems found in a server response.
 */
package com.aldevex.http.error;

import com.aldevex.exceptions.AldeVexException;

public class ResponseException extends AldeVexException {

    public ResponseException(String errorMessage) {
        super(errorMessage);
    }

}
