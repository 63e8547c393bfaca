/*
 * Turns a WalkScore JSON response into a WalkScoreResult. The top-level status and the origin,
 * mode, precision and time under "response" are optional and get defaults, while "response",
 * "geometry", its type and its coordinates are required. The coordinates are an array of polygons,
 * each an array of rings, each an array of [longitude, latitude] points. The first ring of each
 * polygon becomes its outline through parseRing, and every later ring is added as a pocket through
 * parsePocket. Any JSONException is logged and gives null.
 */
package com.aldevex.commute.parsers;

import com.aldevex.apis.MraApiGateway;
import com.aldevex.commute.models.WalkScoreResult;
import com.aldevex.models.BaseModel;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.util.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalkScoreParser {

	public static final String TAG = WalkScoreParser.class.getSimpleName();

	public BaseModel parse(InputStream response) {
		WalkScoreResult results = null;
		
		
		try {
			results = new WalkScoreResult();
			String text = MraApiGateway.readStream(response);
			JSONObject json = new JSONObject(text);
			results.setStatus(json.optString("status", ""));
			
			// getJSONObject throws if "response" is absent, so a body without it yields null
			// instead of a partly filled result.
			json = json.getJSONObject("response");
			results.setOrigin(json.optString("origin", ""));
			results.setMode(json.optString("mode", ""));
			results.setPrecision(json.optInt("precision", 0));
			results.setTime(json.optInt("time", 0));
			json = json.getJSONObject("geometry");
			results.setType(json.getString("type"));
			List<CoordinateRegionPolygon> coordinates = new ArrayList<>();
			final JSONArray outerJsonCoordinates = json.getJSONArray("coordinates");
			for (int i = 0; i < outerJsonCoordinates.length(); i++) {
				CoordinateRegionPolygon polygon = null;
				final JSONArray middleJsonCoordinates = outerJsonCoordinates.getJSONArray(i);
				for (int j = 0; j < middleJsonCoordinates.length(); j++) {
					final JSONArray innerJsonCoordinates = middleJsonCoordinates.getJSONArray(j);
					// Ring 0 must come first: later rings are added to the polygon it created.
					if (j == 0) {
						polygon = parseRing(innerJsonCoordinates);
					} else {
						polygon.addPocket(parsePocket(innerJsonCoordinates));
					}
				}
				// A polygon with no rings leaves polygon null and is skipped.
				if (polygon != null) {
					coordinates.add(polygon);
				}
			}
			results.setCoordinates(coordinates);
		} catch (JSONException e) {
			Logger.reportError(TAG, "Error parsing WalkScore result", e);
			results = null;
		}
		
		return results;
	}
	
	protected CoordinateRegionPolygon parseRing(JSONArray innerJsonCoordinates) throws JSONException
	{
		CoordinateRegionPolygon polygon = new CoordinateRegionPolygon();
		for (int k = 0; k < innerJsonCoordinates.length(); k++) {
			final JSONArray pointJsonArray = innerJsonCoordinates.getJSONArray(k);
			// Points are [lon, lat], so index 1 is passed as latitude: [-122.4, 37.7] gives
			// addPoint(37.7, -122.4).
			polygon.addPoint(
					pointJsonArray.getDouble(1),
					pointJsonArray.getDouble(0)
					);
		}
		return polygon;
	}

	/**
	 * Uses the same [lon, lat] order as parseRing, but returns plain Coordinates for addPocket.
	 */
	protected List<Coordinate> parsePocket(JSONArray innerJsonCoordinates) throws JSONException
	{
		List<Coordinate> pocket = new ArrayList<>();
		
		for (int k = 0; k < innerJsonCoordinates.length(); k++) {
			final JSONArray pointJsonArray = innerJsonCoordinates.getJSONArray(k);
			pocket.add(
					new Coordinate(
							pointJsonArray.getDouble(1),
							pointJsonArray.getDouble(0)
							)
					);
		}
		
		return pocket;
	}
	
}
