/*
 * Holds one integer minute count for each of drive, transit, walk and bike, and is carried inside
 * CommuteTime's Parcel. Every count starts at 0 and clear puts it back there, so 0 also stands for
 * a mode with no result. The Parcel constructor reads the four ints in the same order
 * writeToParcel writes them.
 */
package com.aldevex.commute.models;

import android.os.Parcel;
import android.os.Parcelable;

public class TravelTime implements Parcelable
{
    /**
     * Declared with the raw Creator type; CommuteTime's readParcelable call finds it through this
     * field name.
     */
    public static final Parcelable.Creator CREATOR = new Creator<TravelTime>()
    {
        @Override
        public TravelTime createFromParcel(Parcel source)
        {
            return new TravelTime(source);
        }

        @Override
        public TravelTime[] newArray(int size)
        {
            return new TravelTime[size];
        }
    };
    /**
     * These fields are package-private, so other classes in this package can also read and write
     * the counts directly.
     */
    int drive = 0;
    int transit = 0;
    int walk = 0;
    int bike = 0;

    public TravelTime()
    {
    }

    protected TravelTime(Parcel in)
    {
        this.drive = in.readInt();
        this.transit = in.readInt();
        this.walk = in.readInt();
        this.bike = in.readInt();
    }

    public void setDrive(int mins)
    {
        this.drive = mins;
    }

    public int getDrive()
    {
        return this.drive;
    }

    public void setTransit(int mins)
    {
        this.transit = mins;
    }

    public int getTransit()
    {
        return this.transit;
    }

    public void setWalk(int mins)
    {
        this.walk = mins;
    }

    public int getWalk()
    {
        return this.walk;
    }

    public void setBike(int mins)
    {
        this.bike = mins;
    }

    public int getBike()
    {
        return this.bike;
    }

    public void clear()
    {
        this.drive = 0;
        this.transit = 0;
        this.walk = 0;
        this.bike = 0;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(this.drive);
        dest.writeInt(this.transit);
        dest.writeInt(this.walk);
        dest.writeInt(this.bike);
    }
}
