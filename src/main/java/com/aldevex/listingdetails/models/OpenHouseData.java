/*
 * A label and value pair for an open-house line, plus a flag saying whether it is marked open.
 * Parceling writes label, value and the flag as a byte of 1 or 0, and the Parcel constructor reads
 * them back in that order, relying on left-to-right argument evaluation for the two strings.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

public class OpenHouseData extends Pair<String, String> implements Parcelable {

    boolean open;

    public OpenHouseData(String l, String v, boolean open) {
        super(l, v);
        this.open = open;
    }

    public boolean isOpen() {
        return open;
    }

    protected OpenHouseData(Parcel in) {
        super(in.readString(), in.readString());
        open = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(first);
        dest.writeString(second);
        dest.writeByte((byte) (open ? 1 : 0));
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public OpenHouseData createFromParcel(Parcel in) {
            return new OpenHouseData(in);
        }

        @Override
        public OpenHouseData[] newArray(int size) {
            return new OpenHouseData[size];
        }
    };
}
