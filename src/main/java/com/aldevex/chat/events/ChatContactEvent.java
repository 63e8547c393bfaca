/*
 * Carries one contact picker event to its subscribers: the kind of event, the participant and
 * conversation it concerns, and the views to animate. All fields are set once, in the constructor,
 * and are only read afterwards.
 */
package com.aldevex.chat.events;

import android.util.Pair;
import android.view.View;

import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;

import java.util.List;

/**
 * Posted by the contact pickers: add a contact to the conversation, a contact was chosen (with
 * the views for the shared-element transition), or one of its phone numbers was chosen.
 */
public class ChatContactEvent {

    public enum EventType { AddContact, ContactSelected, PhoneSelected }

    private ChatParticipant participant;
    private ChatConversation conversation;
    private EventType type;
    /**
     * Each pair holds a view and its transition name, the form that
     * ActivityOptionsCompat.makeSceneTransitionAnimation takes.
     */
    private List<Pair<View, String>> sharedElements;

    public ChatContactEvent(ChatParticipant participant, ChatConversation conversation, EventType type,
                            List<Pair<View, String>> sharedElements) {
        this.participant = participant;
        this.conversation = conversation;
        this.type = type;
        this.sharedElements = sharedElements;
    }

    public ChatParticipant getParticipant() {
        return participant;
    }

    public ChatConversation getConversation() {
        return conversation;
    }

    public EventType getType() {
        return type;
    }

    public List<Pair<View, String>> getSharedElements() {
        return sharedElements;
    }
}
