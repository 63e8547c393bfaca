/*
 * Tells subscribers what happened in the conversation list, with the type fixed by the constructor
 * used. The selection constructor sets conversation and selected. The loaded constructors set
 * cached, refreshed and an optional conversation. Fields that a constructor does not set keep
 * their defaults of false and null.
 */
package com.aldevex.chat.events;

import com.aldevex.chat.models.ChatConversation;

/**
 * Posted by the conversation list: a conversation was selected (null for a new one), or the list
 * was loaded.
 */
public class ChatListEvent {

    public enum Type { ConversationSelected, ListLoaded }

    private Type type;
    private ChatConversation conversation;
    private boolean selected;
    private boolean cached;
    private boolean refreshed;

    /**
     * A conversation was picked; selected is true when it already was the selected one.
     */
    public ChatListEvent(ChatConversation conversation, boolean selected) {
        this.type = Type.ConversationSelected;
        this.conversation = conversation;
        this.selected = selected;
    }

    /**
     * The list was loaded (cached: a list is there) and refreshed is true when it has items.
     */
    public ChatListEvent(boolean cached, boolean refreshed) {
        // Delegates with no conversation to show.
        this(cached, refreshed, null);
    }

    /**
     * As above, with the conversation to show.
     */
    public ChatListEvent(boolean cached, boolean refreshed, ChatConversation conversation) {
        this.type = Type.ListLoaded;
        this.cached = cached;
        this.refreshed = refreshed;
        this.conversation = conversation;
    }

    public Type getType() {
        return type;
    }

    public ChatConversation getConversation() {
        return conversation;
    }

    public boolean getSelected() {
        return selected;
    }

    public boolean getCached() {
        return cached;
    }

    public boolean getRefreshed() {
        return refreshed;
    }
}
