/*
 * Defines the contract shared by the chained onboarding steps. Each action can be parceled,
 * reports its kind through ActionType, and in evaluate either forwards JSON data to a following
 * action or stops the chain by calling EvaluationListener.onEvaluated. ActionType maps the wire
 * strings used in action arrays to constants, so a parser can choose a concrete step.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.aldevex.chat.exceptions.ChatPermissionException;

public interface OnBoardingAction extends Parcelable {

    /**
     * Receives the action that stopped the chain, together with the data it holds at that point.
     * Every shown action that reports here passes success as true.
     */
    interface EvaluationListener {
        void onEvaluated(OnBoardingAction action, JsonElement data, boolean success);
    }


    enum ActionType {
        ACTION_SHEET("action-sheet"),
        ACTIONS("actions"),
        BUTTON("buttons"),
        CHOOSE_AUTH_TYPE("choose-auth-type"),
        CONSTANT("constant"),
        DEEP_LINK_WHEN_COMPLETE("deep-link-when-complete"),
        DICTIONARY("dictionary"),
        EVENT("event"),
        GET_FIELD("get-field"),
        GET_PREF("get-pref"),
        GUESS_NAME("guess-name"),
        IDENTITY("identity"),
        LIST("list"),
        MERGE_DICTIONARIES("merge-dictionaries"),
        MESSAGE("message"),
        REMOVE_FIELDS("remove-fields"),
        REQUEST("http"),
        REQUEST_NO_SCRIPT("http-noscript"),
        SET_FIELDS("set-fields"),
        SET_PREF("set-pref"),
        SUPPORTS("supports"),
        STACKED_BUTTONS("stacked-buttons"),
        TERMINATOR("terminator"),
        UNKNOWN("unknown"),
        USER_INPUT("user-input"),
        WAIT_FOR_FIRST_LAUNCH_DETAILS("wait-for-first-launch-details");


        private String name;

        ActionType(String n) {
            name = n;
        }

        String getName() {
            return name;
        }

        /**
         * Scans the constants in declaration order and compares each wire string with equals. It
         * returns null, not UNKNOWN, when nothing matches. For example, "http" gives REQUEST,
         * while "HTTP" or a null argument gives null.
         */
        public static ActionType getActionType(String c) {
            ActionType result = null;

            for (ActionType a : ActionType.values()) {
                if (a.getName().equals(c)) {
                    result = a;
                    break;
                }
            }

            return result;
        }
    }


    /**
     * Implementations either pass data on to their next action or hand control back through
     * listener.onEvaluated. They may throw ChatPermissionException.
     */
    void evaluate(JsonElement data, EvaluationListener listener) throws ChatPermissionException;
    ActionType getType();

    Creator<OnBoardingAction> CREATOR = new Creator<OnBoardingAction>() {
        @Override
        public OnBoardingAction createFromParcel(Parcel in) {
            return parseFromParcel(in);
        }

        @Override
        public OnBoardingAction[] newArray(int size) {
            return newArrayOf(size);
        }


        public OnBoardingAction parseFromParcel(Parcel parcel) {
            return null;
        }

        public OnBoardingAction[] newArrayOf(int size) {
            return new OnBoardingAction[size];
        }

    };
}
