/*
 * Exercises the map activity's navigation: bottom bar, title bar, footer, the contact menu's
 * buttons and the ContactMenuOption events they post. It also covers the forms that post to the
 * StandInServer and the mortgage calculator. setUp starts the server, resets the bus and builds a
 * fresh MapActivity, and tearDown destroys it before the server stops. The helpers click a view
 * and then settle the app. waitFor polls the server's recorded requests while idling the main
 * looper, since some actions send their request away from the test thread. Several tests change
 * shared preferences, app configuration or the ChatManager singleton, and each relies on the order
 * of its own steps.
 */
package com.aldevex.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.aldevex.R;
import com.aldevex.AppRunner;
import com.aldevex.activities.HomeSpotterActivity;
import com.aldevex.activities.MapActivity;
import com.aldevex.events.AppEventBus;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.fragments.MyAccountDialogFragment;
import com.aldevex.server.StandInServer;
import com.aldevex.views.NavigationMenuView;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.aldevex.BaseApplication;
import com.aldevex.activities.ListingDetailsActionActivity;
import com.aldevex.fragments.AgentSearchFragment;
import com.aldevex.fragments.FeedbackFragment;
import com.aldevex.activities.ChatContainerActivity;
import com.aldevex.fragments.AgentProfileFragment;
import com.aldevex.fragments.ContactsFragment;
import com.aldevex.fragments.EditProfileFragment;
import com.aldevex.fragments.MlsCartsFragment;
import com.aldevex.fragments.MortgageCalculatorFragment;
import com.aldevex.fragments.SavedSearchesFragment;
import com.aldevex.fragments.ShareAppFragment;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.views.ContactMenuOption;
import com.aldevex.activities.WebActivity;
import com.aldevex.chat.ChatManager;
import com.aldevex.chat.models.ChatConversation;
import android.graphics.drawable.Drawable;
import com.aldevex.util.LoanCalculator;
import com.aldevex.widgets.MortgageCalculatorRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The map screen's menus: bottom bar, title bar, footer and the contact menu's options.
 */
@RunWith(RobolectricTestRunner.class)
public class MapMenusTest {
    private StandInServer server;
    private ActivityController<MapActivity> controller;
    private MapActivity map;

    @Before
    public void setUp() throws Exception {
        server = AppRunner.startServer();
        AppEventBus.resetBus();
        controller = Robolectric.buildActivity(MapActivity.class).setup();
        map = controller.get();
        AppRunner.settle();
    }

    @After
    public void tearDown() {
        try {
            controller.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }

    /**
     * The view is asserted to exist before clicking, so a missing id fails with a clear message
     * instead of a NullPointerException.
     */
    private void click(int id) throws Exception {
        View view = map.findViewById(id);
        assertNotNull(view);
        view.performClick();
        // Settling after each click lets posted work and events run before the caller asserts.
        AppRunner.settle();
    }

    private boolean shown(int id) {
        // isShown is false when the view or any ancestor is hidden, so it follows what is actually
        // on screen, not just the view's own visibility.
        return map.findViewById(id).isShown();
    }

    @Test
    public void bottomBarSwitchesBetweenMapMenuAndScreens() throws Exception {
        // More shows the account view and hides the map container; Map reverses both.
        click(R.id.btn_nav_menu_more);
        assertTrue(shown(R.id.user_account_view));
        assertTrue(!shown(R.id.map_fragment_container));

        click(R.id.btn_nav_menu_map);
        assertTrue(!shown(R.id.user_account_view));
        assertTrue(shown(R.id.map_fragment_container));

        // The saved button opens MyAccountDialogFragment rather than switching the main view.
        click(R.id.btn_nav_menu_saved_consumer);
        assertNotNull(FragmentUtil.findFragment(map.getFragmentManager(), MyAccountDialogFragment.TAG));

        // the AR screen returns the bottom-bar button the user picked there
        click(R.id.btn_nav_menu_homespotter);
        ShadowActivity.IntentForResult ar = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(HomeSpotterActivity.class.getName(), ar.intent.getComponent().getClassName());
        // The AR screen's result is delivered by hand. RESULT_OK with More as navigationMenuButton
        // must land the map on the account view, just as pressing More on the map does.
        shadowOf(map).receiveResult(ar.intent, Activity.RESULT_OK,
                new Intent().putExtra("navigationMenuButton", NavigationMenuView.MenuButton.More));
        AppRunner.settle();
        assertTrue(shown(R.id.user_account_view));
    }

    @Test
    public void myListingsShowsTheAgentsOwnListingsOnTheMap() throws Exception {
        // The agentId committed here must come out as the search request's agent parameter.
        BaseApplication.getAppPreferences().edit().putString("agentId", "501").commit();
        click(R.id.btn_nav_menu_more);
        AppEventBus.postEvent(ContactMenuOption.MyListings); // as the menu's My Listings button posts it
        AppRunner.settle();
        assertTrue(shown(R.id.map_fragment_container));
        // Only the latest /listings/search request is read, and its agent parameter is compared
        // with the stored id.
        assertEquals("501", server.lastRequest("/listings/search").param("agent"));
        // After the search the title shows My Listings and left_text reads 3.
        assertEquals("My Listings", ((TextView) map.findViewById(R.id.title_text)).getText().toString());
        assertEquals("3", ((TextView) map.findViewById(R.id.left_text)).getText().toString());
    }

    /** Idles the main looper until the stand-in server has a request under the path. */
    private StandInServer.Recorded waitFor(String path) throws Exception {
        // Polls at most 100 times with 50 ms sleeps, about five seconds, before the assertion
        // below fails. Each pass idles the main looper so the callbacks that send the request can
        // run.
        for (int i = 0; i < 100 && server.lastRequest(path) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        AppRunner.settle();
        assertNotNull(path + " not requested", server.lastRequest(path));
        // The latest recorded request under the path is returned, so an earlier request to the
        // same path is never seen.
        return server.lastRequest(path);
    }

    private Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns, so successive calls walk the
        // started activities in order.
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return intent;
    }

    private static void type(View root, int wrapperId, String text) {
        ((TextInputLayout) root.findViewById(wrapperId)).getEditText().setText(text);
    }

    @Test
    public void contactMenuButtonsDoTheirActions() throws Exception {
        // A logged-in user with a username is set up so the sign-out at the end has a loggedIn key
        // to remove.
        BaseApplication.getAppPreferences().edit().putBoolean("loggedIn", true).putString("username", "pat").commit();
        click(R.id.btn_nav_menu_more);
        // the first option of the menu is opened with it
        assertNotNull(FragmentUtil.findFragment(map.getFragmentManager(), AgentSearchFragment.TAG));

        click(R.id.btn_call_agency);
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dialled number is read from the data's scheme-specific part, without the scheme.
        assertEquals("+12175550100", dial.getData().getSchemeSpecificPart());

        click(R.id.btn_email_agency);
        // Email buttons start a chooser, so the mail intent is taken from the chooser's
        // EXTRA_INTENT.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@prairiecapital.sample", mail.getData().getSchemeSpecificPart());

        // These buttons are clicked by raw numeric ids, and each click is checked only by what it
        // starts.
        click(7007);
        mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("billing@prairiecapital.sample", mail.getData().getSchemeSpecificPart());

        click(7004);
        Intent terms = nextStarted();
        assertEquals(ListingDetailsActionActivity.class.getName(), terms.getComponent().getClassName());
        WidgetActionEvent action = terms.getParcelableExtra("widgetAction");
        // The widget action's URL is compared with the mraTermsOfUseUrl value read from AppConfig
        // at run time, not with a fixed string.
        assertEquals(com.aldevex.config.AppConfig.getInstance().getString("mraTermsOfUseUrl"), action.getUrl());

        // share: the server's share info for the brand's short code, then the share sheet
        click(7001);
        // The share request is awaited with waitFor because it is not recorded the moment the
        // click returns, and its path must end in the brand's short code.
        assertTrue(waitFor("/info/shareapp/").path.endsWith("/sampleagency"));
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());

        click(7008);
        // The confirmation is the latest dialog shown. Pressing its positive button signs out,
        // which removes loggedIn from the preferences.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle();
        assertTrue(!BaseApplication.getAppPreferences().contains("loggedIn"));
    }

    @Test
    public void contactMenuOpensWhenASearchContextNamesAnOptionThisVersionLacks() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Writes a brand file into the app's files whose contact menu lists VirtualTour ahead of
        // FindAnAgent, both on btn_find_agent.
        java.io.FileOutputStream out = app.openFileOutput("newermenu.xml", 0);
        out.write(("<brand><bundle name=\"mraContactMenu\"><layout name=\"menuLayout\">contact_menu</layout><bundle-array name=\"buttonList\">"
                + "<bundle><string name=\"buttonFunction\">VirtualTour</string><id name=\"buttonId\">btn_find_agent</id></bundle>"
                + "<bundle><string name=\"buttonFunction\">FindAnAgent</string><id name=\"buttonId\">btn_find_agent</id></bundle>"
                + "</bundle-array></bundle></brand>").getBytes("UTF-8"));
        out.close();
        // The configuration is named without the .xml suffix of the file written above, and it
        // replaces the contact menu's layout and button list.
        com.aldevex.config.AppConfig.getInstance().applySearchConfiguration(app, app.getResources(), "newermenu");

        // the unknown option is passed over and the first one the menu knows is opened
        click(R.id.btn_nav_menu_more);
        assertTrue(shown(R.id.user_account_view));
        assertNotNull(FragmentUtil.findFragment(map.getFragmentManager(), AgentSearchFragment.TAG));
    }

    @Test
    public void feedbackAndContactFormsReachTheServer() throws Exception {
        click(R.id.btn_nav_menu_more);
        click(7002);
        FeedbackFragment feedback = FragmentUtil.findFragment(map.getFragmentManager(), FeedbackFragment.TAG);
        // The feedback form sits in a dialog, so its root view is found from the wrapper inside
        // the dialog.
        View form = feedback.getDialog().findViewById(R.id.app_feedback_wrapper).getRootView();
        type(form, R.id.app_feedback_wrapper, "Great app");
        form.findViewById(R.id.submit_button).performClick();
        // Only the start of the sent feedback is compared, so text added after the typed words
        // does not fail the check.
        assertTrue(waitFor("/feedback").param("feedback").startsWith("Great app"));

        click(R.id.btn_contact_us);
        View contact = map.findViewById(R.id.contact_form);
        // Contact Us shows a form inside the map activity rather than a dialog, so it is found
        // through the activity.
        assertTrue(contact.getVisibility() == View.VISIBLE);
        type(contact, R.id.name_text_wrapper, "Pat Lee");
        type(contact, R.id.email_address_wrapper, "pat@example.org");
        type(contact, R.id.message_text_wrapper, "Call me");
        contact.findViewById(R.id.submit_button).performClick();
        StandInServer.Recorded sent = waitFor("/contact");
        assertEquals("Pat Lee", sent.param("name"));
        assertEquals("pat@example.org", sent.param("email_address"));
    }

    @Test
    public void postedMenuOptionsOpenTheirScreens() throws Exception {
        // Each row pairs a posted option with the fragment tag or activity class name it must
        // open. The loop tells the two apart by a dot past the first character, so a fragment tag
        // must contain none.
        Object[][] screens = {
                {ContactMenuOption.AgentRoster, AgentSearchFragment.TAG},
                {ContactMenuOption.Favorites, MyAccountDialogFragment.TAG},
                {ContactMenuOption.MlsCarts, MlsCartsFragment.TAG},
                {ContactMenuOption.MortgageCalculator, MortgageCalculatorFragment.TAG},
                {ContactMenuOption.MyContacts, ContactsFragment.TAG},
                {ContactMenuOption.SavedSearches, SavedSearchesFragment.TAG},
                {ContactMenuOption.ShareApp, ShareAppFragment.TAG},
                {ContactMenuOption.ShowAgentProfile, AgentProfileFragment.TAG},
                {ContactMenuOption.EditProfile, EditProfileFragment.TAG},
                {ContactMenuOption.Chat, ChatContainerActivity.class.getName()},
                {ContactMenuOption.HomeSpotter, HomeSpotterActivity.class.getName()},
        };
        // the map's legend button
        AppEventBus.postEvent(new com.aldevex.fragments.MraMapFragment.MapEvent(null, com.aldevex.fragments.MraMapFragment.EventType.Info));
        AppRunner.settle();
        assertNotNull(FragmentUtil.findFragment(map.getFragmentManager(), com.aldevex.fragments.MapLegendFragment.TAG));
        for (Object[] screen : screens) {
            // Each option is posted as an event, as the menu's buttons post it.
            AppEventBus.postEvent(screen[0]);
            AppRunner.settle();
            String expected = (String) screen[1];
            if (expected.indexOf('.') > 0) {
                assertEquals(screen[0].toString(), expected, nextStarted().getComponent().getClassName());
            } else {
                assertNotNull(screen[0].toString(), FragmentUtil.findFragment(map.getFragmentManager(), expected));
                // The back stack is emptied after each fragment so the next option opens over an
                // empty container.
                FragmentUtil.popAllBackStack(map.getFragmentManager());
            }
        }
    }

    @Test
    public void mortgageCalculatorUsesTheServersRate() throws Exception {
        // start-up fetches the rate on a worker thread
        Thread fetch = new Thread(new Runnable() {
            @Override
            public void run() {
                LoanCalculator.fetchCurrentInterestRate();
            }
        });
        fetch.start();
        fetch.join();
        assertTrue(server.lastRequest("/mortgage/current_rate/").path.endsWith("/sampleagency"));

        click(R.id.btn_nav_menu_more);
        click(R.id.btn_mortgage_calculator);
        MortgageCalculatorFragment calculator = FragmentUtil.findFragment(map.getFragmentManager(), MortgageCalculatorFragment.TAG);
        // The fragment may be embedded or shown as a dialog. When getView is null, the dialog
        // window's decor view is searched instead.
        View root = calculator.getView() != null ? calculator.getView() : calculator.getDialog().getWindow().getDecorView();
        MortgageCalculatorRow rate = (MortgageCalculatorRow) root.findViewById(R.id.interest_rate);
        // The interest row must show the 6.75 rate fetched above, and the payment text must start
        // with a dollar sign.
        assertEquals(6.75, rate.getPercentage(), 0.001);
        String payment = ((TextView) root.findViewById(R.id.monthly_payment)).getText().toString();
        assertTrue(payment, payment.startsWith("$"));

        // the disclaimer text's link opens the brand's disclaimer page
        TextView disclaimer = (TextView) root.findViewById(R.id.disclaimer_link);
        ((android.text.Spanned) disclaimer.getText()).getSpans(0, disclaimer.length(), com.aldevex.widgets.LinkSpan.class)[0].onClick(disclaimer);
        AppRunner.settle();
        Intent web = nextStarted();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://app.realtyhost.example/mortgage/disclaimer", web.getStringExtra("com.aldevex.URL"));
    }

    @Test
    public void monthlyPaymentAmortizesThePrincipalAndAddsTaxesAndInsurance() {
        LoanCalculator calculator = LoanCalculator.getInstance();
        // $200,000 at 6% over 30 years: $1,199.10 principal and interest
        assertEquals(1199.10, calculator.calculateMonthlyPayment(200000, 0, 6.0, 30, 0, 0, 0, false, false), 0.01);
        // 20% down (no mortgage insurance at 80% LTV), 1.2% taxes ($250/month), 0.3% insurance ($62.50), $100 dues
        assertEquals(1199.10 + 250 + 62.5 + 100,
                calculator.calculateMonthlyPayment(250000, 20, 6.0, 30, 1.2, 0.3, 100, true, false), 0.01);
        // no rate: the principal is split evenly
        assertEquals(500, calculator.calculateMonthlyPayment(180000, 0, 0, 30, 0, 0, 0, false, false), 0.001);
    }

    private String navTitle() {
        return ((TextView) map.findViewById(R.id.nav_title_text)).getText().toString();
    }

    private Drawable footerChatIcon() {
        // Index 1 of getCompoundDrawables is the top drawable, where the chat icon sits.
        return ((TextView) map.findViewById(R.id.btn_footer_chat)).getCompoundDrawables()[1];
    }

    @Test
    public void titleBarBreadcrumbFooterAndChatIndicator() throws Exception {
        // a screen in the container shows its title with a back arrow; back closes it
        click(R.id.btn_nav_menu_saved_consumer);
        assertEquals(map.getString(R.string.my_account_title), navTitle());
        // The navigation icon's tag names the drawable showing, ic_back in back mode and ic_drawer
        // otherwise.
        assertEquals("ic_back", map.findViewById(R.id.navigation_icon).getTag());
        // In back mode nav_contact closes the open screen instead of opening the menu.
        click(R.id.nav_contact);
        assertEquals(null, FragmentUtil.findFragment(map.getFragmentManager(), MyAccountDialogFragment.TAG));
        assertEquals("ic_drawer", map.findViewById(R.id.navigation_icon).getTag());

        // out of back mode the contact button opens the menu
        click(R.id.nav_contact);
        assertTrue(shown(R.id.user_account_view));
        click(R.id.btn_nav_menu_map);

        // footer: list only, then map and list again; AR
        click(R.id.btn_footer_list);
        assertTrue(!shown(R.id.map_fragment_container));
        assertTrue(shown(R.id.property_list_fragment_container));
        click(R.id.btn_footer_map);
        assertTrue(shown(R.id.map_fragment_container));
        click(R.id.btn_footer_home_spotter);
        assertEquals(HomeSpotterActivity.class.getName(), nextStarted().getComponent().getClassName());

        // an unread conversation marks the chat buttons
        Drawable read = footerChatIcon();
        ChatConversation conversation = new ChatConversation();
        conversation.setUnreadMessageCount(2);
        // A conversation with two unread messages is added to the ChatManager singleton. Posting
        // the change must replace the footer icon.
        ChatManager.getInstance().addConversation(conversation);
        ChatManager.getInstance().postConversationsChanged();
        AppRunner.settle();
        // The check compares object references, so any new drawable passes, whatever it looks
        // like.
        assertTrue(read != footerChatIcon());
        // a map that opens while it is unread lays the dot over the button's chat icon
        ActivityController<MapActivity> second = Robolectric.buildActivity(MapActivity.class).setup();
        // The field now points at the second activity so footerChatIcon reads its footer. tearDown
        // still destroys the first activity through controller.
        map = second.get();
        assertTrue(footerChatIcon() != null);
        second.pause().stop().destroy();
        // ChatManager is a singleton, so its conversations are cleared to keep them from reaching
        // later tests.
        ChatManager.getInstance().clearConversations();
    }
}
