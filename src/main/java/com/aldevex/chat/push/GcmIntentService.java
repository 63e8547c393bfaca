/*
 * Handles incoming push intents on the IntentService worker thread. Intercom pushes go to the
 * Intercom client. Token-verification pushes confirm the device registration with the chat
 * backend. Chat pushes for a logged-in agent either refresh listening screens through the event
 * bus or become a system notification. Notification lines build up per conversation in
 * PushManager's preferences, and on Android N and later a group summary with id 500 is posted next
 * to a per-conversation notification that carries an inline reply action handled by
 * MessageBroadcastReceiver. The static helpers are also called by that receiver to dismiss or
 * re-show a conversation's notification.
 */
package com.aldevex.chat.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.activities.ChatContainerActivity;
import com.aldevex.activities.ChatContainerTabletActivity;
import com.aldevex.chat.ChatManager;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.OperationResult;
import com.aldevex.chat.events.ChatStatusEvent;
import com.aldevex.auth.AgentSessionManager;
import com.aldevex.events.AppEventBus;
import com.aldevex.util.Logger;

import io.intercom.android.sdk.push.IntercomPushClient;

import java.util.Date;

/**
 * For handling messages from Google Cloud Messaging.
 */
public class GcmIntentService extends IntentService {
    private final static String TAG = GcmIntentService.class.getSimpleName();
    /**
     * Used to recognise Intercom payloads so they never reach the chat handling below.
     */
    private final IntercomPushClient intercomPushClient = new IntercomPushClient();

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gives an empty bundle, so the checks below still run without an intent.
        Bundle extras = intent != null ? intent.getExtras() : new Bundle();

        if (intercomPushClient.isIntercomPush(extras)) {
            intercomPushClient.handlePush(this.getApplication(), extras);
        } else if (!extras.containsKey("receiver") || !"intercom_sdk".equals(extras.getString("receiver"))) {
            if (extras.containsKey("verification-token")) {
                // Verification is only acted on within five minutes of the last saved registration
                // time. If the backend reports an error or a false result, PushManager.reset drops
                // the registration, stored notification lines and chat service state, and
                // unregisters the device.
                if (PushManager.isRegistrationRecent()) {
                    String token = extras.getString("verification-token");
                    // verifyPushToken returns its result directly, so the backend call completes
                    // on this worker thread before the intent is completed.
                    OperationResult<Boolean> result = ChatService.create().verifyPushToken(token);
                    if (result.hasError() || !result.getValue()) {
                        PushManager.reset();
                    }
                }
            } else if (!extras.isEmpty() && AgentSessionManager.isLoggedIn()) {
                // Any other non-empty payload is handled only while an agent session is logged in;
                // otherwise it is dropped silently.
                handleGcmPush(intent, extras);
            }

            if (intent != null) {
                // Releases the wake lock taken when the broadcast receiver started this service
                // for this intent, after handling has finished.
                GcmBroadcastReceiver.completeWakefulIntent(intent);
            }
        }
    }

    /**
     * Opens the phone or tablet chat container for the conversation, with its parent activities on
     * the back stack. The request code is the id's hash, or 500 for a null id, so each
     * conversation keeps its own PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of an
     * existing one instead of adding another. A null id is used for the group summary.
     */
    public static PendingIntent createContentPendingIntent(Context context, String conversationId) {
        Class<?> activityClass = BaseApplication.isTablet()
                ? ChatContainerTabletActivity.class : ChatContainerActivity.class;

        Intent notificationIntent = new Intent(context, activityClass);
        Bundle arguments = ChatContainerActivity.createArguments(conversationId, true);
        notificationIntent.putExtras(arguments);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(notificationIntent);
        int requestCode = conversationId != null ? conversationId.hashCode() : 500;
        return stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent createReplyPendingIntent(Context context, String conversationId) {
        PendingIntent replyIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent intent = MessageBroadcastReceiver.createReplyIntent(context, conversationId);
            intent.putExtras(ChatContainerActivity.createArguments(conversationId, true));
            // A null conversation id throws here. The +999 offset keeps this broadcast's request
            // code apart from the content intent's hash for the same conversation. Below N the
            // method returns null, and buildReplyAction then adds no reply action.
            replyIntent = PendingIntent.getBroadcast(context, conversationId.hashCode() + 999, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return replyIntent;
    }

    private void handleGcmPush(Intent intent, Bundle extras) {
        // Only plain "gcm" data messages are handled; a null or any other message type is ignored.
        String messageType = getGcmMessageType(intent);
        if (messageType != null) {
            switch (messageType) {
                case "gcm":
                    Logger.debug(TAG, "Push notification was received: Any subscribers registered? " + AppEventBus.hasSubscriberFor(ChatStatusEvent.class));

                    final boolean hasPushHandlers = AppEventBus.hasPushHandlers();
                    String conversationId = extras.getString("conversation");

                    // If any push handler is registered, or the push is for the conversation saved
                    // as currently open, screens are refreshed through a ChatStatusEvent instead
                    // of a notification. The current id defaults to "", so a push with no
                    // conversation never matches it.
                    if (hasPushHandlers || PushManager.getCurrentConversationId().equals(conversationId)) {
                        AppEventBus.postEvent(new ChatStatusEvent(true, false, true));
                    } else {
                        String body = extras.getString("message");
                        postConversationNotification(this, conversationId, body, false);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The conversation id must be non-null. PushManager.clearNotification then drops the stored
     * lines, cancels the summary once none remain, and posts a change event.
     */
    public static void dismissNotification(Context context, String conversationId) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(conversationId.hashCode());
        PushManager.clearNotification(context, conversationId);
    }

    public static void showConversationNotification(Context context, String conversationId) {
        // Rebuilds the notification from the stored lines only: nothing is appended and no
        // conversations-changed event is posted.
        postConversationNotification(context, conversationId, "", true);
    }

    private static void postConversationNotification(Context context, String conversationId, String body, boolean historicalOnly) {
        // Read before the new line is stored, so this is true only if some conversation, including
        // this one, already had lines. When true, the summary gets an app-opening content intent
        // built with a null id; otherwise it has none.
        boolean hasMultiple = PushManager.hasCurrentNotifications();
        PendingIntent contentPendingIntent = createContentPendingIntent(context, conversationId);
        if (contentPendingIntent != null) {
            if (!historicalOnly) {
                PushManager.addNotification(conversationId, body);
            }

            // Read after the append. For example, a third message gives three lines and a title
            // for a quantity of 3.
            String[] messages = PushManager.getNotifications(conversationId);
            String title = getNewMessagesTitle(messages);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

            NotificationCompat.InboxStyle inboxStyle = buildInboxStyle(messages);
            NotificationCompat.Action replyAction = buildReplyAction("Reply", createReplyPendingIntent(context, conversationId));

            NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder = new NotificationCompat.Builder(context)
                        .setColor(ContextCompat.getColor(context, R.color.primary_color))
                        .setSmallIcon(R.drawable.logo_notification)
                        .setStyle(inboxStyle)
                        .setContentTitle(title)
                        .setContentIntent(hasMultiple ? createContentPendingIntent(context, null) : null)
                        .setGroupSummary(true)
                        .setGroup("key_notificationBundleId");

                // The summary always uses id 500, the same id PushManager cancels when no
                // conversation lines remain.
                notificationManager.notify(500, builder.build());

                // Per-conversation child in the same group, carrying the conversation's content
                // intent and, when built, the reply action.
                builder = new NotificationCompat.Builder(context);
                builder
                        .setColor(ContextCompat.getColor(context, R.color.primary_color))
                        .setSmallIcon(R.drawable.logo_notification)
                        .setContentTitle(title)
                        .setTicker(body)
                        .setStyle(inboxStyle)
                        .setGroup("key_notificationBundleId")
                        .setContentIntent(contentPendingIntent)
                        .setWhen(new Date().getTime());

                if (replyAction != null) {
                    builder.addAction(replyAction);
                }

            } else {
                // Before N there is a single notification per conversation, with no group, summary
                // or reply action.
                builder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.logo_notification)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setContentIntent(contentPendingIntent)
                        .setStyle(inboxStyle)
                        .setTicker(body)
                        .setWhen(new Date().getTime());
            }
            // Plays the bundled tone through an android.resource URI built from the package name
            // and the raw resource id.
            Uri soundUri = Uri.parse(String.format("%s://%s/%s", ContentResolver.SCHEME_ANDROID_RESOURCE, context.getPackageName(), R.raw.home_spotter_tone));
            builder.setSound(soundUri);
            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
            // Keyed by the conversation id's hash, so each new message replaces that
            // conversation's notification, and the cancel calls in dismissNotification and
            // PushManager use the same id. A null id throws here.
            notificationManager.notify(conversationId.hashCode(), notification);

            if (!historicalOnly) {
                // Only a newly received message changes the conversations list, so re-shown
                // notifications skip this event.
                ChatManager.getInstance().postConversationsChanged();
            }
        }
    }

    private static String getNewMessagesTitle(String[] messages) {
        // Picks the plural form by line count. A re-shown conversation with no stored lines gets
        // the form for 0.
        return BaseApplication.getAppResources().getQuantityString(R.plurals.new_messages, messages.length, messages.length);
    }

    private static NotificationCompat.InboxStyle buildInboxStyle(String[] messages) {
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        int maxMessages = 5;
        // Shows only the five newest lines. For example, 8 lines start at index 3 and add indices
        // 3 to 7; 3 lines start at 0.
        int i = (messages.length > maxMessages) ? (messages.length - maxMessages) : 0;
        for (; i < messages.length; i++) {
            inboxStyle.addLine(messages[i]);
        }
        return inboxStyle;
    }

    private static NotificationCompat.Action buildReplyAction(String replyLabel, PendingIntent replyPendingIntent) {
        NotificationCompat.Action replyAction = null;
        if (replyPendingIntent != null) {
            // This key must match the one getReplyText reads from the reply broadcast.
            RemoteInput replyInput = new RemoteInput.Builder("key_inlineReply")
                    .setLabel(replyLabel)
                    .build();

            replyAction = new NotificationCompat.Action.Builder(R.drawable.icv_create_white_24dp, replyLabel, replyPendingIntent)
                    .addRemoteInput(replyInput)
                    .build();
        }
        return replyAction;
    }

    private String getGcmMessageType(Intent intent) {
        return GoogleCloudMessaging.getInstance(this).getMessageType(intent);
    }

    /**
     * Returns null when the intent carries no RemoteInput results or no text under the reply key.
     */
    public static CharSequence getReplyText(Intent intent) {
        CharSequence replyText = null;
        Bundle results = RemoteInput.getResultsFromIntent(intent);

        if (results != null) {
            replyText = results.getCharSequence("key_inlineReply");
        }
        return replyText;
    }
}
