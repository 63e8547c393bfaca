/*
 * Checks that AgentSessionManager.isLoggedIn compares the stored login time with the brand's
 * auto-logout limit and clears the agent flag once that limit has passed.
 */
package com.aldevex.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aldevex.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The agent session's auto-logout, which the map, chat and start-up ask through isLoggedIn. */
@RunWith(RobolectricTestRunner.class)
public class AutoLogoutTest {

    @Test
    public void aSessionPastTheAutoLogoutTimeIsLoggedOutOnTheCallThatEndsIt() {
        // Milliseconds in an hour; 5 hours is inside the limit and 7 hours is past it.
        long hour = 3600L * 1000;
        // the brand's mraAutoLogoutTime is 6 hours
        BaseApplication.getAppPreferences().edit().putBoolean("agentLoggedIn", true)
                .putLong("dateLoggedIn", System.currentTimeMillis() - 5 * hour).apply();
        assertTrue(AgentSessionManager.isLoggedIn());

        BaseApplication.getAppPreferences().edit().putLong("dateLoggedIn", System.currentTimeMillis() - 7 * hour).apply();
        assertFalse(AgentSessionManager.isLoggedIn());
        // The expired check removes agentLoggedIn from preferences as well as returning false.
        assertFalse(BaseApplication.getAppPreferences().contains("agentLoggedIn"));
    }
}
