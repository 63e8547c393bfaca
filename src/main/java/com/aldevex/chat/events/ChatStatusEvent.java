/*
 * Carries one chat status change to subscribers, and the constructor used decides which fields are
 * set. A refresh request sets refresh, local and update. A read receipt sets read with its
 * conversation. A finished send sets sent with the message and conversation. Unset flags stay
 * false and unset references stay null, so isConversationChanged is false for refresh requests.
 */
package com.aldevex.chat.events;

import android.text.TextUtils;

import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;

/**
 * Posted when chat state changes: a push or a poll asks for a refresh, a message was sent, or a
 * conversation was marked as read.
 */
public class ChatStatusEvent {

    private boolean refresh;
    private boolean local;
    private boolean update;
    private boolean read;
    private boolean sent;
    private ChatMessage message;
    private ChatConversation conversation;

    /**
     * A refresh request; local when it does not come from the server (e.g. notifications changed
     * on this device).
     */
    public ChatStatusEvent(boolean refresh, boolean local) {
        // Delegates with update false, so a plain refresh does not ask the open conversation to
        // reload.
        this(refresh, local, false);
    }

    /**
     * A refresh request; update asks the open conversation to reload its messages.
     */
    public ChatStatusEvent(boolean refresh, boolean local, boolean update) {
        this.refresh = refresh;
        this.local = local;
        this.update = update;
    }

    /**
     * The conversation's unread messages were marked as read.
     */
    public ChatStatusEvent(boolean read, ChatConversation conversation) {
        this.read = read;
        this.conversation = conversation;
    }

    /**
     * A message send finished, successfully when sent is true.
     */
    public ChatStatusEvent(Boolean sent, ChatMessage message, ChatConversation conversation) {
        // A null sent counts as not sent, so unboxing cannot throw here.
        this.sent = sent != null && sent;
        this.message = message;
        this.conversation = conversation;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isUpdate() {
        return update;
    }

    /**
     * Returns the same flag as isUpdate.
     */
    public boolean isUpdated() {
        return update;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * Returns the same flag as isRead.
     */
    public boolean isMarkedAsRead() {
        return read;
    }

    public boolean isSent() {
        return sent;
    }

    public ChatMessage getMessage() {
        return message;
    }

    public ChatConversation getConversation() {
        return conversation;
    }

    /**
     * True when the event concerns one conversation (a send or a read).
     */
    public boolean isConversationChanged() {
        return conversation != null;
    }

    /**
     * True when the event's conversation has no server id yet.
     */
    public boolean isNewConversation() {
        // TextUtils.isEmpty covers both a null and an empty id.
        return conversation != null && TextUtils.isEmpty(conversation.getId());
    }
}
