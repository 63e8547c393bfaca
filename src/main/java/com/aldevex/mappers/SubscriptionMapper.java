/*
 * Copies the fields of a subscription status JSON object into an AgentSubscription, each only when
 * its key is present, so absent keys keep the model's defaults. Any exception, including a body
 * that is not a JSON object, makes the method return null instead of a partly filled model.
 */
package com.aldevex.mappers;

import com.aldevex.apis.MraApiGateway;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.AgentSubscription;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class SubscriptionMapper implements ResponseParser
{
    private static final String TAG = SubscriptionMapper.class.getSimpleName();

    @Override
    public Object parse(InputStream inStream) throws IOException, AldeVexException
    {
        return parseSubscription(inStream);
    }

    public AgentSubscription parseSubscription(InputStream inStream)
    {
        // Read outside the try, so anything thrown while reading the stream escapes instead of
        // producing null.
        String strJson = MraApiGateway.readStream(inStream);

        AgentSubscription subscription = new AgentSubscription();
        JSONObject json;
        try
        {
            json = new JSONObject(strJson);

            if (json.has("Trial"))
            {
                subscription.setTrial(json.getString("Trial"));
            }

            if (json.has("TrialExpired"))
            {
                subscription.setTrialExpired(json.getString("TrialExpired"));
            }

            if (json.has("Subscription"))
            {
                subscription.setSubscription(json.getString("Subscription"));
            }

            if (json.has("PayingMember"))
            {
                subscription.setPayingMember(json.getString("PayingMember"));
            }

            if (json.has("AgentID"))
            {
                // The AgentID key fills the username field.
                subscription.setUsername(json.getString("AgentID"));
            }

            if (json.has("FirstName"))
            {
                subscription.setFirstName(json.getString("FirstName"));
            }

            if (json.has("LastName"))
            {
                subscription.setLastName(json.getString("LastName"));
            }

            if (json.has("error"))
            {
                // A server error text is stored on the model rather than raised, alongside any
                // other fields present.
                subscription.setError(json.getString("error"));
            }

            if (json.has("EmailAddress"))
            {
                subscription.setEmailAddress(json.getString("EmailAddress"));
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Discards any fields already set, so the caller gets null rather than a partial
            // subscription.
            subscription = null;
        }

        return subscription;
    }
}
