/*
 * Carries a single day index in an event object that can be written to and rebuilt from an Android
 * Parcel, so the chosen open-house day can be passed between components.
 */
package com.aldevex.listingdetails.events;

import android.os.Parcel;
import android.os.Parcelable;

public class OpenHouseDateEvent implements Parcelable {

    int dayIndex;

    public OpenHouseDateEvent(int day) {
        this.dayIndex = day;
    }

    public int getDayIndex() {
        return dayIndex;
    }

    /**
     * Reads the one int that writeToParcel writes, so the two must stay in step if fields are
     * added.
     */
    protected OpenHouseDateEvent(Parcel in) {
        dayIndex = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(dayIndex);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public OpenHouseDateEvent createFromParcel(Parcel in) {
            return new OpenHouseDateEvent(in);
        }

        @Override
        public OpenHouseDateEvent[] newArray(int size) {
            return new OpenHouseDateEvent[size];
        }
    };
}
