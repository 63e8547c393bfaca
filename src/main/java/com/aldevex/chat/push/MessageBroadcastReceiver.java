/*
 * Sends inline replies typed into conversation notifications. createReplyIntent builds the
 * explicit broadcast that GcmIntentService wraps in a PendingIntent. onReceive reads the reply
 * text and sends it with ReplyToConversationTask. On success it dismisses the notification; on
 * failure, or on missing text or id, it shows a toast and re-posts the notification from its
 * stored lines.
 */
package com.aldevex.chat.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.aldevex.chat.tasks.ReplyToConversationTask;

public class MessageBroadcastReceiver extends BroadcastReceiver {

    public static Intent createReplyIntent(Context context, String conversationId) {
        Intent replyIntent = new Intent(context, MessageBroadcastReceiver.class);
        // Lets the broadcast reach this app even while it is in the stopped state.
        replyIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        replyIntent.setAction("key_replyAction");
        replyIntent.putExtra("key_conversationId", conversationId);
        return replyIntent;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if ("key_replyAction".equals(intent.getAction())) {
            CharSequence reply = GcmIntentService.getReplyText(intent);
            String replyText = reply != null ? reply.toString() : null;
            final String conversationId = intent.getStringExtra("key_conversationId");

            // A missing conversation id or blank reply skips the network task and goes straight to
            // the error path.
            if (!TextUtils.isEmpty(conversationId) && !TextUtils.isEmpty(replyText)) {
                ReplyToConversationTask task = new ReplyToConversationTask(conversationId, new ReplyToConversationTask.ReplyCallback() {
                    @Override
                    public void onReplySent() {
                        GcmIntentService.dismissNotification(context, conversationId);
                    }

                    @Override
                    public void onReplyFailed() {
                        showReplyError(context, conversationId);
                    }
                });
                task.execute(replyText);
            } else {
                showReplyError(context, conversationId);
            }
        }
    }

    /**
     * Re-posting restores the conversation's notification from its stored lines without adding a
     * new line.
     */
    void showReplyError(Context context, String conversationId) {
        Toast.makeText(context, "An error occurred. Please try replying from app", Toast.LENGTH_LONG)
                .show();
        GcmIntentService.showConversationNotification(context, conversationId);
    }
}
