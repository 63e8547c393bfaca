/*
 * Drives the listing details screen's photo viewers, footer buttons and event-driven exits under
 * Robolectric. Each test reuses a ListingDetailsTest instance as a fixture. Its setUp starts the
 * server, its open builds and settles the activity for listing CA240114, and its tearDown destroys
 * that activity and stops the server. reopenWith writes a one-key brand file, applies it through
 * AppConfig, then recycles the whole fixture so the flag is read by a freshly created activity.
 * Started intents are read from the activity's shadow instead of being launched, except in the
 * gallery test, which builds the photos activity from the captured intent itself.
 */
package com.aldevex.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.aldevex.AppRunner;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.activities.ChatContainerActivity;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.activities.ListingDetailsPhotosActivity;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AccountEvent;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.MenuButtonEvent;
import com.aldevex.fragments.AccountChoiceFragment;
import com.aldevex.fragments.ListingPhotosFragment;
import com.aldevex.views.NavigationMenuView;
import com.aldevex.widgets.TouchImageView;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Photos, the footer buttons and the result details hands back. */
@RunWith(RobolectricTestRunner.class)
public class ListingDetailsFooterTest {
    /**
     * The other test class is used as a plain object here, not run by JUnit; its server field is
     * read directly to inspect recorded requests.
     */
    final ListingDetailsTest screen = new ListingDetailsTest();
    ListingDetailsActivity activity;

    @Before
    public void setUp() throws Exception {
        screen.setUp();
        // open settles before returning, so the details fetch has finished and the views are
        // filled before any test body runs.
        activity = screen.open(ListingDetailsTest.listing("CA240114"));
    }

    @After
    public void tearDown() {
        screen.tearDown();
    }

    /** Switches a brand key through AppConfig's own search-context loading and opens the listing again. */
    void reopenWith(String key, boolean value) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Mode 0 is Context.MODE_PRIVATE without append, so each call replaces the file and only
        // the latest key is ever in it.
        FileOutputStream out = app.openFileOutput("brandkey.xml", 0);
        // For key mraEnableChat and value true, the body becomes <brand><bool
        // name="mraEnableChat">true</bool></brand>.
        out.write(("<brand><bool name=\"" + key + "\">" + value + "</bool></brand>").getBytes("UTF-8"));
        out.close();
        // Applied before the fixture is recycled, so the activity that open creates next sees the
        // new value.
        AppConfig.getInstance().applySearchConfiguration(app, app.getResources(), "brandkey");
        // Recycling stops and restarts the server, clears favorites and destroys the old activity
        // before a new one is built.
        screen.tearDown();
        screen.setUp();
        activity = screen.open(ListingDetailsTest.listing("CA240114"));
    }

    @Test
    public void headerPhotoOpensTheGalleryWhoseGridOpensTheZoomPager() throws Exception {
        ViewPager header = (ViewPager) activity.findViewById(R.id.header_image);
        // Tapping the first header page must start the gallery activity; the intent is captured,
        // not launched.
        header.getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListingDetailsPhotosActivity.class.getName(), intent.getComponent().getClassName());

        // Built from the captured intent so the gallery gets the same extras the details screen
        // put in it.
        ActivityController<ListingDetailsPhotosActivity> gallery = Robolectric.buildActivity(ListingDetailsPhotosActivity.class, intent).setup().visible();
        AppRunner.settle();
        android.support.v7.widget.RecyclerView grid = (android.support.v7.widget.RecyclerView) gallery.get().findViewById(R.id.photo_list_view);
        // The listing comes back with two photos, so the grid has two cells.
        assertEquals(2, grid.getAdapter().getItemCount());
        // Tapping the second cell opens the zoom pager at that photo, so the counter reads 2/2.
        grid.getChildAt(1).findViewById(R.id.web_image).performClick();
        AppRunner.settle();

        assertEquals("2/2", ((TextView) gallery.get().findViewById(R.id.image_count_text)).getText().toString());
        ListingPhotosFragment photos = (ListingPhotosFragment) gallery.get().getFragmentManager().findFragmentByTag(ListingPhotosFragment.TAG);
        // A TouchImageView page shows that the zoomable pager is up, not the grid.
        assertTrue(((ViewPager) photos.getView().findViewById(R.id.view_pager)).getChildAt(0) instanceof TouchImageView);
        // This controller is not owned by the fixture, so the test destroys it itself.
        gallery.pause().stop().destroy();
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp-w960dp-h600dp")
    public void tabletPhotoGridOpensTheFullScreenViewerAndBackClosesIt() throws Exception {
        android.support.v7.widget.RecyclerView grid = (android.support.v7.widget.RecyclerView) activity.findViewById(R.id.photo_grid_view);
        assertEquals(2, grid.getAdapter().getItemCount());
        grid.getChildAt(0).findViewById(R.id.web_image).performClick();
        AppRunner.settle();

        View viewer = activity.findViewById(R.id.photo_fragment_container);
        assertEquals(View.VISIBLE, viewer.getVisibility());
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.view_pager);
        assertTrue(pager.getChildAt(0) instanceof TouchImageView);
        // Back must hide the viewer container; the test checks the container only, not whether the
        // activity finishes.
        activity.onBackPressed();
        assertEquals(View.GONE, viewer.getVisibility());
    }

    @Test
    public void shareOffersTheListingByEmail() throws Exception {
        activity.findViewById(R.id.btn_share).performClick();

        // Share starts a chooser, and the email intent it offers is wrapped in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).contains("(MLS#: CA240114)"));
    }

    @Test
    public void saveWhenSignedOutAsksToSignInThenSavesAndReturnsTheListing() throws Exception {
        View save = activity.findViewById(R.id.btn_save);
        // While signed out, save shows the account choice fragment; the favorite request comes
        // only after sign-in.
        save.performClick();
        AppRunner.settle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag(AccountChoiceFragment.TAG));

        // Writing credentials straight into the preferences takes the place of the sign-in flow;
        // the AccountEvent then tells the screen the account changed.
        BaseApplication.getAppPreferences().edit().putString("username", "pat.buyer@mail.sample").putString("password", "house123")
                .putBoolean("loggedIn", true).commit();
        AppEventBus.postEvent(new AccountEvent(0, 0));
        // The favorite request is asynchronous, so the loop settles up to 50 times until the
        // server records it; if it never does, the assertion below fails on null.
        for (int wait = 0; wait < 50 && screen.server.lastRequest("/favorites/add") == null; wait++) {
            AppRunner.settle();
        }

        assertEquals("CA240114", screen.server.lastRequest("/favorites/add").param("mls_number"));
        assertTrue(save.isSelected());
        // The result is read after finish and must carry the listing under the same extra key that
        // open used.
        activity.finish();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNotNull(result.getParcelableExtra("com.aldevex.ANNOTATION"));
    }

    @Test
    public void chosenMenuButtonClosesDetailsWithIt() throws Exception {
        // Choosing Map from the menu must finish details and return the button under
        // "navigationMenuButton".
        AppEventBus.postEvent(new MenuButtonEvent(NavigationMenuView.MenuButton.Map, true, true));

        assertTrue(activity.isFinishing());
        assertEquals(NavigationMenuView.MenuButton.Map, shadowOf(activity).getResultIntent().getSerializableExtra("navigationMenuButton"));
    }

    @Test
    public void recentConversationsOpenTheChat() throws Exception {
        // The chat button is checked only after the chat flag is switched on through reopenWith.
        reopenWith("mraEnableChat", true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_property_chat).getVisibility());

        activity.findViewById(R.id.btn_property_chat).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chat_with_container).getVisibility());

        // This event must start ChatContainerActivity with openMessageFragment set to true.
        AppEventBus.postEvent(new ChatListEvent(null, true));
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatContainerActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getBooleanExtra("openMessageFragment", false));
    }
}
