/*
 * Removes the device's push registration. It reads the current token, deletes the instance ID,
 * clears PushManager's registration state and asks the backend to drop the token. unregister runs
 * this as an AsyncTask on the main thread, where the result is only logged, or synchronously on
 * other threads, which is how RegisterDeviceTask calls it before registering again.
 */
package com.aldevex.chat.tasks;

import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.iid.InstanceID;
import com.aldevex.BaseApplication;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.OperationResult;
import com.aldevex.chat.push.PushManager;
import com.aldevex.util.Logger;

import java.io.IOException;

public class UnregisterDeviceTask extends AsyncTask<Void, Void, Boolean> {
    @Override
    protected Boolean doInBackground(Void... params) {
        return runUnregister(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        deliverResult(result);
    }

    public static void unregister() {
        boolean isMainThread = Thread.currentThread() == Looper.getMainLooper().getThread();
        if (isMainThread) {
            new UnregisterDeviceTask().execute();
        } else {
            // The synchronous result is discarded.
            doUnregister();
        }
    }

    protected Boolean runUnregister(Void... params) {
        return doUnregister();
    }

    protected void deliverResult(Boolean result) {
        Logger.debug("UnregisterDeviceTask", "Unregister successful? " + result);
    }

    private static boolean doUnregister() {
        boolean success = false;
        try {
            InstanceID instanceID = InstanceID.getInstance(BaseApplication.getInstance());
            // Read before deleteInstanceID so the token can still be sent to the backend afterwards.
            String token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM");
            instanceID.deleteInstanceID();

            // Local state is cleared before the backend call, so it stays cleared even if the
            // backend reports failure.
            PushManager.clearLegacyRegistration();
            PushManager.resetTokenSent();

            OperationResult<Boolean> opres = ChatService.create().unregisterPushToken(token);
            success = opres.getValue() != null && opres.getValue();
        } catch(IOException e) {
            e.printStackTrace();
        }
        return success;
    }
}
