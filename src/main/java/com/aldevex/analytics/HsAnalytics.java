/*
 * Sends each analytics event to Flurry, to Intercom when the config enables it, to Google
 * Analytics and to a chat service's event tracker, all through static methods over a lazily
 * created singleton. Every logEvent overload ends in the six-argument version, which builds one
 * size-capped parameter map and hands it to each destination in turn; the chat-service call runs
 * later on a background thread. The singleton holds the GA tracker and three dimension strings
 * (MLS name, user type, audience), which the update methods compute from preferences and config
 * and which each GA hit reads.
 */
package com.aldevex.analytics;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.aldevex.BaseApplication;
import com.aldevex.chat.ChatManager;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.config.AppConfig;
import com.aldevex.helpers.AgentBranding;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.MlsRegistry;

import io.intercom.android.sdk.Intercom;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HsAnalytics {
    public static final String TAG = HsAnalytics.class.getSimpleName();
    private static HsAnalytics instance;

    Tracker tracker;

    /**
     * Static, but created in the private constructor, so they exist only after the first
     * getInstance call.
     */
    static LinkedBlockingQueue<Runnable> queue;
    static ThreadPoolExecutor executor;

    String mlsName = "Unknown";
    String userType = "Unknown";
    String audience = "";

    private HsAnalytics() {
        queue = new LinkedBlockingQueue();
        // Because the queue is unbounded, the pool never grows past its one core thread, so
        // chat-service events are sent one at a time in the order they were queued.
        executor = new ThreadPoolExecutor(1, 5, 5000, TimeUnit.MILLISECONDS, queue);
        // The tracker can be null; hasTracker is checked before every GA send.
        tracker = BaseApplication.getAnalyticsTracker();
    }

    // Drops the eldest entries once more than maxSize are held
    static class MaxSizeHashMap<K, V> extends LinkedHashMap<K, V> {
        private final int maxSize;

        /**
         * maxSize is assigned before putAll because removeEldestEntry reads it while the copy is
         * being filled, so a source map larger than maxSize is trimmed during the copy.
         */
        public MaxSizeHashMap(Map<K, V> map, int maxSize) {
            this.maxSize = maxSize;
            if (map != null)
                putAll(map);
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
        {
            return size() > maxSize;
        }
    }

    /**
     * Runs on the executor and forwards the combined name and the shared params map to the chat
     * service after logEvent has returned.
     */
    class EventTask implements Runnable {
        private String eventName;
        private Map<String, String> params;

        public EventTask(String eventName, Map<String, String> params) {
            this.eventName = eventName;
            this.params = params;
        }

        @Override
        public void run() {
            ChatService.create().trackEvent(eventName, params);
            queue.remove(this);
        }
    }

    /**
     * Any static entry point can trigger this first construction, which also builds the executor
     * and fetches the tracker.
     */
    private static HsAnalytics getInstance() {
        if (instance == null)
            instance = new HsAnalytics();
        return instance;
    }

    /* - - - - Log events - - - - */

    public static void logEvent(String category, String action) {
        // The shorter overloads fill the missing label, event name, params and home with null; a
        // null event name makes Flurry fall back to "category > action".
        logEvent(category, action, null, null, null);
    }

    public static void logEvent(String category, String action, String label) {
        logEvent(category, action, label, null, null);
    }

    public static void logEvent(String category, String action, String label, Map<String, String> params) {
        logEvent(category, action, label, null, params, null);
    }

    public static void logEvent(String category, String action, String label, String eventName) {
        logEvent(category, action, label, eventName, null, null);
    }

    public static void logEvent(String category, String action, String label, String eventName, Map<String, String> params) {
        logEvent(category, action, label, eventName, params, null);
    }

    public static void logEvent(String category, String action, String label, String eventName, Map<String, String> params, HomeAnnotation selectedHome) {
        // The same map object goes to Flurry, Intercom and the queued task, and the task reads it
        // later on the executor thread. GA receives only the label, never these params.
        params = buildParams(params, label, selectedHome);
        logFlurryEvent(category, action, eventName, params);
        logIntercomEvent(action, params);
        getInstance().sendGaEvent(category, action, label, 0);
        getInstance().queueEvent(category, action, params);
    }

    public static void sendScreenView(String name) {
        if (hasTracker()) {
            // The screen name is set on the tracker for this hit and cleared to null after
            // sending, so it is not carried onto later hits. Only the MLS (index 3) and user type
            // (index 2) dimensions are attached here; audience is not.
            getInstance().tracker.setScreenName(name);
            HitBuilders.ScreenViewBuilder hitBuilder = new HitBuilders.ScreenViewBuilder();

            String mlsName = getInstance().mlsName;
            if (!TextUtils.isEmpty(mlsName))
                hitBuilder.setCustomDimension(3, mlsName);

            String userType = getInstance().userType;
            if (!TextUtils.isEmpty(userType))
                hitBuilder.setCustomDimension(2, userType);

            getInstance().tracker.send(hitBuilder.build());
            getInstance().tracker.setScreenName(null);
        }
    }

    /**
     * Branded apps give non-agent roles the agent label and agent roles an empty audience.
     * Unbranded apps give "listhub-consumer", matched in any case, an empty audience and every
     * other role "Company". An empty audience is later left off GA hits.
     */
    public static void updateAudience() {
        SharedPreferences preferences = BaseApplication.getAppPreferences();
        String role = preferences.getString("role", "");

        String audience;
        if (AgentBranding.isAppBranded()) {
            if (!AgentBranding.isAgentRole()) {
                audience = AgentBranding.getAgentLabel();
            } else {
                audience = "";
            }
        } else {
            if ("listhub-consumer".equalsIgnoreCase(role)) {
                audience = "";
            } else {
                audience = "Company";
            }
        }
        getInstance().audience = audience;
    }

    public static void updateMlsName() {
        SharedPreferences preferences = BaseApplication.getAppPreferences();

        int mlsId = 0;
        // A missing, non-numeric or "0" value leaves mlsId at 0; "abc", for example, fails to
        // parse, so the int preference "currentMls" is tried next.
        try { mlsId = Integer.parseInt(preferences.getString("currentMlsId", "0")); } catch (NumberFormatException nfe) { }

        if (mlsId == 0)
            mlsId = preferences.getInt("currentMls", 0);

        String mlsName;
        // With no id from either preference, the registry's single-MLS name is used. An empty
        // result from either lookup becomes "Unknown".
        if (mlsId == 0)
            mlsName = MlsRegistry.getInstance().getOnlyMlsName();
        else
            mlsName = MlsRegistry.getInstance().getMlsName(mlsId);

        if (TextUtils.isEmpty(mlsName))
            mlsName = "Unknown";
        getInstance().mlsName = mlsName;
    }

    public static void updateUserType() {
        SharedPreferences preferences = BaseApplication.getAppPreferences();

        String userType = "";
        // When chat is enabled, the chat user's source id takes precedence over the stored role.
        // The switch matches case-sensitively, unlike updateAudience, so "Agent" falls to
        // "Unknown". When chat is disabled, every user counts as "IDX Consumer".
        if (AppConfig.getInstance().getBoolean("mraEnableChat")) {
            ChatParticipant participant = ChatManager.getInstance().getCurrentUser();
            String role;
            if (participant != null && !TextUtils.isEmpty(participant.getSourceId()))
                role = participant.getSourceId();
            else
                role = preferences.getString("role", "");

            switch (role) {
                case "agent":
                case "verified-agent":
                    userType = "Verified Agent";
                    break;
                case "unverified-agent":
                    userType = "Unverified Agent";
                    break;
                case "idx-consumer":
                    userType = "IDX Consumer";
                    break;
                case "listhub-consumer":
                    userType = "ListHub";
                    break;
                default:
                    userType = "Unknown";
            }
        } else {
            userType = "IDX Consumer";
        }

        getInstance().userType = userType;
    }

    public static void resetDimensions() {
        // null values are skipped by both GA senders, so hits carry no dimensions until the update
        // methods run again.
        getInstance().mlsName = null;
        getInstance().userType = null;
        getInstance().audience = null;
    }

    /* - - - - Helpers - - - - */

    private void queueEvent(String category, String action, Map<String, String> params) {
        // Uses the same "category > action" form that Flurry defaults to, ignoring any custom
        // event name, and returns as soon as the task is queued.
        String eventName = category + " > " + action;
        executor.execute(new EventTask(eventName, params));
    }

    private void sendGaEvent(String category, String action, String label, long value) {
        if (hasTracker()) {
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label);
            // A value of 0 means no value is set; logEvent always passes 0.
            if (value != 0)
                builder.setValue(value);

            // add custom dimensions
            if (!TextUtils.isEmpty(mlsName))
                builder.setCustomDimension(3, mlsName);
            if (!TextUtils.isEmpty(userType))
                builder.setCustomDimension(2, userType);
            if (!TextUtils.isEmpty(audience))
                builder.setCustomDimension(1, audience);

            tracker.send(builder.build());
        }
    }

    private static void logFlurryEvent(String category, String action, String eventName, Map<String, String> params) {
        // A null or empty eventName yields, for example, "Search > Save" for category "Search" and
        // action "Save".
        FlurryAgent.logEvent(TextUtils.isEmpty(eventName)? category + " > " + action : eventName, params);
    }

    public static void logIntercomEvent(String action, Map<String, String> params) {
        if (isIntercomEnabled())
            Intercom.client().logEvent(action, params);
    }

    /**
     * Copies the caller's map into a new capped map, so the caller's map is not modified. Entries
     * added afterwards can push earlier ones out in insertion order. With 4 caller params, the
     * label makes 5 and a home with coordinates adds 6 more, giving 11, so the first caller entry
     * is dropped. The 2 branding keys then drop two more.
     */
    private static Map<String, String> buildParams(Map<String, String> params, String label, HomeAnnotation selectedHome) {
        if (params == null)
            params = new HashMap<>();
        params = new MaxSizeHashMap<>(params, 10); // keeps at most 10 params

        // label
        if (!TextUtils.isEmpty(label))
            params.put("label", label);

        // add listing details
        if (selectedHome != null) {
            params.put("ShortCode", AppConfig.getInstance().getString("mraCustomerShortCode"));
            params.put("MLSID", String.valueOf(selectedHome.getMlsId()));
            params.put("MLSNumber", selectedHome.getMls());
            params.put("Address", selectedHome.getAddressLine());
            params.put("ListingShortCode", selectedHome.getCustomerShortCode());
            if (selectedHome.getCoordinate() != null)
                params.put("ListingCoords", String.format(Locale.getDefault(), "%s, %s",
                        selectedHome.getCoordinate().getLatitude(), selectedHome.getCoordinate().getLongitude()));
        }

        // add branded agent details
        if (AgentBranding.isAppBranded()) {
            SharedPreferences preferences = BaseApplication.getAppPreferences();
            params.put("BrandedAgentId", preferences.getString("agentId", ""));
            params.put("BrandedAgentName", preferences.getString("agentName", ""));
        }

        return params;
    }

    private static boolean hasTracker() {
        return getInstance().tracker != null;
    }

    private static boolean isIntercomEnabled() {
        return AppConfig.getInstance().getBoolean("mraEnableIntercomSupport");
    }

}
