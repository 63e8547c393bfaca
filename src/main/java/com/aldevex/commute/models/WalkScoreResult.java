/*
 * Models a travel-time response: a status, the request origin and mode, precision, time and
 * minutes values, and a geometry type with its list of polygons. The enum constants carry Gson
 * SerializedName values for JSON decoding. The String overloads of setStatus, setMode and setType
 * convert text by hand, and each treats unknown input differently. isResponseOkay reports whether
 * the status is OK.
 */
package com.aldevex.commute.models;

import com.google.gson.annotations.SerializedName;
import com.aldevex.commute.constants.CommuteType;
import com.aldevex.models.BaseModel;
import com.aldevex.search.CoordinateRegionPolygon;

import java.util.List;

public class WalkScoreResult extends BaseModel
{
    public enum WalkScoreStatus
    {
        @SerializedName("OK") OK,
        @SerializedName("MISSING_REQUIRED_PARAMETER") MISSING_REQUIRED_PARAMETER,
        @SerializedName("INVALID_PARAMETER_VALUE") INVALID_PARAMETER_VALUE,
        @SerializedName("INTERNAL_ERROR") INTERNAL_ERROR
    }

    public enum WalkScoreGeometryType
    {
        @SerializedName("Polygon") POLYGON,
        @SerializedName("MultiPolygon") MULTI_POLYGON;

        /**
         * Exact, case-sensitive match on constant names such as MULTI_POLYGON; any other text,
         * including null, returns null.
         */
        public static WalkScoreGeometryType fromName(String name)
        {
            for(WalkScoreGeometryType type : values())
            {
                if(type.name().equals(name))
                {
                    return type;
                }
            }
            return null;
        }
    }

    private WalkScoreStatus status;
    private String origin;
    private CommuteType mode;
    private int precision;
    /**
     * time and minutes are separate fields, and getTravelTime and setTravelTime use minutes, not
     * time.
     */
    private int time;
    private int minutes;
    private WalkScoreGeometryType type;
    private List<CoordinateRegionPolygon> coordinates;

    public boolean isResponseOkay()
    {
        // ensure status is set; also, verify method response result for status of "ok"
        return status != null && status == WalkScoreStatus.OK;
    }

    public WalkScoreStatus getStatus()
    {
        return status;
    }

    public void setStatus(WalkScoreStatus status)
    {
        this.status = status;
    }

    public void setStatus(String status)
    {
        // valueOf needs the exact constant name: it throws IllegalArgumentException for unknown
        // text and NullPointerException for null, unlike the other String setters.
        this.status = WalkScoreStatus.valueOf(status);
    }

    public String getOrigin()
    {
        return origin;
    }

    public void setOrigin(String origin)
    {
        this.origin = origin;
    }

    public CommuteType getMode()
    {
        return mode;
    }

    public void setMode(CommuteType mode)
    {
        this.mode = mode;
    }

    public void setMode(String mode)
    {
        // Case-insensitive through CommuteType.fromName, so "walk" gives WALK; unknown text sets
        // mode to null instead of throwing.
        this.mode = CommuteType.fromName(mode);
    }

    public int getPrecision()
    {
        return precision;
    }

    public void setPrecision(int precision)
    {
        this.precision = precision;
    }

    public int getTime()
    {
        return time;
    }

    public void setTime(int time)
    {
        this.time = time;
    }

    public int getTravelTime()
    {
        return minutes;
    }

    public void setTravelTime(int minutes)
    {
        this.minutes = minutes;
    }

    public WalkScoreGeometryType getType()
    {
        return type;
    }

    public void setType(WalkScoreGeometryType type)
    {
        this.type = type;
    }

    public void setType(String type)
    {
        this.type = WalkScoreGeometryType.fromName(type);
    }

    public List<CoordinateRegionPolygon> getCoordinates()
    {
        return coordinates;
    }

    public void setCoordinates(List<CoordinateRegionPolygon> coordinates)
    {
        this.coordinates = coordinates;
    }

    @Override
    public String toString()
    {
        // Lists origin, type, mode, precision and time only, and leaves out status, minutes and
        // the polygons.
        final StringBuilder sb = new StringBuilder("WalkScoreResponse{");
        sb.append("origin='").append(origin).append('\'');
        sb.append(", type=").append(type);
        sb.append(", mode=").append(mode);
        sb.append(", precision=").append(precision);
        sb.append(", time=").append(time);
        sb.append('}');
        return sb.toString();
    }
}
