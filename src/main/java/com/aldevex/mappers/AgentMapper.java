/*
 * Decodes a response body that is a top-level JSON array into a list of Agent objects. It streams
 * the array with a Gson JsonReader and binds each element to Agent as it is read. An empty array
 * gives an empty result list.
 */
package com.aldevex.mappers;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.Agent;
import com.aldevex.models.ApiTypeResultList;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class AgentMapper implements ResponseParser
{
    @Override
    public Object parse(InputStream inStream) throws IOException, AldeVexException
    {
        return parseAgents(inStream);
    }

    public ApiTypeResultList<Agent> parseAgents(InputStream inStream)
    {
        JsonReader reader;
        try
        {
            reader = new JsonReader(new InputStreamReader(inStream, "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            // Every Java platform must support UTF-8, so this empty-result branch is not expected
            // to run.
            e.printStackTrace();
            return new ApiTypeResultList<Agent>();
        }

        Gson gson = new Gson();
        List<Agent> agents = new ArrayList<Agent>();

        try
        {
            reader.beginArray();
            while (reader.hasNext())
            {
                agents.add((Agent) gson.fromJson(reader, Agent.class));
            }
            reader.endArray();
            reader.close();

        }
        catch (IOException e)
        {
            // Read failures leave as an unchecked RuntimeException that wraps the IOException.
            throw new RuntimeException(e);
        }

        return new ApiTypeResultList<Agent>(agents);
    }
}
