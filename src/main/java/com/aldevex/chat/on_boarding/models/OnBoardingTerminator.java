/*
 * Final step of an onboarding chain. It has no next action and no state, and on evaluation it only
 * reports itself to the listener as completed, with the data unchanged. Because there is nothing
 * to store, parceling writes nothing.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.aldevex.chat.exceptions.ChatPermissionException;

public class OnBoardingTerminator implements OnBoardingAction
{
    @Override
    public void evaluate(JsonElement data, EvaluationListener listener) throws ChatPermissionException
    {
        listener.onEvaluated(this, data, true);
    }

    @Override
    public ActionType getType()
    {
        return ActionType.TERMINATOR;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Nothing
    }

    public static final Parcelable.Creator<OnBoardingTerminator> CREATOR = new Parcelable.Creator<OnBoardingTerminator>()
    {
        @Override
        public OnBoardingTerminator createFromParcel(Parcel source)
        {
            // No fields were written, so this reads nothing from the Parcel and returns a fresh
            // instance.
            return new OnBoardingTerminator();
        }

        @Override
        public OnBoardingTerminator[] newArray(int size)
        {
            return new OnBoardingTerminator[size];
        }
    };
}
