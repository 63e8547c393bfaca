/*
 * Holds one school's details, read once from a JSON object and passed between Android components
 * as a Parcel.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.aldevex.listingdetails.GsonUtils;

/**
 * One nearby school: name, address, grades served and a rating (0 when unrated).
 */
public class SchoolInfo implements Parcelable {

    String name;
    String address;
    String grades;
    int rating;

    /**
     * Each field comes from the JSON key of the same name through GsonUtils, which decides what a
     * missing key yields.
     */
    public SchoolInfo(JsonObject json) {
        name = GsonUtils.getString(json, "name");
        address = GsonUtils.getString(json, "address");
        grades = GsonUtils.getString(json, "grades");
        rating = GsonUtils.getInt(json, "rating");
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getGrades() {
        return grades;
    }

    public int getRating() {
        return rating;
    }

    /**
     * Reads in exactly the order writeToParcel writes: name, address, grades, rating. Changing one
     * order without the other swaps fields on restore.
     */
    protected SchoolInfo(Parcel in) {
        name = in.readString();
        address = in.readString();
        grades = in.readString();
        rating = in.readInt();
    }

    /**
     * Lets the Android Parcel machinery rebuild single instances and arrays.
     */
    public static final Creator<SchoolInfo> CREATOR = new Creator<SchoolInfo>() {
        @Override
        public SchoolInfo createFromParcel(Parcel in) {
            return new SchoolInfo(in);
        }

        @Override
        public SchoolInfo[] newArray(int size) {
            return new SchoolInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Only strings and an int are written, with no file descriptors, so there are no content
        // flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(grades);
        dest.writeInt(rating);
    }
}
