/*
 * Lists the commute times taken from the CommuteManager singleton and lets the user select, edit,
 * enable or delete them, with an extra add row while fewer than three exist. commuteTimes is the
 * list returned by getCommuteTimes at construction. Adds and removals go through the manager, and
 * their row counts are then read back from that list for the notify calls. CommuteListener
 * callbacks change CommuteTime objects in place and rebind only the affected views of the holder
 * passed in. selectedPosition tracks the one expanded row, and collapsing it saves through
 * updateCommuteTime. A remove request goes straight to the listener's onRemove, while a delete
 * request asks for confirmation, removes the commute and then reports onRemoved.
 */
package com.aldevex.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.commute.CommuteManager;
import com.aldevex.commute.CommuteUtils;
import com.aldevex.commute.constants.CommuteType;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.views.TriStateToggleButton;
import com.aldevex.widgets.TimeSliderView;

import java.util.List;
import java.util.Locale;

public class CommuteTimeAdapter extends RecyclerView.Adapter
		implements CommuteViewHolder.CommuteListener {

	/**
	 * Taken from BaseApplication.isTablet(). When true, every row is bound with its details,
	 * bindVisibility is skipped, and selection requests are ignored.
	 */
	boolean metricUnits;
	/**
	 * When true, rows are not clickable and cannot be selected, the remove button is shown, and
	 * the detail sections stay hidden.
	 */
	boolean readOnly;
	List<CommuteTime> commuteTimes;
	LayoutInflater inflater;
	OnCommuteChangeListener changeListener;
	/**
	 * -1 never matches a real row position, so no row binds as selected.
	 */
	private final static int NO_SELECTION = -1;
	int selectedPosition = NO_SELECTION;
	CommuteManager commuteManager;

	public interface OnCommuteChangeListener {
		void onRemove(int position);
		void onRemoved(int position, boolean noMoreCommutes);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because inflateViewHolder builds a CommuteViewHolder for both view types.
		bindViewHolder((CommuteViewHolder)holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return inflateViewHolder(parent, viewType);
	}

	// CONSTRUCTORS
	public CommuteTimeAdapter(Context context, boolean readOnly, OnCommuteChangeListener listener)
	{
		this.inflater = LayoutInflater.from(context);
		this.metricUnits = BaseApplication.isTablet();
		this.readOnly = readOnly;
		this.commuteManager = CommuteManager.getInstance();
		// Read once here; every later count and index lookup uses this list.
		this.commuteTimes = commuteManager.getCommuteTimes();
		this.changeListener = listener;
	}

	private boolean canAddCommute()
	{
		int commuteTimeCount = commuteTimes.size();
		// The cap is three. For example, a size of 2 gives true and the add row is shown; a size
		// of 3 gives false.
		return (commuteTimeCount < 3);
	}

	private boolean isAddPosition(int position)
	{
		int addCommuteOffset = commuteTimes.size();
		// The add row sits right after the last commute, so with 2 commutes it is position 2. At 3
		// commutes position 3 is past getItemCount, so that row is never bound.
		return (position == addCommuteOffset);
	}

	public void addCommute(CommuteTime commuteTime)
	{
		if(canAddCommute())
		{
			// The new commute's offset is the current size, so it takes the next index and becomes
			// the expanded row. A full refresh is used because the count and the add row may both
			// change.
			int commuteOffset = commuteTimes.size();
			commuteTime.setOffset(commuteOffset);
			commuteManager.addCommuteTime(commuteTime);
			selectedPosition = commuteOffset;
			notifyDataSetChanged();
		}
	}

	void removeCommute(int position)
	{
		if(!isAddPosition(position))
		{
			// At the cap there is no add row; removing a commute brings it back.
			boolean addRowReturns = !canAddCommute();
			// addRowReturns must be computed before this call because canAddCommute reads the
			// size; with 3 commutes it is true, and after removal the add row reappears at index
			// 2.
			commuteManager.removeCommuteTime(commuteTimes.get(position));
			// Skipped when the list is now empty; getItemCount then returns 0, which drops the add
			// row as well.
			if(commuteTimes.size() > 0)
				notifyItemRemoved(position);
			if(addRowReturns)
				notifyItemInserted(commuteTimes.size());
			clearSelection();
		}
	}

	void toggleSelection(int position)
	{
		if(position == selectedPosition)
		{
			//save values...
			commuteManager.updateCommuteTime(commuteTimes.get(selectedPosition));
			clearSelection();
			notifyItemChanged(position);
		}
		else if(!isAddPosition(position))
		{
			// The previously expanded row is rebound so it collapses, then the new row so it
			// expands. The add row is never selected.
			notifyItemChanged(selectedPosition);
			selectedPosition = position;
			notifyItemChanged(position);
		}
	}

	void clearSelection()
	{
		selectedPosition = NO_SELECTION;
	}

	@Override
	public int getItemCount()
	{
		// For example, 0 commutes give 0 rows with no add row, 2 give 3 rows (including the add
		// row), and 3 give 3 rows.
		int count = 0;
		int commuteTimeCount = commuteTimes.size();
		if(commuteTimeCount != 0)
		{
			if(canAddCommute())
			{
				count += 1;
			}
			count += commuteTimeCount;
		}
		return count;
	}

	@Override
	public int getItemViewType(int position)
	{
		int type = 0;
		// Type 1 marks the add row and 0 marks a commute row; inflateViewHolder inflates a layout
		// by these values.
		if(canAddCommute() && isAddPosition(position))
		{
			type = 1;
		}

		return type;
	}

	public CommuteViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
		View itemView = null;

		switch (viewType)
		{
			case 0:
				itemView = inflater.inflate(
						R.layout.list_commute_time_item, parent, false);
				break;
			case 1:
				itemView = inflater.inflate(
						R.layout.list_commute_time_add_item, parent, false);
				break;
		}

		// Passes this adapter as the holder's CommuteListener, so taps and edits in the row call
		// back into the methods below.
		return new CommuteViewHolder(itemView, this);
	}

	public void bindViewHolder(final CommuteViewHolder holder, int position) {
		// The add row has no data to bind.
		if(!isAddPosition(position))
		{
			CommuteTime commuteTime = commuteTimes.get(position);
			if(commuteTime != null) {
				holder.defaultInfoContainer.setClickable(!readOnly);

				TextView labelName = holder.labelName;
				if(labelName != null) {
					labelName.setText(commuteTime.getLabel());
				}

				TextView labelAddress = holder.labelAddress;
				if(labelAddress != null) {
					labelAddress.setText(commuteTime.getAddress());
				}

				TriStateToggleButton toggleButton = holder.activeToggle;
				if(toggleButton != null) {
					// The toggle is given the row position as its state index.
					toggleButton.setStateIndex(position);
					toggleButton.setChecked(commuteTime.isEnabled());
				}

				bindArrivalText(holder, commuteTime);
				bindIcon(holder, commuteTime);

				boolean isSelected = selectedPosition == position;
				// In the isTablet mode visibility is left as inflated, and the details below are
				// bound for every row.
				if(!metricUnits)
				{
					bindVisibility(holder, isSelected);
				}

				if(isSelected || metricUnits)
				{
					//Duration Value
					TextView commuteMinutes = holder.durationValue;
					if(commuteMinutes != null) {
						String formatMinutes = CommuteUtils.formatMinutes(commuteTime.getDurationMinutes());
						commuteMinutes.setText(formatMinutes);
					}

					if(holder.arrivalTimeContainer != null) {
						bindTimeSlider(holder, commuteTime);
					}

					if(holder.transportContainer != null) {
						bindTypeSelection(holder, commuteTime.getMode());
					}
				}
			}
		}
	}

	private void bindArrivalText(CommuteViewHolder holder, CommuteTime commuteTime)
	{
		TextView commuteDescription = holder.labelDescription;
		if(commuteDescription != null)
		{
			String time = CommuteUtils.formatTimeAmPm(commuteTime.getStartHour());
			// Uses the start hour formatted by CommuteUtils and the duration in minutes;
			// Locale.getDefault governs how the number is formatted.
			commuteDescription.setText(String.format(Locale.getDefault(),"Arrive at %s in %d minutes", time, commuteTime.getDurationMinutes()));
		}
	}

	private void bindTimeSlider(CommuteViewHolder holder, CommuteTime commuteTime)
	{
		// Non-drive modes hide the arrival slider and show the rush hour label and toggle; drive
		// mode does the reverse. The toggle's checked state reads avoidTolls.
		boolean showRushHour = commuteTime.getMode() != CommuteType.DRIVE;
		TimeSliderView timeSlider = holder.arrivalTimeSlider;
		if(timeSlider != null)
		{
			timeSlider.setProgress(commuteTime.getStartHour());
		}

		ToggleButton rushHourButton = holder.rushHourToggle;
		if(rushHourButton != null)
		{
			rushHourButton.setChecked(commuteTime.isAvoidTolls());
		}

		setVisible(timeSlider, !showRushHour);

		setVisible(holder.rushHourLabel, showRushHour);
		setVisible(holder.rushHourToggle, showRushHour);
	}

	private void bindIcon(CommuteViewHolder holder, CommuteTime commuteTime)
	{
		ImageView commuteIcon = holder.commuteTypeIcon;
		if(commuteIcon != null)
		{
			int iconId = iconFor(commuteTime.getMode());
			// -1 from iconFor means an unmatched mode, and the image is then left as it was.
			if(iconId != -1)
			{
				commuteIcon.setImageResource(iconId);
			}
		}
	}

	private void bindTypeSelection(CommuteViewHolder holder, CommuteType type)
	{
		if(holder != null) {
			RadioButton radioButton = null;
			// Only the button matching the mode is checked; an unmatched mode checks nothing.
			switch (type)
			{
				case DRIVE:
					radioButton = holder.driveButton;
					break;
				case TRANSIT:
					radioButton = holder.transitButton;
					break;
				case BIKE:
					radioButton = holder.bikeButton;
					break;
				case WALK:
					radioButton = holder.walkButton;
					break;
			}

			if(radioButton != null) {
				radioButton.setChecked(true);
			}
		}
	}

	/**
	 * Used by onAdjustMinutes to refresh just the duration text without rebinding the whole row.
	 */
	private void bindMinutes(CommuteViewHolder holder, CommuteTime commuteTime)
	{
		TextView commuteMinutes = holder.durationValue;
		if(commuteMinutes != null && commuteTime != null)
		{
			String commuteMinutesText = CommuteUtils.formatMinutes(commuteTime.getDurationMinutes());
			commuteMinutes.setText(commuteMinutesText);
		}
	}

	private void bindVisibility(CommuteViewHolder holder, boolean isSelected)
	{
		if(holder != null)
		{
			View toggleButton = holder.activeToggle;
			if(toggleButton != null)
			{
				// INVISIBLE, not GONE, keeps the toggle's space in the layout while the row is
				// expanded or read-only.
				toggleButton.setVisibility((!readOnly && !isSelected) ? View.VISIBLE : View.INVISIBLE);
			}

			// The remove button shows in read-only mode or when the row is expanded. The detail
			// sections below show only when the row is editable and expanded.
			setVisible(holder.removeButton, readOnly || isSelected);

			setVisible(holder.durationContainer, !readOnly && isSelected);

			setVisible(holder.arrivalTimeLabel, !readOnly && isSelected);
			setVisible(holder.arrivalTimeContainer, !readOnly && isSelected);

			setVisible(holder.transportLabel, !readOnly && isSelected);
			setVisible(holder.transportContainer, !readOnly && isSelected);
		}
	}

	private void setVisible(View view, boolean visible)
	{
		if(view != null)
		{
			// Hidden views use GONE so they take no space; null views are skipped.
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	private int iconFor(CommuteType type)
	{
		int iconId = -1;
		switch (type)
		{
			case DRIVE:
				iconId = R.drawable.ic_commute_car;
				break;
			case TRANSIT:
				iconId = R.drawable.ic_commute_bus;
				break;
			case BIKE:
				iconId = R.drawable.ic_commute_bike;
				break;
			case WALK:
				iconId = R.drawable.ic_commute_walk;
				break;
		}

		return iconId;
	}

	@Override
	public void onRemoveRequested(View view, int position) {
		// Only forwards the request; the adapter removes nothing itself here.
		if(changeListener != null) {
			changeListener.onRemove(position);
		}
	}

	@Override
	public void onDeleteRequested(View view, final int position) {
		// The dialog needs a view context, so a null view does nothing.
		Context context = (view != null) ? view.getContext() : null;
		if(context != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Delete?")
					.setMessage("Are you sure you want to delete this commute?");
			builder.setNegativeButton("No", null);
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeCommute(position);
					if (changeListener != null) {
						// noMoreCommutes is true when the deleted commute was the last one.
						changeListener.onRemoved(position, commuteTimes.size() == 0);
					}
				}
			});
			builder.create().show();
		}
	}

	@Override
	public void onToggleRequested(View view, int position) {
		CommuteTime commuteTime = commuteTimes.get(position);
		if(commuteTime != null) {
			// Flips the flag in place and has the manager refresh; the row is not rebound here
			// because the toggle already shows the new state.
			boolean enabled = !commuteTime.isEnabled();
			commuteTime.setEnabled(enabled);
			commuteManager.updateLoadingStatus();
			commuteManager.refreshCommuteTime(commuteTime);
		}
	}

	@Override
	public void onAdjustMinutes(CommuteViewHolder holder, int position, boolean isIncrement) {
		CommuteTime commuteTime = commuteTimes.get(position);
		if(commuteTime != null) {
			int value = commuteTime.getDurationMinutes();
			if (isIncrement) {
				// The step is 5 minutes within a range of 5 to 90. For example, 30 decrements to
				// 25, while 90 incremented to 95 is rejected and nothing changes.
				value += 5;
			} else {
				value -= 5;
			}

			if (value <= 90 && value >= 5) {
				commuteTime.setDurationMinutes(value);
				// Any change to duration, mode or hour clears the stored polygons of this commute.
				commuteTime.setPolygons(null);

				bindMinutes(holder, commuteTime);
				bindArrivalText(holder, commuteTime);
			}
		}
	}

	@Override
	public void onTypeChanged(CommuteViewHolder holder, int position, CommuteType type) {
		CommuteTime commuteTime = commuteTimes.get(position);
		if(commuteTime != null) {
			commuteTime.setMode(type);
			commuteTime.setPolygons(null);
			// Every non-drive mode sets avoidTolls, and bindTimeSlider reads that flag for the
			// rush hour toggle.
			commuteTime.setAvoidTolls(type != CommuteType.DRIVE);

			bindIcon(holder, commuteTime);
			bindTimeSlider(holder, commuteTime);

			// Any unmatched mode is logged as "drive".
			String type_label = "drive";
			switch (type) {
				case DRIVE:
					type_label = "drive";
					break;
				case TRANSIT:
					type_label = "transit";
					break;
				case BIKE:
					type_label = "bike";
					break;
				case WALK:
					type_label = "walk";
					break;
			}

			HsAnalytics.logEvent("commute time", "edit commute location", type_label);
		}
	}

	@Override
	public void onSliderChanged(CommuteViewHolder holder, int position, int hour) {
		CommuteTime commuteTime = commuteTimes.get(position);
		if(commuteTime != null) {
			// Two reserved values change only the tolls flag and leave the start hour alone: -9998
			// sets it and -9999 clears it. Any other value becomes the start hour and clears the
			// flag.
			if(hour == -9998){
				commuteTime.setAvoidTolls(true);
			}
			else if (hour == -9999){
				commuteTime.setAvoidTolls(false);
			}
			else {
				commuteTime.setStartHour(hour);
				commuteTime.setAvoidTolls(false);
			}
			commuteTime.setPolygons(null);
			bindArrivalText(holder, commuteTime);
		}
	}

	@Override
	public void onSelectRequested(View view, int position) {
		// Selection works only when the isTablet flag is off and the list is editable.
		if(!metricUnits && !readOnly) {
			toggleSelection(position);
		}
	}
}
