/*
 * Parcelable holder for a string key and value, both null after the no-argument constructor.
 * Subclasses set the protected fields directly and extend the parcel layout after the key and
 * value written here.
 */
package com.aldevex.apis;

import android.os.Parcel;
import android.os.Parcelable;

public class MraKeyValue implements Parcelable {

    protected String key;
    protected String value;

    public MraKeyValue() {
        this.value = null;
        this.key = null;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        dest.writeString(this.value);
    }

    /**
     * Reads key then value, matching the write order; it is public so subclasses can chain to it
     * before reading their own fields.
     */
    public MraKeyValue(Parcel in) {
        this.key    = in.readString();
        this.value  = in.readString();
    }

    public static final Creator<MraKeyValue> CREATOR = new Creator<MraKeyValue>() {
        @Override
        public MraKeyValue createFromParcel(Parcel source) {
            return new MraKeyValue(source);
        }

        @Override
        public MraKeyValue[] newArray(int size) {
            return new MraKeyValue[size];
        }
    };

}
