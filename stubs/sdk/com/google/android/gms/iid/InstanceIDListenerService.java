// Stand-in for Google Play services' InstanceIDListenerService
// (com.google.android.gms.iid.InstanceIDListenerService). Play services would start it to report a
// token refresh; without them nothing starts it, and it cannot be bound.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
