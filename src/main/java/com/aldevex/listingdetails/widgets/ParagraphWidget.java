/*
 * Shows a titled block of plain text taken from the value field of the widget JSON. hasContent
 * depends only on that text, and it is the only state this class adds to the Parcel after the
 * superclass's.
 */
package com.aldevex.listingdetails.widgets;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.aldevex.R;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.search.HomeAnnotation;

public class ParagraphWidget extends ListingDetailsWidget {

    String text;

    public ParagraphWidget(JsonObject json, HomeAnnotation annotation) {
        super(json, annotation);
    }

    @Override
    public void loadFromJson(JsonObject json, HomeAnnotation annotation) {
        // Stays null when getJsonString yields null for a missing value, which makes hasContent
        // false.
        text = getJsonString(json, "value");
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Paragraph;
    }

    @Override
    public boolean hasContent() {
        return text != null;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        // Inflated with a null parent and attachToRoot false, so nothing is attached here.
        View view = inflater.inflate(R.layout.view_detail_widget_paragraph, null, false);

        TextView title = (TextView) view.findViewById(R.id.widget_title);
        styleTitle(title);

        TextView paragraphText = (TextView) view.findViewById(R.id.text);
        // The text is set as a plain String, with no formatting or markup handling.
        paragraphText.setText(text);

        return view;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass state goes first, matching the read order in the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(this.text);
    }

    protected ParagraphWidget(Parcel in) {
        super(in);
        this.text = in.readString();
    }

    /**
     * Creator methods delegate to helpers that call the protected Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ParagraphWidget parseParcel(Parcel source) {
            return new ParagraphWidget(source);
        }

        public ParagraphWidget[] newWidgetArray(int size) {
            return new ParagraphWidget[size];
        }

        @Override
        public ParagraphWidget createFromParcel(Parcel source) {
            return parseParcel(source);
        }

        @Override
        public ParagraphWidget[] newArray(int size) {
            return newWidgetArray(size);
        }
    };
}
