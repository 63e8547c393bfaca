/*
 * Turns a JSON response with a top-level carts array into a result list of MraCartInfo, reading
 * the id and name of each entry. parse is the ResponseParser entry point used with fetchModel and
 * delegates to parseCarts.
 */
package com.aldevex.apis.paragon.parsers;

import com.aldevex.apis.MraApiGateway;
import com.aldevex.apis.MraCartInfo;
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

public class CartInfoParser implements ResponseParser {

    private static final String logTag = CartInfoParser.class.getSimpleName();

    @Override
    public Object parse(InputStream stream) throws IOException, AldeVexException {
        return this.parseCarts(stream);
    }

    /**
     * Never returns null. Any failure, from reading the stream to a missing id or name, is logged,
     * and the entries parsed so far are returned; if the third entry has no name, the result holds
     * the first two.
     */
    public ApiTypeResultList<MraCartInfo> parseCarts(InputStream stream) {
        List<MraCartInfo> cartInfoList = new ArrayList<MraCartInfo>();

        try {
            String response = MraApiGateway.readStream(stream);
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("carts");

            final int count = jsonArray.length();

            for (int i=0; i<count; i++) {
                jsonObject = jsonArray.getJSONObject(i);
                String id = jsonObject.getString("id");
                String name = jsonObject.getString("name");
                cartInfoList.add(new MraCartInfo(id, name, -1));
            }
        }
        catch (Exception e) {
            Logger.reportError(logTag, "Error converting JSON to CartInfo", e);
        }

        return new ApiTypeResultList<MraCartInfo>(cartInfoList);
    }
}
