/*
 * An onboarding step that is also a chat message, shown as sent by the onboarding participant.
 * Evaluating it does not continue the chain; it only reports itself to the listener. The chain
 * resumes when onEvent is later called, which forwards the response to the next action. Text,
 * message id, sent time and the next action are all parceled, so the message and its continuation
 * are restored together.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.aldevex.chat.ChatManager;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.models.ChatMessage;

import java.util.Date;
import java.util.UUID;

public class OnBoardingMessage extends ChatMessage implements OnBoardingAction, EventListener {

    private OnBoardingAction mNext;

    public OnBoardingMessage(JsonArray spec, OnBoardingAction next) {
        // The text is entry 1 of the spec, and each new message gets a random UUID as its id.
        super(ChatManager.getOnBoardingParticipant(), spec.get(1).getAsString(), UUID.randomUUID().toString());
        mNext = next;
    }

    /**
     * Used by CREATOR to restore the saved id and sent time instead of generating new ones.
     */
    OnBoardingMessage(String text, String messageId, OnBoardingAction next, Date sentTime) {
        super(ChatManager.getOnBoardingParticipant(), text, messageId, sentTime);
        mNext = next;
    }

    public int getCharacterCount() {
        // Counts the UTF-16 char units of the text, as String.length does.
        return getText().length();
    }

    @Override
    public void evaluate(JsonElement resp, EvaluationListener lstnr) throws ChatPermissionException {
        // Reporting itself as the evaluated action with true hands control back to the listener
        // instead of to mNext.
        lstnr.onEvaluated(this, resp, true);
    }

    @Override
    public ActionType getType() {
        return ActionType.MESSAGE;
    }

    @Override
    public void onEvent(JsonElement resp, EvaluationListener lstnr, boolean willPause) throws ChatPermissionException {
        // willPause is not consulted here; the next action always runs when present.
        if(mNext == null) throw new ChatPermissionException(true);
        mNext.evaluate(resp, lstnr);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getText());
        dest.writeString(getMessageId());
        // The sent time is stored as epoch milliseconds and rebuilt as a Date in parseFromParcel.
        dest.writeLong(getSentTime().getTime());
        dest.writeParcelable(mNext, flags);
    }

    public static final Parcelable.Creator<OnBoardingMessage> CREATOR = new Parcelable.Creator<OnBoardingMessage>() {
        @Override
        public OnBoardingMessage createFromParcel(Parcel in) {
            return parseFromParcel(in);
        }

        @Override
        public OnBoardingMessage[] newArray(int size) {
            return createArray(size);
        }

        public OnBoardingMessage parseFromParcel(Parcel in) {
            String text = in.readString();
            String messageId = in.readString();
            long sentTime = in.readLong();
            OnBoardingAction next = in.readParcelable(OnBoardingAction.class.getClassLoader());
            return new OnBoardingMessage(text, messageId, next, new Date(sentTime));
        }

        public OnBoardingMessage[] createArray(int size) {
            return new OnBoardingMessage[size];
        }
    };
}
