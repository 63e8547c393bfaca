package com.aldevex.apis.matrix.parse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.MraApiGateway;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.apis.helpers.ContactLastNameComparator;
import com.aldevex.apis.matrix.model.MatrixContact;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parser class to parse a json contact response and convert it into a
 * MatrixContact representation.
 * 
 */
public class MatrixContactParser implements ResponseParser {

	private static final String TAG	= MatrixContactParser.class.getSimpleName();
	
	@Override
	public Object parse(InputStream inputStream) throws IOException, AldeVexException {
		return parseContact(inputStream);
	}
	
	/**
	 * Method to parse a json contact response and convert it into a Matrix
	 * contact object.
	 * @param inputStream The stream holding the json response
	 * @return A contact instance or null if an error occurred
	 */
	public MatrixContact parseContact(InputStream inputStream) {
		MatrixContact result = null;
		try {
			String json = MraApiGateway.readStream(inputStream);
			Logger.debug(TAG, "Json: " + json);
            JsonParser jp = new JsonParser();
            // The tree is parsed separately because the cart, saved search and auto email lists
            // are transient in the model, so Gson leaves them unset and they are built from the
            // raw fields here.
            JsonObject jsonObject = jp.parse(json).getAsJsonObject();
            Gson gson = new GsonBuilder().create();
			result = gson.fromJson(json, MatrixContact.class);
			// If any later step throws, the contact mapped by Gson is still returned, keeping only
			// the lists set before the failure.
			result.setCarts(buildCarts(jsonObject));
			result.setAutoEmails(buildAutoEmailCarts(jsonObject));
			result.setSavedSearches(buildSavedSearchCarts(jsonObject));
		} catch (Exception ex) {
			Logger.reportError(TAG, "Error converting JSON to contact", ex);
		}
		return result;
	}
	
	/**
	 * Method to parse a json contacts response and convert it into a
	 * collection of Matrix contact objects.
	 * @param inputStream The stream holding the json response
	 * @return A list of 0 or more contacts
	 */
	public ApiTypeResultList<IMraContact> parseContacts(InputStream inputStream) {
		List<IMraContact> result = new ArrayList<IMraContact>();
		try {
			String json = MraApiGateway.readStream(inputStream);
			Logger.debug(TAG, "Json: " + json);
			JsonParser jp = new JsonParser();
			JsonObject jo = jp.parse(json).getAsJsonObject();
			// "Contacts" must exist and be an array; otherwise the error is logged and the list is
			// empty. Contacts mapped before a failing element are kept.
			JsonArray jsonArray = jo.get("Contacts").getAsJsonArray();
			Gson gson = new GsonBuilder().create();
			for(int i = 0; i < jsonArray.size(); i++) {
				Logger.debug(TAG, "Json " + i + ": " + jsonArray.get(i).toString());
				MatrixContact contact = gson.fromJson(jsonArray.get(i), MatrixContact.class);
				result.add(contact);
			}
		} catch (Exception ex) {
			Logger.reportError(TAG, "Error converting JSON to contact", ex);
		}
		// Sorting runs outside the try, so partial results are still ordered by last name.
		Collections.sort(result, new ContactLastNameComparator());
		return new ApiTypeResultList<IMraContact>(result);
	}
	
	/**
	 * Method to build the list of "carts" this contact currently has on the 
	 * server.
	 * @param	contact		The JsonObject that represents this contact
	 * @return	The list of carts, may return empty, but NEVER NULL
	 */
	private List<MraCartInfo> buildCarts(JsonObject contact) {
		List<MraCartInfo> list = new ArrayList<MraCartInfo>();
		String contactId = contact.getAsJsonPrimitive("ID").getAsString();
		// Get the contact cart
		int count = 0;
		if(contact.has("TotalInCart")) {
			JsonPrimitive po = contact.getAsJsonPrimitive("TotalInCart");
			if(po != null) {
				count = po.getAsInt();
			}
		}
		MraCartInfo contactCart = new MraCartInfo(contactId, count, MraCartInfo.CartType.ContactCart);
		list.add(contactCart);
		
		// Get the favorites cart
		count = 0;
		if(contact.has("TotalFavorites")) {
			JsonPrimitive po = contact.getAsJsonPrimitive("TotalFavorites");
			if(po != null) {
				count = po.getAsInt();
			}
		}
		MraCartInfo favoritesCart = new MraCartInfo(contactId, count, MraCartInfo.CartType.Favorite);
		list.add(favoritesCart);
		
		// Get the possibilities cart
		count = 0;
		if(contact.has("TotalPossibilities")) {
			JsonPrimitive po = contact.getAsJsonPrimitive("TotalPossibilities");
			if(po != null) {
				count = po.getAsInt();
			}
		}
		MraCartInfo possibilitiesCart = new MraCartInfo(contactId, count, MraCartInfo.CartType.Possibility);
		list.add(possibilitiesCart);
		return list;
	}
	
	/**
	 * Builds one entry per saved search, with the count set to -1. A missing "SavedSearches" key
	 * gives an empty list. Each entry needs "ID" and "Name", or the whole contact parse fails.
	 */
	private List<MraCartInfo> buildSavedSearchCarts(JsonObject contact) {
		List<MraCartInfo> list = new ArrayList<MraCartInfo>();
		if(contact.has("SavedSearches")) {
			JsonArray jsonArray = contact.getAsJsonArray("SavedSearches");
			for(int i = 0; i < jsonArray.size(); i++) {
				JsonElement je = jsonArray.get(i);
				if(je != null) {
					JsonObject jo = je.getAsJsonObject();
					if(jo != null) {
						String id = jo.getAsJsonPrimitive("ID").getAsString();
						String name = jo.getAsJsonPrimitive("Name").getAsString();
						MraCartInfo cart = new MraCartInfo(id, name, -1, MraCartInfo.CartType.SavedSearch);
						list.add(cart);
					}
				}
			}
		}
		return list;
	}	
	
	/**
	 * Same shape as the saved searches, but the entry name comes from "Subject".
	 */
	private List<MraCartInfo> buildAutoEmailCarts(JsonObject contact) {
		List<MraCartInfo> list = new ArrayList<MraCartInfo>();
		if(contact.has("AutoEmails")) {
			JsonArray jsonArray = contact.getAsJsonArray("AutoEmails");
			for(int i = 0; i < jsonArray.size(); i++) {
				JsonElement je = jsonArray.get(i);
				if(je != null) {
					JsonObject jo = je.getAsJsonObject();
					if(jo != null) {
						String id = jo.getAsJsonPrimitive("ID").getAsString();
						String subject = jo.getAsJsonPrimitive("Subject").getAsString();
						MraCartInfo cart = new MraCartInfo(id, subject, -1, MraCartInfo.CartType.AutoEmail);
						list.add(cart);
					}
				}
			}
		}
		return list;
	}
}
