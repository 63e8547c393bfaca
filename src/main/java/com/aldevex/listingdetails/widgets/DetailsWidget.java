/*
 * Shows listing facts as titled sections of label/value rows or plain text rows in an expandable
 * table, where a row can have an action that runs on tap. loadFromJson accepts either a "sections"
 * array of objects with title and values, or a single top-level title/values pair, and fills an
 * insertion-ordered map from title to parsed rows; sections without usable rows are dropped.
 * createView walks that map in order, adds a divider before each section after the first, and
 * counts the data rows. Tables with 20 rows or fewer start expanded; longer ones start collapsed
 * behind an expand button. The map is parcelled as a section count, then each title, its row count
 * and its rows.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.aldevex.R;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.DetailsRowData;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.views.ExpandableTableLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

@SuppressWarnings({"WeakerAccess", "unused"})
public class DetailsWidget extends ListingDetailsWidget {

  public static final Parcelable.Creator CREATOR = new Parcelable.Creator<DetailsWidget>() {
    public DetailsWidget createFromParcel(Parcel source) {
      return new DetailsWidget(source);
    }

    public DetailsWidget[] newArray(int size) {
      return new DetailsWidget[size];
    }
  };

  // The LinkedHashMap keeps JSON order, which becomes display order; a repeated title replaces the
  // earlier section's rows but keeps that section's original position.
  Map<String, List<DetailsRowData>> sections;

  public DetailsWidget(JsonObject json, HomeAnnotation annotation) {
    super(json, annotation);
  }

  protected DetailsWidget(Parcel in) {
    super(in);

    // Reads exactly what writeToParcel produces: the section count, then for each section its
    // name, row count and rows.
    sections = new LinkedHashMap<>();

    int sectionCount = in.readInt();
    for (int i = 0; i < sectionCount; i++) {
      String name = in.readString();
      int valueCount = in.readInt();
      List<DetailsRowData> values = new ArrayList<>();
      for (int v = 0; v < valueCount; v++) {
        DetailsRowData value = in.readParcelable(DetailsRowData.class.getClassLoader());
        values.add(value);
      }
      sections.put(name, values);
    }
  }

  @Override
  public void loadFromJson(JsonObject json, HomeAnnotation annotation) {
    // Reset on each call, so reloading replaces earlier sections instead of merging with them.
    sections = new LinkedHashMap<>();

    if (json.has("sections")) {
      JsonArray sectionArray = json.getAsJsonArray("sections");
      for (int i = 0; i < sectionArray.size(); i++) {
        JsonElement sectionElement = sectionArray.get(i);
        JsonObject section = sectionElement.getAsJsonObject();
        // A section without both "title" and "values" is skipped.
        if (section != null && section.has("title") && section.has("values")) {
          String key = section.get("title").getAsString();
          JsonArray values = section.getAsJsonArray("values");

          if (values != null) {
            List<DetailsRowData> rows = parseRows(values);
            if (rows != null) {
              sections.put(key, rows);
            }
          }
        }
      }
    } else if (json.has("title") && json.has("values")) {
      String key = json.get("title").getAsString();
      JsonArray values = json.getAsJsonArray("values");

      if (values != null) {
        List<DetailsRowData> rows = parseRows(values);
        if (rows != null) {
          sections.put(key, rows);
        }
      }
    }
  }

  @Nullable
  private List<DetailsRowData> parseRows(JsonArray values) {
    List<DetailsRowData> rows = null;
    rows = new ArrayList<>();

    for (int i = 0; i < values.size(); i++) {
      JsonElement rowElement = values.get(i);
      JsonObject row = rowElement.getAsJsonObject();
      if (row != null && row.has("value")) {
        rows.add(new DetailsRowData(row.has("label") ? row.get("label").getAsString() : null, row.get("value").getAsString(), row.has("action") ? row.get("action").getAsString() : null));
      }
    }

    if (rows.size() <= 0) {
      rows = null;
    }
    return rows;
  }

  @Override
  public WidgetType getWidgetType() {
    return WidgetType.Details;
  }

  @Override
  public boolean hasContent() {
    // False for both a null map and an empty map.
    return sections != null && sections.size() > 0;
  }

  @Override
  public View createView(LayoutInflater layoutInflater) {
    View parent = layoutInflater.inflate(R.layout.view_detail_widget_details, null, false);

    styleTitle((TextView) parent.findViewById(R.id.widget_title));

    final ExpandableTableLayout table = (ExpandableTableLayout) parent.findViewById(R.id.table_container);

    // Only the first section gets no divider, and only it can get the lock icon.
    boolean first = true;
    int totalRows = 0;
    for (Map.Entry<String, List<DetailsRowData>> section : sections.entrySet()) {
      // Add section header and/or divider
      int rowCount = addSection(layoutInflater.getContext(), table, section.getKey(), section.getValue(), first);
      totalRows += rowCount;
      first = false;
    }

    // Only data rows count toward the limit, not headers or dividers: sections of 8, 8 and 5 rows
    // total 21, so the table starts collapsed.
    table.setExpanded(totalRows <= 20);

    final View expandButton = parent.findViewById(R.id.btn_expand);
    final View buttonContainer = parent.findViewById(R.id.expand_button_container);

    // Posted, so the collapsed check runs later on the UI thread; the button container appears
    // only if the table is still collapsed then, and a tap expands the table and hides the button
    // for good.
    parent.findViewById(R.id.table_container).post(new Runnable() {
      @Override
      public void run() {
        if (!table.isExpanded()) {
          buttonContainer.setVisibility(View.VISIBLE);
          expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              table.setExpanded(true);
              buttonContainer.setVisibility(View.GONE);
            }
          });
        }
      }
    });

    return parent;
  }

  private int addSection(Context context, ViewGroup table, String title, List<DetailsRowData> rows, boolean first) {
    // Spacing used for divider margins, header padding and row bottom margins, truncated to whole
    // pixels.
    int normalPadding = (int) context.getResources().getDimension(R.dimen.small_padding);

    // Add divider and/or title header
    if (title != null) {
      // Sections after the first get a 1px divider with this spacing above and below it.
      if (!first) {
        TableLayout.LayoutParams viewParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 1);
        viewParams.topMargin = normalPadding;
        viewParams.bottomMargin = normalPadding;
        View divider = new View(context);
        divider.setLayoutParams(viewParams);
        divider.setBackgroundColor(ContextCompat.getColor(context, R.color.default_divider_color));
        table.addView(divider);
      }

      TextView titleView = new TextView(context);
      // locked is inherited from the superclass; the lock icon goes only on the first section's
      // title.
      if (locked && first) {
        // Add a lock icon as a drawable after the title
        titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_lock_outline_black_18dp, 0);
      }
      titleView.setPadding(0, normalPadding, 0, normalPadding);
      titleView.setTextColor(ContextCompat.getColor(context, R.color.default_text_light_color));
      titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.small_text_size));
      titleView.setText(title);
      CalligraphyUtils.applyFontToTextView(titleView, Typeface.DEFAULT);
      table.addView(titleView);
    }

    int rowCount = 0;
    for (DetailsRowData row : rows) {
      View tableRow;
      // A row without a label becomes a full-width text row; otherwise it becomes a label/value
      // row.
      if (row.first == null) {
        tableRow = buildTextRow(context, row.second, normalPadding);
      } else {
        tableRow = buildLabelValueRow(context, row, normalPadding);
      }
      table.addView(tableRow);
      // Counts data rows only, which feeds the 20-row expand threshold in createView.
      rowCount++;
    }

    return rowCount;
  }

  private View buildTextRow(Context context, String text, int normalPadding) {
    float rowTextSize = context.getResources().getDimensionPixelSize(R.dimen.details_widget_text_size);

    TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
    params.bottomMargin = normalPadding;

    TextView textView = new TextView(context);
    textView.setLayoutParams(params);
    textView.setText(text);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, rowTextSize);
    CalligraphyUtils.applyFontToTextView(textView, Typeface.DEFAULT);
    return textView;
  }

  private View buildLabelValueRow(Context context, final DetailsRowData row, int normalPadding) {
    float rowTextSize = context.getResources().getDimensionPixelSize(R.dimen.details_widget_text_size);

    TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
    rowParams.bottomMargin = normalPadding;
    TableRow tableRow = new TableRow(context);
    tableRow.setLayoutParams(rowParams);

    // Row Title
    TableRow.LayoutParams labelParams = new TableRow.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f);
    TextView labelView = new TextView(context);
    labelView.setText(row.first);
    labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, rowTextSize);
    CalligraphyUtils.applyFontToTextView(labelView, Typeface.DEFAULT);

    // Row Value
    TableRow.LayoutParams valueParams = new TableRow.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3f);
    FrameLayout.LayoutParams buttonParams;
    TextView rowValue = new TextView(context);
    ViewGroup rowContainer = null;
    // Right padding only for action rows, leaving room for the button background and the copy
    // icon.
    rowValue.setPadding(normalPadding, 0, row.getAction() != null ? normalPadding : 0, 0);
    rowValue.setText(row.second);
    rowValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, rowTextSize);

    // Action rows wrap the value in a FrameLayout, so the button-styled text is only as wide as
    // its content instead of filling the column.
    if (row.getAction() != null) {
      buttonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
      rowContainer = new FrameLayout(context);

      // Copy actions get a button background with a trailing copy icon; other actions get the
      // plain action background.
      if (row.isCopy()) {
        rowValue.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_single_button));
        rowValue.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_details_copylink, 0);
        rowValue.setCompoundDrawablePadding(normalPadding);
      } else {
        rowValue.setBackgroundResource(R.drawable.bg_detail_widget_action);
      }

      rowValue.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The row's action is fetched again on each tap and performed with the tapped view's
          // context.
          row.getAction().perform(v.getContext());
        }
      });

      rowContainer.addView(rowValue, buttonParams);
    }

    CalligraphyUtils.applyFontToTextView(rowValue, Typeface.DEFAULT_BOLD);

    tableRow.addView(labelView, labelParams);
    // Action rows add the FrameLayout wrapper; other rows add the bare TextView.
    tableRow.addView(rowContainer != null ? rowContainer : rowValue, valueParams);
    return tableRow;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);

    // The section count comes first so the Parcel constructor knows how many sections to read;
    // each section's row count is written before its rows for the same reason.
    dest.writeInt(sections != null ? sections.size() : 0);
    for (Map.Entry<String, List<DetailsRowData>> section : sections.entrySet()) {
      dest.writeString(section.getKey());
      dest.writeInt(section.getValue() != null ? section.getValue().size() : 0);
      for (DetailsRowData value : section.getValue()) {
        dest.writeParcelable(value, flags);
      }
    }
  }
}
