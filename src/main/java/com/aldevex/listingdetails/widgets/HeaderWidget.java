/*
 * Holds the listing header data: a price-drop string and an ordered list of value/label pairs,
 * read from JSON or from a parcel. It builds no view itself: createView returns null and
 * hasContent is always true, so callers read the data through the getters. The parcel constructor
 * reads the same sequence that writeToParcel writes: base fields, price drop, pair count, then
 * each pair's two strings.
 */
package com.aldevex.listingdetails.widgets;

import android.os.Parcel;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

public class HeaderWidget extends ListingDetailsWidget {

	String priceDrop;
	List<Pair<String, String>> labels;

	public HeaderWidget(JsonObject widgetJson, HomeAnnotation annotation) {

		super(widgetJson, annotation);
	}

	@Override
	public void loadFromJson(JsonObject widgetJson, HomeAnnotation annotation) {

		// The list is created before parsing, so it is empty rather than null when "labels" is
		// missing; it is null only when the base constructor skips loadFromJson because the JSON
		// is null.
		labels = new ArrayList<>();
		priceDrop = getJsonString(widgetJson, "price_drop");

		if (widgetJson.has("labels")) {

			JsonArray labelsArray = widgetJson.getAsJsonArray("labels");

			for (int i = 0; i < labelsArray.size(); i++) {

				JsonObject labelWrapper = labelsArray.get(i).getAsJsonObject();
				// Entries missing either key are skipped silently; each pair stores the value
				// first and the label second.
				if (labelWrapper.has("value") && labelWrapper.has("label")) {

					String value = labelWrapper.get("value").getAsString();
					String label = labelWrapper.get("label").getAsString();
					labels.add(Pair.create(value, label));
				}
			}
		}
	}

	@Override
	public WidgetType getWidgetType() {
		return WidgetType.Header;
	}

	@Override
	public boolean hasContent() {
		return true;
	}

	@Override
	public View createView(LayoutInflater inflater) {
		return null;
	}

	public String getPriceDrop() {
		return priceDrop;
	}

	public List<Pair<String, String>> getLabels() {
		return labels;
	}
	
	
	// region Parcelable implementation

	@Override
	public int describeContents() {
		return 0;
	}

	protected HeaderWidget(Parcel in) {
		super(in);

		priceDrop = in.readString();

		labels = new ArrayList<>();
		int labelsCount = in.readInt();
		for (int i = 0; i < labelsCount; i++) {

			Pair<String, String> label = Pair.create(in.readString(), in.readString());
			labels.add(label);
		}
	}

	public static final Creator CREATOR = new Creator() {

		@Override
		public HeaderWidget createFromParcel(Parcel in) {
			return new HeaderWidget(in);
		}

		@Override
		public HeaderWidget[] newArray(int size) {
			return new HeaderWidget[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);

		dest.writeString(priceDrop);
		// A null list is written as a count of zero, so it comes back from the parcel as an empty
		// list.
		dest.writeInt(labels != null ? labels.size() : 0);
		if (labels != null) {
			for (Pair<String, String> label : labels) {

				dest.writeString(label.first);
				dest.writeString(label.second);
			}
		}
	}

	// endregion
}
