/*
 * Maps a contact verification result from JSON: a first name, a last name and a raw status string,
 * and can also travel through a Parcel. getStatus turns the raw string into a VerificationStatus.
 * writeToParcel and the protected Parcel constructor use the same three-string order.
 */
package com.aldevex.chat.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.aldevex.models.BaseModel;

public class ContactVerification extends BaseModel
        implements Parcelable
{
    public enum VerificationStatus {
        OK("ok"),
        VERIFY("verify"),
        REJECT("reject");

        /**
         * getStatus compares this with the JSON "status" value, and the comparison is
         * case-sensitive.
         */
        String name;

        VerificationStatus(String name) {
            this.name = name;
        }
    }

    // Model fields

    @SerializedName("first_name")
    private String mFirstName;

    @SerializedName("last_name")
    private String mLastName;

    @SerializedName("status")
    private String mStatus;

    // Constructors

    public ContactVerification() {
    }

    // Public interface

    public String getFullName() {
        // trim drops the joining space when one part is empty, so "Ann" and "" give "Ann".
        return String.format("%s %s", mFirstName, mLastName).trim();
    }

    public VerificationStatus getStatus() {
        // Starting at OK means a status that matches no constant, or is absent, reads as OK. So
        // "reject" gives REJECT, but "Reject" gives OK.
        VerificationStatus retVal = VerificationStatus.OK;

        for(VerificationStatus status : VerificationStatus.values()) {
            if(status.name.equals(mStatus)) {
                retVal = status;
                break;
            }
        }

        return retVal;
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mFirstName);
        dest.writeString(mLastName);
        dest.writeString(mStatus);
    }

    public static final Parcelable.Creator<ContactVerification> CREATOR = new Parcelable.Creator() {

        @Override
        public ContactVerification createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        @Override
        public ContactVerification[] newArray(int size) {
            return newArrayOf(size);
        }

        public ContactVerification readFromParcel(Parcel in) {
            return new ContactVerification(in);
        }

        public ContactVerification[] newArrayOf(int size) {
            return new ContactVerification[size];
        }
    };

    /**
     * Reads the three strings in the order writeToParcel writes them. Changing only one side
     * shifts the values.
     */
    protected ContactVerification(Parcel in) {
        mFirstName = in.readString();
        mLastName = in.readString();
        mStatus = in.readString();
    }
}
