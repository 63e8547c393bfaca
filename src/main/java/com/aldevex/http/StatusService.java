/*
 * Fetches a ResponseStatus from the given URL, adding the last stored zipcode and listing number
 * to the request parameters.
 */
package com.aldevex.http;

import android.content.SharedPreferences;

import com.aldevex.BaseApplication;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.mappers.ResponseStatusMapper;
import com.aldevex.models.ResponseStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class StatusService {

    public ResponseStatus fetchStatus(String url, Map<String, String> parameters) throws IOException, AldeVexException {
        // Add location and last mlsnumber headers to paramaters map
        SharedPreferences prefs = BaseApplication.getAppPreferences();
        String zipcode = prefs.getString("lastZipcode", "");
        String mlsnumber = prefs.getString("lastMls", "");

        // A null map is replaced; otherwise the caller's own map is changed, and any existing
        // values for these two keys are overwritten.
        if (parameters == null) {
            parameters = new HashMap<String, String>();
        }

        // Although named like headers, these entries go into the parameter map passed to
        // fetchModel.
        parameters.put("X-Current-Location", zipcode);
        parameters.put("X-Last-Mlsnumber", mlsnumber);

        return BaseHttpService.createForm()
                .fetchModel(url, parameters, new ResponseStatusMapper());
    }

}
