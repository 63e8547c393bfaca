package com.aldevex.util;

import android.app.AlertDialog;
import android.content.Context;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.helpers.NetworkHelper;

/**
 * Network checks for code without a context at hand. isNetworkAvailable, isConnected and isOnline
 * are one check under the names its callers use.
 */
public class ConnectivityUtil {

    public static boolean isNetworkAvailable() {
        return NetworkHelper.isNetworkAvailable(BaseApplication.getInstance());
    }

    public static boolean isConnected() {
        return isNetworkAvailable();
    }

    public static boolean isOnline() {
        return isNetworkAvailable();
    }

    /**
     * Tells the user that the network could not be reached. A null context shows nothing.
     */
    public static void showConnectionError(Context context) {
        if (context != null) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.network_problem)
                    .setMessage(R.string.no_internet_connection)
                    .setNeutralButton(R.string.ok, null)
                    .show();
        }
    }
}
