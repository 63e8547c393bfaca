/*
 * Walks one save-to-contact flow on the Matrix path. A listing fetched through
 * PropertySearchWebService is posted as a SaveToEvent, and onEvent hands it to SaveToHelper with
 * the host activity. The contact picker appears, and picking its first row sends the add-to-cart
 * request and shows a toast. setUp records a fresh login and caches the password so no MLS
 * password prompt interrupts the flow.
 */
package com.aldevex.accounts;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import com.aldevex.AppRunner;
import com.aldevex.FilterCriteria;
import com.aldevex.apis.helpers.SaveToHelper;
import com.aldevex.auth.security.CredentialStore;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.SaveToEvent;
import com.aldevex.fragments.ContactsFragment;
import com.aldevex.http.PropertySearchWebService;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Save a listing to a contact's cart (Matrix): the contact picker, the request, the toast. */
@RunWith(RobolectricTestRunner.class)
public class SaveToTest {
    private StandInServer server;
    private Activity host;

    /** The listing screen hands each save-to event to SaveToHelper. */
    public void onEvent(SaveToEvent event) {
        // Runs on bus delivery and reads host, which is null until setUp assigns it; that is why
        // registration comes last in setUp.
        SaveToHelper.handleSaveToEvent(host, host.getFragmentManager(), event);
    }

    @Before
    public void setUp() throws Exception {
        server = Accounts.startServer();
        Accounts.agentLogin("dana@agents.sample", "agent501");
        Accounts.useMatrix();
        // Marks the MLS login as just made, so the picker is reached without an expiry prompt.
        CredentialStore.recordLogin();
        CredentialStore.getInstance().setCachedPassword("agent501");
        host = Accounts.host();
        AppEventBus.register(this);
    }

    @After
    public void tearDown() {
        AppEventBus.unregister(this);
        server.stop();
    }

    @Test
    public void listingSavedToTheChosenContactsCart() throws Exception {
        // the listing as the app's search gives it
        FilterCriteria criteria = FilterCriteria.create();
        criteria.setRegionName("CA240149");
        // The runSync result is cast to Results. Its first annotation is the listing whose key
        // matches the region name set above, which the add request is later checked against.
        HomeAnnotation listing = ((PropertySearchWebService.Results) new PropertySearchWebService().runSync(criteria)).mHomeAnnotations.get(0);
        // "My contacts" in the save-to menu
        AppEventBus.postEvent(new SaveToEvent(listing, 3));
        AppRunner.settle();
        ContactsFragment picker = (ContactsFragment) host.getFragmentManager().findFragmentByTag(ContactsFragment.TAG);
        ListView list = (ListView) picker.getDialog().findViewById(android.R.id.list);
        // Choosing the first contact triggers the Add request; the recorded path carries that
        // contact's id.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppRunner.settle();

        // lastRequest gives the most recent request to that path, so its ListingKey ties the
        // request to the listing posted above.
        StandInServer.Recorded add = server.lastRequest("/matrix/v2/Contacts/CartContents/Add/7002");
        assertEquals("CA240149", add.param("ListingKey"));
        assertEquals("Saved to contact.", ShadowToast.getTextOfLatestToast());
    }
}
