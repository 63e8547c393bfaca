/*
 * Keeps theme items in a map keyed by each item's key and answers color and text lookups by that
 * key. Unknown keys give 0 for colors and null for texts. The whole map is parceled; when read
 * back, it replaces the initial empty map.
 */
package com.aldevex.search;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class ThemeList implements Parcelable, Cloneable {

    protected Map<String, ThemeItem> themes = new HashMap<String, ThemeItem>();

    public ThemeList() {
    }

    /**
     * Returns the live map, so changes a caller makes to it affect this list.
     */
    public Map<String, ThemeItem> getThemes() {
        return themes;
    }

    public void addTheme(ThemeItem theme) {
        // A theme whose key is already present replaces the earlier entry.
        themes.put(theme.getKey(), theme);
    }

    public int getColor(String key, ThemeItem.ColorType colorType) {
        int color = 0;
        ThemeItem theme = themes.get(key);
        if (theme != null) {
            // TEXT gives the text color; BACKGROUND, or any other value, gives the background
            // color.
            switch (colorType) {
                case TEXT:
                    color = theme.getTextColor();
                    break;
                default:
                    color = theme.getBackgroundColor();
                    break;
            }
        }
        return color;
    }

    public String getThemeText(String key, boolean description) {
        String text = null;
        ThemeItem theme = themes.get(key);
        if (theme != null) {
            text = description ? theme.getDescription() : theme.getLabel();
        }
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected ThemeList(Parcel in) {
        this();
        // The class loader lets the Parcel resolve ThemeItem when rebuilding the values; the map
        // read here replaces the one the field initializer created.
        themes = in.readHashMap(ThemeList.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(themes);
    }

    public static final Parcelable.Creator<ThemeList> CREATOR
            = new Parcelable.Creator<ThemeList>() {
        public ThemeList createFromParcel(Parcel in) {
            return new ThemeList(in);
        }

        public ThemeList[] newArray(int size) {
            return new ThemeList[size];
        }
    };
}
