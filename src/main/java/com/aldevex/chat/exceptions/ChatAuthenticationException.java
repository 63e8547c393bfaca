/*
 * Signals that chat login needs on-boarding instead of a session; whoever catches it reads the
 * action to start at and the login's state to hand to that action.
 */
package com.aldevex.chat.exceptions;

import com.aldevex.chat.on_boarding.models.OnBoardingAction;

import org.json.JSONObject;

/**
 * The chat login answered with an on-boarding script: the user has to go through on-boarding,
 * starting at the given action with the login's "value" object as state.
 */
public class ChatAuthenticationException extends Exception {

    private OnBoardingAction action;
    private JSONObject state;

    public ChatAuthenticationException(OnBoardingAction action, JSONObject state) {
        super("Chat on-boarding is required");
        this.action = action;
        this.state = state;
    }

    public OnBoardingAction getAction() {
        return action;
    }

    /**
     * The state as JSON text, or null when there is none.
     */
    public String getState() {
        // Serializing here gives callers plain text they can pass on, for example in an Intent
        // extra, while the JSONObject itself stays private.
        return state != null ? state.toString() : null;
    }
}
