/*
 * Reads "id", "link", "banner" and "pri" into a PartnerAd. The opt getters turn missing keys into
 * empty strings or 0, so a null result happens only when a JSONException is thrown, for example
 * when the text is not a JSON object.
 */
package com.aldevex.apis.mra.response;

import com.aldevex.apis.MraApiGateway;
import com.aldevex.apis.mra.model.PartnerAd;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseParser;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PartnerAdParser implements ResponseParser {

	@Override
	public Object parse(InputStream data) throws IOException, AldeVexException {
		return parsePartnerAd(data);
	}

	public PartnerAd parsePartnerAd(InputStream data) {
		PartnerAd result = null;
		try {
			JSONObject jsonObj = new JSONObject(MraApiGateway.readStream(data));
			String id = jsonObj.optString("id");
			String link = jsonObj.optString("link");
			String banner = jsonObj.optString("banner");
			int priority = jsonObj.optInt("pri");
			result = new PartnerAd(id, link, banner, priority);
		} catch(JSONException e) {
		}
		return result;
	}

}
