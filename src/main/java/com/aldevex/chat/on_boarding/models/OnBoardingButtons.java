/*
 * Holds the buttons of a chat reply step. Each JSON object after the type tag becomes a ChatButton
 * that carries the same next action. evaluate only reports this action to the listener, and the
 * caller can then read the buttons through getButtons. The list is parceled as a count followed by
 * each button.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.aldevex.widgets.ChatButton;

import java.util.ArrayList;
import java.util.List;

public class OnBoardingButtons implements OnBoardingAction {
    private List<ChatButton> buttons = new ArrayList<>();

    public OnBoardingButtons(JsonArray arr, OnBoardingAction next) {
        // Index 0 holds the type tag, and entries that are not objects are skipped. For example,
        // ["buttons", "x", {...}] yields a single button.
        for (int i = 1; i < arr.size(); i++) {
            JsonElement entry = arr.get(i);

            if (entry.isJsonObject()) {
                buttons.add(new ChatButton(entry.getAsJsonObject(), next));
            }
        }
    }

    /**
     * Used only by the parcel creator, with buttons already restored.
     */
    OnBoardingButtons(List<ChatButton> buttons) {
        this.buttons = buttons;
    }



    @Override
    public void evaluate(JsonElement data, OnBoardingAction.EvaluationListener listener) {
        listener.onEvaluated(this, data, true);
    }

    @Override
    public ActionType getType() {
        return ActionType.BUTTON;
    }

    public List<ChatButton> getButtons() {
        return buttons;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The count must come first, because parseFromParcel reads exactly that many buttons back.
        parcel.writeInt(buttons.size());

        for (ChatButton b : buttons) {
            parcel.writeParcelable(b, 0);
        }
    }


    public static final Creator<OnBoardingButtons> CREATOR = new Creator<OnBoardingButtons>() {
        @Override
        public OnBoardingButtons createFromParcel(Parcel in) {
            return parseFromParcel(in);
        }

        @Override
        public OnBoardingButtons[] newArray(int size) {
            return newArrayOf(size);
        }

        public OnBoardingButtons parseFromParcel(Parcel parcel) {
            List<ChatButton> buttons = new ArrayList<>();

            int len = parcel.readInt();

            for (int i = 0; i < len; i++) {
                buttons.add(parcel.<ChatButton>readParcelable(ChatButton.class.getClassLoader()));
            }

            return new OnBoardingButtons(buttons);
        }

        public OnBoardingButtons[] newArrayOf(int size) {
            return new OnBoardingButtons[size];
        }

    };
}
