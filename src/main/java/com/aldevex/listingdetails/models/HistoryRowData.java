/*
 * One row of a history timeline parsed from JSON: a dot colour string, dot type, date, event and
 * price. The dot type string is matched to the DotType enum, while the colour string is only
 * turned into a colour int when getColor is called. Parceling writes the enum by name and reads it
 * back through the same lookup.
 */
package com.aldevex.listingdetails.models;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.aldevex.listingdetails.GsonUtils;

public class HistoryRowData implements Parcelable {

    public enum DotType {
        Start,
        Both,
        End,
        Single;

        /**
         * Compares names ignoring case, so "end" gives End; null or any other string gives null.
         */
        public static DotType findType(String type) {
            for (DotType t : DotType.values()) {
                if (t.name().equalsIgnoreCase(type)) {
                    return t;
                }
            }
            return null;
        }
    }

    String color;
    DotType dotType;
    String date;
    String event;
    String price;

    public HistoryRowData(JsonObject historyRow) {
        color = GsonUtils.getString(historyRow, "dot_color");
        dotType = DotType.findType(GsonUtils.getString(historyRow, "dot_type"));
        date = GsonUtils.getString(historyRow, "date");
        event = GsonUtils.getString(historyRow, "event");
        price = GsonUtils.getString(historyRow, "price");
    }

    /**
     * Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB or a known colour name and throws
     * IllegalArgumentException for a string it cannot parse.
     */
    public int getColor() {
        return Color.parseColor(color);
    }

    public DotType getDotType() {
        return dotType;
    }

    public String getDate() {
        return date;
    }

    public String getEvent() {
        return event;
    }

    public String getPrice() {
        return price;
    }

    protected HistoryRowData(Parcel in) {
        color = in.readString();
        dotType = DotType.findType(in.readString());
        date = in.readString();
        event = in.readString();
        price = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(color);
        // String.valueOf writes the enum name, or "null" for a null dotType, which findType maps
        // back to null on read.
        dest.writeString(String.valueOf(dotType));
        dest.writeString(date);
        dest.writeString(event);
        dest.writeString(price);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public HistoryRowData createFromParcel(Parcel in) {
            return new HistoryRowData(in);
        }

        @Override
        public HistoryRowData[] newArray(int size) {
            return new HistoryRowData[size];
        }
    };


}
