// Stand-in (test code) for the place services behind the map screen's location box: the
// suggestion boundaries (GeoJSON) and Google's geocoding web service (/maps/api/geocode/json),
// both computed from the listings of stubs/server/data.json.
package com.aldevex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Locale;

final class PlaceSearch {
    /** Margin, in degrees, around the listings of a place. */
    static final double MARGIN = 0.005;

    private PlaceSearch() {
    }

    /** True when the listing lies in the city or zip code named by place (ignoring case). */
    static boolean inPlace(JsonObject l, String place) {
        return place.equalsIgnoreCase(l.get("city").getAsString()) || place.equals(l.get("zip").getAsString());
    }

    /**
     * {"geojson":{"geometry":{"type":"Polygon","coordinates":[[[lon,lat]...]]}}}: the rectangle
     * around the place's listings, with a margin; null when no listing lies there. "geojson" is
     * the only key, as the app cuts the geometry object out of the text.
     */
    static JsonObject boundary(List<JsonObject> listings, String place) {
        double[] box = null;
        for (JsonObject l : listings) {
            if (place == null || !inPlace(l, place)) continue;
            double lat = l.get("lat").getAsDouble();
            double lon = l.get("lon").getAsDouble();
            if (box == null) box = new double[] {lat, lon, lat, lon};
            box[0] = Math.min(box[0], lat);
            box[1] = Math.min(box[1], lon);
            box[2] = Math.max(box[2], lat);
            box[3] = Math.max(box[3], lon);
        }
        if (box == null) return null;
        double[][] corners = {
            {box[1] - MARGIN, box[0] - MARGIN}, {box[3] + MARGIN, box[0] - MARGIN}, {box[3] + MARGIN, box[2] + MARGIN},
            {box[1] - MARGIN, box[2] + MARGIN}, {box[1] - MARGIN, box[0] - MARGIN}};
        JsonObject root = new JsonObject();
        root.add("geojson", polygonFeature(corners));
        return root;
    }

    /** A GeoJSON feature whose geometry is the polygon with this ring of [lon, lat] corners. */
    static JsonObject polygonFeature(double[][] corners) {
        JsonArray ring = new JsonArray();
        for (double[] c : corners) {
            JsonArray p = new JsonArray();
            p.add(c[0]);
            p.add(c[1]);
            ring.add(p);
        }
        JsonArray rings = new JsonArray();
        rings.add(ring);
        JsonObject geometry = new JsonObject();
        geometry.addProperty("type", "Polygon");
        geometry.add("coordinates", rings);
        JsonObject feature = new JsonObject();
        feature.add("geometry", geometry);
        return feature;
    }

    /** The listing search's geo_bounds ({"geometry":{Polygon|MultiPolygon}}): is the point inside? */
    static boolean insideGeoBounds(String geoBounds, double lat, double lon) {
        JsonObject geometry = JsonParser.parseString(geoBounds).getAsJsonObject().getAsJsonObject("geometry");
        JsonArray coordinates = geometry.getAsJsonArray("coordinates");
        boolean multi = "MultiPolygon".equals(geometry.get("type").getAsString());
        for (JsonElement polygon : coordinates) {
            JsonArray outer = multi ? polygon.getAsJsonArray().get(0).getAsJsonArray() : polygon.getAsJsonArray();
            if (contains(outer, lat, lon)) return true;
        }
        return false;
    }

    /** Ray casting over a ring of [lon,lat] positions. */
    private static boolean contains(JsonArray ring, double lat, double lon) {
        boolean inside = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            double xi = ring.get(i).getAsJsonArray().get(0).getAsDouble(), yi = ring.get(i).getAsJsonArray().get(1).getAsDouble();
            double xj = ring.get(j).getAsJsonArray().get(0).getAsDouble(), yj = ring.get(j).getAsJsonArray().get(1).getAsDouble();
            if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) inside = !inside;
        }
        return inside;
    }

    /**
     * Google geocoding answer for address (components "administrative_area:XX" limits the
     * state): a listing whose street address the text starts with (street_address), else the
     * city or zip code it names (locality / postal_code, at the centre of its listings).
     */
    static JsonObject geocode(List<JsonObject> listings, String address, String components) {
        String state = null;
        if (components != null) {
            for (String part : components.split("\\|")) {
                if (part.startsWith("administrative_area:")) state = part.substring("administrative_area:".length());
            }
        }
        String text = address == null ? "" : address.trim().toLowerCase(Locale.US);
        String head = text.contains(",") ? text.substring(0, text.indexOf(',')).trim() : text;
        JsonArray results = new JsonArray();
        double[] sum = new double[3];
        String placeName = null;
        String zip = null;
        String city = null;
        for (JsonObject l : listings) {
            if (head.isEmpty() || (state != null && !state.equalsIgnoreCase(l.get("state").getAsString()))) continue;
            String street = l.get("address").getAsString();
            if (head.equals(street.toLowerCase(Locale.US))) {
                results.add(result(street + ", " + l.get("city").getAsString() + ", " + l.get("state").getAsString() + " "
                        + l.get("zip").getAsString() + ", USA", "street_address", l.get("lat").getAsDouble(), l.get("lon").getAsDouble()));
            } else if (inPlace(l, head)) {
                boolean isZip = head.equals(l.get("zip").getAsString());
                placeName = isZip ? l.get("zip").getAsString() : l.get("city").getAsString();
                if (city == null) city = l.get("city").getAsString();
                zip = isZip ? "postal_code" : "locality";
                sum[0] += l.get("lat").getAsDouble();
                sum[1] += l.get("lon").getAsDouble();
                sum[2]++;
                state = l.get("state").getAsString();
            }
        }
        if (results.size() == 0 && placeName != null) {
            String formatted = "postal_code".equals(zip) ? city + ", " + state + " " + placeName + ", USA" : placeName + ", " + state + ", USA";
            results.add(result(formatted, zip, sum[0] / sum[2], sum[1] / sum[2]));
        }
        JsonObject root = new JsonObject();
        root.add("results", results);
        root.addProperty("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
        return root;
    }

    private static JsonObject result(String formatted, String type, double lat, double lon) {
        JsonObject location = new JsonObject();
        location.addProperty("lat", lat);
        location.addProperty("lng", lon);
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        JsonArray types = new JsonArray();
        types.add(type);
        JsonObject o = new JsonObject();
        o.addProperty("formatted_address", formatted);
        o.add("geometry", geometry);
        o.add("types", types);
        return o;
    }
}
