/*
 * Ad entry built from an id, link, image URL and priority, with a request URL attached afterwards
 * through its setter; isValid reports whether there is an image to show.
 */
package com.aldevex.apis.mra.model;

import android.text.TextUtils;

import com.aldevex.models.BaseModel;

public class PartnerAd extends BaseModel {
	private String mId;
	private String mImageUrl;
	private String mLink;
	private String mRequestUrl;
	private int mPri;
	
	public PartnerAd(String id, String link, String imageUrl, int pri) {
		this.mId = id;
		this.mLink = link;
		this.mImageUrl = imageUrl;
		this.mPri = pri;
	}
	
	///\\\ PUBLIC FUNCTIONS \\\///

	public String getId() {
		return mId;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public String getLink() {
		return mLink;
	}

	public String getRequestUrl() {
		return mRequestUrl;
	}

	public void setRequestUrl(String requestUrl) {
		this.mRequestUrl = requestUrl;
	}

	public boolean isValid() {
		// True only for a non-null, non-empty image URL, so "" fails.
		return mImageUrl != null && !TextUtils.isEmpty(mImageUrl);
	}
}
