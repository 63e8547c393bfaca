package com.aldevex.util;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Utility class for conversion of values into numeric and other types.
 */
public final class ValueConverter {

    /**
     * Returns the double representation of the value if able.  Returns 0 if null
     * @param value to be converted
     * @return double representation
     */
    public static double toDouble(Object value) {
        double returnValue = 0;
        // org.json uses JSONObject.NULL for JSON null, so both it and Java null give 0.
        if (value != JSONObject.NULL && value != null) {
            if(value instanceof Number) {
                returnValue = ((Number)value).doubleValue();
            }
            else {
                try {
                    // Strings like "1e3" parse to 1000. Anything unparsable, including booleans,
                    // gives 0, so 0 cannot be told apart from failure.
                    returnValue = Double.parseDouble(value.toString());
                } catch (NumberFormatException e) {
                    returnValue = 0;
                }
            }
        }
        return returnValue;
    }

    /**
     * Returns the integer representation of the value if able.  Returns 0 if null
     * @param value to be converted
     * @return integer representation
     */
    public static int toInt(Object value) {
        int returnValue = 0;
        if (value != JSONObject.NULL && value != null) {
            if(value instanceof Number) {
                // Numbers truncate toward zero, so 3.9 gives 3. Types other than Number and String
                // give 0.
                returnValue = ((Number)value).intValue();
            } else if (value instanceof String) {
                returnValue = parseIntLenient((String)value);
            }
        }
        return returnValue;
    }

    /**
     * Strips everything but digits (plus dots for decimals): "$1,250" gives 1250, "1,250.75" gives
     * 1250 and "-5" gives 5. Several dots, no digits, or whole numbers past Integer.MAX_VALUE give
     * 0, while a decimal past that limit is clamped by the int cast.
     */
    public static int parseIntLenient(String val) {
        int value = 0;
        if(val != null && val.length() > 0) {
            boolean doubleString = val.contains(".");
            // keep the decimal point for double strings so the fraction is truncated, not appended
            String noLettersVal = val.replaceAll(doubleString ? "[^0-9.]+" : "[^0-9]+","");
            try {
                value = doubleString ?
                        (int) Double.parseDouble(noLettersVal) : Integer.parseInt(noLettersVal);
            } catch (java.lang.NumberFormatException e) {
                //We failed to parse, value is zero
            }
        }
        return value;
    }

    public static String formatCurrency(int price) {
        // Grouping follows the default locale, so 1250000 gives "$1,250,000" in US English.
        final NumberFormat formatter = NumberFormat.getIntegerInstance();
        return "$" + formatter.format(price);
    }

    public static Date toDate(Object value) {
        Date returnValue = null;
        if (value != null) {
            if(value instanceof Date) {
                returnValue = (Date) value;
            }
            else {
                try {
                    // Only a leading yyyy-MM-dd is needed and text after it is ignored. Unparsable
                    // values give null.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    returnValue = sdf.parse(value.toString());
                } catch (ParseException e) {
                    returnValue = null;
                }
            }
        }
        return returnValue;
    }

    /**
     * Returns the string representation of the value if able.  Returns null if the value is null or empty string
     * @param value to be converted
     * @return string representation
     */
    public static String toNonEmptyString(Object value) {
        String returnValue = null;
        if(value != JSONObject.NULL && value != null) {
            returnValue = value.toString();
            // Whitespace-only strings are kept.
            if (returnValue.equals("")) returnValue = null;
        }
        return returnValue;
    }

    /**
     * Converts a non-zero number or numeric string to boolean true
     * @param value, if it is a non-zero number return true, else return false
     * @return boolean value
     */
    public static boolean toBoolean(Object value) {
        if(value != JSONObject.NULL && value != null) {
            if(value instanceof Number) {
                // Uses intValue, so 0.5 counts as false. Strings must be integers, so "true" gives
                // false and "1" gives true.
                return ((Number)value).intValue() != 0;
            } else {
                try {
                    return Integer.parseInt(value.toString()) != 0;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        }
        return false;
    }
}
