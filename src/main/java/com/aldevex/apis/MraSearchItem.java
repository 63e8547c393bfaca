/*
 * Represents one search suggestion whose text may carry <b>...</b> markup; its accessors derive
 * plain, HTML-rendered or bold-only forms of that text, and getDisplayValue picks one by item
 * type. Coordinates are stored as integer millionths of a degree. Lists convert to and from JSON
 * with Gson, and single items travel as Parcelables. The parcel layout leaves out stripBold, so an
 * item rebuilt from a parcel has it false.
 */
package com.aldevex.apis;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.aldevex.R;
import com.aldevex.search.HomeOptions.SearchItem;

import java.lang.reflect.Type;
import java.util.List;

public class MraSearchItem implements Parcelable {

    private SearchItem type;
    private String text;
    private String plainText;
    private String value;
    private String extra;
    private String detail;
    private int index;
    private int latitudeE6;
    private int longitudeE6;
    private boolean neighborhood;
    private boolean schoolDistrict;
    private boolean selected;
    private boolean stripBold;

    /**
     * The type is resolved from its string form. Text fields start empty rather than null so the
     * text helpers can run at once; detail stays null and index starts at -1.
     */
    public MraSearchItem(String type) {
        this.type = SearchItem.fromString(type);
        this.extra      = "";
        this.value      = "";
        this.plainText  = "";
        this.text       = "";
        this.longitudeE6 = 0;
        this.latitudeE6 = 0;
        this.index      = -1;
    }

    public MraSearchItem(SearchItem type) {
        this.type       = type;
        this.extra      = "";
        this.value      = "";
        this.plainText  = "";
        this.text       = "";
        this.longitudeE6 = 0;
        this.latitudeE6 = 0;
        this.index      = -1;
    }

    public SearchItem getType() {
        return this.type;
    }

    public String getText() {
        // With stripBold set, callers get the tag-free text instead of the raw markup.
        return this.stripBold ? getPlainText() : this.text;
    }

    public String getPlainText() {
        // Removes only the exact lowercase bold tags, so "<b>Main</b> St" becomes "Main St" while
        // any other markup stays.
        return this.text.replaceAll("</b>", "").replaceAll("<b>", "");
    }

    /**
     * Renders the markup through Html, so entities such as "&amp;" come back as "&".
     */
    public String getHtmlAsText() {
        return String.valueOf(Html.fromHtml(this.text));
    }

    public String getBoldText() {
        return extractBold(true);
    }

    /**
     * start points just past the first "<b>". For "Homes in <b>Austin</b>", start is 12 and end is
     * 18, giving "Austin". The false branch returns the whole tag-stripped text, not only the bold
     * part. The result is null for empty text or when the checks fail.
     */
    public String extractBold(boolean withStartTag) {
        String s = null;
        if (!TextUtils.isEmpty(this.text)) {
            int start = this.text.indexOf("<b>") + 3;
            if (withStartTag) {
                int end = this.text.indexOf("</b>");

                if (start < end && start < this.text.length() && end <= this.text.length()) {
                    s = this.text.substring(start, end);
                }
            } else {
                if (start < this.text.length()) {
                    s = getPlainText();
                }
            }

        }

        return s;
    }

    /**
     * A FILTER such as "Beds <b>3+</b>" shows as "Beds \"3+\"". BOUNDED_SEARCH can yield null from
     * extractBold, and types not listed here return "".
     */
    public String getDisplayValue() {
        String s = "";

        switch (this.type) {
            case LISTING:
                s = getHtmlAsText();
                break;
            case FILTER:
                s = this.text.replace("<b>", "\"").replace("</b>", "\"");
                break;
            case BOUNDED_SEARCH:
                s = extractBold(false);
                break;
        }

        return s;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDetail() {
        return this.detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setPlainText(String plainText) {
        this.plainText = plainText;
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public double getLatitude() {
        // The stored int is divided back into degrees; setLatitude's cast truncates toward zero,
        // so precision stops at a millionth of a degree.
        return this.latitudeE6 / 1e6;
    }

    public void setLatitude(double value) {
        this.latitudeE6 = (int)(value * 1e6);
    }

    public double getLongitude() {
        return this.longitudeE6 / 1e6;
    }

    public void setLongitude(double value) {
        this.longitudeE6 = (int)(value * 1e6);
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isNeighborhood() {
        return this.neighborhood;
    }

    public void setNeighborhood(boolean neighborhood) {
        this.neighborhood = neighborhood;
    }

    public boolean isSchoolDistrict() {
        return this.schoolDistrict;
    }

    public void setSchoolDistrict(boolean schoolDistrict) {
        this.schoolDistrict = schoolDistrict;
    }

    public void setStripBold(boolean stripBold) {
        this.stripBold = stripBold;
    }

    /**
     * Bounded searches check the neighborhood flag before the school-district flag. Types not
     * listed here return 0.
     */
    public int getIconRes() {
        int iconRes = 0;

        if (this.type == SearchItem.LISTING) {
            iconRes = R.drawable.ic_list_listing;
        } else if (this.type == SearchItem.FILTER) {
            iconRes = R.drawable.ic_list_filter;
        } else if (this.type == SearchItem.CENTER_AT) {
            iconRes = R.drawable.ic_list_center_at;
        } else if (this.type == SearchItem.BOUNDED_SEARCH) {
            iconRes = isNeighborhood() ? R.drawable.ic_list_bounded_neighborhood :
                    isSchoolDistrict() ? R.drawable.ic_list_bounded_school_district :
                        R.drawable.ic_list_bounded_search;
        } else if (this.type == SearchItem.CURRENT_LOCATION) {
            iconRes = R.drawable.ic_list_location;
        }

        return iconRes;
    }

    /**
     * Gson serializes the fields by reflection, including stripBold, which the parcel form omits.
     */
    public static String toJson(List<MraSearchItem> items) {
        Gson gson = new Gson();
        return gson.toJson(items);
    }

    public static List<MraSearchItem> fromJson(String json) {
        Type type = new TypeToken<List<MraSearchItem>>(){}.getType();
        Gson gson = new Gson();
        return gson.fromJson(json, type);
    }

    /**
     * Similarity check
     */
    public boolean isSameAs(MraSearchItem searchItem) {
        // Items of different types are never the same. Listings match on value ignoring case and
        // on index. CENTER_AT compares coordinates with exact double equality. All other types
        // compare rendered text ignoring case.
        boolean same = true;

        SearchItem type = getType();
        if (type == searchItem.getType()) {
            switch (type) {
                case LISTING:
                    same = getValue().equalsIgnoreCase(searchItem.getValue()) &&
                            getIndex() == searchItem.getIndex();
                    break;
                case CENTER_AT:
                    same = getLatitude() == searchItem.getLatitude() &&
                            getLongitude() == searchItem.getLongitude();
                    break;
                default:
                    same = getHtmlAsText().equalsIgnoreCase(searchItem.getHtmlAsText());
                    break;
            }
        } else {
            same = false;
        }

        return same;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type is written as its ordinal, with -1 for null, and is read back through values(),
        // so parcels depend on the enum's declaration order.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeString(this.text);
        dest.writeString(this.plainText);
        dest.writeString(this.value);
        dest.writeString(this.extra);
        dest.writeString(this.detail);
        dest.writeInt(this.index);
        dest.writeInt(this.latitudeE6);
        dest.writeInt(this.longitudeE6);
        // Booleans are written as single bytes; stripBold is not written.
        dest.writeByte(this.neighborhood ? (byte) 1 : (byte) 0);
        dest.writeByte(this.schoolDistrict ? (byte) 1 : (byte) 0);
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; any change to one must be
     * mirrored in the other.
     */
    protected MraSearchItem(Parcel in) {
        int tmpType = in.readInt();
        this.type = tmpType == -1 ? null : SearchItem.values()[tmpType];
        this.text = in.readString();
        this.plainText = in.readString();
        this.value = in.readString();
        this.extra = in.readString();
        this.detail = in.readString();
        this.index = in.readInt();
        this.latitudeE6 = in.readInt();
        this.longitudeE6 = in.readInt();
        this.neighborhood = in.readByte() != 0;
        this.schoolDistrict = in.readByte() != 0;
        this.selected = in.readByte() != 0;
    }

    public static final Creator<MraSearchItem> CREATOR = new Creator<MraSearchItem>() {
        @Override
        public MraSearchItem createFromParcel(Parcel source) {
            return new MraSearchItem(source);
        }

        @Override
        public MraSearchItem[] newArray(int size) {
            return new MraSearchItem[size];
        }
    };

}
