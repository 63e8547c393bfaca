/*
 * A label and value pair for a details row with an optional Action attached. The action string
 * decides the Action, an unrecognized one leaves the action null, and isCopy reports whether it is
 * a clipboard copy.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

public class DetailsRowData extends Pair<String, String> implements Parcelable {

    Action action;

    public DetailsRowData(String label, String value, String action) {
        super(label, value);

        // For "copy" the row's value becomes the Action url, so performing it copies the value;
        // any other action string serves as type, url and title at once.
        if ("copy".equalsIgnoreCase(action)) {
            this.action = new Action(action, value);
        } else {
            this.action = new Action(action);
        }

        if (this.action.getType() == -1) {
            this.action = null;
        }
    }

    public Action getAction() {
        return action;
    }

    public boolean isCopy() {
        return action != null && action.getType() == 0;
    }

    //Parcelable Implementation
    protected DetailsRowData(Parcel in) {
        // Java evaluates arguments left to right, so the first string read is the label and the
        // second the value, matching writeToParcel.
        super(in.readString(), in.readString());
        action = in.readParcelable(Action.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(first);
        dest.writeString(second);
        dest.writeParcelable(action, flags);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public DetailsRowData createFromParcel(Parcel in) {
            return new DetailsRowData(in);
        }

        @Override
        public DetailsRowData[] newArray(int size) {
            return new DetailsRowData[size];
        }
    };

}
