// Stand-in for Intercom's push client (io.intercom.android.sdk.push.IntercomPushClient). No push
// comes from Intercom here, so none is recognised, and the device token is not sent anywhere.
package io.intercom.android.sdk.push;

import android.app.Application;
import android.os.Bundle;

public class IntercomPushClient {

    public boolean isIntercomPush(Bundle bundle) {
        // Always false; Intercom's client checks the bundle for its own push data.
        return false;
    }

    public void handlePush(Application application, Bundle bundle) {
    }

    public void sendTokenToIntercom(Application application, String token) {
    }
}
