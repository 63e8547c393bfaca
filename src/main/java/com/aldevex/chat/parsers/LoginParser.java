/*
 * Parses a login response into a ChatJsonWrapper around the top-level JSON object. parse()
 * delegates to parseWrapper, which passes the stream through HttpUtils.copyStream before parseJson
 * reads it.
 */
package com.aldevex.chat.parsers;

import com.aldevex.chat.models.ChatJsonWrapper;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.HttpUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class LoginParser extends ChatResponseParser<ChatJsonWrapper> {

    @Override
    public ChatJsonWrapper parse(InputStream inputStream) throws IOException, AldeVexException {
        return parseWrapper(inputStream);
    }

    public ChatJsonWrapper parseWrapper(InputStream inputStream) throws IOException, AldeVexException {
        InputStream copy = HttpUtils.copyStream(inputStream);
        JSONObject topWrapper = ChatResponseParser.parseJson(copy);

        // An empty body gives a wrapper around null.
        return new ChatJsonWrapper(topWrapper);
    }
}
