/*
 * Drives the AR listing screen under Robolectric. setUp gives the shadow camera a back-facing
 * lens, grants location permissions, fixes the last GPS location, starts the server and runs the
 * launcher activity before building HomeSpotterActivity, so the listing index exists when the
 * screen searches. Tests then feed search results to the fragment, post events on AppEventBus and
 * click views, reading private overlay and preview fields through ReflectionHelpers. tearDown
 * destroys both activities and stops the server even if that fails.
 */
package com.aldevex.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.aldevex.R;
import com.aldevex.AppRunner;
import com.aldevex.activities.HomeSpotterActivity;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.activities.SplashActivity;
import android.content.Intent;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.AppEventBus;
import com.aldevex.fragments.HomeSpotterFragment;
import com.aldevex.homespotter.HomeAnnotationBearing;
import com.aldevex.homespotter.HomeSpotterOverlayView;
import com.aldevex.server.StandInServer;
import com.aldevex.views.NavigationMenuView;

import com.aldevex.FilterCriteria;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.fragments.OptionSelectDialogFragment;
import com.aldevex.http.PropertySearchWebService;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionCenterSpan;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * The AR screen on Robolectric's camera and location: cards for the listings around the device,
 * opening one, and leaving through the bottom bar.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeSpotterTest {
    private StandInServer server;
    private ActivityController<HomeSpotterActivity> controller;
    private HomeSpotterActivity ar;
    /**
     * Kept so the launcher activity can be destroyed after the AR screen.
     */
    private ActivityController<SplashActivity> splash;

    @Before
    public void setUp() throws Exception {
        server = AppRunner.startServer();
        AppEventBus.resetBus();
        Application app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered as back-facing so the screen finds a rear camera to preview.
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.77772);
        here.setLongitude(-89.64512);
        // The fix is stamped with the current time so it carries a recent timestamp.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // the launcher's start-up loads the offline listing index that the AR screen searches
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        AppRunner.settle();

        controller = Robolectric.buildActivity(HomeSpotterActivity.class).setup();
        ar = controller.get();
        AppRunner.settle();
        // a frame lays the overlay out (its compass needs its size)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    @After
    public void tearDown() {
        try {
            // The AR screen is destroyed first, then the launcher it was started after.
            controller.pause().stop().destroy();
            splash.pause().stop().destroy();
        } finally {
            // In finally so the server stops even when an activity's teardown throws.
            server.stop();
        }
    }

    @Test
    public void cardsForNearbyListingsOpenDetailsAndTheBottomBarLeaves() throws Exception {
        HomeSpotterFragment fragment = (HomeSpotterFragment) ar.getFragmentManager().findFragmentByTag(HomeSpotterFragment.TAG);
        // the server's listings around the device, delivered as the fragment's search results
        FilterCriteria criteria = FilterCriteria.create();
        // A 0.03 by 0.03 span centred on the location set in setUp, so the server returns listings
        // around the device.
        criteria.setRegion(new CoordinateRegionCenterSpan(39.77772, -89.64512, 0.03, 0.03));
        // runSync queries the server on the test thread; the cast to Results reaches its
        // annotations and total.
        PropertySearchWebService.Results found = (PropertySearchWebService.Results) new PropertySearchWebService().runSync(criteria);
        assertTrue(found.mHomeAnnotations.size() > 0);
        // Handing the results to the fragment as if its own search had finished is what builds the
        // overlay's cards.
        fragment.onSearchResults(criteria, found.mHomeAnnotations, found.mTotalAvailable);
        AppRunner.settle();
        HomeSpotterOverlayView overlay = (HomeSpotterOverlayView) ar.findViewById(R.id.overlay_view);
        // views is a private overlay field read by reflection; a non-empty list means at least one
        // card was made.
        List<?> cards = ReflectionHelpers.getField(overlay, "views");
        assertTrue("no cards", cards.size() > 0);

        // the status filter
        ar.findViewById(R.id.filter_button).performClick();
        AppRunner.settle();
        // The click shows the option dialog, found by its tag in the activity's fragment manager.
        assertNotNull(FragmentUtil.findFragment(ar.getFragmentManager(), OptionSelectDialogFragment.TAG));

        // a card's listing opens its details for result 7
        AppEventBus.postEvent(new AnnotationEvent(AnnotationEvent.Type.Selected, found.mHomeAnnotations.get(0)));
        AppRunner.settle();
        // getNextStartedActivityForResult returns the intent with its request code, which a plain
        // startActivity would not supply.
        ShadowActivity.IntentForResult details = shadowOf(ar).getNextStartedActivityForResult();
        assertEquals(ListingDetailsActivity.class.getName(), details.intent.getComponent().getClassName());
        assertEquals(7, details.requestCode);

        // the bottom bar leaves the AR screen with the button picked
        ar.findViewById(R.id.btn_nav_menu_more).performClick();
        AppRunner.settle();
        // Picking More finishes the activity with RESULT_OK and hands the chosen MenuButton back
        // under navigationMenuButton.
        assertTrue(ar.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ar).getResultCode());
        assertEquals(NavigationMenuView.MenuButton.More, shadowOf(ar).getResultIntent().getSerializableExtra("navigationMenuButton"));
    }

    @Test
    public void theCameraThreadOfAPreviewEndsWhenTheScreenIsRecreated() throws Exception {
        // Captured before recreate so the old preview's thread can still be checked after the
        // screen is rebuilt.
        Thread camera = ReflectionHelpers.getField(ar.findViewById(R.id.preview_view), "cameraThread");
        controller.recreate();
        AppRunner.settle();
        // join waits at most 2000 ms, so a thread that never ends fails the assertion instead of
        // hanging the test.
        camera.join(2000);
        assertFalse(camera.isAlive());
    }

    @Test
    public void bearingIsMeasuredFromNorthTowardEast() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.78);
        here.setLongitude(-89.65);
        // Bearings are in radians: a point due east, same latitude and longitude 0.01 greater,
        // gives π/2.
        assertEquals(Math.PI / 2, HomeAnnotationBearing.bearingTo(here, new Coordinate(39.78, -89.64)), 0.001);
        assertEquals(0, HomeAnnotationBearing.bearingTo(here, new Coordinate(39.79, -89.65)), 0.001);
        // Due south sits at the ±π boundary, so only the magnitude is checked.
        assertEquals(Math.PI, Math.abs(HomeAnnotationBearing.bearingTo(here, new Coordinate(39.77, -89.65))), 0.001);
    }
}
