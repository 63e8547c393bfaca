/*
 * Describes one saved commute destination, with its label, address, coordinates, mode, start hour,
 * duration and flags, and passes it between Android components as a Parcelable. Per-mode travel
 * minutes live in a TravelTime keyed by CommuteType, and the region polygons feed getBoundingBox.
 * equals and hashCode use only user-set fields, so entries whose uuid, minutes or polygons differ
 * still compare equal. writeToParcel and the Parcel constructor share one field order.
 */
package com.aldevex.commute.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.commute.constants.CommuteType;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.CoordinateRegionPolygon;

import java.util.List;
import java.util.UUID;

public class CommuteTime implements Parcelable
{
    /**
     * Rebuilds instances through the protected Parcel constructor; Android looks this field up by
     * the exact name CREATOR.
     */
    public static final Parcelable.Creator<CommuteTime> CREATOR = new Parcelable.Creator<CommuteTime>()
    {
        @Override
        public CommuteTime createFromParcel(Parcel in)
        {
            return new CommuteTime(in);
        }

        @Override
        public CommuteTime[] newArray(int size)
        {
            return new CommuteTime[size];
        }
    };

    private UUID uuid;
    private String label;
    private String address;
    /**
     * These defaults give a fresh entry DRIVE mode, a 30-minute duration, a start hour of 9 and
     * the enabled state before any setter runs.
     */
    private int offset = -1;
    private int durationMinutes = 30;
    private int startHour = 9;
    private double latitude;
    private double longitude;
    private boolean enabled = true;
    private boolean avoidTolls = false;
    private CommuteType mode = CommuteType.DRIVE;
    /**
     * The transient fields are skipped by Java serialization and by Gson's default settings, yet
     * writeToParcel still copies them.
     */
    private transient boolean updated = false;
    private transient TravelTime travelTimes = new TravelTime();
    private transient List<CoordinateRegionPolygon> polygons;

    public CommuteTime()
    {
    }

    protected CommuteTime(Parcel in)
    {
        // Reads fields in exactly the order writeToParcel writes them, and any mismatch shifts
        // every later value. The uuid string is parsed back, so it must not have been null when it
        // was written.
        uuid = UUID.fromString(in.readString());
        label = in.readString();
        address = in.readString();
        offset = in.readInt();
        durationMinutes = in.readInt();
        startHour = in.readInt();
        enabled = in.readByte() != 0;
        avoidTolls = in.readByte() != 0;
        updated = in.readByte() != 0;
        latitude = in.readDouble();
        longitude = in.readDouble();
        String modeName = in.readString();
        // writeToParcel never writes a null mode, but fromName still gives null for a name that no
        // constant matches.
        if(modeName != null)
        {
            mode = CommuteType.fromName(modeName);
        }
        travelTimes = in.readParcelable(TravelTime.class.getClassLoader());
        // A list written as null reads back as null, so hasPolygons stays false after the round
        // trip.
        polygons = in.createTypedArrayList(CoordinateRegionPolygon.CREATOR);
    }

    public String getUuid()
    {
        return uuid == null ? null : uuid.toString();
    }

    public void setUuid(UUID uuid)
    {
        this.uuid = uuid;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public double getLatitude()
    {
        return this.latitude;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    public double getLongitude()
    {
        return this.longitude;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    public int getOffset()
    {
        return offset;
    }

    public void setOffset(int offset)
    {
        this.offset = offset;
    }

    public int getDurationMinutes()
    {
        return durationMinutes;
    }

    public void setDurationMinutes(int durationMinutes)
    {
        this.durationMinutes = durationMinutes;
    }

    public CommuteType getMode()
    {
        return mode;
    }

    public void setMode(CommuteType mode)
    {
        this.mode = mode;
    }

    public int getStartHour()
    {
        return startHour;
    }

    public void setStartHour(int startHour)
    {
        this.startHour = startHour;
    }

    public boolean isAvoidTolls()
    {
        return this.avoidTolls;
    }

    public void setAvoidTolls(boolean avoidTolls)
    {
        this.avoidTolls = avoidTolls;
    }

    public boolean isUpdated()
    {
        return updated;
    }

    public void setUpdated(boolean updated)
    {
        this.updated = updated;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public int getTravelMinutes(CommuteType type)
    {
        // Picks the TravelTime slot for the mode. For example, after setTravelMinutes(TRANSIT, 42)
        // this returns 42 for TRANSIT and 0 for a DRIVE slot that was never set; a null type gives
        // -1.
        if(type == CommuteType.DRIVE)
        {
            return travelTimes.getDrive();
        }
        else if(type == CommuteType.TRANSIT)
        {
            return travelTimes.getTransit();
        }
        else if(type == CommuteType.WALK)
        {
            return travelTimes.getWalk();
        }
        else if(type == CommuteType.BIKE)
        {
            return travelTimes.getBike();
        }
        return -1;
    }

    public void setTravelMinutes(CommuteType type, int minutes)
    {
        // A null type matches no branch, so the call changes nothing.
        if(type == CommuteType.DRIVE)
        {
            travelTimes.setDrive(minutes);
        }
        else if(type == CommuteType.TRANSIT)
        {
            travelTimes.setTransit(minutes);
        }
        else if(type == CommuteType.WALK)
        {
            travelTimes.setWalk(minutes);
        }
        else if(type == CommuteType.BIKE)
        {
            travelTimes.setBike(minutes);
        }
    }

    public void resetTravelTimes()
    {
        // Puts all four modes back to 0, the same value an untouched TravelTime reports.
        travelTimes.clear();
    }

    public boolean hasPolygons()
    {
        return polygons != null && polygons.size() > 0;
    }

    public List<CoordinateRegionPolygon> getPolygons()
    {
        return polygons;
    }

    public void setPolygons(List<CoordinateRegionPolygon> polygons)
    {
        this.polygons = polygons;
    }

    public CoordinateRegionMinMax getBoundingBox()
    {
        // Stays null when there are no polygons, so callers must handle a null box.
        CoordinateRegionMinMax box = null;
        if(hasPolygons())
        {
            // These start values lie outside the valid latitude and longitude ranges, so the first
            // polygon always replaces each bound.
            double minLat = 181;
            double maxLat = -181;
            double minLon = 181;
            double maxLon = -181;
            // Widens the box to cover each polygon's extent; for polygons spanning latitudes 10 to
            // 20 and 15 to 30, the box runs from 10 to 30.
            for(CoordinateRegionPolygon poly : polygons)
            {
                if(minLat > poly.getMinLatitude())
                {
                    minLat = poly.getMinLatitude();
                }
                if(maxLat < poly.getMaxLatitude())
                {
                    maxLat = poly.getMaxLatitude();
                }
                if(minLon > poly.getMinLongitude())
                {
                    minLon = poly.getMinLongitude();
                }
                if(maxLon < poly.getMaxLongitude())
                {
                    maxLon = poly.getMaxLongitude();
                }
            }
            // The arguments go in the order min latitude, min longitude, max latitude, max
            // longitude.
            box = new CoordinateRegionMinMax(minLat, minLon, maxLat, maxLon);
        }
        return box;
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o)
        {
            return true;
        }
        if(o == null || getClass() != o.getClass())
        {
            return false;
        }

        CommuteTime that = (CommuteTime)o;

        // uuid, offset, updated, travel times and polygons are not compared, which matches the
        // fields hashCode uses.
        if(enabled != that.enabled)
        {
            return false;
        }
        if(startHour != that.startHour)
        {
            return false;
        }
        if(durationMinutes != that.durationMinutes)
        {
            return false;
        }
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, unlike ==.
        if(Double.compare(that.latitude, latitude) != 0)
        {
            return false;
        }
        if(Double.compare(that.longitude, longitude) != 0)
        {
            return false;
        }
        if(avoidTolls != that.avoidTolls)
        {
            return false;
        }
        if(address != null ? !address.equals(that.address) : that.address != null)
        {
            return false;
        }
        if(mode != that.mode)
        {
            return false;
        }
        return label != null ? label.equals(that.label) : that.label == null;

    }

    @Override
    public int hashCode()
    {
        int result;
        long temp;
        result = label != null ? label.hashCode() : 0;
        result = 31 * result + (address != null ? address.hashCode() : 0);
        // Folds the 64 bits of each double into an int by XORing the high half onto the low half.
        temp = Double.doubleToLongBits(latitude);
        result = 31 * result + (int)(temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int)(temp ^ (temp >>> 32));
        result = 31 * result + durationMinutes;
        result = 31 * result + (mode != null ? mode.hashCode() : 0);
        result = 31 * result + startHour;
        result = 31 * result + (avoidTolls ? 1 : 0);
        result = 31 * result + (enabled ? 1 : 0);
        return result;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // uuid must be set before parceling, because toString is called on it directly.
        dest.writeString(uuid.toString());
        dest.writeString(label);
        dest.writeString(address);
        dest.writeInt(offset);
        dest.writeInt(durationMinutes);
        dest.writeInt(startHour);
        dest.writeByte((byte)(enabled ? 1 : 0));
        dest.writeByte((byte)(avoidTolls ? 1 : 0));
        dest.writeByte((byte)(updated ? 1 : 0));
        dest.writeDouble(this.latitude);
        dest.writeDouble(longitude);
        // A null mode is written as DRIVE, so the reader never sees a null name.
        dest.writeString(mode == null ? CommuteType.DRIVE.name() : mode.name());
        dest.writeParcelable(travelTimes, flags);
        dest.writeTypedList(polygons);
    }
}
