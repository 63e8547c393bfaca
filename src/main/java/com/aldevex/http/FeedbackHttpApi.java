/*
 * Submits free-text app feedback by POSTing it to a configured URL. It returns true only when the
 * server's status reads success in any letter case. A missing URL is logged as an error rather
 * than thrown, so callers see the same false as for a rejected request.
 */
package com.aldevex.http;

import android.text.TextUtils;

import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.mappers.ResponseStatusMapper;
import com.aldevex.models.ResponseStatus;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FeedbackHttpApi extends BaseHttpService {

    private AppConfig config;

    public FeedbackHttpApi() {
        config = AppConfig.getInstance();
    }

    /**
     * Send an application feedback response to the server.
     * @return true if the feedback was successfully delivered, otherwise false
     */
    public boolean sendFeedback(String message) throws IOException, AldeVexException {
        String endpointUrl = config.getStringPref("mraAppFeedbackUrl");
        Map<String, String> args;
        ResponseStatus status;
        boolean success = false;

        if (!TextUtils.isEmpty(endpointUrl)) {
            args = new HashMap<String, String>();
            args.put("feedback", message);

            status = fetchModel(endpointUrl, args, HttpMethod.POST, new ResponseStatusMapper());

            // The comparison ignores case, so "SUCCESS" and "Success" both count as delivered.
            success = status != null && "success".equalsIgnoreCase(status.getStatus());
        }
        else {
            Logger.error("FeedbackHttpApi", "App feedback URL is not defined in the configuration file");
        }

        return success;
    }
}
