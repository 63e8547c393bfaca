/*
 * Asks the server to email a password reset to the given address, using the configured
 * forgot-password URL and the fetchModel overload without an explicit method. The result is true
 * only for a case-insensitive success status. An unset URL is logged and returns false without
 * sending any request.
 */
package com.aldevex.http;

import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.mappers.ResponseStatusMapper;
import com.aldevex.models.ResponseStatus;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ForgotPasswordHttpApi extends BaseHttpService {
	
	
	private AppConfig config;
	
	public ForgotPasswordHttpApi() {
		 config = AppConfig.getInstance();
	}

    /**
     * Send a request to the server for a forgot password email to be sent to the user account
     *
     * @return True if the request was successfully sent, otherwise false
     */
    public boolean requestPasswordReset(String email) throws IOException, AldeVexException {
        String endpointUrl = config.getStringPref("mraForgotPasswordUrl");
        Map<String, String> args;
        ResponseStatus status;

        if (endpointUrl != null && endpointUrl.length() > 0) {
            args = new HashMap<String, String>();
            args.put("email_address", email);
            status = fetchModel(endpointUrl, args, new ResponseStatusMapper());

            if (status != null && "success".equalsIgnoreCase(status.getStatus())) {
                return true;
            }
        }
        else {
            Logger.error("ForgotPasswordApi", "Forgot password URL is not defined in the configuration file");
        }

        // This is reached both when the URL is unset and when the server replies with any status
        // other than success, so false does not tell the two cases apart.
        return false;
    }
}
