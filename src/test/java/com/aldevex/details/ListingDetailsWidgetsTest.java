/*
 * Checks each widget in the details JSON the local server returns: the data it shows and the
 * action it takes. setUp opens the listing through a ListingDetailsTest fixture and keeps the view
 * pager, under which most lookups run. clickAndNextStarted clicks, settles and returns the intent
 * the activity started. actionEvent checks that intent targets ListingDetailsActionActivity and
 * takes the WidgetActionEvent from "widgetAction". Because text skips invisible views, a tab's
 * content is read only after showTab.
 */
package com.aldevex.details;

import static com.aldevex.details.ListingDetailsTest.showTab;
import static com.aldevex.details.ListingDetailsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.aldevex.AppRunner;
import com.aldevex.R;
import com.aldevex.activities.ListingDetailsActionActivity;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.activities.ListingDetailsMapActivity;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.WidgetActionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Each widget type of the stand-in server's details JSON: its data shown, its action done. */
@RunWith(RobolectricTestRunner.class)
public class ListingDetailsWidgetsTest {
    final ListingDetailsTest screen = new ListingDetailsTest();
    ListingDetailsActivity activity;
    View pager;

    @Before
    public void setUp() throws Exception {
        screen.setUp();
        activity = screen.open(ListingDetailsTest.listing("CA240114"));
        pager = activity.findViewById(R.id.view_pager);
    }

    @After
    public void tearDown() {
        screen.tearDown();
    }

    Intent clickAndNextStarted(String label) throws Exception {
        // text returns null when nothing visible matches, and the click then throws
        // NullPointerException, which fails the test.
        return clickAndNextStarted(text(pager, label));
    }

    Intent clickAndNextStarted(View view) throws Exception {
        view.performClick();
        AppRunner.settle();
        // getNextStartedActivity removes the intent it returns, so each call sees only intents
        // started since the last read.
        return shadowOf(activity).getNextStartedActivity();
    }

    WidgetActionEvent actionEvent(Intent intent) {
        assertEquals(ListingDetailsActionActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getParcelableExtra("widgetAction");
    }

    @Test
    public void overviewWidgetsShowTheirDataAndAct() throws Exception {
        assertNotNull(text(pager, "Single Family"));
        // Clicking the Description title must bring up the full description text checked next.
        text(pager, "Description").performClick();
        assertNotNull(text(pager, "4 bed, 3 bath home in Springfield"));

        // Tapping the MLS number must copy it to the clipboard.
        text(pager, "CA240114").performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CA240114", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The click goes to the parent of the "Estimated Payment" label, and must open the
        // mortgage calculator action.
        assertEquals(WidgetType.MortgageCalc, actionEvent(clickAndNextStarted((View) text(pager, "Estimated Payment").getParent())).getType());
        assertNotNull(text(pager, "Listing data courtesy of Capital Area Association of Realtors"));
    }

    @Test
    public void openHouseDayOpensTheShowingRequest() throws Exception {
        ((View) text(pager, "ASAP").getParent()).performClick();
        AppRunner.settle();

        View request = activity.findViewById(R.id.request_info_container);
        assertEquals(View.VISIBLE, request.getVisibility());
        assertNotNull(text(request, "Request a Showing"));
    }

    @Test
    public void locationTabFetchesWalkScoreAndBoundariesAndOpensMaps() throws Exception {
        showTab(activity, 1);

        assertNotNull(screen.server.lastRequest("/listing/walkscore/103"));
        assertNotNull(text(pager, "Somewhat Walkable"));
        assertNotNull(screen.server.lastRequest("/listing/boundaries/103"));
        assertNotNull(text(pager, "Lincoln Magnet School"));
        assertNotNull(text(pager, "Add a place you travel to often"));

        // Directions opens an ACTION_VIEW maps URL with the listing's address as the destination.
        Intent directions = clickAndNextStarted(pager.findViewById(R.id.btn_directions));
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertTrue(directions.getDataString(), directions.getDataString().startsWith("http://maps.google.com/maps?daddr=3074+E+Cook+St"));
        // Street view opens the map activity with showStreetView set and the single boundary from
        // the boundaries fetch.
        Intent street = clickAndNextStarted(pager.findViewById(R.id.btn_street_view));
        assertEquals(ListingDetailsMapActivity.class.getName(), street.getComponent().getClassName());
        assertTrue(street.getBooleanExtra("showStreetView", false));
        assertEquals(1, street.getParcelableArrayListExtra("propertyBoundaries").size());
        assertEquals(WidgetType.CommuteTime, actionEvent(clickAndNextStarted(pager.findViewById(R.id.btn_edit))).getType());
    }

    @Test
    public void historyTabShowsTheEvents() throws Exception {
        showTab(activity, 2);

        assertNotNull(text(pager, "Price Change"));
        assertNotNull(text(pager, "$249,900"));
        assertNotNull(text(pager, "Property taxes are $5,034 a year"));
    }

    @Test
    public void agentTabCallsTextsEmailsAndOpensActions() throws Exception {
        showTab(activity, 3);

        // The office number is dialled directly, so "(217) 555-0100" becomes the dial number
        // +12175550100.
        Intent office = clickAndNextStarted("(217) 555-0100");
        assertEquals(Intent.ACTION_DIAL, office.getAction());
        assertEquals("+12175550100", office.getData().getSchemeSpecificPart());
        // The second number asks whether to call or text; the negative button is chosen, and the
        // started intent carries +12175550111.
        text(pager, "(217) 555-0111").performClick();
        android.app.AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Call or Text", shadowOf(choice).getTitle().toString());
        choice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRunner.settle();
        assertEquals("+12175550111", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());
        Intent email = clickAndNextStarted("Email");
        // Email goes through a chooser that wraps a mailto intent for the agent's address.
        assertEquals(Intent.ACTION_CHOOSER, email.getAction());
        assertEquals("mailto:dana@agents.sample", email.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString());

        // The brochure link must reach the action activity with a widget action of type 4.
        WidgetActionEvent pdf = actionEvent(clickAndNextStarted("Property Brochure"));
        assertEquals(4, pdf.getAction().getType());
        WidgetActionEvent notes = actionEvent(clickAndNextStarted(pager.findViewById(R.id.btn_action)));
        // The action button's event carries an action flagged as protected.
        assertTrue(notes.getAction().isProtected());
        assertEquals("+12175550100", clickAndNextStarted("Call the Office").getData().getSchemeSpecificPart());
    }

    @Test
    public void requestFormIsValidatedThenSubmitted() throws Exception {
        // With a null hint, find returns the first ProgressTextView in the tree, used here as the
        // send button.
        View send = find(pager, com.aldevex.widgets.ProgressTextView.class, null);
        send.performClick();
        AppRunner.settle();
        // An empty form must not post anything; the Email field is marked activated instead.
        assertEquals(null, screen.server.lastRequest("/listing/request_info"));
        assertTrue(find(pager, android.widget.EditText.class, "Email").isActivated());

        android.widget.EditText[] fields = new android.widget.EditText[3];
        String[] hints = {"Name", "Email", "Phone"};
        // The fields are found by their hints, in the order name, email, phone.
        for (int i = 0; i < 3; i++) {
            fields[i] = (android.widget.EditText) find(pager, android.widget.EditText.class, hints[i]);
        }
        fields[0].setText("Robin Reader");
        fields[1].setText("robin@mail.sample");
        fields[2].setText("2175550199");
        send.performClick();
        AppRunner.settle();

        // The post path carries 1001 and the listing's MLS number.
        com.aldevex.server.StandInServer.Recorded posted = screen.server.lastRequest("/listing/request_info/1001/CA240114");
        assertEquals("POST", posted.method);
        assertEquals("robin@mail.sample", posted.param("email_address"));
    }

    @Test
    public void aRequestTheServerRefusesIsReportedAsAnError() throws Exception {
        // A one-element array, because the anonymous listener can only change a final local
        // through its contents.
        final Exception[] outcome = {null};
        java.util.Map<String, String> values = new java.util.HashMap<String, String>();
        values.put("email_address", "robin@mail.sample");
        // The task is run on its own, without the screen; settling runs its background work and
        // callback, and the request for CA999999 must end in onError.
        new com.aldevex.listingdetails.tasks.RequestInfoTask(1001, "CA999999", false, values,
                new com.aldevex.listingdetails.tasks.RequestInfoTask.Listener() {
                    public void onSuccess() { }
                    public void onError(Exception ex) { outcome[0] = ex; }
                }).execute();
        AppRunner.settle();

        assertNotNull(outcome[0]);
    }

    /** The first view under root of the class (and, for an EditText, with the hint). */
    static View find(View root, Class<?> cls, String hint) {
        // A non-null hint casts the view to EditText, so the class must be EditText or a subclass.
        // String.valueOf turns a missing hint into "null". Unlike text, visibility is not checked,
        // so hidden views match too.
        if (cls.isInstance(root) && (hint == null || hint.equals(String.valueOf(((android.widget.EditText) root).getHint())))) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) root).getChildAt(i), cls, hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
