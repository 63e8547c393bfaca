/*
 * Builds SavedSearch objects from the id and name of each entry in a response's saved_searches
 * array. parse delegates to parseSavedSearches so that fetchModel can use this class as a
 * ResponseParser.
 */
package com.aldevex.apis.paragon.parsers;

import com.aldevex.apis.MraApiGateway;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.models.SavedSearch;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SavedSearchParser implements ResponseParser {
    @Override
    public Object parse(InputStream stream) throws IOException, AldeVexException {
        return this.parseSavedSearches(stream);
    }

    /**
     * Always returns a list. A read or JSON error is caught and logged under a fixed tag, and the
     * searches read before it are kept.
     */
    public ApiTypeResultList<SavedSearch> parseSavedSearches(InputStream stream) {
        List<SavedSearch> searchList = new ArrayList<SavedSearch>();
        try {
            String response = MraApiGateway.readStream(stream);
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("saved_searches");

            final int count = jsonArray.length();

            for (int i=0; i<count; i++) {
                jsonObject = jsonArray.getJSONObject(i);
                // getString requires both keys, unlike the optString calls in ContactParser, so
                // one incomplete entry ends parsing of the rest of the array.
                String id = jsonObject.getString("id");
                String name = jsonObject.getString("name");
                searchList.add(new SavedSearch(id, name));
            }
        }
        catch (Exception e) {
            Logger.reportError("SavedSearchResultMapper", "Error converting JSON to SavedSearch", e);
        }

        return new ApiTypeResultList<SavedSearch>(searchList);
    }
}
