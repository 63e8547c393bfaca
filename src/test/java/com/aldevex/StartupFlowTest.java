/*
 * Drives the app's launch path under Robolectric and checks where it ends up. Each test resolves
 * the launcher intent, builds SplashActivity through its whole lifecycle, and lets
 * AppRunner.settle run the pending start-up work. It then reads what the splash started or which
 * dialog it showed. Before launching, a test can give the per-test server a message to serve or
 * stop it so start-up fails. Only one splash controller is alive at a time: launch destroys the
 * previous one first, and tearDown destroys the last one before stopping the server. Dialog
 * buttons are pressed through click, which idles the main looper so the work a button posts
 * actually runs.
 */
package com.aldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.aldevex.activities.ChatOnBoardingActivity;
import com.aldevex.activities.SplashActivity;
import com.aldevex.config.AppConfig;
import com.aldevex.maps.MapProvider;
import com.aldevex.server.StandInServer;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start-up as the launcher runs it: SplashActivity → StartupService (against the
 * stand-in server) → the map, onboarding, a server message or the Retry/Exit dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupFlowTest {
    private Application app;
    private StandInServer server;
    /**
     * Controller of the splash that is currently alive, or null when there is none, so
     * tearDownSplash can be called any number of times.
     */
    private ActivityController<SplashActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every test gets its own server; tearDown null-checks it because setUp may have failed
        // before this assignment.
        server = AppRunner.startServer();
    }

    @After
    public void tearDown() {
        // The splash is destroyed before the server stops, so it never outlives the server it
        // talks to.
        tearDownSplash();
        if (server != null) {
            server.stop();
        }
    }

    /** Unregisters the last splash from the shared event bus. */
    private void tearDownSplash() {
        if (controller != null) {
            // Runs the remaining lifecycle in order; nulling the field makes a second call do
            // nothing.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private SplashActivity launch() throws Exception {
        // Uses the intent the launcher would use, so the test fails if the manifest's launcher
        // entry stops pointing at SplashActivity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        // A test may launch twice; the earlier splash must be destroyed first, or two splashes
        // would be live at once.
        tearDownSplash();
        // setup() takes the splash through create, start and resume; settle then lets the start-up
        // work and its callbacks finish.
        controller = Robolectric.buildActivity(SplashActivity.class, intent).setup();
        AppRunner.settle();
        return controller.get();
    }

    private void assertMapStarted(SplashActivity splash) throws Exception {
        // getNextStartedActivity removes the intent from the shadow's queue, so the following null
        // check proves the map was started exactly once.
        Intent map = shadowOf(splash).getNextStartedActivity();
        assertNotNull("map not started", map);
        assertEquals(MapProvider.getMapActivityClass().getName(), map.getComponent().getClassName());
        assertNull("started twice", shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    private static ShadowActivity.IntentForResult onboarding(SplashActivity splash) {
        ShadowActivity.IntentForResult onboarding = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(ChatOnBoardingActivity.class.getName(), onboarding.intent.getComponent().getClassName());
        assertEquals(99, onboarding.requestCode);
        assertEquals(onboarding.intent, shadowOf(splash).getNextStartedActivity());
        return onboarding;
    }

    /**
     * Returns the dialog so the caller can still read its button labels after the click.
     */
    private static AlertDialog click(int which) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        // The click handler only posts work; idling the main looper runs it before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void launchStartsTheMapAndFinishesTheSplash() throws Exception {
        assertMapStarted(launch());
        // Launching also asked the server for messages.
        assertNotNull(server.lastRequest("/messages"));
    }

    @Test
    public void chatWithoutAgentSessionOpensOnboardingThenTheMapOnlyOnOk() throws Exception {
        // Writes a chaton.xml overlay into the app's files, then applies it by the same name so
        // chat is enabled for this launch.
        FileOutputStream out = app.openFileOutput("chaton.xml", 0);
        out.write("<brand><bool name=\"mraEnableChat\">true</bool></brand>".getBytes("UTF-8"));
        out.close();
        AppConfig.getInstance().applySearchConfiguration(app, app.getResources(), "chaton");

        SplashActivity splash = launch();
        ShadowActivity.IntentForResult onboarding = onboarding(splash);
        // While onboarding runs, the splash waits and does not finish.
        assertFalse(splash.isFinishing());

        // A cancelled onboarding starts nothing and just finishes the splash.
        shadowOf(splash).receiveResult(onboarding.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());

        // a second launch, onboarding finished with OK
        splash = launch();
        // The configuration persists, so the second launch shows onboarding again; an OK result
        // then leads to the map.
        onboarding = onboarding(splash);
        shadowOf(splash).receiveResult(onboarding.intent, Activity.RESULT_OK, null);
        assertMapStarted(splash);
    }

    @Test
    public void serverMessageOkOpensItsUrlAndCancelContinuesToTheMap() throws Exception {
        // Arguments are title, message, link, positive label and negative label; the splash must
        // show this message before going anywhere.
        server.setServerMessage("Maintenance", "Down on Sunday", "http://news.example/status", "Details", "Continue");
        SplashActivity splash = launch();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Down on Sunday", shadowOf(dialog).getMessage().toString());
        // Nothing is started while the message dialog is waiting.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The positive button opens the message's link as a VIEW intent.
        click(DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://news.example/status", view.getDataString());

        // A fresh splash shows the same message again, because the server still serves it.
        splash = launch();
        click(DialogInterface.BUTTON_NEGATIVE);
        // Cancel restarts StartupService with userHasSeenServerMessage set; peek leaves the intent
        // queued, and settle then runs it, which reaches the map.
        Intent restart = shadowOf(app).peekNextStartedService();
        assertEquals(StartupService.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("userHasSeenServerMessage", false));
        AppRunner.settle();
        assertMapStarted(splash);
    }

    @Test
    public void startupFailureOffersRetryAndExit() throws Exception {
        // With the server down, start-up fails, nothing is started, and the failure dialog is
        // shown.
        server.stop();
        SplashActivity splash = launch();
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The negative button is Retry: it restarts StartupService without the server-message flag
        // and leaves the splash open.
        AlertDialog dialog = click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        Intent retry = shadowOf(app).getNextStartedService();
        assertEquals(StartupService.class.getName(), retry.getComponent().getClassName());
        assertFalse(retry.hasExtra("userHasSeenServerMessage"));
        assertFalse(splash.isFinishing());

        // The retry runs against the same stopped server, so the failure dialog comes back; its
        // positive button, Exit, finishes the splash without starting anything.
        AppRunner.runService(retry);
        dialog = click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
