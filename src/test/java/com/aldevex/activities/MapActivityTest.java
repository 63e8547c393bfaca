package com.aldevex.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.AppRunner;
import com.aldevex.FilterCriteria;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.CommuteTimeEvent;
import com.aldevex.fragments.AccountChoiceFragment;
import com.aldevex.fragments.GroupedAnnotationsFragment;
import com.aldevex.fragments.MapLegendFragment;
import com.aldevex.fragments.PropertyListFragment;
import com.aldevex.search.SearchCriteriaFactory;
import com.aldevex.maps.marker.AnnotationMapFragment;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.MarketRegion;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.server.StandInServer;
import com.aldevex.widgets.PropertyListSortView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screen that the start reaches (SplashActivity → StartupService → MapActivity) against
 * the stand-in server: 13 active listings lie in the market's default region.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MapActivityTest {
    private Application app;
    private StandInServer server;
    /**
     * Set by openMap and stays null in a test that fails before the map opens, which tearDown
     * checks.
     */
    private ActivityController<MapActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = AppRunner.startServer();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Null after webSearchFailureShowsAnErrorAndKeepsTheMarkers, which stops the server
        // itself.
        if (server != null) {
            server.stop();
        }
    }

    /** Switches brand keys on as a search context of the app's own would. */
    private void brand(String xml) throws Exception {
        // Mode 0 is Context.MODE_PRIVATE; maptest.xml is replaced on each call, and the keys are
        // wrapped in a brand root before applySearchConfiguration is passed the name maptest.
        FileOutputStream out = app.openFileOutput("maptest.xml", 0);
        out.write(("<brand>" + xml + "</brand>").getBytes("UTF-8"));
        out.close();
        AppConfig.getInstance().applySearchConfiguration(app, app.getResources(), "maptest");
    }

    /** Launches the app and opens the map screen it starts (with the extras given, if any). */
    private MapActivity openMap(Intent extras) throws Exception {
        // Starts from the launcher intent so the splash runs its own start-up and picks the next
        // screen; the intent it starts is then used to build the map.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        AppRunner.settle();
        Intent map = shadowOf(splash.get()).getNextStartedActivity();
        splash.pause().stop().destroy();
        assertNotNull(map);
        // The caller's action and extras are added onto the splash's own intent, so a test can
        // open the map with ACTION_SEARCH and a search criteria extra.
        if (extras != null) {
            map.setAction(extras.getAction()).putExtras(extras);
        }
        // visible() attaches the activity's window so its views are measured and laid out; tests
        // read view widths and heights and dispatch touches by position.
        controller = Robolectric.buildActivity(MapActivity.class, map).setup().visible();
        AppRunner.settle();
        return controller.get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) throws Exception {
        // performClick returns true only when a click listener handled it, so a button without a
        // listener fails here.
        assertTrue(activity.findViewById(id).performClick());
        AppRunner.settle();
    }

    /**
     * Counts annotations for which the map fragment would build a marker view; one that gives null
     * is not counted.
     */
    private static int markerCount(MapActivity map) {
        int count = 0;
        for (HomeAnnotation item : map.displayedAnnotations) {
            count += map.mapFragment.createAnnotationView(item) != null ? 1 : 0;
        }
        return count;
    }

    /** Presses, moves through the points and lifts on a view, as a finger would. */
    private static void drag(View view, float[]... points) throws Exception {
        // All events share one down time and each is stamped 20 ms after the one before; the first
        // is DOWN, the last UP, and those between MOVE. Two equal points make a tap, and three
        // points give DOWN, MOVE, UP at down, down+20 and down+40 ms.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, action, points[i][0], points[i][1], 0));
        }
        AppRunner.settle();
    }

    @Test
    public void mapShowsTheRegionsMarkersAndTheFooterSwitchesToTheListRows() throws Exception {
        MapActivity map = openMap(null);
        // The default map is the AnnotationMapFragment, and all 13 listings of the region get a
        // marker and are counted in the footer.
        assertTrue(map.mapFragment instanceof AnnotationMapFragment);
        assertEquals(13, map.displayedAnnotations.size());
        assertEquals(13, markerCount(map));
        assertEquals("13", text(map, R.id.left_text));
        View list = map.findViewById(R.id.property_list_fragment_container);
        assertEquals(View.GONE, list.getVisibility());

        // The list starts hidden and the footer's list button shows it.
        click(map, R.id.btn_footer_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.property_recycler_view);
        // Row 0 of the list is the sort header; listings start at row 1.
        assertTrue(rows.getChildAt(0) instanceof PropertyListSortView);
        View row = rows.getChildAt(1);
        assertNotNull(row.findViewById(R.id.property_image_pager));
        assertTrue(text(map, R.id.price).startsWith("$"));
        assertFalse(((TextView) row.findViewById(R.id.address)).getText().toString().isEmpty());
        assertTrue(((TextView) row.findViewById(R.id.bedrooms)).getText().toString().startsWith("BR: "));
        assertTrue(((TextView) row.findViewById(R.id.bathrooms)).getText().toString().startsWith("BA: "));

        click(map, R.id.btn_footer_map);
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void osmdroidMapFragmentRunsWhenTheBrandNamesIt() throws Exception {
        // The brand names the overlay map fragment, which the activity then uses, drawing the same
        // 13 markers.
        brand("<string name=\"mraMapFragment\">maps.overlay.MapFragment</string>");
        MapActivity map = openMap(null);
        assertTrue(map.mapFragment instanceof com.aldevex.maps.overlay.MapFragment);
        assertEquals(13, markerCount(map));
    }

    @Test
    public void markerTapShowsTheBalloonAndTheBalloonOpensTheListing() throws Exception {
        MapActivity map = openMap(null);
        // the easternmost listing stands apart from the others
        HomeAnnotation listing = map.displayedAnnotations.get(0);
        for (HomeAnnotation item : map.displayedAnnotations) {
            if (item.getCoordinate().getLongitude() > listing.getCoordinate().getLongitude()) {
                listing = item;
            }
        }
        View mapView = map.findViewById(R.id.map_container);
        MarketRegion shown = map.mapFragment.getVisibleRegion();
        // Projects the listing into view pixels linearly: x is the share of the visible longitude
        // span west of it times the width, y the share of the latitude span north of it times the
        // height, as screen y grows downward; three quarters across a 360 px wide view gives x =
        // 270.
        float x = (float) ((listing.getCoordinate().getLongitude() - shown.getMinLongitude()) / shown.getLongitudeDelta() * mapView.getWidth());
        float y = (float) ((shown.getMaxLatitude() - listing.getCoordinate().getLatitude()) / shown.getLatitudeDelta() * mapView.getHeight());
        // Two equal points make a tap 12 px above the projected point; the 400 ms idle lets
        // delayed tap handling run before the balloon is checked.
        drag(mapView, new float[] {x, y - 12}, new float[] {x, y - 12});
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        AppRunner.settle();
        View balloon = map.findViewById(R.id.map_balloon);
        assertEquals(View.VISIBLE, balloon.getVisibility());
        // The selected annotation is read back from the map fragment, so the asserts below use
        // what the tap actually selected.
        listing = (HomeAnnotation) map.mapFragment.getSelectedAnnotation().getData();

        PropertyListFragment list = (PropertyListFragment) map.getFragmentManager().findFragmentByTag(PropertyListFragment.TAG);
        RecyclerView rows = (RecyclerView) map.findViewById(R.id.property_recycler_view);
        // The list's row for that listing must be selected too.
        int row = ((com.aldevex.adapters.PropertyRecyclerAdapter) rows.getAdapter()).getPositionOf(listing);
        assertTrue(list.isPositionSelected(row));

        click(map, R.id.map_balloon);
        // Tapping the balloon starts ListingDetailsActivity for a result with request code 7,
        // carrying the listing as the com.aldevex.ANNOTATION extra.
        ShadowActivity.IntentForResult details = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(ListingDetailsActivity.class.getName(), details.intent.getComponent().getClassName());
        assertEquals(7, details.requestCode);
        assertEquals(listing.getMls(), ((HomeAnnotation) details.intent.getParcelableExtra("com.aldevex.ANNOTATION")).getMls());
    }

    @Test
    public void toolButtonsSwitchSatelliteAndMyLocation() throws Exception {
        MapActivity map = openMap(null);
        // Satellite is a toggle: the first click turns it on and selects its button, the second
        // turns it off.
        click(map, R.id.btn_satellite_tool);
        assertTrue(map.mapFragment.isSatelliteSelected());
        assertTrue(map.findViewById(R.id.btn_satellite_tool).isSelected());
        click(map, R.id.btn_my_location_tool);
        assertTrue(map.mapFragment.isMyLocationSelected());
        click(map, R.id.btn_satellite_tool);
        assertFalse(map.mapFragment.isSatelliteSelected());
        click(map, R.id.btn_info);
        // The legend is looked up by the tag a fresh MapLegendFragment reports.
        assertTrue(map.getFragmentManager().findFragmentByTag(new MapLegendFragment().getFragmentTag()) instanceof MapLegendFragment);
    }

    @Test
    public void listingIdsEventShowsThoseListingsAndClearReturnsToTheArea() throws Exception {
        MapActivity map = openMap(null);

        // A saved-search event for two MLS numbers replaces the area search: its name becomes the
        // title and only those two get markers.
        AppEventBus.postEvent(new AnnotationEvent(SearchCriteriaFactory.forSavedSearch("Saved", Arrays.asList("CA240114", "CA240170"))));
        AppRunner.settle();
        assertEquals("Saved", text(map, R.id.title_text));
        assertEquals(2, markerCount(map));
        // Clear: the area the map now shows (around those two) is searched again
        click(map, R.id.right_text);
        assertEquals("", text(map, R.id.title_text));
        assertTrue(map.displayedAnnotations.size() > 2);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void commuteAreaIsDrawnOnTheMapUnderItsIdAndClearedAgain() throws Exception {
        MapActivity map = openMap(null);
        CommuteTime time = new CommuteTime();
        time.setUuid(java.util.UUID.randomUUID());
        CoordinateRegionPolygon area = new CoordinateRegionPolygon();
        area.addPoint(39.80, -89.66);
        area.addPoint(39.80, -89.62);
        area.addPoint(39.77, -89.64);
        time.setPolygons(Arrays.asList(area));
        // regionPolygons is private to the map fragment, so it is read by reflection; after Apply
        // it holds one polygon under the commute's id, after Clear nothing.
        java.lang.reflect.Field drawn = AnnotationMapFragment.class.getDeclaredField("regionPolygons");
        drawn.setAccessible(true);

        AppEventBus.postEvent(new CommuteTimeEvent(CommuteTimeEvent.State.Apply, false, time));
        AppRunner.settle();
        assertEquals(1, ((java.util.Map<String, List<?>>) drawn.get(map.mapFragment)).get(time.getUuid()).size());

        AppEventBus.postEvent(new CommuteTimeEvent(CommuteTimeEvent.State.Clear, false, time));
        AppRunner.settle();
        assertNull(((java.util.Map<String, List<?>>) drawn.get(map.mapFragment)).get(time.getUuid()));
    }

    @Test
    public void clusterOpensTheGroupedListings() throws Exception {
        MapActivity map = openMap(null);
        HomeAnnotation listing = map.displayedAnnotations.get(0);
        // A listing and its copy cluster into one annotation of size two.
        List<HomeAnnotation> clustered = com.aldevex.BaseApplication.getSearchService().cluster(Arrays.asList(listing, new HomeAnnotation(listing)));
        assertEquals(1, clustered.size());
        assertEquals(2, clustered.get(0).getClusterSize());
        AppEventBus.postEvent(new AnnotationEvent(AnnotationEvent.Type.Selected, clustered.get(0), 1));
        AppRunner.settle();
        // Selecting a cluster opens the grouped-listings fragment and starts no activity.
        assertTrue(map.getFragmentManager().findFragmentByTag(new GroupedAnnotationsFragment().getFragmentTag()) instanceof GroupedAnnotationsFragment);
        assertNull(shadowOf(map).getNextStartedActivity());
    }

    @Test
    public void favouriteChangedOnDetailsComesBackAndKeepsItsMarker() throws Exception {
        MapActivity map = openMap(null);
        HomeAnnotation listing = map.displayedAnnotations.get(0);
        Intent details = new Intent(map, ListingDetailsActivity.class).putExtra("com.aldevex.ANNOTATION", listing);
        // The details round trip is played by hand: the activity is started for a result with code
        // 7, then receiveResult hands back RESULT_OK with the same listing.
        map.startActivityForResult(details, 7);
        shadowOf(map).receiveResult(details, Activity.RESULT_OK, new Intent().putExtra("com.aldevex.ANNOTATION", listing));
        AppRunner.settle();
        assertEquals(13, markerCount(map));
        assertNotNull(map.mapFragment.createAnnotationView(listing));
    }

    @Test
    public void movingTheMapSearchesTheNewVisibleRegion() throws Exception {
        MapActivity map = openMap(null);
        View mapView = map.findViewById(R.id.map_container);
        int w = mapView.getWidth(), h = mapView.getHeight();
        // drag the listings off to the right: the region west of them holds none
        drag(mapView, new float[] {10, h / 2}, new float[] {w / 3, h / 2}, new float[] {2 * w / 3, h / 2},
                new float[] {w - 10, h / 2}, new float[] {w - 10, h / 2});
        // The points give DOWN at x=10, MOVEs at a third, two thirds and w-10, and UP at w-10;
        // afterwards the searched region lies west of -89.70 and holds no listings, so the footer
        // shows 0.
        assertTrue(com.aldevex.BaseApplication.getSearchRegion().getMaxLongitude() < -89.70);
        assertEquals(0, map.displayedAnnotations.size());
        assertEquals("0", text(map, R.id.left_text));

        click(map, R.id.right_text);  // Reset map
        assertEquals(13, map.displayedAnnotations.size());
    }

    @Test
    public void webSearchOfTheMapAreaWhenTheBrandAsksForZoomEnhancements() throws Exception {
        brand("<bool name=\"mraEnableZoomLevelEnhancements\">true</bool>");
        MapActivity map = openMap(null);
        // With zoom-level enhancements on, the area search goes to the server; its ltmn parameter
        // must be 39.7, and the results give the same 13 markers.
        StandInServer.Recorded search = server.lastRequest("/listings/search");
        assertNotNull(search);
        assertEquals("39.7", search.param("ltmn"));
        assertEquals(13, markerCount(map));
    }

    @Test
    public void webSearchFailureShowsAnErrorAndKeepsTheMarkers() throws Exception {
        brand("<bool name=\"mraEnableZoomLevelEnhancements\">true</bool>");
        MapActivity map = openMap(null);
        // With the server down, a drag along the top moves the map and its search fails, which
        // shows an error dialog while the existing markers stay.
        server.stop();
        View mapView = map.findViewById(R.id.map_container);
        drag(mapView, new float[] {10, 10}, new float[] {60, 10}, new float[] {110, 10}, new float[] {110, 10});
        android.app.AlertDialog error = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        assertNotNull(error);
        assertTrue(error.isShowing());
        assertEquals(13, markerCount(map));
        // Already stopped, so tearDown skips it.
        server = null;
    }

    @Test
    public void drawToolSearchesInsideThePolygonAndClearRestoresTheArea() throws Exception {
        MapActivity map = openMap(null);
        // The draw button shows the polygon overlay, and the corners below are given in its own
        // pixels.
        click(map, R.id.btn_footer_draw);
        View draw = map.findViewById(R.id.polygon_draw_view);
        assertEquals(View.VISIBLE, draw.getVisibility());
        int w = draw.getWidth(), h = draw.getHeight();
        // the western half of the map
        drag(draw, new float[] {1, 1}, new float[] {w / 2, 1}, new float[] {w / 2, h - 1}, new float[] {1, h - 1}, new float[] {1, 1});
        // Only listings west of -89.65 fall inside: at least one and fewer than all 13.
        int inside = map.displayedAnnotations.size();
        assertTrue(inside > 0 && inside < 13);
        for (HomeAnnotation listing : map.displayedAnnotations) {
            assertTrue(listing.getCoordinate().getLongitude() < -89.65);
        }

        // Apply hides the draw overlay; clear then drops the polygon and the full area's 13
        // listings return.
        click(map, R.id.btn_draw_tool_apply);
        assertEquals(View.GONE, draw.getVisibility());
        click(map, R.id.btn_draw_tool_clear);
        assertEquals(13, map.displayedAnnotations.size());
        assertTrue(map.mapFragment.getPolygons().isEmpty());
    }

    @Test
    public void listSortsByPriceFromItsSortHeader() throws Exception {
        MapActivity map = openMap(null);
        click(map, R.id.btn_footer_list);
        RecyclerView rows = (RecyclerView) map.findViewById(R.id.property_recycler_view);
        PropertyListSortView header = (PropertyListSortView) rows.getChildAt(0);
        ViewGroup options = (ViewGroup) header.findViewById(R.id.sort_options);
        // The header's sort options are text views; the one labeled Price (Low to High) is
        // clicked.
        for (int i = 0; i < options.getChildCount(); i++) {
            if ("Price (Low to High)".equals(((TextView) options.getChildAt(i)).getText().toString())) {
                options.getChildAt(i).performClick();
            }
        }
        // Advances the main looper 300 ms so delayed sort work runs before settling.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        AppRunner.settle();
        List<Double> prices = new ArrayList<Double>();
        // Starts at 1 to skip the header; prices become doubles, and each must be no lower than
        // the one before.
        for (int i = 1; i < rows.getAdapter().getItemCount(); i++) {
            prices.add(((com.aldevex.adapters.PropertyRecyclerAdapter) rows.getAdapter()).getAnnotation(i).getPrice() * 1.0);
        }
        assertEquals(13, prices.size());
        for (int i = 1; i < prices.size(); i++) {
            assertTrue(prices.get(i - 1) <= prices.get(i));
        }
    }

    @Test
    public void favouriteTapSignedOutAsksForAnAccountAndIsSavedAfterSignIn() throws Exception {
        MapActivity map = openMap(null);
        click(map, R.id.btn_footer_list);
        RecyclerView rows = (RecyclerView) map.findViewById(R.id.property_recycler_view);
        HomeAnnotation listing = ((com.aldevex.adapters.PropertyRecyclerAdapter) rows.getAdapter()).getAnnotation(1);
        View favourite = rows.getChildAt(1).findViewById(R.id.property_favorite);
        assertEquals(View.VISIBLE, favourite.getVisibility());
        favourite.performClick();
        AppRunner.settle();
        AccountChoiceFragment choice = (AccountChoiceFragment) map.getFragmentManager().findFragmentByTag(AccountChoiceFragment.TAG);
        // Signed out, the tap asks for an account and does not mark the listing yet.
        assertFalse(favourite.isSelected());

        choice.getDialog().findViewById(R.id.btn_account_login).performClick();
        AppRunner.settle();
        View form = ((com.aldevex.fragments.SignInFragment) map.getFragmentManager().findFragmentByTag(
                com.aldevex.fragments.SignInFragment.TAG)).getDialog().getWindow().getDecorView();
        ((TextView) form.findViewById(R.id.email_address)).setText("pat.buyer@mail.sample");
        ((TextView) form.findViewById(R.id.password)).setText("house123");
        // After sign-in the pending favourite is sent with the listing's MLS number and its star
        // shows as selected.
        form.findViewById(R.id.btn_login).findViewById(R.id.button).performClick();
        AppRunner.settle();
        assertEquals(listing.getMls(), server.lastRequest("/favorites/add").param("mls_number"));
        assertTrue(rows.getChildAt(1).findViewById(R.id.property_favorite).isSelected());
    }

    /** Pat, signed in, on the map's list. */
    private MapActivity openListSignedIn() throws Exception {
        // commit() writes at once, so the signed-in state is in the preferences before the app
        // starts.
        com.aldevex.BaseApplication.getAppPreferences().edit().putString("username", "pat.buyer@mail.sample")
                .putString("email", "pat.buyer@mail.sample").putString("password", "house123").putBoolean("loggedIn", true).commit();
        MapActivity map = openMap(null);
        click(map, R.id.btn_footer_list);
        return map;
    }

    @Test
    public void favouriteTapSignedInSavesItAndRedrawsItsMarker() throws Exception {
        MapActivity map = openListSignedIn();
        RecyclerView rows = (RecyclerView) map.findViewById(R.id.property_recycler_view);
        HomeAnnotation listing = ((com.aldevex.adapters.PropertyRecyclerAdapter) rows.getAdapter()).getAnnotation(1);
        // Signed in, the tap saves at once with no account prompt, and the listing keeps its
        // marker.
        rows.getChildAt(1).findViewById(R.id.property_favorite).performClick();
        AppRunner.settle();
        assertEquals(listing.getMls(), server.lastRequest("/favorites/add").param("mls_number"));
        assertTrue(rows.getChildAt(1).findViewById(R.id.property_favorite).isSelected());
        assertNull(map.getFragmentManager().findFragmentByTag(AccountChoiceFragment.TAG));
        assertNotNull(map.mapFragment.createAnnotationView(listing));
        assertEquals(13, markerCount(map));
    }

    @Test
    public void secondFavouriteTapWhileTheFirstIsSavingStaysUnsaved() throws Exception {
        MapActivity map = openListSignedIn();
        RecyclerView rows = (RecyclerView) map.findViewById(R.id.property_recycler_view);
        HomeAnnotation first = ((com.aldevex.adapters.PropertyRecyclerAdapter) rows.getAdapter()).getAnnotation(1);
        HomeAnnotation second = ((com.aldevex.adapters.PropertyRecyclerAdapter) rows.getAdapter()).getAnnotation(2);
        assertFalse(com.aldevex.user.FavoritesManager.getInstance().isFavorite(second.getMls()));

        // the first row's save is still on its way when the user scrolls on and taps the next star
        rows.getChildAt(1).findViewById(R.id.property_favorite).performClick();
        // Scrolls past the first row so the second row's holder can be found by adapter position
        // and tapped.
        rows.scrollBy(0, rows.getChildAt(1).getBottom());
        rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.property_favorite).performClick();
        AppRunner.settle();
        // Only the first save reached the server.
        assertEquals(first.getMls(), server.lastRequest("/favorites/add").param("mls_number"));
        // the second save was refused, so that listing is not marked as saved
        assertFalse(com.aldevex.user.FavoritesManager.getInstance().isFavorite(second.getMls()));
        assertFalse(rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.property_favorite).isSelected());
    }

    @Test
    public void savedHomesMarkOnlyTheSignedInUsersFavourites() throws Exception {
        com.aldevex.BaseApplication.getAppPreferences().edit().putString("username", "pat.buyer@mail.sample")
                .putString("password", "house123").putBoolean("loggedIn", true).commit();
        MapActivity map = openMap(null);
        click(map, R.id.btn_nav_menu_saved_consumer);
        // The saved-homes menu searches with fv=1; back on the map, CA240114 is the only displayed
        // listing marked as a favourite.
        assertEquals("1", server.lastRequest("/listings/search").param("fv"));
        click(map, R.id.btn_nav_menu_map);
        List<String> saved = new ArrayList<String>();
        for (HomeAnnotation item : map.displayedAnnotations) {
            if (com.aldevex.user.FavoritesManager.getInstance().isFavorite(item.getMls())) {
                saved.add(item.getMls());
            }
        }
        assertEquals(Arrays.asList("CA240114"), saved);
    }

    @Test
    public void searchPassedByIntentRunsOnOpen() throws Exception {
        // The criteria for agent 502's listings travel in the com.aldevex.FILTER_CRITERIA extra
        // with ACTION_SEARCH; the map runs that search on open, titles it My Listings and shows
        // its three results.
        FilterCriteria criteria = com.aldevex.search.SearchCriteriaFactory.forMyListings("502");
        MapActivity map = openMap(new Intent(Intent.ACTION_SEARCH).putExtra("com.aldevex.FILTER_CRITERIA", criteria));
        assertEquals("502", server.lastRequest("/listings/search").param("agent"));
        assertEquals("My Listings", text(map, R.id.title_text));
        assertEquals(3, map.displayedAnnotations.size());
        assertEquals(3, markerCount(map));
    }
}
