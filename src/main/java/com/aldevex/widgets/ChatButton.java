/*
 * Model for one chat reply button: a label, an onboarding action run when the button is chosen,
 * and a background color, plus an Android Button that is inflated lazily and cached. Buttons built
 * from JSON parse their action through ActionFactory, or get an OnBoardingTerminator when the JSON
 * has none. The color sets the tint and, through isStacked, which layout is inflated. Only the
 * label and action survive parceling; the color and the cached view do not.
 */
package com.aldevex.widgets;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.widget.Button;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.aldevex.R;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.on_boarding.models.EventListener;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.chat.on_boarding.models.OnBoardingTerminator;
import com.aldevex.chat.parsers.ActionFactory;

public class ChatButton implements Parcelable, EventListener {

    private String label;
    // background color derived from the button type
    private int buttonType;
    /**
     * Cached view from createView, reused on every later call until clearView drops it. The same
     * Button object may therefore be placed in different parents over time.
     */
    private Button button;
    private OnBoardingAction action;

    public ChatButton(JsonObject data, OnBoardingAction parentAction) {
        // -1 maps to Color.TRANSPARENT, so JSON buttons built without a type are not stacked.
        this(data, parentAction, -1);
    }

    public ChatButton(JsonObject data, OnBoardingAction parentAction, int buttonType) {
        // Requires a "label" member. The "action" member, when present, must be a JSON array.
        this.label = data.get("label").getAsString();

        if (data.has("action")) {
            com.google.gson.JsonArray jsonAction = data.get("action").getAsJsonArray();
            this.action = ActionFactory.buildOnBoardingAction(jsonAction, parentAction);
        } else {
            this.action = new OnBoardingTerminator();
        }

        this.buttonType = colorForType(buttonType);
    }

    public ChatButton(final String text, OnBoardingAction action) {
        this.label = text;
        this.action = action;
    }

    public ChatButton(final String text) {
        this.label = text;
    }

    @Override
    public void onEvent(JsonElement event, OnBoardingAction.EvaluationListener evaluationListener, boolean hasFollowup) throws ChatPermissionException {
        if (action != null) action.evaluate(event, evaluationListener);
    }

    /**
     * Maps -1 to transparent and 0, 1 and 2 to their own fixed colors. Any other value, for
     * example 5, falls back to white.
     */
    private int colorForType(int buttonType) {
        int color = Color.WHITE;
        if (buttonType == -1) {
            color = Color.TRANSPARENT;
        } else if (buttonType == 0) {
            color = 0xFFD4D4D4;
        } else if (buttonType == 1) {
            color = 0xFFE8E8E8;
        } else if (buttonType == 2) {
            color = 0xFFF7F7F7;
        }

        return color;
    }

    public void clearView() {
        this.button = null;
    }

    public String getLabel() {
        return label;
    }

    public int getColor() {
        return this.buttonType;
    }

    /**
     * Constructors that take only text leave buttonType at 0, which is the value of
     * Color.TRANSPARENT, so those buttons and parceled ones are never stacked.
     */
    public boolean isStacked() {
        return this.buttonType != Color.TRANSPARENT;
    }

    @SuppressLint("InflateParams")
    public Button createView(LayoutInflater inflater) {
        // The layout is chosen only on first inflation. Later calls just refresh the label on the
        // cached view.
        if (button == null) {
            int layout = isStacked() ? R.layout.view_chat_button_stacked : R.layout.view_chat_button;
            button = (Button) inflater.inflate(layout, null);
        }

        button.setText(label);
        return button;
    }

    @Override
    public boolean equals(Object o) {
        // Two buttons are equal when their labels match and their actions are both null or equal.
        // Color and view are not compared.
        return o != null && o instanceof ChatButton ?
                (((ChatButton)o).action == null ? action == null : ((ChatButton)o).action.equals(action)) && ((ChatButton)o).label.equals(label) :
                false;
    }

    @Override
    public int hashCode() {
        int i = 31 * label.hashCode();
        int hashCode = 31 * (i + ((button != null) ? button.hashCode() : 0));
        return hashCode + ((action != null) ? action.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order, label then action, must match the read order in readFromParcel.
        dest.writeString(this.label);
        dest.writeParcelable(this.action, flags);
    }

    public static final Creator<ChatButton> CREATOR = new Creator<ChatButton>() {
        public ChatButton createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        public ChatButton[] newArray(int size) {
            return newChatButtonArray(size);
        }

        public ChatButton readFromParcel(Parcel in) {
            final String label = in.readString();
            final OnBoardingAction action = in.readParcelable(OnBoardingAction.class.getClassLoader());
            return new ChatButton(label, action);
        };

        public ChatButton[] newChatButtonArray(int size) {
            return new ChatButton[size];
        };
    };
}
