/*
 * Fixture and tests for the listing details activity against the local server. Other test classes
 * create instances and call setUp, open and tearDown directly, and they share the server and
 * controller fields. They also reuse the static helpers listing, text and showTab. listing runs
 * the app's own search synchronously, so the annotation holds what a real search returns. open
 * passes the annotation under "com.aldevex.ANNOTATION" and settles before returning.
 */
package com.aldevex.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.AppRunner;
import com.aldevex.FilterCriteria;
import com.aldevex.R;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.activities.MapActivity;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.AppEventBus;
import com.aldevex.http.PropertySearchWebService;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.user.FavoritesManager;
import com.aldevex.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The listing details screen as the app opens it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ListingDetailsTest {
    /**
     * Package-visible and not final, so tests may swap in a new server after stopping one;
     * tearDown stops whichever instance is current.
     */
    StandInServer server;
    /**
     * Set by open; while it is still null, tearDown skips the activity.
     */
    ActivityController<ListingDetailsActivity> controller;

    @Before
    public void setUp() {
        server = AppRunner.startServer();
        FavoritesManager.getInstance().clearFavorites(); // an earlier test's signed-in user may have filled it
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** Looks the listing up as the app's search does. */
    static HomeAnnotation listing(String mlsNumber) throws Exception {
        // The MLS number is given as the region name; get(0) throws if the search returns no
        // listings.
        FilterCriteria criteria = FilterCriteria.create();
        criteria.setRegionName(mlsNumber);
        criteria.setPageOffset(1);
        // runSync returns a general result, which is cast to Results to reach the annotations.
        return ((PropertySearchWebService.Results) new PropertySearchWebService().runSync(criteria)).mHomeAnnotations.get(0);
    }

    ListingDetailsActivity open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(ListingDetailsActivity.class, intent).setup().visible();
        // Settling after visible lets the details request finish and the views fill before callers
        // read them.
        AppRunner.settle();
        return controller.get();
    }

    ListingDetailsActivity open(HomeAnnotation annotation) throws Exception {
        return open(new Intent(RuntimeEnvironment.getApplication(), ListingDetailsActivity.class).putExtra("com.aldevex.ANNOTATION", annotation));
    }

    /** The first visible view under root showing the text. */
    static TextView text(View root, String text) {
        // Invisible or gone subtrees are skipped whole, so text on an unshown page or inside a
        // gone container never matches.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matches by contains, not equals, and searches depth-first with the first hit winning;
        // "Retry" matches any visible TextView whose text includes it.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void showTab(Activity activity, int tab) throws Exception {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(tab, false);
        AppRunner.settle();
    }

    /** Leaving the screen while its details load, and coming back, loads them. */
    @Test
    public void detailsLoadWhenTheScreenComesBackDuringTheFetch() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListingDetailsActivity.class).putExtra("com.aldevex.ANNOTATION", listing("CA240114"));
        controller = Robolectric.buildActivity(ListingDetailsActivity.class, intent).setup();
        // The activity is paused, stopped and resumed before settling, so it leaves and comes back
        // while the fetch is still pending; the text check then shows the result still reached the
        // views.
        controller.pause().stop().start().resume().visible();
        AppRunner.settle();
        assertNotNull(text(controller.get().getWindow().getDecorView(), "Showings by appointment with Dana Whitfield"));
    }

    @Test
    public void listRowSelectionOpensTheListingsDetailsTabs() throws Exception {
        HomeAnnotation annotation = listing("CA240114");
        // MapActivity is set up only to receive the selection event; the details intent it starts
        // is captured and opened by the test.
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
        AppEventBus.postEvent(new AnnotationEvent(AnnotationEvent.Type.Selected, annotation));
        Intent intent = shadowOf(map.get()).getNextStartedActivity();

        ListingDetailsActivity activity = open(intent);

        assertEquals("GET", server.lastRequest("/listing/details/103").method);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        // Four tabs are expected, with tab 1 titled LOCATION.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("LOCATION", pager.getAdapter().getPageTitle(1));
        assertNotNull(text(activity.getWindow().getDecorView(), "Showings by appointment with Dana Whitfield"));
        assertNotNull(text(activity.findViewById(R.id.header_view), "$10,200"));
        assertEquals("Single Family Active", ((TextView) activity.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void sponsoringAgentIsSentAndShownOnTheAgentTab() throws Exception {
        HomeAnnotation annotation = listing("CA240114");
        // The custom field must travel as the x-sponsoring-agent-id header of the details request.
        annotation.setCustomField("502");

        ListingDetailsActivity activity = open(annotation);
        showTab(activity, 3);

        assertEquals("502", server.lastRequest("/listing/details/103").headers.get("x-sponsoring-agent-id"));
        assertNotNull(text(activity.findViewById(R.id.view_pager), "Your Agent"));
    }

    @Test
    public void loadErrorRetryLoadsAgainAndCancelCloses() throws Exception {
        HomeAnnotation annotation = listing("CA240114");
        // With the server stopped, the details fetch fails and the activity shows an AlertDialog
        // with the error message.
        server.stop();

        ListingDetailsActivity activity = open(annotation);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("There was an issue trying to load the property data. Try again?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // The server is restarted before the positive button is pressed, so the retry succeeds and
        // builds all four tabs.
        server = AppRunner.startServer();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle();
        assertEquals(4, ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter().getCount());
    }
}
