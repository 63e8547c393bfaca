package com.aldevex.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats dates for display.
 */
public class DateFormatter {

    /**
     * Formats date with pattern, or with the locale's medium date and short time when pattern is
     * null. A null date gives "".
     */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        DateFormat format = pattern != null ? new SimpleDateFormat(pattern, Locale.getDefault())
                : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        return format.format(date);
    }
}
