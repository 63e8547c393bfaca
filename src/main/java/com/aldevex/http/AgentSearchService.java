/*
 * Searches roster agents on the server by a query term and returns the mapped agent list, using a
 * URL built from the configured customer short code.
 */
package com.aldevex.http;

import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.helpers.AgentBranding;
import com.aldevex.mappers.RosterMapper;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.models.RosterAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AgentSearchService extends BaseHttpService {

    private static final String baseUrl = BaseApplication.getBaseMraUrl() + "/agent/search_agents/";

    public List<RosterAgent> searchAgents(String searchField) throws AldeVexException, IOException {
        String url = baseUrl + AppConfig.getInstance().getString("mraCustomerShortCode");
        // When branding is active and agent-scoped, the stored agentId becomes an extra path
        // segment, e.g. base + shortCode + "/42"; if no agentId is stored, the URL ends in a bare
        // "/".
        if (AgentBranding.isActive() && AgentBranding.isAgentScoped()) {
            String agentId = BaseApplication.getAppPreferences().getString("agentId", "");
            url += "/" + agentId;

        }
        Map<String, String> parms = new HashMap<String, String>();
        parms.put("q", searchField);
        RosterMapper mapper = new RosterMapper();

        // The explicit type witness makes fetchModel yield an ApiTypeResultList, and only its
        // inner list is returned.
        return this.<ApiTypeResultList<RosterAgent>>fetchModel(url, parms, mapper).getResultList();
    }
}
