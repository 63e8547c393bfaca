/*
 * Keeps the agent's login session in the app's shared preferences and keeps dependent services in
 * step with it. login sends credentials through AgentAuthenticator and retries on failure. On
 * success saveSession writes the agent's details, the login date and the last login-call time.
 * clearSession removes them and resets push, branding, Intercom, cookies, API clients, analytics
 * and chat. isLoggedIn and isLoginExpired read that stored state back; isLoggedIn also logs out
 * once a configured number of hours has passed. All session state lives in preferences, except the
 * failure counter held on the single instance.
 */
package com.aldevex.auth;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.MraApiGateway;
import com.aldevex.apis.matrix.MatrixService;
import com.aldevex.apis.mra.MraApiClient;
import com.aldevex.chat.ChatManager;
import com.aldevex.chat.push.PushManager;
import com.aldevex.auth.service.AgentAuthenticator;
import com.aldevex.auth.security.CredentialStore;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.helpers.AgentBranding;
import com.aldevex.http.BaseHttpService;
import com.aldevex.listingdetails.views.RequestInfoView;
import com.aldevex.models.AgentInfo;
import com.aldevex.search.PropertyDatabase;
import com.aldevex.util.Logger;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AgentSessionManager
{
    private static final String TAG = AgentSessionManager.class.getSimpleName();
    /**
     * Fifteen minutes (900,000 ms), measured by isLoginExpired from the last recorded login call
     * rather than from the login date.
     */
    private static final long SESSION_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(15);

    /**
     * Built on first use by getInstance, so failedLoginAttempts is one counter shared by every
     * caller.
     */
    private static AgentSessionManager instance;
    /**
     * Counts consecutive AldeVexException failures in login; it is set back to 0 by saveSession,
     * by clearSession and when authentication returns null.
     */
    private int failedLoginAttempts = 0;

    public static AgentSessionManager getInstance()
    {
        // Creates the instance on the first call only; every later call returns the same object.
        if (AgentSessionManager.instance == null)
        {
            AgentSessionManager.instance = new AgentSessionManager();
        }

        return AgentSessionManager.instance;
    }

    private AgentSessionManager()
    {
        // Required private constructor
    }

    /**
     * Authenticates, stores the session and returns the agent's details, calling itself with the
     * same credentials after an AldeVexException. Trace: failures one to three raise the counter
     * from 0 to 3 and retry; the fourth sees 3 > 2, clears the session and rethrows, so at most
     * four server calls are made. An IOException is not caught here, so it ends the attempt at
     * once, with no retry and no clearing.
     */
    public AgentInfo login(String username, String password) throws AldeVexException, IOException
    {
        AgentAuthenticator agentAuthenticator = new AgentAuthenticator();
        AgentInfo agentInfo = null;

        try
        {
            agentInfo = agentAuthenticator.authenticate(username, password);

            if (agentInfo != null)
            {
                // saveSession also records the login-call time and zeroes the failure counter.
                saveSession(agentInfo, username, password);
                return agentInfo;
            }
        }
        catch (AldeVexException e)
        {
            // clearSession also resets the counter to 0, so the next login starts with a fresh
            // retry budget.
            if (failedLoginAttempts > 2)
            {
                // After repeated failures the saved credentials are cleared so we don't keep using them
                clearSession();
                throw e;
            }

            failedLoginAttempts++;
            return login(username, password);
        }

        // Reached only when authenticate returned null; no session is saved.
        failedLoginAttempts = 0;
        return null;
    }

    /**
     * Logs in using the credentials saved in shared preferences.
     */
    public static void reloginSavedUser()
    {
        // Runs off the main thread because login does network I/O; the caller returns at once, and
        // failures are only printed.
        AsyncTask<Void, Void, Void> reloginAsyncTask = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... voids)
            {
                try
                {
                    SharedPreferences prefs = BaseApplication.getAppPreferences();
                    // A missing key gives an empty string, and fetchAgentInfo then posts no
                    // username or password fields at all.
                    String username = prefs.getString("username", "");
                    String password = prefs.getString("password", "");

                    AgentSessionManager.getInstance().login(username, password);
                    // Runs after a successful login, which already stamped this time, and also
                    // after a null result, which restarts isLoginExpired's window. It is skipped
                    // when login throws.
                    AgentSessionManager.recordLoginCallTime();
                }
                catch (AldeVexException | IOException e)
                {
                    e.printStackTrace();
                }

                return null;
            }
        };
        reloginAsyncTask.execute();
    }

    /**
     * Always returns true. Clearing runs on the caller's thread, and apply writes the preference
     * changes to disk in the background.
     */
    public boolean logout()
    {
        clearSession();

        return true;
    }

    /**
     * Copies the authenticated agent into preferences and updates the services tied to the
     * session; the stored username and password are what reloginSavedUser later replays.
     */
    private void saveSession(AgentInfo agentInfo, String username, String password)
    {
        String sessionUsername = agentInfo.getUsername();
        if (!TextUtils.isEmpty(sessionUsername))
        {
            // The server's username, when present, replaces the typed one in what gets saved.
            username = sessionUsername;
        }

        String mraAgentId = agentInfo.getAgentID();
        String numericAgentId = agentInfo.getNumericAgentId();
        String currentMlsId = "";
        // Only the first MLS entry is kept; an empty list leaves the ID as an empty string.
        if (agentInfo.getMlsIds().size() > 0)
        {
            currentMlsId = agentInfo.getMlsIds().get(0).getId();
        }
        String role = agentInfo.getRole();
        String email = agentInfo.getEmailAddress();
        String firstName = agentInfo.getFirstName();
        String lastName = agentInfo.getLastName();
        // trim removes the space left by an empty name part; a null part is formatted as the text
        // null.
        String fullName = String.format("%s %s", firstName, lastName).trim();

        SharedPreferences authPrefs = BaseApplication.getAppPreferences();

        // The MLS ID differs from the last saved one (or there isn't one), so check the search context
        String lastSavedMlsId = authPrefs.getString("currentMlsId", "");
        if (!lastSavedMlsId.equalsIgnoreCase(currentMlsId))
        {
            PropertyDatabase propertyDatabase = BaseApplication.getPropertyDatabase();
            // checkSearchContext is called only when a property database exists.
            if (propertyDatabase != null)
            {
                BaseApplication.getInstance().checkSearchContext();
            }
        }

        // Any branding is removed for ListHub members; clearSession clears branding for everyone
        // on logout.
        if ("listHubMember".equals(agentInfo.getRole()) && AgentBranding.isAppBranded())
        {
            Logger.debug(TAG, "Removing branding for Listhub user");
            AgentBranding.clearBranding(false);
        }

        // Passes the server's username, not the typed one; if that is empty, Intercom is reset
        // instead of registered.
        updateIntercomUser(sessionUsername);
        // CredentialStore receives the MRA agent ID, not the login name.
        CredentialStore.setUsername(mraAgentId);

        SharedPreferences.Editor authPrefsEdit = authPrefs.edit();
        authPrefsEdit.putString("username", username);
        authPrefsEdit.putString("email", email);
        authPrefsEdit.putString("firstName", firstName);
        authPrefsEdit.putString("lastName", lastName);
        authPrefsEdit.putString("fullName", fullName);
        // agentId prefers the numeric ID and falls back to the MRA ID, while mraAgentId always
        // holds the MRA one.
        authPrefsEdit.putString("agentId", !TextUtils.isEmpty(numericAgentId) ? numericAgentId : mraAgentId);
        authPrefsEdit.putString("mraAgentId", mraAgentId);
        // The password is stored as given so that reloginSavedUser can send it again.
        authPrefsEdit.putString("password", password);
        authPrefsEdit.putString("role", !TextUtils.isEmpty(role) ? role : "agent");
        authPrefsEdit.putString("currentMlsId", currentMlsId);
        authPrefsEdit.putString("agentSearchContext", agentInfo.getSearchContext());
        authPrefsEdit.putString("uuid", agentInfo.getUuid());
        authPrefsEdit.putString("phpSessionId", agentInfo.getPhpSessionId());
        // Both flags are written, but isLoggedIn and isLoginExpired read only agentLoggedIn.
        authPrefsEdit.putBoolean("loggedIn", true);
        authPrefsEdit.putBoolean("agentLoggedIn", true);
        // isLoggedIn measures its auto-logout limit from this timestamp.
        authPrefsEdit.putLong("dateLoggedIn", System.currentTimeMillis());
        authPrefsEdit.apply();

        // Runs after apply, which updates the in-memory preferences at once, so anything that
        // reads them from here on sees the new session.
        initAnalytics();
        recordLoginCallTime();
        logPreferences();
        failedLoginAttempts = 0;
    }

    /**
     * Undoes saveSession and resets every service tied to the session. It also removes matrixId
     * and searchContext, which saveSession does not write, and it leaves dateLoggedIn in place.
     */
    private void clearSession()
    {
        SharedPreferences authPrefs = BaseApplication.getAppPreferences();
        SharedPreferences.Editor authPrefsEdit = authPrefs.edit();

        authPrefsEdit.remove("username");
        authPrefsEdit.remove("email");
        authPrefsEdit.remove("firstName");
        authPrefsEdit.remove("lastName");
        authPrefsEdit.remove("fullName");
        authPrefsEdit.remove("agentId");
        authPrefsEdit.remove("mraAgentId");
        authPrefsEdit.remove("matrixId");
        authPrefsEdit.remove("password");
        authPrefsEdit.remove("role");
        authPrefsEdit.remove("currentMlsId");
        authPrefsEdit.remove("searchContext");
        authPrefsEdit.remove("agentSearchContext");
        authPrefsEdit.remove("uuid");
        authPrefsEdit.remove("phpSessionId");
        authPrefsEdit.remove("loggedIn");
        authPrefsEdit.remove("agentLoggedIn");
        authPrefsEdit.apply();

        PushManager.reset();

        AgentBranding.clearBranding(false);

        RequestInfoView.clearSavedPreferences();

        updateIntercomUser(null);

        // Runs after the preference removals, so the checkSearchContext call inside sees the
        // session keys already gone.
        clearCaches();

        // Afterwards isLoginExpired reads a call time of 0, but it also needs agentLoggedIn, which
        // is removed, so it returns false.
        clearLoginCallTime();

        logPreferences();

        failedLoginAttempts = 0;
    }

    /**
     * Refreshes analytics dimensions and the search context for the agent just saved.
     */
    private void initAnalytics()
    {
        HsAnalytics.updateMlsName();
        HsAnalytics.updateUserType();
        HsAnalytics.updateAudience();

        BaseApplication.getInstance().checkSearchContext();
    }

    private void clearCaches()
    {
        BaseApplication.getInstance().checkSearchContext();

        MraApiClient.reset();
        BaseHttpService.clearCookies();
        MatrixService.resetInstance();
        MraApiGateway.resetInstance();
        CredentialStore.clearCredentials();
        HsAnalytics.resetDimensions();
        ChatManager.getInstance().reset();
    }

    /**
     * Does nothing unless the mraEnableIntercomSupport flag is on. A non-empty name registers that
     * user; null or empty resets the Intercom client.
     */
    private void updateIntercomUser(String username)
    {
        AppConfig appConfig = AppConfig.getInstance();
        if (appConfig.isEnabled("mraEnableIntercomSupport"))
        {
            if (!TextUtils.isEmpty(username))
            {
                Intercom.client().registerIdentifiedUser(Registration.create().withUserId(username));
            }
            else
            {
                Intercom.client().reset();
            }
        }
    }

    /**
     * Applies the optional auto-logout before answering. With mraAutoLogoutTime set to 1.5, the
     * limit is 3,600,000 × 1.5 = 5,400,000 ms, so a login older than 90 minutes triggers logout
     * and the method then returns false because agentLoggedIn is removed. The 6 is used only when
     * getDouble falls back to its default.
     */
    public static boolean isLoggedIn()
    {
        AppConfig appConfig = AppConfig.getInstance();
        if (appConfig.hasKey("mraAutoLogoutTime"))
        {
            double logoutHours = appConfig.getDouble("mraAutoLogoutTime", 6);
            long logoutMillis = Double.valueOf(3600000 * logoutHours).longValue();

            // The limit is read first, so a missing login date (six hours back) is not past a six-hour limit.
            long limit = System.currentTimeMillis() - logoutMillis;
            if (getLoginDate() < limit)
            {
                getInstance().logout();
            }
        }

        return isAgentLoggedIn();
    }

    /**
     * True only while agentLoggedIn is set and the last login call is more than 15 minutes old. A
     * missing call time reads as 0, so a logged-in session without one counts as expired.
     */
    public static boolean isLoginExpired()
    {
        boolean isLoggedIn = BaseApplication.getAppPreferences().getBoolean("agentLoggedIn", false);
        return isLoggedIn && getLastLoginCallTime() < System.currentTimeMillis() - SESSION_TIMEOUT_MS;
    }

    //-------------------------------------------------------------------
    // Helpers
    //-------------------------------------------------------------------

    private static boolean isAgentLoggedIn()
    {
        return BaseApplication.getAppPreferences().getBoolean("agentLoggedIn", false);
    }

    private static long getLoginDate()
    {
        // A missing login date defaults to six hours before now.
        return BaseApplication.getAppPreferences().getLong("dateLoggedIn", System.currentTimeMillis() - 6 * 3600 * 1000);
    }

    static long getLastLoginCallTime()
    {
        // Returns 0 when the time was never recorded or was cleared by clearLoginCallTime.
        return BaseApplication.getAppPreferences().getLong("lastLoginCallTime", 0);
    }

    static void recordLoginCallTime()
    {
        SharedPreferences.Editor editor = BaseApplication.getAppPreferences().edit();
        editor.putLong("lastLoginCallTime", System.currentTimeMillis());
        editor.apply();
    }

    static void clearLoginCallTime()
    {
        SharedPreferences.Editor editor = BaseApplication.getAppPreferences().edit();
        editor.remove("lastLoginCallTime");
        editor.apply();
    }

    private static void logPreferences()
    {
        Logger.debug(TAG, "--------------------------------- Saved SharedPreferences ---------------------------------");

        // Logs every stored preference at debug level, including names, email and IDs.
        Map<String, ?> preferences = BaseApplication.getAppPreferences().getAll();
        for (Map.Entry<String, ?> pref : preferences.entrySet())
        {
            // Keep stored credentials out of the log
            boolean isSecret = "password".equals(pref.getKey()) || "phpSessionId".equals(pref.getKey());
            Logger.debug(TAG, pref.getKey() + ": " + (isSecret ? "***" : pref.getValue()));
        }

        Logger.debug(TAG, "-------------------------------------------------------------------------------------------");
    }
}
