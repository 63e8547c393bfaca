/*
 * Reads the whole response body as a string, logs it at debug level and binds it with Gson to
 * EditProfileData. Malformed JSON yields an empty EditProfileData instead of an exception.
 */
package com.aldevex.mappers;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.aldevex.apis.MraApiGateway;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.EditProfileData;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.io.InputStream;

public class EditProfileMapper implements ResponseParser
{
    private static final String TAG = EditProfileMapper.class.getSimpleName();

    @Override
    public Object parse(InputStream inStream) throws IOException, AldeVexException
    {
        return parseEditProfile(inStream);
    }

    public EditProfileData parseEditProfile(InputStream inStream) throws IOException, AldeVexException
    {
        EditProfileData profileResult;
        try
        {
            String strJson = MraApiGateway.readStream(inStream);
            // The full body is logged, including every profile field it carries.
            Logger.debug(TAG, "Result: " + strJson);
            Gson gson = new Gson();
            profileResult = gson.fromJson(strJson, EditProfileData.class);
        }
        catch (JsonSyntaxException e)
        {
            e.printStackTrace();
            // A syntax error gives a default-constructed model rather than null.
            profileResult = new EditProfileData();
        }

        return profileResult;
    }
}
