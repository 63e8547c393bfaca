/*
 * Shared helpers for the account tests. configure writes a brand XML overlay into the app's files,
 * applies it under the same name, and then resets the cached MLS clients so their next use reads
 * the new settings. agentLogin performs the login on its own thread while pumping the main looper,
 * surfaces any exception to the caller, and resets the clients afterwards because the login
 * replaces the configuration. host builds a themed plain Activity with the fragment container, and
 * show places a fragment in it and settles.
 */
package com.aldevex.accounts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.util.Pair;
import android.widget.FrameLayout;

import com.aldevex.AppRunner;
import com.aldevex.R;
import com.aldevex.apis.MraApiGateway;
import com.aldevex.apis.matrix.MatrixService;
import com.aldevex.apis.mra.MraApiClient;
import com.aldevex.auth.AgentSessionManager;
import com.aldevex.config.AppConfig;
import com.aldevex.fragments.BaseDialogFragment;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.server.StandInServer;

import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helpers of the account tests. */
public final class Accounts {
    /**
     * Not instantiable; every member is static.
     */
    private Accounts() {
    }

    static StandInServer startServer() {
        return AppRunner.startServer();
    }

    /** Lays brand keys over the configuration as a search context does, and lets the MLS clients read them anew. */
    public static void configure(String name, String keys) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The file name must match the name passed to applySearchConfiguration two lines below;
        // mode 0 is private mode, so an existing file is overwritten.
        FileOutputStream out = app.openFileOutput(name + ".xml", 0);
        out.write(("<brand>" + keys + "</brand>").getBytes("UTF-8"));
        out.close();
        AppConfig.getInstance().applySearchConfiguration(app, app.getResources(), name);
        // Runs after the configuration is applied; resetting earlier would let the clients be
        // rebuilt from the old settings.
        resetMlsClients();
    }

    public static void resetMlsClients() {
        // All three are cached; resetting every one ensures none of them keeps settings from an
        // earlier configuration.
        MraApiGateway.resetInstance();
        MatrixService.resetInstance();
        MraApiClient.reset();
    }

    /** Matrix as the MLS backend, at the /matrix root of the app's server. */
    static void useMatrix() throws Exception {
        // Every Matrix path is built from the app's own base URL, so its requests reach the same
        // test server under /matrix.
        String base = RuntimeEnvironment.getApplication().getString(R.string.base_mra_url);
        configure("matrixon", "<string name=\"mraMatrixApiRoot\">" + base + "/matrix</string>"
                + "<string name=\"mraMatrixApiPathSamlResponse\">" + base + "/matrix/saml</string>"
                + "<string name=\"mraMatrixApiAppId\">standin-app</string><string name=\"mraMatrixApiSalt\">s4lt-standin</string>");
    }

    /**
     * The agent logs in as AgentLoginActivity does, off the main thread, where the login also
     * downloads and applies her search context (dana's: the agents' app, MRA's mlsapi as the MLS
     * backend); the MLS clients then read the configuration anew.
     */
    static void agentLogin(final String username, final String password) throws Exception {
        // A one-element array lets the anonymous Runnable hand an exception back, since captured
        // locals must be final.
        final Exception[] failure = new Exception[1];
        Thread login = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AgentSessionManager.getInstance().login(username, password);
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
        });
        login.start();
        // Alternates idling the main looper with short joins, so any work the login posts to the
        // main thread runs while the helper waits.
        while (login.isAlive()) {
            idle();
            login.join(50);
        }
        // Rethrows only after the thread has ended, so the test sees the login's own failure.
        if (failure[0] != null) {
            throw failure[0];
        }
        // Reached only when the login succeeded, because that login has just applied a new
        // configuration.
        resetMlsClients();
    }

    /** A screen to show the account fragments on, as the map shows them. */
    static Activity host() {
        return host(Robolectric.buildActivity(Activity.class));
    }

    /** The same screen, built by the given controller, so a test can stop and start it. */
    static Activity host(ActivityController<Activity> controller) {
        // The theme must be set before setup() creates the activity's views, so they inflate with
        // the app's theme.
        controller.get().setTheme(R.style.AppTheme);
        Activity host = controller.setup().get();
        // The content is replaced with a bare container that has phone_fragment_container as its
        // id, so shown fragments have a place to go.
        FrameLayout container = new FrameLayout(host);
        container.setId(R.id.phone_fragment_container);
        host.setContentView(container);
        return host;
    }

    /** Shows the fragment in the screen's container, as the app shows its panels. */
    @SuppressWarnings("unchecked")
    static <T extends BaseDialogFragment> T show(Activity host, T fragment) throws Exception {
        // Passes an empty Pair array, which adds no extra pairs to the transaction.
        FragmentUtil.showFragment(host.getFragmentManager(), fragment, new Pair[0]);
        // Settling lets the transaction commit and the fragment's first loads finish before the
        // caller looks at it.
        AppRunner.settle();
        return fragment;
    }

    static void idle() {
        // Runs only what is queued on the main looper; unlike AppRunner.settle, it does not wait
        // on other work.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
