/*
 * Provides one shared empty-text message, with the fixed id "progress" and sent by the onboarding
 * participant, as a single instance returned by getInstance.
 */
package com.aldevex.chat.models;

import com.aldevex.chat.ChatManager;

public class ChatProgressMessage extends ChatMessage {
    private static final String PROGRESS_ID = "progress";
    private static final ChatProgressMessage PROGRESS_MESSAGE = new ChatProgressMessage();

    public static ChatProgressMessage getInstance() {
        return PROGRESS_MESSAGE;
    }

    private ChatProgressMessage() {
        super(ChatManager.getOnBoardingParticipant(), "", PROGRESS_ID);
    }
}
