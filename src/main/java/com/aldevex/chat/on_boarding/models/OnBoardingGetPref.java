/*
 * Reads a string from the app preferences under a key given in its spec and passes it to the next
 * action as a JSON string, or as JSON null when the key is unset. The incoming response is
 * ignored, so the stored value replaces whatever came before. Only the key and the next action are
 * parceled, and the package-private constructor rebuilds the action from them.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.aldevex.BaseApplication;
import com.aldevex.chat.exceptions.ChatPermissionException;

public class OnBoardingGetPref implements OnBoardingAction {

    private OnBoardingAction next;
    private String prefKey;

    public OnBoardingGetPref(JsonArray spec, OnBoardingAction next) {
        // The key is entry 1 of the spec; entry 0 is not read here.
        this.prefKey = spec.get(1).getAsString();
        this.next = next;
    }

    OnBoardingGetPref(String prefKey, OnBoardingAction next) {
        this.prefKey = prefKey;
        this.next = next;
    }

    @Override
    public void evaluate(JsonElement resp, EvaluationListener lstnr) throws ChatPermissionException {
        String jsonStr = BaseApplication.getAppPreferences().getString(prefKey, null);
        JsonElement json;
        // An unset key becomes JsonNull rather than Java null, so the next action always receives
        // a JsonElement.
        if (jsonStr == null) {
            json = JsonNull.INSTANCE;
        } else {
            json = new JsonPrimitive(jsonStr);
        }
        if (next == null) throw new ChatPermissionException(true);
        next.evaluate(json, lstnr);
    }

    @Override
    public ActionType getType() {
        return ActionType.GET_PREF;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The key is written before next, the same order in which createFromParcel reads them.
        dest.writeString(prefKey);
        dest.writeParcelable(next, flags);
    }

    public static final Parcelable.Creator<OnBoardingGetPref> CREATOR = new Parcelable.Creator<OnBoardingGetPref>() {
        @Override
        public OnBoardingGetPref createFromParcel(Parcel in) {
            String prefKey = in.readString();
            OnBoardingAction next = in.readParcelable(OnBoardingAction.class.getClassLoader());
            return new OnBoardingGetPref(prefKey, next);
        }

        @Override
        public OnBoardingGetPref[] newArray(int size) {
            return new OnBoardingGetPref[size];
        }
    };
}
