/*
 * Fetches an agent and then its search URL from the API client in the background, and reports both
 * to a weakly held listener. fetchAgentUrl stores the agent in a field on the worker thread.
 * deliverUrl reads that field back on the main thread in onPostExecute.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.apis.mra.MraApiClient;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.helpers.AgentBranding;
import com.aldevex.models.Agent;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;

/**
 * Get agent search URL async task
 */
@SuppressWarnings({"deprecation", "WeakerAccess"})
public class AgentUrlTask extends AsyncTask<String, Void, String>
{
    public interface AgentUrlListener
    {
        void onUrlReady(Agent agent, String searchUrl);
        void onUrlFailed();
    }

    private Agent agent;
    // Weak, so the task does not keep the listener alive; if the listener has been collected, no
    // callback runs.
    private WeakReference<AgentUrlListener> listenerRef;

    public AgentUrlTask(AgentUrlListener listener)
    {
        this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    protected String doInBackground(String... agentId)
    {
        return fetchAgentUrl(agentId);
    }

    @Override
    protected void onPostExecute(String searchUrl)
    {
        deliverUrl(searchUrl);
    }

    @SuppressWarnings("ConstantConditions")
    protected String fetchAgentUrl(String... agentId)
    {
        String searchUrl;
        // execute must be given at least one argument.
        String targetAgent = agentId[0];

        try {
            agent = AgentBranding.fetchAgent(targetAgent, false);

            MraApiClient apiClient = MraApiClient.getInstance();
            searchUrl = apiClient.getSearchContext(agent);

        } catch (AldeVexException | IOException | JSONException ex) {
            // Any of the caught failures becomes a null URL, which deliverUrl reports as
            // onUrlFailed.
            searchUrl = null;
        }

        return searchUrl;
    }

    protected void deliverUrl(String searchUrl)
    {
        if (listenerRef != null && listenerRef.get() != null) {

            // A null or empty URL counts as a failure.
            if (!TextUtils.isEmpty(searchUrl)) {
                listenerRef.get().onUrlReady(agent, searchUrl);
            } else {
                listenerRef.get().onUrlFailed();
            }
        }
    }
}
