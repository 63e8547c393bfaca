/*
 * Loads a conversation's messages in the background and tells a listener only when the result
 * holds something new. The background step calls loadConversation, which either fetches the
 * messages after those already held (full load) or a page of up to limit messages. onPostExecute
 * passes the result to deliverConversation. That method signals completion unless silent, reports
 * any error, and otherwise asks hasNewMessages before storing the conversation in ChatManager and
 * calling onConversationLoaded.
 */
package com.aldevex.chat.tasks;

import android.os.AsyncTask;

import com.aldevex.chat.ChatManager;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.OperationResult;
import com.aldevex.chat.models.ChatConversation;

public class ConversationLoadTask extends AsyncTask<ChatConversation, Void, OperationResult<ChatConversation>> {
    private int limit;
    private int previousCount;
    private ConversationLoadListener listener;
    private boolean silent;
    private boolean fullLoad;
    private int position;

    public interface ConversationLoadListener {
        void onConversationLoaded(ChatConversation conversation, int position, int previousCount, boolean fullLoad);

        void onLoadStarted(String message);

        void onLoadFailed(Exception error);

        void onLoadComplete();
    }

    private boolean alwaysRefresh;

    public ConversationLoadTask(int previousCount, boolean fullLoad, boolean alwaysRefresh, ConversationLoadListener listener) {
        // Delegates with position -1 and limit 0; limit is only read on the non-full path of
        // loadConversation.
        this(previousCount, -1, 0, listener);
        this.alwaysRefresh = alwaysRefresh;

        // A full load runs silently, with no onLoadStarted or onLoadComplete, unless setSilent
        // changes it. To affect onPreExecute, setSilent has to be called before execute.
        silent = fullLoad;
        this.fullLoad = fullLoad;
    }

    public ConversationLoadTask(int previousCount, int position, int limit, ConversationLoadListener listener) {
        this.listener = listener;
        this.limit = limit;
        this.position = position;
        this.previousCount = previousCount;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    @Override
    protected void onPreExecute() {
        if (!silent && listener != null) {
            listener.onLoadStarted(null);
        }
    }

    @Override
    protected OperationResult<ChatConversation> doInBackground(ChatConversation... params) {
        return loadConversation(params);
    }

    @Override
    protected void onPostExecute(OperationResult<ChatConversation> opres) {
        deliverConversation(opres);
    }

    protected OperationResult<ChatConversation> loadConversation(ChatConversation... conversations) {
        OperationResult<ChatConversation> opres = new OperationResult<>();
        // When chat is disabled or the conversation is null, the freshly built OperationResult is
        // returned as is. An empty params array throws on the index.
        if (ChatManager.getInstance().isChatEnabled()) {
            ChatConversation conversation = conversations[0];
            if (conversation != null) {
                opres = fullLoad ? ChatService.create().loadMessagesAfter(conversation)
                        : ChatService.create().loadMessages(conversation, limit);
            }
        }
        return opres;
    }

    protected void deliverConversation(OperationResult<ChatConversation> opres) {
        if (listener != null) {
            // onLoadComplete fires before the outcome callback, so listeners see completion first
            // and then the failure or the loaded conversation.
            if (!silent) {
                listener.onLoadComplete();
            }
            if (opres.hasError()) {
                listener.onLoadFailed(opres.getError());
            } else {
                ChatConversation conversation = opres.getValue();

                // A result without new messages is dropped quietly: ChatManager is not updated and
                // no callback fires.
                if (hasNewMessages(conversation, previousCount)) {
                    ChatManager.getInstance().updateConversation(conversation);
                    listener.onConversationLoaded(conversation, position, previousCount, fullLoad);
                }
            }
        }
    }

    private boolean hasNewMessages(ChatConversation conversation, int previousTotal) {
        boolean hasNew = false;
        if (conversation != null && conversation.getMessages() != null) {
            // The updated flag is cleared here, so a later check on the same object falls through
            // to the count comparison.
            if (conversation.wasMessageUpdated()) {
                conversation.setMessageUpdated(false);
                hasNew = true;
            } else {
                int incomingTotal = conversation.getMessages().size();
                // With alwaysRefresh, any non-null message list counts as new, even an empty one.
                if (alwaysRefresh) {
                    hasNew = true;
                } else if (incomingTotal > 0) {
                    hasNew = incomingTotal > previousTotal;
                }
            }
        }
        return hasNew;
    }
}
