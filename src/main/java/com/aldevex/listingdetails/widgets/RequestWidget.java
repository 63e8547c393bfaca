/*
 * Holds two request switches read from listing JSON and, when a view is requested, returns a
 * RequestInfoView only if an enabled request type also has a form list in AppConfig, otherwise
 * null. The flags and annotation cross a Parcel in a fixed order. writeToParcel writes them after
 * the superclass data, and the Parcel constructor reads them back in that same order.
 */
package com.aldevex.listingdetails.widgets;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;

import com.google.gson.JsonObject;
import com.aldevex.config.AppConfig;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.views.RequestInfoView;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;

public class RequestWidget extends ListingDetailsWidget
{
	boolean infoRequestEnabled;
	boolean showingRequestEnabled;
	boolean requestFlag;
	
	/**
	 * Kept on this subclass so that createView can hand it to RequestInfoView and so that it
	 * survives parceling.
	 */
	HomeAnnotation annotation;

	public RequestWidget(JsonObject json, HomeAnnotation annotation) {
		super(json, annotation);

		this.annotation = annotation;
	}

	//
	// ListingDetailsWidget overrides
	//
	@Override
	public void loadFromJson(JsonObject json, HomeAnnotation annotation) {
		// A missing key yields false rather than an exception, and the same holds for
		// showing_request_enabled below.
		infoRequestEnabled = (json.has("info_request_enabled") && json.get("info_request_enabled").getAsBoolean());
		showingRequestEnabled = (json.has("showing_request_enabled") && json.get("showing_request_enabled").getAsBoolean());
	}

	@Override
	public WidgetType getWidgetType() {
		return WidgetType.Request;
	}

	@Override
	public boolean hasContent() {
		// Always reports content; createView decides whether anything is shown
		return true;
	}

	@Override
	public View createView(LayoutInflater layoutInflater)
	{
		AppConfig config = AppConfig.getInstance();
		ArrayList<Bundle> infoFormList = config.getBundleList("mraRequestMoreInfoFormList");
		ArrayList<Bundle> showingFormList = config.getBundleList("mraRequestShowingFormList");
		
		// A view needs a flag and its matching form list together. For example, infoRequestEnabled
		// true with mraRequestMoreInfoFormList absent and showingRequestEnabled false gives null,
		// even though hasContent returned true.
		if ((infoRequestEnabled && infoFormList != null) || (showingRequestEnabled && showingFormList != null))
			return new RequestInfoView(layoutInflater.getContext(), this.annotation, false, this.infoRequestEnabled, this.showingRequestEnabled, -1);
		else
			return null;
	}

    //------------------------------------------------------------------------------------------------------------------------
    // Parcelable implementation
    //
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    	super.writeToParcel(out, flags);
    	
    	// Each boolean is one byte, 1 for true and 0 for false, and the reader treats only 1 as
    	// true.
    	out.writeByte((byte) (this.infoRequestEnabled ? 1 : 0));
    	out.writeByte((byte) (this.showingRequestEnabled ? 1 : 0));
    	out.writeByte((byte) (this.requestFlag ? 1 : 0));

    	// The annotation goes last, so the Parcel constructor must read it last, using
    	// HomeAnnotation's class loader.
    	out.writeParcelable(this.annotation, flags);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
		public RequestWidget createFromParcel(Parcel in) {
            return new RequestWidget(in);
        }

        @Override
		public RequestWidget[] newArray(int size) {
            return new RequestWidget[size];
        }
    };
    
    // Constructor from Parcelable read
    protected RequestWidget(Parcel in) {
    	super(in);

    	// Reads must mirror the write order exactly: superclass data, the info flag, the showing
    	// flag, requestFlag, then the annotation.
    	this.infoRequestEnabled = (in.readByte() == 1);
    	this.showingRequestEnabled = (in.readByte() == 1);
    	this.requestFlag = (in.readByte() == 1);

    	this.annotation = (HomeAnnotation) in.readParcelable(HomeAnnotation.class.getClassLoader());
    }
}
