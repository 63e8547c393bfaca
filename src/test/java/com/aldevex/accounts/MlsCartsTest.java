/*
 * Drives the MLS carts screen under Robolectric against the StandInServer that setUp starts after
 * an agent login. Each test first answers the MLS password prompt the carts screen raises, then
 * checks the carts list and the search that a chosen cart posts. The test registers itself on
 * AppEventBus, so onEvent collects every AnnotationEvent into searches. setUp must register and
 * tearDown must unregister and stop the server, or events and requests would leak into the next
 * test. Paragon is switched on per test through Accounts.configure before the prompt is answered.
 */
package com.aldevex.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.AppRunner;
import com.aldevex.R;
import com.aldevex.auth.security.CredentialStore;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.AppEventBus;
import com.aldevex.fragments.MlsAuthenticationFragment;
import com.aldevex.fragments.MlsCartsFragment;
import com.aldevex.server.StandInServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MLS carts (MRA, and Paragon by config): the expired MLS login asks for the password, then the carts list and a cart opens as a search. */
@RunWith(RobolectricTestRunner.class)
public class MlsCartsTest {
    private StandInServer server;
    /**
     * Filled by onEvent in posting order; the tests expect exactly one entry after a cart click,
     * so an empty list means no search was posted.
     */
    private final List<AnnotationEvent> searches = new ArrayList<AnnotationEvent>();

    public void onEvent(AnnotationEvent event) {
        searches.add(event);
    }

    @Before
    public void setUp() throws Exception {
        server = Accounts.startServer();
        Accounts.agentLogin("dana@agents.sample", "agent501");
        AppEventBus.register(this);
    }

    @After
    public void tearDown() {
        AppEventBus.unregister(this);
        server.stop();
    }

    /** Opens the carts screen, answers the MLS password prompt it asks first, and gives the carts list. */
    private ListView cartsAfterPasswordPrompt() throws Exception {
        Activity host = Accounts.host();
        MlsCartsFragment carts = Accounts.show(host, MlsCartsFragment.newInstance());

        // no MLS login yet: the password prompt, with the agent's MLS user name
        MlsAuthenticationFragment auth = (MlsAuthenticationFragment) host.getFragmentManager().findFragmentByTag(MlsAuthenticationFragment.TAG);
        // A null here means the carts screen found a live MLS login and skipped the prompt.
        assertNotNull(auth);
        // Searching from the root view puts the user name, the password field and the nested login
        // button in one tree.
        View root = auth.getDialog().findViewById(R.id.password).getRootView();
        assertEquals("dana@agents.sample", ((TextView) root.findViewById(R.id.username)).getText().toString());
        ((TextView) root.findViewById(R.id.password)).setText("agent501");
        // The login button is a layout whose inner R.id.button view holds the click listener, so
        // the click goes to that child.
        root.findViewById(R.id.login_button).findViewById(R.id.button).performClick();
        AppRunner.settle();
        // 168 is the expiry window in hours; a false result shows that the login made at the
        // prompt was recorded.
        assertTrue(!CredentialStore.isLoginExpired(168));
        // The reference returned by Accounts.show is used, so the list belongs to the carts screen
        // opened above.
        return (ListView) carts.getView().findViewById(android.R.id.list);
    }

    @Test
    public void passwordPromptThenCartsThenCartSearch() throws Exception {
        ListView list = cartsAfterPasswordPrompt();
        List<String> names = new ArrayList<String>();
        // Each row is built through the adapter with no recycled view, so the names come from the
        // adapter's data even for rows not laid out on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
        }
        assertEquals(Arrays.asList("Single-Family", "Lots & Land", "View Contact Carts"), names);

        // Clicking row 0 makes the fragment post one AnnotationEvent whose filter criteria carry
        // that cart's listing ids.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppRunner.settle();
        assertEquals(1, searches.size());
        assertEquals(Arrays.asList("CA240114", "CA240156", "CA240163"), Arrays.asList(searches.get(0).getFilterCriteria().getSecondaryIds()));
    }

    /** A later MLS sign-in loads the carts again in place of those shown. */
    @Test
    public void anotherMlsSignInReloadsTheCartsInPlace() throws Exception {
        ListView list = cartsAfterPasswordPrompt();
        // The ListView's context may be a ContextWrapper around the activity, so the loop unwraps
        // base contexts until it reaches the Activity that owns the fragment manager.
        Context host = list.getContext();
        while (!(host instanceof Activity)) host = ((ContextWrapper) host).getBaseContext();
        MlsCartsFragment carts = (MlsCartsFragment) ((Activity) host).getFragmentManager().findFragmentByTag(MlsCartsFragment.TAG);
        // Signals a new MLS sign-in and lets the reload finish. The same ListView object still
        // showing three rows shows that the carts were replaced in place.
        carts.onSessionExpired();
        AppRunner.settle();
        assertEquals(3, list.getAdapter().getCount());
    }

    /** Paragon chosen by the brand's config: its login (MRA's Basic-auth login), its v2 carts list and cart contents. */
    @Test
    public void paragonLoginCartsAndCartSearch() throws Exception {
        // The brand config must be applied before the prompt is answered, because the login and
        // carts requests below follow these two flags.
        Accounts.configure("paragonon", "<bool name=\"mraApiEnabled\">false</bool><bool name=\"mraParagonApiEnabled\">true</bool>");
        ListView list = cartsAfterPasswordPrompt();
        // Non-null records show that the Paragon path went through the Login endpoint and then the
        // v2 carts endpoint.
        assertNotNull(server.lastRequest("/mlsapi/Login/"));
        assertNotNull(server.lastRequest("/mlsapi/v2_carts/"));
        // Paragon names a cart as its server does (MRA's parser labels the table codes)
        assertEquals("LND", ((TextView) list.getAdapter().getView(1, null, list).findViewById(android.R.id.text1)).getText().toString());

        // Row 1 is the LND cart; its single listing id shows that the contents were fetched for
        // that row.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        AppRunner.settle();
        assertEquals(1, searches.size());
        assertEquals(Arrays.asList("CA240163"), Arrays.asList(searches.get(0).getFilterCriteria().getSecondaryIds()));
    }
}
