/*
 * Pairs a listing ID with its name and notes, and flattens them into a Parcel and back.
 * writeToParcel and the Parcel constructor must use the same order: notes, ID, name.
 */
package com.aldevex.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Favorite implements Parcelable {

    private String listingId;
    private String listingName;
    private String notes;

    /**
     * The Parcel framework calls createFromParcel to rebuild one Favorite and newArray for arrays;
     * both hand off to the named helpers.
     */
    public static final Creator CREATOR = new Creator() {
        public Favorite readFavorite(Parcel parcel) {
            return new Favorite(parcel);
        }

        public Favorite[] newFavoriteArray(int size) {
            return new Favorite[size];
        }

        @Override
        public Favorite createFromParcel(Parcel in) {
            return readFavorite(in);
        }

        @Override
        public Favorite[] newArray(int size) {
            return newFavoriteArray(size);
        }
    };

    public Favorite(String name, String id) {
        this.listingName = name;
        this.listingId = id;
    }

    public String getListingId() {
        return listingId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order must match the reads in Favorite(Parcel); swapping two writes would put the ID
        // into notes on the way back.
        parcel.writeString(notes);
        parcel.writeString(listingId);
        parcel.writeString(listingName);
    }

    protected Favorite(Parcel in) {
        notes = in.readString();
        listingId = in.readString();
        listingName = in.readString();
    }

}
