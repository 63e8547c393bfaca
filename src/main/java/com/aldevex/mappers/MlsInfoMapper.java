/*
 * Parses a JSON object keyed by MLS id into a map from integer id to MlsInfo, holding each entry's
 * name and reciprocity icon URL. Any JSON error is rethrown as an IOException with a user-facing
 * message.
 */
package com.aldevex.mappers;

import com.aldevex.apis.MraApiGateway;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.ApiTypeResultMap;
import com.aldevex.models.MlsInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class MlsInfoMapper implements ResponseParser
{
    @Override
    public Object parse(InputStream inputStream) throws IOException, AldeVexException
    {
        return parseMlsInfo(inputStream);
    }

    public ApiTypeResultMap<Integer, MlsInfo> parseMlsInfo(InputStream inputStream) throws IOException, AldeVexException
    {
        Map<Integer, MlsInfo> mapMlsInfo = new HashMap<Integer, MlsInfo>();

        try
        {
            JSONObject jsonMlsInfo = new JSONObject(MraApiGateway.readStream(inputStream));
            Iterator<String> it = jsonMlsInfo.keys();

            while(it.hasNext())
            {
                String mlsIdStr = it.next();
                JSONObject json = jsonMlsInfo.getJSONObject(mlsIdStr);

                String name = json.optString("name", null);
                String iconUrl = json.optString("reciprocity_icon", null);
                // Keys must be decimal integers. A key like "abc" throws NumberFormatException,
                // which the JSONException handler does not catch. Keys "7" and "07" both map to 7,
                // so the later one wins.
                MlsInfo mlsInfo = new MlsInfo(Integer.parseInt(mlsIdStr), name, iconUrl);
                mapMlsInfo.put(Integer.parseInt(mlsIdStr), mlsInfo);

                // Removes each processed key from the parsed object through the iterator.
                it.remove();
            }
        }
        catch(org.json.JSONException exc)
        {
            throw new IOException("There was an error while trying to load required MLS data. Please try again.");
        }

        return new ApiTypeResultMap<Integer, MlsInfo>(mapMlsInfo);
    }
}
