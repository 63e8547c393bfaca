/*
 * Builds a JSON object from a template of [key, valueActions] entries on top of
 * OnBoardingBuilderAction. For each entry, the value actions run on the original data; their
 * result is stored under the key, and the shared object moves on. fetchInput creates one empty
 * object per evaluation, which every key step of that run fills. Because the builder links entries
 * from back to front, keys are filled in template order, and the last step hands the finished
 * object to the fallback.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.aldevex.chat.exceptions.ChatPermissionException;

public class OnBoardingDictionary extends OnBoardingBuilderAction<JsonObject> {

    public OnBoardingDictionary(JsonArray template, OnBoardingAction fallback) {
        super(template, fallback);
    }

    public OnBoardingDictionary(Parcel parcel) {
        super(parcel);
    }



    @Override
    public JsonObject fetchInput(JsonElement data) {
        return createDictionary(data);
    }


    /**
     * Ignores data and always returns a new, empty object, so no keys carry over between
     * evaluations.
     */
    public JsonObject createDictionary(JsonElement data) {
        return new JsonObject();
    }


    @Override
    public JsonArray resolveValue(JsonArray arr) {
        // Only two-element entries take part. For ["name", [...]] the action array is returned.
        // For ["name"] the result is null, and the builder skips that entry. arr[1] must be an
        // array, or getAsJsonArray throws.
        return (arr.size() == 2) ? arr.get(1).getAsJsonArray() : null;
    }


    @Override
    public OnBoardingAction buildAction(final JsonArray arr, final JsonObject dictionary, final OnBoardingAction next) {
        // arr[0] is the key under which this entry's value result is stored.
        final String key = arr.get(0).getAsString();

        return new OnBoardingUnknown() {
            @Override
            public void evaluate(JsonElement data, EvaluationListener listener) throws ChatPermissionException {
                // Adding a key that already exists replaces the earlier value, so the later
                // template entry wins.
                dictionary.add(key, data);
                // Passes the shared dictionary on. The builder's OnBoardingConstant that follows
                // swaps it back for the original data before the next entry's value actions run.
                next.evaluate(dictionary, listener);
            }
        };
    }


    @Override
    public ActionType getType() {
        return ActionType.DICTIONARY;
    }


    public static final Creator<OnBoardingDictionary> CREATOR = new Creator<OnBoardingDictionary>() {
        @Override
        public OnBoardingDictionary createFromParcel(Parcel in) {
            return parseFromParcel(in);
        }

        @Override
        public OnBoardingDictionary[] newArray(int size) {
            return newArrayOf(size);
        }

        // Restores through the builder's parcel constructor, which reads the template text and
        // then the fallback.
        public OnBoardingDictionary parseFromParcel(Parcel parcel) {
            return new OnBoardingDictionary(parcel);
        }

        public OnBoardingDictionary[] newArrayOf(int size) {
            return new OnBoardingDictionary[size];
        }

    };
}
