/*
 * Callback that receives an event's JSON data, an evaluation listener and a completion flag, and
 * may throw ChatPermissionException.
 */
package com.aldevex.chat.on_boarding.models;

import com.google.gson.JsonElement;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.on_boarding.models.OnBoardingAction.EvaluationListener;

public interface EventListener
{
    void onEvent(JsonElement data, EvaluationListener listener, boolean completed) throws ChatPermissionException;
}
