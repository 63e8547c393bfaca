/*
 * Bundles what a photo editing screen needs: the photo list, the title and description field
 * definitions, action strings whose presence enables add, edit, delete and rearrange, and an
 * optional confirmation dialog with two buttons. The photo list and fields come from the
 * constructor, while actions and dialog text come from setters. The whole object crosses Parcel
 * boundaries by writing photos, fields, actions, dialog text and button pairs in one fixed order,
 * which the Parcel constructor reads back the same way.
 */
package com.aldevex.apis.mra.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import com.aldevex.models.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class PhotoOptions extends BaseModel implements Parcelable {
	List<MraPhoto> photoList;
	PhotoField titleField;
	PhotoField descField;
	
	String addAction;
	String editAction;
	String deleteAction;
	String rearrangeAction;
	
	String dialogTitle;
	String dialogMessage;
	/**
	 * Each button pair holds the value first and the title second, as stored by setDialogButton1
	 * and setDialogButton2.
	 */
	Pair<String, String> dialogButton1;
	Pair<String, String> dialogButton2;
	
	
	public PhotoOptions(List<MraPhoto> photoList, PhotoField titleField, PhotoField descField) {
		this.photoList = photoList;
		this.titleField = titleField;
		this.descField = descField;
	}
	
	//
	//		PARCELABLE METHODS
	//
	
	public static final Parcelable.Creator<PhotoOptions> CREATOR = new Creator<PhotoOptions>() {
		public PhotoOptions createOptions(Parcel source) {
			return new PhotoOptions(source);
		}
		public PhotoOptions[] createOptionsArray(int size) {
			return new PhotoOptions[size];
		}

		public PhotoOptions createFromParcel(Parcel source) {
			return createOptions(source);
		}

		public PhotoOptions[] newArray(int size) {
			return createOptionsArray(size);
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The photo count is written first so the Parcel constructor knows how many photos follow.
		dest.writeInt(photoList.size());
		for (MraPhoto photo : photoList)
			dest.writeParcelable(photo, flags);
		dest.writeParcelable(titleField, flags);
		dest.writeParcelable(descField, flags);
		dest.writeString(addAction);
		dest.writeString(editAction);
		dest.writeString(deleteAction);
		dest.writeString(rearrangeAction);
		dest.writeString(dialogTitle);
		dest.writeString(dialogMessage);
		// Each button is flattened to two strings, value then title; an unset button writes two
		// nulls so the reader stays aligned.
		dest.writeString(dialogButton1 != null ? dialogButton1.first : null);
		dest.writeString(dialogButton1 != null ? dialogButton1.second : null);
		dest.writeString(dialogButton2 != null ? dialogButton2.first : null);
		dest.writeString(dialogButton2 != null ? dialogButton2.second : null);
	}
	
	PhotoOptions(Parcel p){
		photoList = new ArrayList<MraPhoto>();
		int photoCount = p.readInt();
		MraPhoto photo;
		for(int i = 0; i < photoCount; i++){
			// Uses MraPhoto's class loader so its CREATOR can be found; photos that come back null
			// are skipped, so the list can end up shorter than photoCount.
			photo = (MraPhoto) p.readParcelable(MraPhoto.class.getClassLoader());
			if (photo != null)
				photoList.add(photo);
		}
		// A field written as null comes back as null here, so getTitleField and getDescField may
		// return null.
		titleField = (PhotoField) p.readParcelable(PhotoField.class.getClassLoader());
		descField = (PhotoField) p.readParcelable(PhotoField.class.getClassLoader());
		addAction = p.readString();
		editAction = p.readString();
		deleteAction = p.readString();
		rearrangeAction = p.readString();
		dialogTitle = p.readString();
		dialogMessage = p.readString();
		String key = p.readString();
		String value = p.readString();
		// A button is rebuilt only when its value string is non-empty; otherwise it stays null,
		// and both strings are still read so the next reads stay in position.
		if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(key))
			dialogButton1 = Pair.create(key, value);
		key = p.readString();
		value = p.readString();
		if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(key))
			dialogButton2 = Pair.create(key, value);
	}
	
	//// PUBLIC GETTERS \\\\\
	

	public List<MraPhoto> getPhotoList() {
		return photoList;
	}

	public PhotoField getTitleField() {
		return titleField;
	}
	
	/**
	 * Returns false when no title field was supplied, so callers need not check for null first.
	 */
	public boolean isTitleRequired(){
		return titleField != null && titleField.isRequired();
	}

	public PhotoField getDescField() {
		return descField;
	}
	
	public boolean isDescriptionRequired(){
		return descField != null && descField.isRequired();
	}
	
	//// ADD FUNCTIONALITY \\\\
	public String getAddAction() {
		return addAction;
	}

	public void setAddAction(String addAction) {
		this.addAction = addAction;
	}
	
	/**
	 * Any non-null, non-empty add action enables adding, while null or "" disables it; the edit,
	 * delete and rearrange checks below follow the same rule.
	 */
	public boolean canAdd(){
		return!TextUtils.isEmpty(getAddAction());
	}
	
	////// EDIT FUNCTIONALITY \\\\\
	
	public String getEditAction() {
		return editAction;
	}

	public void setEditAction(String editAction) {
		this.editAction = editAction;
	}
	
	public boolean canEdit(){
		return!TextUtils.isEmpty(getEditAction());
	}
	
	/////// DELETE FUNCTIONALITY \\\\\\\
	public String getDeleteAction() {
		return deleteAction;
	}

	public void setDeleteAction(String deleteAction) {
		this.deleteAction = deleteAction;
	}
	
	public boolean canDelete(){
		return!TextUtils.isEmpty(getDeleteAction());
	}
	
	////// REARRANGE FUNCTIONALITY \\\\\\\
	public String getRearrangeAction() {
		return rearrangeAction;
	}

	public void setRearrangeAction(String rearrangeAction) {
		this.rearrangeAction = rearrangeAction;
	}
	
	public boolean canRearrange(){
		return!TextUtils.isEmpty(getRearrangeAction());
	}
		
	//// CONFIRMATION DIALOG \\\\\\\\\
	
	public boolean isConfirmationDialogRequired() {
		// Both title and message must be non-empty, so a title without a message shows no dialog.
		return !TextUtils.isEmpty(dialogTitle) && !TextUtils.isEmpty(dialogMessage);
	}
	
	public String getDialogTitle() {
		return dialogTitle;
	}

	public void setDialogTitle(String dialogTitle) {
		this.dialogTitle = dialogTitle;
	}

	public String getDialogMessage() {
		return dialogMessage;
	}

	public void setDialogMessage(String dialogMessage) {
		this.dialogMessage = dialogMessage;
	}

	/**
	 * dialogButton1 must be set first, by setDialogButton1 or by a non-empty value read from a
	 * Parcel, before this or getDialogButtonValue1 is called; the title is the pair's second
	 * element.
	 */
	public String getDialogButtonTitle1() {
		return dialogButton1.second;
	}
	
	public String getDialogButtonValue1() {
		return dialogButton1.first;
	}

	public void setDialogButton1(String value, String title) {
		this.dialogButton1 = Pair.create(value, title);
	}

	public String getDialogButtonTitle2() {
		return dialogButton2.second;
	}
	
	public String getDialogButtonValue2() {
		return dialogButton2.first;
	}

	public void setDialogButton2(String value, String title) {
		this.dialogButton2 = Pair.create(value, title);
	}
}
