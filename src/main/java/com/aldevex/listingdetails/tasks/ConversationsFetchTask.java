/*
 * Loads the recent chat contacts through ChatService off the main thread and reports them to a
 * callback. The execute arguments are not used; the OperationResult from getRecentContacts goes to
 * deliverResult on the main thread, which sends the value to onConversationsLoaded or the error to
 * onError.
 */
package com.aldevex.listingdetails.tasks;

import android.os.AsyncTask;

import com.aldevex.chat.ChatService;
import com.aldevex.chat.OperationResult;
import com.aldevex.chat.models.ChatConversation;

import java.util.List;

/**
 * AsyncTask for fetching chat conversations
 */

public class ConversationsFetchTask extends AsyncTask<String, Void, OperationResult<List<ChatConversation>>> {

    public interface Callback {
        void onConversationsLoaded(List<ChatConversation> threads);
        void onError(Exception ex);
    }

    int attempts;
    Callback callback;

    public ConversationsFetchTask(Callback callback) {
        this.callback = callback;
        this.attempts = 0;
    }

    @Override
    protected OperationResult<List<ChatConversation>> doInBackground(String... params) {
        return fetchConversations(params);
    }

    @Override
    public void onPostExecute(OperationResult<List<ChatConversation>> result) {
        this.deliverResult(result);
    }

    protected OperationResult<List<ChatConversation>> fetchConversations(String... params) {
        // Creates a fresh ChatService for each fetch.
        return ChatService.create().getRecentContacts();
    }

    public void deliverResult(OperationResult<List<ChatConversation>> result) {
        // Nothing is delivered if the task was cancelled, no callback was given, or the result is
        // null; in that last case neither callback method runs.
        if (!isCancelled() && callback != null) {
            if (result != null) {
                if (!result.hasError()) {
                    callback.onConversationsLoaded(result.getValue());
                }
                else {
                    callback.onError(result.getError());
                }
            }
        }
    }
}
