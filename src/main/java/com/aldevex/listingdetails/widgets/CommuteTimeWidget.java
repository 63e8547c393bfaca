/*
 * Shows a list of saved commute destinations for a listing, with travel times by car, transit,
 * walking and bike from the listing's coordinate. loadFromJson stores the coordinate from the
 * annotation and asks the CommuteManager singleton to refresh all commute times. createView
 * inflates the layout, makes the edit button post a WidgetActionEvent, and builds one row for each
 * CommuteTime the manager holds. Each row starts in gray loading text and starts a search task
 * whose listener fills in minutes for each mode and recolors that cell; the task is cancelled when
 * the row leaves the window. Apart from the superclass state, only the origin coordinate is
 * parcelled.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.commute.CommuteManager;
import com.aldevex.commute.CommuteTypeListener;
import com.aldevex.commute.CommuteUtils;
import com.aldevex.commute.tasks.CommuteTimesTask;
import com.aldevex.commute.constants.CommuteType;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.events.AppEventBus;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.search.Coordinate;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.tasks.TaskUtils;

import java.util.List;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

@SuppressWarnings({"WeakerAccess", "unused"})
public class CommuteTimeWidget extends ListingDetailsWidget {

  public static final Parcelable.Creator CREATOR = new Parcelable.Creator<CommuteTimeWidget>() {
    public CommuteTimeWidget createFromParcel(Parcel source) {
      return new CommuteTimeWidget(source);
    }

    public CommuteTimeWidget[] newArray(int size) {
      return new CommuteTimeWidget[size];
    }
  };
  // Listing coordinate used as the start point of every search; when null, rows are built but no
  // search starts, so their cells keep the loading text.
  Coordinate origin;

  public CommuteTimeWidget(JsonObject json, HomeAnnotation annotation) {
    super(json, annotation);
  }

  protected CommuteTimeWidget(Parcel in) {
    super(in);
    // readValue pairs with writeValue in writeToParcel and runs after the superclass fields.
    origin = (Coordinate) in.readValue(Coordinate.class.getClassLoader());
  }

  @Override
  public void loadFromJson(JsonObject json, HomeAnnotation annotation) {
    // The annotation must be non-null; its coordinate becomes the origin for all rows.
    origin = annotation.getCoordinate();
    // Starts a refresh of the manager's list; createView later reads whatever list the manager
    // holds at that moment.
    CommuteManager.getInstance().updateAllCommuteTimes();
  }

  @Override
  public WidgetType getWidgetType() {
    return WidgetType.CommuteTime;
  }

  @Override
  public boolean hasContent() {
    // Always true, so the widget shows even with no saved addresses; populateCommuteRows then
    // shows the empty-state container instead.
    return true;
  }

  @Override
  public View createView(LayoutInflater layoutInflater) {
    ViewGroup parent = (ViewGroup) layoutInflater.inflate(R.layout.view_detail_widget_commute_time, null, false);

    View editButton = parent.findViewById(R.id.btn_edit);
    // The edit button is null-checked, so the layout may leave it out.
    if (editButton != null) {
      editButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The widget only posts an event; a subscriber on the event bus handles the edit.
          AppEventBus.postEvent(new WidgetActionEvent(WidgetType.CommuteTime));
        }
      });
    }

    populateCommuteRows(parent);

    return parent;
  }

  // Each call removes the old rows first, so calling it again on the same view rebuilds the list
  // instead of appending to it.
  public void populateCommuteRows(View parent) {
    List<CommuteTime> commuteTimes = CommuteManager.getInstance().getCommuteTimes();

    // A null or empty list takes the else branch: the empty-state view shows and the row container
    // is cleared and hidden.
    if (commuteTimes != null && commuteTimes.size() > 0) {
      parent.findViewById(R.id.no_addresses_container).setVisibility(View.GONE);
      ViewGroup container = (ViewGroup) parent.findViewById(R.id.row_container);
      container.removeAllViews();
      container.setVisibility(View.VISIBLE);

      for (int i = 0; i < commuteTimes.size(); i++) {
        CommuteTime time = commuteTimes.get(i);
        // Null entries are skipped, so fewer rows than list entries may appear.
        if (time != null) {
          View row = buildCommuteRow(parent.getContext(), time);
          container.addView(row);
        }
      }

    } else {
      parent.findViewById(R.id.no_addresses_container).setVisibility(View.VISIBLE);
      ViewGroup container = (ViewGroup) parent.findViewById(R.id.row_container);
      container.removeAllViews();
      container.setVisibility(View.GONE);
    }
  }

  // region Build Commute Row

  private View buildCommuteRow(Context context, CommuteTime commuteTime) {
    Resources res = context.getResources();
    int smallPadding = res.getDimensionPixelOffset(R.dimen.small_padding);
    int normalTextSize = res.getDimensionPixelOffset(R.dimen.normal_text_size);
    int smallTextSize = res.getDimensionPixelOffset(R.dimen.small_text_size);
    int xSmallTextSize = res.getDimensionPixelOffset(R.dimen.x_small_text_size);

    // A row is a weighted column with the label above the address, followed by four fixed-width
    // cells for drive, transit, walk and bike.
    LinearLayout row = new LinearLayout(context);
    row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    row.setBackgroundResource(R.drawable.default_background_stroke_bottom);
    row.setPadding(0, smallPadding, 0, smallPadding);
    row.setOrientation(LinearLayout.HORIZONTAL);

    LinearLayout.LayoutParams viewParams;

    // Commute Time Label and Address
    viewParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    // Zero width with weight 1 gives this column whatever width the four fixed cells leave over.
    viewParams.rightMargin = smallPadding;
    viewParams.gravity = Gravity.CENTER_VERTICAL;
    LinearLayout detailContainer = new LinearLayout(context);
    detailContainer.setLayoutParams(viewParams);
    detailContainer.setGravity(Gravity.CENTER_VERTICAL);
    detailContainer.setOrientation(LinearLayout.VERTICAL);

    viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    TextView tvLabel = new TextView(context);
    tvLabel.setLayoutParams(viewParams);
    tvLabel.setEllipsize(TextUtils.TruncateAt.END);
    tvLabel.setMaxLines(1);
    tvLabel.setText(commuteTime.getLabel());
    tvLabel.setTextColor(ContextCompat.getColor(context, R.color.default_text_color));
    tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
    CalligraphyUtils.applyFontToTextView(tvLabel, Typeface.DEFAULT);

    TextView tvAddress = new TextView(context);
    tvAddress.setLayoutParams(viewParams);
    tvAddress.setEllipsize(TextUtils.TruncateAt.END);
    tvAddress.setMaxLines(1);
    tvAddress.setText(commuteTime.getAddress());
    tvAddress.setTextColor(ContextCompat.getColor(context, R.color.default_text_light_color));
    tvAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
    CalligraphyUtils.applyFontToTextView(tvAddress, Typeface.DEFAULT);

    detailContainer.addView(tvLabel);
    detailContainer.addView(tvAddress);

    // 4 - Commute Times
    int iconWidth = context.getResources().getDimensionPixelOffset(R.dimen.details_commute_icon_view_width);
    // One params object is shared by all four cells; each margin is half of small_padding, so 8px
    // of padding gives 4px on every side.
    viewParams = new LinearLayout.LayoutParams(iconWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
    viewParams.leftMargin = smallPadding / 2;
    viewParams.topMargin = smallPadding / 2;
    viewParams.rightMargin = smallPadding / 2;
    viewParams.bottomMargin = smallPadding / 2;
    viewParams.gravity = Gravity.CENTER;

    // Gray used while a mode's time has not arrived yet.
    final @ColorInt int loadingColor = Color.parseColor("#999999");
    // A single color, chosen from the commute's offset, is applied to each cell's text and icon
    // once that mode reports a time.
    final @ColorInt int commuteColor = CommuteUtils.getCommuteTypeColor(context, commuteTime.getOffset());

    // Drive Time
    final TextView driveView = new TextView(context);
    // The icon sits above the text as the top compound drawable, which is why the pre-M tint path
    // reads index 1.
    driveView.setCompoundDrawablesWithIntrinsicBounds(null, AppCompatResources.getDrawable(context, R.drawable.icv_details_commute_car), null, null);
    driveView.setCompoundDrawablePadding(smallPadding / 2);
    driveView.setGravity(Gravity.CENTER);
    driveView.setText(R.string.details_commute_time_loading);
    driveView.setTextColor(loadingColor);
    driveView.setTextSize(TypedValue.COMPLEX_UNIT_PX, xSmallTextSize);
    CalligraphyUtils.applyFontToTextView(driveView, Typeface.DEFAULT);

    // Transit Time
    final TextView transitView = new TextView(context);
    transitView.setCompoundDrawablesWithIntrinsicBounds(null, AppCompatResources.getDrawable(context, R.drawable.icv_details_commute_bus), null, null);
    transitView.setCompoundDrawablePadding(smallPadding / 2);
    transitView.setGravity(Gravity.CENTER);
    transitView.setText(R.string.details_commute_time_loading);
    transitView.setTextColor(loadingColor);
    transitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, xSmallTextSize);
    CalligraphyUtils.applyFontToTextView(transitView, Typeface.DEFAULT);

    // Walk Time
    final TextView walkView = new TextView(context);
    walkView.setCompoundDrawablesWithIntrinsicBounds(null, AppCompatResources.getDrawable(context, R.drawable.icv_details_commute_walk), null, null);
    walkView.setCompoundDrawablePadding(smallPadding / 2);
    walkView.setGravity(Gravity.CENTER);
    walkView.setText(R.string.details_commute_time_loading);
    walkView.setTextColor(loadingColor);
    walkView.setTextSize(TypedValue.COMPLEX_UNIT_PX, xSmallTextSize);
    CalligraphyUtils.applyFontToTextView(walkView, Typeface.DEFAULT);

    // Bike Time
    final TextView bikeView = new TextView(context);
    bikeView.setCompoundDrawablesWithIntrinsicBounds(null, AppCompatResources.getDrawable(context, R.drawable.icv_details_commute_bike), null, null);
    bikeView.setCompoundDrawablePadding(smallPadding / 2);
    bikeView.setGravity(Gravity.CENTER);
    bikeView.setText(R.string.details_commute_time_loading);
    bikeView.setTextColor(loadingColor);
    bikeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, xSmallTextSize);
    CalligraphyUtils.applyFontToTextView(bikeView, Typeface.DEFAULT);

    // The order of these calls sets the cell order: details, drive, transit, walk, bike.
    row.addView(detailContainer);
    row.addView(driveView, viewParams);
    row.addView(transitView, viewParams);
    row.addView(walkView, viewParams);
    row.addView(bikeView, viewParams);

    if (origin != null) {
      // Load the commute times for all modes
      final CommuteTimesTask task = CommuteManager.getInstance().startCommuteSearch(commuteTime, origin, new CommuteTypeListener() {
        // Called for each mode as its time arrives; the type selects which of the four cells to
        // update.
        @Override
        public void onCommuteTypeChanged(int minutes, CommuteType type) {
          TextView view = null;

          switch(type) {
            case DRIVE:
              view = driveView;
              break;
            case TRANSIT:
              view = transitView;
              break;
            case WALK:
              view = walkView;
              break;
            case BIKE:
              view = bikeView;
              break;
          }

          // 60 or more minutes shows the hour-plus text; 0 to 59 is formatted into the duration
          // string (for example, 25 gives that string with 25); a negative value leaves the text
          // unchanged but the cell is still recolored.
          if(minutes >= 60) {
            view.setText(R.string.details_commute_time_hour_plus);
          } else if(minutes >= 0) {
            String durationFormat = BaseApplication.getAppResources().getString(R.string.details_commute_time_duration_text);
            view.setText(String.format(Locale.getDefault(), durationFormat, minutes));
          }

          view.setTextColor(commuteColor);
          // TextView's setCompoundDrawableTintList exists only from API 23 (M), so on older
          // versions the top icon gets a color filter directly.
          if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Drawable icon = view.getCompoundDrawables()[1];
            if(icon != null) {
              icon.setColorFilter(commuteColor, PorterDuff.Mode.SRC_IN);
            }
          } else {
            // A single state set with no states matches every view state, so the tint applies
            // whether the view is pressed, enabled or neither.
            view.setCompoundDrawableTintList(new ColorStateList(new int[][]{new int[0]}, new int[]{commuteColor}));
          }
        }
      });

      // Cancels the search when the row is detached from the window, so the search does not keep
      // working for a row that is no longer shown.
      row.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
          TaskUtils.cancelTask(task, true);
        }
      });
    }

    return row;
  }

  // endregion

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    // Pairs with the readValue in the Parcel constructor and is written after the superclass
    // fields.
    dest.writeValue(origin);
  }
}
