/*
 * A tab of the listing details screen: a named group of child widgets that is itself a
 * ListingDetailsWidget. loadFromJson builds each child with ListingDetailsParser and keeps only
 * those that exist and have content, and hasContent reports whether anything usable was loaded.
 * createView returns null, so the tab makes no view of its own and its children are reached
 * through getWidgets.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.aldevex.listingdetails.ListingDetailsParser;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.widgets.ListingDetailsWidget;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

public class ListingDetailsTab extends ListingDetailsWidget {

    String name;
    List<ListingDetailsWidget> widgets;

    public ListingDetailsTab(JsonObject json, HomeAnnotation annotation) {
        super(json, annotation);
    }

    @Override
    public void loadFromJson(JsonObject json, HomeAnnotation annotation) {
        // Both keys are needed; if either is missing, name and widgets are left unset, so
        // hasContent reports no content.
        if(json.has("name") && json.has("widgets")) {
            widgets = new ArrayList<>();
            name = json.get("name").getAsString();

            JsonArray array = json.get("widgets").getAsJsonArray();
            for(int i = 0; i < array.size(); i++) {
                JsonObject widgetJson = array.get(i).getAsJsonObject();
                ListingDetailsWidget widget = ListingDetailsParser.getInstance().createWidget(widgetJson, annotation);
                // Null widgets and widgets without content are dropped, so an array of three where
                // one is empty yields two children.
                if(widget != null && widget.hasContent()) {
                    widgets.add(widget);
                }
            }
        }
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Tab;
    }

    @Override
    public boolean hasContent() {
        return name != null && widgets != null &&  widgets.size() > 0;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        return null;
    }

    public List<ListingDetailsWidget> getWidgets() {
        return widgets;
    }

    //Implement Parcelable interface
    protected ListingDetailsTab(Parcel in) {
        // The superclass reads its own fields first, mirroring writeToParcel, which calls super
        // before writing the name and the list.
        super(in);
        name = in.readString();
        widgets = new ArrayList<>();
        widgets = in.readArrayList(ListingDetailsWidget.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeList(widgets);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public ListingDetailsTab createFromParcel(Parcel in) {
            return new ListingDetailsTab(in);
        }

        @Override
        public ListingDetailsTab[] newArray(int size) {
            return new ListingDetailsTab[size];
        }
    };
}
