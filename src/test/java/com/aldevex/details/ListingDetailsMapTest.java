/*
 * Tests the map screen that the location tab's Nearby button starts. setUp opens the details
 * activity through a ListingDetailsTest fixture, moves to tab 1, clicks Nearby and keeps the
 * started intent without launching it. Each test then calls open to build the map activity from
 * that intent, so a test can change the server first. tearDown destroys the map activity only if
 * open ran, then lets the fixture stop the server.
 */
package com.aldevex.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.aldevex.AppRunner;
import com.aldevex.R;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.activities.ListingDetailsMapActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** ListingDetailsMapActivity as the map widget's Nearby button opens it. */
@RunWith(RobolectricTestRunner.class)
public class ListingDetailsMapTest {
    final ListingDetailsTest screen = new ListingDetailsTest();
    ActivityController<ListingDetailsMapActivity> map;
    Intent nearby;

    @Before
    public void setUp() throws Exception {
        screen.setUp();
        ListingDetailsActivity details = screen.open(ListingDetailsTest.listing("CA240114"));
        ListingDetailsTest.showTab(details, 1);
        // btn_nearby is looked up under the pager, so the location page has to exist first;
        // showTab creates it.
        details.findViewById(R.id.view_pager).findViewById(R.id.btn_nearby).performClick();
        nearby = shadowOf(details).getNextStartedActivity();
    }

    @After
    public void tearDown() {
        if (map != null) {
            // map stays null when a test fails before calling open.
            map.pause().stop().destroy();
        }
        screen.tearDown();
    }

    ListingDetailsMapActivity open() throws Exception {
        map = Robolectric.buildActivity(ListingDetailsMapActivity.class, nearby).setup().visible();
        AppRunner.settle();
        return map.get();
    }

    @Test
    public void amenitiesAreFetchedAndToggledAndStreetViewSaysNoPanorama() throws Exception {
        ListingDetailsMapActivity activity = open();

        // The amenities path carries the same listing id as the details request.
        assertNotNull(screen.server.lastRequest("/listing/amenities/103"));
        View coffee = activity.findViewById(R.id.btn_details_coffee);
        // The new state is compared with the earlier one instead of a fixed value, so the check
        // holds whichever way the amenity starts.
        boolean before = coffee.isSelected();
        coffee.performClick();
        assertEquals(!before, coffee.isSelected());

        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(2).select();
        AppRunner.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.street_view_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_street_view).getVisibility());
    }

    @Test
    public void amenitiesFetchErrorOffersRetry() throws Exception {
        // Stopping the server before open makes the amenities fetch fail, which must put a Retry
        // action somewhere under the coordinator layout.
        screen.server.stop();
        ListingDetailsMapActivity activity = open();

        TextView retry = ListingDetailsTest.text(activity.findViewById(R.id.coordinator_layout), "Retry");
        assertNotNull(retry);
        // The new server is stored in the fixture, so tearDown stops it and the retried request is
        // recorded on it.
        screen.server = AppRunner.startServer();
        retry.performClick();
        AppRunner.settle();
        assertNotNull(screen.server.lastRequest("/listing/amenities/103"));
    }
}
