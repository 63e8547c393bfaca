/*
 * Parses a JSON object whose saved_search_ids array holds rows of id and name into a SavedSearch
 * list. Errors are logged, not thrown.
 */
package com.aldevex.mappers;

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

public class SavedSearchMapper implements ResponseParser
{
    private static final String TAG = SavedSearchMapper.class.getSimpleName();

    @Override
    public Object parse(InputStream inStream) throws IOException, AldeVexException
    {
        return parseSavedSearches(inStream);
    }

    public ApiTypeResultList<SavedSearch> parseSavedSearches(InputStream inStream)
    {
        // Created before the try so that a failure still returns the rows added before it. For
        // example, three rows where the second lacks name yield a list with only the first.
        List<SavedSearch> searches = new ArrayList<SavedSearch>();
        try
        {
            String strJson = MraApiGateway.readStream(inStream);
            Logger.debug(TAG, "Json: " + strJson);

            JSONObject json = new JSONObject(strJson);
            JSONArray searchesJson = json.getJSONArray("saved_search_ids");
            for (int i = 0; i < searchesJson.length(); i++)
            {
                JSONObject row = searchesJson.getJSONObject(i);
                // getString requires both keys; a missing one throws and stops the loop.
                String id = row.getString("id");
                String name = row.getString("name");

                searches.add(new SavedSearch(id, name));
            }

        }
        catch (Exception e)
        {
            Logger.reportError(TAG, "Error converting JSON to SavedSearch", e);
        }

        return new ApiTypeResultList<SavedSearch>(searches);
    }
}
