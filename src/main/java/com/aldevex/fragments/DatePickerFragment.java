/*
 * Shows a date picker in an alert-style dialog and reports the confirmed date to a listener.
 * Callers set the title, selected date and listener before showing it; createContentView applies
 * the minimum and selected dates to the picker, and the Done button builds a Calendar from the
 * picker's fields. Both dates are saved as milliseconds in the instance state, with -1 meaning
 * none, and read back in onCreate; the listener is not saved.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.DatePicker;

import com.aldevex.R;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends BaseDialogFragment
{
	public static final String TAG = DatePickerFragment.class.getSimpleName();
	protected String title;
	protected DatePicker datePicker;
	private OnDateSetListener listener;
	/**
	 * Earliest selectable date, set here only from saved instance state; null means no minimum.
	 */
	private Calendar minDate;
	private Calendar selectedDate;

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setSelectedDate(long date)
	{
		Calendar calendar = Calendar.getInstance();

		calendar.setTimeInMillis(date);

		setSelectedDate(calendar);
	}

	public void setSelectedDate(Calendar date)
	{
		selectedDate = date;
	}

	public void setSelectedDate(Date date)
	{
		// Goes through the millisecond overload, so a new Calendar is built from the Date.
		setSelectedDate(date.getTime());
	}

	public void setOnDateSetListener(OnDateSetListener dateSetListener)
	{
		listener = dateSetListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setAlertStyle(true);

		// Restores only on recreation; on a first show the values from the setters are kept.
		if (savedInstanceState != null)
		{
			long minDateMs = savedInstanceState.getLong("min_date");
			if (minDateMs != -1)
			{
				minDate = Calendar.getInstance();
				minDate.setTimeInMillis(minDateMs);
			}

			long selectedDateMs = savedInstanceState.getLong("selected_date");
			// A restored fragment always has a selected date, today's if none was saved.
			selectedDate = Calendar.getInstance();
			if (selectedDateMs != -1)
			{
				selectedDate.setTimeInMillis(selectedDateMs);
			}
		}
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		datePicker = (DatePicker)inflater.inflate(R.layout.dialog_datepicker, container, false);

		// With no date set, the picker opens on today.
		if (selectedDate == null)
		{
			selectedDate = Calendar.getInstance();
		}

		if (minDate != null)
		{
			datePicker.setMinDate(minDate.getTimeInMillis());
			CalendarView calendarView = datePicker.getCalendarView();
			if (calendarView != null)
			{
				// jump ahead and back again so the calendar view scrolls to the min date
				minDate.add(Calendar.MONTH, 24); // set future date
				// The two shifts change minDate in place; each setDate reads it between them, and
				// onSaveInstanceState later saves whatever it holds.
				calendarView.setDate(minDate.getTimeInMillis(), false, true);
				minDate.add(Calendar.MONTH, -24);
				calendarView.setDate(minDate.getTimeInMillis(), false, true);
			}
		}

		datePicker.updateDate(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH),
		                      selectedDate.get(Calendar.DAY_OF_MONTH)
		);

		return datePicker;
	}

	@Override
	public void onSaveInstanceState(Bundle outBundle)
	{
		super.onSaveInstanceState(outBundle);
		// -1 marks a missing date, matching the checks in onCreate.
		outBundle.putLong("min_date", minDate != null ? minDate.getTimeInMillis() : -1);
		outBundle.putLong("selected_date", selectedDate != null ? selectedDate.getTimeInMillis() : -1);
	}

	@Override
	public String onHomeSpotterError()
	{
		return TAG;
	}

	@Override
	public int getTitleResId()
	{
		return 0;
	}

	@Override
	protected void configureDialog(AlertDialog.Builder builder)
	{
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				onDateConfirmed(dialog);
			}
		});
	}

	protected void onDateConfirmed(DialogInterface dialog)
	{
		if (listener != null)
		{
			// Starts from the current time and overwrites only year, month and day, so the
			// returned calendar carries the current time of day. Nothing is reported when no
			// listener is set.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, datePicker.getYear());
			cal.set(Calendar.MONTH, datePicker.getMonth());
			cal.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

			listener.onDateSet(this, cal);
		}
	}

	/**
	 * Event fired when the user confirms a selected date.
	 */
	public interface OnDateSetListener
	{
		/**
		 * Called when the date has been set.
		 */
		void onDateSet(DatePickerFragment view, Calendar calendar);
	}
}
