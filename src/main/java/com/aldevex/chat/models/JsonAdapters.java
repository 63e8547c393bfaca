package com.aldevex.chat.models;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class JsonAdapters {

    public static class DateDeserializer implements JsonDeserializer<Date> {
        /**
         * The trailing 'Z' is matched as literal text, not as a zone, so the formatter is set to
         * read the time in UTC. One formatter instance is shared by all calls.
         */
        private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        static {
            DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        public Date deserialize(JsonElement json, Type typeOfT,
                                JsonDeserializationContext context) throws JsonParseException
        {
            return parseDate(json, typeOfT, context);
        }

        public Date parseDate(JsonElement json, Type typeOfT,
                                  JsonDeserializationContext context) throws JsonParseException
        {
            Date date = null;
            try {
                date = DATE_FORMAT.parse(json.getAsString());
            }
            catch(ParseException pe) {
                // Unparseable dates yield null
            }
            return date;
        }
    }
}
