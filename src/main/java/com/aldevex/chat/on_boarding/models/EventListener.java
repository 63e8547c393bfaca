package com.aldevex.chat.on_boarding.models;

import com.google.gson.k;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.on_boarding.models.OnBoardingAction.EvaluationListener;

/**
 * Implemented by steps that wait for outside input. OnBoardingUserInput takes its cancel path when
 * completed is false.
 */
public interface EventListener
{
    void onEvent(k data, EvaluationListener listener, boolean completed) throws ChatPermissionException;
}
