/*
 * Reads the response stream into a JSON string, takes its "SavedSearches" array and turns each
 * entry's "ID" and "Name" into a SavedSearch, returning them wrapped in an ApiTypeResultList.
 * Errors are logged instead of thrown.
 */
package com.aldevex.apis.matrix.parse;

import com.aldevex.apis.MraApiGateway;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.models.SavedSearch;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SavedSearchParser implements ResponseParser {
	
	private static final String TAG	= SavedSearchParser.class.getSimpleName();
	
	@Override
	public Object parse(InputStream inputStream) throws IOException, AldeVexException {
		return parseSavedSearches(inputStream);
	}
	
	public ApiTypeResultList<SavedSearch> parseSavedSearches(InputStream inputStream) {
		List<SavedSearch> list = new ArrayList<SavedSearch>();
		// Any failure is caught after earlier entries were added, so the result may be partial: if
		// the third entry lacks "Name", the first two are still returned.
		try {
			String json = MraApiGateway.readStream(inputStream);
			Logger.debug(TAG, "Json: " + json);
			JSONObject jsonObject = new JSONObject(json);
			JSONArray jsonArray = jsonObject.getJSONArray("SavedSearches");
			// The length is read once before looping.
			for (int i = 0, count = jsonArray.length(); i < count; i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				String id = obj.getString("ID");
				String name = obj.getString("Name");
				SavedSearch ss = new SavedSearch(id, name);
				list.add(ss);
			}
		} catch (Exception ex) {
			Logger.reportError(TAG, "Error converting JSON to SavedSearch", ex);
		}
		return new ApiTypeResultList<SavedSearch>(list);
	}
}
