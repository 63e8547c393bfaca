package com.aldevex.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.AppRunner;
import com.aldevex.R;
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

/** Paragon as the MLS backend (chosen by the brand's config): its login, its carts and a cart opened as a search. */
@RunWith(RobolectricTestRunner.class)
public class ParagonTest {
    private StandInServer server;
    private final List<AnnotationEvent> searches = new ArrayList<AnnotationEvent>();

    public void onEvent(AnnotationEvent event) {
        searches.add(event);
    }

    @Before
    public void setUp() throws Exception {
        server = Accounts.startServer();
        Accounts.configure("paragonon", "<bool name=\"mraParagonApiEnabled\">true</bool>");
        Accounts.agentLogin("dana@agents.sample", "agent501");
        AppEventBus.register(this);
    }

    @After
    public void tearDown() {
        AppEventBus.unregister(this);
        server.stop();
    }

    @Test
    public void paragonLoginCartsAndCartSearch() throws Exception {
        Activity host = Accounts.host();
        MlsCartsFragment carts = Accounts.show(host, MlsCartsFragment.newInstance());

        MlsAuthenticationFragment auth = (MlsAuthenticationFragment) host.getFragmentManager().findFragmentByTag(MlsAuthenticationFragment.TAG);
        assertNotNull(auth);
        View root = auth.getDialog().findViewById(R.id.password).getRootView();
        ((TextView) root.findViewById(R.id.password)).setText("agent501");
        root.findViewById(R.id.login_button).findViewById(R.id.button).performClick();
        AppRunner.settle();
        assertNotNull(server.lastRequest("/mlsapi/Login/"));

        ListView list = (ListView) carts.getView().findViewById(android.R.id.list);
        assertNotNull(server.lastRequest("/mlsapi/v2_carts/"));
        // Paragon names a cart as its server does (MRA's parser labels the table codes)
        assertEquals("LND", ((TextView) list.getAdapter().getView(1, null, list).findViewById(android.R.id.text1)).getText().toString());

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        AppRunner.settle();
        assertEquals(1, searches.size());
        assertEquals(Arrays.asList("CA240163"), Arrays.asList(searches.get(0).getFilterCriteria().getSecondaryIds()));
    }
}
