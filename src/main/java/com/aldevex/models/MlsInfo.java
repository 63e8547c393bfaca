/*
 * Holds an MLS's numeric id, name and description, set at construction, and writes them to a
 * Parcel and reads them back.
 */
package com.aldevex.models;

import android.os.Parcel;

/**
 * One MLS as the MLS list gives it: id, name and description (the reciprocity icon URL, which
 * getCode also returns). MLS extends it and writes these fields first in its Parcel.
 */
public class MlsInfo extends BaseModel {
    protected int mlsId;
    protected String name;
    protected String description;

    public MlsInfo(int mlsId, String name, String description) {
        this.mlsId = mlsId;
        this.name = name;
        this.description = description;
    }

    protected MlsInfo(Parcel in) {
        // Arguments are evaluated left to right, so the reads follow the int, string, string order
        // that writeToParcel uses. A subclass must read its own fields only after this constructor
        // runs.
        this(in.readInt(), in.readString(), in.readString());
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mlsId);
        dest.writeString(name);
        dest.writeString(description);
    }

    public int getMlsId() {
        return mlsId;
    }

    /**
     * Returns the same value as getMlsId.
     */
    public int getId() {
        return mlsId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return description;
    }
}
