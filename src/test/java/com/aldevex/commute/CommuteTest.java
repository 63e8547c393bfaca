package com.aldevex.commute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.AppRunner;
import com.aldevex.R;
import com.aldevex.activities.MapActivity;
import com.aldevex.commute.constants.CommuteType;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.CommuteTimeEvent;
import com.aldevex.fragments.CommuteTimeFragment;
import com.aldevex.listingdetails.ListingDetailsParser;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.widgets.ListingDetailsWidget;
import com.aldevex.maps.marker.AnnotationMapFragment;
import com.aldevex.search.Coordinate;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.server.StandInServer;
import com.google.gson.JsonObject;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Commute locations, commute times on a listing and the commute area for the map, against the
 * stand-in server answering Walk Score and Inrix through the proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public class CommuteTest {

    private Application app;
    private StandInServer server;
    /**
     * A synchronized list, because events may be added from a thread other than the test's.
     * Iterating it still needs a lock on the list, as appliedTimes() takes.
     */
    private final List<CommuteTimeEvent> events = Collections.synchronizedList(new ArrayList<CommuteTimeEvent>());

    /**
     * The server starts first and the singletons are rebuilt before the bus is reset and this test
     * subscribes. Each test therefore sees only its own events.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = AppRunner.startServer();
        restart();
        AppEventBus.resetBus();
        AppEventBus.register(this);
    }

    @After
    public void tearDown() throws Exception {
        AppEventBus.unregister(this);
        server.stop();
        // The next test starts from a fresh app: no commute times kept in memory.
        restart();
    }

    /**
     * Registered on the bus in setUp, and records every commute event so tests can inspect its
     * state and commute times afterwards.
     */
    public void onEvent(CommuteTimeEvent event) {
        events.add(event);
    }

    // ---- commute locations ------------------------------------------------------------

    @Test
    public void locationsAreAddedEditedAndDeletedAndComeBackAfterARestart() throws Exception {
        // The returned controller owns the hosting activity. The fragment found on it is the
        // full-mode commute screen, where rows can be edited.
        ActivityController<Activity> screen = commuteScreen();
        CommuteTimeFragment fragment = fragment(screen.get());
        View root = fragment.getView();

        root.findViewById(R.id.btn_add_new_location).performClick();
        save(root, "3074 E Cook St, Springfield, IL", "Office");
        // The geocode request must carry the IL administrative-area restriction, not only the
        // typed address.
        assertEquals("administrative_area:IL", server.lastRequest("/maps/api/geocode/json").param("components"));

        List<CommuteTime> times = CommuteManager.getInstance().getCommuteTimes();
        assertEquals(1, times.size());
        assertEquals("Office", times.get(0).getLabel());
        assertEquals(View.VISIBLE, root.findViewById(R.id.commute_time_list_container).getVisibility());
        // The new row is selected (open for editing): 30 minutes plus one step, walking.
        View row = row(root, 0);
        assertEquals("Office", ((TextView) row.findViewById(R.id.label_name)).getText().toString());
        // One step on the plus button turns the default 30 minutes into 35, as the text check
        // below confirms.
        row.findViewById(R.id.btn_duration_plus).performClick();
        row.findViewById(R.id.btn_commute_type_walk).performClick();
        assertEquals("35 min", ((TextView) row.findViewById(R.id.value_duration)).getText().toString());
        // Tapping the row again saves it.
        row.findViewById(R.id.default_info_container).performClick();
        // Runs the save that the row click posted to the main looper before the singletons are
        // dropped.
        idle();

        // Rebuilding the singletons forces the values below to be read from the store, which shows
        // that the edit was saved.
        restart();
        CommuteTime stored = CommuteManager.getInstance().getCommuteTimes().get(0);
        assertEquals("Office", stored.getLabel());
        assertEquals(35, stored.getDurationMinutes());
        assertEquals(CommuteType.WALK, stored.getMode());
        assertEquals(39.79079, stored.getLatitude(), 1e-9);

        // Delete asks first; Yes removes it from the list and from storage.
        screen = commuteScreen();
        root = fragment(screen.get()).getView();
        // The remove button only opens a confirmation dialog. Nothing is deleted until its
        // positive button is pressed.
        row(root, 0).findViewById(R.id.btn_remove).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Are you sure you want to delete this commute?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the deletion run, then reloads from storage, so an empty list proves the row is
        // gone from the store and not just from the screen.
        idle();
        restart();
        assertTrue(CommuteManager.getInstance().getCommuteTimes().isEmpty());
    }

    @Test
    public void aLocationOutsideTheMarketIsRefusedAndAtMostThreeAreKept() throws Exception {
        // The market box spans latitude 39.70 to 39.78 and longitude -89.75 to -89.55. The Cook St
        // point at about 39.79 lies just north of it, so that address is refused.
        brand("<string name=\"mraMarketDefaultRegion\">39.70,-89.75,39.78,-89.55</string>");
        View root = fragment(commuteScreen().get()).getView();
        root.findViewById(R.id.btn_add_new_location).performClick();

        // An empty name is refused before any geocoding, which the null geocode request below
        // confirms.
        save(root, "Cook St", "");
        assertEquals("Please enter a name for this commute", latestMessage());
        assertNull(server.lastRequest("/maps/api/geocode/json"));
        save(root, "Atlantis", "Nowhere");
        assertTrue(latestMessage().startsWith("We weren't able to find that location."));
        save(root, "3074 E Cook St, Springfield, IL", "North side");
        assertTrue(latestMessage().endsWith("is outside the market area. Please check spelling or try being more specific with your location name such as adding a city or region"));
        assertTrue(CommuteManager.getInstance().getCommuteTimes().isEmpty());

        // substring(5) drops the house number, so the names are distinct and not empty ("3774 S
        // 5th St" gives "S 5th St"). Of the four saves, only three locations are kept.
        for (String address : new String[] {"3774 S 5th St", "3673 W Monroe St", "1456 W Iles Ave", "795 Chatham Rd"}) {
            save(root, address + ", Springfield, IL", address.substring(5));
        }
        assertEquals(3, CommuteManager.getInstance().getCommuteTimes().size());
        // Three rows in the adapter means the add row is not offered once the limit is reached.
        RecyclerViewCount count = new RecyclerViewCount(root);
        assertEquals("three rows and no add row", 3, count.rows);
    }

    // ---- commute times on a listing ---------------------------------------------------

    @Test
    public void aListingShowsDriveTransitWalkAndBikeMinutesAndReusesTheInrixToken() throws Exception {
        // Written straight to the store; restart() then lets the manager load it as on a fresh
        // start.
        store(commute(0, "Office", 39.7983, -89.6544, CommuteType.DRIVE));
        restart();

        // Listing CA240114 (3074 E Cook St): the office is 1.7 km away, 2.2 km by road.
        View widget = commuteWidget(39.79079, -89.63572);
        // Order follows minutes(): drive, transit, walk, bike. The drive figure comes from the
        // Inrix route.
        assertEquals(List.of("3 min", "13 min", "28 min", "8 min"), minutes(widget, 0));
        List<StandInServer.Recorded> inrix = inrixRequests();
        assertEquals("GetSecurityToken", inrix.get(0).param("Action"));
        assertEquals("FindRoute", inrix.get(1).param("Action"));
        String token = inrix.get(1).param("Token");
        assertTrue(token.startsWith("standin|"));

        // A second listing, with a second place 14 km off: no new token, and over an hour shows
        // the hour-plus text.
        CommuteManager.getInstance().addCommuteTime(commute(1, "School", 39.6760, -89.7040, CommuteType.DRIVE));
        // Clears the recorded requests, so the checks below count only the second listing's
        // requests.
        server.clearRequests();
        widget = commuteWidget(39.75485, -89.66895);
        // Row 1 is the School commute. A walk of over an hour shows "1 hr +" and not a minute
        // count.
        assertEquals(List.of("16 min", "38 min", "1 hr +", "45 min"), minutes(widget, 1));
        // Every Inrix call for the second listing is a FindRoute carrying the first token, so the
        // token was kept and reused.
        for (StandInServer.Recorded r : inrixRequests()) {
            assertEquals("FindRoute", r.param("Action"));
            assertEquals(token, r.param("Token"));
        }
        // Exactly two requests: route calls only, with no new GetSecurityToken.
        assertEquals(2, inrixRequests().size());
    }

    // ---- commute area on the map ------------------------------------------------------

    @Test
    public void leavingTheCommuteScreenAppliesAnInrixDriveAreaAndAWalkScoreWalkArea() throws Exception {
        store(commute(0, "Office", 39.7983, -89.6544, CommuteType.DRIVE));
        store(commute(1, "Gym", 39.7817, -89.6501, CommuteType.WALK));
        restart();

        // Pausing the commute screen is what applies the commute areas. settle() then waits for
        // the Inrix and Walk Score answers.
        commuteScreen().pause();
        AppRunner.settle();

        List<CommuteTime> applied = appliedTimes();
        assertEquals(2, applied.size());
        // Apply events can arrive in either order, so each time is picked out by its mode.
        CommuteTime drive = applied.get(0).getMode() == CommuteType.DRIVE ? applied.get(0) : applied.get(1);
        CommuteTime walk = applied.get(0).getMode() == CommuteType.WALK ? applied.get(0) : applied.get(1);
        // 30 minutes driving at 48 km/h reach 18.5 km in a straight line; walking 1.9 km.
        assertEquals(2 * 18.46 / 111.32, drive.getBoundingBox().getMaxLatitude() - drive.getBoundingBox().getMinLatitude(), 0.01);
        assertEquals(2 * 1.92 / 111.32, walk.getBoundingBox().getMaxLatitude() - walk.getBoundingBox().getMinLatitude(), 0.01);
        // The drive area came from Inrix with the default 30 minutes, and the walk area came from
        // the Walk Score travel-time polygon.
        assertEquals("30", server.lastRequest("/Traffic/Inrix.ashx").param("Duration"));
        assertEquals("walk", server.lastRequest("/api/v1/traveltime_polygon/json").param("mode"));

        // Switching the drive commute off clears its area.
        events.clear();
        // Disabling alone is not enough. The refresh is what posts the Clear event for that
        // commute.
        CommuteManager.getInstance().getCommuteTimes().get(0).setEnabled(false);
        CommuteManager.getInstance().refreshCommuteTime(CommuteManager.getInstance().getCommuteTimes().get(0));
        assertEquals(CommuteTimeEvent.State.Clear, events.get(0).getState());
        assertEquals("Office", events.get(0).getCommuteTimes()[0].getLabel());
    }

    @Test
    public void applyOnTheMapsCommuteScreenClosesItAndDrawsTheArea() throws Exception {
        CommuteTime office = commute(0, "Office", 39.7983, -89.6544, CommuteType.DRIVE);
        store(office);
        restart();
        // A real map screen this time, so the commute fragment is opened from its own button and
        // not from a bare host.
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup().visible();
        AppRunner.settle();
        map.get().findViewById(R.id.btn_map_commute_time).performClick();
        idle();

        fragment(map.get()).getView().findViewById(R.id.btn_apply_commutes).performClick();
        AppRunner.settle();
        // After Apply, the commute fragment has been removed from the map activity, so the lookup
        // by tag finds nothing.
        assertNull(fragment(map.get()));
        // The drawn areas are only held in private fields. Reflection reads the map fragment's
        // regionPolygons, which are keyed by commute UUID.
        java.lang.reflect.Field mapFragment = MapActivity.class.getDeclaredField("mapFragment");
        java.lang.reflect.Field drawn = AnnotationMapFragment.class.getDeclaredField("regionPolygons");
        mapFragment.setAccessible(true);
        drawn.setAccessible(true);
        assertTrue(((java.util.Map<?, ?>) drawn.get(mapFragment.get(map.get()))).containsKey(office.getUuid()));
        // Closed here because tearDown only handles the server and the singletons, not this
        // activity.
        map.pause().stop().destroy();
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static class RecyclerViewCount {
        /**
         * The adapter's item count at construction time, which includes any add row as well as the
         * commute rows.
         */
        final int rows;

        RecyclerViewCount(View root) {
            rows = ((android.support.v7.widget.RecyclerView) root.findViewById(R.id.commute_time_recycler_view)).getAdapter().getItemCount();
        }
    }

    /** The commute screen as the map opens it (full mode: rows can be opened and edited). */
    private static ActivityController<Activity> commuteScreen() throws Exception {
        // A plain activity hosts the fragment. commitNow() attaches it at once, so its view exists
        // when this returns.
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        host.get().getFragmentManager().beginTransaction()
                .add(android.R.id.content, CommuteTimeFragment.newInstance(), CommuteTimeFragment.TAG).commitNow();
        idle();
        return host;
    }

    private static CommuteTimeFragment fragment(Activity activity) {
        // Returns null when no fragment with the commute tag is attached, which the map test
        // relies on after Apply.
        return (CommuteTimeFragment) activity.getFragmentManager().findFragmentByTag(CommuteTimeFragment.TAG);
    }

    private static View row(View root, int position) {
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) root.findViewById(R.id.commute_time_recycler_view);
        // Without a measure and layout the RecyclerView has not bound any rows, and
        // findViewHolderForAdapterPosition would find nothing. A width of 1080 and up to 4000
        // pixels of height leaves room for every row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Address and name typed, Save: the address goes to the geocoder. */
    private static void save(View root, String address, String name) throws Exception {
        type(root, R.id.commute_location_edit_text, address);
        type(root, R.id.commute_address_name_edit_text, name);
        // The clickable view is the inner "button" inside the save control, not the control
        // itself.
        root.findViewById(R.id.btn_save_location).findViewById(R.id.button).performClick();
        // Waits for the geocoding and any resulting dialog before the caller checks the outcome.
        AppRunner.settle();
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    private static String latestMessage() {
        // Reads the message of the most recent dialog. Tests call it right after an action that
        // shows one.
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    private static CommuteTime commute(int offset, String label, double lat, double lon, CommuteType mode) {
        CommuteTime t = new CommuteTime();
        // A random UUID per call, so every stored commute has its own key, which the map test
        // later looks up.
        t.setUuid(UUID.randomUUID());
        t.setOffset(offset);
        t.setLabel(label);
        t.setAddress(label + " address");
        t.setLatitude(lat);
        t.setLongitude(lon);
        t.setMode(mode);
        return t;
    }

    private static void store(CommuteTime t) {
        // Saves through the store only; the manager sees the commute after restart().
        CommuteTimeStore.getInstance().saveCommuteTime(t);
    }

    /** The commute widget of a listing at lat/lon, built as the details screen builds it. */
    private View commuteWidget(double lat, double lon) throws Exception {
        HomeAnnotation listing = new HomeAnnotation();
        listing.setCoordinate(new Coordinate(lat, lon));
        JsonObject json = new JsonObject();
        json.addProperty("type", WidgetType.CommuteTime.key);
        json.addProperty("title", "Commute");
        ListingDetailsWidget widget = ListingDetailsParser.getInstance().createWidget(json, listing);
        // A fresh activity hosts the widget view so it is attached and runs its commute requests.
        // settle() waits for their answers.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = widget.createView(LayoutInflater.from(activity));
        activity.setContentView(view);
        AppRunner.settle();
        return view;
    }

    /** Drive, transit, walk and bike texts of a widget row. */
    private static List<String> minutes(View widget, int row) {
        // Children 1 to 4 of the row are the four mode texts; child 0 is skipped.
        ViewGroup r = (ViewGroup) ((ViewGroup) widget.findViewById(R.id.row_container)).getChildAt(row);
        List<String> texts = new ArrayList<String>();
        for (int i = 1; i <= 4; i++) {
            texts.add(((TextView) r.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private List<StandInServer.Recorded> inrixRequests() {
        List<StandInServer.Recorded> list = new ArrayList<StandInServer.Recorded>();
        for (StandInServer.Recorded r : server.requests()) {
            // Keeps only the Inrix endpoint's requests, in the order the server recorded them.
            if (r.path.equals("/Traffic/Inrix.ashx")) list.add(r);
        }
        return list;
    }

    private List<CommuteTime> appliedTimes() {
        List<CommuteTime> list = new ArrayList<CommuteTime>();
        // The lock is required for iterating a synchronized list while the bus may still be adding
        // to it.
        synchronized (events) {
            for (CommuteTimeEvent e : events) {
                if (e.getState() == CommuteTimeEvent.State.Apply) list.add(e.getCommuteTimes()[0]);
            }
        }
        return list;
    }

    /** Brand values for this test run, through AppConfig's own loading of a search context. */
    private void brand(String entries) throws Exception {
        // Mode 0 writes the brand file privately into the app's files directory, where the search
        // configuration below loads it by name.
        FileOutputStream out = app.openFileOutput("commutebrand.xml", 0);
        out.write(("<brand>" + entries + "</brand>").getBytes("UTF-8"));
        out.close();
        AppConfig.getInstance().applySearchConfiguration(app, app.getResources(), "commutebrand");
    }

    /** As after a restart of the app: the commute store and manager read everything again. */
    private static void restart() throws Exception {
        // Setting each class's static "instance" to null discards the old objects, so the next use
        // builds new ones that read from storage.
        for (Class<?> c : new Class<?>[] {CommuteManager.class, CommuteTimeStore.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    private static void idle() {
        // Runs every task queued on the main looper before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
