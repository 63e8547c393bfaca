/*
 * Deletes members from a JSON object response at the paths listed in its spec, then passes the
 * same object on. Each path is an array of member names. resolveParent descends through all but
 * the last name to find the object that holds the member, and that member is removed. The spec is
 * parceled whole as JSON text and parsed back by CREATOR.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.aldevex.chat.exceptions.ChatPermissionException;

public class OnBoardingRemoveFields implements OnBoardingAction {

    private OnBoardingAction next;
    private JsonArray path;

    public OnBoardingRemoveFields(JsonArray spec, OnBoardingAction next) {
        this.path = spec;
        this.next = next;
    }

    @Override
    public void evaluate(JsonElement resp, EvaluationListener lstnr) throws ChatPermissionException {
        // This check comes before any removal, so a missing next action leaves the response
        // untouched.
        if(next == null) throw new ChatPermissionException(true);

        // The response must be a JSON object. Gson's getAsJsonObject returns the same instance, so
        // removals change the caller's object in place.
        JsonObject obj = resp.getAsJsonObject();

        // entry 0 of the spec is the action name; every later entry is a field path to remove
        for(int i = path.size() - 1; i > 0; i--) {
            // Paths are taken from the last spec entry back to entry 1.
            JsonArray nestedPath = path.get(i).getAsJsonArray();
            JsonElement nested = resolveParent(obj, nestedPath, 0);

            if(nested.isJsonObject()) {
                JsonObject lastOfSet = nested.getAsJsonObject();
                lastOfSet.remove(nestedPath.get(nestedPath.size() - 1).getAsString());
            }
        }

        next.evaluate(obj, lstnr);
    }

    @Override
    public ActionType getType() {
        return ActionType.REMOVE_FIELDS;
    }

    /**
     * Recurses one path name per level and stops at the last index. For path ["user","name"] on
     * {"user":{"name":"A","age":3}} it returns the inner object; removing "name" from it leaves
     * {"user":{"age":3}}. A one-name path returns obj itself. Every name before the last must
     * refer to a nested object.
     */
    public JsonElement resolveParent(JsonObject obj, JsonArray path, int i) {
        JsonElement parent;
        if(i != path.size() - 1) {
            parent = resolveParent(obj.get(path.get(i).getAsString()).getAsJsonObject(), path, i + 1);
        } else {
            parent = obj;
        }
        return parent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path.toString());
        dest.writeParcelable(next, flags);
    }

    public static final Parcelable.Creator<OnBoardingRemoveFields> CREATOR = new Parcelable.Creator<OnBoardingRemoveFields>() {
        @Override
        public OnBoardingRemoveFields createFromParcel(Parcel in) {
            return parseFromParcel(in);
        }

        @Override
        public OnBoardingRemoveFields[] newArray(int size) {
            return createArray(size);
        }

        public OnBoardingRemoveFields parseFromParcel(Parcel in) {
            JsonArray path = new JsonParser().parse(in.readString()).getAsJsonArray();
            OnBoardingAction next = in.readParcelable(OnBoardingAction.class.getClassLoader());
            return new OnBoardingRemoveFields(path, next);
        }

        public OnBoardingRemoveFields[] createArray(int size) {
            return new OnBoardingRemoveFields[size];
        }
    };
}
