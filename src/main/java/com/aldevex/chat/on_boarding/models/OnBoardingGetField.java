/*
 * Walks a JSON value down a path of member names taken from its spec and hands whatever it reaches
 * to the next action in the chain. The spec array is kept whole and only read at evaluation time.
 * It is written to a parcel as JSON text, which CREATOR parses back. A missing next action ends
 * evaluation with a ChatPermissionException.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.aldevex.chat.exceptions.ChatPermissionException;

public class OnBoardingGetField implements OnBoardingAction {

    private OnBoardingAction next;
    private JsonArray path;

    public OnBoardingGetField(JsonArray spec, OnBoardingAction next) {
        this.path = spec;
        this.next = next;
    }

    @Override
    public void evaluate(JsonElement resp, EvaluationListener lstnr) throws ChatPermissionException {
        // Entry 1 of the spec holds the path as an array of member names.
        JsonArray path = this.path.get(1).getAsJsonArray();

        // walk down the response object along the field path
        for(int i = 0; i < path.size(); i++) {
            String field = path.get(i).getAsString();
            // Only objects are descended into. For {"a":{"b":5}}, path ["a","b"] yields 5 and path
            // ["a","x"] yields null, because Gson returns null for an absent member. Path
            // ["a","b","c"] still yields 5, because later names are skipped once a non-object is
            // reached.
            if(resp != null && resp.isJsonObject()) {
                resp = resp.getAsJsonObject().get(field);
            }
        }
        if(next == null) throw new ChatPermissionException(true);
        next.evaluate(resp, lstnr);
    }

    @Override
    public ActionType getType() {
        return ActionType.GET_FIELD;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path.toString());
        dest.writeParcelable(next, 0);
    }

    public static final Parcelable.Creator<OnBoardingGetField> CREATOR = new Parcelable.Creator<OnBoardingGetField>() {
        @Override
        public OnBoardingGetField createFromParcel(Parcel in) {
            JsonArray spec = new JsonParser().parse(in.readString()).getAsJsonArray();
            OnBoardingAction next = in.readParcelable(OnBoardingAction.class.getClassLoader());
            return new OnBoardingGetField(spec, next);
        }

        @Override
        public OnBoardingGetField[] newArray(int size) {
            return new OnBoardingGetField[size];
        }
    };
}
