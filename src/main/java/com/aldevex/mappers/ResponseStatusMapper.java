/*
 * Maps a generic status response onto a ResponseStatus model. parseStatus reads the stream and
 * hands the text to parseStatusJson, which callers in the package can also call directly with a
 * string.
 */
package com.aldevex.mappers;

import com.aldevex.apis.MraApiGateway;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.ResponseStatus;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseStatusMapper implements ResponseParser
{
    @Override
    public Object parse(InputStream inStream) throws IOException, AldeVexException
    {
        return parseStatus(inStream);
    }

    public ResponseStatus parseStatus(InputStream inStream)
    {
        String strJson = MraApiGateway.readStream(inStream);
        return parseStatusJson(strJson);
    }

    ResponseStatus parseStatusJson(String strJson)
    {
        Logger.debug("StatusResultMapper", "Result: " + strJson);

        // Created before parsing, so a body that is not a JSON object returns this default model
        // instead of null.
        ResponseStatus status = new ResponseStatus();

        JSONObject json;
        try
        {
            json = new JSONObject(strJson);
            status.setStatus(json.optString("status", null));
            status.setError(json.optString("error", null));
            status.setErrorTitle(json.optString("errorTitle", null));
            status.setMessage(json.optString("message", null));
            status.setAgentId(json.optString("agentId", null));
            // The successMessage key feeds the dialog message. Absent string keys stay null, and
            // skipAutoSignIn defaults to false.
            status.setDialogMessage(json.optString("successMessage", null));
            status.setSkipAutoSignIn(json.optBoolean("skipAutoSignIn", false));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return status;
    }
}
