/*
 * Holds the server's reply to a profile edit, mapped from JSON keys through Gson's SerializedName
 * annotations. The reply carries a status, a success or error message, and the profile and photo
 * values. wasSuccessful decides the outcome, and the two dialog helpers build on it.
 * shouldUpdateLocalValues reports whether all five text profile fields arrived.
 */
package com.aldevex.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class EditProfileData extends BaseModel {

    /**
     * Compared ignoring case, so a status of "SUCCESS" or "Success" also counts.
     */
    public static final String STATUS_SUCCESS = "success";

    @SerializedName("status")
    private String status;

    @SerializedName("success")
    private String successMessage;

    @SerializedName("error")
    private String errorMessage;

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("last_name")
    private String lastName;

    @SerializedName("office_name")
    private String officeName;

    @SerializedName("phone_number")
    private String phoneNumber;

    @SerializedName("email_address")
    private String emailAddress;

    @SerializedName("photo_url")
    private String photoUrl;

    /**
     * Width and height stay as the raw JSON strings; nothing here parses them.
     */
    @SerializedName("photo_width")
    private String photoWidth;

    @SerializedName("photo_height")
    private String photoHeight;

    public boolean wasSuccessful() {
        // Calling equalsIgnoreCase on the constant makes a null status give false instead of
        // throwing.
        return STATUS_SUCCESS.equalsIgnoreCase(status);
    }

    public String getStatus() {
        return status;
    }

    public String getSuccessMessage() {
        return successMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getOfficeName() {
        return officeName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getPhotoWidth() {
        return photoWidth;
    }

    public String getPhotoHeight() {
        return photoHeight;
    }

    public boolean shouldUpdateLocalValues() {
        // All five must be non-null, but empty strings still pass; the photo fields are not
        // checked.
        return firstName != null
                && lastName != null
                && officeName != null
                && phoneNumber != null
                && emailAddress != null;
    }

    public boolean showSuccessDialog() {
        // TextUtils.isEmpty treats null and "" alike, so a success status with no message shows no
        // dialog.
        return wasSuccessful() && !TextUtils.isEmpty(successMessage);
    }

    public boolean showErrorDialog() {
        // This needs the opposite value of wasSuccessful from showSuccessDialog, so the two are
        // never true together; a null status counts as failure here.
        return !wasSuccessful() && !TextUtils.isEmpty(errorMessage);
    }
}
