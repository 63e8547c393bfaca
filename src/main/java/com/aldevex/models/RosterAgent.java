/*
 * Represents one roster agent, filled from JSON through Gson field names and able to travel as a
 * Parcel. Email and phone have no fields of their own. getEmail, getPhoneNumber and
 * getPrimaryPhone search the extras for the first entry whose action type matches, and return ""
 * if there is none. addOfficeNameToExtras and addLocationToExtras turn the office name and the
 * location into extras with a null action, so those resolve to Action.UNKNOWN. writeToParcel and
 * the Parcel constructor must keep the same field order.
 */
package com.aldevex.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RosterAgent extends Agent {

	public static final String LABEL_OFFICE = "Office";
	public static final String LABEL_LOCATION = "Location";

	/**
	 * Read from the JSON key "id"; getHsAgentId returns the same value with an empty fallback.
	 */
	@SerializedName("id")
	private String mAgentId;

	@SerializedName("mls_id")
	private String mMlsId;

	@SerializedName("first_name")
	private String mFirstName;

	@SerializedName("last_name")
	private String mLastName;

	@SerializedName("name")
	private String mName;

	@SerializedName("location")
	private String mLocation;

	@SerializedName("office_name")
	private String mOfficeName;

	@SerializedName("license_number")
	private String mLicenseNumber;

	@SerializedName("photo_url")
	private String mImageUrl;

	@SerializedName("agent_listings")
	private String mAgentListingId;

	@SerializedName("chat_recipient_id")
	private String mChatRecipientId;

	@SerializedName("app_dist")
	private boolean mIsBrandingAllowed;

	@SerializedName("extra")
	private List<RosterAgentExtra> mExtras;

	public void addOfficeNameToExtras() {
		if(!TextUtils.isEmpty(mOfficeName)) {
			// mExtras must be non-null here, and each call appends another entry, so calling twice
			// gives duplicates.
			mExtras.add(new RosterAgentExtra(LABEL_OFFICE, mOfficeName, null));
		}
	}

	public void addLocationToExtras() {
		if(!TextUtils.isEmpty(mLocation)) {
			mExtras.add(new RosterAgentExtra(LABEL_LOCATION, mLocation, null));
		}
	}

	/**
	 * Get the agent ID.
	 * 
	 * @return agent ID as a string, or null if it doesn't exist.
	 */
	@Override
	public String getAgentId() {
		return mAgentId;
	}

	/**
	 * Get the agent ID.
	 * 
	 * @return agent ID as a string. Returns an empty string if it doesn't exist.
	 */
	public String getHsAgentId() {
		return mAgentId != null ? mAgentId : "";
	}

	/**
	 * Get the MLS agent ID.
	 * 
	 * @return MLS agent ID as a string. Returns an empty string if it doesn't exist.
	 */
	public String getMlsAgentId() {
		return mMlsId != null ? mMlsId : "";
	}

	public List<RosterAgentExtra> getExtras() {
		return mExtras;
	}

	@Override
	public String getFirstName() {
		return mFirstName;
	}

	@Override
	public String getPhotoUrl() {
		// A null URL becomes "".
		return mImageUrl == null ? "" : mImageUrl;
	}

	public String getInitials() {
		// Takes the first character of each non-empty name; for example, "Ann" and "Lee" give
		// "AL", a missing last name gives "A", and both missing give "".
		return String.format("%s%s", !TextUtils.isEmpty(mFirstName) ? mFirstName.substring(0, 1) : "", 
				!TextUtils.isEmpty(mLastName) ? mLastName.substring(0, 1) : "");
	}

	@Override
	public String getLastName() {
		return mLastName;
	}

	public String getLocation() {
		return mLocation;
	}

	@Override
	public String getLicenseNumber() {
		return mLicenseNumber;
	}

	@Override
	public String getOfficeName() {
		return mOfficeName;
	}
	
	@Override
	public String getEmail() {
		// Only the first extra whose action starts with the mailto scheme is used.
		return getExtraByType(RosterAgentExtra.Action.EMAIL);
	}
	
	@Override
	public String getPhoneNumber() {
		return getExtraByType(RosterAgentExtra.Action.PHONE);
	}
	
	@Override
	public String getPrimaryPhone() {
		// This is the same lookup as getPhoneNumber, so the two always agree.
		return getExtraByType(RosterAgentExtra.Action.PHONE);
	}
	
	@Override
	public String getName() {
		return mName;
	}

	public String getAgentListingsId() {
		return mAgentListingId;
	}
	
	public boolean isMyListingsEnabled() {
		// My listings counts as enabled when the agent_listings value is non-empty.
		return !TextUtils.isEmpty(mAgentListingId);
	}
	
	public boolean isBrandingAllowed() {
		return mIsBrandingAllowed;
	}
	
	public String getChatRecipientId() {
		return mChatRecipientId;
	}

	@Override
	public boolean isAgentEnabled() {
		// Returns true whatever the agent's data.
		return true;
	}
	
	private String getExtraByType(RosterAgentExtra.Action action) {
		// A null extras list is tolerated here and yields "".
		if(mExtras != null) {
			for (RosterAgentExtra extra : mExtras) {
				if (extra.getActionType() == action) {
					// Returns the extra's display value, not its action string.
					return extra.getValue();
				}
			}
		}
		
		return "";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mAgentId);
		dest.writeString(mMlsId);
		dest.writeString(mFirstName);
		dest.writeString(mLastName);
		dest.writeString(mName);
		dest.writeString(mLocation);
		dest.writeString(mOfficeName);
		dest.writeString(mLicenseNumber);
		dest.writeString(mImageUrl);
		dest.writeString(mAgentListingId);
		dest.writeString(mChatRecipientId);
		// Written as byte 1 or 0; the reader takes any non-zero byte as true.
		dest.writeByte((byte) (mIsBrandingAllowed ? 1 : 0));
		// writeTypedList writes -1 for a null list, and createTypedArrayList turns that back into
		// null, so a null extras list survives the round trip as null.
		dest.writeTypedList(mExtras);
	}

	public static final Parcelable.Creator<RosterAgent> CREATOR = new Parcelable.Creator<RosterAgent>() {
		public RosterAgent readRosterAgent(Parcel parcel) {
			return new RosterAgent(parcel);
		}

		public RosterAgent[] newRosterAgentArray(int size) {
			return new RosterAgent[size];
		}

		@Override
		public RosterAgent createFromParcel(Parcel in) {
			return readRosterAgent(in);
		}

		@Override
		public RosterAgent[] newArray(int size) {
			return newRosterAgentArray(size);
		}
	};

	/**
	 * Reads the values in exactly the order writeToParcel wrote them.
	 */
	protected RosterAgent(Parcel in) {
		mAgentId = in.readString();
		mMlsId = in.readString();
		mFirstName = in.readString();
		mLastName = in.readString();
		mName = in.readString();
		mLocation = in.readString();
		mOfficeName = in.readString();
		mLicenseNumber = in.readString();
		mImageUrl = in.readString();
		mAgentListingId = in.readString();
		mChatRecipientId = in.readString();
		mIsBrandingAllowed = in.readByte() != 0;
		mExtras = in.createTypedArrayList(RosterAgentExtra.CREATOR);
	}
}
