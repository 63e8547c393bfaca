/*
 * Keeps the branded agent as a set of preference keys that saveAgent writes together and
 * clearBranding removes together, and announces changes with an AgentEvent on the app event bus.
 * fetchAgent loads an agent over HTTP and passes it through saveAgent, while applyAgent and
 * refreshApp choose between saving, clearing and posting. Reads such as isAppBranded and
 * getAgentLabel look only at the stored keys, and the agentUpdateCheckTime stamp written on every
 * save drives the daily refetch test.
 */
package com.aldevex.helpers;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.events.AgentEvent;
import com.aldevex.events.AppEventBus;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.AgentHttpService;
import com.aldevex.models.Agent;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The agent the app is branded to, kept in the app preferences ("agentId", "agentName",
 * "agentPhoto", ... as the menus and profile screens read them), and the user's role.
 */
public class AgentBranding {

    // How long a saved agent record is used before it is fetched again.
    private static final long UPDATE_CHECK_INTERVAL = TimeUnit.DAYS.toMillis(1);

    public interface AgentCallback {
        void onAgentFetched(Agent agent);
    }

    private static SharedPreferences prefs() {
        return BaseApplication.getAppPreferences();
    }

    /**
     * Brands the app to the agent. With refresh, an AgentEvent tells the screens to show the new
     * branding.
     */
    public static void saveAgent(Agent agent, boolean refresh) {
        // Every key goes into one editor and one apply, so readers never see half of an agent from
        // this write. agentIsCompany is true only when getIsCompany is the string "1"; "true" or
        // null both store false.
        prefs().edit()
                .putString("agentId", agent.getAgentId())
                .putString("agentName", agent.getName())
                .putString("agentFirstName", agent.getFirstName())
                .putString("agentLastName", agent.getLastName())
                .putString("agentEmail", agent.getEmail())
                .putString("agentPhoneNumber", agent.getPhoneNumber())
                .putString("agentCellPhone", agent.getCellPhone())
                .putString("agentOfficeName", agent.getOfficeName())
                .putString("agentLicenseNumber", agent.getLicenseNumber())
                .putString("agentPhoto", agent.getPhotoUrl())
                .putString("agentMlsLogo", agent.getMlsLogoUrl())
                .putString("agentLogo", agent.getLogoUrl())
                .putString("agentHostName", agent.getHostName())
                .putBoolean("agentIsOffice", agent.isOffice())
                .putBoolean("agentIsCompany", "1".equals(agent.getIsCompany()))
                .apply();
        // A save counts as a check, so isUpdateCheckDue stays false for a day after any save.
        recordUpdateCheck();

        if (refresh) {
            AppEventBus.postEvent(new AgentEvent(agent, AgentEvent.Type.BRANDED));
        }
    }

    /**
     * No agent (the brand prompt that removes the preferred agent) clears the branding.
     */
    public static void applyAgent(Agent agent, boolean refresh) {
        // Only this entry turns a null agent into clearing; saveAgent given null would throw a
        // NullPointerException at getAgentId.
        if (agent == null) {
            clearBranding(refresh);
            return;
        }
        saveAgent(agent, refresh);
    }

    /**
     * Brands the app to the agent and announces it (selected is passed on in the AgentEvent).
     */
    public static void refreshApp(Agent agent, boolean selected) {
        // saveAgent posts nothing here, so exactly one event goes out: the one below, which
        // carries selected.
        saveAgent(agent, false);
        AppEventBus.postEvent(new AgentEvent(agent, AgentEvent.Type.BRANDED, selected));
    }

    /**
     * Removes the branded agent and its search context. With refresh, an AgentEvent without an
     * agent tells the screens.
     */
    public static void clearBranding(boolean refresh) {
        // Removes the keys saveAgent writes plus agentSearchContext, but keeps
        // agentUpdateCheckTime and role. A key added to saveAgent must be added here too, or it
        // outlives the branding.
        prefs().edit()
                .remove("agentId")
                .remove("agentName")
                .remove("agentFirstName")
                .remove("agentLastName")
                .remove("agentEmail")
                .remove("agentPhoneNumber")
                .remove("agentCellPhone")
                .remove("agentOfficeName")
                .remove("agentLicenseNumber")
                .remove("agentPhoto")
                .remove("agentMlsLogo")
                .remove("agentLogo")
                .remove("agentHostName")
                .remove("agentIsOffice")
                .remove("agentIsCompany")
                .remove("agentSearchContext")
                .apply();

        if (refresh) {
            // The event carries a null agent, which is the only thing that sets it apart from the
            // event a save posts.
            AppEventBus.postEvent(new AgentEvent(null, AgentEvent.Type.BRANDED));
        }
    }

    /**
     * Saves the branded agent's role, the search context BaseApplication applies for it.
     */
    public static void saveRole(String role) {
        prefs().edit().putString("agentSearchContext", role).apply();
    }

    /**
     * Loads the agent from the server and brands the app to it (nothing is saved when the server
     * knows no such agent). Runs on the calling thread.
     */
    public static Agent fetchAgent(String agentId, boolean refresh) throws IOException, AldeVexException {
        // Passes no callback, so the method only saves and returns the agent.
        return fetchAgent(agentId, refresh, null);
    }

    public static Agent fetchAgent(String agentId, boolean refresh, AgentCallback callback)
            throws IOException, AldeVexException {
        // An IOException or AldeVexException from the service leaves the preferences untouched and
        // skips the callback.
        Agent agent = new AgentHttpService().getAgent(agentId);
        // An empty agent id is taken to mean the server knows no such agent: nothing is saved and
        // no event is posted, but the callback and the return value still get the agent.
        if (!TextUtils.isEmpty(agent.getAgentId())) {
            saveAgent(agent, refresh);
        }
        if (callback != null) {
            callback.onAgentFetched(agent);
        }
        return agent;
    }

    /**
     * The branded agent's name and id, for analytics.
     */
    public static String getAgentLabel() {
        SharedPreferences prefs = prefs();
        // A missing name falls back to "", so with neither key stored the label is the empty
        // string.
        return label(prefs.getString("agentId", null), prefs.getString("agentName", ""));
    }

    /**
     * The agent's name and id; the branded agent's when agent is null.
     */
    public static String getAgentLabel(Agent agent) {
        return agent != null ? label(agent.getAgentId(), agent.getName()) : getAgentLabel();
    }

    private static String label(String agentId, String name) {
        // For example, the name Office with the id 42 gives "Office (42)"; an empty or null id
        // gives just the name.
        return TextUtils.isEmpty(agentId) ? name : name + " (" + agentId + ")";
    }

    public static boolean isAppBranded() {
        String agentId = prefs().getString("agentId", null);
        // An id of "0" counts as unbranded, as does a missing or empty one.
        return !TextUtils.isEmpty(agentId) && !"0".equals(agentId);
    }

    public static boolean isActive() {
        return isAppBranded();
    }

    /**
     * True when the user is signed in as an agent.
     */
    public static boolean isAgentRole() {
        // Reads the "role" key, which this class never writes; saveRole writes agentSearchContext
        // instead.
        return "agent".equals(prefs().getString("role", ""));
    }

    /**
     * True when the app is branded to an office rather than an agent.
     */
    public static boolean isAgentOffice() {
        return prefs().getBoolean("agentIsOffice", false);
    }

    /**
     * True when the app is branded to a company, so agent searches stay within it.
     */
    public static boolean isAgentScoped() {
        return prefs().getBoolean("agentIsCompany", false);
    }

    public static boolean isCurrentAgent(Agent agent) {
        // Compares ids only, and an agent with a null id is never the current one, even when no
        // agent is branded.
        return agent != null && agent.getAgentId() != null
                && agent.getAgentId().equals(prefs().getString("agentId", null));
    }

    /**
     * True once a day after the branded agent was last saved or checked.
     */
    public static boolean isUpdateCheckDue() {
        // A missing stamp reads as 0, so with none saved the check is always due. For example, a
        // stamp taken at 09:00 makes the check due again just after 09:00 the next day, once
        // strictly more than 86,400,000 ms have passed.
        return System.currentTimeMillis() - prefs().getLong("agentUpdateCheckTime", 0) > UPDATE_CHECK_INTERVAL;
    }

    public static void recordUpdateCheck() {
        prefs().edit().putLong("agentUpdateCheckTime", System.currentTimeMillis()).apply();
    }
}
