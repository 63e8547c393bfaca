/*
 * Stores a named point of interest with coordinates and a category code, built from JSON plus a
 * separate category string. categoryOf turns that string into a code from 0 to 4, and the object
 * parcels name, latitude, longitude and category in that order.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.aldevex.listingdetails.GsonUtils;

public class AmenityData implements Parcelable {

    String name;
    int category;
    double lat;
    double lon;

    public AmenityData(JsonObject json, String category) {
        name = GsonUtils.getString(json, "name");
        lat = GsonUtils.getDouble(json, "lat");
        lon = GsonUtils.getDouble(json, "lon");
        this.category = categoryOf(category);
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getName() {
        return name;
    }

    public int getCategory() {
        return category;
    }


    /**
     * Reads in the order name, lat, lon, category, which differs from the JSON constructor's
     * assignment order but matches writeToParcel.
     */
    protected AmenityData(Parcel in) {
        name = in.readString();
        lat = in.readDouble();
        lon = in.readDouble();
        category = in.readInt();
    }

    public static final Creator<AmenityData> CREATOR = new Creator<AmenityData>() {
        @Override
        public AmenityData createFromParcel(Parcel in) {
            return new AmenityData(in);
        }

        @Override
        public AmenityData[] newArray(int size) {
            return new AmenityData[size];
        }
    };

    /**
     * Matching ignores case, so "food" gives 1; null or any unlisted value falls back to 0, the
     * same code as "COFFEE".
     */
    public static int categoryOf(String value) {
        return "COFFEE".equalsIgnoreCase(value) ? 0
                :"FOOD".equalsIgnoreCase(value) ? 1
                :"FUN".equalsIgnoreCase(value) ? 2
                :"SCHOOLS".equalsIgnoreCase(value) ? 3
                :"SHOPPING".equalsIgnoreCase(value) ? 4 : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeInt(category);
    }
}
