/*
 * Callbacks for session events: logout, session expiry and an input-view request.
 */
package com.aldevex.auth;

public interface SessionListener {
    void getInputView();
    void onLoggedOut();
    void onSessionExpired();
}
