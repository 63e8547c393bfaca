/*
 * Re-registers the device with the chat backend, passing true to the forced registration, each
 * time the instance ID token is refreshed. The registration result is only logged.
 */
package com.aldevex.chat.push;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.aldevex.chat.tasks.RegisterDeviceTask;
import com.aldevex.util.Logger;

public class InstanceIDUpdateService extends InstanceIDListenerService {
    private final static String TAG = InstanceIDUpdateService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        Logger.debug(TAG, "Token refresh was received. Beginning update now...");
        // Runs asynchronously through the callback, so this method returns before registration
        // finishes.
        RegisterDeviceTask.registerWithForce(new RegisterDeviceTask.RegistrationCallback() {
            @Override
            public void onRegistrationResult(RegisterDeviceTask.Result result) {
                Logger.debug(TAG, "Token refresh result: " + result.toString());
            }
        }, true);
    }
}
