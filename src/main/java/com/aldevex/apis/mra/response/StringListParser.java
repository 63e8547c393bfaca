/*
 * Parses a top-level JSON array into a list of strings, taking each element with optString. A read
 * or parse failure is logged and yields an empty list, and the returned wrapper is never null.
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

public class StringListParser implements ResponseParser {

	private static final String TAG = StringListParser.class.getSimpleName();

	@Override
	public Object parse(InputStream data) throws IOException, AldeVexException {
		return parseStrings(data);
	}

	public ApiTypeResultList<String> parseStrings(InputStream data) {
	    
		ArrayList<String> strings = new ArrayList<String>();
		
		try {

			// read the stream into a String
			String jsonString = MraApiGateway.readStream(data);
			JSONArray array;
			
			// The text must be a bare array. An object throws, and the catch then leaves the list
			// empty.
			array = new JSONArray(jsonString);

			int len = array.length();
			
			for(int idx = 0; idx < len; idx++) {
				// optString does not throw for an index inside the array, so once the array is
				// parsed, every element is added.
				strings.add(array.optString(idx));
			}

		} catch (Exception e){
			Logger.reportError(TAG, "Error converting JSON to CartInfo", e);
		} 

		return new ApiTypeResultList<String>(strings);
	}

}
