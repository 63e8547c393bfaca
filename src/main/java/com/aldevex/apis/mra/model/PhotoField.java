/*
 * Describes one input field for a photo: a key, a display mode derived from its options, a sort
 * order, a required flag and option pairs. It is written to and rebuilt from a Parcel so it can
 * travel inside PhotoOptions.
 */
package com.aldevex.apis.mra.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class PhotoField implements Parcelable {
	public static final int FIELD_MODE_TEXT = 0;
	public static final int FIELD_MODE_DROPDOWN = 1;
	public static final int FIELD_MODE_MULTISELECT_DROPDOWN = 2;
	
	String key;
	int mode;
	int order;
	boolean required;
	List<Pair<String, String>> options;
	
	
	
	/**
	 * Non-empty options with multiselect give FIELD_MODE_MULTISELECT_DROPDOWN, and non-empty
	 * options alone give FIELD_MODE_DROPDOWN. In every other case mode keeps its default 0, which
	 * is FIELD_MODE_TEXT.
	 */
	public PhotoField(String key, boolean multiselect, int order, boolean required, List<Pair<String,String>> options) {
		this.key = key;
		if (options != null) {
			 if (multiselect && options.size() > 0)
				 this.mode = FIELD_MODE_MULTISELECT_DROPDOWN;
			 else if (options.size() > 0)
				 this.mode = FIELD_MODE_DROPDOWN;
		}
		else if (multiselect)
			this.mode = FIELD_MODE_TEXT;
		this.order = order;
		this.required = required;
		this.options = options;
	}
	
	//
	//		PARCELABLE METHODS
	//
	
	public static final Parcelable.Creator<PhotoField> CREATOR = new Creator<PhotoField>() {
		public PhotoField createField(Parcel source) {
			return new PhotoField(source);
		}
		public PhotoField[] createFieldArray(int size) {
			return new PhotoField[size];
		}

		public PhotoField createFromParcel(Parcel source) {
			return createField(source);
		}

		public PhotoField[] newArray(int size) {
			return createFieldArray(size);
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(key);
		dest.writeInt(mode);
		dest.writeInt(order);
		dest.writeByte((byte) (required ? 1 : 0));
		// The count goes first so the reader knows how many string pairs follow; a null list is
		// written as count 0, and a null pair as two null strings.
		dest.writeInt(options != null ? options.size() : 0);
		if (options != null) {
			for (Pair<String, String> pair : options) {
				dest.writeString(pair != null ? pair.first : null);
				dest.writeString(pair != null ? pair.second : null);
			}
		}
	}
	
	PhotoField(Parcel p){
		key = p.readString();
		mode = p.readInt();
		order = p.readInt();
		required = p.readByte() == 1;
		// Always builds a fresh list, so a null options list comes back empty rather than null.
		options = new ArrayList<Pair<String, String>>();
		int optionsCount = p.readInt();
		String optionsKey, optionsValue;
		for(int i = 0; i < optionsCount; i++) {
			optionsKey = p.readString();
			optionsValue = p.readString();
			// Pairs with an empty key or a null value are dropped, so the rebuilt list can be
			// shorter than the count read.
			if (!TextUtils.isEmpty(optionsKey) && optionsValue != null)
				options.add(Pair.create(optionsKey, optionsValue));	
		}
	}
	
	///// PUBLIC GETTERS //////
	
	public String getKey() {
		return key;
	}

	public int getMode() {
		return mode;
	}

	public int getOrder() {
		return order;
	}

	public boolean isRequired() {
		return required;
	}

	public List<Pair<String, String>> getOptions() {
		return options;
	}
	
}
