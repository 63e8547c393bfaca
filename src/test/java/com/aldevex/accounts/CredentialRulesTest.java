/*
 * Checks the credential rules directly, without any screens. It covers PIN hashing and
 * verification, password encryption keyed by a PIN hash, the inclusive MLS login age check and the
 * agent session timeout. The second test writes login times straight into the app preferences to
 * put them at chosen ages.
 */
package com.aldevex.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.aldevex.BaseApplication;
import com.aldevex.auth.AgentSessionManager;
import com.aldevex.auth.security.CredentialStore;
import com.aldevex.auth.security.PasswordCrypto;
import com.aldevex.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the re-authentication rests on: PIN hashes, password encryption, login age windows, Matrix signing. */
@RunWith(RobolectricTestRunner.class)
public class CredentialRulesTest {

    @Test
    public void pinHashChecksOnlyThePinAndTheKeyDecryptsOnlyItsOwnPassword() {
        String hash = PasswordCrypto.hashPassword("1357");
        // Two hashes of the same PIN differ, so a PIN can be checked only through verifyPassword
        // and not by comparing strings.
        assertNotEquals(hash, PasswordCrypto.hashPassword("1357"));
        assertTrue(PasswordCrypto.verifyPassword("1357", hash));
        assertFalse(PasswordCrypto.verifyPassword("1358", hash));

        String sealed = PasswordCrypto.encrypt("agent501", hash);
        assertFalse(sealed.contains("agent501"));
        assertEquals("agent501", PasswordCrypto.decrypt(sealed, hash));
        // The key is the exact hash string, so a fresh hash of the same PIN does not decrypt the
        // password.
        assertNotEquals("agent501", PasswordCrypto.decrypt(sealed, PasswordCrypto.hashPassword("1357")));
    }

    @Test
    public void mlsLoginAgeIsInclusiveAndTheAgentSessionEndsAfterTheAutoLogoutTime() throws Exception {
        long hour = 3600L * 1000;
        // A login 3 h 59 min old is inside a 4-hour window. At exactly 4 h it counts as expired,
        // and that same age is still inside a 168-hour window.
        BaseApplication.getAppPreferences().edit().putLong("mlsCredentialsLastLogin", System.currentTimeMillis() - 4 * hour + 60000).apply();
        assertFalse(CredentialStore.isLoginExpired(4));
        BaseApplication.getAppPreferences().edit().putLong("mlsCredentialsLastLogin", System.currentTimeMillis() - 4 * hour).apply();
        assertTrue(CredentialStore.isLoginExpired(4));
        assertFalse(CredentialStore.isLoginExpired(168));

        StandInServer server = Accounts.startServer();
        try {
            Accounts.agentLogin("dana@agents.sample", "agent501");
            assertTrue(AgentSessionManager.isLoggedIn());
            Thread.sleep(5);
            assertTrue(AgentSessionManager.isLoggedIn());
            // the brand's mraAutoLogoutTime is 6 hours
            BaseApplication.getAppPreferences().edit().putLong("dateLoggedIn", System.currentTimeMillis() - 7 * hour).apply();
            // This call's result is not checked; the assertion reads the call that follows.
            AgentSessionManager.isLoggedIn();
            assertFalse(AgentSessionManager.isLoggedIn());
        } finally {
            server.stop();
        }
    }
}
