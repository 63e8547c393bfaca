/*
 * Holds one contact record (numeric id, names, email, several phone numbers and an optional cart
 * list) and exposes it through IMraContact. ContactParser builds instances from JSON, and
 * ParagonApi.loadCarts fills the cart list later. Instances are Android Parcelables: writeToParcel
 * and the Parcel constructor must keep the same field order. Equality is by id alone.
 */
package com.aldevex.apis.paragon.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.apis.IMraContact;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.models.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class ParagonContact extends BaseModel implements IMraContact {

    /**
     * Stored as an int but exposed as a String by getId, so 42 becomes "42".
     */
    private int     mId;
    private String  mFirstName;
    private String  mLastName;
    private String  mEmail;
    private String  mPrimaryPhone;
    private String  mPhoneHome;
    private String  mPhoneOffice;
    private String  mPhoneMobile;
    private String  mPhonePager;
    /**
     * Stays null until setCarts is called; ContactParser only sets it when the JSON has a carts
     * array.
     */
    private List<MraCartInfo> mCarts;

    public ParagonContact(int id, String firstName, String lastName) {
        mId = id;
        mFirstName = firstName;
        mLastName = lastName;
    }

    @Override
    public String getId() {
        return String.valueOf(mId);
    }

    @Override
    public String getDisplayName() {
        // Joins the names with one space, so "Ann" and "Lee" give "Ann Lee"; Java renders a null
        // name as the text null.
        return mFirstName + " " + mLastName;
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
        return mEmail;
    }

    @Override
    public String getPrimaryPhone() {
        return mPrimaryPhone;
    }

    @Override
    public String getOfficePhone() {
        return mPhoneOffice;
    }

    @Override
    public String getCellPhone() {
        return mPhoneMobile;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public void setPrimaryPhone(String primaryPhone) {
        mPrimaryPhone = primaryPhone;
    }

    public void setPhoneHome(String phoneHome) {
        mPhoneHome = phoneHome;
    }

    public void setPhoneOffice(String phoneOffice) {
        mPhoneOffice = phoneOffice;
    }

    public void setPhoneMobile(String phoneMobile) {
        mPhoneMobile = phoneMobile;
    }

    public void setPhonePager(String phonePager) {
        mPhonePager = phonePager;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    @Override
    public List<MraCartInfo> getCarts() {
        return mCarts;
    }

    public void setCarts(List<MraCartInfo> carts) {
        mCarts = carts;
    }

    /**
     * Ignores type and always returns a new empty list.
     */
    @Override
    public <T> List<T> getObjects(final IMraContact.Type type) {
        return new ArrayList<T>();
    }

    @Override
    public boolean equals(Object object) {
        // Matches any IMraContact whose id equals this one ignoring case, so a contact from
        // another implementation with id "42" equals this one when mId is 42.
        return object != null && object instanceof IMraContact && getId().equalsIgnoreCase(((IMraContact)object).getId());
    }

/* ****************************
 * Parcelable implementation
 * **************************** */

    public ParagonContact(Parcel in) {
        // Reads in exactly the order writeToParcel writes, an int id followed by eight strings;
        // changing either side alone shifts every later field.
        mId             = in.readInt();
        mFirstName      = in.readString();
        mLastName       = in.readString();
        mPrimaryPhone   = in.readString();
        mPhoneHome      = in.readString();
        mPhoneOffice    = in.readString();
        mPhoneMobile    = in.readString();
        mPhonePager     = in.readString();
        mEmail          = in.readString();
    }

    /**
     * Declared with the raw Creator type, so the overridden methods return Object and delegate to
     * the typed helpers below.
     */
    public static final Parcelable.Creator<ParagonContact> CREATOR = new Parcelable.Creator() {

        @Override
        public Object createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        public ParagonContact readFromParcel(Parcel in) {
            return new ParagonContact(in);
        }

        @Override
        public Object[] newArray(int size) {
            return createArray(size);
        }
        public ParagonContact[] createArray(int size) {
            return new ParagonContact[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // mCarts is not written, so a contact rebuilt from a parcel has null carts until setCarts
        // is called.
        out.writeInt(mId);
        out.writeString(mFirstName);
        out.writeString(mLastName);
        out.writeString(mPrimaryPhone);
        out.writeString(mPhoneHome);
        out.writeString(mPhoneOffice);
        out.writeString(mPhoneMobile);
        out.writeString(mPhonePager);
        out.writeString(mEmail);
    }

}
