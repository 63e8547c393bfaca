/*
 * Sends one chat message to the recipients of a copied conversation in the background. The outcome
 * goes to the callback or, if there is none, to AppEventBus as a ChatStatusEvent. A share-app
 * message with more than one recipient is sent once per recipient; anything else goes as a single
 * send. sendToParticipants makes each call, merges the server's message into the local one and
 * counts sends on the copy. The message field is set in the background and read in deliverResult.
 */
package com.aldevex.chat.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.chat.ChatManager;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.OperationResult;
import com.aldevex.chat.events.ChatStatusEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.push.PushManager;
import com.aldevex.events.AppEventBus;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.util.Logger;

import java.util.Set;

public class SendMessageTask extends AsyncTask<ChatMessage, Void, Boolean> {

    public interface MessageSendCallback {
        void onMessageSent(boolean sendOk, ChatMessage message, ChatConversation conversation);
    }

    private MessageSendCallback callback;
    /**
     * The task keeps its own ChatConversation, filled by copy from the caller's in the
     * constructor.
     */
    private ChatConversation conversation = new ChatConversation();
    private ChatMessage message;

    public SendMessageTask(ChatConversation conversation) {
        this(conversation, null);
    }

    public SendMessageTask(ChatConversation conversation, MessageSendCallback callback) {
        this.conversation.copy(conversation);
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(ChatMessage... params) {
        return sendMessage(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        deliverResult(result);
    }

    protected Boolean sendMessage(ChatMessage... params) {
        boolean ok = false;
        // Needs at least one param. A null message returns false and leaves the message field
        // null, so the result reports a null message.
        ChatMessage message = params[0];
        if (message != null) {
            this.message = message;
            if (ChatManager.getInstance().isChatEnabled()) {
                Set<ChatParticipant> recipients = conversation.getRecipients();
                // Example: a share to 3 recipients makes 3 sends. &= evaluates every send even
                // after a failure, and ok stays true only if all 3 succeed.
                if (message.isShareAppMessage() && recipients.size() > 1) {
                    ok = true;
                    for (ChatParticipant contact : recipients) {
                        message.setIsShareAppMessage(true); // the last send's clone of the reply cleared it
                        ok &= sendToParticipants(message, contact);
                    }
                } else {
                    ChatParticipant[] recipientArray = recipients.toArray(new ChatParticipant[recipients.size()]);
                    ok = sendToParticipants(message, recipientArray);
                }
            } else {
                // With chat disabled nothing is sent, yet the result is success.
                ok = true;
            }

            if (message.isShareAppMessage()) {
                // After sending, the share flag stays set only when the send failed.
                message.setIsShareAppMessage(!ok);
            }
            // The home annotation is cleared for every non-null message, whether the send
            // succeeded or not.
            ChatManager.getInstance().setHomeAnnotation(null);
        }

        return ok;
    }

    protected void deliverResult(Boolean result) {
        if (callback != null) {
            callback.onMessageSent(result, message, this.conversation);
        } else {
            AppEventBus.postEvent(new ChatStatusEvent(result, message, conversation));
        }
    }

    private boolean sendToParticipants(ChatMessage message, ChatParticipant... recipients) {
        boolean sendOk = false;
        // A cancelled task makes no call and returns false.
        if (!isCancelled()) {
            OperationResult<ChatMessage> opres = ChatService.create().sendMessage(message, recipients);
            Exception error = opres.getError();
            if (error == null) {
                message.clone(opres.getValue());
                // SEND_ERROR counts as failure even though the call returned no error.
                sendOk = message.getStatusState() != ChatMessage.SEND_ERROR;

                // Records this conversation id only when none is set yet.
                if (PushManager.getCurrentConversationId() == null || TextUtils.isEmpty(PushManager.getCurrentConversationId())) {
                    PushManager.setCurrentConversationId(message.getConversationId());
                }

                // Incremented once per call without error, SEND_ERROR included, so a share to 3
                // recipients adds 3.
                if (conversation != null) {
                    conversation.setTotalMessages(conversation.getTotalMessages() + 1);
                }
            } else if (error instanceof AldeVexException) {
                Logger.debug("ChatService", error.getMessage());
                sendOk = false;
            }
        }

        return sendOk;
    }
}
