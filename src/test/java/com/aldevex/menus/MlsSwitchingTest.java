/*
 * Drives the MLS-switching map screen under Robolectric against a local StandInServer. setUp
 * writes a brand file that turns on switching and office branding, and applies it. It then runs
 * the launcher's splash until the splash starts the map activity, and builds that map. Each test
 * acts on the live map through the title bar picker, the contact menu or an annotation event on
 * the app's bus. It then checks the current MLS held by the MlsSwitcher singleton and the title
 * text. The bus and MlsSwitcher are process-wide, so setUp resets the bus and tearDown sets the
 * current MLS back to 0.
 */
package com.aldevex.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.AppRunner;
import com.aldevex.activities.MapMlsSwitchingActivity;
import com.aldevex.activities.SplashActivity;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AppEventBus;
import com.aldevex.server.StandInServer;
import com.aldevex.util.MlsSwitcher;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.aldevex.events.AnnotationEvent;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.fragments.MlsChangeInfoFragment;
import com.aldevex.search.HomeAnnotation;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/**
 * MLS switching: the brand's map screen keeps one MLS current, the picker and listings from
 * another MLS switch it, and the title bar shows the current MLS's office.
 */
@RunWith(RobolectricTestRunner.class)
public class MlsSwitchingTest {
    private StandInServer server;
    /**
     * Both controllers are kept so that tearDown can take each activity through pause, stop and
     * destroy.
     */
    private ActivityController<SplashActivity> splash;
    private ActivityController<?> controller;
    private MapMlsSwitchingActivity map;

    @Before
    public void setUp() throws Exception {
        server = AppRunner.startServer();
        // Reset before any activity is built, so each test starts with a fresh bus.
        AppEventBus.resetBus();
        Application app = RuntimeEnvironment.getApplication();
        // Mode 0 is private mode. The file's base name must match the name passed to
        // applySearchConfiguration below.
        FileOutputStream out = app.openFileOutput("mlsswitch.xml", 0);
        // Maps the brand's map activity to MapMlsSwitchingActivity and turns on switching and
        // office branding. It also builds the contact menu, binding FindAnAgent, CallOffice and
        // EmailOffice to the button ids that the contact test clicks.
        out.write(("<brand><string name=\"mraMapActivity\">activities.MapMlsSwitchingActivity</string>"
                + "<bool name=\"mraMlsSwitchingEnabled\">true</bool>"
                + "<bool name=\"mraOfficeBrandingEnabled\">true</bool>"
                + "<bundle name=\"mraContactMenu\"><layout name=\"menuLayout\">contact_menu</layout><bundle-array name=\"buttonList\">"
                + "<bundle><string name=\"buttonFunction\">FindAnAgent</string><id name=\"buttonId\">btn_find_agent</id></bundle>"
                + "<bundle><string name=\"buttonFunction\">CallOffice</string><id name=\"buttonId\">btn_call_agency</id></bundle>"
                + "<bundle><string name=\"buttonFunction\">EmailOffice</string><id name=\"buttonId\">btn_email_agency</id></bundle>"
                + "</bundle-array></bundle></brand>").getBytes("UTF-8"));
        out.close();
        // Applied before the splash is built, so start-up routes to the MLS-switching map.
        AppConfig.getInstance().applySearchConfiguration(app, app.getResources(), "mlsswitch");

        // the launcher's start-up loads the MLS list and the offices, then opens the brand's map
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        // settle runs pending work so the splash's loads finish and it starts its next activity
        // before that intent is read.
        AppRunner.settle();
        Intent mapIntent = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MapMlsSwitchingActivity.class.getName(), mapIntent.getComponent().getClassName());
        controller = Robolectric.buildActivity(MapMlsSwitchingActivity.class, mapIntent).setup();
        map = (MapMlsSwitchingActivity) controller.get();
        // Settled again so the map's own requests have landed before any test reads its views.
        AppRunner.settle();
    }

    @After
    public void tearDown() {
        try {
            // The finally block still resets the MLS and stops the server if a destroy throws.
            controller.pause().stop().destroy();
            splash.pause().stop().destroy();
        } finally {
            // MlsSwitcher is a singleton; without this, the next test would begin on whatever MLS
            // this one switched to.
            MlsSwitcher.getInstance().setCurrentMls(0);
            server.stop();
        }
    }

    @Test
    public void searchResultsPickTheMlsAndTheTitleShowsItsOffice() throws Exception {
        assertNotNull(server.lastRequest("/offices"));
        // The map lands on MLS 1001 with no user choice. The title then holds that MLS office's
        // phone number, and the change banner is shown.
        assertEquals(1001, MlsSwitcher.getInstance().loadCurrentMls());
        assertEquals("2175550100", ((TextView) map.findViewById(R.id.nav_title_text)).getText().toString());
        View banner = map.findViewById(R.id.mls_changed_notification);
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void contactMenuCallsAndEmailsTheCurrentMlsOffice() throws Exception {
        // Opens the contact menu laid out from the brand's mraContactMenu bundle.
        map.findViewById(R.id.btn_nav_menu_more).performClick();
        AppRunner.settle();
        map.findViewById(R.id.btn_call_agency).performClick(); // the menu's CallOffice
        // The call button starts a dial intent with the number in +1 form. The following null
        // check shows that the click started only that one activity.
        Intent dial = shadowOf(map).getNextStartedActivity();
        assertEquals("tel:+12175550100", dial.getScheme() + ":" + dial.getData().getSchemeSpecificPart());
        assertNull(shadowOf(map).getNextStartedActivity());

        map.findViewById(R.id.btn_email_agency).performClick(); // EmailOffice
        // The email button starts a chooser. Its wrapped EXTRA_INTENT carries the office address
        // as the data's scheme-specific part.
        Intent mail = shadowOf(map).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("dana@agents.sample", mail.getData().getSchemeSpecificPart());
    }

    private String title() {
        return ((TextView) map.findViewById(R.id.nav_title_text)).getText().toString();
    }

    @Test
    public void pickerAndListingsOfAnotherMlsSwitchIt() throws Exception {
        // the title bar's MLS picker lists the MLSs with results and posts the one picked
        map.findViewById(R.id.nav_mls_picker).performClick();
        // The popup shown by the click. Its item ids are MLS ids, so 1002 is found only when that
        // MLS has listings.
        PopupMenu picker = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem other = picker.getMenu().findItem(1002);
        assertNotNull("no listings of MLS 1002", other);
        // Calls the item listener directly, as a tap on the item would.
        shadowOf(picker).getOnMenuItemClickListener().onMenuItemClick(other);
        AppRunner.settle();
        assertEquals(1002, MlsSwitcher.getInstance().loadCurrentMls());
        assertEquals("2175550300", title());
        // text2 holds the current MLS's name beside the office number in the title bar.
        assertEquals("Central Illinois MLS", ((TextView) map.findViewById(android.R.id.text2)).getText().toString());

        // the banner's info button explains the switch
        map.findViewById(R.id.mls_info).performClick();
        AppRunner.settle();
        // The info button adds MlsChangeInfoFragment under its TAG.
        assertNotNull(FragmentUtil.findFragment(map.getFragmentManager(), MlsChangeInfoFragment.TAG));

        // a listing of the other MLS switches back
        List<HomeAnnotation> shown = ReflectionHelpers.getField(map, "annotations");
        HomeAnnotation fromCaar = null;
        for (HomeAnnotation a : shown) {
            // Keeps the last shown listing from MLS 1001.
            if (a.getMlsId() == 1001) fromCaar = a;
        }
        // Posts a Selected event, as a tap on that listing would, which switches the map back to
        // the listing's MLS.
        AppEventBus.postEvent(new AnnotationEvent(AnnotationEvent.Type.Selected, fromCaar));
        AppRunner.settle();
        assertEquals(1001, MlsSwitcher.getInstance().loadCurrentMls());
        assertEquals("2175550100", title());
    }
}
