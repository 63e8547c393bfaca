/*
 * Exercises the activity that the listing details widgets open: the brochure PDF, the listing web
 * page, the protected tour page with its login and link handling, photo editing for the agent's
 * own listing, and the mortgage calculator. It reuses ListingDetailsTest for the server and the
 * details screen. start taps a widget, takes the intent the details screen started and builds the
 * action activity from it. tearDown destroys the action activity and then the details screen, and
 * clears the cookies and the cached password so a login does not carry into later tests.
 */
package com.aldevex.details;

import static com.aldevex.details.ListingDetailsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.aldevex.AppRunner;
import com.aldevex.R;
import com.aldevex.activities.EditListingPhotosActivity;
import com.aldevex.activities.ListingDetailsActionActivity;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.auth.security.CredentialStore;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.fragments.MortgageCalculatorFragment;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.LoginService;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.widgets.MortgageCalculatorRow;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** ListingDetailsActionActivity as the details widgets start it: PDF, web page, mortgage calculator. */
@RunWith(RobolectricTestRunner.class)
public class ListingDetailsActionsTest {
    /**
     * Supplies the server, the controller and the helpers used to open the details screen.
     */
    final ListingDetailsTest screen = new ListingDetailsTest();
    /**
     * Reassigned whenever a test reopens the screen, for example after logging in.
     */
    ListingDetailsActivity details;
    ActivityController<ListingDetailsActionActivity> action;

    @Before
    public void setUp() throws Exception {
        screen.setUp();
        details = screen.open(ListingDetailsTest.listing("CA240114"));
    }

    @After
    public void tearDown() {
        if (action != null) {
            action.pause().stop().destroy();
        }
        screen.tearDown();
        BaseHttpService.clearCookies();
        CredentialStore.getInstance().setCachedPassword(null);
    }

    /**
     * Taps the widget, takes the next activity the details screen started and builds the action
     * activity from that intent. action is overwritten, so a previous action activity must be
     * destroyed first.
     */
    ListingDetailsActionActivity start(View widgetView) throws Exception {
        widgetView.performClick();
        AppRunner.settle();
        Intent intent = shadowOf(details).getNextStartedActivity();
        action = Robolectric.buildActivity(ListingDetailsActionActivity.class, intent).setup().visible();
        AppRunner.settle();
        return action.get();
    }

    @Test
    public void brochurePdfIsDownloadedOnceAndShown() throws Exception {
        // The widgets these tests tap are on tab 3.
        ListingDetailsTest.showTab(details, 3);
        ListingDetailsActionActivity activity = start(text(details.findViewById(R.id.view_pager), "Property Brochure"));

        assertEquals("Property Brochure", activity.getTitle().toString());
        assertNotNull(screen.server.lastRequest("/listing/brochure/103.pdf"));
        // The downloaded PDF is kept under hs-pdf in the external cache directory.
        File cached = new File(activity.getExternalCacheDir(), "hs-pdf");
        assertTrue(cached.list().length > 0);
    }

    @Test
    public void webPageActionLoadsTheListingPage() throws Exception {
        ListingDetailsTest.showTab(details, 3);
        ListingDetailsActionActivity activity = start(text(details.findViewById(R.id.view_pager), "Listing Web Page"));

        WebView web = (WebView) activity.findViewById(R.id.web_view);
        assertEquals(screen.server.baseUrl() + "/listing/page/103", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void protectedPageAsksForTheLoginFirstThenLoadsAndHandlesPhoneLinks() throws Exception {
        ListingDetailsTest.showTab(details, 3);
        // The tour entry is found by its btn_action id, not by its label.
        View notes = details.findViewById(R.id.view_pager).findViewById(R.id.btn_action);
        ListingDetailsActionActivity signedOut = start(notes);
        WebView web = (WebView) signedOut.findViewById(R.id.web_view);
        // While signed out, nothing loads and the MLS authentication fragment is shown instead.
        assertEquals(null, shadowOf(web).getLastLoadedUrl());
        assertNotNull(signedOut.getFragmentManager().findFragmentByTag(com.aldevex.fragments.MlsAuthenticationFragment.TAG));
        // Destroyed here by hand, because start replaces action.
        action.pause().stop().destroy();

        com.aldevex.auth.security.CredentialStore.recordLogin();
        ListingDetailsActionActivity activity = start(notes);
        web = (WebView) activity.findViewById(R.id.web_view);
        assertEquals(screen.server.baseUrl() + "/listing/tour/103", shadowOf(web).getLastLoadedUrl());

        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // Each link scheme is consumed by the client and turned into an intent; a tel number
        // behind the launch: prefix also dials.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:2175550111"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, "sms:2175550111"));
        assertEquals("sms", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        assertTrue(client.shouldOverrideUrlLoading(web, "launch:tel:2175550111"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void protectedPageGivesTheStoredLoginOnlyToItsOwnHost() throws Exception {
        // signed in to the MLS as its login screen leaves it
        CredentialStore.setUsername("dana@agents.sample");
        CredentialStore.getInstance().setCachedPassword("agent501");
        CredentialStore.recordLogin();
        ListingDetailsTest.showTab(details, 3);
        ListingDetailsActionActivity activity = start(details.findViewById(R.id.view_pager).findViewById(R.id.btn_action));
        WebView web = (WebView) activity.findViewById(R.id.web_view);

        // Records what the client does with the request: the credentials given, as
        // username:password, or "cancelled".
        class Answer extends HttpAuthHandler {
            String given;

            @Override
            public void proceed(String username, String password) {
                given = username + ":" + password;
            }

            @Override
            public void cancel() {
                given = "cancelled";
            }
        }
        Answer other = new Answer();
        // A host other than the loaded page's host is cancelled.
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, other, "some-other-host.example", "realm");
        assertEquals("cancelled", other.given);
        Answer own = new Answer();
        // The loaded page's own host gets the stored username and the cached password.
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, own, Uri.parse(shadowOf(web).getLastLoadedUrl()).getHost(), "realm");
        assertEquals("dana@agents.sample:agent501", own.given);
    }

    @Test
    public void theSignedInAgentsOwnListingOffersToEditItsPhotos() throws Exception {
        ListingDetailsTest.showTab(details, 3);
        // While signed out, the listing offers no photo editing.
        assertNull(text(details.findViewById(R.id.view_pager), "Edit Photos"));

        // The details screen is reopened after the login, because its widgets are built when it
        // opens.
        new LoginService().login("dana@agents.sample", "agent501");
        details = screen.open(ListingDetailsTest.listing("CA240114"));
        ListingDetailsTest.showTab(details, 3);
        ListingDetailsActionActivity activity = start(text(details.findViewById(R.id.view_pager), "Edit Photos"));
        Intent photos = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditListingPhotosActivity.class.getName(), photos.getComponent().getClassName());
        // The edit intent carries the listing's id.
        assertEquals("103", photos.getStringExtra("editPhotoUrlConstant"));
    }

    @Test
    public void paymentWidgetOpensTheMortgageCalculatorForTheListingsPrice() throws Exception {
        // The click goes to the label's parent, which holds the widget's listener.
        ListingDetailsActionActivity activity = start((View) text(details.findViewById(R.id.view_pager), "Estimated Payment").getParent());

        // The calculator opened for this listing must show this amount.
        assertNotNull(text(activity.findViewById(R.id.fragment_container), "$239,700"));
    }

    /** Shows the calculator for the listing as the app shows a fragment as a dialog. */
    MortgageCalculatorFragment openCalculatorDialog(HomeAnnotation listing) throws Exception {
        // showFragment displays the calculator as a dialog on the details screen.
        FragmentUtil.showFragment(details.getFragmentManager(), MortgageCalculatorFragment.newInstance(listing));
        AppRunner.settle();
        return FragmentUtil.findFragment(details.getFragmentManager(), MortgageCalculatorFragment.TAG);
    }

    @Test
    public void calculatorDialogStillShowsTheListingsPriceAfterTheScreenIsRecreated() throws Exception {
        HomeAnnotation listing = ListingDetailsTest.listing("CA240114");
        openCalculatorDialog(listing);

        // recreate rebuilds the details screen, so the new activity has to be fetched from the
        // controller.
        screen.controller.recreate();
        AppRunner.settle();
        details = screen.controller.get();

        MortgageCalculatorFragment calculator = FragmentUtil.findFragment(details.getFragmentManager(), MortgageCalculatorFragment.TAG);
        MortgageCalculatorRow price = (MortgageCalculatorRow) calculator.getDialog().findViewById(R.id.property_price);
        // A tolerance of 0.5 accepts a price stored as a double.
        assertEquals(listing.getPrice(), price.getAmount(), 0.5);
    }

    @Test
    public void closingTheCalculatorDialogJustAfterTappingTheTaxesDoesNotCrash() throws Exception {
        MortgageCalculatorFragment calculator = openCalculatorDialog(ListingDetailsTest.listing("CA240114"));
        View dialog = calculator.getDialog().getWindow().getDecorView();
        ((MortgageCalculatorRow) dialog.findViewById(R.id.property_taxes)).getEditText().requestFocus();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.type_switch).getVisibility());

        // The dialog is dismissed before the delayed scroll runs.
        calculator.dismiss();
        AppRunner.settle();
        // the keypad's scroll runs 500 ms after the field took focus
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
        // The scroll ran after the dismiss without crashing, and the calculator is gone.
        assertNull(FragmentUtil.findFragment(details.getFragmentManager(), MortgageCalculatorFragment.TAG));
    }
}
