/*
 * Starts third-party analytics and ad SDK work at two lifecycle points: app start initialises the
 * Facebook SDK, opens a NativeX session and reports an app open to MoPub, while activity start
 * activates Facebook event logging. Facebook and NativeX run only when their key string resource
 * is non-empty; the MoPub report has no such check.
 */
package com.aldevex.util;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.appevents.AppEventsLogger;
import com.mopub.mobileads.MoPubConversionTracker;
import com.aldevex.R;
import com.nativex.monetization.MonetizationManager;

public class TrackingUtil {

    private static final String TAG = TrackingUtil.class.getSimpleName();

    public static enum AppState {
        APP_START,
        ACTIVITY_START,
    }

    private enum Service {
        FACEBOOK,
        NATIVE_X,
    }

    /**
     * The two checks are independent, so APP_START does not also run the activity-start step; that
     * takes a separate ACTIVITY_START call.
     */
    public static void trackAppState(Context context, AppState appState) {
        if (appState.equals(AppState.APP_START)) {

            if (isServiceConfigured(context, Service.FACEBOOK)) {
                com.facebook.FacebookSdk.sdkInitialize(context);
            }

            startNativeXSession(context);
            reportMoPubAppOpen(context);
        }

        if (appState.equals(AppState.ACTIVITY_START)) {
            trackActivityStart(context);
        }
    }

    private static void trackActivityStart(Context context) {
        if (isServiceConfigured(context, Service.FACEBOOK)) {
            AppEventsLogger.activateApp(context);
        }
    }

    private static void startNativeXSession(Context context) {
        if (isServiceConfigured(context, Service.NATIVE_X)) {
            MonetizationManager.createSession(
                    context,
                    context.getString(R.string.native_x_key),
                    null);
        }
    }

    /**
     * Track open event with MoPub server.
     */
    private static void reportMoPubAppOpen(Context context) {
        MoPubConversionTracker tracker = new MoPubConversionTracker();
        tracker.reportAppOpen(context);
    }

    /**
     * A service counts as configured when its key resource resolves to a non-empty string; keyId
     * stays 0 only for a Service with no case in the switch.
     */
    private static boolean isServiceConfigured(Context context, Service service) {
        int keyId = 0;

        switch (service) {
            case FACEBOOK:
                keyId = R.string.facebook_key;
                break;
            case NATIVE_X:
                keyId = R.string.native_x_key;
                break;
        }

        return keyId != 0 && !TextUtils.isEmpty(context.getString(keyId));
    }
}
