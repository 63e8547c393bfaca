/*
 * Sends an agent's credentials to the login URL from app configuration and turns the reply into
 * AgentInfo. fetchAgentInfo posts a form, reads the reply once into a string and parses it up to
 * three times. A successful Login parse saves favorites; otherwise the reply is checked as a
 * subscription record that may raise ExpiredSubscriptionException; it is always parsed as
 * AgentInfo. authenticate then accepts the result only when its status is success.
 */
package com.aldevex.auth.service;

import android.text.TextUtils;

import com.aldevex.config.AppConfig;
import com.aldevex.apis.mra.response.AgentInfoParser;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.exceptions.ExpiredSubscriptionException;
import com.aldevex.mappers.SubscriptionMapper;
import com.aldevex.models.AgentSubscription;
import com.aldevex.user.SessionManager;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtils;
import com.aldevex.mappers.LoginMapper;
import com.aldevex.models.AgentInfo;
import com.aldevex.models.Login;
import com.aldevex.util.Logger;

import java.io.ByteArrayInputStream;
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

        // Any status other than exactly success, including null, is a failure; the server's
        // message is used when it has one.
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
        // Read on every call, so a configuration change applies to the next login.
        String loginUrl = AppConfig.getInstance().getString("mraVerifyLoginUrl");

        // Parameters that get sent up
        Map<String, String> params = new HashMap<>();

        // Both fields are sent only when both are non-empty; otherwise the form is posted with no
        // parameters.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password))
        {
            params.put("username", username);
            params.put("password", password);
        }

        InputStream result = BaseHttpService
                .createForm()
                .fetchStreamWithParams(loginUrl, params);
        // Read once into a string so the reply can be parsed several times.
        String responseString = HttpUtils.readStream(result);

        Login login = new LoginMapper().parseLogin(responseString);
        // Favorites are saved only after a successful Login parse; a null parse or any other
        // status goes to the subscription check.
        if (login != null && "success".equals(login.getStatus()))
        {
            SessionManager.saveFavorites(login);
        }
        else
        {
            checkSubscription(responseString);
        }

        // Reached after success, or when the subscription check raises nothing; authenticate then
        // rejects any status other than success.
        return new AgentInfoParser().parseJson(responseString);
    }

    /**
     * A refused login whose reply carries the account's subscription record: 0 = trial not
     * started, 1 = trial ended, 2 = subscription expired.
     */
    private void checkSubscription(String responseString) throws ExpiredSubscriptionException
    {
        AgentSubscription subscription = new SubscriptionMapper().parseSubscription(
                new ByteArrayInputStream(responseString.getBytes()));
        // No record, or a record without an email, means no subscription problem is reported.
        if (subscription == null || TextUtils.isEmpty(subscription.getEmailAddress()))
        {
            return;
        }
        String email = subscription.getEmailAddress();
        // Stored before the checks, so it is kept even when no exception follows.
        AgentSubscription.setTrialEmail(email);
        // The checks run in order, so a trial not yet started is reported ahead of an expired one.
        // An account with a trial, a subscription or a paid membership passes the last check.
        if (subscription.needsToStartTrial())
        {
            throw new ExpiredSubscriptionException("Trial not started", 0, email);
        }
        if (subscription.hasTrialExpired())
        {
            throw new ExpiredSubscriptionException("Trial expired", 1, email);
        }
        if (!subscription.hasTrial() && !subscription.hasSubscription() && !subscription.isAPayingMember())
        {
            throw new ExpiredSubscriptionException("Subscription expired", 2, email);
        }
    }
}
