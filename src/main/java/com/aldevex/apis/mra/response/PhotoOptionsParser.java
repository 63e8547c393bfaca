/*
 * Builds PhotoOptions from a photo-editing configuration response. parsePhotoOptions first parses
 * the image list and the title and description field specs. It then constructs the options and
 * passes that same object through parseActions and parseUploadDialog, which fill in more settings.
 * A failure before construction returns null. A failure during the last two steps returns the
 * partly filled object. Both are logged.
 */
package com.aldevex.apis.mra.response;

import android.text.TextUtils;
import android.util.Pair;

import com.aldevex.apis.MraApiGateway;
import com.aldevex.apis.mra.model.MraPhoto;
import com.aldevex.apis.mra.model.PhotoField;
import com.aldevex.apis.mra.model.PhotoOptions;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseParser;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoOptionsParser implements ResponseParser {

	private static final String TAG = PhotoOptionsParser.class.getSimpleName();

	@Override
	public Object parse(InputStream data) throws IOException, AldeVexException {
		return parsePhotoOptions(data);
	}

	public PhotoOptions parsePhotoOptions(InputStream data) {

		PhotoOptions options = null;
		
		try {
	
			// read the stream into a String
			final String jsonString = MraApiGateway.readStream(data);

			// turn the String into a JSONObject
			final JSONObject jsonObject = new JSONObject(jsonString);
			
			// Both field parsers call getJSONObject("fields"), so a response without "fields"
			// throws and the method returns null.
			final List<MraPhoto> images = parseImages(jsonObject);
			final PhotoField titleField = parseTitleField(jsonObject);
			final PhotoField descField = parseDescriptionField(jsonObject);
			
			options = new PhotoOptions(images, titleField, descField);
			options = parseActions(jsonObject, options);
			options = parseUploadDialog(jsonObject, options);
		
		} catch (Exception e) {
			Logger.reportError(TAG, "Error converting JSON to IMraPhoto", e);
		}
		
		return options;		
	}

	List<MraPhoto> parseImages(JSONObject jsonObject) throws JSONException {
		final List<MraPhoto> images = new ArrayList<MraPhoto>();
		
		if(jsonObject.has("images")) {
			final JSONArray array = jsonObject.getJSONArray("images");
			final int length = array.length();
			for(int idx = 0; idx < length; idx++) {
				final JSONObject arrayItem = array.getJSONObject(idx);
				// "id" and "url" are required per image. A missing one throws and aborts the whole
				// parse.
				final String id = arrayItem.getString("id");
				final String imgUrl = arrayItem.getString("url");
				String title = "";
				if(arrayItem.has("title")) {
					title = arrayItem.getString("title");
					// A missing title, or the text "null", becomes the empty string, and the
					// description below is treated the same way.
					if(title.equals("null")) {
						title = "";
					}
				}
				String desc = "";
				if(arrayItem.has("description")) {
					desc = arrayItem.getString("description");
					if(desc.equals("null")) {
						desc = "";
					}
				}

				// The same URL is passed for both image arguments of MraPhoto.
				final MraPhoto photo = new MraPhoto(id, imgUrl, imgUrl, title, desc);
				images.add(photo);
			}
		}
		return images;
	}

	PhotoField parseTitleField(JSONObject jsonObject) throws JSONException {
		PhotoField titleField = null;
		
		final JSONObject fieldsObject = jsonObject.getJSONObject("fields");
		
		if(fieldsObject.has("title")) {
			final JSONObject titleObject = fieldsObject.getJSONObject("title");
			final String name = titleObject.getString("name");
			// "limit" defaults to 0 when absent.
			final int characterLimit = titleObject.optInt("limit");
			final boolean required = titleObject.optBoolean("required", false);
			final boolean allowFreeform = titleObject.optBoolean("allow-freeform", false);
			
			// Once "title" exists, its "picklist" array is required and a missing one throws.
			final JSONArray picklistArray = titleObject.getJSONArray("picklist");
			final List<Pair<String,String>> picklist = new ArrayList<Pair<String,String>>();
			
			for(int i = 0; i < picklistArray.length(); i++) {
				final JSONObject item = picklistArray.getJSONObject(i);
				if(item != null) {
					// One picklist object can add several pairs, one per key. Pairs with an empty
					// key or value are skipped; for example, {"a":"Front","b":""} adds only (a,
					// Front).
					for(Iterator<String> iter = item.keys(); iter.hasNext(); ) {
						final String k = iter.next();
						final String v = item.optString(k);
						if(!TextUtils.isEmpty(k) && !TextUtils.isEmpty(v)) {
							picklist.add(Pair.create(k, v));
						}
					}
				}
			}
			
			titleField = new PhotoField(name, allowFreeform, characterLimit, required, picklist);
		}
		
		return titleField;
	}
	
	PhotoField parseDescriptionField(JSONObject jsonObject) throws JSONException {
		PhotoField descriptionField = null;
		
		final JSONObject fieldsObject = jsonObject.getJSONObject("fields");
		
		if(fieldsObject.has("description")) {
			final JSONObject descriptionObject = fieldsObject.getJSONObject("description");
	
			final String name = descriptionObject.getString("name");
			final int characterLimit = descriptionObject.optInt("limit");
			final boolean required = descriptionObject.optBoolean("required", false);
			
			// The description field always allows free-form text and never has a picklist.
			descriptionField = new PhotoField(name, true, characterLimit, required, null);
		}
		
		return descriptionField;
	}
	
	PhotoOptions parseActions(JSONObject jsonObject, PhotoOptions options) throws JSONException {
		if(jsonObject.has("actions")) {
			final JSONObject actions = jsonObject.getJSONObject("actions");
			// Missing action keys become empty strings.
			options.setAddAction(actions.optString("add"));
			options.setEditAction(actions.optString("edit"));
			options.setDeleteAction(actions.optString("delete"));
		}
		return options;
	}
	
	PhotoOptions parseUploadDialog(JSONObject jsonObject, PhotoOptions options) throws JSONException {
		if(jsonObject.has("upload-dialog")) {
			final JSONObject dialog = jsonObject.getJSONObject("upload-dialog");
			// Inside "upload-dialog", "title", "message", "button1" and "button2" are all
			// required, and any missing one throws.
			options.setDialogTitle(dialog.getString("title"));
			options.setDialogMessage(dialog.getString("message"));
			
			final JSONObject button1 = dialog.getJSONObject("button1");
			// The setter is called once per non-empty key/value pair, so a button object with
			// several keys makes several calls.
			for(Iterator<String> iter = button1.keys(); iter.hasNext(); ) {
				final String k = iter.next();
				final String v = button1.optString(k);
				if(!TextUtils.isEmpty(k) && !TextUtils.isEmpty(v)) {
					options.setDialogButton1(k, v);
				}
			}

			final JSONObject button2 = dialog.getJSONObject("button2");
			for(Iterator<String> iter = button2.keys(); iter.hasNext(); ) {
				final String k = iter.next();
				final String v = button2.optString(k);
				if(!TextUtils.isEmpty(k) && !TextUtils.isEmpty(v)) {
					options.setDialogButton2(k, v);
				}
			}
		}
		return options;
	}

}
