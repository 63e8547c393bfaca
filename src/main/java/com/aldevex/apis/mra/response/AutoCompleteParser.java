/*
 * Parses an autocomplete response into a list of MraSearchItem. Each object in "results" is
 * converted by parseItem. An optional "dismiss_action" object is converted the same way, marked
 * selected and added last. A JSONException, such as a missing "results" array, is logged and makes
 * the method return null instead of an empty list.
 */
package com.aldevex.apis.mra.response;

import com.aldevex.apis.MraSearchItem;
import com.aldevex.apis.MraApiGateway;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoCompleteParser implements ResponseParser {

	private static final String TAG = AutoCompleteParser.class.getSimpleName();

	@Override
	public Object parse(InputStream data) throws IOException, AldeVexException {
		return parseSearchItems(data);
	}

	public ApiTypeResultList<MraSearchItem> parseSearchItems(InputStream data) {
		ApiTypeResultList<MraSearchItem> results = null;
		try {
			
			final List<MraSearchItem> items = new ArrayList<MraSearchItem>();

			// read the stream into a String
			final String jsonString = MraApiGateway.readStream(data);
			
			// turn the String into a JSONObject
			final JSONObject jsonObject = new JSONObject(jsonString);
			
			// getJSONArray throws when "results" is absent or not an array, so the whole result
			// becomes null.
			final JSONArray array = jsonObject.getJSONArray("results");
			
			for(int i = 0; i < array.length(); i++) {
				final JSONObject obj = array.getJSONObject(i);
				final MraSearchItem item = parseItem(obj);
				if(item != null) {
					items.add(item);
				}
			}
			
			if(jsonObject.has("dismiss_action")) {
				// optJSONObject gives null when the value is not an object, and parseItem then
				// returns null, so nothing is added.
				final MraSearchItem item = parseItem(jsonObject.optJSONObject("dismiss_action"));
				if(item != null) {
					item.setSelected(true);
					items.add(item);
				}
			}
			
			results = new ApiTypeResultList<MraSearchItem>(items);		
		} catch (JSONException e) {
			Logger.reportError(TAG, "Error converting JSON to AutoComplete List", e);
		}
		
		return results;
	}
	
	/**
	 * Returns null for a null input. The opt getters mean missing keys yield defaults: an empty
	 * string for the text fields, 0 for "mlsId" and NaN for "lt" and "ln".
	 */
	private MraSearchItem parseItem(final JSONObject obj) {
		MraSearchItem item = null;
		if(obj != null) {
			item = new MraSearchItem(obj.optString("type"));
			item.setIndex(obj.optInt("mlsId"));
			item.setValue(obj.optString("mls"));
			item.setText(obj.optString("display"));
			item.setPlainText(obj.optString("status"));
			item.setDetail(obj.optString("url"));
			item.setExtra(obj.optString("listingUrl"));
			item.setLatitude(obj.optDouble("lt"));
			item.setLongitude(obj.optDouble("ln"));
			// One "icon" value can set at most one of the neighborhood and school-district flags.
			item.setNeighborhood("HOOD".equals(obj.optString("icon")));
			item.setSchoolDistrict("SCHOOL".equals(obj.optString("icon")));
		}
		return item;
	}

}
