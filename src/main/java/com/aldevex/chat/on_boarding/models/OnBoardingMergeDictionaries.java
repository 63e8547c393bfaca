/*
 * Merges the members of JSON object responses into one dictionary and passes that dictionary along
 * the chain. fetchInput supplies a fresh empty JsonObject. buildAction wraps it in a link that
 * copies the response's top-level members into it on each evaluation. Restoring from a parcel goes
 * through the OnBoardingBuilderAction constructor that takes a Parcel.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.aldevex.chat.exceptions.ChatPermissionException;

import java.util.Map;

public class OnBoardingMergeDictionaries extends OnBoardingBuilderAction {

    @Override
    public OnBoardingAction buildAction(JsonArray spec, Object valueObject, OnBoardingAction next) {
        // The cast requires valueObject to be a JsonObject, such as the one createDictionary
        // returns.
        return buildMergeAction(spec, (JsonObject) valueObject, next);
    }

    @Override
    public Object fetchInput(JsonElement resp) {
        return createDictionary(resp);
    }

    public OnBoardingMergeDictionaries(JsonArray spec, OnBoardingAction next) {
        super(spec, next);
    }

    public OnBoardingMergeDictionaries(Parcel in) {
        super(in);
    }

    /**
     * The response is ignored; each call makes a new empty object.
     */
    public JsonObject createDictionary(JsonElement resp) {
        return new JsonObject();
    }

    @Override
    public JsonArray resolveValue(JsonArray uncleanedValue) {
        return uncleanedValue;
    }

    public OnBoardingAction buildMergeAction(JsonArray spec, final JsonObject dictionary, final OnBoardingAction next) {
        return new OnBoardingUnknown(){
            @Override
            public void evaluate(JsonElement resp, EvaluationListener lstnr) throws ChatPermissionException {
                // A response that is not a JSON object adds nothing, but the dictionary is still
                // passed on. The merge is shallow and later keys win: dictionary {"a":1} with
                // response {"a":2,"b":3} becomes {"a":2,"b":3}. A nested object under a key is
                // replaced whole, not merged.
                if(resp.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> entry : resp.getAsJsonObject().entrySet()) {
                        dictionary.add(entry.getKey(), entry.getValue());
                    }
                }
                next.evaluate(dictionary, lstnr);
            }
        };
    }

    @Override
    public ActionType getType() {
        return ActionType.MERGE_DICTIONARIES;
    }

    public static final Parcelable.Creator<OnBoardingMergeDictionaries> CREATOR = new Parcelable.Creator<OnBoardingMergeDictionaries>() {
        @Override
        public OnBoardingMergeDictionaries createFromParcel(Parcel in) {
            return parseFromParcel(in);
        }

        @Override
        public OnBoardingMergeDictionaries[] newArray(int size) {
            return createArray(size);
        }

        public OnBoardingMergeDictionaries parseFromParcel(Parcel in) {
            return new OnBoardingMergeDictionaries(in);
        }

        public OnBoardingMergeDictionaries[] createArray(int size) {
            return new OnBoardingMergeDictionaries[size];
        }
    };
}
