/*
 * Maps JSON contact payloads onto ParagonContact objects. parseContacts reads a contacts array and
 * sorts the result by last name, while parseContact reads a single object. parse, the
 * ResponseParser entry point, delegates to the single-object form. Both routes share
 * parseContactJson, which expects each record's fields under a value key and picks out the primary
 * email, the primary phone and any named carts.
 */
package com.aldevex.apis.paragon.parsers;

import android.text.TextUtils;

import com.aldevex.apis.IMraContact;
import com.aldevex.apis.MraApiGateway;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.apis.helpers.ContactLastNameComparator;
import com.aldevex.apis.paragon.models.ParagonContact;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactParser implements ResponseParser {

    private static final String logTag = ContactParser.class.getSimpleName();

    @Override
    public Object parse(InputStream stream) throws IOException, AldeVexException {
        return this.parseContact(stream);
    }

    /**
     * Returns a non-null list; a JSON error stops the loop and is logged, leaving the contacts
     * parsed before it.
     */
    public ApiTypeResultList<IMraContact> parseContacts(InputStream stream) {
        String jsonString = MraApiGateway.readStream(stream);

        List<IMraContact> contacts = new ArrayList<IMraContact>();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray jsonArray = jsonObject.getJSONArray("contacts");
            final int count = jsonArray.length();
            for (int i = 0; i < count; i++) {
                jsonObject = jsonArray.getJSONObject(i);
                contacts.add(parseContactJson(jsonObject));
            }
        }
        catch (Exception e) {
            Logger.reportError(logTag, "Error converting JSON to contact", e);
        }
        // Sorting happens after the try block, so partial results are ordered too.
        Collections.sort(contacts, new ContactLastNameComparator());
        return new ApiTypeResultList<IMraContact>(contacts);
    }

    /**
     * Returns null, after logging, when the stream can't be read or the JSON is malformed.
     */
    public ParagonContact parseContact(InputStream stream) {
        ParagonContact contact = null;
        try {
            String jsonString = MraApiGateway.readStream(stream);
            JSONObject jsonObject = new JSONObject(jsonString);
            contact = parseContactJson(jsonObject);
        }
        catch (Exception e) {
            Logger.reportError(logTag, "Error converting JSON to contact", e);
        }
        return contact;
    }

    /**
     * Requires a value object and an integer id, whose absence throws JSONException to the caller;
     * names default to the empty string through optString.
     */
    private ParagonContact parseContactJson(JSONObject jsonObject) throws JSONException {
        jsonObject = jsonObject.getJSONObject("value");

        int id = jsonObject.getInt("id");
        String firstName = jsonObject.optString("firstname");
        String lastName = jsonObject.optString("lastname");

        ParagonContact paragonContact = new ParagonContact(id, firstName, lastName);

        JSONArray jsonArray = jsonObject.optJSONArray("email");
        if (jsonArray != null) {
            // Every entry is checked, so if several are marked primary the last one wins; with
            // none marked, the email stays null.
            for (int e = 0; e < jsonArray.length(); e++) {
                JSONObject contactInfoObj = jsonArray.getJSONObject(e);
                if (contactInfoObj.optBoolean("primary", false)) {
                    paragonContact.setEmail(contactInfoObj.optString("email"));
                }
            }
        }

        jsonArray = jsonObject.optJSONArray("phone");
        if (jsonArray != null) {
            for (int p = 0; p < jsonArray.length(); p++) {
                JSONObject contactInfoObj = jsonArray.getJSONObject(p);
                // Same rule as email: the last primary phone wins, and only that number is kept,
                // so home, office and mobile stay unset here.
                if (contactInfoObj.optBoolean("primary", false)) {
                    paragonContact.setPrimaryPhone(contactInfoObj.optString("phone"));
                }
            }
        }

        jsonArray = jsonObject.optJSONArray("carts");
        if (jsonArray != null) {
            List<MraCartInfo> carts = new ArrayList<MraCartInfo>();
            for (int c = 0; c < jsonArray.length(); c++) {
                JSONObject contactInfoObj = jsonArray.getJSONObject(c);
                String cartId = contactInfoObj.optString("id");
                String cartName = contactInfoObj.optString("name");
                // Carts missing either an id or a name are dropped, so an array holding only such
                // entries yields an empty cart list rather than null.
                if (!TextUtils.isEmpty(cartId) && !TextUtils.isEmpty(cartName)) {
                    carts.add(new MraCartInfo(cartId, cartName, -1));
                }
            }
            // Set only when the carts array exists; otherwise the contact's carts stay null.
            paragonContact.setCarts(carts);
        }

        return paragonContact;
    }
}
