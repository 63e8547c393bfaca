/*
 * Authentication failure type; it adds nothing to AldeVexException beyond carrying a message, so
 * existing handlers catch it.
 */
package com.aldevex.auth.exceptions;

import com.aldevex.exceptions.AldeVexException;

public class AuthenticationException extends AldeVexException
{
    /**
     * Constructs a new {@code Exception} with the current stack trace
     * and the specified detail message.
     *
     * @param detailMessage the detail message for this exception.
     */
    public AuthenticationException(String detailMessage)
    {
        super(detailMessage);
    }
}
