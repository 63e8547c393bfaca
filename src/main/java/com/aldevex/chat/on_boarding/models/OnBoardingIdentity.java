/*
 * Passes the response to the next action unchanged, acting as a pass-through link in an onboarding
 * action chain. It holds only the next action, which is all it writes to and reads from a parcel.
 * Evaluating it with no next action throws a ChatPermissionException.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.aldevex.chat.exceptions.ChatPermissionException;

public class OnBoardingIdentity implements OnBoardingAction {

    private OnBoardingAction next;

    public OnBoardingIdentity(OnBoardingAction next) {
        this.next = next;
    }

    @Override
    public void evaluate(JsonElement resp, EvaluationListener lstnr) throws ChatPermissionException {
        if(next == null) throw new ChatPermissionException(true);
        next.evaluate(resp, lstnr);
    }

    @Override
    public ActionType getType() {
        return ActionType.IDENTITY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable writes next's class and then calls its writeToParcel, so parceling this
        // link parcels the whole chain after it, one link at a time.
        dest.writeParcelable(next, flags);
    }

    public static final Parcelable.Creator<OnBoardingIdentity> CREATOR = new Parcelable.Creator<OnBoardingIdentity>() {
        @Override
        public OnBoardingIdentity createFromParcel(Parcel in) {
            OnBoardingAction next = in.readParcelable(OnBoardingAction.class.getClassLoader());
            return new OnBoardingIdentity(next);
        }

        @Override
        public OnBoardingIdentity[] newArray(int size) {
            return new OnBoardingIdentity[size];
        }
    };
}
