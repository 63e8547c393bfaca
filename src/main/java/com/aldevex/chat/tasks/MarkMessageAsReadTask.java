/*
 * Marks each unread message of a conversation as read on the server in the background. It then
 * recomputes the unread count and stores the conversation in ChatManager. The changed flag, set in
 * the background, decides in deliverResult whether the callback fires.
 */
package com.aldevex.chat.tasks;

import android.os.AsyncTask;

import com.aldevex.chat.ChatManager;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.OperationResult;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.util.Logger;

public class MarkMessageAsReadTask extends AsyncTask<ChatConversation, Void, ChatConversation> {

    private ConversationReadCallback listener;
    private boolean changed;

    public MarkMessageAsReadTask(ConversationReadCallback listener) {
        this.listener = listener;
    }

    @Override
    protected ChatConversation doInBackground(ChatConversation... params) {
        return markAsRead(params);
    }

    @Override
    public void onPostExecute(ChatConversation result) {
        deliverResult(result);
    }

    protected ChatConversation markAsRead(ChatConversation... params) {
        ChatConversation conversation = null;
        if (params.length > 0) {
            conversation = params[0];

            // changed becomes true for every unread message, whether or not the server call
            // succeeds. A null conversation in params throws here.
            for (ChatMessage message : conversation.getUnreadMessages()) {
                changed = true;
                OperationResult<ChatMessage> opres = ChatService.create().markMessageRead(message);
                if (opres.getValue() != null) {
                    conversation.modifyUnreadCount(true);
                }
            }
            // This overwrites whatever modifyUnreadCount did with the size of the local unread
            // list.
            conversation.setUnreadMessageCount(conversation.getUnreadMessages().size());
            Logger.debug("MarkMessageAsReadTask", "Unread count = " + conversation.getUnreadMessageCount());
            ChatManager.getInstance().updateConversation(conversation);
        }
        return conversation;
    }

    public void deliverResult(ChatConversation conversation) {
        // With no params or no unread messages the callback is skipped, though the conversation
        // was still saved to ChatManager.
        if (changed && listener != null) {
            listener.onConversationRead(conversation);
        }
    }

    public interface ConversationReadCallback {
        void onConversationRead(ChatConversation conversation);
    }
}
