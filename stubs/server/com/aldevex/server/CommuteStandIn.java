// Stand-in (test code) for the commute services the app calls by their own hosts, reached through
// the proxy setting: Walk Score (api2.walkscore.com: travel time and travel-time polygon) and
// Inrix (na.api.inrix.com: security token, route and drive-time polygon).
package com.aldevex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Answers are computed from the request and the "commute" block of the data file: a travel time
 * is the road distance (straight line times roadFactor) at the mode's speed, plus the wait for
 * transit; a polygon is a circle around the origin whose radius is what the mode covers in the
 * given minutes; congestion (Walk Score's congestion=YES) slows drive and transit by
 * congestionFactor. Keys and ids must be the data's; Inrix tokens are issued here and expire.
 */
final class CommuteStandIn {

    private static final int POLYGON_POINTS = 24;

    private final JsonObject cfg;
    private final Map<String, Long> tokens = new HashMap<String, Long>();
    private int tokenCount;

    CommuteStandIn(JsonObject data) {
        cfg = data.getAsJsonObject("commute");
    }

    // ---- Walk Score ---------------------------------------------------------------------------

    /** /api/v1/traveltime/json and /api/v1/traveltime_polygon/json. */
    StandInServer.Reply walkScore(StandInServer.Recorded r, boolean polygon) {
        JsonObject out = new JsonObject();
        String mode = r.param("mode");
        double[] origin = point(r.param("origin"), ",");
        if (!cfg.get("walkScoreKey").getAsString().equals(r.param("wsapikey"))) {
            out.addProperty("status", "INVALID_PARAMETER_VALUE");
            out.addProperty("error", "Invalid wsapikey");
            return StandInServer.Reply.json(out);
        }
        if (origin == null || mode == null || !cfg.getAsJsonObject("speedsKmh").has(mode)) {
            out.addProperty("status", "MISSING_REQUIRED_PARAMETER");
            return StandInServer.Reply.json(out);
        }
        boolean congestion = "YES".equalsIgnoreCase(r.param("congestion"));
        JsonObject response = new JsonObject();
        response.addProperty("origin", r.param("origin"));
        response.addProperty("mode", mode);
        if (polygon) {
            int minutes = (int) parse(r.param("time"), 0);
            int precision = (int) parse(r.param("precision"), 5);
            if (minutes <= 0) {
                out.addProperty("status", "MISSING_REQUIRED_PARAMETER");
                return StandInServer.Reply.json(out);
            }
            double km = reachKm(mode, minutes, congestion);
            JsonArray ring = new JsonArray();
            double scale = Math.pow(10, precision);
            for (int i = 0; i <= POLYGON_POINTS; i++) {
                double[] p = offset(origin, km, 2 * Math.PI * (i % POLYGON_POINTS) / POLYGON_POINTS);
                JsonArray point = new JsonArray();
                point.add(Math.round(p[1] * scale) / scale);
                point.add(Math.round(p[0] * scale) / scale);
                ring.add(point);
            }
            JsonArray rings = new JsonArray();
            rings.add(ring);
            JsonArray polygons = new JsonArray();
            polygons.add(rings);
            JsonObject geometry = new JsonObject();
            geometry.addProperty("type", "MultiPolygon");
            geometry.add("coordinates", polygons);
            response.addProperty("time", minutes);
            response.addProperty("precision", precision);
            response.add("geometry", geometry);
        } else {
            double[] destination = point(r.param("destination"), ",");
            if (destination == null) {
                out.addProperty("status", "MISSING_REQUIRED_PARAMETER");
                return StandInServer.Reply.json(out);
            }
            double roadKm = roadKm(origin, destination);
            JsonObject time = new JsonObject();
            time.addProperty("seconds", Math.round(travelMinutes(mode, roadKm, congestion) * 60));
            time.addProperty("distance", Math.round(roadKm * 1000) / 1000.0);
            JsonArray times = new JsonArray();
            times.add(time);
            JsonObject result = new JsonObject();
            result.addProperty("destination", r.param("destination"));
            result.add("travel_times", times);
            JsonArray results = new JsonArray();
            results.add(result);
            response.add("results", results);
        }
        out.addProperty("status", "OK");
        out.add("response", response);
        return StandInServer.Reply.json(out);
    }

    // ---- Inrix --------------------------------------------------------------------------------

    /** /Traffic/Inrix.ashx?Action=GetSecurityToken | FindRoute | GetDriveTimePolygons. */
    synchronized StandInServer.Reply inrix(StandInServer.Recorded r) {
        String action = r.param("Action") == null ? "" : r.param("Action");
        if (action.equalsIgnoreCase("GetSecurityToken")) {
            if (!cfg.get("inrixVendorId").getAsString().equals(r.param("VendorID"))
                    || !cfg.get("inrixConsumerId").getAsString().equals(r.param("ConsumerID"))) {
                return xml(401, "<Inrix statusId=\"2\" statusText=\"Invalid vendor or consumer id\"/>");
            }
            long expiry = System.currentTimeMillis() + cfg.get("inrixTokenMinutes").getAsLong() * 60000L;
            String token = "standin|" + (++tokenCount) + "|" + Long.toHexString(expiry);
            tokens.put(token, expiry);
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            return xml(200, "<Inrix statusId=\"0\"><AuthResponse><AuthToken expiry=\"" + iso.format(new Date(expiry)) + "\">"
                    + token + "</AuthToken></AuthResponse></Inrix>");
        }
        Long expiry = r.param("Token") == null ? null : tokens.get(r.param("Token"));
        if (expiry == null || expiry < System.currentTimeMillis()) {
            return xml(401, "<Inrix statusId=\"3\" statusText=\"Invalid or expired token\"/>");
        }
        if (action.equalsIgnoreCase("FindRoute")) {
            double[] from = point(r.param("wp_1"), ",");
            double[] to = point(r.param("wp_2"), ",");
            if (from == null || to == null) return xml(400, "<Inrix statusId=\"4\" statusText=\"Missing waypoint\"/>");
            double roadKm = roadKm(from, to);
            // The route time here never includes traffic, unlike Inrix, whose route times take
            // current traffic into account.
            int minutes = (int) Math.ceil(travelMinutes("drive", roadKm, false));
            return xml(200, "<Inrix statusId=\"0\"><Trip><Routes><Route id=\"1\" travelTimeMinutes=\"" + minutes
                    + "\" totalDistance=\"" + String.format(Locale.US, "%.2f", roadKm / 1.609344) + "\"/></Routes></Trip></Inrix>");
        }
        if (action.equalsIgnoreCase("GetDriveTimePolygons")) {
            double[] center = point(r.param("Center"), "\\|");
            int minutes = (int) parse(r.param("Duration"), 0);
            if (center == null || minutes <= 0) return xml(400, "<Inrix statusId=\"4\" statusText=\"Missing center or duration\"/>");
            double km = reachKm("drive", minutes, false);
            StringBuilder pos = new StringBuilder();
            for (int i = 0; i <= POLYGON_POINTS; i++) {
                double[] p = offset(center, km, 2 * Math.PI * (i % POLYGON_POINTS) / POLYGON_POINTS);
                pos.append(i == 0 ? "" : " ").append(String.format(Locale.US, "%.5f %.5f", p[0], p[1]));
            }
            return xml(200, "<Inrix statusId=\"0\"><DriveTimePolygons><DriveTime duration=\"" + minutes
                    + "\"><Polygon><exterior><LinearRing><posList>" + pos + "</posList></LinearRing></exterior></Polygon>"
                    + "</DriveTime></DriveTimePolygons></Inrix>");
        }
        return xml(400, "<Inrix statusId=\"1\" statusText=\"Unknown action\"/>");
    }

    // ---- arithmetic ---------------------------------------------------------------------------

    private double speed(String mode) {
        return cfg.getAsJsonObject("speedsKmh").get(mode).getAsDouble();
    }

    private double roadKm(double[] a, double[] b) {
        return km(a, b) * cfg.get("roadFactor").getAsDouble();
    }

    private double travelMinutes(String mode, double roadKm, boolean congestion) {
        double minutes = roadKm / speed(mode) * 60;
        if (congestion && ("drive".equals(mode) || "transit".equals(mode))) minutes *= cfg.get("congestionFactor").getAsDouble();
        if ("transit".equals(mode)) minutes += cfg.get("transitWaitMinutes").getAsDouble();
        return minutes;
    }

    /** Straight-line radius covered in the minutes (the inverse of travelMinutes). */
    private double reachKm(String mode, int minutes, boolean congestion) {
        double moving = "transit".equals(mode) ? Math.max(0, minutes - cfg.get("transitWaitMinutes").getAsDouble()) : minutes;
        if (congestion && ("drive".equals(mode) || "transit".equals(mode))) moving /= cfg.get("congestionFactor").getAsDouble();
        return speed(mode) * moving / 60 / cfg.get("roadFactor").getAsDouble();
    }

    private static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /** The point km away from p in the direction angle (0 = north). */
    private static double[] offset(double[] p, double km, double angle) {
        double dLat = km / 111.32 * Math.cos(angle);
        double dLon = km / (111.32 * Math.cos(Math.toRadians(p[0]))) * Math.sin(angle);
        return new double[] {p[0] + dLat, p[1] + dLon};
    }

    /** "lat,lon" (or "lat|lon") as two numbers, or null. */
    private static double[] point(String s, String separator) {
        if (s == null) return null;
        String[] parts = s.trim().split(separator);
        if (parts.length != 2) return null;
        try {
            return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double parse(String s, double fallback) {
        try {
            return s == null ? fallback : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static StandInServer.Reply xml(int status, String body) {
        StandInServer.Reply r = new StandInServer.Reply();
        r.status = status;
        r.type = "text/xml; charset=utf-8";
        r.body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body).getBytes(StandardCharsets.UTF_8);
        return r;
    }
}
