/*
 * Describes one theme entry: a key, display texts and two colors, with fallbacks so callers get a
 * label, description and text color even when some inputs are missing. The constructor fills gaps:
 * an empty description takes the label, and a text color of 0 takes the background color. The
 * getters add further fallbacks: the label falls back to the key, and the description falls back
 * to the label. Parceling rebuilds items through the same constructor.
 */
package com.aldevex.search;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class ThemeItem implements Parcelable {
    private String key;
    private String label;
    private String description;

    private int backgroundColor;
    private int textColor;

    public ThemeItem(String key, String label, String description, int bgColor, int textColor) {
        this.key = key;
        this.label = label;
        this.description = TextUtils.isEmpty(description) ? this.label : description;

        this.backgroundColor = bgColor;
        this.textColor = textColor;
        // A text color of 0 is replaced by the background color, so a background of 0xFF336699
        // with a text color of 0 yields a text color of 0xFF336699.
        if (this.textColor == 0) {
            this.textColor = backgroundColor;
        }
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return !TextUtils.isEmpty(label) ? label : key;
    }

    public String getDescription() {
        // The constructor already defaulted the description to the label; this step also covers an
        // empty label, ending at the key.
        return !TextUtils.isEmpty(description) ? description : getLabel();
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getTextColor() {
        return textColor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        dest.writeString(this.label);
        dest.writeString(this.description);
        dest.writeInt(this.backgroundColor);
        dest.writeInt(this.textColor);
    }

    public static final Parcelable.Creator<ThemeItem> CREATOR
            = new Parcelable.Creator<ThemeItem>() {
        // Reads the fields in writeToParcel's order and rebuilds the item through the constructor,
        // so its defaults are applied again to the same values.
        public ThemeItem createFromParcel(Parcel in) {
            String key = in.readString();
            String label = in.readString();
            String description = in.readString();
            int bgColor = in.readInt();
            int textColor = in.readInt();
            return new ThemeItem(key, label, description, bgColor, textColor);
        }

        public ThemeItem[] newArray(int size) {
            return new ThemeItem[size];
        }
    };

    /**
     * Selects which of the two colors ThemeList.getColor returns.
     */
    public enum ColorType {
        BACKGROUND, TEXT
    }
}
