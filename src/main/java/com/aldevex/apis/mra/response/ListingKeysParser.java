/*
 * Collects listing key strings from one of three response shapes: a "Listings" array whose items
 * each hold "ListingKeys", a single "Listings" object, or a top-level "ListingKeys" array. Any
 * failure is logged, and the result wraps a null list.
 */
package com.aldevex.apis.mra.response;

import com.aldevex.apis.MraApiGateway;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListingKeysParser implements ResponseParser {

	private static final String TAG = ListingKeysParser.class.getSimpleName();

	@Override
	public Object parse(InputStream data) throws IOException,
			AldeVexException {
		return parseListingKeys(data);
	}

	public ApiTypeResultList<String> parseListingKeys(InputStream data) {
	    
		ArrayList<String> listingKeys = null;
		
		try {

			// read the stream into a String
			final String jsonString = MraApiGateway.readStream(data);
			Logger.debug(TAG, "Json: "+jsonString);
			// turn the String into a JSONObject
			final JSONObject jsonObject = new JSONObject(jsonString);
			
			// find the list of listing keys
			JSONArray listKeys = null;
			JSONObject singleKeys = null;
			JSONArray listings = null;
			// getJSONArray throws when "Listings" holds an object, and the catch then reads it as
			// a single object.
			try {
				if(jsonObject.has("Listings")) {
					listings = jsonObject.getJSONArray("Listings");
				}
			} catch(JSONException e) {
				// there is only one Listing
				if(jsonObject.has("Listings")) {
					singleKeys = jsonObject.getJSONObject("Listings");
				}
			}
			if(listings != null) {
				listKeys = new JSONArray();
				// Flattens the keys in order. For example, [{ListingKeys:[a,b]},{ListingKeys:[c]}]
				// gives [a,b,c].
				for(int idx=0; idx<listings.length(); idx++) {
					JSONArray keys = listings.getJSONObject(idx).getJSONArray("ListingKeys");
					for(int jdx=0; jdx<keys.length(); jdx++) {
						listKeys.put(keys.get(jdx));
					}
				}
			} else if(singleKeys != null) {
				listKeys = singleKeys.getJSONArray("ListingKeys");
			}
			
			// This is the fallback when there is no "Listings" key. It throws when "ListingKeys"
			// is also missing, leaving the list null.
			if(listKeys == null) {
				listKeys = jsonObject.getJSONArray("ListingKeys");
			}
			
			final int length = listKeys.length();
			listingKeys = new ArrayList<String>(length);
			
			// populate the listing key list
			for (int i = 0; i < length; i++) {
				listingKeys.add(listKeys.getString(i));
			}
						
		} catch (Exception e) {
			Logger.reportError(TAG, "Error converting JSON to SavedSearch", e);
		}

		// listingKeys is still null here if any step before its creation failed.
		return new ApiTypeResultList<String>(listingKeys);
	}

}
