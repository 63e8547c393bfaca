/*
 * Holds one contact from the server: Gson fills the annotated fields from JSON keys such as "ID"
 * and "FirstName", while the three transient lists are skipped by Gson and must be supplied
 * through their setters. The class also implements Parcelable, so writeToParcel and the private
 * Parcel constructor must write and read every field in the same order. Equality is decided only
 * by the id text.
 */
package com.aldevex.apis.matrix.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.MraApiGateway;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.models.BaseModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to represent a contact from the server
 * 
 */
public class MatrixContact extends BaseModel implements Parcelable, IMraContact {

	/**
	 * Each annotation maps a server JSON key onto the field; "ID" arrives as a number and is kept
	 * as an int.
	 */
	@SerializedName("ID")
	private int							mId;
	@SerializedName("FirstName")
	private String				mFirstName;
	@SerializedName("LastName")
	private String				mLastName;
	@SerializedName("Email")
	private String				mEmailAddress;
	@SerializedName("PhoneHome")
	private String				mPrimaryPhone;
	@SerializedName("PhoneMobile")
	private String				mCellPhone;
	@SerializedName("PhoneOffice")
	private String				mOfficePhone;
	/**
	 * Being transient, these lists stay null after Gson deserialization until a setter is called,
	 * yet they are still carried through the Parcel.
	 */
	private transient List<MraCartInfo>	mCarts;
	private transient List<MraCartInfo>	mSavedSearches;
	private transient List<MraCartInfo>	mAutoEmails;

	@Override
	public String getId() {
		// The numeric id is exposed as text, e.g. 1234 becomes "1234".
		return Integer.toString(mId);
	}

	@Override
	public String getDisplayName() {
		// Both parts are joined with a space before title-casing; a null part becomes the text
		// "null" through string concatenation.
		return MraApiGateway.toTitleCase(mFirstName + " " + mLastName);
	}

	@Override
	public String getFirstName() {
		return mFirstName;
	}

	@Override
	public String getLastName() {
		return mLastName;
	}

	@Override
	public String getEmailAddress() {
		return mEmailAddress;
	}

	@Override
	public String getPrimaryPhone() {
		return mPrimaryPhone;
	}
	
	@Override
	public String getOfficePhone() {
		return mOfficePhone;
	}
	
	@Override
	public String getCellPhone() {
		return mCellPhone;
	}

	@Override
	public List<?> getObjects(Type forType) {
		List<?> result = null;
		// Only AutoEmails and SavedSearches map to a list; any other Type returns null, and carts
		// are reached through getCarts instead.
		switch(forType) {
			case AutoEmails:
				result = mAutoEmails;
			break;
			case SavedSearches:
				result = mSavedSearches;
			break;
		}
		return result;
	}

	@Override
	public List<MraCartInfo> getCarts() {
		return mCarts;
	}

	public List<MraCartInfo> getSavedSearches() {
		return mSavedSearches;
	}

	public void setId(String id) {
		// The text must be a decimal integer, e.g. "1234" gives 1234; anything else throws
		// NumberFormatException.
		mId = Integer.parseInt(id);
	}

	public void setFirstName(String firstName) {
		mFirstName = firstName;
	}

	public void setLastName(String lastName) {
		mLastName = lastName;
	}

	public void setEmailAddress(String email) {
		mEmailAddress = email;
	}

	public void setPrimaryPhone(String primaryPhone) {
		mPrimaryPhone = primaryPhone;
	}

	public void setOfficePhone(String officePhone) {
		mOfficePhone = officePhone;
	}

	public void setCellPhone(String cellPhone) {
		mCellPhone = cellPhone;
	}

	public void setCarts(List<MraCartInfo> carts) {
		mCarts = carts;
	}

	public void setAutoEmails(List<MraCartInfo> autoEmails) {
		mAutoEmails = autoEmails;
	}
	
	public void setSavedSearches(List<MraCartInfo> savedSearches) {
		mSavedSearches = savedSearches;
	}
	
	
	
	@Override
	public boolean equals(Object o) {
		// Compares id text ignoring case, so any IMraContact with the same id counts as equal; a
		// null argument fails the instanceof test.
		if(o != null && o instanceof IMraContact) {
			return getId().equalsIgnoreCase(((IMraContact)o).getId());
		}
		return false;
	}

	/**
	 * Reads in exactly the order writeToParcel writes: the int id, six strings, then carts, saved
	 * searches and auto-emails. Each list is freshly created, so an unparcelled contact never has
	 * null lists.
	 */
	private MatrixContact(Parcel in) {
		mId = in.readInt();
		mFirstName = in.readString();
		mLastName = in.readString();
		mEmailAddress = in.readString();
		mPrimaryPhone = in.readString();
		mCellPhone = in.readString();
		mOfficePhone = in.readString();
		List<MraCartInfo> carts = new ArrayList<MraCartInfo>();
		List<MraCartInfo> searches = new ArrayList<MraCartInfo>();
		List<MraCartInfo> emails = new ArrayList<MraCartInfo>();
		in.readTypedList(carts, MraCartInfo.CREATOR);
		in.readTypedList(searches, MraCartInfo.CREATOR);
		in.readTypedList(emails, MraCartInfo.CREATOR);
		mCarts = carts;
		mSavedSearches = searches;
		mAutoEmails = emails;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Changing this order without changing the Parcel constructor would shift every later
		// value into the wrong field.
		out.writeInt(mId);
		out.writeString(mFirstName);
		out.writeString(mLastName);
		out.writeString(mEmailAddress);
		out.writeString(mPrimaryPhone);
		out.writeString(mCellPhone);
		out.writeString(mOfficePhone);
		out.writeTypedList(mCarts);
		out.writeTypedList(mSavedSearches);
		out.writeTypedList(mAutoEmails);
	}

	/**
	 * Android uses this creator to rebuild contacts from a Parcel through the private constructor.
	 */
	public static final Parcelable.Creator<MatrixContact> CREATOR = new Parcelable.Creator<MatrixContact>() {
																														@Override
																														public MatrixContact createFromParcel(
																																		Parcel in) {
																															return new MatrixContact(
																																			in);
																														}

																														@Override
																														public MatrixContact[] newArray(
																																		int size) {
																															return new MatrixContact[size];
																														}
																													};

}
