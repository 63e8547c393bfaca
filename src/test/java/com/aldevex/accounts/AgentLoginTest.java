/*
 * Signs an agent in through AgentLoginActivity against the test server and checks what each
 * account state leads to. login fills in the username and password, taps the button, settles, and
 * returns the activity so a test can read its result, its started screens and the saved
 * preferences. Accounts the server refuses are sent on to StartTrialActivity, ExpiredTrialActivity
 * or ExpiredSubscriptionActivity. Those screens are then built from the intents that were started,
 * and their submit buttons are pressed to check the request each one sends. One test continues
 * into the MLS sign-in, showing that an expired login is refused there as well.
 */
package com.aldevex.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.AppRunner;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.activities.AgentLoginActivity;
import com.aldevex.activities.ExpiredSubscriptionActivity;
import com.aldevex.activities.ExpiredTrialActivity;
import com.aldevex.activities.StartTrialActivity;
import com.aldevex.auth.security.CredentialStore;
import com.aldevex.fragments.MlsAuthenticationFragment;
import com.aldevex.fragments.MlsCartsFragment;
import com.aldevex.models.AgentSubscription;
import com.aldevex.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Agent login: success keeps the session, a wrong password shows the error, refused accounts go to the trial screens. */
@RunWith(RobolectricTestRunner.class)
public class AgentLoginTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test, stopped in tearDown.
        server = Accounts.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The activity is built from an empty intent, the same way the app opens it for a plain login.
     */
    static AgentLoginActivity login(String username, String password) throws Exception {
        AgentLoginActivity activity = Robolectric.buildActivity(AgentLoginActivity.class, new Intent()).setup().get();
        ((TextView) activity.findViewById(R.id.username)).setText(username);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        AppRunner.settle();
        return activity;
    }

    @Test
    public void loginReturnsOkAndKeepsTheSession() throws Exception {
        AgentLoginActivity activity = login("dana@agents.sample", "agent501");
        // On success the activity finishes with RESULT_OK, and the preferences hold the logged-in
        // flag and the name the server returned.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        SharedPreferences prefs = BaseApplication.getAppPreferences();
        assertTrue(prefs.getBoolean("agentLoggedIn", false));
        assertEquals("Dana Whitfield", prefs.getString("fullName", ""));
        assertEquals("dana@agents.sample", server.lastRequest("/login/verify").param("username"));
    }

    @Test
    public void rememberedPasswordIsFilledInAtTheNextLogin() throws Exception {
        AgentLoginActivity activity = Robolectric.buildActivity(AgentLoginActivity.class, new Intent()).setup().get();
        ((TextView) activity.findViewById(R.id.username)).setText("dana@agents.sample");
        ((TextView) activity.findViewById(R.id.password)).setText("agent501");
        // Ticking the save box before the login is what makes the password be remembered.
        activity.findViewById(R.id.save_password_checkbox).performClick();
        activity.findViewById(R.id.btn_login).performClick();
        AppRunner.settle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // A new activity fills the password in from what was stored at the previous login.
        activity = Robolectric.buildActivity(AgentLoginActivity.class, new Intent()).setup().get();
        assertEquals("agent501", ((TextView) activity.findViewById(R.id.password)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        AgentLoginActivity activity = login("dana@agents.sample", "wrong");
        // After a failed login the activity stays open, shows the server's error text, and records
        // no login.
        assertFalse(activity.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Invalid username or password.", shadowOf(dialog).getMessage().toString());
        assertFalse(BaseApplication.getAppPreferences().getBoolean("agentLoggedIn", false));
    }

    @Test
    public void newAccountStartsTheTrialThenLogsInAsATrialUser() throws Exception {
        AgentLoginActivity activity = login("nina.new@mail.sample", "new123");
        // A new account is refused; the trial screen is started for a result and nothing is marked
        // as logged in.
        ShadowActivity.IntentForResult trial = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(StartTrialActivity.class.getName(), trial.intent.getComponent().getClassName());
        assertFalse(BaseApplication.getAppPreferences().getBoolean("agentLoggedIn", false));

        // the trial screen begins the trial of the refused login on the server
        StartTrialActivity start = Robolectric.buildActivity(StartTrialActivity.class, trial.intent).setup().get();
        // The trial screen takes its email from the login's intent.
        assertEquals("nina.new@mail.sample", ((TextView) start.findViewById(R.id.email_field)).getText().toString());
        start.findViewById(R.id.trial_submit_button).performClick();
        AppRunner.settle();
        assertEquals("nina.new@mail.sample", server.lastRequest("/mlsapi/beginTrial/").param("username"));
        assertEquals(Activity.RESULT_OK, shadowOf(start).getResultCode());
        // Returning OK from the trial screen also finishes the login activity with RESULT_OK.
        shadowOf(activity).receiveResult(trial.intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // her next login succeeds
        activity = login("nina.new@mail.sample", "new123");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(BaseApplication.getAppPreferences().getBoolean("agentLoggedIn", false));
        assertTrue(AgentSubscription.isTrialActive());
    }

    /** A refused account is refused at the MLS sign-in too (the password prompt stays) and gets no MLS lists. */
    @Test
    public void expiredAccountIsRefusedAtTheMlsSignIn() throws Exception {
        // Only the stored session and credentials matter here; the activity and its result are not
        // used.
        login("eddie.expired@mail.sample", "trial456");
        // the agents' app, as its start-up downloads it
        BaseApplication.getInstance().fetchConfiguration("agents");
        // Reset after fetching, so the MLS clients read the agents' configuration.
        Accounts.resetMlsClients();
        Activity host = Accounts.host();
        MlsCartsFragment carts = Accounts.show(host, MlsCartsFragment.newInstance());
        // Showing the carts fragment brings up the MLS authentication dialog first, found by its
        // tag.
        MlsAuthenticationFragment auth = (MlsAuthenticationFragment) host.getFragmentManager().findFragmentByTag(MlsAuthenticationFragment.TAG);
        // The fields live in the dialog, so they are reached through the root view of a view
        // inside it.
        View root = auth.getDialog().findViewById(R.id.password).getRootView();
        ((TextView) root.findViewById(R.id.username)).setText("eddie.expired@mail.sample");
        ((TextView) root.findViewById(R.id.password)).setText("trial456");
        // The login button is a layout wrapping the actual clickable view, whose id is button.
        root.findViewById(R.id.login_button).findViewById(R.id.button).performClick();
        AppRunner.settle();
        assertNotNull(server.lastRequest("/mlsapi/Login/"));
        // The sign-in request was sent, but the prompt stays open and the stored login reads as
        // expired for 168.
        assertTrue(auth.getDialog().isShowing());
        assertTrue(CredentialStore.isLoginExpired(168));
        // No carts are requested and the list shows no rows.
        assertNull(server.lastRequest("/mlsapi/generalCarts/"));
        assertEquals(0, ((ListView) carts.getView().findViewById(android.R.id.list)).getCount());
    }

    @Test
    public void expiredTrialAndSubscriptionOpenTheirNotices() throws Exception {
        AgentLoginActivity activity = login("eddie.expired@mail.sample", "trial456");
        // An expired trial starts its notice for a result with request code 6; the same start is
        // also in the plain queue, and the login activity stays open.
        ShadowActivity.IntentForResult expired = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ExpiredTrialActivity.class.getName(), expired.intent.getComponent().getClassName());
        assertEquals(6, expired.requestCode);
        assertFalse(activity.isFinishing());
        assertEquals(expired.intent, shadowOf(activity).getNextStartedActivity());
        sendNotice(ExpiredTrialActivity.class, expired.intent, "/expiredTrial", "eddie.expired@mail.sample");

        activity = login("sam.lapsed@mail.sample", "sub789");
        // A lapsed subscription is opened with a plain start carrying the email in trialEmail; no
        // further start follows.
        Intent notice = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExpiredSubscriptionActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals("sam.lapsed@mail.sample", notice.getStringExtra("trialEmail"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("subscription_expired", server.userStatus("sam.lapsed@mail.sample"));
        sendNotice(ExpiredSubscriptionActivity.class, notice, "/expiredSubscription", "sam.lapsed@mail.sample");
    }

    /** The notice screen sends the email to the customer's expired-account address. */
    private void sendNotice(Class<? extends Activity> screen, Intent intent, String path, String email) throws Exception {
        // The notice is built from the very intent the login activity started, so it receives that
        // intent's extras.
        Activity notice = Robolectric.buildActivity(screen, intent).setup().get();
        notice.findViewById(R.id.trial_submit_button).performClick();
        AppRunner.settle();
        StandInServer.Recorded sent = server.lastRequest(path);
        assertEquals(email, sent.param("email"));
        // The request must carry the email and be sent with this host header.
        assertEquals("sampleagency.realtyhost.example", sent.headers.get("host"));
    }
}
