/*
 * Converts an image-update response into an ImageUpdate by adding each string of "error-messages"
 * and then reading "success". Any failure is logged, and the instance is returned with whatever
 * was set before the exception.
 */
package com.aldevex.apis.mra.response;

import com.aldevex.apis.MraApiGateway;
import com.aldevex.apis.mra.model.ImageUpdate;
import com.aldevex.util.Logger;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageUpdateParser {

	private static final String TAG = ImageUpdateParser.class.getSimpleName();

	public ImageUpdate parseJson(String result) {
		Logger.debug(TAG, "Response: " + result);
		ImageUpdate imageUpdate = new ImageUpdate();
		
		try {
			JSONObject jsonObj = new JSONObject(result);
			
			JSONArray errorMessages = jsonObj.getJSONArray("error-messages");
			int length = errorMessages.length();
			for (int i = 0; i < length; i++) {
				imageUpdate.addErrorMessage(errorMessages.getString(i));
			}
			// This is read after the messages, so a missing "error-messages" array throws first
			// and leaves success unset.
			imageUpdate.setSuccess(jsonObj.getBoolean("success"));
		} catch (Exception e) {
			Logger.error(TAG, "Unable to convert JSON to error message");
		}
		
		return imageUpdate;
	}

	public ImageUpdate parse(InputStream data) {
		String jsonString = MraApiGateway.readStream(data);
		return parseJson(jsonString);
	}
}
