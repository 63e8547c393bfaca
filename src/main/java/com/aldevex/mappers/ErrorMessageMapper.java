/*
 * Turns an error response body into a NetworkException by reading the string array under
 * "error-messages". The exception is returned, not thrown. A fixed fallback message covers an
 * empty array, a missing key or unparseable JSON.
 */
package com.aldevex.mappers;

import com.aldevex.apis.MraApiGateway;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseParser;
import com.aldevex.http.error.NetworkException;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorMessageMapper implements ResponseParser
{
    @Override
    public Object parse(InputStream inStream) throws IOException, AldeVexException
    {
        return parseErrors(inStream);
    }

    public NetworkException parseErrors(InputStream inStream)
    {
        try
        {
            String strJson = MraApiGateway.readStream(inStream);

            JSONObject json = new JSONObject(strJson);
            JSONArray errorResultSet = json.getJSONArray("error-messages");

            // With two or more entries, the first two become the exception's two arguments, so
            // ["Title", "Body", "x"] ignores "x". With exactly one entry, the single-argument form
            // is used.
            if (errorResultSet.length() > 1)
            {
                return new NetworkException(errorResultSet.getString(0), errorResultSet.getString(1));
            }
            else if (errorResultSet.length() > 0)
            {
                return new NetworkException(errorResultSet.getString(0));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // default for any other error
        return new NetworkException("Service is down. Please try again later.");
    }
}
