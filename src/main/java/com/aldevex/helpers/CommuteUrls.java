/*
 * Turns a CommuteTime into a CommuteSummary request, and that request into an Inrix query URL.
 * toCommuteRequest feeds buildPolygonUrl, toCommuteRequestAt feeds buildRouteUrl, and both URLs
 * need the token that the buildTokenUrl request returns. formatArrivalTime gives both kinds of
 * request the same UTC arrival time, and toPolygons wraps a parsed drive-time polygon in a list.
 */
package com.aldevex.helpers;

import com.aldevex.commute.models.CommuteSummary;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.commute.models.InrixPolygon;
import com.aldevex.search.CoordinateRegionPolygon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Builds the Inrix drive-time requests. A commute is packed into the CommuteSummary fields the URL
 * builders read: name holds the origin (or the polygon center), address the destination, rank the
 * minutes and category the arrival time.
 */
public class CommuteUrls
{
    public static final String TAG = CommuteUrls.class.getSimpleName();

    private static final String INRIX_URL = "http://na.api.inrix.com/Traffic/Inrix.ashx";

    public static String buildTokenUrl(String vendorId, String consumerId)
    {
        return INRIX_URL + "?Action=GetSecurityToken&VendorID=" + vendorId + "&ConsumerID=" + consumerId;
    }

    /**
     * The area from which the commute's place is reached within its minutes, arriving at its
     * time.
     */
    public static String buildPolygonUrl(String token, CommuteSummary request)
    {
        // Needs name, rank and category set, as toCommuteRequest sets them; a request from
        // toCommuteRequestAt sets no rank and fits only buildRouteUrl.
        return INRIX_URL + "?Action=GetDriveTimePolygons"
                + "&Center=" + request.getName()
                + "&RangeType=A"
                + "&Duration=" + request.getRank()
                + "&DateTime=" + request.getCategory()
                + "&Token=" + token;
    }

    /**
     * The drive from the origin to the destination, arriving at the commute's time.
     */
    public static String buildRouteUrl(String token, CommuteSummary request)
    {
        // Needs name, address and category set, as toCommuteRequestAt sets them; both waypoints
        // are "lat,lon".
        return INRIX_URL + "?Action=FindRoute"
                + "&wp_1=" + request.getName()
                + "&wp_2=" + request.getAddress()
                + "&ArrivalTime=" + request.getCategory()
                + "&Token=" + token;
    }

    /**
     * Polygon request: the commute's place as the center ("lat|lon", the pipe escaped), its
     * minutes and its arrival time.
     */
    public static CommuteSummary toCommuteRequest(CommuteTime time)
    {
        CommuteSummary request = new CommuteSummary();
        // %7C is the URL-escaped pipe, written %%7C so that format keeps the percent sign, and
        // Locale.US keeps a dot as the decimal mark; for example, 47.6 and -122.3 give
        // 47.600000%7C-122.300000.
        request.setName(String.format(Locale.US, "%f%%7C%f", time.getLatitude(), time.getLongitude()));
        // The duration in minutes becomes the request's rank, which buildPolygonUrl sends as
        // Duration.
        request.setRank(time.getDurationMinutes());
        request.setCategory(formatArrivalTime(time.getStartHour()));
        return request;
    }

    /**
     * Route request from the point lat,lon to the commute's place, arriving at its time.
     */
    public static CommuteSummary toCommuteRequestAt(CommuteTime time, double lat, double lon)
    {
        CommuteSummary request = new CommuteSummary();
        // Origin and destination separate lat and lon with a comma, not with the pipe the polygon
        // center uses.
        request.setName(String.format(Locale.US, "%f,%f", lat, lon));
        request.setAddress(String.format(Locale.US, "%f,%f", time.getLatitude(), time.getLongitude()));
        request.setCategory(formatArrivalTime(time.getStartHour()));
        return request;
    }

    /**
     * The parsed polygon as a list, or null when there is none or parsing failed (expired).
     */
    public static List<CoordinateRegionPolygon> toPolygons(InrixPolygon polygon)
    {
        // An expired polygon is treated like a missing one, and callers get null here, not an
        // empty list.
        if (polygon == null || polygon.isExpired() || polygon.getDriveTimePolygons() == null)
        {
            return null;
        }
        List<CoordinateRegionPolygon> polygons = new ArrayList<>();
        // The list always holds exactly one polygon.
        polygons.add(polygon.getDriveTimePolygons());
        return polygons;
    }

    /**
     * The next time of day (today, or tomorrow when it has passed) given as 15-minute steps from
     * 6:00, as CommuteUtils counts them, in UTC: yyyy-MM-ddTHH:mm:ssZ.
     */
    private static String formatArrivalTime(int offset)
    {
        // Offset 0 is 6:00 because 24 steps of 15 minutes make 360 minutes; offset 10 gives
        // (24+10)*15 = 510 minutes, which is 8:30. No bound is applied, so an offset of 72 or more
        // gives an hour of 24 or more, which Calendar's lenient default rolls into the next day.
        int minutes = (24 + offset) * 15;
        Calendar calendar = Calendar.getInstance();
        // The clone keeps today's date and the current time zone, so only the time of day is
        // replaced.
        Calendar arrival = (Calendar) calendar.clone();
        arrival.set(Calendar.HOUR_OF_DAY, minutes / 60);
        arrival.set(Calendar.MINUTE, minutes % 60);
        arrival.set(Calendar.SECOND, 0);
        arrival.set(Calendar.MILLISECOND, 0);
        // A time earlier than now moves to tomorrow, so the arrival is never in the past; a time
        // equal to now, down to the millisecond, stays today.
        if (arrival.before(calendar))
        {
            arrival.add(Calendar.DAY_OF_MONTH, 1);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // The local arrival is converted to UTC here: in a UTC+2 zone, an 8:30 arrival prints as
        // 06:30:00Z.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(arrival.getTime());
    }
}
