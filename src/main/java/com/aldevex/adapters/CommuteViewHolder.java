/*
 * Holds the views of one commute row and turns clicks, toggles and slider moves into calls on a
 * CommuteListener, each tagged with the row's adapter position. The constructor looks up every
 * child view by id. It registers this holder as the click handler on the tappable views and as the
 * change listener on the arrival time slider. Views missing from the inflated layout stay null and
 * are skipped. onClick routes by view id through a chain of checks, using isCommuteTypeId,
 * isDurationButtonId and toCommuteType to fold several buttons into one callback, while
 * onTimeChanged forwards slider values. The public view fields are left for the binding code to
 * fill and to show or hide.
 */
package com.aldevex.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.aldevex.R;
import com.aldevex.commute.constants.CommuteType;
import com.aldevex.views.TriStateToggleButton;
import com.aldevex.widgets.TimeSliderView;

public class CommuteViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, TimeSliderView.TimeSliderChangedListener {

    // Listener for callbacks
    public interface CommuteListener {
        void onDeleteRequested(View view, int position);
        void onToggleRequested(View view, int position);
	    void onRemoveRequested(View view, int position);
	    /**
	     * Receives real slider times from onTimeChanged and also the two fixed values sent by the
	     * rush hour toggle, so implementations must check for those before treating value as a
	     * time.
	     */
	    void onSliderChanged(CommuteViewHolder viewHolder, int position, int value);
        void onAdjustMinutes(CommuteViewHolder viewHolder, int position, boolean increase);
	    void onTypeChanged(CommuteViewHolder viewHolder, int position, CommuteType commuteType);
	    void onSelectRequested(View view, int position);
    }

    // View bindings
    public TextView labelName;
    public TextView labelAddress;
    public TextView labelDescription;
    public ImageView commuteTypeIcon;
    public View addLocationText;
    public View removeButton;
    public TriStateToggleButton activeToggle;
    public View defaultInfoContainer;

    // Duration components
    public View durationContainer;
    public View durationLabel;
    public TextView durationValue;
    public View durationMinusButton;
    public View durationPlusButton;

    // Arrival time and arrive by rush hour
    public View arrivalTimeLabel;
    public View arrivalTimeContainer;
    public TimeSliderView arrivalTimeSlider;
    public View rushHourLabel;
    public ToggleButton rushHourToggle;

    // Type of transportation for commute
    public View transportLabel;
    public View transportContainer;
    public RadioButton driveButton;
    public RadioButton transitButton;
    public RadioButton bikeButton;
    public RadioButton walkButton;

    // Click listener
    private CommuteListener listener;

    /**
     * listener may be null, in which case onClick and onTimeChanged do nothing. findViewById
     * returns null when the layout lacks an id, which is why every listener hookup below goes
     * through a null check.
     */
    public CommuteViewHolder(View itemView, CommuteListener listener) {
        super(itemView);

        this.listener = listener;

        // Get component views
        defaultInfoContainer = itemView.findViewById(R.id.default_info_container);
        labelName = itemView.findViewById(R.id.label_name);
        labelAddress = itemView.findViewById(R.id.label_address);
        labelDescription = itemView.findViewById(R.id.label_description);
        commuteTypeIcon = itemView.findViewById(R.id.img_commute_type);

        // Set button click handlers
        bindClickListener(defaultInfoContainer);

        // Location empty text
        addLocationText = itemView.findViewById(R.id.commute_time_add_location_text);

        // Remove button
        removeButton = itemView.findViewById(R.id.btn_remove);

        // Active toggle button
        activeToggle = itemView.findViewById(R.id.toggle_active);

        // Set button click handlers
        bindClickListener(addLocationText);
        bindClickListener(removeButton);
        bindClickListener(activeToggle);

        // Get duration components
        durationContainer = itemView.findViewById(R.id.container_duration);
        durationLabel = itemView.findViewById(R.id.label_duration);
        durationValue = itemView.findViewById(R.id.value_duration);
        durationMinusButton = itemView.findViewById(R.id.btn_duration_minus);
        durationPlusButton = itemView.findViewById(R.id.btn_duration_plus);

        // Set button click handlers
        bindClickListener(durationMinusButton);
        bindClickListener(durationPlusButton);

        // Get arrival time and rush hour components
        arrivalTimeLabel = itemView.findViewById(R.id.label_arrival_time);
        arrivalTimeContainer = itemView.findViewById(R.id.container_arrival_time);
        arrivalTimeSlider = itemView.findViewById(R.id.slider_arrival_time);
        rushHourLabel = itemView.findViewById(R.id.label_rush_hour);
        rushHourToggle = itemView.findViewById(R.id.btn_rush_hour);

        // Set listeners
        bindClickListener(rushHourToggle);

        // Arrival time slider listener
        if(arrivalTimeSlider != null) {
            // Slider changes come back through onTimeChanged rather than onClick.
            arrivalTimeSlider.setTimeSliderChangedListener(this);
        }

        // Get commute type components
        transportLabel = itemView.findViewById(R.id.label_type_of_transportation);
        transportContainer = itemView.findViewById(R.id.container_type_of_transportation);
        driveButton = itemView.findViewById(R.id.btn_commute_type_drive);
        transitButton = itemView.findViewById(R.id.btn_commute_type_transit);
        bikeButton = itemView.findViewById(R.id.btn_commute_type_bike);
        walkButton = itemView.findViewById(R.id.btn_commute_type_walk);

        // Set listeners
        bindClickListener(driveButton);
        bindClickListener(transitButton);
        bindClickListener(bikeButton);
        bindClickListener(walkButton);
    }

    /**
     * Registers this holder as the click handler for v and ignores null, so a layout that omits a
     * control does not break construction.
     */
    protected void bindClickListener(View v) {
        if(v != null) {
            v.setOnClickListener(this);
        }
    }

    // Handle button clicks
    @Override
    public void onClick(View v) {
	    if(listener != null) {
		    // Dispatch is by view id, so each registered view needs an id matching one of the
		    // branches below; an id that matches none produces no callback.
		    int viewId = v.getId();
		    // Read at click time, so the position reflects any inserts or moves since the row was
		    // bound.
		    int position = getAdapterPosition();

		    // Handle click
		    if (viewId == R.id.btn_remove) {
			    listener.onDeleteRequested(v, position);
		    } else if (viewId == R.id.toggle_active) {
			    listener.onToggleRequested(v, position);
		    } else if (viewId == R.id.commute_time_add_location_text) {
			    listener.onRemoveRequested(v, position);
		    } else if (viewId == R.id.btn_rush_hour) {
				// Toggle rush hour (special slider values for on and off)
                ToggleButton toggle = (ToggleButton)v;
			    // A checked toggle sends -9998 and an unchecked one sends -9999 through the same
			    // slider callback, so the listener sees the toggle as a slider change.
			    int value = toggle.isChecked() ? -9998 : -9999;
			    listener.onSliderChanged(this, position, value);
		    } else if (isDurationButtonId(viewId)) {
			    // Both duration buttons share one callback: the plus button sends increase = true
			    // and the minus button sends false.
			    listener.onAdjustMinutes(this, position, viewId == R.id.btn_duration_plus);
		    } else if(isCommuteTypeId(viewId)) {
			    listener.onTypeChanged(this, position, toCommuteType(viewId));
            } else if(viewId == R.id.default_info_container) {
                listener.onSelectRequested(v, position);
            }
	    }
    }

    /**
     * True only for the four transport radio buttons; onClick uses it to route them to
     * onTypeChanged.
     */
    protected boolean isCommuteTypeId(int id) {
		return id == R.id.btn_commute_type_drive ||
			   id == R.id.btn_commute_type_transit ||
			   id == R.id.btn_commute_type_bike ||
			   id == R.id.btn_commute_type_walk;
    }
    protected boolean isDurationButtonId(int id) {
	    return id == R.id.btn_duration_plus ||
			   id == R.id.btn_duration_minus;
    }
    /**
     * Any id other than transit, bike or walk yields DRIVE, and that includes the drive button
     * itself. Callers should therefore test isCommuteTypeId first, as onClick does.
     */
    protected CommuteType toCommuteType(int id) {
		if(id == R.id.btn_commute_type_transit) {
			return CommuteType.TRANSIT;
		} else if(id == R.id.btn_commute_type_bike) {
			return CommuteType.BIKE;
		} else if(id == R.id.btn_commute_type_walk) {
			return CommuteType.WALK;
		} else {
			return CommuteType.DRIVE;
		}
    }

    // Slider changed
    @Override
    public void onTimeChanged(View v, int time) {
    	if(listener != null) {
		    // Forwards the slider's time with the holder's current adapter position; it is ignored
		    // when no listener was given.
		    listener.onSliderChanged(this, getAdapterPosition(), time);
	    }
    }
}
