/*
 * Maps a login response JSON object onto a Login model. Both public parseLogin overloads, one
 * taking the raw stream and one an already-read string, feed parseLoginJson. It copies status,
 * error, names, agent id, the registration flag, the error type and favorite listings, tolerating
 * missing keys. A body that is not a JSON object falls back to a blank Login.
 */
package com.aldevex.mappers;

import android.text.TextUtils;

import com.aldevex.apis.MraApiGateway;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.Login;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginMapper implements ResponseParser
{
    @Override
    public Object parse(InputStream inStream) throws IOException, AldeVexException
    {
        return parseLogin(inStream);
    }

    public Login parseLogin(InputStream inStream)
    {
        String strJson = MraApiGateway.readStream(inStream);
        return parseLoginJson(strJson);
    }

    /**
     * Lets a caller that already holds the body as a string skip the stream read.
     */
    public Login parseLogin(String json)
    {
        return parseLoginJson(json);
    }

    Login parseLoginJson(String json)
    {
        Login login;

        try
        {
            com.aldevex.models.Login ml;

            JSONObject jsonMasterLogin = new JSONObject(json);
            ml = new com.aldevex.models.Login();

            // optString with a null fallback leaves absent keys as null rather than empty strings.
            ml.setStatus(jsonMasterLogin.optString("status", null));
            ml.setError(jsonMasterLogin.optString("error", null));

            String firstName = jsonMasterLogin.optString("first_name", null);
            // The snake_case key wins. The camelCase key is tried only when it is absent or empty,
            // so first_name "" with firstName "A" gives "A".
            if (TextUtils.isEmpty(firstName))
            {
                firstName = jsonMasterLogin.optString("firstName", null);
            }
            ml.setFirstName(firstName);

            String lastName = jsonMasterLogin.optString("last_name", null);
            if (TextUtils.isEmpty(lastName))
            {
                lastName = jsonMasterLogin.optString("lastName", null);
            }
            ml.setLastName(lastName);

            String agentId = jsonMasterLogin.optString("agent_id", null);
            ml.setAgentId(agentId);

            // Only the number 1 counts as registered; a missing key, 0 or 2 all give false.
            boolean isVowRegistered = jsonMasterLogin.optInt("vow_registered", 0) == 1;
            ml.setVowRegistered(isVowRegistered);

            String errorType = jsonMasterLogin.optString("error_type", null);
            // Only "needs_password", in any case, sets NEEDS_PASSWORD; otherwise the model keeps
            // its own error type.
            if (errorType != null && "needs_password".equalsIgnoreCase(errorType))
            {
                ml.setErrorType(Login.NEEDS_PASSWORD);
            }

            List<com.aldevex.models.Favorite> favoriteListingsList = new ArrayList<com.aldevex.models.Favorite>();
            JSONArray jsonFavoriteListings = jsonMasterLogin.optJSONArray("favorite_listings");
            if(jsonFavoriteListings != null)
            {
                for (int i = 0; i < jsonFavoriteListings.length(); i++)
                {
                    JSONObject jsonFavorite = jsonFavoriteListings.optJSONObject(i);
                    // Entries that are not objects, or that lack either key, are skipped. mls_id
                    // goes first to the Favorite constructor, and optString turns a numeric value
                    // such as 5 into "5".
                    if( jsonFavorite != null &&
                            jsonFavorite.has("mls_number") &&
                            jsonFavorite.has("mls_id"))
                    {
                        com.aldevex.models.Favorite listing = new com.aldevex.models.Favorite(
                                jsonFavorite.optString("mls_id"),
                                jsonFavorite.optString("mls_number"));

                        favoriteListingsList.add(listing);
                    }
                }

                // Set only when the array exists, so a missing key leaves the model's default
                // while an empty array sets an empty list.
                ml.setFavoriteListings(favoriteListingsList);
            }

            login = ml;

        }
        catch (JSONException e)
        {
            e.printStackTrace();
            login = new Login();
        }


        return login;
    }

}
