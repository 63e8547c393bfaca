/*
 * Opens the map activity under a chosen role and checks the MoPubView banner's local extras and
 * visibility as the role changes through a sticky NamedFlagEvent. Each test starts the
 * StandInServer and resets the event bus first. tearDown stops the server in a finally block, so
 * it stops even when destroying the activity throws.
 */
package com.aldevex.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.aldevex.events.NamedFlagEvent;


import com.aldevex.R;
import com.aldevex.AppRunner;
import com.aldevex.BaseApplication;
import com.aldevex.activities.HsMapActivity;
import com.aldevex.events.AppEventBus;
import com.aldevex.server.StandInServer;
import com.mopub.mobileads.MoPubView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The map's ad banner is requested for ListHub members only, with the map's centre; the stand-in
 * has no fill, so the banner stays collapsed.
 */
@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {
    private StandInServer server;
    private ActivityController<HsMapActivity> controller;

    @Before
    public void setUp() {
        server = AppRunner.startServer();
        AppEventBus.resetBus();
    }

    @After
    public void tearDown() {
        try {
            // controller is only set once open runs, so a test that fails before that leaves it
            // null.
            if (controller != null) controller.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }

    private MoPubView open(String role) throws Exception {
        // The role is committed before the activity is built so the map already sees it during
        // setup.
        BaseApplication.getAppPreferences().edit().putString("role", role).commit();
        controller = Robolectric.buildActivity(HsMapActivity.class).setup();
        AppRunner.settle();
        return (MoPubView) controller.get().findViewById(R.id.adview);
    }

    @Test
    public void theBannerIsRequestedForListHubMembersAndNotShownWithoutFill() throws Exception {
        MoPubView ad = open("idxMember");
        // Under idxMember no extras are attached to the banner, and it stays GONE.
        assertTrue(ad.getLocalExtras().isEmpty());
        assertEquals(View.GONE, ad.getVisibility());

        // the search-context switch names the role: search0 is a ListHub member
        AppEventBus.postSticky(new NamedFlagEvent("search0", true));
        AppRunner.settle();
        assertEquals("listHubMember", BaseApplication.getAppPreferences().getString("role", ""));
        // After the switch to search0 the banner's request carries currentMapCoordinates. Its
        // visibility still stays GONE because nothing arrives to show.
        assertTrue(ad.getLocalExtras().containsKey("currentMapCoordinates"));
        assertEquals(View.GONE, ad.getVisibility());
    }
}
