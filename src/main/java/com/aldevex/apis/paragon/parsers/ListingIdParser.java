/*
 * Reads the listing_ids array from a JSON response into a list of strings, used for both cart
 * contents and saved-search results. parse delegates to parseListingIds for the ResponseParser
 * contract.
 */
package com.aldevex.apis.paragon.parsers;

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

public class ListingIdParser implements ResponseParser {

    private static final String logTag = ListingIdParser.class.getSimpleName();

    @Override
    public Object parse(InputStream stream) throws IOException, AldeVexException {
        return this.parseListingIds(stream);
    }

    /**
     * Never returns null; a read or JSON error is logged and leaves whatever ids were collected
     * before it.
     */
    public ApiTypeResultList<String> parseListingIds(InputStream stream) {
        List<String> listingIdList = new ArrayList<String>();

        try {
            String response = MraApiGateway.readStream(stream);
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("listing_ids");

            final int count = jsonArray.length();
            for (int i=0; i < count; i++) {
                // optString converts non-string values to text, so a numeric id 12345 becomes
                // "12345".
                String id = jsonArray.optString(i);
                listingIdList.add(id);
            }
        }
        catch (Exception e) {
            Logger.reportError(logTag, "Error converting JSON to CartInfo", e);
        }

        return new ApiTypeResultList<String>(listingIdList);
    }
}
