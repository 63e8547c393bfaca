/*
 * Parses open-house and showing-schedule data for a listing and builds a card with a table of
 * open-house dates and times, a horizontal strip of selectable dates for scheduling, or both
 * behind two toggle buttons. loadFromJson picks the widget title, collects the date/time entries
 * and records whether any entry is locked. createView then chooses a layout from which titles are
 * non-empty and fills only the sections whose title is present. DateAdapter supplies ten days
 * starting today, and tapping one posts an OpenHouseDateEvent carrying its adapter position.
 * Titles and entries travel through the Parcel in a fixed order shared by writeToParcel and the
 * Parcel constructor.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.events.AppEventBus;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.OpenHouseDateEvent;
import com.aldevex.listingdetails.models.OpenHouseData;
import com.aldevex.search.HomeAnnotation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class OpenHouseWidget extends ListingDetailsWidget {

    String openHouseTitle;
    String scheduleTitle;
    List<OpenHouseData> openHouses;
    /**
     * True when at least one parsed entry had locked set; it controls the legend row under the
     * table.
     */
    boolean hasBrokerLock;

    public OpenHouseWidget(JsonObject json, HomeAnnotation annotation) {
        super(json, annotation);
    }

    @Override
    public void loadFromJson(JsonObject json, HomeAnnotation annotation) {
        openHouseTitle = getJsonString(json, "open_house_title");
        scheduleTitle = getJsonString(json, "schedule_title");

        // The open-house title wins when both are present; if neither is, the inherited title is
        // left as it was.
        if (openHouseTitle != null) {
            title = openHouseTitle;
        } else if (scheduleTitle != null) {
            title = scheduleTitle;
        }

        // Without this key openHouses stays null, which createView and writeToParcel both check
        // for.
        if (json.has("open_house_values")) {
            openHouses = new ArrayList<OpenHouseData>();

            JsonArray openHousesArray = json.get("open_house_values").getAsJsonArray();
            for (int i = 0; i < openHousesArray.size(); i++) {

                JsonObject openHouseObj = openHousesArray.get(i).getAsJsonObject();

                String date = getJsonString(openHouseObj, "date");
                String time = getJsonString(openHouseObj, "time");
                // A missing locked key counts as unlocked.
                boolean isLocked = openHouseObj.has("locked") && openHouseObj.get("locked").getAsBoolean();
                // Entries lacking a date or a time are dropped from the list, yet their locked
                // flag still feeds hasBrokerLock below.
                if (date != null && time != null) {
                    openHouses.add(new OpenHouseData(date, time, isLocked));
                }

                // update global lock state
                hasBrokerLock |= isLocked;
            }
        }
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.OpenHouse;
    }

    @Override
    public boolean hasContent() {
        // Checks only for null, so an empty title still counts as content even though createView
        // treats an empty title as absent.
        return openHouseTitle != null || scheduleTitle != null;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View v;
        // The tabbed layout is used only when both titles are non-empty; for example an empty
        // schedule title with a present open-house title gives the plain layout.
        if (!TextUtils.isEmpty(openHouseTitle) && !TextUtils.isEmpty(scheduleTitle)) {
            v = inflater.inflate(R.layout.view_detail_widget_open_house_tabbed, null, false);
        } else {
            // both are empty, or only one is non-empty
            v = inflater.inflate(R.layout.view_detail_widget_open_houses, null, false);
        }

        TextView title = (TextView) v.findViewById(R.id.widget_title);
        if (title != null) {
            styleTitle(title);
        }

        // Skipped entirely when the inflated layout has no flipper with this id, leaving the
        // sections to the visibility logic below.
        final ViewFlipper flipper = (ViewFlipper) v.findViewById(R.id.open_houses_view_flipper);
        if (flipper != null) {
            Animation inAnimation = new AlphaAnimation(0f, 1f);
            inAnimation.setDuration(280);
            Animation outAnimation = new AlphaAnimation(1f, 0f);
            outAnimation.setDuration(280);

            flipper.setInAnimation(inAnimation);
            flipper.setOutAnimation(outAnimation);

            final TextView openHousesButton = (TextView) v.findViewById(R.id.btn_open_houses);
            final TextView whenToSeeButton = (TextView) v.findViewById(R.id.btn_when_to_see);
            if (openHousesButton != null && whenToSeeButton != null) {
                openHousesButton.setText(openHouseTitle);
                // The open-house side starts selected; each handler ignores taps on the already
                // selected button, so the flipper moves only on a real switch.
                openHousesButton.setSelected(true);
                openHousesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!view.isSelected()) {
                            openHousesButton.setSelected(true);
                            whenToSeeButton.setSelected(false);
                            // Both handlers advance with showNext rather than jumping to a fixed
                            // child, relying on the selected states to stay in step with the
                            // flipper.
                            flipper.showNext();
                        }
                    }
                });

                whenToSeeButton.setText(scheduleTitle);
                whenToSeeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!view.isSelected()) {
                            openHousesButton.setSelected(false);
                            whenToSeeButton.setSelected(true);
                            flipper.showNext();
                        }
                    }
                });
            }
        }

        // calendar
        if (!TextUtils.isEmpty(scheduleTitle)) {
            View calendarContainer = v.findViewById(R.id.select_date_container);
            if (calendarContainer != null) {
                // hide the date picker when there is an open house title
                calendarContainer.setVisibility(TextUtils.isEmpty(openHouseTitle) ? View.VISIBLE : View.GONE);
            }

            RecyclerView dateRecyclerView = (RecyclerView) v.findViewById(R.id.date_recycler_view);
            if (dateRecyclerView != null) {
                // Resolved once and captured by the decoration below.
                final int padding = BaseApplication.getAppResources().getDimensionPixelOffset(R.dimen.normal_padding);
                LinearLayoutManager llm = new LinearLayoutManager(v.getContext(), LinearLayoutManager.HORIZONTAL, false);
                dateRecyclerView.setLayoutManager(llm);
                // A new DateAdapter is built per view, so its ten dates start from the moment
                // createView runs.
                dateRecyclerView.setAdapter(new DateAdapter());
                dateRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration(){
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        super.getItemOffsets(outRect, view, parent, state);

                        // Adds the padding to the right of every item, the last one included.
                        outRect.right += padding;
                    }
                });
            }
        }

        // open house rows
        if (!TextUtils.isEmpty(openHouseTitle)) {
            ViewGroup tableContainer = (ViewGroup) v.findViewById(R.id.table_container);
            if (tableContainer != null) {
                // Made visible explicitly, so the rows show whatever the container's initial
                // visibility in the layout.
                tableContainer.setVisibility(View.VISIBLE);

                // With openHouses null the container is shown with no rows, and hasBrokerLock is
                // false, so no legend follows either.
                if (openHouses != null) {
                    for (OpenHouseData ohData : openHouses) {
                        View row = createOpenHouseRow(tableContainer.getContext(), ohData);
                        tableContainer.addView(row);
                    }
                }

                // add legend text if a broker lock is present
                if (hasBrokerLock) {
                    // Full-width, wrap-height parameters so the legend spans the table like a row.
                    TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );

                    TextView brokerLegendText = new TextView(tableContainer.getContext());
                    brokerLegendText.setText(R.string.details_open_house_broker_legend_text);
                    // The lock icon sits to the left of the legend text.
                    brokerLegendText.setCompoundDrawablesWithIntrinsicBounds(
                            AppCompatResources.getDrawable(inflater.getContext(), R.drawable.icv_details_open_house_broker_lock),
                            null, null, null);
                    brokerLegendText.setCompoundDrawablePadding(tableContainer.getContext().getResources().getDimensionPixelSize(R.dimen.x_small_padding));
                    // getDimensionPixelSize already returns pixels, so the size is passed as
                    // COMPLEX_UNIT_PX to avoid scaling it a second time.
                    brokerLegendText.setTextSize(TypedValue.COMPLEX_UNIT_PX, BaseApplication.getAppResources().getDimensionPixelSize(R.dimen.x_small_text_size));
                    brokerLegendText.setTextColor(ContextCompat.getColor(tableContainer.getContext(), R.color.default_text_light_color));
                    CalligraphyUtils.applyFontToTextView(brokerLegendText, Typeface.DEFAULT);

                    tableContainer.addView(brokerLegendText, rowParams);
                }
            }
        }

        return v;
    }

    /**
     * Builds one TableRow with a date cell carrying an icon and a time cell; the caller adds it to
     * the table container.
     */
    private View createOpenHouseRow(Context c, OpenHouseData ohData) {
        // getDimension returns a float, and the cast truncates it to whole pixels.
        int smallPadding = (int) c.getResources().getDimension(R.dimen.small_padding);
        int largePadding = (int) c.getResources().getDimension(R.dimen.large_padding);
        float textSize = c.getResources().getDimensionPixelSize(R.dimen.details_widget_text_size);

        TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        rowParams.bottomMargin = smallPadding;
        TableRow row = new TableRow(c);
        row.setLayoutParams(rowParams);
        // Rows keep at least this height even when their text is shorter.
        row.setMinimumHeight(c.getResources().getDimensionPixelSize(R.dimen.details_open_houses_min_row_height));

        TableRow.LayoutParams cellParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT
        );
        cellParams.gravity = Gravity.CENTER_VERTICAL;
        // This single params object is reused for both cells, so each cell gets the vertical
        // centring and the large right margin.
        cellParams.rightMargin = largePadding;

        // isOpen() true selects the locked drawable; otherwise the plain open-house drawable is
        // used.
        Drawable icon = AppCompatResources.getDrawable(c, ohData.isOpen() ? R.drawable.ic_details_open_house_locked : R.drawable.icv_details_open_house);

        // date cell
        TextView dateCell = new TextView(c);
        dateCell.setText(ohData.first);
        dateCell.setTextColor(Color.WHITE);
        dateCell.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        dateCell.setCompoundDrawablePadding(smallPadding);
        dateCell.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        // Calligraphy applies the typeface directly, making the date bold and the time below
        // regular.
        CalligraphyUtils.applyFontToTextView(dateCell, Typeface.DEFAULT_BOLD);

        // time cell
        TextView timeCell = new TextView(c);
        timeCell.setText(ohData.second);
        timeCell.setTextColor(Color.WHITE);
        timeCell.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        CalligraphyUtils.applyFontToTextView(timeCell, Typeface.DEFAULT);

        row.addView(dateCell, cellParams);
        row.addView(timeCell, cellParams);

        return row;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass state first, then the fields in the order the Parcel constructor reads them.
        super.writeToParcel(dest, flags);
        dest.writeString(openHouseTitle);
        dest.writeString(scheduleTitle);
        // The count goes first so the Parcel constructor knows how many entries to read; a null
        // list is written as 0 and comes back as an empty list, not null.
        dest.writeInt(openHouses != null ? openHouses.size() : 0);
        if (openHouses != null) {
            for (OpenHouseData ohData : openHouses) {
                dest.writeParcelable(ohData, flags);
            }
        }
    }

    protected OpenHouseWidget(Parcel in) {
        super(in);
        openHouseTitle = in.readString();
        scheduleTitle = in.readString();
        openHouses = new ArrayList<OpenHouseData>();
        int numOpenHouses = in.readInt();
        for (int i = 0; i < numOpenHouses; i++) {
            // The class loader of OpenHouseData lets the Parcel find its CREATOR.
            OpenHouseData ohData = in.readParcelable(OpenHouseData.class.getClassLoader());
            openHouses.add(ohData);
        }
    }

    /**
     * Creator methods delegate to helpers that call the protected Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public OpenHouseWidget parseParcel(Parcel source) {
            return new OpenHouseWidget(source);
        }

        public OpenHouseWidget[] newWidgetArray(int size) {
            return new OpenHouseWidget[size];
        }

        @Override
        public OpenHouseWidget createFromParcel(Parcel source) {
            return parseParcel(source);
        }

        @Override
        public OpenHouseWidget[] newArray(int size) {
            return newWidgetArray(size);
        }
    };

    /**
     * Supplies a fixed list of ten consecutive days for the scheduling strip; position 0 is shown
     * as an ASAP entry rather than a date.
     */
    class DateAdapter extends RecyclerView.Adapter<DateViewHolder> {

        List<Date> dates = new ArrayList<>();

        public DateAdapter() {
            Calendar calendar = Calendar.getInstance();

            // Each entry keeps the current time of day, stepped forward one calendar day at a
            // time, so the list runs from today to nine days ahead.
            for (int i = 0; i < 10; i++) {
                dates.add(calendar.getTime());
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }
        }

        public DateViewHolder createHolder(ViewGroup parent, int pos) {
            // With a null root the item's XML layout params are dropped and the RecyclerView
            // supplies defaults.
            View v = View.inflate(parent.getContext(), R.layout.list_details_select_date, null);
            return new DateViewHolder(v);
        }

        public void bindHolder(DateViewHolder holder, int pos) {
            Date localDate = dates.get(pos);
            Context c = holder.itemView.getContext();

            int primaryColor = ContextCompat.getColor(c, R.color.primary_color);
            // Position 0 is the ASAP entry: its own background, a lightning-bolt icon,
            // primary-colour text, no day number and no divider; every other position shows
            // weekday, day number and a divider.
            int bgRes = pos == 0 ? R.drawable.bg_single_button : R.drawable.bg_themed_button;
            holder.dateContainer.setBackground(ContextCompat.getDrawable(c, bgRes));

            Drawable dateIcon = null;
            if (pos == 0) {
                dateIcon = AppCompatResources.getDrawable(c, R.drawable.icv_lightning_bolt);
            }

            // Before Lollipop the icon is tinted here with a colour filter; from Lollipop on it is
            // left as loaded.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && dateIcon != null) {
                dateIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
            holder.dayText.setCompoundDrawablesWithIntrinsicBounds(dateIcon, null, null, null);
            holder.dayText.setText(pos == 0 ? "ASAP" : weekdayFormat.format(localDate));
            holder.dayText.setTextColor(pos == 0 ? primaryColor : Color.WHITE);

            holder.dayNumberText.setText(pos == 0 ? "" : dayFormat.format(localDate));
            // INVISIBLE rather than GONE keeps the space of the day number on the ASAP item.
            holder.dayNumberText.setVisibility(pos == 0 ? View.INVISIBLE : View.VISIBLE);

            // The month text is always set; only its visibility varies below.
            holder.monthText.setText(monthFormat.format(localDate));

            holder.divider.setVisibility(pos == 0 ? View.GONE : View.VISIBLE);

            if (pos == 0) {
                // always show the month on the first item
                holder.monthText.setVisibility(View.VISIBLE);
            } else {
                // show the month only where it changes
                Calendar calendar = Calendar.getInstance();

                // For example, if today is the 30th of a 31-day month, positions 0, 1 and 2 are
                // the 30th, 31st and 1st, and only positions 0 and 2 show a month name.
                calendar.setTime(dates.get(pos - 1));
                int lastMonth = calendar.get(Calendar.MONTH);

                calendar.setTime(localDate);
                int currentMonth = calendar.get(Calendar.MONTH);

                holder.monthText.setVisibility(lastMonth != currentMonth ? View.VISIBLE : View.GONE);
            }
        }

        @Override public int getItemCount() {
            return dates.size();
        }
        @Override public void onBindViewHolder(final DateViewHolder holder, int i) {
            bindHolder(holder, i);
        }
        @Override public DateViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createHolder(viewGroup, i);
        }

        /**
         * Default-locale formats: EE gives the short weekday name, dd the two-digit day and MMMM
         * the full month name.
         */
        SimpleDateFormat weekdayFormat = new SimpleDateFormat("EE", Locale.getDefault());
        SimpleDateFormat dayFormat = new SimpleDateFormat("dd", Locale.getDefault());
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM", Locale.getDefault());
    }

    /**
     * Holds the views of one date item, looked up once when the holder is created.
     */
    class DateViewHolder extends RecyclerView.ViewHolder {

        View dateContainer;
        TextView dayText;
        TextView dayNumberText;
        TextView monthText;
        View divider;

        public DateViewHolder(View itemView) {
            super(itemView);

            dateContainer = itemView.findViewById(R.id.date_container);
            divider = itemView.findViewById(R.id.divider);
            dayText = (TextView) itemView.findViewById(R.id.day_text_view);
            dayNumberText = (TextView) itemView.findViewById(R.id.day_number_view);
            monthText = (TextView) itemView.findViewById(R.id.month_text_view);
                // The position is read at click time via getAdapterPosition, so 0 means the ASAP
                // entry; it is RecyclerView.NO_POSITION if the item is tapped while its position
                // is pending an update.
                dateContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppEventBus.postEvent(new OpenHouseDateEvent(getAdapterPosition()));
                    }
                });

        }
    }
}
