/*
 * Implements an action-sheet step that runs a nested chain of actions once, then continues to
 * nextAction when the sheet's outcome comes back through onEvent. The first evaluate builds the
 * nested chain from the embedded actions array, with this sheet as its continuation, and marks the
 * sheet started. Any later evaluate, or one with an empty actions array, reports the sheet itself
 * to the listener with success true. The started flag is parceled, so a restored sheet does not
 * run its nested actions again.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.parsers.ActionFactory;

public class OnBoardingActionSheet implements OnBoardingAction, EventListener {

    /**
     * Maps sheet wire names to kinds. getValue returns null for an unknown or null name, so
     * sheetType can be null.
     */
    public enum ActionSheetType {
        CHOOSE_MLS("choose-mls"),
        CONFIRM("phone-number"),
        CREATE_ACCOUNT("create-account"),
        LOGIN("login"),
        MLS_CREDENTIALS("mls-credentials"),
        VERIFY("enter-verification");

        private String mName;

        ActionSheetType(String s) {
            mName = s;
        }

        String getName() {
            return mName;
        }

        public static ActionSheetType getValue(String c) {
            ActionSheetType result = null;

            for (ActionSheetType t : ActionSheetType.values()) {
                if (t.getName().equals(c)) {
                    result = t;
                    break;
                }
            }

            return result;
        }
    }

    private ActionSheetType sheetType;
    private OnBoardingAction nextAction;
    private JsonArray actions;

    /**
     * Set to true when the nested actions are launched; false until then.
     */
    private boolean started;


    /**
     * Expects arr[1] to be the sheet name string and arr[2] to be an optional array of nested
     * actions. Any size other than 3 leaves the nested list empty, so ["action-sheet","login"]
     * gives a LOGIN sheet with no nested actions.
     */
    public OnBoardingActionSheet(JsonArray arr, OnBoardingAction next) {
        sheetType = ActionSheetType.getValue(arr.get(1).getAsString());
        nextAction = next;

        if (arr.size() == 3) {
            actions = arr.get(2).getAsJsonArray();
        }
        else {
            actions = new JsonArray();
        }
    }

    /**
     * Used by the parcel creator to restore the started flag exactly as it was written.
     */
    OnBoardingActionSheet(String sheetType, JsonArray actions, boolean started, OnBoardingAction nextAction) {
        this.sheetType = ActionSheetType.getValue(sheetType);
        this.nextAction = nextAction;
        this.actions = actions;
        this.started = started;
    }


    @Override
    public void evaluate(JsonElement data, OnBoardingAction.EvaluationListener listener) throws ChatPermissionException {
        // started is set before the nested chain is built. Because the chain's continuation is
        // this sheet, reaching the sheet again takes the else branch and reports to the listener
        // instead of rebuilding the chain.
        if (!started && actions.size() > 0) {
            started = true;

            OnBoardingAction action = ActionFactory.buildOnBoardingAction(actions, this);
            action.evaluate(data, listener);
        }
        else {
            listener.onEvaluated(this, data, true);
        }
    }

    @Override
    public ActionType getType() {
        return ActionType.ACTION_SHEET;
    }


    public ActionSheetType getSheetType() {
        return sheetType;
    }


    @Override
    public void onEvent(JsonElement data, OnBoardingAction.EvaluationListener listener, boolean success) throws ChatPermissionException {
        // The success flag is ignored. Without a next action, ChatPermissionException(true) is
        // thrown.
        if (nextAction == null) {
            throw new ChatPermissionException(true);
        }
        else {
            nextAction.evaluate(data, listener);
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order is the started flag as an int, the sheet name (possibly null), the
        // actions JSON text, then nextAction. parseFromParcel must read in this same order.
        parcel.writeInt(started ? 1 : 0);
        parcel.writeString(sheetType != null ? sheetType.getName() : null);
        parcel.writeString(actions.toString());
        parcel.writeParcelable(nextAction, flags);
    }

    public static final Creator<OnBoardingActionSheet> CREATOR = new Creator<OnBoardingActionSheet>() {
        @Override
        public OnBoardingActionSheet createFromParcel(Parcel in) {
            return parseFromParcel(in);
        }

        @Override
        public OnBoardingActionSheet[] newArray(int size) {
            return newArrayOf(size);
        }

        public OnBoardingActionSheet parseFromParcel(Parcel parcel) {
            // A null sheet name read here goes through getValue(null) and comes back as a null
            // sheetType.
            boolean started = parcel.readInt() == 1;
            String sheetType = parcel.readString();
            JsonArray actions = new JsonParser().parse(parcel.readString()).getAsJsonArray();
            OnBoardingAction nextAction = parcel.readParcelable(OnBoardingAction.class.getClassLoader());

            return new OnBoardingActionSheet(sheetType, actions, started, nextAction);
        }

        public OnBoardingActionSheet[] newArrayOf(int size) {
            return new OnBoardingActionSheet[size];
        }

    };
}
