/*
 * Implements an auth-type choice step whose evaluate only reports itself to the listener; the
 * caller's outcome then arrives through onEvent. A failed choice builds an alternative chain from
 * the second entry of authConfig, continuing into nextAction, and starts it with an empty JSON
 * object. A successful choice forwards the event data straight to nextAction. The full config
 * array and nextAction are parceled.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.parsers.ActionFactory;

public class OnBoardingChooseAuthType implements OnBoardingAction, EventListener {

    /**
     * Index 1 must hold a JSON array of actions. It is read only on the failure path of onEvent.
     */
    private JsonArray authConfig;
    private OnBoardingAction nextAction;


    public OnBoardingChooseAuthType(JsonArray authConfig, OnBoardingAction nextAction) {
        this.authConfig = authConfig;
        this.nextAction = nextAction;
    }

    @Override
    public void evaluate(JsonElement data, EvaluationListener listener) throws ChatPermissionException {
        listener.onEvaluated(this, data, true);
    }


    @Override
    public void onEvent(JsonElement data, EvaluationListener listener, boolean success) throws ChatPermissionException {
        // On failure, the incoming data is dropped and the alternative chain starts from a new,
        // empty JsonObject.
        if (!success) {
            OnBoardingAction next = ActionFactory.buildOnBoardingAction(authConfig.get(1).getAsJsonArray(), nextAction);
            next.evaluate(new JsonObject(), listener);
        }
        else {
            // On success with no next action, ChatPermissionException(true) is thrown.
            if (nextAction == null) {
                throw new ChatPermissionException(true);
            }
            else {
                nextAction.evaluate(data, listener);
            }
        }
    }



    @Override
    public ActionType getType() {
        return ActionType.CHOOSE_AUTH_TYPE;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes the config as JSON text, then nextAction. parseFromParcel reads them back in that
        // order.
        parcel.writeString(authConfig.toString());
        parcel.writeParcelable(nextAction, flags);
    }

    public static final Creator<OnBoardingChooseAuthType> CREATOR = new Creator<OnBoardingChooseAuthType>() {
        @Override
        public OnBoardingChooseAuthType createFromParcel(Parcel in) {
            return parseFromParcel(in);
        }

        @Override
        public OnBoardingChooseAuthType[] newArray(int size) {
            return newArrayOf(size);
        }

        public OnBoardingChooseAuthType parseFromParcel(Parcel parcel) {
            JsonArray authConfig = new JsonParser().parse(parcel.readString()).getAsJsonArray();
            OnBoardingAction nextAction = parcel.readParcelable(OnBoardingAction.class.getClassLoader());

            return new OnBoardingChooseAuthType(authConfig, nextAction);
        }

        public OnBoardingChooseAuthType[] newArrayOf(int size) {
            return new OnBoardingChooseAuthType[size];
        }

    };
}
