/*
 * Sends a login-verification request, building parameters from the given credentials, market
 * config and the stored user and agent ids, and maps the reply to a Login.
 */
package com.aldevex.http;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.mappers.LoginMapper;
import com.aldevex.models.Login;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LoginService extends BaseHttpService {
    private AppConfig config;

    public LoginService() {
        config = AppConfig.getInstance();
    }

    public Login login(String username, String password) throws IOException, AldeVexException {
        // Password is required unless the config flag mraPasswordNotRequired is set.
        boolean isPasswordRequired = !AppConfig.getInstance().getBoolean("mraPasswordNotRequired");
        return login(username, password, isPasswordRequired);
    }

    public Login login(String username, String password, boolean isPasswordRequired) throws IOException, AldeVexException {
        SharedPreferences prefs = BaseApplication.getAppPreferences();
        String userId = prefs.getString("userId", "");
        String agentId = prefs.getString("agentId", "");

        String url = config.getString("mraVerifyLoginUrl");

        Map<String, String> parms = new HashMap<String, String>();
        // The password is sent only together with a non-empty username, and only when it is
        // required and non-empty.
        if (!TextUtils.isEmpty(username)) {
            parms.put("username", username);
            if (isPasswordRequired && !TextUtils.isEmpty(password)) {
                parms.put("password", password);
            }
        }
        if (config.getBoolean("mraUseMarketIdQualifier")) {
            parms.put("market", config.getInt("mraMarketNumber") + "");
        }

        // Stored agent and user ids are added when present, so a call with an empty username can
        // still send them.
        if (!TextUtils.isEmpty(agentId)) {
            parms.put("agent_id", agentId);
        }
        if (!TextUtils.isEmpty(userId)) {
            parms.put("user_id", userId);
        }

        return fetchModel(url, parms, new LoginMapper());
    }
}
