/*
 * Replaces whatever data arrives with a fixed JSON value and passes that value to the next action.
 * OnBoardingBuilderAction wraps each generated step in one of these, so that each value step
 * receives the original conversation data. The value is parceled as JSON text and parsed back with
 * JsonParser.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.aldevex.chat.exceptions.ChatPermissionException;

public class OnBoardingConstant implements OnBoardingAction {

    private final JsonElement value;
    private final OnBoardingAction nextAction;

    /**
     * OnBoardingConstant constructor.
     *
     * For the constant array pattern, one can pass over values to the next action.
     */
    public OnBoardingConstant(JsonElement value, OnBoardingAction nextAction) {
        this.value = value;
        this.nextAction = nextAction;
    }


    @Override
    public void evaluate(JsonElement data, OnBoardingAction.EvaluationListener listener) throws ChatPermissionException {
        // Without a next action, ChatPermissionException(true) is thrown instead of reporting to
        // the listener.
        if (nextAction == null) {
            throw new ChatPermissionException(true);
        }
        else {
            // The data argument is ignored. For example, a constant of {"a":1} always hands
            // {"a":1} to the next action, whatever data arrived.
            nextAction.evaluate(value, listener);
        }
    }

    @Override
    public ActionType getType() {
        return ActionType.CONSTANT;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // value must not be a Java null here, because toString would throw. A JsonNull writes
        // "null" and is parsed back to JsonNull.
        parcel.writeString(value.toString());
        parcel.writeParcelable(nextAction, 0);
    }

    public static final Creator<OnBoardingConstant> CREATOR = new Creator<OnBoardingConstant>() {
        @Override
        public OnBoardingConstant createFromParcel(Parcel in) {
            return parseFromParcel(in);
        }

        @Override
        public OnBoardingConstant[] newArray(int size) {
            return newArrayOf(size);
        }

        public OnBoardingConstant parseFromParcel(Parcel parcel) {
            JsonElement value = new JsonParser().parse(parcel.readString());
            OnBoardingAction nextAction = parcel.readParcelable(OnBoardingAction.class.getClassLoader());
            return new OnBoardingConstant(value, nextAction);
        }

        public OnBoardingConstant[] newArrayOf(int size) {
            return new OnBoardingConstant[size];
        }

    };
}
