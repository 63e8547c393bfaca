/*
 * Turns a schools array and a disclaimer from listing JSON into a vertical block with a title, one
 * row per school, each followed by a one-pixel divider, and the disclaimer text at the bottom.
 * loadFromJson fills the list only when both keys exist, and hasContent reports content only for a
 * non-empty list. createView walks the list without a null check, so it needs the list to have
 * been created by loadFromJson or by the Parcel constructor. Across a Parcel the data travels as
 * the disclaimer string, a count, and that many parcelable SchoolInfo entries.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.aldevex.R;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.SchoolInfo;
import com.aldevex.listingdetails.views.RatingDotsView;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class SchoolInfoWidget extends ListingDetailsWidget {
	
	/**
	 * Null until loadFromJson sees both keys. The Parcel constructor always creates it, possibly
	 * empty.
	 */
	List<SchoolInfo> schools;
	String disclaimer;

	public SchoolInfoWidget(JsonObject json, HomeAnnotation annotation) {
		super(json, annotation);
	}

	//
	// ListingDetailsWidget overrides
	//
	@Override
	public void loadFromJson(JsonObject json, HomeAnnotation annotation) {
		// Both keys are required. If either is missing, schools stays null and disclaimer is not
		// assigned, so hasContent returns false.
		if (json.has("disclaimer") && json.has("schools")) {
			schools = new ArrayList<SchoolInfo>();

			disclaimer = json.get("disclaimer").getAsString();
					
			JsonArray schoolsArray = json.get("schools").getAsJsonArray();
			for (int i = 0; i < schoolsArray.size(); i++) {
				JsonObject schoolJson = schoolsArray.get(i).getAsJsonObject();
				SchoolInfo school = new SchoolInfo(schoolJson);
				// Schools whose parsed name is null are dropped, so an array of three entries with
				// one nameless school yields a list of two.
				if (school.getName() != null)
					schools.add(school);
			}
		}
	}

	@Override
	public WidgetType getWidgetType() {
		return WidgetType.SchoolInfo;
	}

	@Override
	public boolean hasContent() {
		// A missing key, an empty array, or an array of only nameless schools all give false.
		return (schools != null && schools.size() > 0);
	}

	@Override
	public View createView(LayoutInflater layoutInflater) {
		// Inflated without a parent, so the caller attaches the returned group. School rows are
		// appended after whatever the layout already holds, such as the title.
		ViewGroup contentView = (ViewGroup) layoutInflater.inflate(R.layout.view_detail_widget_school_info, null, false);
		
		TextView title = (TextView) contentView.findViewById(R.id.widget_title);
		styleTitle(title);
		
		Context ctx = layoutInflater.getContext();
		// getDimension returns pixels as a float and the cast truncates. The disclaimer uses twice
		// this value as top padding and once as bottom padding.
		int smallPadding = (int) ctx.getResources().getDimension(R.dimen.small_padding);

		// Add a row to contentView for each school
		for (SchoolInfo school : schools) {
			contentView.addView(createSchoolView(ctx, school));

			// Add divider
			int dividerHeight = 1;
			// A divider follows every row, including the last, so the disclaimer always sits below
			// a divider.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerHeight);
			View divider = new View(ctx);
			divider.setLayoutParams(lp);
			divider.setBackgroundColor(ContextCompat.getColor(ctx, R.color.default_divider_color));
			contentView.addView(divider);
		}
		
		// Add disclaimer text
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		TextView disclaimerTextView = new TextView(layoutInflater.getContext());
		disclaimerTextView.setLayoutParams(lp);
		disclaimerTextView.setPadding(0, smallPadding * 2, 0, smallPadding);
		disclaimerTextView.setText(disclaimer);
		disclaimerTextView.setTextColor(ContextCompat.getColor(ctx, R.color.default_text_light_color));
		// getDimensionPixelSize is already in pixels, so COMPLEX_UNIT_PX applies it without a
		// second scaling.
		disclaimerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.getResources().getDimensionPixelSize(R.dimen.x_small_text_size));
		CalligraphyUtils.applyFontToTextView(disclaimerTextView, Typeface.DEFAULT);
		contentView.addView(disclaimerTextView);

		return contentView;
	}
	
	/**
	 * Builds one vertical row: name, then the address if present, grades, then either rating dots
	 * or a no-rating label. It uses x_small_padding, not the small_padding of createView, and the
	 * row's top and bottom padding are each twice that value.
	 */
	private View createSchoolView(Context ctx, SchoolInfo school) {
		int smallPadding = (int) ctx.getResources().getDimension(R.dimen.x_small_padding);
		float labelFontSize = ctx.getResources().getDimensionPixelSize(R.dimen.small_text_size);
		float valueFontSize = ctx.getResources().getDimensionPixelSize(R.dimen.details_widget_text_size);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout row = new LinearLayout(ctx);
		row.setOrientation(LinearLayout.VERTICAL);
		row.setLayoutParams(lp);
		row.setPadding(0, smallPadding * 2, 0, smallPadding * 2);
		
		// Add school name
		TextView nameText = new TextView(ctx);
		nameText.setLayoutParams(lp);
		nameText.setEllipsize(TextUtils.TruncateAt.END);
		nameText.setPadding(0, 0, 0, smallPadding);
		nameText.setText(school.getName());
		nameText.setTextColor(ContextCompat.getColor(ctx, R.color.default_text_color));
		nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueFontSize);
		CalligraphyUtils.applyFontToTextView(nameText, Typeface.DEFAULT);
		row.addView(nameText);

		// Add address information if available
		if (!TextUtils.isEmpty(school.getAddress())) {
			TextView addressText = new TextView(ctx);
			addressText.setLayoutParams(lp);
			addressText.setPadding(0, 0, 0, smallPadding);
			addressText.setText(school.getAddress());
			addressText.setTextColor(ContextCompat.getColor(ctx, R.color.default_text_light_color));
			addressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelFontSize);
			CalligraphyUtils.applyFontToTextView(addressText, Typeface.DEFAULT);
			row.addView(addressText);
		}
		
		// Add grades served
		TextView gradesText = new TextView(ctx);
		gradesText.setLayoutParams(lp);
		gradesText.setPadding(0, 0, 0, smallPadding);
		gradesText.setText(school.getGrades());
		gradesText.setTextColor(ContextCompat.getColor(ctx, R.color.default_text_light_color));
		gradesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelFontSize);
		CalligraphyUtils.applyFontToTextView(gradesText, Typeface.DEFAULT);
		row.addView(gradesText);

		// Show a rating view when the school has a rating, otherwise a no-rating text
		if (school.getRating() > 0) {
			RatingDotsView ratingView = new RatingDotsView(ctx, school.getRating());
			ratingView.setLayoutParams(lp);
			row.addView(ratingView);
		} else {
			TextView noRatingText = new TextView(ctx);
			noRatingText.setLayoutParams(lp);
			noRatingText.setPadding(0, 0, 0, smallPadding);
			noRatingText.setText(R.string.details_school_no_rating_text);
			noRatingText.setTextColor(ContextCompat.getColor(ctx, R.color.details_school_info_no_rating_color));
			noRatingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelFontSize);
			CalligraphyUtils.applyFontToTextView(noRatingText, Typeface.DEFAULT);
			row.addView(noRatingText);
		}
		
		return row;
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

		// The disclaimer may be null, since loadFromJson can leave it unset. writeString records
		// the null and readString returns it.
		out.writeString(disclaimer);
		// A null list is written as a count of 0, so the reader always finds a valid count.
		out.writeInt(schools != null ? schools.size() : 0);
		if (schools != null) {
			for (SchoolInfo school : schools)
				out.writeParcelable(school, flags);
		}
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
		public SchoolInfoWidget createFromParcel(Parcel in) {
            return new SchoolInfoWidget(in);
        }

        @Override
		public SchoolInfoWidget[] newArray(int size) {
            return new SchoolInfoWidget[size];
        }
    };
    
    // Constructor from Parcelable read
    protected SchoolInfoWidget(Parcel in) {
    	super(in);

    	// Reads must mirror writeToParcel: disclaimer, count, then that many SchoolInfo entries
    	// read with SchoolInfo's class loader.
    	disclaimer = in.readString();
		// Created even when the count is 0, so after unparceling, schools is never null and
		// hasContent depends only on its size.
		schools = new ArrayList<SchoolInfo>();
    	int schoolCount = in.readInt();
    	for (int i = 0; i < schoolCount; i++) {
    		SchoolInfo school = in.readParcelable(SchoolInfo.class.getClassLoader());
    		schools.add(school);
    	}
    }
}
