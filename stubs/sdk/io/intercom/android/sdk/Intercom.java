// Stand-in for the Intercom messenger SDK (io.intercom.android.sdk.Intercom). There is no Intercom
// service here: the client keeps who is registered, drops events and pushes, and only logs that
// the messenger was asked for.
package io.intercom.android.sdk;

import android.app.Application;
import android.app.TaskStackBuilder;
import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

import java.util.Map;

public class Intercom {

    private static Intercom client;

    private Registration registration;

    /**
     * The key and app id are ignored; Intercom's initialize uses them to set up its client.
     */
    public static void initialize(Application application, String apiKey, String appId) {
        client();
    }

    public static synchronized Intercom client() {
        if (client == null) {
            client = new Intercom();
        }
        return client;
    }

    public static void setLogLevel(int level) {
        // The stand-in writes no log.
    }

    public void handlePushMessage(TaskStackBuilder customStack) {
        // No Intercom push is ever received, so none is waiting to be opened.
    }

    public void logEvent(String eventName, Map<String, ?> metaData) {
        // No Intercom service: the event is dropped.
    }

    public void registerIdentifiedUser(Registration userRegistration) {
        registration = userRegistration;
    }

    public void displayMessenger() {
        Log.i("Intercom", "messenger requested; no Intercom service here");
    }

    public void reset() {
        registration = null;
    }
}
