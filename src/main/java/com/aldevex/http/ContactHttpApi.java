/*
 * Posts a contact form (name, email address and message) to a configured URL and reports whether
 * the server answered with a success status. The configuration singleton is captured once at
 * construction and read again on each send.
 */
package com.aldevex.http;

import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.mappers.ResponseStatusMapper;
import com.aldevex.models.ResponseStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ContactHttpApi extends BaseHttpService {

	private AppConfig config;

	public ContactHttpApi() {
		config = AppConfig.getInstance();
	}

	/**
	 * Send a contact request to the configurable URL.
	 * @return true if the request was successfully sent, otherwise false
	 */
	public boolean sendContactMessage(String name, String email, String msg) throws IOException, AldeVexException {
		String endpoint = config.getStringPref("mraContactUrl");
		Map<String, String> args;
        ResponseStatus status;
        boolean success = false;

        // An unset or empty URL skips the request entirely and returns false, without logging
        // anything.
        if (endpoint != null && endpoint.length() != 0) {
	        args = new HashMap<String, String>();
	        args.put("name", name);
	        args.put("email_address", email);
	        args.put("message", msg);
	        status = fetchModel(endpoint, args, HttpMethod.POST, new ResponseStatusMapper());
	
	        // The status match here is case-sensitive, so only exactly "success" counts.
	        success = status != null && "success".equals(status.getStatus());
        }

        return success;
	}
}
