package com.aldevex.auth.service;

import android.text.TextUtils;

import com.aldevex.config.AppConfig;
import com.aldevex.apis.mra.response.AgentInfoParser;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.user.SessionManager;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtils;
import com.aldevex.mappers.LoginMapper;
import com.aldevex.models.AgentInfo;
import com.aldevex.models.Login;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Responsible for authenticating an agent's credentials
 * against the configured login URL.
 */
public class AgentAuthenticator
{
    private static final String TAG = AgentAuthenticator.class.getSimpleName();

    /**
     * Validates a user's username/password
     *
     * @param username the user name
     * @param password the password
     * @return the agent info of the authenticated user
     * @throws AldeVexException if the server does not report success
     */
    public AgentInfo authenticate(String username, String password)
            throws AldeVexException, IOException
    {
        Logger.debug(TAG, "Authenticating user now...");
        AgentInfo agentInfo = fetchAgentInfo(username, password);

        if (!"success".equals(agentInfo.getStatus()))
        {
            String errorMsg = agentInfo.getErrorMessage();
            if (TextUtils.isEmpty(errorMsg))
            {
                errorMsg = "There was an error while attempting to authenticate your account.";
            }

            throw new AldeVexException(errorMsg);
        }

        return agentInfo;
    }

    protected AgentInfo fetchAgentInfo(String username, String password)
            throws IOException, AldeVexException
    {
        String loginUrl = AppConfig.getInstance().getString("mraVerifyLoginUrl");

        // Parameters that get sent up
        Map<String, String> params = new HashMap<>();

        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password))
        {
            params.put("username", username);
            params.put("password", password);
        }

        InputStream result = BaseHttpService
                .createForm()
                .fetchStreamWithParams(loginUrl, params);
        String responseString = HttpUtils.readStream(result);

        Login login = new LoginMapper().parseLogin(responseString);
        if (login != null && "success".equals(login.getStatus()))
        {
            SessionManager.saveFavorites(login);
        }

        return new AgentInfoParser().parseJson(responseString);
    }
}
