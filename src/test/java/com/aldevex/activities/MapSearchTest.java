/*
 * Drives the map screen through Robolectric against a local server that AppRunner starts for each
 * test, checking both the query parameters the app sends and the listings the map then shows.
 * openMap must run first in every test: it applies a brand configuration, launches the splash
 * screen and builds MapActivity from the intent the splash started. openFilters, clickRow, type
 * and pick then operate the filter dialog and its pickers, search presses its search button, and
 * listed reads back the MLS numbers the map holds. Every step that posts work is followed by
 * idling the main looper or AppRunner.settle, so assertions see the finished state.
 */
package com.aldevex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.aldevex.AppRunner;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.apis.MraSearchItem;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AppEventBus;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.fragments.MraMapFragment;
import com.aldevex.fragments.SavedSearchesFragment;
import com.aldevex.fragments.SearchCriteriaFragment;
import com.aldevex.models.SavedSearch;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.server.StandInServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The map screen's filter screen, location box, address geocoding and saved searches, with the
 * stand-in server answering.
 */
@RunWith(RobolectricTestRunner.class)
public class MapSearchTest {
    /**
     * Started fresh in setUp and stopped in tearDown; its recorded requests are what the tests
     * assert on.
     */
    private StandInServer server;
    /**
     * Stays null unless openMap ran, which is why tearDown checks it before tearing the activity
     * down.
     */
    private ActivityController<MapActivity> controller;
    private MapActivity map;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, so requests recorded by one test never show up in the
        // next.
        server = AppRunner.startServer();
        AppEventBus.resetBus(); // an earlier test's sticky location would place the device elsewhere
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Runs the activity through the rest of its lifecycle so it does not outlive the test
            // that built it.
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
    }

    /** Switches a brand key on as a downloaded search context does. */
    private static void brand(String xml) throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Mode 0 is Context.MODE_PRIVATE, so each call replaces the previous file rather than
        // appending to it.
        java.io.FileOutputStream out = app.openFileOutput("filters.xml", 0);
        out.write(("<brand>" + xml + "</brand>").getBytes("UTF-8"));
        out.close();
        // The configuration is named by the file's base name without the .xml extension, and the
        // new key only takes effect once this call applies it.
        AppConfig.getInstance().applySearchConfiguration(app, app.getResources(), "filters");
    }

    /** Launches the app and opens the map screen it starts; the map area is searched on the web. */
    private void openMap() throws Exception {
        // Every map test starts with this brand flag switched on.
        brand("<bool name=\"mraEnableZoomLevelEnhancements\">true</bool>");
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // The launcher intent is handed to SplashActivity so it starts as if opened from the
        // launcher.
        android.content.Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        AppRunner.settle();
        // The map is built from the intent the splash screen itself started, so any extras it set
        // carry over; the splash is destroyed first so two activities are not left running.
        android.content.Intent next = shadowOf(splash.get()).getNextStartedActivity();
        splash.pause().stop().destroy();
        // visible() attaches the window, so views can be found and clicked.
        controller = Robolectric.buildActivity(MapActivity.class, next).setup().visible();
        AppRunner.settle();
        map = controller.get();
    }

    /** The title bar's search button: the filter screen's dialog. */
    private Dialog openFilters() throws Exception {
        map.findViewById(R.id.nav_search).performClick();
        AppRunner.settle();
        // The filter screen is a dialog fragment found by its tag once the click has settled; the
        // assertion fails early if the button did not show it.
        SearchCriteriaFragment filters = FragmentUtil.findFragment(map.getFragmentManager(), SearchCriteriaFragment.TAG);
        assertTrue(filters.getDialog().isShowing());
        return filters.getDialog();
    }

    private static void search(Dialog filters) throws Exception {
        // The search button is a compound view whose clickable part is its inner R.id.button.
        filters.findViewById(R.id.btn_search).findViewById(R.id.button).performClick();
        AppRunner.settle();
    }

    /** The MLS numbers the map screen shows, sorted. */
    private List<String> listed() {
        List<String> out = new ArrayList<String>();
        // displayedAnnotations holds what the map currently shows; sorting below makes comparisons
        // independent of display order.
        for (HomeAnnotation a : map.displayedAnnotations) {
            out.add(a.getMls());
        }
        Collections.sort(out);
        return out;
    }

    /**
     * Depth-first, pre-order search: it returns v itself when it matches, otherwise the first
     * matching descendant, or null. Views that are not groups skip the loop because of the
     * instanceof check in its condition.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The filter screen's row with this label. */
    private static View row(Dialog filters, String label) {
        ArrayList<View> texts = new ArrayList<View>();
        // Several views may contain the label text; only one that sits inside a ListView row is
        // accepted.
        filters.getWindow().getDecorView().findViewsWithText(texts, label, View.FIND_VIEWS_WITH_TEXT);
        for (View row : texts) {
            // Climbs from the label to the ancestor that is a direct child of a ListView, which is
            // the row the adapter produced; labels outside any list climb to the root and are
            // skipped.
            while (row.getParent() instanceof View && !(row.getParent() instanceof ListView)) {
                row = (View) row.getParent();
            }
            if (row.getParent() instanceof ListView) {
                return row;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static void clickRow(Dialog filters, String label) {
        View row = row(filters, label);
        ListView list = (ListView) row.getParent();
        // performItemClick takes an adapter position, not a view; idling afterwards lets the click
        // handler open its picker dialog before the caller reads it.
        shadowOf(list).performItemClick(list.getPositionForView(row));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the location box and waits for the server's suggestions. */
    private static ListView type(Dialog filters, String text) throws Exception {
        // The location field is a wrapper view; find digs out the EditText inside it.
        EditText box = find(filters.findViewById(R.id.location_search_progress_edit_field), EditText.class);
        box.requestFocus();
        box.setText(text);
        // Advances the main looper's clock by 300 ms so delayed work posted by the text change
        // comes due, then settle waits for the suggestion request to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        AppRunner.settle();
        return (ListView) filters.findViewById(R.id.search_suggestion_container);
    }

    private static void pick(ListView suggestions, String html) throws Exception {
        for (int i = 0; i < suggestions.getAdapter().getCount(); i++) {
            // Suggestion texts are compared exactly, including their <b> markup, so callers pass
            // the HTML as the server formats it.
            if (((MraSearchItem) suggestions.getAdapter().getItem(i)).getText().equals(html)) {
                shadowOf(suggestions).performItemClick(i);
                AppRunner.settle();
                return;
            }
        }
        throw new AssertionError("no suggestion " + html);
    }

    @Test
    public void filterScreenRowsAreAppliedAndTheMapShowsTheResults() throws Exception {
        openMap();
        Dialog filters = openFilters();
        // range picker
        clickRow(filters, "Price");
        // The latest dialog is the range picker that clickRow just opened.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) picker.findViewById(R.id.first_range_value_spinner)).setSelection(3);
        ((Spinner) picker.findViewById(R.id.second_range_value_spinner)).setSelection(6);
        // Spinner positions 3 and 6 become the $100,000 minimum and $175,000 maximum checked below
        // once the positive button applies them.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("$100,000 - $175,000", ((TextView) row(filters, "Price").findViewById(R.id.search_criteria_selected_option_text)).getText().toString());
        // option picker: Pending besides Active
        clickRow(filters, "Status");
        picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = (ListView) picker.findViewById(R.id.option_list);
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            // Clicks every option containing Pending; Active stays selected, and both reach the
            // status parameter.
            if (String.valueOf(options.getAdapter().getItem(i)).contains("Pending")) shadowOf(options).performItemClick(i);
        }
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // slider: at least 3 beds
        SeekBar beds = (SeekBar) row(filters, "Beds").findViewById(R.id.search_criteria_slider);
        beds.setProgress(3);
        // setProgress alone does not report a finished drag, so the stop-tracking callback is
        // called directly, as lifting a finger would.
        shadowOf(beds).getOnSeekBarChangeListener().onStopTrackingTouch(beds);
        // date picker
        clickRow(filters, "Listed Since");
        picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 0 reaches the request as month 01.
        find(picker.getWindow().getDecorView(), DatePicker.class).updateDate(2024, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        search(filters);
        assertFalse(filters.isShowing());
        // lastRequest gives the most recent call to that path, which is the one this search sent.
        StandInServer.Recorded request = server.lastRequest("/listings/search");
        assertEquals("100000", request.param("min_lp"));
        assertEquals("175000", request.param("max_lp"));
        // status is multi-valued, so the whole list is read from params rather than through a
        // single param.
        assertEquals(Arrays.asList("Active", "Pending"), request.params.get("status"));
        assertEquals("3", request.param("min_br"));
        assertEquals("2024-01-01", request.param("ld"));
        assertEquals(Arrays.asList("CA240128", "CA240177", "CI240198"), listed());
    }

    @Test
    public void termsLinkOfTheFilterScreenOpensItsWebPage() throws Exception {
        openMap();
        Dialog filters = openFilters();
        TextView terms = (TextView) filters.findViewById(R.id.terms_conditions_text_and_link);
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
        // Invokes the first link span directly, as a tap on the linked words would.
        links[0].onClick(terms);
        android.content.Intent web = shadowOf(map).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The URL extra must equal the brand configuration's EULA string.
        assertEquals(AppConfig.getInstance().getString("EULA"), web.getStringExtra("com.aldevex.URL"));
    }

    @Test
    public void boundedSuggestionDrawsItsBoundaryAndSearchesInsideIt() throws Exception {
        openMap();
        Dialog filters = openFilters();
        pick(type(filters, "Lel"), "Within <b>Leland Grove</b>");
        // Picking a Within suggestion makes the app fetch that place's boundary before any search
        // runs.
        assertNotNull(server.lastRequest("/search/boundary"));

        search(filters);
        MraMapFragment mapFragment = FragmentUtil.findFragment(map.getFragmentManager(), MraMapFragment.TAG);
        // After the search the map draws exactly one polygon and the sample point lies inside it;
        // only the listing within it is shown.
        assertEquals(1, mapFragment.getPolygons().size());
        assertTrue(mapFragment.getPolygons().get(0).containsPoint(39.81277, -89.62322));
        assertEquals(Arrays.asList("CI240219"), listed());
    }

    @Test
    public void newPlaceAndResetMapSearchWithoutTheOldBoundary() throws Exception {
        openMap();
        Dialog filters = openFilters();
        pick(type(filters, "6271"), "Within <b>62711</b>");
        search(filters);
        // With the picked boundary 9 listings match; Reset map then returns to the whole visible
        // area, which holds 13.
        assertEquals(9, listed().size());
        map.findViewById(R.id.right_text).performClick(); // Reset map
        AppRunner.settle();
        assertEquals(13, listed().size());

        filters = openFilters();
        pick(type(filters, "6271"), "Within <b>62711</b>");
        search(filters);
        filters = openFilters();
        // A suggestion without Within is a plain place: the box shows its text with the markup
        // removed, and the next search is not held to the boundary picked before.
        pick(type(filters, "Chat"), "<b>Chatham</b>, IL");
        assertEquals("Chatham, IL", find(filters.findViewById(R.id.location_search_progress_edit_field), EditText.class).getText().toString());
        search(filters);
        assertEquals(Arrays.asList("CA240170"), listed());
    }

    @Test
    public void listingSuggestionSearchesThatListing() throws Exception {
        openMap();
        Dialog filters = openFilters();
        pick(type(filters, "CA24011"), "MLS# <b>CA240114</b> 3074 E Cook St");
        // An MLS suggestion closes the filter screen and searches at once, without the search
        // button.
        assertFalse(filters.isShowing());
        assertEquals("CA240114", server.lastRequest("/listings/search").param("mls"));
        assertEquals(Arrays.asList("CA240114"), listed());
    }

    @Test
    public void currentLocationSuggestionSearchesAroundTheDevice() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Permissions and a simulated fix are set before openMap, so the map screen finds the
        // location when it starts.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(39.7817);
        here.setLongitude(-89.6501);
        here.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .simulateLocation(here);
        openMap();
        Dialog filters = openFilters();
        // An empty box still offers the Current Location suggestion.
        pick(type(filters, ""), "Current Location");
        search(filters);
        StandInServer.Recorded request = server.lastRequest("/listings/search");
        // The search area reaches 0.015 below the device latitude and 0.015 above its longitude:
        // 39.7817 - 0.015 = 39.7667 for ltmn, and -89.6501 + 0.015 = -89.6351 for lnmx.
        assertEquals(39.7817 - 0.015, Double.parseDouble(request.param("ltmn")), 1e-6);
        assertEquals(-89.6501 + 0.015, Double.parseDouble(request.param("lnmx")), 1e-6);
    }

    @Test
    public void typedAddressIsGeocodedThenTheMapCentresThereAndSearches() throws Exception {
        openMap();
        Dialog filters = openFilters();
        // Only the typing and the wait matter here; the search key below is what sends the geocode
        // request.
        type(filters, "3074 E Cook St").getAdapter();
        EditText box = find(filters.findViewById(R.id.location_search_progress_edit_field), EditText.class);
        // The keyboard's search action geocodes the typed text, and the request limits results to
        // the IL administrative area.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRunner.settle();
        StandInServer.Recorded geocode = server.lastRequest("/maps/api/geocode/json");
        assertEquals("3074 E Cook St", geocode.param("address"));
        assertEquals("administrative_area:IL", geocode.param("components"));

        search(filters);
        StandInServer.Recorded request = server.lastRequest("/listings/search");
        // The minimum latitude is the geocoded latitude less 0.015, as for the device location:
        // 39.79079 - 0.015 = 39.77579.
        assertEquals(39.79079 - 0.015, Double.parseDouble(request.param("ltmn")), 1e-6);
        assertEquals(Arrays.asList("CA240114", "CA240135", "CI240226"), listed());
    }

    @Test
    public void savedSearchOfTheSignedInUserRunsOnTheMap() throws Exception {
        // Stored credentials and loggedIn make the app treat the user as signed in when the map
        // opens.
        BaseApplication.getAppPreferences().edit().putString("username", "pat.buyer@mail.sample")
                .putString("password", "house123").putBoolean("loggedIn", true).commit();
        openMap();
        // as the account menu's "Saved searches" shows it
        FragmentUtil.showFragment(map.getFragmentManager(), SavedSearchesFragment.newInstance());
        AppRunner.settle();
        SavedSearchesFragment saved = FragmentUtil.findFragment(map.getFragmentManager(), SavedSearchesFragment.TAG);
        // The list is read from the fragment's dialog; it holds the single saved search the server
        // returns.
        ListView list = (ListView) saved.getDialog().findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("3+ beds under 300k", ((SavedSearch) list.getAdapter().getItem(0)).getValue());

        // Tapping the saved search runs it on the map: the request carries its id and the map
        // shows its 13 listings.
        shadowOf(list).performItemClick(0);
        AppRunner.settle();
        StandInServer.Recorded request = server.lastRequest("/listings/search");
        assertEquals("9001", request.param("savedsearchid"));
        assertEquals(Arrays.asList("CA240114", "CA240121", "CA240128", "CA240135", "CA240142", "CA240149", "CA240156",
                "CA240177", "CA240191", "CI240198", "CI240212", "CI240219", "CI240233"), listed());
    }

    @Test
    public void searchKeyInAnEmptyLocationBoxSearchesNothing() throws Exception {
        openMap();
        Dialog filters = openFilters();
        // Cleared after the map and the filters have loaded, so only requests caused by the search
        // key below count.
        server.clearRequests();
        EditText box = find(filters.findViewById(R.id.location_search_progress_edit_field), EditText.class);
        box.requestFocus();
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRunner.settle();
        // An empty box neither closes the filter screen nor sends any request.
        assertTrue(filters.isShowing());
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void maximumBelowTheMinimumPullsTheMinimumUnderIt() throws Exception {
        openMap();
        Dialog filters = openFilters();
        clickRow(filters, "Price");
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner min = (Spinner) picker.findViewById(R.id.first_range_value_spinner);
        min.setSelection(6);
        // Idling after each selection lets the spinner listeners run, and they are what keep the
        // range in order.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) picker.findViewById(R.id.second_range_value_spinner)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Moving the maximum to position 3 ($100,000) under a minimum at 6 ($175,000) moves the
        // minimum to position 2 ($75,000), one step below the new maximum.
        assertEquals(2, min.getSelectedItemPosition());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("$75,000 - $100,000", ((TextView) row(filters, "Price").findViewById(R.id.search_criteria_selected_option_text)).getText().toString());
    }

    @Test
    public void filterThatNoListingMatchesEmptiesTheMapAndList() throws Exception {
        openMap();
        assertFalse(listed().isEmpty());
        Dialog filters = openFilters();
        clickRow(filters, "Featured Listings Only");
        // Clicking this row flips its toggle rather than opening a picker.
        assertTrue(((android.widget.Checkable) row(filters, "Featured Listings Only").findViewById(R.id.search_criteria_toggle_button)).isChecked());
        clickRow(filters, "Price");
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) picker.findViewById(R.id.first_range_value_spinner)).setSelection(30);
        // Position 30 of the minimum spinner is sent as min_lp 1250000; together with
        // featured-only (f=1) no listing matches, and the map is emptied.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        search(filters);
        assertEquals("1", server.lastRequest("/listings/search").param("f"));
        assertEquals("1250000", server.lastRequest("/listings/search").param("min_lp"));
        assertTrue(listed().isEmpty());
    }
}
