/*
 * Submits a request-info or request-a-showing form as a POST off the main thread and reports the
 * outcome to a listener. submitRequest returns null on success or an exception describing the
 * failure, and deliverResult on the main thread maps null to onSuccess and anything else to
 * onError. The target URL comes from AppConfig under one of two keys, with the listing id and key
 * appended as path segments.
 */
package com.aldevex.listingdetails.tasks;

import android.os.AsyncTask;

import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.mappers.ResponseStatusMapper;
import com.aldevex.models.ResponseStatus;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.util.Map;

/**
 * AsyncTask for submitting Request Info and Request a Showing forms
 */

public class RequestInfoTask extends AsyncTask<Void, Void, Exception> {
    public interface Listener {
        void onSuccess();
        void onError(Exception ex);
    }

    int listingId;
    String listingKey;
    boolean isShowingRequest;
    Map<String, String> params;
    Listener listener;

    public RequestInfoTask(int listingId, String listingKey, boolean isShowingRequest, Map<String, String> params, Listener l) {
        this.listingId = listingId;
        this.listingKey = listingKey;
        this.isShowingRequest = isShowingRequest;
        this.params = params;
        this.listener = l;
    }

    @Override
    protected Exception doInBackground(Void... voids) {
        return submitRequest(voids);
    }

    @Override
    protected void onPostExecute(Exception error) {
        deliverResult(error);
    }

    /**
     * Example: with requestShowing true, a configured "<base>" under mraRequestAShowingUrl,
     * listing id 42 and key "abc", the result is "<base>/42/abc".
     */
    String buildUrl(boolean requestShowing) {
        String urlKey = requestShowing ? "mraRequestAShowingUrl" : "mraRequestInfoUrl";
        String listingDetailsUrl = AppConfig.getInstance().getString(urlKey);

        return String.format(listingDetailsUrl + "/%s/%s", this.listingId, this.listingKey);
    }

    /**
     * Returns the failure instead of throwing so onPostExecute can hand it to the listener; params
     * must be non-null, since its entries are logged before the request.
     */
    protected Exception submitRequest(Void... voids) {
        Exception ex = null;

        // Print out the URL paramaters
        for (Map.Entry<String, String> param : params.entrySet()) {
            Logger.debug("RequestInfoTask", "URL Param: " + param.getKey() + " -> " + param.getValue());
        }

        try {
            // Post data as a form submission
            String url = buildUrl(isShowingRequest);
            Logger.debug("RequestInfoTask", "URL: " + url);

            BaseHttpService service = BaseHttpService.createForm();
            // ResponseStatusMapper turns the response into the status that is checked below.
            ResponseStatus status = service.fetchModel(url, params, BaseHttpService.HttpMethod.POST, new ResponseStatusMapper());
            // Fails when the status is null or an error. An error without a message is reported
            // with the generic message.
            if (status == null || status.hasErrorStatus()) {
                // Server error
                ex = new AldeVexException(status != null && status.hasMessage() ? status.getMessage() : "There was an error trying to submit your request. Please try again.");
            }
        } catch (IOException|AldeVexException e) {
            // Network and service failures lose their own message and get the generic one, so the
            // listener sees the same text for any of them.
            ex = new AldeVexException("There was an error trying to submit your request. Please try again.");
        }

        return ex;
    }

    /**
     * Runs without a cancellation check; a null listener drops the result.
     */
    protected void deliverResult(Exception ex) {
        if (listener != null) {
            if (ex == null) {
                listener.onSuccess();
            }
            else {
                listener.onError(ex);
            }
        }
    }
}
