/*
 * Holds the parsed listing details: an optional header widget and an ordered list of tabs. Tabs
 * are appended with addTab, and getTabs returns the live list rather than a copy. Parceling writes
 * the header, then the tab count, then each tab, and the Parcel constructor reads them back in
 * that order.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.listingdetails.widgets.HeaderWidget;
import com.aldevex.listingdetails.widgets.ListingDetailsWidget;

import java.util.ArrayList;
import java.util.List;

public class ListingDetails implements Parcelable {

    List<ListingDetailsTab> tabs;
    HeaderWidget header;

    public ListingDetails() {
        tabs = new ArrayList<>();
    }

    public HeaderWidget getHeader() {
        return header;
    }

    public void setHeader(HeaderWidget header) {
        this.header = header;
    }

    public List<ListingDetailsTab> getTabs() {
        return tabs;
    }

    public void addTab(ListingDetailsTab tab) {
        tabs.add(tab);
    }

    //Implement Parcelable Interface

    protected ListingDetails(Parcel in) {
        header = in.readParcelable(HeaderWidget.class.getClassLoader());
        tabs = new ArrayList<>();

        // The count written before the tabs tells this loop how many parcelables to read; reading
        // more or fewer would shift every later value in the parcel.
        int tabCount = in.readInt();
        for (int i = 0; i < tabCount; i++) {
            // Each tab is read with the class loader of ListingDetailsWidget, the superclass of
            // ListingDetailsTab.
            ListingDetailsTab tab = in.readParcelable(ListingDetailsWidget.class.getClassLoader());
            tabs.add(tab);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(header, flags);
        dest.writeInt(tabs != null ? tabs.size() : 0);
        for (ListingDetailsWidget widget : tabs) {
            dest.writeParcelable(widget, flags);
        }
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public ListingDetails createFromParcel(Parcel in) {
            return new ListingDetails(in);
        }

        @Override
        public ListingDetails[] newArray(int size) {
            return new ListingDetails[size];
        }
    };

}
