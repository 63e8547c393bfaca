/*
 * Treats a saved search as an MraCartInfo with cart type SavedSearch and -1 as the third
 * constructor argument. Parcel writing is left entirely to MraCartInfo.
 */
package com.aldevex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.apis.MraCartInfo;

@SuppressWarnings("unused")
public class SavedSearch extends MraCartInfo implements Parcelable {

	public SavedSearch(String searchId, String searchName) {
		super(searchId, searchName, -1, MraCartInfo.CartType.SavedSearch);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

	public static final Parcelable.Creator<SavedSearch> CREATOR = new Parcelable.Creator<SavedSearch>() {

		public SavedSearch readSavedSearch(Parcel parcel) {
			// Java evaluates arguments left to right, so the first string read becomes searchId
			// and the second searchName; the parcel must hold them in that order.
			return new SavedSearch(parcel.readString(), parcel.readString());
		}

		public SavedSearch[] newSavedSearchArray(int size) {
			return new SavedSearch[size];
		}

		@Override
		public SavedSearch createFromParcel(Parcel parcel) {
			return readSavedSearch(parcel);
		}

		@Override
		public SavedSearch[] newArray(int size) {
			return newSavedSearchArray(size);
		}
	};
}
