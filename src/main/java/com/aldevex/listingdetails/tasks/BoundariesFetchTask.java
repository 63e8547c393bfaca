/*
 * Fetches a JSON document with a "boundaries" array off the main thread and turns each entry's
 * GeoJSON "geometry" into CoordinateRegionPolygon objects for a callback. fetchBoundaries lets
 * GeoJsonPolygonParser split each geometry into polygons and rebuilds each one point by point; the
 * list then goes unchanged to onBoundariesLoaded on the main thread.
 */
package com.aldevex.listingdetails.tasks;

import android.os.AsyncTask;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtils;
import com.aldevex.maps.GeoJsonPolygonParser;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionPolygon;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoundariesFetchTask extends AsyncTask<String, Void, ArrayList<CoordinateRegionPolygon>> {
    public interface Callback {
        void onBoundariesLoaded(ArrayList<CoordinateRegionPolygon> bounds);
    }

    Callback callback;

    public BoundariesFetchTask(Callback cb) {
        callback = cb;
    }

    @Override
    protected ArrayList<CoordinateRegionPolygon> doInBackground(String... params) {
        return fetchBoundaries(params);
    }

    @Override
    protected void onPostExecute(ArrayList<CoordinateRegionPolygon> coordinateRegionPolygons) {
        deliverBoundaries(coordinateRegionPolygons);
    }

    protected ArrayList<CoordinateRegionPolygon> fetchBoundaries(String... params) {
        ArrayList<CoordinateRegionPolygon> polygons = new ArrayList<>();
        // The task must be executed with at least one string; only the first is used, as the URL.
        String url = params[0];

        try {
            BaseHttpService fetcher = BaseHttpService.createForm();
            InputStream is = fetcher.fetchStream(url);
            String result = HttpUtils.readStream(is);
            JSONObject jsonObject = new JSONObject(result);
            JSONArray boundaries = jsonObject.getJSONArray("boundaries");

            for (int index = 0; index < boundaries.length(); ++index) {
                JSONObject boundary = boundaries.getJSONObject(index);
                JSONObject geometry = boundary.getJSONObject("geometry");
                List<CoordinateRegionPolygon> regionPolygons = GeoJsonPolygonParser.parseGeometry(geometry);

                // A geometry the parser returns null for adds nothing, and later boundaries are
                // still read.
                if (regionPolygons != null) {
                    for (CoordinateRegionPolygon p : regionPolygons) {
                        // Each parsed polygon is copied into a new instance that keeps only its
                        // latitude and longitude points.
                        CoordinateRegionPolygon poly = new CoordinateRegionPolygon();

                        for (Coordinate c : p.getPoints()) {
                            poly.addPoint(c.getLatitude(), c.getLongitude());
                        }

                        polygons.add(poly);
                    }
                }
            }
        } catch (AldeVexException|JSONException|IOException e) {
            e.printStackTrace();
        }

        // Never null: a failure or an empty array gives a partial or empty list, so the callback
        // gets no separate error signal.
        return polygons;
    }

    protected void deliverBoundaries(ArrayList<CoordinateRegionPolygon> boundaries) {
        // Delivery does not check isCancelled; only a null callback suppresses it.
        if (callback != null) {
            callback.onBoundariesLoaded(boundaries);
        }
    }
}
