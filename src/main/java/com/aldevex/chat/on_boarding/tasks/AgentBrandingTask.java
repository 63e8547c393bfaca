package com.aldevex.chat.on_boarding.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.mra.MraApiClient;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.helpers.AgentBranding;
import com.aldevex.models.Agent;
import com.aldevex.models.AgentInfo;
import com.aldevex.auth.AgentSessionManager;
import com.aldevex.tasks.AgentLoadTask;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Logs in, then brands the app with the agent the login reports, or failing that the temporary
 * agent preference. Reports true unless login or agent loading throws.
 */
public class AgentBrandingTask extends AsyncTask<Void, Void, Boolean>
{
    private static final String LOG_TAG = AgentBrandingTask.class.getSimpleName();

    public interface ResultListener
    {
        void onResult(boolean result);
    }

    private String email;
    private String password;
    private ResultListener listener;

    public AgentBrandingTask(String email, String password, ResultListener listener)
    {
        this.email = email;
        this.password = password;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        return loginAndBrand(params);
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        deliverResult(result);
    }

    /**
     * Only AldeVexException and IOException make the result false. Finding no agent ID or
     * no agent still gives true, and other runtime exceptions leave the task.
     */
    protected Boolean loginAndBrand(Void... params)
    {
        boolean result = true;

        try {
            // Log in with the user's credentials
            AgentInfo info = AgentSessionManager.getInstance().login(email, password);

            // Extract the agentId from the returned AgentInfo instance.
            String agentId = null;
            boolean fromTempAgent;
            // A numeric agent ID of "0" counts as missing, the same as null or empty.
            if(info != null && !TextUtils.isEmpty(info.getNumericAgentId()) && !"0".equals(info.getNumericAgentId())) {
                // If the login returned a numeric agent ID, then use it
                agentId = info.getNumericAgentId();
                fromTempAgent = false;
            }
            else {
                // The temporary agent preferences are cleared here even when no agent loads
                // afterwards.
                agentId = removeCompletedTempAgent();
                fromTempAgent = true;
            }

            // If there is an agent ID, do the refresh
            if(agentId != null) {
                // May return null, in which case branding and logging are skipped.
                Agent agent = AgentLoadTask.requestAgent(agentId);

                if(agent != null) {
                    // Brand the application
                    AgentBranding.refreshApp(agent, false);

                    // Log agent branding
                    HashMap<String,String> logData = new HashMap<>();
                    logData.put("Agent Id", agent.getAgentId());
                    HsAnalytics.logEvent("agent branding", "set branded agent from sign in", AgentBranding.getAgentLabel(agent), "AgentBrandingViaLogin", logData);
                }

                // Only an agent taken from the temporary preference also sets the search role
                if(fromTempAgent) {
                    try {
                        // Hyphens in the search context become underscores, so "a-b" is saved as
                        // "a_b".
                        String role = MraApiClient.getInstance().getSearchContext(agent).replace("-", "_");
                        AgentBranding.saveRole(role);
                        BaseApplication.getInstance().processPropertySearchConfiguration(role, true);
                    }
                    catch(IOException | JSONException jsonEx) {
                        // Failing to load the role does not fail the branding
                    }
                }
            }

        }
        catch(AldeVexException ex) {
            result = false;
        }
        catch(IOException ex) {
            result = false;
        }

        return result;
    }

    /**
     * The listener may be null, and the result is then dropped.
     */
    protected void deliverResult(Boolean result)
    {
        if(listener != null) {
            listener.onResult(result);
        }
    }

    /**
     * Removes the agent ID from the "tempAgentId" preference after having completed an agent branding session.
     *
     * @return The agent ID of the branded agent
     */
    private static String removeCompletedTempAgent() {
        // Reads the ID before removing it so the caller still gets it. It is null when no
        // temporary agent was stored.
        SharedPreferences appPrefs = BaseApplication.getAppPreferences();
        String retVal = appPrefs.getString("tempAgentId", null);

        // Remove all temp agent preferences
        SharedPreferences.Editor editor = appPrefs.edit();
        editor.remove("agentMessageId");
        editor.remove("tempAgentId");
        // apply writes to disk in the background, but the in-memory preferences drop the keys at
        // once.
        editor.apply();

        return retVal;
    }
}
