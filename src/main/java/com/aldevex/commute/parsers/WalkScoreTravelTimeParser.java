/*
 * Reads one travel time from a WalkScore JSON response, the first travel_times entry of the first
 * result, and stores it in a WalkScoreResult in whole minutes. A JSONException is logged and gives
 * null.
 */
package com.aldevex.commute.parsers;

import com.aldevex.apis.MraApiGateway;
import com.aldevex.commute.models.WalkScoreResult;
import com.aldevex.models.BaseModel;
import com.aldevex.util.Logger;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class WalkScoreTravelTimeParser {

	public static final String TAG = WalkScoreTravelTimeParser.class.getSimpleName();
	
	public BaseModel parse(InputStream response) {
		WalkScoreResult result = new WalkScoreResult();
		
		String text = MraApiGateway.readStream(response);
		
		try {
			JSONObject textJson = new JSONObject(text);
			textJson = textJson.getJSONObject("response");
			textJson = textJson.getJSONArray("results").getJSONObject(0);
			textJson = textJson.getJSONArray("travel_times").getJSONObject(0);
			if (textJson.has("seconds")) {
				// Integer division truncates: "359" seconds gives 5 minutes. A non-numeric value
				// throws NumberFormatException, which this catch does not cover.
				result.setTravelTime(Integer.parseInt(textJson.getString("seconds"))/60);
			} else {
				// With no seconds field, 60 minutes is stored.
				result.setTravelTime(60);
			}
		} catch (JSONException e) {
			Logger.logErrorWithCause(TAG, "Error parsing JSON response", e);
			result = null;
		}
		
		return result;
	}
	

}
