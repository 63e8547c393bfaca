/*
 * Gson adapter that writes a MarketRegion as an envelope of the form {"type": simple class name,
 * "properties": fields}. It reads that envelope back by resolving the name to a class in this
 * package and letting Gson fill that class from "properties". Deserialization expects exactly the
 * two keys that serialization writes.
 */
package com.aldevex.search;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ElementTypeAdapter implements
        JsonDeserializer<MarketRegion>,
        JsonSerializer<MarketRegion> {

    @Override
    public JsonElement serialize(MarketRegion data, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject output = new JsonObject();
        output.add("type", new JsonPrimitive(data.getClass().getSimpleName()));
        // Serializing against the runtime class writes the fields of the concrete subclass, not
        // only those that MarketRegion declares.
        output.add("properties", context.serialize(data, data.getClass()));
        return output;
    }

    @Override
    public MarketRegion deserialize(JsonElement json, Type t, JsonDeserializationContext ct)
            throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        String type = jsonObject.get("type").getAsString();
        JsonElement elem = jsonObject.get("properties");

        // "type" holds the simple name of a class in this package
        Class c;
        try {
            c = Class.forName("com.aldevex.search." + type);
        } catch (ClassNotFoundException e) {
            // A name with no matching class in this package is reported as a JsonParseException
            // that carries the lookup failure as its cause.
            throw new JsonParseException("Unknown element type: " + type, e);
        }

        return ct.deserialize(elem, c);
    }
}
