/*
 * Holds a key/value pair extended with an item count and a cart category, and parcels them by
 * appending the count and the type after the parent's key and value. The (key, count, type)
 * constructor uses the category's label as the value, so Favorite gives "Favorites". The (key,
 * value, count) constructor tags the item as Other.
 */
package com.aldevex.apis;

import android.os.Parcel;

public class MraCartInfo extends MraKeyValue {

    private int count;
    private CartType type;

    public enum CartType {
        AutoEmail    ("Auto Email"),
        ContactCart  ("Cart"),
        Favorite     ("Favorites"),
        Possibility  ("Possibilities"),
        SavedSearch  ("Saved Search"),
        Other        ("");

        /**
         * Display label used as the value by the (key, count, type) constructor; for Other it is
         * empty.
         */
        String type;
        CartType(String type) {
            this.type = type;
        }
    }

    public MraCartInfo(String key, int count, CartType type) {
        this(key, type.type, count, type);
    }

    public MraCartInfo(String key, String value, int count) {
        this(key, value, count, CartType.Other);
    }

    public MraCartInfo(String key, String value, int count, CartType type) {
        this.key = key;
        this.value = value;
        this.count = count;
        this.type = type;
    }

    public int getCount() {
        return count;
    }

    public CartType getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's key and value must be written first, because the parcel constructor reads
        // them through super(in) before the count and the type.
        super.writeToParcel(dest, flags);

        dest.writeInt(this.count);
        // The enum is written as a Serializable and cast back to CartType when read.
        dest.writeSerializable(this.type);
    }

    private MraCartInfo(Parcel in) {
        super(in);

        this.count      = in.readInt();
        this.type       = (CartType) in.readSerializable();
    }

    public static final Creator<MraCartInfo> CREATOR = new Creator<MraCartInfo>() {
        @Override
        public MraCartInfo createFromParcel(Parcel source) {
            return new MraCartInfo(source);
        }

        @Override
        public MraCartInfo[] newArray(int size) {
            return new MraCartInfo[size];
        }
    };

}
