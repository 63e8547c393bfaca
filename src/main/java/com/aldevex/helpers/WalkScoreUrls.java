/*
 * Builds Walk Score travel-time request settings from a CommuteTime and turns them into query
 * URLs. CommuteSettings fields are reused as carriers: name holds the origin coordinates, label
 * the destination, type the travel mode, count the minutes, limit the precision, and visible the
 * congestion flag. Each build method must therefore be paired with the URL method that reads the
 * same fields.
 */
package com.aldevex.helpers;

import com.aldevex.commute.constants.CommuteType;
import com.aldevex.commute.models.CommuteSettings;
import com.aldevex.commute.models.CommuteTime;

import java.util.Locale;

public class WalkScoreUrls
{
    public static final String TAG = WalkScoreUrls.class.getSimpleName();

    public static CommuteSettings buildOriginRequest(CommuteTime time)
    {
        final CommuteSettings request = new CommuteSettings();
        // %f prints six decimals with a dot, so 40.5 and -74.25 become "40.500000,-74.250000".
        final String originString = String.format(Locale.US, "%f,%f", time.getLatitude(), time.getLongitude());
        request.setName(originString);

        request.setType(time.getMode());
        request.setCount(time.getDurationMinutes());
        // Sent as the precision parameter by buildPolygonUrl.
        request.setLimit(3);
        // The avoid-tolls setting travels in visible and becomes congestion=YES in the URL.
        request.setVisible(time.isAvoidTolls());

        return request;
    }

    public static CommuteSettings buildRouteRequest(CommuteTime time, CommuteType type, double route_lat, double route_lng)
    {
        final CommuteSettings request = new CommuteSettings();
        request.setType(type);

        final String originString = String.format(Locale.US, "%f,%f", time.getLatitude(), time.getLongitude());
        request.setName(originString);

        final String routeString = String.format(Locale.US, "%f,%f", route_lat, route_lng);
        // Holds the destination coordinates, which buildTravelTimeUrl reads back as the
        // destination parameter.
        request.setLabel(routeString);

        request.setVisible(time.isAvoidTolls());
        return request;
    }

    public static String buildPolygonUrl(CommuteSettings request, String walkScoreKey)
    {
        // The mode is the type's toString in lower case. congestion=YES is appended only when
        // visible is true; otherwise the parameter is left out.
        String url = "http://api2.walkscore.com/api/v1/traveltime_polygon/json?wsapikey=" + walkScoreKey;
        url += "&origin=" + request.getName();
        url += "&mode=" + request.getType().toString().toLowerCase();
        url += "&time=" + request.getCount();
        url += "&precision=" + request.getLimit();
        if (request.isVisible())
        {
            url += "&congestion=YES";
        }

        return url;
    }

    public static String buildTravelTimeUrl(CommuteSettings request, String walkScoreKey)
    {
        String url = "http://api2.walkscore.com/api/v1/traveltime/json?wsapikey=" + walkScoreKey;
        url += "&mode=" + request.getType().toString().toLowerCase();
        url += "&origin=" + request.getName();
        url += "&destination=" + request.getLabel();
        if (request.isVisible())
        {
            url += "&congestion=YES";
        }

        return url;
    }

}
