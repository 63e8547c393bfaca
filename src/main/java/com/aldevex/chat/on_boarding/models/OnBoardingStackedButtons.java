/*
 * Turns a JSON array of button specs into ChatButton objects that all share one base action. On
 * evaluation it passes the data through unchanged and reports itself to the listener as complete.
 * Only the button list is written to a Parcel and rebuilt from one.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.widgets.ChatButton;

import java.util.ArrayList;
import java.util.List;

public class OnBoardingStackedButtons implements OnBoardingAction
{
    /**
     * Filled by the JSON constructor, or replaced entirely by the Parcel constructor. getButtons
     * returns this same list, not a copy.
     */
    private List<ChatButton> buttons = new ArrayList<>();

    public OnBoardingStackedButtons(JsonArray buttonsArray, OnBoardingAction baseAction)
    {
        // Starts at 1, so buttonsArray.get(0) never becomes a button. Entries failing
        // obj.isJsonObject() still use up an index: if get(2) is skipped, the buttons get 0 and 2.
        for (int i = 1; i < buttonsArray.size(); i++)
        {
            JsonElement obj = buttonsArray.get(i);
            if (obj.isJsonObject())
                buttons.add(new ChatButton(obj.getAsJsonObject(), baseAction, i - 1));
        }
    }

    public List<ChatButton> getButtons()
    {
        return buttons;
    }

    @Override
    public void evaluate(JsonElement data, EvaluationListener listener) throws ChatPermissionException
    {
        // Nothing here picks a next action. This step is reported with completed set to true, and
        // the data is passed on as given.
        listener.onEvaluated(this, data, true);
    }

    @Override
    public ActionType getType()
    {
        return ActionType.STACKED_BUTTONS;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // This must stay paired with createTypedArrayList(ChatButton.CREATOR) in the Parcel
        // constructor.
        dest.writeTypedList(buttons);
    }

    protected OnBoardingStackedButtons(Parcel in)
    {
        buttons = in.createTypedArrayList(ChatButton.CREATOR);
    }

    public static final Parcelable.Creator<OnBoardingStackedButtons> CREATOR = new Parcelable.Creator<OnBoardingStackedButtons>()
    {
        @Override
        public OnBoardingStackedButtons createFromParcel(Parcel source)
        {
            return new OnBoardingStackedButtons(source);
        }

        @Override
        public OnBoardingStackedButtons[] newArray(int size)
        {
            return new OnBoardingStackedButtons[size];
        }
    };
}
