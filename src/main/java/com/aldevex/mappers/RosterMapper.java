package com.aldevex.mappers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.aldevex.apis.ExcludedClassStrategy;
import com.aldevex.apis.MraApiGateway;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.Agent;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.models.RosterAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RosterMapper implements ResponseParser
{
    /**
     * Lenient adapter for Boolean and boolean fields: accepts true/false, null, numbers (any
     * nonzero is true, so 0 is false and 2 is true) and strings via Boolean.parseBoolean ("TRUE"
     * is true, "yes" is false). Objects or arrays throw.
     */
    private static final TypeAdapter<Boolean> BOOLEAN_ADAPTER = new TypeAdapter()
    {

        /**
         * Writes one JSON value (an array, object, string, number, boolean or null)
         * for {@code value}.
         *
         * @param value the Java object to write. May be null.
         */
        @Override
        public void write(JsonWriter out, Object value) throws IOException
        {
            writeBoolean(out, (Boolean) value);
        }

        /**
         * Reads one JSON value (an array, object, string, number, boolean or null)
         * and converts it to a Java object. Returns the converted object.
         *
         * @return the converted Java object. May be null.
         */
        @Override
        public Object read(JsonReader in) throws IOException
        {
            return readBoolean(in);
        }

        public void writeBoolean(JsonWriter writer, Boolean value) throws IOException
        {
            if(value == null)
                writer.nullValue();
            else
                writer.value(value.booleanValue());
        }

        public Boolean readBoolean(JsonReader reader) throws IOException
        {
            JsonToken peek = reader.peek();
            switch (peek)
            {
                case BOOLEAN:
                    return reader.nextBoolean();
                case NULL:
                    reader.nextNull();
                    return null;
                case NUMBER:
                    double asDouble = reader.nextDouble();
                    return asDouble != 0;
                case STRING:
                    return Boolean.parseBoolean(reader.nextString());
                default:
                    throw new IllegalStateException("Expected BOOLEAN or NUMBER but was " + peek);
            }
        }
    };

    @Override
    public Object parse(InputStream inputStream) throws IOException, AldeVexException
    {
        return parseRoster(inputStream);
    }

    /**
     * The response must be a JSON object. An "error" key throws AldeVexException with its
     * text before any results are read.
     */
    public ApiTypeResultList<RosterAgent> parseRoster(InputStream inputStream) throws IOException, AldeVexException
    {
        List<RosterAgent> agents = new ArrayList<RosterAgent>();
        String response = MraApiGateway.readStream(inputStream);

        JsonElement jse = new JsonParser().parse(response);
        JsonObject result = jse.getAsJsonObject();

        if (result.has("error"))
        {
            throw new AldeVexException( result.get("error").getAsString() );
        }

        // "results" must exist and be an array, or parsing fails.
        JsonArray agentResults = result.get("results").getAsJsonArray();

        // Registered for both types because Gson treats the Boolean wrapper and primitive boolean
        // as separate types.
        Gson gson = new GsonBuilder()
                                      .registerTypeAdapter(Boolean.class, BOOLEAN_ADAPTER)
                                      .registerTypeAdapter(Boolean.TYPE, BOOLEAN_ADAPTER)
                                      .setExclusionStrategies(new ExcludedClassStrategy(Agent.class))
                                      .create();

        for(int i=0; i < agentResults.size(); i++)
        {
            RosterAgent agent = gson.fromJson(agentResults.get(i), RosterAgent.class);

            // Runs on each agent after Gson has filled in its fields.
            agent.addOfficeNameToExtras();
            agents.add(agent);
        }

        return new ApiTypeResultList<RosterAgent>(agents);
    }
}
