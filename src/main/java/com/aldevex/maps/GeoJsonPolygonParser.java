/*
 * Turns a JSON response holding GeoJSON polygon geometry into a list of CoordinateRegionPolygon
 * objects, each with one outer region and any number of pockets. parseGeoJson parses the text,
 * finds the "geojson" object's "geometry" member and hands it to parseGeometry. parseGeometry
 * picks the polygon layout by the "type" field and turns each ring with parseRing.
 * stripCallbackWrapper is separate and trims the raw response before it is parsed.
 */
package com.aldevex.maps;

import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionPolygon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoJsonPolygonParser {

    /**
     * Returns null, not an empty list, when the text is not valid JSON, when "geojson" or its
     * "geometry" is absent, or when the geometry type is unsupported; a JSON error is printed and
     * swallowed rather than rethrown.
     */
    public static List<CoordinateRegionPolygon> parseGeoJson(String geoJsonCallback) {
        List<CoordinateRegionPolygon> polygons = null;
        try {
            JSONObject geoJsonCallbackData = new JSONObject(geoJsonCallback);
            JSONObject geoJson = geoJsonCallbackData.optJSONObject("geojson");
            if (geoJson != null) {
                JSONObject geometry = geoJson.optJSONObject("geometry");
                if (geometry != null) {
                    polygons = parseGeometry(geometry);
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return polygons;
    }

    /**
     * Ring 0 of each polygon becomes the region and every later ring a pocket, which follows
     * GeoJSON's rule that the first ring is the exterior and the rest are holes.
     */
    public static List<CoordinateRegionPolygon> parseGeometry(JSONObject geometry) throws JSONException {
        List<CoordinateRegionPolygon> polygons = new ArrayList<CoordinateRegionPolygon>();
        JSONArray coordinatesArray = geometry.optJSONArray("coordinates");
        String type = geometry.optString("type");
        // For MultiPolygon the array is three levels deep (polygons, then rings, then positions),
        // so one CoordinateRegionPolygon is built per outer element.
        if ("MultiPolygon".equals(type)) {
            for (int i = 0; i < coordinatesArray.length(); ++i) {
                JSONArray polygonArray = coordinatesArray.getJSONArray(i);
                CoordinateRegionPolygon polygon = new CoordinateRegionPolygon();
                for (int j = 0; j < polygonArray.length(); ++j) {
                    JSONArray regionArray = polygonArray.getJSONArray(j);
                    List<Coordinate> regionCoordinates = parseRing(regionArray);
                    if (j > 0) {
                        polygon.addPocket(regionCoordinates);
                    }
                    else {
                        polygon.addRegion(regionCoordinates);
                    }
                }
                polygons.add(polygon);
            }
        }
        else if ("Polygon".equals(type)) {
            CoordinateRegionPolygon polygon = new CoordinateRegionPolygon();
            for (int i = 0; i < coordinatesArray.length(); ++i) {
                JSONArray polygonArray = coordinatesArray.getJSONArray(i);
                if (i > 0) {
                    polygon.addPocket(parseRing(polygonArray));
                }
                else {
                    polygon.addRegion(parseRing(polygonArray));
                    // The single polygon is added only once its first ring exists, so an empty
                    // "coordinates" array gives an empty list.
                    polygons.add(polygon);
                }
            }
        }
        else {
            // Any other geometry type, such as Point or LineString, gives null rather than an
            // empty list.
            polygons = null;
        }
        return polygons;
    }

    private static List<Coordinate> parseRing(JSONArray ring) throws JSONException {
        List<Coordinate> coordinates = new ArrayList<Coordinate>();
        for (int i = 0; i < ring.length(); ++i) {
            JSONArray pair = ring.getJSONArray(i);
            // GeoJSON positions are longitude then latitude, so the second element is passed
            // first, e.g. [-122.4, 37.8] becomes new Coordinate(37.8, -122.4); a missing or
            // non-numeric element becomes 0.0.
            Coordinate coordinate = new Coordinate(pair.optDouble(1, 0.0d), pair.optDouble(0, 0.0d));
            coordinates.add(coordinate);
        }
        return coordinates;
    }

    /**
     * Needs at least 13 characters so that something remains after the 12 that are cut; otherwise,
     * or for null, it returns null.
     */
    public static String stripCallbackWrapper(String response) {
        // Drops the 11-character wrapper prefix and the final closing character.
        return ((response != null) && (response.length() > 12))
                ? response.substring(11, response.length() - 1)
                : null;
    }
}
