/*
 * Robolectric smoke tests for the app's screens on a phone-sized and a tablet-sized configuration.
 * Each test starts the local server, opens activities through open(), which checks the resumed
 * stage and content and then settles background work, and follows the intents that screens start
 * using started(). Every controller that open creates is kept in opened so tearDown can pause,
 * stop and destroy it before the server stops. Further tests drive the filter dialog's rows, the
 * commute fragment's geocoder results, and the tablet list's sort popup.
 */
package com.aldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Address;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.aldevex.activities.*;
import com.aldevex.apis.MraKeyValue;
import com.aldevex.apis.mra.model.MraPhoto;
import com.aldevex.apis.mra.model.PhotoOptions;
import com.aldevex.config.AppConfig;
import com.aldevex.fragments.CommuteTimeFragment;
import com.aldevex.fragments.SearchCriteriaFragment;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.server.StandInServer;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Every activity of the manifest opens under the start's setup (the stand-in server, the brand's
 * configuration): created, resumed, with a content view. Screens that need their caller's extras
 * get the ones their callers put.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ScreensTest {
    private Application app;
    private StandInServer server;
    /**
     * Filled by open() and emptied only by the test instance ending; tearDown walks it to take
     * every opened screen down.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Started fresh for every test, because tearDown stops it and later tests' network calls
        // need a live server behind the proxy settings.
        server = AppRunner.startServer();
    }

    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> controller : opened) {
            // Each screen is paused, stopped and destroyed in order, so its lifecycle ends cleanly
            // before the server goes away.
            controller.pause().stop().destroy();
        }
        // Stopped only after the screens, so teardown work they do while closing can still reach
        // it.
        server.stop();
    }

    private Intent intent(Class<? extends Activity> cls) {
        return new Intent(app, cls);
    }

    /** Opens the screen, checks it is resumed with a content view, settles and returns what it started. */
    @SuppressWarnings("unchecked")
    private Activity open(Intent intent) throws Exception {
        // The short class name labels every assertion, so a failure names the screen that broke.
        String name = intent.getComponent().getShortClassName();
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() creates, starts and resumes the activity, and visible() attaches its window
            // so that views are laid out.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup().visible();
            opened.add(controller);
            Activity activity = controller.get();
            assertEquals(name, Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
            // android.R.id.content is the frame that setContentView fills, so zero children means
            // the screen set no layout.
            assertTrue(name + " has no content", ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0);
            AppRunner.settle();
            return activity;
        } catch (Throwable e) {
            throw new AssertionError(name + ": " + e, e);
        }
    }

    private static Intent started(Activity activity, Class<? extends Activity> expected) {
        // getNextStartedActivity removes the intent from the queue, so each call checks the next
        // screen that was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(activity.getClass().getSimpleName() + " started nothing", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void everyActivityOfTheManifestOpens() throws Exception {
        // The launcher intent opens the entry screen, which must go on to MapActivity; that intent
        // is then opened itself.
        Intent map = started(open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())), MapActivity.class);
        open(map);
        // The deep link must lead to ListingDetailsActivity for that MLS number.
        Intent details = started(open(intent(DeepLinkHandlerActivity.class)
                .setData(Uri.parse("aldevex://listing/detail?mls_num=CA240114"))), ListingDetailsActivity.class);
        Activity listing = open(details);

        // The photos screen reads the same extras as the details screen, so the details intent is
        // reused with only the class changed.
        open(new Intent(details).setClass(app, ListingDetailsPhotosActivity.class));
        ((ViewPager) listing.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        AppRunner.settle();
        listing.findViewById(R.id.view_pager).findViewById(R.id.btn_nearby).performClick();
        open(started(listing, ListingDetailsMapActivity.class));
        // The event is given the same URL twice, plus a label and a false flag, which is what this
        // screen reads from the extra.
        open(intent(ListingDetailsActionActivity.class).putExtra("widgetAction",
                new WidgetActionEvent(new Action("https://app.realtyhost.example/eula", "https://app.realtyhost.example/eula", "EULA", false))));
        open(intent(WebActivity.class).putExtra("com.aldevex.URL", "https://app.realtyhost.example/terms"));
        // the AR screen shows its camera view on a device with a back camera
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // These screens open from a bare intent, with no extras.
        for (Class<? extends Activity> cls : new Class[] {AgentLoginActivity.class, ChatContainerActivity.class,
                ChatOnBoardingActivity.class, HomeSpotterActivity.class, CrmlsMapActivity.class, HsMapActivity.class}) {
            open(intent(cls));
        }
        // The three trial screens each read the email passed in trialEmail.
        for (Class<? extends Activity> cls : new Class[] {StartTrialActivity.class, ExpiredTrialActivity.class, ExpiredSubscriptionActivity.class}) {
            open(intent(cls).putExtra("trialEmail", "pat@agents.sample"));
        }
        ArrayList<MraKeyValue> emails = new ArrayList<>();
        // An empty list is enough for the auto-emails screen to open.
        open(intent(AutoEmailsActivity.class).putParcelableArrayListExtra("com.aldevex.AUTO_EMAILS", emails));
        open(intent(EditListingPhotosActivity.class).putExtra("editPhotoUrlConstant", "103"));
        // Photo options start with an empty photo list and two null fields, and a single photo is
        // passed to edit.
        PhotoOptions options = new PhotoOptions(new ArrayList<MraPhoto>(), null, null);
        open(intent(EditPhotoActivity.class).putExtra("editPhotoOptionsConstant", options)
                .putExtra("editPhotoFileConstant", new MraPhoto("1", "https://app.realtyhost.example/mls-update/photo/1.jpg", null, "Kitchen", "")));

        // the brand key that makes the MLS-switching map the brand's map
        FileOutputStream out = app.openFileOutput("screens.xml", 0);
        out.write("<brand><bool name=\"mraMlsSwitchingEnabled\">true</bool></brand>".getBytes("UTF-8"));
        out.close();
        // The name passed is the file name without .xml, so screens.xml is the file this call
        // loads.
        AppConfig.getInstance().applySearchConfiguration(app, app.getResources(), "screens");
        // The MLS-switching map takes the map's intent, with its extras, under its own class.
        open(new Intent(map).setClass(app, MapMlsSwitchingActivity.class));
    }

    /** Each row of the map's filter screen opens its picker (range, date, options) or toggles. */
    @Test
    public void everyFilterRowOpensItsPicker() throws Exception {
        // The launcher's map is opened, then its search button shows the filter dialog fragment.
        Activity map = open(started(open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())), MapActivity.class));
        map.findViewById(R.id.nav_search).performClick();
        AppRunner.settle();
        // SearchCriteriaFragment is a DialogFragment, so its rows live in the dialog's window, not
        // in the activity's views.
        Dialog filters = ((DialogFragment) map.getFragmentManager().findFragmentByTag(SearchCriteriaFragment.TAG)).getDialog();
        Set<String> pickers = new HashSet<>();
        // Every ListView in the dialog's window is collected, because the rows can be spread over
        // more than one list.
        for (ListView rows : views(filters.getWindow().getDecorView(), ListView.class, new ArrayList<ListView>())) {
            for (int row = 0; row < rows.getCount(); row++) {
                // A fresh row view is taken from the adapter and clicked with the row index as
                // both position and id.
                rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
                AppRunner.settle();
                DialogFragment picker = (DialogFragment) map.getFragmentManager().findFragmentByTag("optionFragmentDialog");
                // A null picker means the row toggled something in place and opened no dialog.
                if (picker != null) {
                    assertTrue(picker.getClass().getSimpleName(), picker.getDialog().isShowing()
                            && ((ViewGroup) picker.getDialog().findViewById(android.R.id.content)).getChildCount() > 0);
                    pickers.add(picker.getClass().getSimpleName());
                    // Dismissing before the next row stops a stale picker from being found under
                    // the same tag.
                    picker.dismiss();
                    AppRunner.settle();
                }
            }
        }
        // Set equality requires every one of the three picker kinds to appear at least once and no
        // other kind to appear.
        assertEquals(new HashSet<>(Arrays.asList("RangeSelectFragment", "DatePickerFragment", "OptionSelectDialogFragment")), pickers);
    }

    /** Several geocoder matches for a commute location are listed by name to choose from. */
    @Test
    public void severalCommuteMatchesAreListedToChooseFrom() throws Exception {
        // A plain Activity hosts the fragment, so only the fragment's own views and logic are
        // tested.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CommuteTimeFragment commute = CommuteTimeFragment.newInstance();
        // commitNow adds the fragment at once, so getView() is ready for use below.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, commute, CommuteTimeFragment.TAG).commitNow();
        List<Address> matches = new ArrayList<>();
        for (String name : new String[] {"Cook St, Springfield", "Cook St, Chatham"}) {
            Address match = new Address(Locale.US);
            match.setFeatureName(name);
            matches.add(match);
        }
        // Two matches are given, so the fragment has to offer a choice.
        commute.onGeocoded(matches);
        RecyclerView choices = (RecyclerView) commute.getView().findViewById(R.id.choose_location_recycler_view);
        // A RecyclerView binds its view holders only during layout; without measure and layout,
        // findViewHolderForAdapterPosition returns null.
        choices.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        choices.layout(0, 0, 720, 1280);
        // Position 1 is the second match, which checks that rows follow the order of the list and
        // show each feature name.
        assertEquals("Cook St, Chatham", ((TextView) choices.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.text_1)).getText().toString());
    }

    /**
     * Depth-first walk that appends every view of the given type, starting with the root itself,
     * to found, and returns that same list.
     */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        // The instanceof check in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    /**
     * Tablet-sized qualifiers for the tablet chat container.
     */
    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp")
    public void theTabletChatOpens() throws Exception {
        open(intent(ChatContainerTabletActivity.class));
    }

    /** A tablet's results grid has no sort row: its bar's sort button shows the sort and picks another. */
    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp")
    public void theTabletListSortsByItsButton() throws Exception {
        // Same entry path as the filter test, but on the tablet configuration.
        Activity map = open(started(open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())), MapActivity.class));
        map.findViewById(R.id.btn_footer_list).performClick();
        AppRunner.settle();
        TextView sort = (TextView) map.findViewById(R.id.btn_property_sort);
        String before = sort.getText().toString();
        assertTrue(before, sort.isShown() && before.length() > 0);
        sort.performClick();
        // The sort button shows a PopupMenu; the latest one created is the one that button opened.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The click listener is called directly with item 1, the second entry, which differs from
        // the sort already shown.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        AppRunner.settle();
        // The button's label must change to the newly picked sort.
        assertNotEquals(before, sort.getText().toString());
    }
}
