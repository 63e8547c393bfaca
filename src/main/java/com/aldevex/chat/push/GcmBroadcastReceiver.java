/*
 * Forwards every received GCM intent, retargeted at GcmIntentService in this package, as a wakeful
 * service start so the device stays awake while the service works.
 */
package com.aldevex.chat.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM broadcasts and hands each one to GcmIntentService, holding a wake lock until
 * the service calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName service = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        // startWakefulService takes a wake lock tied to this intent; GcmIntentService must release
        // it through completeWakefulIntent, or the lock stays held.
        startWakefulService(context, intent.setComponent(service));
        // Reports success to the sender of an ordered broadcast.
        setResultCode(Activity.RESULT_OK);
    }
}
