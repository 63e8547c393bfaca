/*
 * Static display helpers for commute data: the route stroke width, outline and fill colours for
 * each offset, clock labels built from 15-minute slot offsets, and minute labels.
 */
package com.aldevex.commute;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.aldevex.R;

import java.util.Locale;

public class CommuteUtils {

	private static final String TAG = CommuteUtils.class.getSimpleName();

	public static float getRouteStrokeWidth() {
		return 3.0F;
	}

	public static int getCommuteTypeColor(Context context, int offset) {
		int color;
		// Offsets 0 and 1 get their own colours; every other value, negatives included, gets the
		// third colour.
		switch (offset) {
			case 0:
				color = ContextCompat.getColor(context, R.color.commute_type_one);
				break;
			case 1:
				color = ContextCompat.getColor(context, R.color.commute_type_two);
				break;
			default:
				color = ContextCompat.getColor(context, R.color.commute_type_three);
				break;
		}
		return color;
	}

	public static int getCommuteTypeFillColor(Context context, int offset) {
		int color;
		// Chooses colours the same way as getCommuteTypeColor, but from the fill colour set.
		switch (offset) {
			case 0:
				color = ContextCompat.getColor(context, R.color.commute_type_one_fill);
				break;
			case 1:
				color = ContextCompat.getColor(context, R.color.commute_type_two_fill);
				break;
			default:
				color = ContextCompat.getColor(context, R.color.commute_type_three_fill);
				break;
		}
		return color;
	}

	public static String formatTimeAmPm(int offset) {
		return formatTimeAmPm(offset, false);
	}

	public static String formatTimeAmPm(int offset, boolean newLine) {
		int baseMinutes = 60;
		// offset counts 15-minute steps starting at 6:00
		int minutes = ((24 + offset) * 15);
		int hour = minutes / baseMinutes;
		// Offset 0 gives 360 minutes, or 6:00 AM. Offset 24 gives hour 12, shown as 12:00 PM
		// because hour / 12 is 1. Offset 28 gives hour 13, shown as 1:00 PM.
		int displayHour = hour < 13 ? hour : hour % 12;
		int displayMinutes = minutes % 60;
		boolean isAM = hour / 12 == 0;

		return String.format(Locale.getDefault(),
				"%d:%02d %s",
				displayHour, displayMinutes, (newLine ? "\n" : "") + (isAM ? "AM" : "PM"));
	}

	public static String formatTime24Hour(int offset) {
		int baseMinutes = 60;
		// offset counts 15-minute steps starting at 6:00
		int minutes = ((24 + offset) * 15);
		int hour = minutes / baseMinutes;
		int displayMinutes = minutes % 60;
		// Offset 4 gives 420 minutes, formatted as "07:00:00".
		return String.format(Locale.getDefault(), "%02d:%02d:00", hour, displayMinutes);
	}

	public static String formatMinutes(int minutes) {
		// Uses the default locale, so the digits follow the device's settings.
		return String.format(Locale.getDefault(), "%d min", minutes);
	}
}
