/*
 * Submits an access request with an email address and password to a configured URL and returns the
 * server's mapped status.
 */
package com.aldevex.http;

import android.text.TextUtils;

import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.mappers.ResponseStatusMapper;
import com.aldevex.models.ResponseStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class VowService extends BaseHttpService {
    private AppConfig config;

    public VowService() {
        config = AppConfig.getInstance();
    }

    public ResponseStatus requestVowAccess(String email, String password) throws IOException, AldeVexException {

        String url = config.getString("mraVowRequestUrl");
        ResponseStatus status;
        // With no URL configured, no request is made and a default-constructed ResponseStatus is
        // returned.
        if (!TextUtils.isEmpty(url)) {
            Map<String, String> parms = new HashMap<String, String>();
            parms.put("app", "android");
            parms.put("email_address", email);
            parms.put("password", password);

            status = fetchModel(url, parms, new ResponseStatusMapper());
        } else {
            status = new ResponseStatus();
        }

        return status;
    }
}
