/*
 * Parses cart summaries into a list of MraCartInfo. It accepts either an object holding a "Carts"
 * array or a bare array. Each entry's TableName is swapped for a display label from TYPE_LABELS
 * when one exists. Errors are logged, carts parsed before the failure are kept, and the returned
 * list wrapper is never null.
 */
package com.aldevex.apis.mra.response;

import com.aldevex.apis.MraApiGateway;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartInfoParser implements ResponseParser {

	private static final String TAG = CartInfoParser.class.getSimpleName();
	/**
	 * A public static map shared by every instance. Names without an entry pass through unchanged;
	 * for example, "RES" becomes "Single-Family", while "XYZ" stays "XYZ".
	 */
	public static final HashMap<String,String> TYPE_LABELS = new HashMap<String,String>();
	
	// create the default type labels
	static {
		TYPE_LABELS.put("RES", "Single-Family");
		TYPE_LABELS.put("MUL", "Multi-Family");
		TYPE_LABELS.put("LND", "Lots & Land");
		TYPE_LABELS.put("COM", "Commercial");
		TYPE_LABELS.put("listing_rmls_crossproperty", "Cross Property");
	}
	
	@Override
	public Object parse(InputStream data) throws IOException, AldeVexException {
		return parseCarts(data);
	}

	public ApiTypeResultList<MraCartInfo> parseCarts(InputStream data) {
	    
		ArrayList<MraCartInfo> cartInfos = new ArrayList<MraCartInfo>();
		
		try {

			// read the stream into a String
			String jsonString = MraApiGateway.readStream(data);
			JSONArray array;
			
			// handle both formats
			try {
				JSONObject obj = new JSONObject(jsonString);
				array = obj.getJSONArray("Carts");
			} catch(JSONException e) {
				// not a JSONObject
				array = new JSONArray(jsonString);
			}

			int len = array.length();
			
			for(int idx = 0; idx < len; idx++) {
				
				JSONObject jsonObj = array.getJSONObject(idx);
				
				// TableID and TableName are required. A missing one throws, which ends the loop
				// and keeps only the earlier carts.
				String tableId = jsonObj.getString("TableID");
				String typeLabel = jsonObj.getString("TableName");
				if(TYPE_LABELS.containsKey(typeLabel)) {
					typeLabel = TYPE_LABELS.get(typeLabel); 
				}
				// A missing TotalInCart counts as 0.
				int total = jsonObj.optInt("TotalInCart", 0);
				
				cartInfos.add(new MraCartInfo(tableId, typeLabel, total));
				
			}

		} catch (Exception e){
			Logger.reportError(TAG, "Error converting JSON to CartInfo", e);
		} 

		return new ApiTypeResultList<MraCartInfo>(cartInfos);
	}

}
