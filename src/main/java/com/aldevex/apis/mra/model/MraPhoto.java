/*
 * Immutable photo record of five strings that can cross Android Parcel boundaries. writeToParcel
 * writes the fields in a fixed order, and the package-private Parcel constructor, reached through
 * CREATOR, reads them back in that same order.
 */
package com.aldevex.apis.mra.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.models.BaseModel;

public class MraPhoto extends BaseModel implements Parcelable {
	private String mId;
	private String mUrl;
	private String mThumbnailUrl;
	private String mTitle;
	private String mDescription;
	
	//
	//		PARCELABLE MEMBERS
	//
	
	public static final Parcelable.Creator<MraPhoto> CREATOR = new Creator<MraPhoto>() {
		public MraPhoto createPhoto(Parcel source) {
			return new MraPhoto(source);
		}
		public MraPhoto[] createPhotoArray(int size) {
			return new MraPhoto[size];
		}

		public MraPhoto createFromParcel(Parcel source) {
			return createPhoto(source);
		}

		public MraPhoto[] newArray(int size) {
			return createPhotoArray(size);
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeString(mUrl);
		dest.writeString(mThumbnailUrl);
		dest.writeString(mTitle);
		dest.writeString(mDescription);
	}
	
	//
	//			CONSTRUCTORS
	//
	
	public MraPhoto(String id, String url, String thumbnailUrl, String title, String description){
		super();
		this.mId = id;
		this.mUrl = url;
		this.mThumbnailUrl = thumbnailUrl;
		this.mTitle = title;
		this.mDescription = description;
	}
	
	/**
	 * Reads in the order writeToParcel wrote; swapping any two reads on either side would shift
	 * values into the wrong fields.
	 */
	MraPhoto(Parcel p){
		super();
		this.mId = p.readString();
		this.mUrl = p.readString();
		this.mThumbnailUrl = p.readString();
		this.mTitle = p.readString();
		this.mDescription = p.readString();
	}

	////// PUBLIC GETTERS \\\\\\
	public String getId() {
		return mId;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getThumbnailUrl() {
		return mThumbnailUrl;
	}
	
	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}
}
