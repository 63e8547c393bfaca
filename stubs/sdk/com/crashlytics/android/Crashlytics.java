// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), the crash reporting kit run by
// Fabric. Nothing is sent anywhere: user details are kept in memory and exceptions go to logcat.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    private static String userName;
    private static String userIdentifier;

    public static void setUserName(String name) {
        userName = name;
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException (user " + userIdentifier + ", " + userName + ")", throwable);
    }
}
