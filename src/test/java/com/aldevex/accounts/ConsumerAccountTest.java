/*
 * Drives the consumer account dialogs on a host activity against the server started in setUp. It
 * checks both the requests the server recorded and the AccountEvents the app posted. Each flow
 * shows a dialog fragment and finds it again by its TAG. It then clicks inside the dialog's decor
 * view and settles before asserting, because the next dialog or request appears only after the
 * queued work runs. setUp configures the brand so that no password is asked for up front, and the
 * VOW test overrides that configuration with its own.
 */
package com.aldevex.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.AppRunner;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.events.AccountEvent;
import com.aldevex.events.AppEventBus;
import com.aldevex.fragments.AccountChoiceFragment;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.fragments.RegistrationFragment;
import com.aldevex.fragments.VowLoginFragment;
import com.aldevex.fragments.VowTermsFragment;
import com.aldevex.FilterCriteria;
import com.aldevex.events.VowAccountEvent;
import com.aldevex.http.LoginService;
import com.aldevex.user.SessionManager;
import com.aldevex.fragments.SignInFragment;
import com.aldevex.server.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Consumer accounts: account choice, sign in (email, then the password the server asks for), forgot password. */
@RunWith(RobolectricTestRunner.class)
public class ConsumerAccountTest {
    private StandInServer server;
    private Activity host;
    /**
     * Starts empty in each test, so an empty list means no sign-in has completed yet.
     */
    private final List<AccountEvent> events = new ArrayList<AccountEvent>();

    public void onEvent(AccountEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        server = Accounts.startServer();
        // With mraPasswordNotRequired set to true, the sign-in form starts with only the email
        // field, and emailThenPasswordSignsIn relies on this.
        Accounts.configure("nopassword", "<bool name=\"mraPasswordNotRequired\">true</bool>");
        host = Accounts.host();
        AppEventBus.register(this);
    }

    @After
    public void tearDown() {
        AppEventBus.unregister(this);
        server.stop();
    }

    /**
     * Opens the account choice, taps its login button and returns the sign-in dialog's decor view.
     * It settles after each step, because a fragment looked up by TAG exists only once its
     * transaction has run.
     */
    private View signIn() throws Exception {
        FragmentUtil.showFragment(host.getFragmentManager(), AccountChoiceFragment.newInstance(new AccountEvent(0, 0)));
        AppRunner.settle();
        AccountChoiceFragment choice = (AccountChoiceFragment) host.getFragmentManager().findFragmentByTag(AccountChoiceFragment.TAG);
        choice.getDialog().findViewById(R.id.btn_account_login).performClick();
        AppRunner.settle();
        SignInFragment signIn = (SignInFragment) host.getFragmentManager().findFragmentByTag(SignInFragment.TAG);
        return signIn.getDialog().getWindow().getDecorView();
    }

    @Test
    public void emailThenPasswordSignsIn() throws Exception {
        View form = signIn();
        // The password field is hidden, so the first tap submits only the email.
        assertEquals(View.GONE, form.findViewById(R.id.input_layout_password).getVisibility());
        ((TextView) form.findViewById(R.id.email_address)).setText("pat.buyer@mail.sample");
        form.findViewById(R.id.btn_login).findViewById(R.id.button).performClick();
        AppRunner.settle();
        assertEquals(View.VISIBLE, form.findViewById(R.id.input_layout_password).getVisibility());
        // Being asked for the password is not a finished sign-in, so no AccountEvent has been
        // posted yet.
        assertTrue(events.isEmpty());

        ((TextView) form.findViewById(R.id.password)).setText("house123");
        form.findViewById(R.id.btn_login).findViewById(R.id.button).performClick();
        AppRunner.settle();
        // The second tap sends the password to the verify endpoint. Status 1 on the single event
        // marks the sign-in, after which the preferences hold loggedIn and the first name Pat.
        assertEquals("house123", server.lastRequest("/login/verify").param("password"));
        assertEquals(1, events.size());
        assertEquals(1, events.get(0).getStatus());
        assertTrue(BaseApplication.getAppPreferences().getBoolean("loggedIn", false));
        assertEquals("Pat", BaseApplication.getAppPreferences().getString("firstName", ""));
    }

    @Test
    public void registrationFromTheConfiguredFormAfterAcceptingTheTerms() throws Exception {
        FragmentUtil.showFragment(host.getFragmentManager(), AccountChoiceFragment.newInstance(new AccountEvent(0, 0)));
        AppRunner.settle();
        ((AccountChoiceFragment) host.getFragmentManager().findFragmentByTag(AccountChoiceFragment.TAG))
                .getDialog().findViewById(R.id.btn_account_register).performClick();
        AppRunner.settle();
        RegistrationFragment register = (RegistrationFragment) host.getFragmentManager().findFragmentByTag(RegistrationFragment.TAG);
        View form = register.getDialog().getWindow().getDecorView();
        ViewGroup fields = (ViewGroup) form.findViewById(R.id.registration_fields);
        // The values follow the order of the configured fields: first name, last name, email,
        // phone, password and its confirmation. The count check fails first if the configured form
        // changes.
        String[] values = {"Robin", "Reyes", "robin.reyes@mail.sample", "2175550777", "garden42", "garden42"};
        assertEquals(values.length, fields.getChildCount());
        for (int i = 0; i < values.length; i++) {
            ((TextInputLayout) fields.getChildAt(i)).getEditText().setText(values[i]);
        }
        form.findViewById(R.id.btn_register).findViewById(R.id.button).performClick();
        AppRunner.settle();
        // lastRequest gives null for a path the server never received, so this shows that the
        // register tap sent nothing yet.
        assertTrue(server.lastRequest("/register") == null);

        // the terms come first
        VowTermsFragment terms = (VowTermsFragment) host.getFragmentManager().findFragmentByTag(VowTermsFragment.TAG);
        terms.getDialog().getWindow().getDecorView().findViewById(R.id.btn_accept).performClick();
        AppRunner.settle();
        StandInServer.Recorded sent = server.lastRequest("/register");
        assertEquals("robin.reyes@mail.sample", sent.param("email_address"));
        // Accepting the terms sends the form entered earlier, with termsofuse set to 1.
        assertEquals("1", sent.param("termsofuse"));

        AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // After the registration-finished alert is closed with its neutral button, exactly one
        // AccountEvent with status 1 has been posted.
        done.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppRunner.settle();
        assertEquals(1, events.size());
        assertEquals(1, events.get(0).getStatus());
    }

    @Test
    public void vowGateChecksTheLoginThenRequestsAccessAfterTheTerms() throws Exception {
        // This configuration requires a password and turns off the registration-finished alert,
        // replacing the one set in setUp.
        Accounts.configure("vow", "<bool name=\"mraPasswordNotRequired\">false</bool><bool name=\"mraShowRegistrationFinishedAlert\">false</bool>");
        // The session is saved from a real login call against the server before the gate is shown,
        // as a completed sign-in would leave it.
        SessionManager.saveCredentials("terry.trial@mail.sample", "trial123",
                new LoginService().login("terry.trial@mail.sample", "trial123"), false);
        FragmentUtil.showFragment(host.getFragmentManager(), VowLoginFragment.newInstance(new VowAccountEvent((FilterCriteria) null)));
        AppRunner.settle();
        // Showing the gate checks the saved login again, so the verify endpoint receives the saved
        // password.
        assertEquals("trial123", server.lastRequest("/login/verify").param("password"));

        VowTermsFragment terms = (VowTermsFragment) host.getFragmentManager().findFragmentByTag(VowTermsFragment.TAG);
        terms.getDialog().getWindow().getDecorView().findViewById(R.id.btn_accept).performClick();
        AppRunner.settle();
        // The access request carries the saved email, and the gate's next-step text then shows the
        // email-sent message.
        assertEquals("terry.trial@mail.sample", server.lastRequest("/vow/request").param("email_address"));
        VowLoginFragment gate = (VowLoginFragment) host.getFragmentManager().findFragmentByTag(VowLoginFragment.TAG);
        TextView next = (TextView) gate.getDialog().getWindow().getDecorView().findViewById(R.id.vow_next_step_text);
        assertEquals(host.getString(R.string.vow_email_sent_message), next.getText().toString());
    }

    @Test
    public void forgotPasswordAsksTheServer() throws Exception {
        View form = signIn();
        ((TextView) form.findViewById(R.id.email_address)).setText("pat.buyer@mail.sample");
        form.findViewById(R.id.btn_forgot_password).findViewById(R.id.button).performClick();
        AppRunner.settle();
        // Forgot password sends only the email typed into the sign-in form; no password is
        // entered.
        assertEquals("pat.buyer@mail.sample", server.lastRequest("/realtyhost/forgotPasswordPost/").param("email_address"));
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The outcome is shown in an alert whose message is the success string.
        assertEquals(host.getString(R.string.forgot_password_succeeded), shadowOf(alert).getMessage().toString());
    }
}
