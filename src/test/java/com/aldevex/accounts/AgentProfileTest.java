/*
 * Edits and reads back the signed-in agent's profile, and ends the session from the map's menu.
 * setUp starts the server and logs an agent in through Accounts.agentLogin, so every test begins
 * with a session. The profile test brands the app to the agent, shows AgentProfileFragment, opens
 * EditProfileFragment from it, and saves a new phone number. It then checks the request, the
 * profile view and the server's record. root reaches a dialog fragment's views whether the
 * fragment is embedded or shown as a dialog.
 */
package com.aldevex.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.TextView;

import com.aldevex.AppRunner;
import com.aldevex.BaseApplication;
import com.aldevex.activities.MapActivity;
import com.aldevex.auth.AgentSessionManager;
import com.aldevex.R;
import com.aldevex.fragments.AgentProfileFragment;
import com.aldevex.fragments.EditProfileFragment;
import com.aldevex.server.StandInServer;
import com.aldevex.tasks.AgentLoadTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The signed-in agent's profile, edited and saved on the server, and read back from it. */
@RunWith(RobolectricTestRunner.class)
public class AgentProfileTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Accounts.startServer();
        // Every test starts signed in as this agent.
        Accounts.agentLogin("dana@agents.sample", "agent501");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static View root(android.app.DialogFragment fragment, int id) {
        // An embedded fragment has its own view; a fragment shown as a dialog has none, so the
        // root is reached through a view with the given id inside the dialog.
        return fragment.getView() != null ? fragment.getView() : fragment.getDialog().findViewById(id).getRootView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void editOwnProfileIsSavedAndReadBack() throws Exception {
        // the app's agent update check brands it with the agent's own record
        AgentLoadTask.fetchAgent("501", true);
        AppRunner.settle();
        Activity host = Accounts.host();
        AgentProfileFragment profile = Accounts.show(host, AgentProfileFragment.newInstance());
        // The profile shows the agent's own record, which was fetched and applied just above.
        View view = root(profile, R.id.agent_name);
        assertEquals("Dana Whitfield Homes", text(view, R.id.agent_name));
        assertEquals("2175550101", text(view, R.id.phone_number_value));

        // The edit button opens the edit form, which is found by its tag.
        view.findViewById(R.id.btn_edit_profile).performClick();
        AppRunner.settle();
        EditProfileFragment edit = (EditProfileFragment) host.getFragmentManager().findFragmentByTag(EditProfileFragment.TAG);
        View form = root(edit, R.id.phone_number_wrapper);
        TextInputLayout phone = (TextInputLayout) form.findViewById(R.id.phone_number_wrapper);
        // The form starts filled in with the current phone number.
        assertEquals("2175550101", phone.getEditText().getText().toString());
        phone.getEditText().setText("2175550199");
        // The form's save button reuses the btn_edit_profile id; pressing it sends the new number
        // in phone_number.
        form.findViewById(R.id.btn_edit_profile).performClick();
        AppRunner.settle();
        assertEquals("2175550199", server.lastRequest("/homespotter/update_profile_info/").param("phone_number"));

        // the server's success message; OK closes the form and the profile shows the saved phone
        AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Your profile was updated.", org.robolectric.Shadows.shadowOf(done).getMessage().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle();
        // The same profile view now shows the saved number, with no new fragment involved.
        assertEquals("2175550199", text(view, R.id.phone_number_value));

        // the agent's record on the server holds it
        assertEquals("2175550199", AgentLoadTask.requestAgent("501").getPhoneNumber());
    }

    @Test
    public void logoutFromTheMapMenuEndsTheAgentSession() throws Exception {
        // The session set up by setUp is in place before logout.
        assertTrue(AgentSessionManager.isLoggedIn());
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        AppRunner.settle();
        // Opening the more menu builds its items; the logout item is then found by the literal id
        // 7008, not a resource id.
        controller.get().findViewById(R.id.btn_nav_menu_more).performClick();
        AppRunner.settle();
        controller.get().findViewById(7008).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle();
        assertFalse(AgentSessionManager.isLoggedIn());
        assertFalse(BaseApplication.getAppPreferences().contains("agentId"));
        // The map is destroyed so it does not outlive the test.
        controller.pause().stop().destroy();
    }
}
