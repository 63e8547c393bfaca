/*
 * Reads a JSON array of rows, each with an mls_id and an agent object. For each row it builds an
 * Office from the agent's office fields and stores it in the MlsSwitcher singleton under that MLS
 * id. The work is a side effect, and the method returns null whatever happens. A failure part way
 * through leaves earlier rows' offices stored and skips the rest.
 */
package com.aldevex.mappers;

import com.aldevex.apis.MraApiGateway;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.models.Office;
import com.aldevex.util.Logger;
import com.aldevex.util.MlsSwitcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfficeMapper implements ResponseParser
{
    private static final String TAG = OfficeMapper.class.getSimpleName();

    @Override
    public Object parse(InputStream inStream) throws IOException, AldeVexException
    {
        return parseOffices(inStream);
    }

    public ApiTypeResultList<Office> parseOffices(InputStream inStream)
    {
        Office office;
        try
        {
            // Fetched once before the loop and reused for every row.
            final MlsSwitcher mlsSwitcher = MlsSwitcher.getInstance();
            List<Office> offices = new ArrayList<>();

            JSONArray officeJson = new JSONArray(MraApiGateway.readStream(inStream));
            for (int i = 0; i < officeJson.length(); i++)
            {
                JSONObject row = (JSONObject) officeJson.get(i);
                // A row without an agent object or an integer mls_id throws, which ends the loop
                // for all later rows.
                JSONObject agentJson = row.getJSONObject("agent");

                int mlsId = row.getInt("mls_id");
                office = new Office();

                // Each field is copied only when its key exists, so absent keys leave the Office's
                // defaults in place.
                if (agentJson.has("office_id"))
                    office.setOfficeId(agentJson.getString("office_id"));
                if (agentJson.has("agent_id"))
                    office.setAgentId(agentJson.getString("agent_id"));
                if (agentJson.has("office_full_name"))
                    office.setName(agentJson.getString("office_full_name"));
                if (agentJson.has("office_phone"))
                    office.setPhone(agentJson.getString("office_phone"));
                if (agentJson.has("email_address"))
                    office.setEmail(agentJson.getString("email_address"));
                if (agentJson.has("address"))
                    office.setStreet(agentJson.getString("address"));
                if (agentJson.has("city"))
                    office.setCity(agentJson.getString("city"));
                if (agentJson.has("state"))
                    office.setState(agentJson.getString("state"));
                if (agentJson.has("zip"))
                    office.setPostalCode(agentJson.getString("zip"));
                if (agentJson.has("broker_logo"))
                    office.setLogo(agentJson.getString("broker_logo"));

                // Rows that share an mls_id call setOffice again with the later office.
                mlsSwitcher.setOffice(mlsId, office);
            }

        }
        catch (Exception e)
        {
            Logger.reportError(TAG, "Error converting JSON to Office", e);
        }

        return null;
    }
}
