// Stand-in for Google Play services' Instance ID (com.google.android.gms.iid.InstanceID). The id is
// made and kept on the device, so it works without Play services; tokens come from the Play
// services Instance ID service, which this build lacks, so getToken fails as it does without it.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static InstanceID instance;

    private final SharedPreferences preferences;

    private InstanceID(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("InstanceID", Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID(context);
        }
        return instance;
    }

    public synchronized String getId() {
        String id = preferences.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("id", id).apply();
        }
        return id;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        throw new IOException("MISSING_INSTANCEID_SERVICE");
    }

    public synchronized void deleteInstanceID() throws IOException {
        preferences.edit().remove("id").apply();
    }
}
