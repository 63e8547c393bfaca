// Stand-in for the Facebook SDK entry point (com.facebook.FacebookSdk). There is no Facebook
// service here, so initialising does nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static void sdkInitialize(Context applicationContext) {
    }
}
