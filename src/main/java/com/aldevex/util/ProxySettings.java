package com.aldevex.util;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import javax.net.ssl.SSLSocketFactory;

/**
 * The HTTP proxy the app's connections go through. It is a setting, read from the standard Java
 * system properties http.proxyHost and http.proxyPort, so a run can point the app's traffic at
 * another server; without http.proxyHost no proxy is used.
 */
public class ProxySettings {

    private static final String TAG = ProxySettings.class.getSimpleName();

    public static boolean isProxyEnabled() {
        return !TextUtils.isEmpty(getProxyHost());
    }

    public static String getProxyHost() {
        return System.getProperty("http.proxyHost");
    }

    /**
     * http.proxyPort, or 80 (the Java default) when it is not set.
     */
    public static int getProxyPort() {
        return Integer.parseInt(System.getProperty("http.proxyPort", "80"));
    }

    /**
     * host:port, for logging.
     */
    public static String getProxyAddress() {
        return getProxyHost() + ":" + getProxyPort();
    }

    /**
     * The default SSL socket factory, which trusts what the platform (or the standard
     * javax.net.ssl.trustStore property) trusts.
     */
    public static SSLSocketFactory getSslSocketFactory() {
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    /**
     * Screens have nothing to set: the connections read the proxy themselves (see
     * BaseHttpService.openConnection). This only logs, for the screen, the proxy in use.
     */
    public static void applyProxySettings(Activity activity, View view) {
        if (isProxyEnabled() && activity != null) {
            Logger.debug(TAG, activity.getClass().getSimpleName() + " uses proxy " + getProxyAddress());
        }
    }
}
