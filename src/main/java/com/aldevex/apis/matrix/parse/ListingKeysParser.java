package com.aldevex.apis.matrix.parse;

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
import org.json.JSONObject;

public class ListingKeysParser implements ResponseParser {

	private static final String TAG	= ListingKeysParser.class.getSimpleName();
	
	@Override
	public Object parse(InputStream inputStream) throws IOException, AldeVexException {
		return parseListingKeys(inputStream);
	}
	
	/**
	 * Method to parse a json listings response and extract a collection of
	 * listing IDs.
	 * @param inputStream The stream holding the json response
	 * @return A list of 0 or more listing IDs
	 */
	public ApiTypeResultList<String> parseListingKeys(InputStream inputStream) {
		List<String> result = new ArrayList<String>();
		try {
			String json = MraApiGateway.readStream(inputStream);
			Logger.debug(TAG, "Json: " + json);
			JSONObject jo = new JSONObject(json);
			// Without "Listings", the root object itself must hold "ListingKeys".
			if(jo.has("Listings")) {
				// "Listings" may be an array whose first entry holds the keys,
				// or a single object such as { "Listings" : {"ListingKeys":[ ... ]} }
				// both versions of the return format are handled here
				JSONArray results = jo.optJSONArray("Listings");
				if(results != null) {
					// Only the first array element is read; later ones are ignored. An empty array
					// throws here and yields an empty result.
					jo = results.getJSONObject(0);
				} else {
					jo = jo.optJSONObject("Listings");
				}
			}
			// If "ListingKeys" cannot be read, the error is logged and an empty list is returned.
			// Keys added before a failure are kept.
			JSONArray array = jo.getJSONArray("ListingKeys");
			if(array != null) {
				for(int i = 0; i < array.length(); i++) {
					String key = array.getString(i);
					result.add(key);
				}
			}
		} catch (Exception ex) {
			Logger.reportError(TAG, "Error converting JSON to SavedSearch", ex);
		}
		return new ApiTypeResultList<String>(result);
	}
}
