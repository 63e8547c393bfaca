/*
 * Base class for chat response parsers: subclasses implement parse and call the shared parseJson
 * helper. parseJson reads the whole body into memory, decodes it as UTF-8, logs it and returns it
 * as a JSONObject.
 */
package com.aldevex.chat.parsers;

import android.text.TextUtils;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.http.HttpUtils;
import com.aldevex.http.ResponseParser;
import com.aldevex.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChatResponseParser<Output> implements ResponseParser<Output> {

    private static final String TAG = ChatResponseParser.class.getSimpleName();

    public static JSONObject parseJson(InputStream inputStream) throws IOException {
        InputStream copy = HttpUtils.copyStream(inputStream);
        JSONObject topWrapper = null;
        byte[] buffer = new byte[4096];

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int bytesRead;
        // The loop ends when read() returns -1 at end of stream, and also on a zero-length read.
        while ((bytesRead = copy.read(buffer)) > 0) {
            baos.write(buffer, 0, bytesRead);
        }

        // An empty body returns null instead of throwing, so callers must check for null. A
        // whitespace-only body throws the error_server_code_4 message.
        if (baos.size() > 0) {
            String json = new String(baos.toByteArray(), "UTF-8").trim();
            Logger.debug(TAG, "Response: " + json);

            if (!TextUtils.isEmpty(json)) {

                try {
                    topWrapper = new JSONObject(json);

                } catch (JSONException e) {
                    // Invalid JSON becomes an IOException carrying a localized resource message,
                    // and the JSON parser's own message is dropped.
                    throw new IOException(BaseApplication.getAppResources().getString(R.string.error_server_code_5));
                }

            } else {

                throw new IOException(BaseApplication.getAppResources().getString(R.string.error_server_code_4));
            }
        }

        return topWrapper;
    }
}
