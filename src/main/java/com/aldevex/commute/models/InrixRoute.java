/*
 * Carries a travel time in whole minutes and an expired flag that starts false; it extends
 * BaseModel and only stores what its setters receive.
 */
package com.aldevex.commute.models;

import com.aldevex.models.BaseModel;

public class InrixRoute extends BaseModel
{
    private int travelTimeMinutes;
    private boolean expired = false;

    public void setExpired(boolean expired)
    {
        this.expired = expired;
    }

    public boolean isExpired()
    {
        return expired;
    }

    public int getTravelTimeMinutes()
    {
        return travelTimeMinutes;
    }

    public void setTravelTimeMinutes(int travelTimeMinutes)
    {
        this.travelTimeMinutes = travelTimeMinutes;
    }
}
