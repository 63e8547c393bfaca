/*
 * Holds one drive-time polygon for an origin string and an integer duration, together with an
 * expired flag that starts false and changes only through setExpired. It adds these fields to
 * BaseModel with no further logic.
 */
package com.aldevex.commute.models;

import com.aldevex.models.BaseModel;
import com.aldevex.search.CoordinateRegionPolygon;

public class InrixPolygon extends BaseModel
{
    private boolean expired = false;
    private String origin;
    private int duration;
    /**
     * A single CoordinateRegionPolygon, null until set.
     */
    private CoordinateRegionPolygon driveTimePolygons;

    public String getOrigin()
    {
        return origin;
    }

    public void setOrigin(String origin)
    {
        this.origin = origin;
    }

    public void setExpired(boolean expired)
    {
        this.expired = expired;
    }

    public boolean isExpired()
    {
        return expired;
    }

    public int getDuration()
    {
        return duration;
    }

    public void setDuration(int duration)
    {
        this.duration = duration;
    }

    public CoordinateRegionPolygon getDriveTimePolygons()
    {
        return driveTimePolygons;
    }

    public void setDriveTimePolygons(CoordinateRegionPolygon driveTimePolygons)
    {
        this.driveTimePolygons = driveTimePolygons;
    }
}
