/*
 * Loads an agent record by id on a background thread and hands it to a listener or, when there is
 * none, to agent branding. doInBackground calls loadAgent, which calls the blocking requestAgent,
 * and onPostExecute passes the result to deliverResult on the main thread. The two constructors
 * set separate modes: a listener task never brands, and a branding task has no listener.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.events.AgentEvent;
import com.aldevex.events.AppEventBus;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.helpers.AgentBranding;
import com.aldevex.http.AgentHttpService;
import com.aldevex.models.Agent;
import com.aldevex.util.Logger;

import java.io.IOException;

/**
 * Load agent record in background
 */
@SuppressWarnings({"deprecation", "WeakerAccess"})
public class AgentLoadTask extends AsyncTask<String, Void, Agent>
{
    private static final String logTag = AgentLoadTask.class.getSimpleName();

    // task listener
    private AgentLoadListener listener;

    // Read only when no listener is set.
    private boolean brandOnLoad; // directly update branding after loading if true

    public AgentLoadTask(boolean brandOnLoad) {
        this.brandOnLoad = brandOnLoad;
    }
    public AgentLoadTask(AgentLoadListener listener) {
        this.listener = listener;
    }


    @Override
    protected Agent doInBackground(String... agentUid)
    {
        return loadAgent(agentUid);
    }

    protected Agent loadAgent(String... params)
    {
        Agent agent = null;
        // Calling execute() with no arguments logs an error and yields null, which a listener
        // receives as a failure.
        if (params.length == 0) {
            Logger.error(logTag, "No agent id specified! Make sure to pass an agent id when calling 'execute(...)'");
        } else {
            agent = requestAgent(params[0]);
        }
        return agent;
    }

    @Override
    public void onPostExecute(Agent agent)
    {
        deliverResult(agent);
    }

    public void deliverResult(Agent agent)
    {
        if (listener != null) {
            if (agent != null) {
                // success
                AgentBranding.recordUpdateCheck();
                listener.onAgentLoaded(agent);
            } else {
                listener.onAgentLoadFailed();
            }

        } else if (brandOnLoad && agent != null) {
            AgentBranding.saveAgent(agent, false);
            AppEventBus.postEvent(new AgentEvent(agent, AgentEvent.Type.BRANDED, false));
        }
    }

    //region Static methods

    public interface AgentLoadListener {
        void onAgentLoadFailed();
        void onAgentLoaded(Agent agent);
    }

    /**
     * convenience method to run as background task
     */
    public static void fetchAgent(String agentId, boolean brandOnLoad) {

        // An empty or null id starts no task.
        if (!TextUtils.isEmpty(agentId)) {

            new AgentLoadTask(brandOnLoad).execute(agentId);
        }
    }

    /**
     * Block to grab the agent details record
     */
    public static Agent requestAgent(String agentId)
    {
        // Returns null when the id is empty or the request throws IOException or AldeVexException.
        // Errors are reported, not rethrown, so callers only check for null.
        Agent agent = null;

        if (!TextUtils.isEmpty(agentId)) {
            try {

                agent = new AgentHttpService().getAgent(agentId);

            } catch (IOException | AldeVexException e) {

                Logger.reportError(logTag, "Loading agent details failed!", e);
            }
        }

        return agent;
    }

    //endregion
}
