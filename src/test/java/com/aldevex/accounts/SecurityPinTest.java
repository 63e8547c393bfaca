/*
 * Exercises the PIN that stands in for the MLS password once a login has expired.
 * loginAndCreatePin answers the password prompt on the carts screen and walks the
 * create-and-confirm PIN dialog. expireAndReload then backdates the stored login time, so
 * reopening the carts screen asks for the PIN. The tests type wrong and right PINs into the four
 * digit fields and check the failure count, the reload of the carts list and the fallback to the
 * password prompt. All dialogs are found by their fragment tags on the one host activity set in
 * setUp.
 */
package com.aldevex.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.AppRunner;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.auth.security.CredentialStore;
import com.aldevex.fragments.MlsAuthenticationFragment;
import com.aldevex.fragments.MlsCartsFragment;
import com.aldevex.fragments.SecurityPinFragment;
import com.aldevex.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MLS re-authentication by PIN: created after the password login, then entered with five tries. */
@RunWith(RobolectricTestRunner.class)
public class SecurityPinTest {
    private StandInServer server;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        server = Accounts.startServer();
        Accounts.agentLogin("dana@agents.sample", "agent501");
        host = Accounts.host();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private <T> T fragment(String tag) {
        @SuppressWarnings("unchecked")
        T f = (T) host.getFragmentManager().findFragmentByTag(tag);
        return f;
    }

    private static View root(android.app.DialogFragment f) {
        // Searching the dialog window's decor view makes every view the dialog inflated reachable
        // by id.
        return f.getDialog().getWindow().getDecorView();
    }

    private static void typePin(View root, String pin) {
        // One id per digit field. pin must have at least four characters or substring throws, and
        // characters past the fourth are ignored.
        int[] ids = {R.id.pin_number_1, R.id.pin_number_2, R.id.pin_number_3, R.id.pin_number_4};
        for (int i = 0; i < 4; i++) {
            ((TextView) root.findViewById(ids[i])).setText(pin.substring(i, i + 1));
        }
        // The idle after the fourth digit lets the dialog handle the entry before the next call
        // types again.
        Accounts.idle();
    }

    /** Password login on the carts screen, then the PIN is created (1357) and confirmed. */
    private MlsCartsFragment loginAndCreatePin() throws Exception {
        MlsCartsFragment carts = Accounts.show(host, MlsCartsFragment.newInstance());
        MlsAuthenticationFragment auth = fragment(MlsAuthenticationFragment.TAG);
        ((TextView) root(auth).findViewById(R.id.password)).setText("agent501");
        root(auth).findViewById(R.id.login_button).findViewById(R.id.button).performClick();
        AppRunner.settle();

        SecurityPinFragment create = fragment(SecurityPinFragment.TAG);
        // Starts PIN creation. The two typePin calls below are the entry and its confirmation, and
        // the success container must then be visible.
        root(create).findViewById(R.id.button_create_pin_confirm).performClick();
        typePin(root(create), "1357");
        typePin(root(create), "1357");
        assertEquals(View.VISIBLE, root(create).findViewById(R.id.success_container).getVisibility());
        assertTrue(CredentialStore.hasSecurityPin());
        // The password typed at the prompt stays stored next to the PIN, which later stands in for
        // it.
        assertEquals("agent501", CredentialStore.getInstance().getPassword());
        root(create).findViewById(android.R.id.closeButton).performClick();
        Accounts.idle();
        return carts;
    }

    /** The MLS login is older than a week: the next list load needs the PIN. */
    private SecurityPinFragment expireAndReload() throws Exception {
        // 169 × 3600 × 1000 ms before now is one hour past the 168-hour window that
        // isLoginExpired(168) checks, so the next carts load treats the login as expired.
        BaseApplication.getAppPreferences().edit().putLong("mlsCredentialsLastLogin", System.currentTimeMillis() - 169L * 3600 * 1000).apply();
        Accounts.show(host, MlsCartsFragment.newInstance());
        SecurityPinFragment enter = fragment(SecurityPinFragment.TAG);
        assertNotNull(enter);
        return enter;
    }

    @Test
    public void pinCreatedAfterPasswordThenWrongPinsCountAndTheRightOneReloads() throws Exception {
        loginAndCreatePin();
        SecurityPinFragment enter = expireAndReload();
        for (int i = 1; i <= 4; i++) {
            typePin(root(enter), "0000");
        }
        // Four wrong entries out of five allowed leave one try, the count the error text shows.
        assertEquals("Incorrect PIN. 1 Remaining Attempt", ((TextView) root(enter).findViewById(R.id.error_text)).getText().toString());
        typePin(root(enter), "1357");
        AppRunner.settle();
        assertFalse(CredentialStore.isLoginExpired(168));
        // A correct PIN resets the failure counter and renews the login, so the carts screen
        // reloads its three rows.
        assertEquals(0, CredentialStore.getSecurityPinFailures());
        MlsCartsFragment carts = fragment(MlsCartsFragment.TAG);
        assertEquals(3, ((ListView) carts.getView().findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void fiveWrongPinsFallBackToThePassword() throws Exception {
        loginAndCreatePin();
        SecurityPinFragment enter = expireAndReload();
        for (int i = 1; i <= 5; i++) {
            typePin(root(enter), "2468");
        }
        AppRunner.settle();
        assertFalse(CredentialStore.isSecurityPinInactive());
        // The fifth failure dismisses the PIN dialog, leaving getDialog null, and the password
        // prompt is shown instead.
        assertNull(enter.getDialog());
        assertNotNull(fragment(MlsAuthenticationFragment.TAG));
    }
}
