/*
 * Parses a JSON object whose keys are group titles and whose values are arrays of MLS entries into
 * a TreeMap, so groups come back sorted by title. Each entry becomes an MLS with its id, name,
 * coordinates and free-MLS flag. Any failure is logged, and the whole result is null rather than
 * partial.
 */
package com.aldevex.mappers;

import android.text.TextUtils;

import com.aldevex.apis.MraApiGateway;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.ApiTypeResultMap;
import com.aldevex.models.MLS;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MlsListMapper implements ResponseParser
{
    private static final String TAG = MlsListMapper.class.getSimpleName();

    @Override
    public Object parse(InputStream inStream) throws IOException, AldeVexException
    {
        return parseMlsList(inStream);
    }

    public ApiTypeResultMap<String, ArrayList<MLS>> parseMlsList(InputStream inStream)
    {
        ApiTypeResultMap<String, ArrayList<MLS>> result = null;

        try
        {
            TreeMap<String, ArrayList<MLS>> mapMls = new TreeMap<String, ArrayList<MLS>>();

            String strJson = MraApiGateway.readStream(inStream);

            JSONObject jsonMlsResults = new JSONObject(strJson);
            Iterator<String> it = jsonMlsResults.keys();
            while (it.hasNext())
            {
                String itemKey = it.next();

                // The casts require an array for each key and an object for each element; anything
                // else throws ClassCastException, which is caught below.
                JSONArray mlsJSONArray = (JSONArray) jsonMlsResults.get(itemKey);

                ArrayList<MLS> mlsList = new ArrayList<MLS>();
                for (int i = 0; i < mlsJSONArray.length(); i++)
                {
                    JSONObject mlsJSON = (JSONObject) mlsJSONArray.get(i);

                    int mlsId = mlsJSON.optInt("id", 0);
                    // A missing id becomes 0 and a missing name becomes an empty string.
                    String mlsName = mlsJSON.optString("name");
                    MLS mls = new MLS(mlsId, mlsName);
                    // The group key "_nearby", in any letter case, marks every MLS in it as
                    // nearby.
                    mls.setNearby("_nearby".equalsIgnoreCase(itemKey));

                    if (!TextUtils.isEmpty(itemKey))
                    {
                        mls.setTitle(itemKey);
                    }

                    if (mlsJSON.has("lat"))
                        mls.setLatitude(mlsJSON.optDouble("lat", 0.0));

                    if (mlsJSON.has("lon"))
                        mls.setLongitude(mlsJSON.optDouble("lon", 0.0));

                    // Only the value 1 marks the MLS active; without the key the model keeps its
                    // own default.
                    if (mlsJSON.has("enable_free_mls"))
                        mls.setActive(mlsJSON.optInt("enable_free_mls", 0) == 1);

                    mlsList.add(mls);

                    // Because the put happens inside the inner loop, a key with an empty array
                    // gets no entry in the map.
                    mapMls.put(itemKey, mlsList);
                }
            }

            result = new ApiTypeResultMap<String, ArrayList<MLS>>(mapMls);
        }
        catch (Exception e)
        {
            Logger.reportError(TAG, "Error converting JSON to MLS List", e);
        }

        return result;
    }
}
