/*
 * Wraps the default SharedPreferences for push state: per-conversation notification lines,
 * registration time, the token-sent flag, the last registered app version, the open conversation
 * and a legacy registration id. Lines for a conversation are kept as one string under
 * "currentNotifications" plus its id, joined by "__!!__", and split back into an array when read.
 * The clearing methods also cancel system notifications, which use the conversation id's hash or
 * 500 for the summary, and post a ChatStatusEvent so screens refresh. Handler registration is
 * forwarded to AppEventBus.
 */
package com.aldevex.chat.push;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.aldevex.BaseApplication;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.events.ChatStatusEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.tasks.RegisterDeviceTask;
import com.aldevex.chat.tasks.UnregisterDeviceTask;
import com.aldevex.events.AppEventBus;

import java.util.List;
import java.util.Set;

/**
 * For encapsulating preferences for push notifications.
 */
public class PushManager {

    /**
     * Returns true on success, and also for a user-recoverable error after showing the resolution
     * dialog with request code 9000. It returns false only for errors that cannot be recovered.
     */
    public static boolean isGooglePlayAvailable(Activity context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        boolean googlePlayAvailable = resultCode == ConnectionResult.SUCCESS;

        if (!googlePlayAvailable) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, context, 9000);
                if (dialog != null) {
                    dialog.show();
                }
                googlePlayAvailable = true;
            }
        }

        return googlePlayAvailable;
    }

    public static void registerHandler(Object posterOrHandler, boolean currentThread) {
        AppEventBus.registerHandler(posterOrHandler, currentThread);
    }

    public static void unregisterHandler(Object posterOrHandler, boolean currentThread) {
        AppEventBus.unregisterHandler(posterOrHandler, currentThread);
    }

    public static void addNotification(String conversationId, String newMessage) {
        SharedPreferences prefs = BaseApplication.getDefaultPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        String pastMessages = prefs.getString("currentNotifications" + conversationId, "");
        // The separator is added only when earlier lines exist. For example, stored "hi" plus "ok"
        // becomes "hi__!!__ok".
        pastMessages += (!TextUtils.isEmpty(pastMessages) ? "__!!__" : "") + newMessage;
        editor.putString("currentNotifications" + conversationId, pastMessages);
        editor.apply();
    }

    /**
     * Removes every conversation's stored lines but cancels no system notification.
     */
    public static void clearNotifications() {
        SharedPreferences prefs = BaseApplication.getDefaultPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        // getAll returns a snapshot of the preferences, so removing keys through the editor does
        // not disturb this loop.
        Set<String> keys = prefs.getAll().keySet();
        for (String key : keys) {
            if (key.startsWith("currentNotifications")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * Any key with the prefix counts, whatever its value.
     */
    public static boolean hasCurrentNotifications() {
        SharedPreferences prefs = BaseApplication.getDefaultPreferences();
        Set<String> keys = prefs.getAll().keySet();
        boolean result = false;
        for (String key : keys) {
            if (key.startsWith("currentNotifications")) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Removing the registration time makes isRegistrationRecent false, because the timestamp falls
     * back to 0. Stored lines are also cleared before the chat service is reset and the device
     * unregistered.
     */
    public static void reset() {
        SharedPreferences.Editor editor = BaseApplication.getDefaultPreferences().edit();
        editor.remove("deviceRegistrationTime");
        editor.apply();

        clearNotifications();

        ChatService.reset();
        UnregisterDeviceTask.unregister();
    }

    /**
     * Registers this device's push token with the chat backend in the background, unless it is
     * registered already.
     */
    public static void register() {
        RegisterDeviceTask.register(null);
    }

    public static boolean isRegistrationRecent() {
        final SharedPreferences prefs = BaseApplication.getDefaultPreferences();
        long timestamp = prefs.getLong("deviceRegistrationTime", 0);
        // For example, a registration three minutes ago gives true, six minutes ago gives false,
        // and never saved gives false.
        return (System.currentTimeMillis() - timestamp) < DateUtils.MINUTE_IN_MILLIS * 5;
    }

    public static String[] getNotifications(String conversationId) {
        final SharedPreferences prefs = BaseApplication.getDefaultPreferences();
        String messages = prefs.getString("currentNotifications" + conversationId, null);
        // A missing or empty value gives an empty array; callers rely on its length for counts and
        // titles.
        return messages != null && !TextUtils.isEmpty(messages)
                ? messages.split("__!!__")
                : new String[0];
    }

    /**
     * Stops at the first conversation that has at least one stored line.
     */
    public static boolean hasNotificationsFor(List<ChatConversation> conversations) {
        boolean hasNotifications = false;
        for (ChatConversation conversation : conversations) {
            String[] conversationNotifications = PushManager.getNotifications(conversation.getId());
            if (conversationNotifications != null && conversationNotifications.length > 0) {
                hasNotifications = true;
                break;
            }
        }
        return hasNotifications;
    }

    /**
     * Clears every conversation's lines first, then cancels the notification of each listed
     * conversation with a non-null id, and posts a single change event.
     */
    public static void clearConversationNotifications(Context context, List<ChatConversation> conversations) {
        clearNotifications();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (ChatConversation conversation : conversations) {
            if (conversation.getId() != null) {
                notificationManager.cancel(conversation.getId().hashCode());
            }
        }
        postNotificationsChanged();
    }

    public static void clearConversationNotification(Context context, ChatConversation conversation) {
        clearNotification(context, conversation.getId());
    }

    /**
     * The stored lines are removed before hasCurrentNotifications runs, so the summary check
     * already sees this conversation as cleared.
     */
    public static void clearNotification(Context context, String conversationId) {
        SharedPreferences.Editor editor = BaseApplication.getDefaultPreferences().edit();
        editor.remove("currentNotifications" + conversationId);
        editor.apply();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (conversationId != null) {
            notificationManager.cancel(conversationId.hashCode());
        }

        if (!hasCurrentNotifications()) {
            // Dismiss the summary when the last conversation notification is cleared
            notificationManager.cancel(500);
        }

        postNotificationsChanged();
    }

    private static void postNotificationsChanged() {
        AppEventBus.postEvent(new ChatStatusEvent(true, false));
    }

    /**
     * Compares the legacy id and the version saved at registration with the current build. For
     * example, a fresh install has "" and Integer.MIN_VALUE, and the version mismatch gives true.
     */
    public static boolean needsRegistration() {
        String registrationId = PushManager.getRegistrationId();
        int registeredVersion = PushManager.getLastAppVersion();
        int currentVersion = BaseApplication.getVersionCode();
        return !TextUtils.isEmpty(registrationId) || registeredVersion != currentVersion;
    }

    public static boolean isTokenSentToServer() {
        return BaseApplication.getDefaultPreferences().getBoolean("tokenSentToServer", false);
    }

    public static void resetTokenSent() {
        setTokenSentToServer(false);
    }

    /**
     * Clearing removes the key, so isTokenSentToServer falls back to false.
     */
    public static void setTokenSentToServer(boolean sent) {
        SharedPreferences.Editor editor = BaseApplication.getDefaultPreferences().edit();

        if (sent) {
            editor.putBoolean("tokenSentToServer", true);
        } else {
            editor.remove("tokenSentToServer");
        }

        editor.apply();
    }

    public static void saveAppVersion() {
        SharedPreferences.Editor editor = BaseApplication.getDefaultPreferences().edit();
        editor.putInt("lastAppVersion", BaseApplication.getVersionCode());
        editor.apply();
    }

    public static void saveRegistrationTime() {
        SharedPreferences.Editor editor = BaseApplication.getDefaultPreferences().edit();
        editor.putLong("deviceRegistrationTime", System.currentTimeMillis());
        editor.apply();
    }

    private static int getLastAppVersion() {
        // Integer.MIN_VALUE marks a version that was never saved, so it never equals a real
        // version code.
        return BaseApplication.getDefaultPreferences().getInt("lastAppVersion", Integer.MIN_VALUE);
    }

    public static String getCurrentConversationId() {
        // Defaults to "" when no conversation has been set as open.
        return BaseApplication.getDefaultPreferences().getString("currentConversationId", "");
    }

    public static void setCurrentConversationId(String conversationId) {
        SharedPreferences.Editor editor = BaseApplication.getDefaultPreferences().edit();
        editor.putString("currentConversationId", conversationId);
        editor.apply();
    }

    @Deprecated
    public static String getRegistrationId() {
        String registrationId = getLegacyRegistrationId();
        if (registrationId == null || registrationId.isEmpty()
                || getLastAppVersion() != BaseApplication.getVersionCode()) {
            registrationId = "";
        }
        return registrationId;
    }

    @Deprecated
    public static void clearLegacyRegistration() {
        SharedPreferences.Editor editor = BaseApplication.getDefaultPreferences().edit();
        editor.remove("gcmRegistrationId");
        editor.remove("deviceRegistrationTime");
        editor.apply();
    }

    @Deprecated
    private static String getLegacyRegistrationId() {
        final SharedPreferences prefs = BaseApplication.getDefaultPreferences();
        return prefs.getString("gcmRegistrationId", null);
    }
}
