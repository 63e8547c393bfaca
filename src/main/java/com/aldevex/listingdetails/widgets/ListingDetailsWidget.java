/*
 * Base for listing-detail widgets built from a JSON object. It reads the shared title and locked
 * flag, passes the same JSON to the subclass's loadFromJson, and parcels those two fields ahead of
 * any subclass fields. Subclasses supply the widget type, a content check and the view, and use
 * styleTitle and getJsonString as helpers.
 */
package com.aldevex.listingdetails.widgets;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.aldevex.listingdetails.GsonUtils;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.search.HomeAnnotation;

public abstract class ListingDetailsWidget implements Parcelable {

    protected String title;
    protected boolean locked;

    public ListingDetailsWidget(JsonObject widgetJson, HomeAnnotation annotation) {

        if (widgetJson != null) {

            title = widgetJson.has("title") ? widgetJson.get("title").getAsString() : "";
            locked = widgetJson.has("locked") && widgetJson.get("locked").getAsBoolean();
            // Called from this constructor, so it runs before subclass field initializers and
            // constructor bodies; a subclass field initializer would overwrite what loadFromJson
            // set. With null JSON it is not called at all.
            loadFromJson(widgetJson, annotation);
        }
    }

    public abstract void loadFromJson(JsonObject widgetJson, HomeAnnotation annotation);

    public abstract  WidgetType getWidgetType();
    public abstract  boolean hasContent();
    public abstract  View createView(LayoutInflater inflater);

    public String getTitle() { return title; }

    protected void styleTitle(TextView textView) {

        if (!TextUtils.isEmpty(title)) {
            textView.setText(title);
        } else {
            textView.setVisibility(View.GONE);
        }

        // For unlocked widgets, every compound drawable the layout sets on the title is cleared.
        if (!locked) {
            textView.setCompoundDrawables(null, null, null, null);
        }
    }

    protected String getJsonString(JsonObject widgetJson, String name) {

        return GsonUtils.getString(widgetJson, name);
    }


    // region Parcelable implementation


    @Override
    public int describeContents() {
        return 0;
    }

    protected ListingDetailsWidget(Parcel in) {
        title = in.readString();
        // The locked flag travels as one byte, 1 for true, matching writeToParcel.
        locked = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeByte((byte) (locked ? 1 : 0));
    }

    // endregion
}
