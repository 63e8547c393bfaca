package com.aldevex.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.AppRunner;
import com.aldevex.R;
import com.aldevex.fragments.AgentSearchFragment;
import com.aldevex.fragments.RosterAgentDetailsFragment;
import com.aldevex.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
