package com.aldevex.chat.on_boarding.models;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.aldevex.BaseApplication;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.parsers.ActionFactory;

/**
 * Onboarding step that writes or clears one app preference, then hands off to next.
 */
public class OnBoardingSetPref implements OnBoardingAction
{
    JsonArray config;
    OnBoardingAction next;

    public OnBoardingSetPref(JsonArray spec, OnBoardingAction next)
    {
        config = spec;
        this.next = next;
    }

    @Override
    public void evaluate(JsonElement data, EvaluationListener listener) throws ChatPermissionException
    {
        // The key is read once here so that the anonymous step below can capture it.
        final String key = config.get(1).getAsString();

        // When config.size() is below 3 the key is removed, not set, and next runs at once.
        if (config.size() < 3)
        {
            storePref(key, null);
            if (next == null)
                throw new ChatPermissionException(true);
            else
                next.evaluate(data, listener);
        }
        else
        {
            // Otherwise config.get(2) is built with the anonymous step below as its continuation.
            // The key is stored only when that built action reaches it, using the data it passes
            // on.
            ActionFactory.buildOnBoardingAction(config.get(2).getAsJsonArray(), new OnBoardingUnknown()
            {
                @Override
                public void evaluate(JsonElement data, EvaluationListener listener) throws ChatPermissionException
                {
                    // A missing next throws before storePref, so nothing is written on this path.
                    if (OnBoardingSetPref.this.next == null)
                        throw new ChatPermissionException(true);

                    storePref(key, data);
                    OnBoardingSetPref.this.next.evaluate(data, listener);
                }
            }).evaluate(data, listener);
        }
    }

    @Override
    public ActionType getType()
    {
        return ActionType.SET_PREF;
    }

    /**
     * A null value removes the key. apply() writes asynchronously.
     */
    void storePref(String key, JsonElement value)
    {
        SharedPreferences.Editor editor = BaseApplication.getAppPreferences().edit();
        if (value != null)
            editor.putString(key, value.getAsString());
        else
            editor.remove(key);
        editor.apply();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // config is written as its toString() text and parsed again with JsonParser in CREATOR, so
        // the read order must match.
        dest.writeString(config.toString());
        dest.writeParcelable(next, flags);
    }

    public static final Parcelable.Creator<OnBoardingSetPref> CREATOR = new Parcelable.Creator<OnBoardingSetPref>()
    {
        @Override
        public OnBoardingSetPref createFromParcel(Parcel source)
        {
            JsonArray config = new JsonParser().parse(source.readString()).getAsJsonArray();
            OnBoardingAction action = source.readParcelable(OnBoardingAction.class.getClassLoader());
            return new OnBoardingSetPref(config, action);
        }

        @Override
        public OnBoardingSetPref[] newArray(int size)
        {
            return new OnBoardingSetPref[size];
        }
    };
}
