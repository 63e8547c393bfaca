/*
 * Builds a list of tappable action rows for the listing details screen from a JSON "values" array.
 * loadFromJson turns each array object into an ActionItem. createView inflates the widget layout,
 * styles its title and appends one row for each item that has a title. Tapping a row performs the
 * item's action, or shows an error toast when the item yields no action. The items go into a
 * Parcel as a count followed by each item, so the widget can be rebuilt without the JSON.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.aldevex.R;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.listingdetails.models.ActionItem;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class ActionsWidget extends ListingDetailsWidget {

    /**
     * Stays null unless the JSON has a "values" key, and then createView adds no rows and the
     * parcel records a count of zero. Restoring from a parcel always gives a non-null list.
     */
    List<ActionItem> items;

    public ActionsWidget(JsonObject json, HomeAnnotation homeAnnotation) {
        super(json, homeAnnotation);
    }

    @Override
    public void loadFromJson(JsonObject json, HomeAnnotation homeAnnotation) {
        if (json.has("values")) {
            items = new ArrayList<>();
            JsonArray jsonLinks = json.get("values").getAsJsonArray();
            if (jsonLinks != null) {
                for(int i = 0; i < jsonLinks.size(); i++) {
                    JsonObject linkJson = jsonLinks.get(i).getAsJsonObject();
                    if(linkJson != null) {
                        items.add(new ActionItem(linkJson));
                    }
                }
            }
        }
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Actions;
    }

    @Override
    public boolean hasContent() {
        // Always true, so the widget is shown even with no items, as a title with no rows.
        return true;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        // With a null parent, the root element's layout_* attributes from the XML are not applied.
        ViewGroup actionView = (ViewGroup) inflater.inflate(R.layout.view_detail_widget_actions, null, false);

        TextView titleText = (TextView) actionView.findViewById(R.id.widget_title);
        styleTitle(titleText);

        if (items != null) {
            for(ActionItem item : items) {
                // Items with an empty title produce null and are skipped.
                View v = createActionView(actionView.getContext(), item);
                if(v != null) {
                    actionView.addView(v);
                }
            }
        }
        return actionView;
    }

    /**
     * Returns null when buildActionContent does, which happens for items without a title.
     * Otherwise it returns the content with background, margins, padding and a click handler
     * added.
     */
    private View createActionView(Context context, ActionItem item) {

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = context.getResources().getDimensionPixelSize(R.dimen.details_widget_action_item_top_margin);
        lp.gravity = Gravity.CENTER_VERTICAL;

        final int iconPadding = context.getResources().getDimensionPixelOffset(R.dimen.small_padding);
        final int clipPadding = context.getResources().getDimensionPixelOffset(R.dimen.normal_padding);
        final int verticalPadding = context.getResources().getDimensionPixelOffset(R.dimen.x_large_padding);

        /*
        Build the linked content

        Local Resource: TextView with a drawable on its left side
        Otherwise: A container <LinearLayout> with a child WebImage and TextView
        */
        final View link = buildActionContent(context, item, iconPadding);
        if(link != null) {
            link.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_detail_widget_clickable));
            link.setClickable(true);
            link.setLayoutParams(lp);
            // Left padding is the icon padding and top and bottom get normal padding. The right
            // side gets the icon padding plus the x_large padding.
            link.setPadding(iconPadding, clipPadding, iconPadding + verticalPadding, clipPadding);
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The action is built from the item on each tap, not when the view is created.
                    Action action = item.toAction();
                    if(action != null) {
                        action.perform(v.getContext());
                    } else {
                        Toast.makeText(context, "There was an error processing the action.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        return link;
    }

    /**
     * Returns null for a null or empty title. Otherwise it returns either the label alone with a
     * local drawable on its left, or a horizontal container holding a web icon and the label.
     */
    private View buildActionContent(Context context, ActionItem item, int iconPadding) {
        View iconContentView = null;
        if(!TextUtils.isEmpty(item.getTitle())) {

            // Get the icon
            final int iconRes = item.getIconResource();

            // All the needed views use this
            TextView labelView = new TextView(context);
            labelView.setEllipsize(TextUtils.TruncateAt.END);
            labelView.setMaxLines(2);
            labelView.setText(buildLabel(context, item));
            labelView.setTextColor(ContextCompat.getColor(context, R.color.default_text));
            // The dimension is already in pixels, so COMPLEX_UNIT_PX stops a second density
            // scaling.
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.details_widget_text_size));
            // Sets the label's typeface to the platform default font.
            CalligraphyUtils.applyFontToTextView(labelView, Typeface.DEFAULT);

            if(iconRes != 0) {
                // Have a local drawable to set on the left of the view
                labelView.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(context, item.getIconResource()), null, null, null);
                labelView.setCompoundDrawablePadding(iconPadding);

                iconContentView = labelView;
            } else if(iconRes == 0) {
                // No local drawable, let's see if there is a url to display
                LinearLayout container = new LinearLayout(context);

                final int iconSize = context.getResources().getDimensionPixelSize(R.dimen.details_actions_icon_size);
                LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconSize, iconSize);
                iconLp.rightMargin = iconPadding;

                WebImage webImage = new WebImage(context);
                // The WebImage is added even without a URL, so the icon slot takes up iconSize
                // either way.
                if(item.getIconUrl() != null) {
                    webImage.downloadImage(item.getIconUrl());
                }

                container.addView(webImage, iconLp);
                container.addView(labelView);

                iconContentView = container;
            }
        }

        return iconContentView;
    }

    /**
     * Joins title and subtitle with a space and colors the part from the end of the title onward,
     * which includes the space. For "Tour" and "today" the text is "Tour today", and chars 4 to 10
     * get the light color. With no subtitle the title is used as is.
     */
    SpannableString buildLabel(Context context, ActionItem item) {
        String title = item.getTitle();
        String subTitle = item.getSubTitle();

        SpannableString content;

        if(TextUtils.isEmpty(subTitle)) {
            content = new SpannableString(title);
        } else {
            String body = String.format(Locale.getDefault(), "%s %s", title, subTitle);
            content = new SpannableString(body);
            content.setSpan(
                    new ForegroundColorSpan(ContextCompat.getColor(context, R.color.default_text_light)),
                    title.length(),
                    body.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass state goes first, and the parcel constructor reads it back in the same order.
        super.writeToParcel(dest, flags);
        // A null list writes a count of 0, so the restored list is empty but not null.
        dest.writeInt(items != null ? items.size() : 0);
        if (items != null) {
            for(ActionItem item : items) {
                dest.writeParcelable(item, flags);
            }
        }
    }

    protected ActionsWidget(Parcel in) {
        super(in);
        items = new ArrayList<>();
        final int count = in.readInt();
        for(int i = 0; i < count; i++) {
            // Reads each item with ActionItem's class loader, matching the writeParcelable calls
            // in writeToParcel.
            ActionItem action = in.readParcelable(ActionItem.class.getClassLoader());
            items.add(action);
        }
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public ActionsWidget createFromParcel(Parcel source) {
            return new ActionsWidget(source);
        }

        @Override
        public ActionsWidget[] newArray(int size) {
            return new ActionsWidget[size];
        }
    };
}
