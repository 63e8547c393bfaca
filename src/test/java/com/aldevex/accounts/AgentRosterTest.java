package com.aldevex.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.AppRunner;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.activities.MapActivity;
import com.aldevex.events.AppEventBus;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.views.ContactMenuOption;
import com.aldevex.fragments.AgentSearchFragment;
import com.aldevex.fragments.RosterAgentDetailsFragment;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Agent roster: the list, a search, and an agent's details. */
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

    private static String name(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
        list.getAdapter().bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.agent_name)).getText().toString();
    }

    /** Opens the details of the roster's agent at this position. */
    private static RosterAgentDetailsFragment details(Activity host, RecyclerView list, int position) throws Exception {
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
        list.getAdapter().bindViewHolder(holder, position);
        holder.itemView.performClick();
        AppRunner.settle();
        return (RosterAgentDetailsFragment) host.getFragmentManager().findFragmentByTag(RosterAgentDetailsFragment.TAG);
    }

    @Test
    public void detailsCallTextEmailAndBrand() throws Exception {
        Activity host = Accounts.host();
        AgentSearchFragment roster = Accounts.show(host, AgentSearchFragment.newInstance());
        RecyclerView list = (RecyclerView) roster.getView().findViewById(R.id.agent_list);
        assertEquals("Marcus Oyelaran", name(list, 1));
        RosterAgentDetailsFragment details = details(host, list, 1);
        android.view.View view = details.getView() != null ? details.getView() : details.getDialog().findViewById(R.id.agent_name).getRootView();

        // the roster's email row: the mail apps, addressed to the agent
        assertEquals("Email", ((TextView) view.findViewById(R.id.agent_key_1)).getText().toString());
        view.findViewById(getId("agent_field_container_1")).performClick();
        Intent chooser = shadowOf(host).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("marcus@agents.sample", mail.getData().getSchemeSpecificPart());

        // the cell row: call or text
        view.findViewById(getId("agent_field_container_0")).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Accounts.idle();
        Intent dial = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+12175550222", dial.getScheme() + ":" + dial.getData().getSchemeSpecificPart());
        view.findViewById(getId("agent_field_container_0")).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Accounts.idle();
        Intent sms = shadowOf(host).getNextStartedActivity();
        assertEquals("sms:+12175550222", sms.getScheme() + ":" + sms.getData().getSchemeSpecificPart());

        // brand the app to this agent: the agent's record from the server is kept
        view.findViewById(R.id.btn_set_as_agent).performClick();
        AppRunner.settle();
        assertNotNull(server.lastRequest("/agents/502"));
        assertEquals("502", BaseApplication.getAppPreferences().getString("agentId", null));
        assertEquals("2175550202", BaseApplication.getAppPreferences().getString("agentPhoneNumber", null));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void agentListingsOnTheMap() throws Exception {
        AppEventBus.resetBus();
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        MapActivity map = controller.get();
        AppRunner.settle();
        AppEventBus.postEvent(ContactMenuOption.AgentRoster);
        AppRunner.settle();
        AgentSearchFragment roster = FragmentUtil.findFragment(map.getFragmentManager(), AgentSearchFragment.TAG);
        RecyclerView list = (RecyclerView) roster.getView().findViewById(R.id.agent_list);
        assertEquals("Lena Kowalczyk", name(list, 2));
        RosterAgentDetailsFragment details = details(map, list, 2);
        android.view.View view = details.getView() != null ? details.getView() : details.getDialog().findViewById(R.id.agent_name).getRootView();

        // an agent the app may not be branded to offers her listings instead
        assertEquals(android.view.View.GONE, view.findViewById(R.id.btn_set_as_agent).getVisibility());
        view.findViewById(R.id.btn_view_listings).performClick();
        AppRunner.settle();
        assertEquals("503", server.lastRequest("/listings/search").param("agent"));
        java.util.List<String> shown = new java.util.ArrayList<String>();
        java.lang.reflect.Field displayed = MapActivity.class.getDeclaredField("displayedAnnotations");
        displayed.setAccessible(true);
        for (HomeAnnotation a : (java.util.List<HomeAnnotation>) displayed.get(map)) {
            shown.add(a.getMls());
        }
        java.util.Collections.sort(shown);
        // her active and pending listings in both MLSes
        assertEquals(java.util.Arrays.asList("CA240107", "CA240128", "CA240135", "CA240170", "CA240191", "CI240219", "CI240226", "CI240233"), shown);
        controller.pause().stop().destroy();
    }

    @Test
    public void messageTheAgentFromHerDetails() throws Exception {
        Accounts.configure("chaton", "<bool name=\"mraEnableChat\">true</bool>");
        com.aldevex.chat.ChatManager.getInstance().reset();
        Accounts.agentLogin("pat.buyer@mail.sample", "house123");
        org.junit.Assert.assertFalse(com.aldevex.chat.ChatService.create().reauthenticate().hasError());
        Activity host = Accounts.host();
        AgentSearchFragment roster = Accounts.show(host, AgentSearchFragment.newInstance());
        RecyclerView list = (RecyclerView) roster.getView().findViewById(R.id.agent_list);
        RosterAgentDetailsFragment details = details(host, list, 0);
        android.view.View view = details.getView() != null ? details.getView() : details.getDialog().findViewById(R.id.agent_name).getRootView();

        // the server names the agent's chat profile, so the message box shows
        assertEquals("501", server.lastRequest("/agent/chat_recipient_id/").param("hs_agent_id"));
        assertEquals(android.view.View.VISIBLE, view.findViewById(R.id.agent_inline_message).getVisibility());
        ((TextView) view.findViewById(R.id.message_input)).setText("Is the Cook St house still open?");
        view.findViewById(R.id.btn_send_message).performClick();
        AppRunner.settle();
        String sent = server.lastRequest("/chat/message").body;
        org.junit.Assert.assertTrue(sent, sent.contains("Is the Cook St house still open?") && sent.contains("2175550111"));
        assertEquals(android.view.View.VISIBLE, view.findViewById(R.id.success_message).getVisibility());
    }

    private static int getId(String name) {
        return org.robolectric.RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.aldevex");
    }

    @Test
    public void rosterSearchAndDetails() throws Exception {
        Activity host = Accounts.host();
        AgentSearchFragment roster = Accounts.show(host, AgentSearchFragment.newInstance());
        RecyclerView list = (RecyclerView) roster.getView().findViewById(R.id.agent_list);
        assertEquals(3, list.getAdapter().getItemCount());

        EditText field = (EditText) ((android.view.ViewGroup) roster.getView().findViewById(R.id.agent_search_progress_edit_text)).getChildAt(0);
        field.setText("kowal");
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        AppRunner.settle();
        assertEquals("kowal", server.lastRequest("/agent/search_agents/").param("q"));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Lena Kowalczyk", name(list, 0));

        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(holder, 0);
        holder.itemView.performClick();
        AppRunner.settle();
        assertNotNull(host.getFragmentManager().findFragmentByTag(RosterAgentDetailsFragment.TAG));
    }
}
