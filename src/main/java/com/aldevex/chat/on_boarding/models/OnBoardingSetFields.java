/*
 * Builds a JSON object by storing each incoming response under a fixed nested path and passes the
 * updated object along the chain. fetchInput turns the response into the starting object.
 * buildAction saves that object in fields and wraps it in a link; on each evaluation the link
 * writes the response at the path with setNested and hands the new object to the next action.
 * resolveValue rewrites the raw spec value. fields is parceled after the superclass data.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.aldevex.chat.exceptions.ChatPermissionException;

public class OnBoardingSetFields extends OnBoardingBuilderAction {

    /**
     * The current object, shared by this action and the link that buildSetAction returns. Each
     * evaluation replaces it with the updated copy.
     */
    JsonObject fields;

    @Override
    public OnBoardingAction buildAction(JsonArray spec, Object valueObject, OnBoardingAction next) {
        return buildSetAction(spec, (JsonObject) valueObject, next);
    }

    @Override
    public Object fetchInput(JsonElement resp) {
        return toObject(resp);
    }

    public OnBoardingSetFields(JsonArray spec, OnBoardingAction next) {
        super(spec, next);
    }

    protected OnBoardingSetFields(Parcel in) {
        super(in);
        String jsonStr = in.readString();
        // A null string means fields had not been set when parceled, so it stays null.
        if(jsonStr != null) {
            this.fields = new JsonParser().parse(jsonStr).getAsJsonObject();
        }
    }

    // returns a copy of root with value stored under the given path, creating nested objects as needed
    JsonElement setNested(JsonObject root, final JsonArray path, JsonElement value, int depth) {
        // Each level deep-copies root by serializing and re-parsing it, so the object passed in is
        // never changed, and a non-object child along the path is replaced by a new object. A null
        // or JsonNull result drops the key. For example, root {"a":{"b":1}} with path ["a","b"]
        // and value JsonNull gives {"a":{}}, while value 2 with path ["a","c"] gives
        // {"a":{"b":1,"c":2}}.
        if(depth != path.size()) {
            String rawJson = new Gson().toJson(root);
            JsonObject rootCopy = new JsonParser().parse(rawJson).getAsJsonObject();
            String key = path.get(depth).getAsString();

            JsonElement newChild;
            if(root.has(key)) {
                JsonElement rawChild = root.get(key);

                if(rawChild.isJsonObject()) {
                    newChild = setNested(rawChild.getAsJsonObject(), path, value, depth + 1);
                    rootCopy.remove(key);
                } else {
                    newChild = setNested(new JsonObject(), path, value, depth + 1);
                    rootCopy.remove(key);
                }
            } else {
                newChild = setNested(new JsonObject(), path, value, depth + 1);
            }

            if(newChild != null && !newChild.isJsonNull()) {
                rootCopy.add(key, newChild);
            }

            // The rebuilt copy becomes this level's result. At a depth equal to the path length,
            // the value is returned untouched as the leaf.
            value = rootCopy;
        }

        return value;
    }

    public OnBoardingAction buildSetAction(JsonArray spec, JsonObject params, final OnBoardingAction next) {
        fields = params;
        // Entry 0 of the spec is taken as the path array.
        final JsonArray path = spec.get(0).getAsJsonArray();
        return new OnBoardingUnknown(){
            @Override
            public void evaluate(JsonElement resp, EvaluationListener lstnr) throws ChatPermissionException {
                // The result is read as a JSON object, which holds whenever the path has at least
                // one name.
                fields = setNested(fields, path, resp, 0).getAsJsonObject();
                next.evaluate(fields, lstnr);
            }
        };
    }

    @Override
    public JsonArray resolveValue(JsonArray uncleanedValue) {
        JsonArray obj;
        // A primitive at entry 1 wraps the whole value as ["constant", value], so ["name","Ada"]
        // becomes ["constant",["name","Ada"]]. Otherwise entry 1 is returned as the array to use.
        if(uncleanedValue.get(1).isJsonPrimitive()) {
            obj = new JsonArray();
            obj.add(new JsonPrimitive("constant"));
            obj.add(uncleanedValue);
        } else {
            obj = uncleanedValue.get(1).getAsJsonArray();
        }
        return obj;
    }

    public JsonObject toObject(JsonElement resp) {
        JsonObject obj;
        // A non-object response yields a new empty object. An object response is returned as the
        // same instance, not a copy.
        if(resp.isJsonObject()) {
            obj = resp.getAsJsonObject();
        } else {
            obj = new JsonObject();
        }
        return obj;
    }

    @Override
    public ActionType getType() {
        return ActionType.SET_FIELDS;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass data goes first, matching the Parcel constructor, which calls super(in)
        // before reading fields.
        super.writeToParcel(dest, flags);
        dest.writeString(fields != null ? fields.toString() : null);
    }

    public static final Parcelable.Creator<OnBoardingSetFields> CREATOR = new Parcelable.Creator<OnBoardingSetFields>() {
        @Override
        public OnBoardingSetFields createFromParcel(Parcel in) {
            return parseFromParcel(in);
        }

        @Override
        public OnBoardingSetFields[] newArray(int size) {
            return createArray(size);
        }

        public OnBoardingSetFields parseFromParcel(Parcel in) {
            return new OnBoardingSetFields(in);
        }

        public OnBoardingSetFields[] createArray(int size) {
            return new OnBoardingSetFields[size];
        }
    };
}
