/*
 * Collects successive responses into one JSON array and passes the growing array along the chain.
 * fetchInput supplies a fresh empty array, and buildAction wraps it in a link. On each evaluate,
 * that link appends the incoming response and hands the whole array to the next action. Restoring
 * from a parcel goes through the OnBoardingBuilderAction constructor that takes a Parcel.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.aldevex.chat.exceptions.ChatPermissionException;

public class OnBoardingList extends OnBoardingBuilderAction {

    @Override
    public OnBoardingAction buildAction(JsonArray spec, Object valueObject, OnBoardingAction next) {
        // The cast requires valueObject to be a JsonArray, such as the one fetchInput returns.
        return buildListAction(spec, (JsonArray) valueObject, next);
    }

    @Override
    public Object fetchInput(JsonElement resp) {
        return createArray(resp);
    }

    public OnBoardingList(JsonArray spec, OnBoardingAction next) {
        super(spec, next);
    }

    public OnBoardingList(Parcel in) {
        super(in);
    }

    /**
     * The response is not read; every call returns a new empty array.
     */
    public JsonArray createArray(JsonElement resp) {
        return new JsonArray();
    }

    @Override
    public JsonArray resolveValue(JsonArray uncleanedValue) {
        return uncleanedValue;
    }

    public OnBoardingAction buildListAction(JsonArray spec, final JsonArray list, final OnBoardingAction next) {
        return new OnBoardingUnknown(){
            @Override
            public void evaluate(JsonElement resp, EvaluationListener lstnr) throws ChatPermissionException {
                // The same captured array is reused across evaluations of this link, so each one
                // appends to it. After responses "a" and then "b", the next action sees ["a","b"].
                list.add(resp);
                next.evaluate(list, lstnr);
            }
        };
    }

    @Override
    public ActionType getType() {
        return ActionType.LIST;
    }

    public static final Parcelable.Creator<OnBoardingList> CREATOR = new Parcelable.Creator<OnBoardingList>() {
        @Override
        public OnBoardingList createFromParcel(Parcel in) {
            return parseFromParcel(in);
        }

        @Override
        public OnBoardingList[] newArray(int size) {
            return createArray(size);
        }

        public OnBoardingList parseFromParcel(Parcel in) {
            return new OnBoardingList(in);
        }

        public OnBoardingList[] createArray(int size) {
            return new OnBoardingList[size];
        }
    };
}
