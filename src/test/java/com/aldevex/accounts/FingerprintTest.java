package com.aldevex.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import com.aldevex.AppRunner;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.auth.security.CredentialStore;
import com.aldevex.fragments.FingerprintLoginDialog;
import com.aldevex.fragments.MlsAuthenticationFragment;
import com.aldevex.fragments.MlsCartsFragment;
import com.aldevex.fragments.SecurityPinFragment;
import com.aldevex.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

/** MLS re-authentication by fingerprint, with Robolectric's fingerprint shadow as the sensor. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {
    private StandInServer server;

    /**
     * Shadow.extract gives the Robolectric shadow behind a real FingerprintManager, whose setters
     * and authenticationSucceeds() play the hardware and the user's touch.
     */
    private static ShadowFingerprintManager sensor(FingerprintManager manager) {
        return Shadow.extract(manager);
    }

    @Before
    public void setUp() throws Exception {
        TestKeyStore.install();
        // With the permission granted and the shadow reporting hardware and an enrolled print, the
        // app sees a usable sensor by default; the PIN test turns enrollment off itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        FingerprintManager sensor = (FingerprintManager) RuntimeEnvironment.getApplication().getSystemService(Context.FINGERPRINT_SERVICE);
        sensor(sensor).setIsHardwareDetected(true);
        sensor(sensor).setHasEnrolledFingerprints(true);
        server = Accounts.startServer();
        Accounts.agentLogin("dana@agents.sample", "agent501");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fingerprintSavedAtThePasswordLoginThenATouchReloads() throws Exception {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class);
        Activity host = Accounts.host(screen);
        Accounts.show(host, MlsCartsFragment.newInstance());
        MlsAuthenticationFragment auth = (MlsAuthenticationFragment) host.getFragmentManager().findFragmentByTag(MlsAuthenticationFragment.TAG);
        // The carts fragment opens the MLS authentication dialog, and its fields live in the
        // dialog window's decor view, not in a fragment view.
        View login = auth.getDialog().getWindow().getDecorView();
        ((TextView) login.findViewById(R.id.password)).setText("agent501");
        // The login button is a container whose inner R.id.button child takes the click.
        login.findViewById(R.id.login_button).findViewById(R.id.button).performClick();
        AppRunner.settle();
        // With a usable sensor the password login saves a fingerprint login and asks for no PIN,
        // and the password stays retrievable.
        assertTrue(CredentialStore.hasSavedFingerPrint());
        assertNull(host.getFragmentManager().findFragmentByTag(SecurityPinFragment.TAG));
        assertEquals("agent501", CredentialStore.getInstance().getPassword());

        // Backdates the last MLS login by 169 hours (608,400,000 ms), one hour past the 168 used
        // in the expiry check below, so reopening the carts brings the fingerprint dialog.
        BaseApplication.getAppPreferences().edit().putLong("mlsCredentialsLastLogin", System.currentTimeMillis() - 169L * 3600 * 1000).apply();
        MlsCartsFragment carts = Accounts.show(host, MlsCartsFragment.newInstance());
        FingerprintLoginDialog dialog = (FingerprintLoginDialog) host.getFragmentManager().findFragmentByTag(FingerprintLoginDialog.TAG);
        assertNotNull(dialog);
        FingerprintManager sensor = (FingerprintManager) host.getSystemService(Context.FINGERPRINT_SERVICE);
        // A successful touch on the shadow sensor refreshes the login time and lets the carts list
        // load its three entries.
        sensor(sensor).authenticationSucceeds();
        AppRunner.settle();
        assertFalse(CredentialStore.isLoginExpired(168));
        assertEquals(3, ((ListView) carts.getView().findViewById(android.R.id.list)).getAdapter().getCount());

        // the user leaves the app before the dialog's delayed close
        screen.pause().stop().saveInstanceState(new Bundle());
        // Once the state is saved, a plain fragment commit would throw, so the delayed close is
        // run by idling one second with the activity stopped, and the dialog must still be
        // removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(host.getFragmentManager().findFragmentByTag(FingerprintLoginDialog.TAG));
    }

    @Test
    public void aPinUserWhoLaterTakesTheFingerprintOfferKeepsTheSavedPassword() throws Exception {
        // This user has no enrolled print at first, so the password login leads to creating a PIN.
        FingerprintManager sensor = (FingerprintManager) RuntimeEnvironment.getApplication().getSystemService(Context.FINGERPRINT_SERVICE);
        sensor(sensor).setHasEnrolledFingerprints(false);
        Activity host = Accounts.host();
        Accounts.show(host, MlsCartsFragment.newInstance());
        View login = ((MlsAuthenticationFragment) host.getFragmentManager().findFragmentByTag(MlsAuthenticationFragment.TAG)).getDialog().getWindow().getDecorView();
        ((TextView) login.findViewById(R.id.password)).setText("agent501");
        login.findViewById(R.id.login_button).findViewById(R.id.button).performClick();
        AppRunner.settle();
        View create = ((SecurityPinFragment) host.getFragmentManager().findFragmentByTag(SecurityPinFragment.TAG)).getDialog().getWindow().getDecorView();
        // The confirm button starts PIN creation; the loop then puts 7 in all four digit fields in
        // two rounds, idling after each so the app handles each full entry.
        create.findViewById(R.id.button_create_pin_confirm).performClick();
        for (int round = 0; round < 2; round++) {
            for (int id : new int[] {R.id.pin_number_1, R.id.pin_number_2, R.id.pin_number_3, R.id.pin_number_4}) {
                ((TextView) create.findViewById(id)).setText("7");
            }
            Accounts.idle();
        }
        // Closing the PIN dialog ends the first session with a PIN in place of a fingerprint.
        create.findViewById(android.R.id.closeButton).performClick();
        Accounts.idle();

        // a fingerprint is enrolled later, and the app starts again with nothing in memory
        sensor(sensor).setHasEnrolledFingerprints(true);
        // Dropping the cached password and backdating the login stand for a restart; the carts
        // then show the fingerprint offer, whose positive button accepts it.
        CredentialStore.getInstance().setCachedPassword(null);
        BaseApplication.getAppPreferences().edit().putLong("mlsCredentialsLastLogin", System.currentTimeMillis() - 169L * 3600 * 1000).apply();
        Accounts.show(host, MlsCartsFragment.newInstance());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle();
        assertTrue(CredentialStore.hasSavedFingerPrint());
        // The cache is emptied again, so getPassword has to find the password in storage, showing
        // that accepting the offer kept it.
        CredentialStore.getInstance().setCachedPassword(null);
        assertEquals("agent501", CredentialStore.getInstance().getPassword());
    }
}
