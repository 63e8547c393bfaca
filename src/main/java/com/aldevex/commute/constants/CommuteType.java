/*
 * Lists the four commute modes and maps each one three ways: to a lowercase JSON name through
 * Gson, to a capitalized display label through toString, and back from text through fromName. Two
 * static checks say which modes each travel-time source handles.
 */
package com.aldevex.commute.constants;

import com.google.gson.annotations.SerializedName;

public enum CommuteType
{
    @SerializedName("drive") DRIVE,
    @SerializedName("transit") TRANSIT,
    @SerializedName("bike") BIKE,
    @SerializedName("walk") WALK;

    public static boolean isInrixType(CommuteType type)
    {
        return type != null && type == CommuteType.DRIVE;
    }

    public static boolean isWalkScoreType(CommuteType type)
    {
        // Returns true for any of the four constants and false only for null.
        return (type != null && type == CommuteType.DRIVE) || type == CommuteType.TRANSIT || type == CommuteType.BIKE || type == CommuteType.WALK;
    }

    public static CommuteType fromName(String name)
    {
        for(CommuteType type : values())
        {
            // Matches the constant name ignoring case, so "drive" and "DRIVE" both give DRIVE; an
            // unknown name or a null name returns null.
            if(type.name().equalsIgnoreCase(name))
            {
                return type;
            }
        }
        return null;
    }

    @Override
    public String toString()
    {
        switch(this)
        {
            case BIKE:
                return "Bike";
            case DRIVE:
                return "Drive";
            case TRANSIT:
                return "Transit";
            case WALK:
                return "Walk";
            default:
                return "Unknown";
        }
    }
}
