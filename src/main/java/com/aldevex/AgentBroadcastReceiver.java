/*
 * Parses the "referrer" extra of a received broadcast and saves any agent link it carries. The
 * extra is URL-decoded and split into key/value pairs. The "sui" value is written to the app
 * preferences. When an agent id other than "0" is present, the code flags an agent message, builds
 * an Agent from the whole parameter map, saves it through AgentBranding and logs an analytics
 * event with the agent's id and name.
 */
package com.aldevex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.aldevex.analytics.HsAnalytics;
import com.aldevex.helpers.AgentBranding;
import com.aldevex.models.Agent;
import com.aldevex.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class AgentBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        final String tag = "AgentBroadcastReceiver";

        Logger.debug(tag, "Inspecting referrer");

        // Without extras or a referrer there is nothing to store, so the method returns before
        // touching preferences.
        if(extras == null || extras.getString("referrer") == null) {
            Logger.debug(tag, "No referral string found");
            return;
        }

        // Get referral string:
        String refStr;
        String ref = extras.getString("referrer");

        try {
            // Decoding happens before splitting, so an encoded "&" or "=" inside a value becomes a
            // separator: "a%3D1%26b%3D2" decodes to "a=1&b=2" and yields two pairs.
            refStr = URLDecoder.decode(ref, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // UTF-8 is always supported on Java, so this exit is not expected in practice; if
            // taken, nothing is saved.
            return;
        }

        Logger.debug(tag, "Decoded referrer: " + refStr);

        // Parse out referral parameters:
        String[] refArr = refStr.split("&");
        HashMap<String, String> referralParams = new HashMap<String, String>();

        for (String kvp : refArr) {
            String[] parts = kvp.split("=");
            // Only pairs with exactly one "=" are kept, so "x" and "a=b=c" are dropped. "a=" is
            // dropped too, because split removes the trailing empty string. A repeated key keeps
            // its last value.
            if (parts.length == 2) {
                referralParams.put(parts[0], parts[1]);
            }
        }

        SharedPreferences preferences = BaseApplication.getAppPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        String sui = referralParams.get("sui");
        Logger.debug(tag, "sui: " + sui);
        // The link is written whether or not an agent id follows, which is why the early return
        // below still applies the editor.
        if (sui != null) {
            editor.putString("branded_app_link", sui);
        }

        // Save agent:
        String agent_id = referralParams.get("agent[agent_id]");
        // An id of "0" is treated the same as a missing id.
        if (agent_id == null || "0".equals(agent_id)) {
            // No valid agent id found:
            Logger.debug(tag, "Referral string found, but there was no agent number");
            editor.apply();
            return;
        }

        Agent agent = new Agent(referralParams);

        if(!TextUtils.isEmpty(agent_id)) {
            editor.putString("agentMessageId", "1");
        }

        // Commits the link and the message flag together before the agent is saved.
        editor.apply();

        AgentBranding.saveAgent(agent, false);

        // Track agent id:
        Map<String, String> analyticsParams = new HashMap<String, String>();
        analyticsParams.put("Agent Id", agent_id);
        // String.format renders a null first or last name as the text "null".
        analyticsParams.put("Agent Name", String.format("%s %s", agent.getFirstName(), agent.getLastName()));
        HsAnalytics.logEvent("agent branding", "set branded agent from link", AgentBranding.getAgentLabel(agent), "AgentBrandingViaDownload", analyticsParams);
    }
}
