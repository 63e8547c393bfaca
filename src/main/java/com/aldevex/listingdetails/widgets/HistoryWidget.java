/*
 * Renders a listing's history as a timeline table: a title, an optional header, an optional
 * price-drop badge, then one row per history entry. loadFromJson parses each element of the
 * history array into a HistoryRowData. createView inflates the layout and appends the TableRow
 * that createRow builds for each entry. The Parcelable members carry the header, the price drop
 * and the rows across parcels in a fixed order.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcel;
import android.support.v7.content.res.AppCompatResources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.aldevex.R;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.HistoryRowData;
import com.aldevex.listingdetails.views.TimelineDotView;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class HistoryWidget extends ListingDetailsWidget {

	String header;
	String priceDrop;
	List<HistoryRowData> historyRows;

	public HistoryWidget(JsonObject widgetJson, HomeAnnotation annotation) {

		super(widgetJson, annotation);
	}

	@Override
	public void loadFromJson(JsonObject widgetJson, HomeAnnotation annotation) {

		// Created before the history key is checked, so after JSON loading the list is empty
		// rather than null when "history" is absent.
		historyRows = new ArrayList<>();
		header = getJsonString(widgetJson, "header");
		priceDrop = getJsonString(widgetJson, "price_drop");

		if (widgetJson.has("history")) {

			JsonArray historyRowsArray = widgetJson.get("history").getAsJsonArray();
			for (int i = 0; i < historyRowsArray.size(); i++) {

				// Each element must be a JSON object; Gson's getAsJsonObject throws for anything
				// else, which stops loading.
				JsonObject rowJson = historyRowsArray.get(i).getAsJsonObject();
				HistoryRowData historyRow = new HistoryRowData(rowJson);
				historyRows.add(historyRow);
			}
		}
	}

	@Override
	public WidgetType getWidgetType() {
		return WidgetType.History;
	}

	@Override
	public boolean hasContent() {
		// A title, a header and at least one row are all required. When built from JSON, the base
		// class defaults a missing title to an empty string, which passes this null check.
		return title != null && header != null && historyRows != null && historyRows.size() > 0;
	}

	@Override
	public View createView(LayoutInflater inflater) {

		View v = inflater.inflate(R.layout.view_detail_widget_history, null, false);
		styleTitle((TextView) v.findViewById(R.id.widget_title));

		TextView headerView = (TextView) v.findViewById(R.id.widget_header);
		if (header != null) {
			headerView.setText(header);
		} else {
			headerView.setVisibility(View.GONE);
		}

		TextView priceDropView = (TextView) v.findViewById(R.id.price_drop);
		// The badge appears only when there is price-drop text, with a white down arrow drawn to
		// the left of it.
		if (priceDrop != null) {
			priceDropView.setText(priceDrop);
			priceDropView.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(inflater.getContext(), R.drawable.icv_arrow_down_white), null, null, null);
			priceDropView.setVisibility(View.VISIBLE);
		}

		// add 1 TableRow for each row data item
		ViewGroup container = (ViewGroup) v.findViewById(R.id.row_data_container);
		// Rows are added in array order, so the timeline shows entries in the order the JSON lists
		// them.
		for (HistoryRowData rowData : historyRows) {

			View row = createRow(inflater.getContext(), rowData);
			container.addView(row);
		}

		return v;
	}

	/**
	 * Builds one table row with four cells: a fixed-width timeline dot, then the date, event and
	 * price text.
	 */
	private View createRow(Context ctx, HistoryRowData rowData) {

		TableRow row = new TableRow(ctx);

		// textSize is already in pixels, which is why each text view sets it with COMPLEX_UNIT_PX
		// rather than as sp.
		int imgWidth =  (int) ctx.getResources().getDimension(R.dimen.details_widget_history_icon_width);
		int sidePadding = (int) ctx.getResources().getDimension(R.dimen.normal_padding);
		int textSize = ctx.getResources().getDimensionPixelSize(R.dimen.details_widget_text_size);

		// timeline dot
		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
				imgWidth, ViewGroup.LayoutParams.MATCH_PARENT
		);
		TimelineDotView dotView = new TimelineDotView(ctx, rowData.getDotType(), rowData.getColor());
		dotView.setLayoutParams(layoutParams);
		row.addView(dotView);

		// text views:
		// date | event | price

		layoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// One LayoutParams object is shared by all three text cells, so a change to it affects all
		// of them.
		layoutParams.gravity = Gravity.CENTER_VERTICAL;

		TextView dateView = new TextView(ctx);
		dateView.setLayoutParams(layoutParams);
		dateView.setPadding(0, sidePadding, 0, sidePadding);
		dateView.setText(rowData.getDate());
		dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		CalligraphyUtils.applyFontToTextView(dateView, Typeface.DEFAULT);
		row.addView(dateView);

		TextView eventView = new TextView(ctx);
		eventView.setLayoutParams(layoutParams);
		// Only the event cell has horizontal padding, which spaces it from the date on its left
		// and the price on its right.
		eventView.setPadding(sidePadding, sidePadding, sidePadding, sidePadding);
		eventView.setText(rowData.getEvent());
		eventView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		CalligraphyUtils.applyFontToTextView(eventView, Typeface.DEFAULT);
		row.addView(eventView);

		TextView priceView = new TextView(ctx);
		priceView.setLayoutParams(layoutParams);
		priceView.setPadding(0, sidePadding, 0, sidePadding);
		priceView.setText(rowData.getPrice());
		priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		CalligraphyUtils.applyFontToTextView(priceView, Typeface.DEFAULT);
		row.addView(priceView);

		return row;
	}
	
	
	// region Parcelable implementation

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads in writeToParcel's order: the row count comes before the rows, and each row is read
	 * with HistoryRowData's class loader.
	 */
	protected HistoryWidget(Parcel in) {
		super(in);

		header = in.readString();
		priceDrop = in.readString();

		historyRows = new ArrayList<>();
		int rowCount = in.readInt();
		for (int i = 0; i < rowCount; i++) {

			HistoryRowData row = in.readParcelable(HistoryRowData.class.getClassLoader());
			historyRows.add(row);
		}
	}

	public static final Creator CREATOR = new Creator() {

		@Override
		public HistoryWidget createFromParcel(Parcel in) {
			return new HistoryWidget(in);
		}

		@Override
		public HistoryWidget[] newArray(int size) {
			return new HistoryWidget[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);

		dest.writeString(header);
		dest.writeString(priceDrop);
		// Null rows are written as a count of zero, so they come back as an empty list.
		dest.writeInt(historyRows != null ? historyRows.size() : 0);
		if (historyRows != null) {
			for (HistoryRowData row : historyRows) {

				dest.writeParcelable(row, flags);
			}
		}
	}

	// endregion
}
