/*
 * Downloads a URL's body as a string off the main thread, then parses it as JSON on the main
 * thread for a callback. fetchJson adds a sponsoring agent header when the HomeAnnotation has a
 * non-empty custom field and retries failed downloads. deliverResult turns the string into a
 * JsonElement for onSuccess, or reports a parse failure or a missing body through onError.
 */
package com.aldevex.listingdetails.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtils;
import com.aldevex.search.HomeAnnotation;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * AsyncTask for fetching remote data from the back end
 */

public class JsonFetchTask extends AsyncTask<String, Void, String> {
    public interface Callback {
        void onSuccess(JsonElement json);
        void onError(Exception ex);
    }

    HomeAnnotation annotation;
    Callback  callback;
    int retryCount;

    public JsonFetchTask(HomeAnnotation data, Callback cb) {
        annotation = data;
        callback = cb;
        retryCount = 0;
    }

    @Override
    protected String doInBackground(String... params) {
        return fetchJson(params);
    }

    @Override
    public void onPostExecute(String s) {
        deliverResult(s);
    }

    /**
     * Only the first argument is used, as the URL; retryCount is a field, so it is shared across
     * the recursive retries.
     */
    protected String fetchJson(String... params) {
        String jsonString = null;

        try {
            // Add the sponsoring agent header if the listing has a sponsoring agent id
            Map<String, String> headers = null;

            // A null annotation or an empty custom field sends no extra headers.
            if (annotation != null) {
                String agent = annotation.getCustomField();
                if (!TextUtils.isEmpty(agent)) {
                    final String SponsoringAgentIdHeader = "X-Sponsoring-Agent-Id";

                    headers = new HashMap<>();
                    headers.put(SponsoringAgentIdHeader, agent);
                }
            }

            jsonString = fetchUrl(params[0], headers);
        } catch (AldeVexException|IOException e) {
            final int MaxRetryCount = 2;

            // The post-increment compares before counting, so at most three attempts run: failures
            // at counts 0 and 1 retry, and a failure at count 2 leaves the result null.
            if (retryCount++ < MaxRetryCount) {
                jsonString = fetchJson(params[0]);
            }
        }

        return jsonString;
    }

    private String fetchUrl(String url, Map<String, String> headers)
            throws AldeVexException, IOException {

        // The header map is null when no agent header applies.
        BaseHttpService fetcher = BaseHttpService.createWithHeaders(headers);
        InputStream inputStream = fetcher.fetchStream(url);

        // Convert the input stream to a string
        return HttpUtils.readStream(inputStream);
    }

    /**
     * Parsing happens here, on the main thread, so a malformed body reaches onError with its
     * JsonParseException.
     */
    public void deliverResult(String jsonString) {
        if (callback != null && !isCancelled()) {
            if (jsonString != null) {
                JsonParser jsonParser = new JsonParser();
                JsonElement json;
                try {
                    json = jsonParser.parse(jsonString);
                } catch (JsonParseException e) {
                    callback.onError(e);
                    return;
                }
                callback.onSuccess(json);
            }
            else {
                // A null string means every attempt failed; it is reported with a generic
                // Exception.
                callback.onError(new Exception("Error ¯\\_(ツ)_/¯"));
            }
        }
    }
}
