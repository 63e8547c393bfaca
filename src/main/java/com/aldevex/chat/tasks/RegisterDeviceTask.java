/*
 * Registers the device's push token with the backend and, when the config flag allows, with
 * Intercom. The outcome is reported as ALREADY_REGISTERED, ERROR or SUCCESS. register and
 * registerWithForce are the entry points. On the main thread they run an AsyncTask whose result
 * arrives in onPostExecute; on any other thread, doRegister runs on the calling thread and the
 * callback is called directly. PushManager's saved flags decide whether a new token is fetched and
 * sent.
 */
package com.aldevex.chat.tasks;

import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.aldevex.BaseApplication;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.OperationResult;
import com.aldevex.chat.push.PushManager;
import com.aldevex.config.AppConfig;

import io.intercom.android.sdk.push.IntercomPushClient;

import java.io.IOException;

public class RegisterDeviceTask extends AsyncTask<Void, Void, RegisterDeviceTask.Result> {
    private RegistrationCallback callback;
    private boolean forceRegister;

    public enum Result {ALREADY_REGISTERED, ERROR, SUCCESS}

    public interface RegistrationCallback {
        void onRegistrationResult(RegisterDeviceTask.Result result);
    }

    public static void register(RegistrationCallback callback) {
        registerWithForce(callback, false);
    }

    public static void registerWithForce(RegistrationCallback callback,
                                         boolean forceRegister) {
        // The token and network calls are kept off the main thread. On other threads the callback
        // is called without a null check, so it must be non-null there.
        boolean isMainThread = Thread.currentThread() == Looper.getMainLooper().getThread();
        if (isMainThread) {
            new RegisterDeviceTask(callback, forceRegister).execute();
        } else {
            RegisterDeviceTask.Result result = doRegister(forceRegister);
            callback.onRegistrationResult(result);
        }
    }

    /**
     * Private: tasks are created only through the static entry points.
     */
    private RegisterDeviceTask(RegistrationCallback callback, boolean forceRegister) {
        this.callback = callback;
        this.forceRegister = forceRegister;
    }

    @Override
    protected RegisterDeviceTask.Result doInBackground(Void... params) {
        return doRegister(forceRegister);
    }

    @Override
    protected void onPostExecute(RegisterDeviceTask.Result result) {
        if (callback != null) {
            callback.onRegistrationResult(result);
        }
    }

    private static RegisterDeviceTask.Result doRegister(boolean forceRegister) {
        RegisterDeviceTask.Result result;
        try {
            int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(BaseApplication.getInstance());
            // Without Play services the result is ERROR and PushManager state is left untouched.
            if (resultCode != ConnectionResult.SUCCESS) {
                result = RegisterDeviceTask.Result.ERROR;
            } else {
                // doRegister never runs on the main thread, so unregister runs synchronously here.
                // It resets the token-sent flag, so the check below goes on to fetch a new token.
                if (PushManager.needsRegistration() || forceRegister) {
                    UnregisterDeviceTask.unregister();
                }

                String token;
                if (!PushManager.isTokenSentToServer()) {
                    InstanceID instanceID = InstanceID.getInstance(BaseApplication.getInstance());
                    token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM");
                    // The registration time is saved before the backend call, so it is recorded
                    // even when the send fails.
                    PushManager.saveRegistrationTime();
                    if(AppConfig.getInstance().getBoolean("mraEnableIntercomSupport")) {
                        IntercomPushClient intercomPush = new IntercomPushClient();
                        intercomPush.sendTokenToIntercom(BaseApplication.getInstance(), token);
                    }
                    OperationResult<Boolean> opres = ChatService.create().registerPushToken(token);
                    // A null value from the backend counts as failure.
                    boolean success = opres.getValue() != null && opres.getValue();
                    if (success) {
                        PushManager.saveAppVersion();
                        result = RegisterDeviceTask.Result.SUCCESS;
                        PushManager.setTokenSentToServer(true);
                    } else {
                        // Resetting the flag makes the next register call fetch and send a token
                        // again.
                        PushManager.resetTokenSent();
                        result = RegisterDeviceTask.Result.ERROR;
                    }
                } else {
                    result = RegisterDeviceTask.Result.ALREADY_REGISTERED;
                }
            }
        } catch (IOException e) {
            // An IOException, for example from getToken, also gives ERROR and clears the sent
            // flag.
            PushManager.resetTokenSent();
            result = RegisterDeviceTask.Result.ERROR;
        }

        return result;
    }
}
