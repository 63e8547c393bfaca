/*
 * Sends a text reply, taken from the first parameter, to an existing conversation found by id, in
 * the background. sendReply looks the conversation up in ChatManager and, if it is missing,
 * fetches the conversation list once and looks again. It then sends a message from the current
 * user to that conversation's recipients. A null returned Exception means success, and
 * deliverResult maps it to onReplySent or onReplyFailed.
 */
package com.aldevex.chat.tasks;

import android.os.AsyncTask;

import com.aldevex.chat.ChatManager;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.OperationResult;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.http.error.ValidationException;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

public class ReplyToConversationTask extends AsyncTask<String, Void, Exception> {
    public interface ReplyCallback {
        void onReplySent();
        void onReplyFailed();
    }
    private ReplyCallback listener;
    private String conversationId;

    public ReplyToConversationTask(String conversationId, ReplyCallback listener) {
        this.conversationId = conversationId;
        this.listener = listener;
    }

    @Override
    protected Exception doInBackground(String... params) {
        return sendReply(params);
    }

    @Override
    protected void onPostExecute(Exception result) {
        deliverResult(result);
    }

    protected Exception sendReply(String... params) {
        Exception error = null;
        ChatConversation matchingConversation = ChatManager.getInstance().findConversationById(conversationId);
        if (matchingConversation == null) {
            // The returned list is not read. The lookup is repeated against ChatManager, and only
            // when the fetch reported no error.
            OperationResult<List<ChatConversation>> opres = ChatService.create().getConversations();
            if (!opres.hasError()) {
                matchingConversation = ChatManager.getInstance().findConversationById(conversationId);
            }
        }

        if (matchingConversation == null) {
            // This error, like any send error, reaches the listener only as onReplyFailed, with no
            // detail.
            error = new ValidationException("Unable to find matching conversation");
        } else {
            String text = params[0];
            ChatMessage message = new ChatMessage(ChatManager.getInstance().getCurrentUser(), text, "");
            Calendar calendar = Calendar.getInstance();
            // The sent time is backdated by one second; for example, 1,000,000 ms becomes 999,000
            // ms.
            calendar.setTimeInMillis(calendar.getTimeInMillis() - 1000);
            message.setSentTime(calendar.getTime());

            Set<ChatParticipant> recipients = matchingConversation.getRecipients();
            // Recipients are copied into an array for the varargs send.
            ChatParticipant[] recipientArray = recipients.toArray(new ChatParticipant[recipients.size()]);
            OperationResult<ChatMessage> opres = ChatService.create().sendMessage(message, recipientArray);
            if (opres.getError() != null) {
                error = opres.getError();
            }
        }

        return error;
    }

    protected void deliverResult(Exception error) {
        if (listener != null) {
            if (error == null) {
                listener.onReplySent();
            } else {
                listener.onReplyFailed();
            }
        }
    }
}
