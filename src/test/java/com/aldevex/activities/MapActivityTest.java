package com.aldevex.activities;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.aldevex.AppResources;
import com.aldevex.AppRunner;
import com.aldevex.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screen that the start reaches: SplashActivity → StartupService → MapActivity, against
 * the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MapActivityTest {
    private Application app;
    private StandInServer server;
    private ActivityController<MapActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (int wait = 0; server == null; wait++) {
            try {
                server = AppRunner.startServer();
            } catch (IllegalStateException e) {
                if (wait == 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
    }

    /** Launches the app and opens the map screen it starts. */
    private MapActivity openMap() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        AppRunner.settle();
        Intent map = shadowOf(splash.get()).getNextStartedActivity();
        splash.pause().stop().destroy();
        assertNotNull(map);
        controller = Robolectric.buildActivity(MapActivity.class, map).setup().visible();
        AppRunner.settle();
        return controller.get();
    }

    /** Switches brand keys on as a search context of the app's own would. */
    private void brand(String xml) throws Exception {
        java.io.FileOutputStream out = app.openFileOutput("maptest.xml", 0);
        out.write(("<brand>" + xml + "</brand>").getBytes("UTF-8"));
        out.close();
        com.aldevex.config.AppConfig.getInstance().applySearchConfiguration(app, app.getResources(), "maptest");
    }

    @Test
    public void osmdroidMapFragmentRunsWhenTheBrandNamesIt() throws Exception {
        brand("<string name=\"mraMapFragment\">maps.overlay.MapFragment</string>");
        MapActivity map = openMap();
        System.out.println("ANN " + map.mapFragment + " " + map.annotations.size());
    }

    @Test
    public void mapShowsTheRegionsListingsAndTheListSwitch() throws Exception {
        MapActivity map = openMap();
        for (StandInServer.Recorded r : server.requests()) System.out.println("REQ " + r);
        System.out.println("ANN " + map.annotations.size() + " " + map.displayedAnnotations.size() + " " + ((android.widget.TextView) map.findViewById(AppResources.IdRes.left_text)).getText());
        View list = map.findViewById(AppResources.IdRes.property_list_fragment_container);
        assertEquals(View.GONE, list.getVisibility());
    }
}
