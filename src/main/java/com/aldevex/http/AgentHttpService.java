/*
 * Fetches one agent record by appending the agent id to a configured base URL, decoding the reply
 * through AgentMapper via the inherited fetchModel, and returning the first mapped entry.
 */
package com.aldevex.http;

import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.mappers.AgentMapper;
import com.aldevex.models.Agent;
import com.aldevex.models.ApiTypeResultList;

import java.io.IOException;

public class AgentHttpService extends BaseHttpService
{

    public AgentHttpService()
    {
        super();
    }

    /**
     * Get information for an agent by their unique identifier.
     * @return the first agent returned, or an empty Agent if none was found
     */
    public Agent getAgent(String agentId) throws IOException, AldeVexException
    {
        ApiTypeResultList agentsTypeResultList = null;
        AppConfig config = AppConfig.getInstance();
        // The id is concatenated as given, with no separator or URL encoding added, so the
        // configured base must end exactly where the id belongs.
        String agentsEndpoint = config.getStringPref("mraAgentGetUrlBase") + agentId;

        agentsTypeResultList = fetchModel(agentsEndpoint, new AgentMapper());
        if(agentsTypeResultList != null && agentsTypeResultList.getResultList() != null && agentsTypeResultList.getResultList().size() > 0) {
            return (Agent) agentsTypeResultList.getResultList().get(0);
        }
        // A null, missing or empty result list yields a default-constructed Agent, so this method
        // never returns null.
        return new Agent();
    }
}
