package com.aldevex.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.AppRunner;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.activities.MapActivity;
import com.aldevex.chat.ChatManager;
import com.aldevex.chat.ChatService;
import com.aldevex.events.AppEventBus;
import com.aldevex.fragments.AgentSearchFragment;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.fragments.RosterAgentDetailsFragment;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.server.StandInServer;
import com.aldevex.views.ContactMenuOption;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Agent roster: the list, a search, an agent's details and their actions (call, text, email, brand, listings, message). */
@RunWith(RobolectricTestRunner.class)
public class AgentRosterTest {
    private StandInServer server;

    @Before
    public void setUp() {
        server = Accounts.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads the agent name at a position by creating and binding a fresh view holder from the
     * adapter, so it works whether or not that row is laid out on screen; position 1 of the
     * default roster, for example, gives "Marcus Oyelaran".
     */
    private static String name(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
        list.getAdapter().bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.agent_name)).getText().toString();
    }

    /** Taps the roster's agent at this position and gives the details screen's views. */
    private static View details(Activity host, RecyclerView list, int position) throws Exception {
        // The click on a freshly bound item view is what opens the details fragment; settle() lets
        // the work the click posted finish before the fragment is looked up by its tag.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
        list.getAdapter().bindViewHolder(holder, position);
        holder.itemView.performClick();
        AppRunner.settle();
        RosterAgentDetailsFragment details = (RosterAgentDetailsFragment) host.getFragmentManager().findFragmentByTag(RosterAgentDetailsFragment.TAG);
        // The details fragment may come up with its own view or as a dialog without one; in the
        // dialog case the root of the window that holds agent_name is returned, so callers search
        // both cases the same way.
        return details.getView() != null ? details.getView() : details.getDialog().findViewById(R.id.agent_name).getRootView();
    }

    @Test
    public void detailsCallTextEmailAndBrand() throws Exception {
        Activity host = Accounts.host();
        AgentSearchFragment roster = Accounts.show(host, AgentSearchFragment.newInstance());
        RecyclerView list = (RecyclerView) roster.getView().findViewById(R.id.agent_list);
        // Guards the position used below: row 1 must be Marcus, whose email and phone the later
        // asserts expect.
        assertEquals("Marcus Oyelaran", name(list, 1));
        View view = details(host, list, 1);

        // the roster's email row: the mail apps, addressed to the agent
        assertEquals("Email", ((TextView) view.findViewById(R.id.agent_key_1)).getText().toString());
        // The row containers are found by resource name at run time through getId; index 1 pairs
        // with the agent_key_1 label checked just above.
        view.findViewById(getId("agent_field_container_1")).performClick();
        // The click starts a chooser, so the mail intent itself is read from the chooser's
        // EXTRA_INTENT, with the address as the data's scheme-specific part.
        Intent chooser = shadowOf(host).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("marcus@agents.sample", mail.getData().getSchemeSpecificPart());

        // the cell row: call or text
        view.findViewById(getId("agent_field_container_0")).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog's positive button, so the dial intent has been
        // started before it is read.
        Accounts.idle();
        Intent dial = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Scheme and scheme-specific part are joined back so the whole number URI is compared as
        // one string.
        assertEquals("tel:+12175550222", dial.getScheme() + ":" + dial.getData().getSchemeSpecificPart());
        view.findViewById(getId("agent_field_container_0")).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Accounts.idle();
        Intent sms = shadowOf(host).getNextStartedActivity();
        // The second row click opened a new call-or-text dialog; its negative button texts
        // instead, with the sms scheme and the same number.
        assertEquals("sms:+12175550222", sms.getScheme() + ":" + sms.getData().getSchemeSpecificPart());

        // brand the app to this agent: the agent's record from the server is kept
        view.findViewById(R.id.btn_set_as_agent).performClick();
        // Lets the branding finish: the agent's record is requested by id, 502 for this row, and
        // that id and the agent's phone number end up in the app preferences.
        AppRunner.settle();
        assertNotNull(server.lastRequest("/agents/502"));
        assertEquals("502", BaseApplication.getAppPreferences().getString("agentId", null));
        assertEquals("2175550202", BaseApplication.getAppPreferences().getString("agentPhoneNumber", null));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void agentListingsOnTheMap() throws Exception {
        // Resets the shared event bus before the map activity is built, so the activity made next
        // starts on a fresh bus.
        AppEventBus.resetBus();
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        MapActivity map = controller.get();
        AppRunner.settle();
        map.findViewById(R.id.btn_nav_menu_more).performClick(); // the menu opens with the roster
        AppRunner.settle();
        // The roster is found by its tag in the map's fragment manager, because the menu button,
        // not the test, added it.
        AgentSearchFragment roster = FragmentUtil.findFragment(map.getFragmentManager(), AgentSearchFragment.TAG);
        RecyclerView list = (RecyclerView) roster.getView().findViewById(R.id.agent_list);
        assertEquals("Lena Kowalczyk", name(list, 2));
        // Row 2 is Lena, agent 503, whose details hide the branding button.
        View view = details(map, list, 2);

        // an agent the app may not be branded to offers her listings instead
        assertEquals(View.GONE, view.findViewById(R.id.btn_set_as_agent).getVisibility());
        view.findViewById(R.id.btn_view_listings).performClick();
        AppRunner.settle();
        // View listings runs a listing search filtered by the agent's id, sent as the agent
        // parameter.
        assertEquals("503", server.lastRequest("/listings/search").param("agent"));
        // the map comes forward
        assertNull(map.getFragmentManager().findFragmentByTag(RosterAgentDetailsFragment.TAG));
        // After the search the details fragment is gone and the account view is hidden, leaving
        // the map container as the visible screen.
        assertFalse(map.findViewById(R.id.user_account_view).isShown());
        assertTrue(map.findViewById(R.id.map_fragment_container).isShown());
        List<String> shown = new ArrayList<String>();
        // displayedAnnotations is read by reflection because this test sits in another package
        // than MapActivity; setAccessible lets the read pass Java's access checks.
        Field displayed = MapActivity.class.getDeclaredField("displayedAnnotations");
        displayed.setAccessible(true);
        for (HomeAnnotation a : (List<HomeAnnotation>) displayed.get(map)) {
            shown.add(a.getMls());
        }
        // Sorted so the compare does not depend on the order in which the activity holds its
        // annotations.
        Collections.sort(shown);
        // her active and pending listings in both MLSes
        assertEquals(Arrays.asList("CA240107", "CA240128", "CA240135", "CA240170", "CA240191", "CI240219", "CI240226", "CI240233"), shown);
        // Runs the map through pause, stop and destroy before the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void messageTheAgentFromHerDetails() throws Exception {
        // The chat manager is a singleton shared across tests, so it is reset before this test
        // signs in.
        ChatManager.getInstance().reset();
        Accounts.agentLogin("pat.buyer@mail.sample", "house123");
        // Chat is switched on through the mraEnableChat brand key, and the chat service must
        // re-authenticate without error before the roster opens.
        Accounts.configure("chaton", "<bool name=\"mraEnableChat\">true</bool>");
        assertFalse(ChatService.create().reauthenticate().hasError());
        Activity host = Accounts.host();
        AgentSearchFragment roster = Accounts.show(host, AgentSearchFragment.newInstance());
        RecyclerView list = (RecyclerView) roster.getView().findViewById(R.id.agent_list);
        // Row 0 is agent 501; opening her details asks the server for her chat recipient id.
        View view = details(host, list, 0);

        // the server names the agent's chat profile, so the message box shows
        assertEquals("501", server.lastRequest("/agent/chat_recipient_id/").param("hs_agent_id"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.agent_inline_message).getVisibility());
        ((TextView) view.findViewById(R.id.message_input)).setText("Is the Cook St house still open?");
        view.findViewById(R.id.btn_send_message).performClick();
        AppRunner.settle();
        // The last chat message request must carry the typed text and 2175550111; the body doubles
        // as the assert's failure message, to show what was sent.
        String sent = server.lastRequest("/chat/message").body;
        assertTrue(sent, sent.contains("Is the Cook St house still open?") && sent.contains("2175550111"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.success_message).getVisibility());
    }

    private static int getId(String name) {
        // Looks up an id resource by name in the com.aldevex package; Resources.getIdentifier
        // gives 0 when no id has that name.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.aldevex");
    }

    @Test
    public void rosterSearchAndDetails() throws Exception {
        Activity host = Accounts.host();
        AgentSearchFragment roster = Accounts.show(host, AgentSearchFragment.newInstance());
        RecyclerView list = (RecyclerView) roster.getView().findViewById(R.id.agent_list);
        // With no query the roster holds its three agents.
        assertEquals(3, list.getAdapter().getItemCount());

        // The search widget is a view group whose first child is the text field, so typing there
        // starts the search.
        EditText field = (EditText) ((ViewGroup) roster.getView().findViewById(R.id.agent_search_progress_edit_text)).getChildAt(0);
        field.setText("kowal");
        // Advances the main looper's clock by 300 ms so delayed work posted by the text change
        // runs, then settle() lets the request finish; the query goes out as q=kowal and leaves
        // one match.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        AppRunner.settle();
        assertEquals("kowal", server.lastRequest("/agent/search_agents/").param("q"));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Lena Kowalczyk", name(list, 0));

        // The details opened from the filtered row show the same agent, so the tap follows the
        // filtered list rather than the full roster.
        assertEquals("Lena Kowalczyk", ((TextView) details(host, list, 0).findViewById(R.id.agent_name)).getText().toString());
    }

    @Test
    public void clearingTheSearchShowsTheRosterAgain() throws Exception {
        Activity host = Accounts.host();
        AgentSearchFragment roster = Accounts.show(host, AgentSearchFragment.newInstance());
        RecyclerView list = (RecyclerView) roster.getView().findViewById(R.id.agent_list);
        // The search view group is kept, as the test needs both its first child, the text field,
        // and its last child.
        ViewGroup search = (ViewGroup) roster.getView().findViewById(R.id.agent_search_progress_edit_text);
        ((EditText) search.getChildAt(0)).setText("kowal");
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        AppRunner.settle();
        assertEquals(1, list.getAdapter().getItemCount());

        // the field's clear button (drawn last, over the spinner) empties it
        search.getChildAt(search.getChildCount() - 1).performClick();
        // Once settled the full three-agent roster returns, with Marcus back in row 1.
        AppRunner.settle();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Marcus Oyelaran", name(list, 1));
    }

    @Test
    public void rosterStoppedWhileLoadingLoadsWhenShownAgain() throws Exception {
        // The controller is kept so the test can pause, stop, start and resume the activity
        // itself.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        Activity host = Accounts.host(controller);
        AgentSearchFragment roster = AgentSearchFragment.newInstance();
        // Shown with no settle afterwards, so the roster's loading is still pending when the
        // activity is stopped below.
        FragmentUtil.showFragment(host.getFragmentManager(), roster, new Pair[0]);

        // the screen goes to the background before the list arrives, then comes back
        controller.pause().stop();
        // Pending work runs while the activity is stopped; after start and resume the roster must
        // still end up with its three agents.
        AppRunner.settle();
        controller.start().resume();
        AppRunner.settle();
        RecyclerView list = (RecyclerView) roster.getView().findViewById(R.id.agent_list);
        assertEquals(3, list.getAdapter().getItemCount());
    }
}
