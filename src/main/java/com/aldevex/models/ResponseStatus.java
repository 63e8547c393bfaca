/*
 * Holds the fields of a status reply, set through setters, with two helpers that judge the result:
 * hasErrorStatus flags any status other than success, and hasMessage checks for a non-empty
 * message.
 */
package com.aldevex.models;

import android.text.TextUtils;

/**
 * The status answer of the API's form posts: status ("success" or an error word), error text,
 * and an optional message for a dialog.
 */
public class ResponseStatus extends BaseModel {
    private String status;
    private String error;
    private String errorTitle;
    private String message;
    private String agentId;
    private String dialogMessage;
    private boolean skipAutoSignIn;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getErrorTitle() {
        return errorTitle;
    }

    public void setErrorTitle(String errorTitle) {
        this.errorTitle = errorTitle;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getDialogMessage() {
        return dialogMessage;
    }

    public void setDialogMessage(String dialogMessage) {
        this.dialogMessage = dialogMessage;
    }

    public void setSkipAutoSignIn(boolean skipAutoSignIn) {
        this.skipAutoSignIn = skipAutoSignIn;
    }

    /**
     * Reads skipAutoSignIn; the getter and setter use different names.
     */
    public boolean shouldSkipAutoLogin() {
        return skipAutoSignIn;
    }

    public boolean hasErrorStatus() {
        // The comparison ignores case, and a null status counts as an error, so a reply without a
        // status is treated as failed. "Success" passes, while "fail" and null do not.
        return !"success".equalsIgnoreCase(status);
    }

    public boolean hasMessage() {
        // Null and empty messages both count as no message.
        return !TextUtils.isEmpty(message);
    }
}
