/*
 * Logs an analytics event named by arr[1], then continues the chain with the unchanged data. When
 * an options action array is present, it runs first as a sub-chain. Its result decides the logged
 * parameters and which targets are called, and the anonymous continuation logs and then hands the
 * original data to nextAction. Without options, a plain "onboarding" event is logged. A missing
 * nextAction throws ChatPermissionException(true) on both paths: after logging on the options
 * path, but before any logging on the plain path.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.parsers.ActionFactory;

import java.util.HashMap;
import java.util.Map;

public class OnBoardingEvent implements OnBoardingAction {

    /**
     * Wire names compared against the entries of a "targets" array. Target strings that match
     * neither are ignored.
     */
    public enum EventTarget {
        FLURRY("flurry"),
        GOOGLE("google");

        private String mName;
        EventTarget(String s) {
            mName = s;
        }

        String getName() {
            return mName;
        }
    }

    OnBoardingAction nextAction;

    String eventName;
    JsonArray options;


    /**
     * arr[1] must be the event name string. Options are taken only when arr[2] is an array;
     * otherwise they stay empty, which selects the plain logging path.
     */
    public OnBoardingEvent(JsonArray arr, OnBoardingAction nextAction) {
        this.nextAction = nextAction;

        this.eventName = arr.get(1).getAsString();

        if (arr.size() > 2 && arr.get(2).isJsonArray()) {
            this.options = arr.get(2).getAsJsonArray();
        }
        else {
            this.options = new JsonArray();
        }
    }

    /**
     * Used by the parcel creator with values already restored.
     */
    OnBoardingEvent(String eventName, JsonArray options, OnBoardingAction nextAction) {
        this.eventName = eventName;
        this.options = options;
        this.nextAction = nextAction;
    }


    @Override
    public ActionType getType() {
        return ActionType.EVENT;
    }


    @Override
    public void evaluate(final JsonElement data, final EvaluationListener listener) throws ChatPermissionException {
        // A non-empty options array becomes a sub-chain ending in the anonymous action below. The
        // listener is passed through, so the continuation uses it for nextAction.
        if (options.size() > 0) {
            // The options chain's result eventOptions decides what is logged, but nextAction still
            // receives the original data, not eventOptions.
            ActionFactory.buildOnBoardingAction(options, new OnBoardingUnknown() {
                @Override
                public void evaluate(JsonElement eventOptions, OnBoardingAction.EvaluationListener listener) throws ChatPermissionException {
                    // "targets" is removed from eventOptions before buildParams, so the target list
                    // is not logged as a parameter. This changes eventOptions itself.
                    if (eventOptions != null && eventOptions.isJsonObject() && eventOptions.getAsJsonObject().has("targets") && eventOptions.getAsJsonObject().get("targets").isJsonArray()) {
                        JsonArray targets = eventOptions.getAsJsonObject().get("targets").getAsJsonArray();

                        // remove the target
                        eventOptions.getAsJsonObject().remove("targets");

                        // For example, eventOptions
                        // {"targets":["flurry","google"],"category":"c","action":"a","x":1} first
                        // logs "onboarding"/eventName with {category:"c", action:"a", x:"1"}, then
                        // logs c/a with a null label. A target listed twice is logged twice.
                        for (int i = 0; i < targets.size(); i++) {
                            String target = targets.get(i).getAsString();

                            // Any Flurry event
                            if (target.equals(EventTarget.FLURRY.getName())) {
                                // The parameter map is rebuilt for each flurry entry from the
                                // options, which no longer include targets.
                                Map<String, String> params = buildParams(eventOptions);
                                HsAnalytics.logEvent("onboarding", eventName, null, params);
                            }
                            else if (target.equals(EventTarget.GOOGLE.getName())) {
                                String category = null;
                                String action = null;
                                String label = null;

                                // Google Analytics event built from category, action and label.
                                if (eventOptions.getAsJsonObject().has("category")) {
                                    category = eventOptions.getAsJsonObject().get("category").getAsString();
                                }
                                if (eventOptions.getAsJsonObject().has("action")) {
                                    action = eventOptions.getAsJsonObject().get("action").getAsString();
                                }
                                if (eventOptions.getAsJsonObject().has("label")) {
                                    label = eventOptions.getAsJsonObject().get("label").getAsString();
                                }

                                // Both category and action are needed; if either is missing,
                                // nothing is logged for this target. label may stay null.
                                if (category != null && action != null) {
                                    HsAnalytics.logEvent(category, action, label);
                                }
                            }
                        }
                    }
                    else {
                        // Without a targets array, all fields of eventOptions go to the same call
                        // used for the flurry target.
                        Map<String, String> params = buildParams(eventOptions);
                        // If eventOptions is null or not an object, buildParams returns an empty
                        // map, and the event is still logged without parameters.
                        HsAnalytics.logEvent("onboarding", eventName, null, params);
                    }

                    // Logging has already happened by this point, so the event is recorded even
                    // when the missing next action throws.
                    if (nextAction == null) {
                        throw new ChatPermissionException(true);
                    }
                    else {
                        nextAction.evaluate(data, listener);
                    }
                }
            }).evaluate(data, listener);
        }
        else {
            // On this path the check comes before logging, so nothing is logged when nextAction is
            // missing.
            if (nextAction == null) {
                throw new ChatPermissionException(true);
            }
            else {
                HsAnalytics.logEvent("onboarding", eventName);
                nextAction.evaluate(data, listener);
            }
        }
    }


    /**
     * Primitives are converted with getAsString, so 1 becomes "1" and strings lose their quotes.
     * Arrays, objects and JsonNull use toString, so {"ids":[1,2]} maps ids to "[1,2]".
     */
    Map<String, String> buildParams(JsonElement data) {
        Map<String, String> map = new HashMap<>();

        if (data != null && data.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject().entrySet()) {
                if (e.getValue().isJsonPrimitive()) map.put(e.getKey(), e.getValue().getAsString());
                else map.put(e.getKey(), e.getValue().toString());
            }
        }

        return map;
    }




    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes the name, the options JSON text, then nextAction. parseFromParcel reads them back
        // in that order.
        parcel.writeString(eventName);
        parcel.writeString(options.toString());
        parcel.writeParcelable(nextAction, flags);
    }


    public static final Creator<OnBoardingEvent> CREATOR = new Creator<OnBoardingEvent>() {
        @Override
        public OnBoardingEvent createFromParcel(Parcel in) {
            return parseFromParcel(in);
        }

        @Override
        public OnBoardingEvent[] newArray(int size) {
            return newArrayOf(size);
        }

        public OnBoardingEvent parseFromParcel(Parcel parcel) {
            String name = parcel.readString();
            JsonArray options = new JsonParser().parse(parcel.readString()).getAsJsonArray();
            OnBoardingAction nextAction = parcel.readParcelable(OnBoardingAction.class.getClassLoader());

            return new OnBoardingEvent(name, options, nextAction);
        }

        public OnBoardingEvent[] newArrayOf(int size) {
            return new OnBoardingEvent[size];
        }

    };
}
