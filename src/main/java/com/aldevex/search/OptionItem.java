/*
 * Holds one selectable choice: a display value, a key used for identity and numeric parsing, and a
 * label, extra value, match text and type, position, and selected and enabled flags. Equality and
 * hashing go by key only. Items pass between Android components as Parcelables, and writeToParcel
 * and CREATOR handle the fields in the same order.
 */
package com.aldevex.search;

import android.os.Parcel;
import android.os.Parcelable;

public class OptionItem implements Parcelable {

	private String value;
	private String key;
	private String label;
	private String extraValue;
	private String matchText;
	private MatchType matchType;
	private int position = 0;
	private boolean selected;
	private boolean enabled;

	public OptionItem(String value, String key, int position, String extraValue,
			String label) {
		super();

		this.value = value;
		this.key = key;
		// A null key is replaced by the value, so an item built with only a value compares and
		// parses by that value.
		if (this.key == null) {
			this.key = this.value;
		}
		this.label = label;
		this.position = position;
		this.extraValue = extraValue;
		this.matchText = "";
		this.matchType = MatchType.ANY;
	}

	public OptionItem(String value, String key) {
		// Passes position -1 and null extraValue and label.
		this(value, key, -1, null, null);
	}

	public String getValue() {
		return value;
	}

	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	public int getIntValue() {
		int value = -1;
		try {
			// Parses the key and falls back to position when the key is null or not an integer.
			// For example, key "183" gives 183, while key "Public" with position -1 gives -1.
			value = Integer.parseInt(this.key);
		} catch (Exception ex) {
			value = this.position;
		}

		return value;
	}

	public double getDoubleValue() {
		double value = 0.0;
		try {
			// Any parse failure, including a null key, leaves 0.0.
			value = Double.parseDouble(this.key);
		} catch (Exception ex) {
		}

		return value;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getPosition() {
		return position;
	}

	public String getExtraValue() {
		return extraValue;
	}

	public String getMatchText() {
		return matchText;
	}

	public MatchType getMatchType() {
		return matchType;
	}

	public void setMatchText(String matchText, MatchType matchType) {
		// Null text is stored as an empty string; matchType is stored as given, even if null.
		this.matchText = (matchText != null ? matchText : "");
		this.matchType = matchType;
	}

	public boolean equals(Object object) {
		boolean isEqual = false;

		if (this == object) {
			isEqual = true;
		} else {
			// determine object value
			String objectValue = null;
			// A non-OptionItem argument is compared through its toString, so an item keyed
			// "Active" equals the String "Active".
			if (object instanceof OptionItem) {
				objectValue = ((OptionItem) object).getKey();
			} else if (object != null) {
				objectValue = object.toString();
			}

			// compare keys
			String selfValue = getKey();
			if (selfValue != null) {
				isEqual = selfValue.equals(objectValue);
			} else {
				// With a null key, only a null argument or another item with a null key counts as
				// equal.
				isEqual = selfValue == null && objectValue == null;
			}
		}

		return isEqual;
	}

	public int hashCode() {
		// Uses the key alone, in line with equals for OptionItem arguments.
		return key.hashCode();
	}

	public String toString() {
		return value != null ? value : key;
	}

	public static enum MatchType {
		ANY, ALL
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order must match the read order in readFromParcel exactly.
		dest.writeString(value);
		dest.writeString(key);
		dest.writeString(label);
		dest.writeString(extraValue);
		dest.writeString(matchText);
		// MatchType is written as its ordinal, so reordering MatchType changes how existing
		// parcels decode.
		dest.writeInt(matchType.ordinal());
		dest.writeInt(position);
		dest.writeByte((byte) (selected ? 1 : 0));
		dest.writeByte((byte) (enabled ? 1 : 0));
	}

	public static final Parcelable.Creator<OptionItem> CREATOR = new Parcelable.Creator<OptionItem>() {
		public OptionItem createFromParcel(Parcel in) {
			return readFromParcel(in);
		}

		public OptionItem[] newArray(int size) {
			return createArray(size);
		}

		public OptionItem readFromParcel(Parcel in) {

			String value = in.readString();
			String key = in.readString();
			String label = in.readString();
			String extraValue = in.readString();
			String matchText = in.readString();
			MatchType matchType = MatchType.values()[in.readInt()];
			int position = in.readInt();
			boolean selected = in.readByte() == 1;
			boolean enabled = in.readByte() == 1;

			// create new OptionItem instance
			OptionItem result = new OptionItem(value, key, position,
					extraValue, label);
			// The constructor resets matchText and matchType, so they are restored after
			// construction.
			result.setMatchText(matchText, matchType);
			result.setSelected(selected);
			result.setEnabled(enabled);

			return result;
		}

		public OptionItem[] createArray(int size) {
			return new OptionItem[size];
		}
	};

};
