/*
 * Numeric range with an optional display label for each end, parceled for Android.
 * Integer.MIN_VALUE and Integer.MAX_VALUE, held as doubles, mark open ends. They are the defaults,
 * what the OptionItem setters fall back to on null, and what isUnbounded and toString test
 * against. Equality and hashing use only the bounds, never the labels.
 */
package com.aldevex.search;

import android.os.Parcel;
import android.os.Parcelable;

public class RangeValue implements Parcelable {

    protected String minLabel;
    protected double min = Integer.MIN_VALUE;
    protected String maxLabel;
    protected double max = Integer.MAX_VALUE;

    public RangeValue() {
    }

    public RangeValue(String minLabel, double minimum, String maxLabel, double maximum) {
        this.minLabel = minLabel;
        this.min = minimum;
        this.maxLabel = maxLabel;
        this.max = maximum;
    }

    public RangeValue(OptionItem minItem, OptionItem maxItem) {
        setMin(minItem);
        setMax(maxItem);
    }

    public String getMinText() {
        // The label is used when set; otherwise the number is formatted as a double, so 1500 gives
        // "1500.0".
        return (minLabel != null) ? minLabel : String.valueOf(min);
    }

    public int getMinAsInt() {
        // The cast truncates toward zero, so 2.9 gives 2; the default sentinel converts back to
        // Integer.MIN_VALUE exactly.
        return (int) min;
    }

    public double getMin() {
        return min;
    }

    /**
     * Takes the bound from getDoubleValue() and the label from getValue(); a null item resets only
     * the number to the sentinel and leaves minLabel unchanged.
     */
    public void setMin(OptionItem minItem) {
        if (minItem != null) {
            minLabel = minItem.getValue();
            min = minItem.getDoubleValue();
        } else {
            min = Integer.MIN_VALUE;
        }
    }

    public void setMin(double min) {
        this.min = min;
    }

    public String getMaxText() {
        return (maxLabel != null) ? maxLabel : String.valueOf(max);
    }

    public int getMaxAsInt() {
        return (int) max;
    }

    public double getMax() {
        return max;
    }

    public void setMax(OptionItem maxItem) {
        if (maxItem != null) {
            maxLabel = maxItem.getValue();
            max = maxItem.getDoubleValue();
        } else {
            max = Integer.MAX_VALUE;
        }
    }

    public void setMax(double max) {
        this.max = max;
    }

    public boolean isUnbounded() {
        return (min == Integer.MIN_VALUE && max == Integer.MAX_VALUE);
    }

    public boolean contains(double value) {
        // Both ends are inclusive, so a range from 100 to 200 contains both 100 and 200.
        return (value >= min && value <= max);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof RangeValue
                && (min == ((RangeValue) o).min && max == ((RangeValue) o).max);
    }

    @Override
    public int hashCode() {
        // Only the bounds are hashed, matching equals; adding 0.0 turns -0.0 into 0.0.
        return 31 * Double.valueOf(min + 0.0).hashCode() + Double.valueOf(max + 0.0).hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // With min 100000 (no label) and an open max this yields "100000.0"; with both ends set it
        // yields "min - max"; with both ends open it yields an empty string.
        if (min != Integer.MIN_VALUE)
            sb.append(getMinText());
        if (min != Integer.MIN_VALUE && max != Integer.MAX_VALUE)
            sb.append(" - ");
        if (max != Integer.MAX_VALUE)
            sb.append(getMaxText());
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match createFromParcel: min label, min, max label, max.
        dest.writeString(minLabel);
        dest.writeDouble(min);
        dest.writeString(maxLabel);
        dest.writeDouble(max);
    }

    public static final Parcelable.Creator<RangeValue> CREATOR
            = new Parcelable.Creator<RangeValue>() {
        public RangeValue createFromParcel(Parcel in) {
            String minLabel = in.readString();
            double min = in.readDouble();
            String maxLabel = in.readString();
            double max = in.readDouble();
            return new RangeValue(minLabel, min, maxLabel, max);
        }

        public RangeValue[] newArray(int size) {
            return new RangeValue[size];
        }
    };
}
