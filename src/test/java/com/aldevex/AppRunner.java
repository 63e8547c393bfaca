/*
 * Test-side driver that runs the app's asynchronous work inside a Robolectric test. startServer
 * brings up StandInServer and routes the JVM's HTTP and HTTPS proxy properties to it. settle
 * alternates idling the main looper, running any started service through runService, and sleeping,
 * until the looper, the service queue and AsyncTask's pool are all empty. runService builds an
 * IntentService, calls its onHandleIntent on a separate thread and idles the main looper while
 * that thread runs. Any failure from that thread is rethrown to the caller.
 */
package com.aldevex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.aldevex.server.StandInServer;

import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app as the device would under Robolectric: the stand-in server behind the proxy
 * setting, the main looper, started IntentServices (on a worker thread) and
 * background work. Used by the start command and the tests.
 */
public final class AppRunner {
    private AppRunner() {
    }

    /**
     * Starts the stand-in server on a free port and points the JVM's proxy setting at it, so every
     * host the app names (base_mra_url, the brand URLs, the hosts in the code) reaches it.
     */
    public static StandInServer startServer() {
        // Port 0 is passed, and the port actually bound is read back through server.port() for the
        // proxy properties.
        StandInServer server = StandInServer.start(0);
        // Both schemes are set, so HTTPS requests also go through the local server rather than out
        // to the network.
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.port()));
        }
        // pooled OkHttp connections are tunnels through an earlier test's (stopped) server
        com.squareup.okhttp.ConnectionPool.getDefault().evictAll();
        return server;
    }

    /** Runs the main looper, started IntentServices and background tasks until nothing is left. */
    public static void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Each quiet round sleeps 100 ms, so this gives up after roughly 30 seconds plus service
        // time. If work is still pending then, it returns without failing.
        for (int round = 0; round < 300; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                runService(service);
                // Skipping the sleep lets a chain of started services run back to back.
                continue;
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            // Quiet is accepted only from round 6 on, after at least several 100 ms sleeps, so
            // work that is posted with a short delay still gets a chance to show up.
            if (shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app).peekNextStartedService() == null && round > 5
                    && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()) {
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static void runService(Intent intent) throws Exception {
        // Components that are not IntentServices fall through the check below and are not run at
        // all.
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(cls)) {
            // create() runs the service's onCreate before its intent is handled.
            final IntentService service = Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().get();
            // onHandleIntent is protected, so it is reached by reflection and made accessible.
            final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            final Intent work = intent;
            // A one-element array lets the anonymous Runnable hand its exception back to this
            // thread.
            final Exception[] failure = new Exception[1];
            // An IntentService handles its intents on a worker thread.
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        handle.invoke(service, work);
                    } catch (Exception e) {
                        failure[0] = e;
                    }
                }
            });
            worker.start();
            // Idling the main looper every 50 ms while the worker lives lets callbacks that the
            // service posts to the main thread run before the worker finishes.
            while (worker.isAlive()) {
                shadowOf(Looper.getMainLooper()).idle();
                worker.join(50);
            }
            if (failure[0] != null) {
                // Method.invoke wraps the service's own exception in an InvocationTargetException,
                // so that wrapper is what callers see.
                throw failure[0];
            }
        }
    }

}
