/*
 * Drives the app's entry points the way Android delivers them and checks their effects on
 * preferences and started screens. SplashActivity is launched from the launcher intent to test the
 * device id, whether taken from the IMEI or from a generated UUID that is kept for later launches.
 * openDeepLink starts the local server, launches the splash screen with the link, and follows the
 * intent it starts into DeepLinkHandlerActivity. The install-referrer broadcast is sent directly
 * and the test settles before checking the agent branding stored in preferences.
 */
package com.aldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.aldevex.activities.DeepLinkHandlerActivity;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.activities.SplashActivity;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.server.StandInServer;

import java.net.URLEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's entry points as Android drives them: the launcher (device id), a deep link, the
 * install-referrer broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupEntryTest {
    private Application app;
    /**
     * Only deep-link tests start a server, so tearDown stops it only when it was set.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private Intent launchIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private String deviceId() {
        // The device id is read from the APP_PREFS preferences file, where the splash screen
        // stores it.
        return app.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE).getString("deviceId", null);
    }

    @Test
    public void deviceIdIsTheImeiWhenReadable() {
        // With the phone-state permission granted and an IMEI set, the IMEI is the value that must
        // be stored.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");

        Robolectric.buildActivity(SplashActivity.class, launchIntent()).setup();

        assertEquals("356938035643809", deviceId());
    }

    @Test
    public void deviceIdWithoutImeiIsAUuidKeptOnTheNextLaunch() {
        // No permission is granted here, so no IMEI can be read and a UUID is generated instead.
        Robolectric.buildActivity(SplashActivity.class, launchIntent()).setup();
        String first = deviceId();
        // Uppercase hex in the 8-4-4-4-12 UUID layout.
        assertTrue(first, first.matches("[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}"));

        // A second launch must keep the stored id, not make a new one.
        Robolectric.buildActivity(SplashActivity.class, launchIntent()).setup();

        assertEquals(first, deviceId());
    }

    /** Launches with the link as Android would, follows it to DeepLinkHandlerActivity, runs it. */
    private DeepLinkHandlerActivity openDeepLink(String mlsNumber) throws Exception {
        server = AppRunner.startServer();
        // The scheme comes from resources, so the test follows whatever the build defines.
        Uri link = Uri.parse(app.getString(R.string.deep_link_scheme) + "://listing/detail?mls_num=" + mlsNumber);
        Robolectric.buildActivity(SplashActivity.class, launchIntent().setData(link)).setup();
        // The splash screen must hand the link on to DeepLinkHandlerActivity with the URI
        // unchanged.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(DeepLinkHandlerActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(link, view.getData());

        DeepLinkHandlerActivity activity = Robolectric.buildActivity(DeepLinkHandlerActivity.class, view).setup().get();
        // Settling lets the handler's listing lookup against the server finish.
        AppRunner.settle();
        return activity;
    }

    @Test
    public void manifestSendsTheAppsDeepLinksToTheHandler() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.deep_link_scheme) + "://listing/detail?mls_num=CA240100"));
        view.addCategory(Intent.CATEGORY_BROWSABLE);

        // Resolution uses the manifest's intent filters, with BROWSABLE set as a browser link
        // would have it.
        ResolveInfo handler = app.getPackageManager().resolveActivity(view, 0);

        assertNotNull(handler);
        assertEquals(DeepLinkHandlerActivity.class.getName(), handler.activityInfo.name);
    }

    @Test
    public void listingDeepLinkOpensThatListing() throws Exception {
        DeepLinkHandlerActivity activity = openDeepLink("CA240107");

        // The splash's start-up goes on meanwhile and opens the map too.
        Intent details = shadowOf(activity).getNextStartedActivity();
        // Started intents are skipped until the listing screen, because the map may be started
        // first.
        while (details != null && !ListingDetailsActivity.class.getName().equals(details.getComponent().getClassName())) {
            details = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("no listing screen started", details);
        HomeAnnotation listing = details.getParcelableExtra("com.aldevex.ANNOTATION");
        assertEquals("CA240107", listing.getMls());
        // The URL extra must be the listing's own property URL.
        assertEquals(listing.getPropertyUrl(), details.getStringExtra("com.aldevex.URL"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownListingDeepLinkShowsLoadError() throws Exception {
        // An MLS number the server does not know.
        openDeepLink("XX000000");

        assertNotNull("the listing was not looked up", server.lastRequest("/listings/search"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Load Error", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void installReferrerBrandsTheAppToTheAgent() throws Exception {
        // The referrer is URL-encoded as the broadcast carries it, so the receiver has to decode
        // it before splitting the parameters.
        String referrer = URLEncoder.encode("sui=https://dana.realtyhost.example/app&agent[agent_id]=501"
                + "&agent[first_name]=Dana&agent[last_name]=Whitfield", "UTF-8");

        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        // Settling runs the receiver and any service or background task it started.
        AppRunner.settle();

        SharedPreferences prefs = BaseApplication.getAppPreferences();
        assertEquals("https://dana.realtyhost.example/app", prefs.getString("branded_app_link", null));
        // Branding by referrer stores agentMessageId as 1, together with the agent's id and joined
        // name.
        assertEquals("1", prefs.getString("agentMessageId", null));
        assertEquals("501", prefs.getString("agentId", null));
        assertEquals("Dana Whitfield", prefs.getString("agentName", null));
    }
}
