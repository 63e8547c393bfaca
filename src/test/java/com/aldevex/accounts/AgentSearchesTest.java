/*
 * Checks that an agent's saved search and an auto email each open their listings on the map. Each
 * test logs the agent in against the server started in setUp, clicks a list row and settles before
 * asserting. The saved-search path is seen through the AnnotationEvents that onEvent collects from
 * AppEventBus. The auto-email path is seen as the next Intent the activity starts. setUp registers
 * this object before any test runs, and tearDown unregisters it before stopping the server.
 */
package com.aldevex.accounts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.AppRunner;
import com.aldevex.FilterCriteria;
import com.aldevex.activities.AutoEmailsActivity;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.apis.MraKeyValue;
import com.aldevex.auth.security.CredentialStore;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.AppEventBus;
import com.aldevex.fragments.SavedSearchesFragment;
import com.aldevex.server.StandInServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The agent's MLS saved searches (MRA) and auto emails (Matrix) open their listings on the map. */
@RunWith(RobolectricTestRunner.class)
public class AgentSearchesTest {
    private StandInServer server;
    /**
     * JUnit makes a new instance for each test, so this list starts empty and its size counts only
     * that test's searches.
     */
    private final List<AnnotationEvent> searches = new ArrayList<AnnotationEvent>();

    public void onEvent(AnnotationEvent event) {
        searches.add(event);
    }

    @Before
    public void setUp() throws Exception {
        server = Accounts.startServer();
        AppEventBus.register(this);
    }

    @After
    public void tearDown() {
        AppEventBus.unregister(this);
        server.stop();
    }

    @Test
    public void savedSearchOpensItsMatchesOnTheMap() throws Exception {
        Accounts.agentLogin("dana@agents.sample", "agent501");
        CredentialStore.recordLogin();
        Activity host = Accounts.host();
        SavedSearchesFragment saved = Accounts.show(host, SavedSearchesFragment.newInstance());
        ListView list = (ListView) saved.getView().findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the second of the two rows, and its title is read from the standard text1 view
        // inside the row.
        assertEquals("Under 150k", ((TextView) list.getAdapter().getView(1, null, list).findViewById(android.R.id.text1)).getText().toString());

        // Position and id are both 1, the same row whose title was just checked.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        AppRunner.settle();
        // Exactly one event is posted for the click, and its criteria carry the six listing ids in
        // this order.
        assertEquals(1, searches.size());
        assertEquals(Arrays.asList("CA240128", "CA240163", "CA240177", "CI240198", "CI240219", "CI240226"),
                Arrays.asList(searches.get(0).getFilterCriteria().getSecondaryIds()));
    }

    @Test
    public void autoEmailOpensTheMapWithItsMatches() throws Exception {
        Accounts.agentLogin("dana@agents.sample", "agent501");
        Accounts.useMatrix();
        CredentialStore.getInstance().setCachedPassword("agent501");
        ArrayList<MraKeyValue> emails = new ArrayList<MraKeyValue>();
        emails.add(new MraCartInfo("8202", "Pending in Springfield", -1, MraCartInfo.CartType.AutoEmail));
        Intent intent = new Intent().putParcelableArrayListExtra("com.aldevex.AUTO_EMAILS", emails);
        // setup() creates, starts and resumes the activity, so the list is filled from the
        // Intent's single auto email before it is read.
        AutoEmailsActivity activity = Robolectric.buildActivity(AutoEmailsActivity.class, intent).setup().get();

        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Unlike the saved-search rows, the row view here is itself the TextView, so it is cast
        // directly.
        assertEquals("Pending in Springfield", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppRunner.settle();

        // This path posts no event. The result is the Intent the activity tried to start, which
        // carries ACTION_SEARCH and the matches as a FilterCriteria extra.
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, map.getAction());
        FilterCriteria criteria = map.getParcelableExtra("com.aldevex.FILTER_CRITERIA");
        assertEquals(Arrays.asList("CA240107", "CA240156", "CI240198"), Arrays.asList(criteria.getSecondaryIds()));
    }
}
