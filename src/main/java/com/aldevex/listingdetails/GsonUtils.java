/*
 * Reads a named member of a Gson JsonObject as a string, int or double, returning null, 0 or 0.0
 * when the object is null, the member is absent or it holds JSON null.
 */
package com.aldevex.listingdetails;

import com.google.gson.JsonObject;

/**
 * Null-safe helpers for reading values from a JSON object.
 */
public class GsonUtils {

    public static String getString(JsonObject data, String name) {
        String result = null;

        // A default result cannot be told apart from a stored zero or an absent key; a member of
        // another kind still goes to Gson's getAs conversion, which may throw.
        if (data != null && data.has(name) && !data.get(name).isJsonNull()) {
            result = data.get(name).getAsString();
        }

        return result;
    }

    public static int getInt(JsonObject data, String name) {
        int result = 0;

        if (data != null && data.has(name) && !data.get(name).isJsonNull()) {
            result = data.get(name).getAsInt();
        }

        return result;
    }

    public static double getDouble(JsonObject data, String name) {
        double result = 0.0;

        if (data != null && data.has(name) && !data.get(name).isJsonNull()) {
            result = data.get(name).getAsDouble();
        }

        return result;
    }
}
