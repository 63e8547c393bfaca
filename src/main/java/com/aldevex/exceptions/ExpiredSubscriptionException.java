/*
 * Carries the refusal code and the account's email address alongside the message, so a handler can
 * choose its response from the code without parsing text.
 */
package com.aldevex.exceptions;

/**
 * Login refused for the account's subscription: error code 0 = trial not started,
 * 1 = trial ended, 2 = subscription expired.
 */
public class ExpiredSubscriptionException extends AldeVexException {
    private final int errorCode;
    private final String emailAddress;

    /**
     * The message goes to AldeVexException; the code and the email are stored as given, with no
     * check that the code lies from 0 to 2.
     */
    public ExpiredSubscriptionException(String message, int errorCode, String emailAddress) {
        super(message);
        this.errorCode = errorCode;
        this.emailAddress = emailAddress;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getEmailAddress() {
        return emailAddress;
    }
}
