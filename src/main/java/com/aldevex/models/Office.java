/*
 * A mutable record of an office's id, agent id, name, contact details, street address and logo,
 * filled through setters and passed between Android components as a Parcel. The Parcel constructor
 * and writeToParcel must handle the ten fields in the same order, or a restored Office gets its
 * fields swapped.
 */
package com.aldevex.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The office (broker) an MLS is branded with when MLS switching shows office data.
 * The locality is the city.
 */
public class Office extends BaseModel implements Parcelable {
    private String officeId;
    private String agentId;
    private String name;
    private String phone;
    private String email;
    private String street;
    private String city;
    private String state;
    private String postalCode;
    private String logo;

    /**
     * Leaves every field null until the setters fill them.
     */
    public Office() {
    }

    /**
     * Order: officeId, agentId, name, phone, email, street, city, state, postalCode, logo,
     * matching writeToParcel field for field. Null strings pass through a Parcel as null.
     */
    protected Office(Parcel in) {
        officeId = in.readString();
        agentId = in.readString();
        name = in.readString();
        phone = in.readString();
        email = in.readString();
        street = in.readString();
        city = in.readString();
        state = in.readString();
        postalCode = in.readString();
        logo = in.readString();
    }

    public String getOfficeId() {
        return officeId;
    }

    public void setOfficeId(String officeId) {
        this.officeId = officeId;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    /**
     * The same value as getCity; no separate locality field exists.
     */
    public String getLocality() {
        return city;
    }

    @Override
    public int describeContents() {
        // Only strings are written, with no file descriptors, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(officeId);
        dest.writeString(agentId);
        dest.writeString(name);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(street);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(postalCode);
        dest.writeString(logo);
    }

    /**
     * Lets Android rebuild Office objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Office> CREATOR = new Parcelable.Creator<Office>() {
        @Override
        public Office createFromParcel(Parcel in) {
            return new Office(in);
        }

        @Override
        public Office[] newArray(int size) {
            return new Office[size];
        }
    };
}
