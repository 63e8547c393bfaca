/*
 * Walks an agent through the contacts screens on the Matrix backend: the MLS password prompt, the
 * contact list, one contact's details, opening an auto email as a search, and editing the contact.
 * setUp logs the agent in, switches to Matrix and registers for AnnotationEvents before any screen
 * is shown. The helpers texts and top read what is on screen. Every click is followed by a settle
 * so that the next fragment and server request exist before the assertions run.
 */
package com.aldevex.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.AppRunner;
import com.aldevex.R;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.AppEventBus;
import com.aldevex.fragments.ContactDetailsFragment;
import com.aldevex.fragments.ContactEditFragment;
import com.aldevex.fragments.ContactsFragment;
import com.aldevex.fragments.MlsAuthenticationFragment;
import com.aldevex.server.StandInServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Contacts on the Matrix backend: its signed login, the list by last name, details with carts, searches and auto emails, edit. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private StandInServer server;
    private Activity host;
    /**
     * Collects the searches posted by clicks on saved searches or auto emails, and starts empty
     * for each test.
     */
    private final List<AnnotationEvent> searches = new ArrayList<AnnotationEvent>();

    public void onEvent(AnnotationEvent event) {
        searches.add(event);
    }

    @Before
    public void setUp() throws Exception {
        server = Accounts.startServer();
        Accounts.agentLogin("dana@agents.sample", "agent501");
        Accounts.useMatrix();
        host = Accounts.host();
        AppEventBus.register(this);
    }

    @After
    public void tearDown() {
        AppEventBus.unregister(this);
        server.stop();
    }

    /**
     * Reads every child of a container as a TextView, in layout order. A child of any other type
     * throws ClassCastException.
     */
    private static List<String> texts(ViewGroup group) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < group.getChildCount(); i++) {
            out.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return out;
    }

    /**
     * Returns the view of the fragment added under the given tag. A tag with no fragment throws
     * NullPointerException, which fails the test at that step.
     */
    private View top(String tag) {
        return host.getFragmentManager().findFragmentByTag(tag).getView();
    }

    @Test
    public void contactsListDetailsSearchAndEdit() throws Exception {
        ContactsFragment contacts = Accounts.show(host, ContactsFragment.newInstance(false));
        // Showing the contacts first raises the MLS password dialog, and the list is read only
        // after this login completes.
        MlsAuthenticationFragment auth = (MlsAuthenticationFragment) host.getFragmentManager().findFragmentByTag(MlsAuthenticationFragment.TAG);
        View login = auth.getDialog().getWindow().getDecorView();
        ((TextView) login.findViewById(R.id.password)).setText("agent501");
        login.findViewById(R.id.login_button).findViewById(R.id.button).performClick();
        AppRunner.settle();
        // A non-null result means the login request reached the Matrix login path.
        assertTrue(server.lastRequest("/matrix/v2/Account/Login/standin-app/") != null);

        ListView list = (ListView) contacts.getView().findViewById(android.R.id.list);
        // There are two contacts, ordered by last name: Adler at row 0 and Zimmer at row 1. The
        // click below opens Zimmer.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Brook Adler", ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1)).getText().toString());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        AppRunner.settle();

        View details = top(ContactDetailsFragment.TAG);
        assertEquals("Avery Zimmer", ((TextView) details.findViewById(R.id.contacts_details_title)).getText().toString());
        assertEquals("Email avery.zimmer@mail.sample", ((TextView) details.findViewById(R.id.button_contact_send_email)).getText().toString());
        assertEquals(View.VISIBLE, details.findViewById(R.id.button_mobile_phone).getVisibility());
        // Each cart label carries its listing count in parentheses, and each saved search is
        // prefixed with the contact's first name.
        assertEquals(Arrays.asList("Cart (1)", "Favorites (1)", "Possibilities (2)"), texts((ViewGroup) details.findViewById(R.id.dynamic_carts_container)));
        assertEquals(Arrays.asList("Avery: Chatham homes"), texts((ViewGroup) details.findViewById(R.id.dynamic_saved_searches_container)));
        ViewGroup emails = (ViewGroup) details.findViewById(R.id.dynamic_auto_emails_container);
        assertEquals(Arrays.asList("New listings under 200k"), texts(emails));

        // the auto email's listings open as a search
        emails.getChildAt(0).performClick();
        AppRunner.settle();
        assertEquals(1, searches.size());
        // Clicking the auto email posts one search that holds all eight of its listing ids.
        assertEquals(Arrays.asList("CA240128", "CA240163", "CA240177", "CA240184", "CA240191", "CI240198", "CI240219", "CI240226"),
                Arrays.asList(searches.get(0).getFilterCriteria().getSecondaryIds()));

        // edit: a new mobile number is stored by the server and shown
        details.findViewById(R.id.btn_edit_contact).performClick();
        AppRunner.settle();
        View edit = top(ContactEditFragment.TAG);
        ((TextView) edit.findViewById(R.id.phone_cell_field)).setText("2175550499");
        edit.findViewById(R.id.btn_save_contact).performClick();
        AppRunner.settle();
        // The contact id 7001 is the part of the update path that remains after cutting off the
        // fixed prefix.
        assertEquals("7001", server.lastRequest("/matrix/v2/Contacts/Update/").path.substring("/matrix/v2/Contacts/Update/".length()));
        // The details view is looked up again through top after saving, so the check sees the view
        // shown now rather than the one captured before the edit.
        assertTrue(((TextView) top(ContactDetailsFragment.TAG).findViewById(R.id.button_mobile_phone)).getText().toString().contains("499"));
    }
}
