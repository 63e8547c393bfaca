/*
 * Downloads boundary text from a URL through MraApiClient, parses it into map polygons in the
 * background, and reports the polygons and the text to a listener. loadBoundaries keeps the raw
 * text in boundaryData. deliverBoundaries unwraps that text on the main thread and then clears it.
 * isRunning reflects the AsyncTask status.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.apis.mra.MraApiClient;
import com.aldevex.maps.GeoJsonPolygonParser;
import com.aldevex.search.CoordinateRegionPolygon;

import java.util.List;

/**
 *
 * Async task to load geoJsonPoly boundary from data provider and convert to points
 *
 */
@SuppressWarnings({"WeakerAccess", "deprecation"})
public class BoundaryTask extends AsyncTask<String, Void, List<CoordinateRegionPolygon>>
{
    public interface BoundaryListener
    {
        void onBoundaryLoaded(String geoJsonPoly, List<CoordinateRegionPolygon> mapPolygons);
        void onBoundaryError(CharSequence error);
        void onBoundaryCancelled();
    }

    // Written by the worker thread, then read and cleared on the main thread during delivery.
    private String boundaryData; // raw boundary data
    private BoundaryTask.BoundaryListener listener;

    public BoundaryTask(BoundaryListener listener)
    {
        this.listener = listener;
    }

    public boolean isRunning() {
        return getStatus() == Status.RUNNING;
    }

    @Override
    protected void onPreExecute() {}

    @Override
    protected List<CoordinateRegionPolygon> doInBackground(String... params)
    {
        return loadBoundaries(params);
    }

    protected List<CoordinateRegionPolygon> loadBoundaries(String... params)
    {
        List<CoordinateRegionPolygon> mapPolygons = null;
        // With no URL argument the result stays null and is delivered as an error.
        if (params.length > 0) {

            // fetch raw boundary data
            MraApiClient mraClient = MraApiClient.getInstance();
            this.boundaryData = mraClient.fetchText(params[0]);

            // Null or empty text skips parsing and leaves the result null.
            if (!TextUtils.isEmpty(this.boundaryData)) {
                // parse boundary data
                mapPolygons = GeoJsonPolygonParser.parseGeoJson(boundaryData);
            }
        }

        return mapPolygons;
    }

    // AsyncTask calls onCancelled instead of onPostExecute after cancel, so a cancelled task
    // reports cancellation, not an error.
    @Override
    public void onCancelled() {
        if (listener != null) {
            listener.onBoundaryCancelled();
        }
    }

    @Override
    protected void onPostExecute(List<CoordinateRegionPolygon> mapPolygons) {
        deliverBoundaries(mapPolygons);
    }

    protected void deliverBoundaries(List<CoordinateRegionPolygon> mapPolygons)
    {
        if (listener != null) {
            // A null list covers a missing argument, an empty response and a null parser result.
            if (mapPolygons == null || isCancelled()) {
                listener.onBoundaryError("Error loading boundary data. Please try again.");
            } else {
                // strip callback wrapper from the raw boundary data
                String json = GeoJsonPolygonParser.stripCallbackWrapper(boundaryData);
                listener.onBoundaryLoaded(json, mapPolygons);
            }
            // Cleared only when a listener exists.
            boundaryData = null;
        }
    }
}
