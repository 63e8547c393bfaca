/*
 * Stores and clears the signed-in user's state in the app's shared preferences. saveCredentials
 * runs after a login response. It writes the credentials and profile, optionally fetches agent
 * branding, and refills the FavoritesManager cache from the login's favorites. logout removes the
 * same keys, cookies and caches, and isLoggedIn reads the flag that both methods set. All writes
 * use apply(), so they happen in the background while later reads in this process already see
 * them.
 */
package com.aldevex.user;

import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.aldevex.BaseApplication;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.helpers.AgentBranding;
import com.aldevex.listingdetails.views.RequestInfoView;
import com.aldevex.models.Agent;
import com.aldevex.models.Login;

import java.io.IOException;
import java.util.HashMap;

public abstract class SessionManager {

    public static boolean isLoggedIn() {
        SharedPreferences prefs = BaseApplication.getAppPreferences();
        // Defaults to false, so a fresh install counts as logged out.
        return prefs.getBoolean("loggedIn", false);
    }

    public static void setLoggedIn(boolean loggedIn) {
        SharedPreferences.Editor prefEditor = BaseApplication.getAppPreferences().edit();
        prefEditor.putBoolean("loggedIn", loggedIn);
        prefEditor.apply();
    }

    public static String getSavedUsername() {
        String savedEmail = null;

        SharedPreferences prefs = BaseApplication.getAppPreferences();
        savedEmail = prefs.getString("username", null);

        // Falls back to the "email" key and returns null rather than an empty string when neither
        // key has a value.
        if (TextUtils.isEmpty(savedEmail)) {
            savedEmail = prefs.getString("email", null);

            if (TextUtils.isEmpty(savedEmail)) {
                savedEmail = null;
            }
        }

        return savedEmail;
    }

    public static void saveCredentials(final String username, String password, Login responseLogin, final boolean applyBranding) {
        // get the preferences
        SharedPreferences prefs = BaseApplication.getAppPreferences();

        // get the current editor on prefs
        SharedPreferences.Editor prefEditor = BaseApplication.getAppPreferences().edit();

        // save the user credentials
        prefEditor.putString("username", username);
        // The same value goes into both "username" and "email", so getSavedUsername finds it under
        // either key.
        prefEditor.putString("email", username);
        prefEditor.putString("password", password);
        prefEditor.putString("fullName", responseLogin.getName());
        prefEditor.putString("firstName", responseLogin.getFirstName());
        prefEditor.putString("lastName", responseLogin.getLastName());
        prefEditor.putBoolean("vowRegistration", responseLogin.isVowRegistered());
        prefEditor.putBoolean("loggedIn", true);
        prefEditor.apply();

        // check if we need to brand the app using this agent account
        // if so get agent branding info

        String agentId = responseLogin.getAgentId();

        // A response without an agent id falls back to one saved earlier under "agentId"; logout
        // does not remove that key.
        if (agentId == null) {
            // try to recover agent id from preferences
            agentId = prefs.getString("agentId", null);
        }

        // An id of "0" is treated the same as no agent.
        if (agentId != null && !"0".equals(agentId)) {
            try {
                // The callback only logs an analytics event, and only when applyBranding is true
                // and an agent was returned.
                AgentBranding.fetchAgent(agentId, false, new AgentBranding.AgentCallback() {
                    @Override
                    public void onAgentFetched(Agent agent) {
                        if (applyBranding && agent != null) {
                            // record the agent branding event
                            HashMap<String, String> props = new HashMap<>();
                            props.put("Agent Id", agent.getAgentId());

                            HsAnalytics.logEvent("agent branding", "set branded agent from sign in", AgentBranding.getAgentLabel(agent), "AgentBrandingViaLogin", props);
                        }
                    }
                });
            } catch (IOException | AldeVexException e) {
                e.printStackTrace();
            }
        }

        // save favorites
        SessionManager.saveFavorites(responseLogin);
    }

    public static boolean logout() {
        try {
            // clear the user credentials
            SharedPreferences.Editor prefEditor = BaseApplication.getAppPreferences().edit();
            prefEditor.remove("username");
            prefEditor.remove("email");
            prefEditor.remove("password");
            prefEditor.remove("fullName");
            prefEditor.remove("firstName");
            prefEditor.remove("lastName");
            prefEditor.remove("vowRegistration");
            prefEditor.remove("loggedIn");
            prefEditor.apply();

            // WebView cookies are removed only on Lollipop and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().removeAllCookies(null);
            }

            // clear favorites cache
            FavoritesManager.getInstance().clearFavorites();

            //clear any http cookies
            BaseHttpService.clearCookies();

            RequestInfoView.clearSavedPreferences();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void saveFavorites(Login responseLogin) {
        FavoritesManager manager = FavoritesManager.getInstance();
        // The cache is cleared first, so a login with no favorites list leaves it empty.
        manager.clearFavorites();

        // add the favorites from the user to the cache
        if (responseLogin.getFavorites() != null) {
            for (String listingKey : responseLogin.getFavorites()) {
                manager.addFavoriteId(listingKey);
            }
        }
    }
}
