/*
 * Holds the outcome of one image update: the caller sets identifiers, sequence, a success flag and
 * a listing string. Error messages are collected one at a time with addErrorMessage and read back
 * either as the list or joined into one string by getErrorMessage.
 */
package com.aldevex.apis.mra.model;

import com.aldevex.models.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class ImageUpdate extends BaseModel {
	private String mTransactionId;
	private int mSequence;
	private boolean mSuccess;
	private String mListing;
	/**
	 * Starts empty so addErrorMessage needs no null check; getErrorMessages hands out this same
	 * list, not a copy made here.
	 */
	private List<String> mErrorMessages = new ArrayList<String>();
	
	// Constructor
	public ImageUpdate(){
		super();
	}
	
	///////////// Public functions \\\\\\\\\\\\\\\\

	public String getTransactionId() {
		return mTransactionId;
	}
	public void setTransactionId(String transactionId) {
		this.mTransactionId = transactionId;
	}
	public int getSequence() {
		return mSequence;
	}
	public void setSequence(int sequence) {
		this.mSequence = sequence;
	}
	public boolean isSuccess() {
		return mSuccess;
	}
	public void setSuccess(boolean success) {
		this.mSuccess = success;
	}
	
	public String getListing() {
		return mListing;
	}

	public void setListing(String listing) {
		this.mListing = listing;
	}
	
	public void addErrorMessage(String errorMessage) {
		mErrorMessages.add(errorMessage);
	}
	
	public List<String> getErrorMessages() {
		return mErrorMessages;
	}
	
	/**
	 * Joins messages with a blank line between them, so ["A","B"] gives "A\n\nB"; with no messages
	 * the result is "".
	 */
	public String getErrorMessage() {
		StringBuilder errorMessage = new StringBuilder();
		for (int i = 0; i < mErrorMessages.size(); i++) {
			if (i > 0)
				errorMessage.append("\n\n");
			errorMessage.append(mErrorMessages.get(i));
		}
		return errorMessage.toString();
	}
}
