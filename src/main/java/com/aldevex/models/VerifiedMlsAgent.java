/*
 * Adds to a ResponseStatus the matched agent and the email of an existing account, both read-only
 * here.
 */
package com.aldevex.models;

@SuppressWarnings("unused")
public class VerifiedMlsAgent extends ResponseStatus {

    private String existing_account_email;
    private Agent agent;

    public String getExistingAccountEmail() {
        return existing_account_email;
    }

    public Agent getAgent() {
        return agent;
    }
}
