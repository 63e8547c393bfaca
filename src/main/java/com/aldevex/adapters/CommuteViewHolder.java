package com.aldevex.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.aldevex.AppResources;
import com.aldevex.commute.constants.CommuteType;
import com.aldevex.views.TriStateToggleButton;
import com.aldevex.widgets.TimeSliderView;

/**
 * ViewHolder for one commute row. Every click and slider change is passed to the CommuteListener
 * with this row's adapter position. With no listener, the events are dropped.
 */
public class CommuteViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, TimeSliderView.TimeSliderChangedListener {

    // Listener for callbacks
    public interface CommuteListener {
        void onDeleteRequested(View view, int position);
        void onToggleRequested(View view, int position);
	    void onRemoveRequested(View view, int position);
	    /**
	     * Gets both real slider times and the two fixed rush-hour values sent from onClick.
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
     * findViewById returns null for views the layout lacks, and every use below checks for null.
     * So one holder can serve layouts that hold only some of these controls.
     */
    public CommuteViewHolder(View itemView, CommuteListener listener) {
        super(itemView);

        this.listener = listener;

        // Get component views
        defaultInfoContainer = itemView.findViewById(AppResources.IdRes.default_info_container);
        labelName = itemView.findViewById(AppResources.IdRes.label_name);
        labelAddress = itemView.findViewById(AppResources.IdRes.label_address);
        labelDescription = itemView.findViewById(AppResources.IdRes.label_description);
        commuteTypeIcon = itemView.findViewById(AppResources.IdRes.img_commute_type);

        // Set button click handlers
        bindClickListener(defaultInfoContainer);

        // Location empty text
        addLocationText = itemView.findViewById(AppResources.IdRes.commute_time_add_location_text);

        // Remove button
        removeButton = itemView.findViewById(AppResources.IdRes.btn_remove);

        // Active toggle button
        activeToggle = itemView.findViewById(AppResources.IdRes.toggle_active);

        // Set button click handlers
        bindClickListener(addLocationText);
        bindClickListener(removeButton);
        bindClickListener(activeToggle);

        // Get duration components
        durationContainer = itemView.findViewById(AppResources.IdRes.container_duration);
        durationLabel = itemView.findViewById(AppResources.IdRes.label_duration);
        durationValue = itemView.findViewById(AppResources.IdRes.value_duration);
        durationMinusButton = itemView.findViewById(AppResources.IdRes.btn_duration_minus);
        durationPlusButton = itemView.findViewById(AppResources.IdRes.btn_duration_plus);

        // Set button click handlers
        bindClickListener(durationMinusButton);
        bindClickListener(durationPlusButton);

        // Get arrival time and rush hour components
        arrivalTimeLabel = itemView.findViewById(AppResources.IdRes.label_arrival_time);
        arrivalTimeContainer = itemView.findViewById(AppResources.IdRes.container_arrival_time);
        arrivalTimeSlider = itemView.findViewById(AppResources.IdRes.slider_arrival_time);
        rushHourLabel = itemView.findViewById(AppResources.IdRes.label_rush_hour);
        rushHourToggle = itemView.findViewById(AppResources.IdRes.btn_rush_hour);

        // Set listeners
        bindClickListener(rushHourToggle);

        // Arrival time slider listener
        if(arrivalTimeSlider != null) {
            // Set only when the layout has a slider; this holder then receives onTimeChanged.
            arrivalTimeSlider.setTimeSliderChangedListener(this);
        }

        // Get commute type components
        transportLabel = itemView.findViewById(AppResources.IdRes.label_type_of_transportation);
        transportContainer = itemView.findViewById(AppResources.IdRes.container_type_of_transportation);
        driveButton = itemView.findViewById(AppResources.IdRes.btn_commute_type_drive);
        transitButton = itemView.findViewById(AppResources.IdRes.btn_commute_type_transit);
        bikeButton = itemView.findViewById(AppResources.IdRes.btn_commute_type_bike);
        walkButton = itemView.findViewById(AppResources.IdRes.btn_commute_type_walk);

        // Set listeners
        bindClickListener(driveButton);
        bindClickListener(transitButton);
        bindClickListener(bikeButton);
        bindClickListener(walkButton);
    }

    /**
     * Accepts null so optional views can be passed straight from findViewById. All bound views
     * share this holder as listener, and onClick tells them apart by id.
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
		    int viewId = v.getId();
		    // Read at click time, so it follows moves made since binding. It is
		    // RecyclerView.NO_POSITION (-1) while the adapter has pending changes, and listeners
		    // receive that value as is.
		    int position = getAdapterPosition();

		    // Handle click
		    if (viewId == AppResources.IdRes.btn_remove) {
			    listener.onDeleteRequested(v, position);
		    } else if (viewId == AppResources.IdRes.toggle_active) {
			    listener.onToggleRequested(v, position);
		    } else if (viewId == AppResources.IdRes.commute_time_add_location_text) {
			    listener.onRemoveRequested(v, position);
		    } else if (viewId == AppResources.IdRes.btn_rush_hour) {
				// Toggle rush hour (special slider values for on and off)
                ToggleButton toggle = (ToggleButton)v;
			    // Rush hour goes through onSliderChanged rather than its own callback, so the
			    // listener must tell these two fixed values apart from times.
			    int value = toggle.isChecked() ? -9998 : -9999;
			    listener.onSliderChanged(this, position, value);
		    } else if (isDurationButtonId(viewId)) {
			    // Any id reaching this branch other than btn_duration_plus is the minus button, so
			    // increase is false.
			    listener.onAdjustMinutes(this, position, viewId == AppResources.IdRes.btn_duration_plus);
		    } else if(isCommuteTypeId(viewId)) {
			    // isCommuteTypeId is checked first because toCommuteType maps every unknown id to
			    // DRIVE.
			    listener.onTypeChanged(this, position, toCommuteType(viewId));
            } else if(viewId == AppResources.IdRes.default_info_container) {
                listener.onSelectRequested(v, position);
            }
	    }
    }

    protected boolean isCommuteTypeId(int id) {
		return id == AppResources.IdRes.btn_commute_type_drive ||
			   id == AppResources.IdRes.btn_commute_type_transit ||
			   id == AppResources.IdRes.btn_commute_type_bike ||
			   id == AppResources.IdRes.btn_commute_type_walk;
    }
    protected boolean isDurationButtonId(int id) {
	    return id == AppResources.IdRes.btn_duration_plus ||
			   id == AppResources.IdRes.btn_duration_minus;
    }
    /**
     * Falls back to DRIVE for every id that is not transit, bike or walk, including ids that are
     * not commute buttons at all.
     */
    protected CommuteType toCommuteType(int id) {
		if(id == AppResources.IdRes.btn_commute_type_transit) {
			return CommuteType.TRANSIT;
		} else if(id == AppResources.IdRes.btn_commute_type_bike) {
			return CommuteType.BIKE;
		} else if(id == AppResources.IdRes.btn_commute_type_walk) {
			return CommuteType.WALK;
		} else {
			return CommuteType.DRIVE;
		}
    }

    // Slider changed
    @Override
    public void onTimeChanged(View v, int time) {
    	if(listener != null) {
		    // Same callback as the rush-hour toggle; the time is passed through unchanged.
		    listener.onSliderChanged(this, getAdapterPosition(), time);
	    }
    }
}
