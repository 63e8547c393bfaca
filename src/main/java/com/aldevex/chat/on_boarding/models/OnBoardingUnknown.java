/*
 * Gives every step built in code the UNKNOWN type and an empty parcel form, so subclasses only add
 * their behaviour.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;

/**
 * Base of the anonymous steps that on-boarding actions build in code to continue a chain; they
 * are not part of a script, so their type is UNKNOWN and they keep no state in a parcel.
 */
public abstract class OnBoardingUnknown implements OnBoardingAction {

    @Override
    public ActionType getType() {
        return ActionType.UNKNOWN;
    }

    @Override
    public int describeContents() {
        // 0 tells Android the parcelled content holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
