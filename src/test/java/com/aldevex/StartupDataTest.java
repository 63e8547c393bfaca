/*
 * Tests the start-up jobs by running StartupService with AppRunner.runService against the local
 * server and recording the events it posts on AppEventBus. Status events, IndexValueEvent with
 * index below 3, are checked in order by assertStatuses. The offline index update reports progress
 * as index 3 and completion as index 4, and awaitEvent polls for those or for ErrorEvent 5. Brand
 * switches are written to a file and loaded through AppConfig before start-up, and a flag can stop
 * the server once status 0 arrives so that the index update fails.
 */
package com.aldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.aldevex.config.AppConfig;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.ErrorEvent;
import com.aldevex.events.IndexValueEvent;
import com.aldevex.search.PropertyDatabase;
import com.aldevex.search.PropertyDbUpdater;
import com.aldevex.server.StandInServer;
import com.aldevex.user.SessionManager;
import com.aldevex.util.MlsRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Start-up data jobs through StartupService with the stand-in server answering: stored-user login,
 * MLS list and search context, and the offline listing index with its update.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupDataTest {

    private StandInServer server;
    private boolean serverStopped;
    private BaseApplication app;
    private SharedPreferences prefs;
    /**
     * Events are posted from the service's worker thread while the test thread reads them, hence
     * the synchronized list.
     */
    private final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());
    /**
     * When set, onEvent stops the server as soon as status 0 arrives, before the index update
     * runs.
     */
    private boolean stopServerAtStatus0;

    @Before
    public void setUp() {
        server = AppRunner.startServer();
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        prefs = BaseApplication.getAppPreferences();
        AppEventBus.resetBus();
        // The bus is reset first, so only this test's instance receives events.
        AppEventBus.register(this);
    }

    @After
    public void tearDown() {
        AppEventBus.unregister(this);
        stopServer();
    }

    public void onEvent(IndexValueEvent event) {
        events.add(event);
        // Stopping here makes every later request of the run, the index update included, fail.
        if (event.getIndex() == 0 && stopServerAtStatus0) {
            stopServer();
        }
    }

    public void onEvent(ErrorEvent event) {
        events.add(event);
    }

    @Test
    public void storedUserAcceptedByServerStaysLoggedIn() throws Exception {
        prefs.edit().putString("username", "pat.buyer@mail.sample").putString("password", "house123").commit();

        // runService returns only after onHandleIntent ends, so the login request has been made by
        // the next line.
        runStartup();

        assertEquals("house123", server.lastRequest("/login/verify").param("password"));
        assertTrue(SessionManager.isLoggedIn());
        assertEquals("pat.buyer@mail.sample", prefs.getString("username", null));
        // Only statuses 0 and 2, in that order; a refused login must not change this sequence
        // either.
        assertStatuses(0, 2);
    }

    @Test
    public void storedUserRefusedByServerIsLoggedOutAndStartupGoesOn() throws Exception {
        prefs.edit().putString("username", "sam.lapsed@mail.sample").putString("password", "sub789")
                .putBoolean("loggedIn", true).commit();

        runStartup();

        assertNotNull(server.lastRequest("/login/verify"));
        assertFalse(SessionManager.isLoggedIn());
        // A refused login clears the stored password, while start-up still posts the same
        // statuses.
        assertNull(prefs.getString("password", null));
        assertStatuses(0, 2);
    }

    @Test
    public void mlsListAndDynamicSearchContextAreDownloadedAndApplied() throws Exception {
        prefs.edit().putString("searchContext", "search1002").commit();
        // Before start-up the market number is 1001; the stored search context must change it to
        // 1002.
        assertEquals(1001, AppConfig.getInstance().getInt("mraMarketNumber"));

        runStartup();

        assertNotNull(server.lastRequest("/customers/mlses/sampleagency"));
        assertEquals("Capital Area Association of Realtors", MlsRegistry.getInstance().getMlsName(1001));
        assertEquals("Central Illinois MLS", MlsRegistry.getInstance().getMlsName(1002));
        // The downloaded search context is stored as search1002.xml, named after the preference
        // value.
        assertTrue(new File(app.getFilesDir(), "search1002.xml").exists());
        assertEquals(1002, AppConfig.getInstance().getInt("mraMarketNumber"));
        assertStatuses(0, 2);
    }

    @Test
    public void bundledIndexIsUpdatedFromServerAndSaved() throws Exception {
        runStartup();
        // Index work goes on after runService returns, so the test waits for status 4 before
        // checking anything.
        awaitEvent(4);

        // The bundled index (serial 1) was loaded and its serial sent to the server.
        assertEquals("1", server.lastRequest("/geocodes/update").param("current"));
        List<Double> progress = new ArrayList<Double>();
        for (Object e : snapshot()) {
            // Index 3 carries the update's progress as a fraction in its value.
            if (e instanceof IndexValueEvent && ((IndexValueEvent) e).getIndex() == 3) {
                progress.add(((IndexValueEvent) e).getValue());
            }
        }
        assertTrue("progress events: " + progress, progress.size() > 1);
        // More than one progress step must arrive, and the last must be exactly 1.0.
        assertEquals(1.0, progress.get(progress.size() - 1), 0.0);
        assertEquals(server.serial(), BaseApplication.getPropertyDatabase().getSerialNumber());

        // The saved mradb holds the update.
        assertTrue(new File(app.getFilesDir(), "mradb").exists());
        // A new PropertyDatabase reads the saved file, so the check covers what was written and
        // not the copy in memory.
        PropertyDatabase reopened = new PropertyDatabase(app);
        reopened.open();
        assertEquals(7, reopened.getSerialNumber());
        // Element 0 of getCountAndChecksum is the record count.
        assertEquals(20, reopened.getCountAndChecksum()[0]);
    }

    @Test
    public void indexJustUpdatedIsNotDueAgain() throws Exception {
        runStartup();
        awaitEvent(4);

        // The next start soon after must not download the whole index again.
        assertFalse(PropertyDbUpdater.isUpdateDue());
    }

    @Test
    public void indexUpdateFailurePostsErrorEvent5() throws Exception {
        // A device with free storage, so the message is the update error's, not low disk space.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000);
        stopServerAtStatus0 = true;

        runStartup();
        // ErrorEvent 5 is the failed index update's error.
        ErrorEvent error = (ErrorEvent) awaitEvent(5);

        assertEquals("Property Update Error", error.getTitle());
        assertEquals(app.getString(R.string.db_update_error_message), error.getMessage());
    }

    @Test
    public void indexSerialIsAppendedToUpdateUrlWhenBrandAsksForIt() throws Exception {
        // Switched on before start-up, so StartupService reads it on this run.
        brandValue("mraGeocodesUpdateAppendSerial", Boolean.TRUE);

        runStartup();
        awaitEvent(4);

        // Without the serial the server cannot tell the index is current and resends all of it.
        assertEquals("/geocodes/update1", server.lastRequest("/geocodes/update").path);
    }

    @Test
    public void brandedAgentFoundByPhoneIsStoredOnceAndUnknownNumberStoresNothing() throws Exception {
        brandValue("mraEnableChat", Boolean.TRUE);
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // The first number gets no agent from the server.
        phone.setLine1Number("+12175559999");

        runStartup();

        // The check goes to the host the code names, through the proxy setting.
        assertTrue(server.lastRequest("/brandedagentcheck").param("h").endsWith("2175559999"));
        assertNull(prefs.getString("agentId", null));
        assertNull(prefs.getString("agentMessageId", null));
        // Chat brands register through onboarding (status 1), which leads on to the map.
        assertStatuses(1);

        // A second number that the server knows as an agent.
        phone.setLine1Number("+12175550111");
        runStartup();
        assertEquals("501", prefs.getString("agentId", null));
        assertEquals("8501", prefs.getString("agentMessageId", null));

        // Requests are cleared, so a null lookup after the third run proves the check was skipped
        // once the agent was stored.
        server.clearRequests();
        runStartup();
        assertNull(server.lastRequest("/brandedagentcheck"));
    }

    // ---- helpers ---------------------------------------------------------------------------

    private void runStartup() throws Exception {
        // Runs StartupService's onHandleIntent on a worker thread and waits for it; idling
        // afterwards delivers what it posted to the main thread.
        AppRunner.runService(new Intent(app, StartupService.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void stopServer() {
        // The flag makes stopping idempotent, since onEvent may stop the server mid-test and
        // tearDown stops it again.
        if (!serverStopped) {
            serverStopped = true;
            server.stop();
        }
    }

    /** A brand key switched on through AppConfig's own loading path, as a search-context file. */
    private static void brandValue(String key, Object value) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        FileOutputStream out = app.openFileOutput("brandkey.xml", 0);
        // The value is written with string concatenation, so Boolean.TRUE becomes the text true.
        out.write(("<brand><bool name=\"" + key + "\">" + value + "</bool></brand>").getBytes("UTF-8"));
        out.close();
        // The name without .xml selects brandkey.xml, written just above.
        AppConfig.getInstance().applySearchConfiguration(app, app.getResources(), "brandkey");
    }

    private List<Object> snapshot() {
        // Iterating a synchronizedList needs its lock, so a copy is taken under it and callers
        // iterate the copy freely.
        synchronized (events) {
            return new ArrayList<Object>(events);
        }
    }

    private void assertStatuses(int... expected) {
        List<Integer> statuses = new ArrayList<Integer>();
        for (Object e : snapshot()) {
            // Indexes 3 and 4 are index-update events and are left out; only status indexes 0 to 2
            // are kept, in arrival order.
            if (e instanceof IndexValueEvent && ((IndexValueEvent) e).getIndex() < 3) {
                statuses.add(((IndexValueEvent) e).getIndex());
            }
        }
        List<Integer> want = new ArrayList<Integer>();
        for (int s : expected) {
            want.add(s);
        }
        // List equality checks order and count, so a repeated or extra status fails the test.
        assertEquals(want, statuses);
    }

    /** Waits for the index update's status (IndexValueEvent 4) or error (ErrorEvent 5). */
    private Object awaitEvent(int type) throws Exception {
        // 200 polls with 50 ms sleeps wait roughly 10 seconds, idling the main looper each time so
        // posted events are delivered.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object e : snapshot()) {
                // && binds tighter than ||, so this matches an IndexValueEvent with that index or
                // an ErrorEvent with that type.
                if (e instanceof IndexValueEvent && ((IndexValueEvent) e).getIndex() == type
                        || e instanceof ErrorEvent && ((ErrorEvent) e).getType() == type) {
                    return e;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no event " + type + " in " + snapshot());
    }
}
