package com.aldevex.util;

import android.util.Log;

import com.aldevex.BaseApplication;

/**
 * A wrapper for the Android logging system. The Logger only prints messages when the app is not a release build.
 * The functions mirror the {@link android.util.Log} methods and return -1 when logging is disabled.
 */
public class Logger
{
    /**
     * Evaluated once when the class loads. Release builds log nothing.
     */
    private static final boolean enabled = !BaseApplication.isReleaseBuild();

    /**
     * Report a debug message
     *
     * @param tag     -
     * @param message @see {@link android.util.Log#d(String, String)}
     * @return @see {@link android.util.Log#d(String, String)}
     */
    public static int debug(String tag, String message)
    {
        // Every method returns -1 when disabled, and otherwise whatever the android.util.Log call
        // returns.
        return enabled ? Log.d(tag, message) : -1;
    }

    /**
     * Log an error with an exception
     *
     * @param tag     -
     * @param message -
     * @param t       -
     * @return @see {@link android.util.Log#e(String, String, Throwable)}
     */
    public static int logErrorWithCause(String tag, String message, Throwable t)
    {
        return enabled ? Log.e(tag, message, t) : -1;
    }

    /**
     * Log an error
     *
     * @param tag     -
     * @param message -
     * @return @see {@link android.util.Log#e(String, String)}
     */
    public static int error(String tag, String message)
    {
        return enabled ? Log.e(tag, message) : -1;
    }

    /**
     * Log an error with an exception
     *
     * @param tag     -
     * @param message -
     * @param t       -
     * @return @see {@link android.util.Log#e(String, String, Throwable)}
     */
    public static int reportError(String tag, String message, Throwable t)
    {
        // Behaves the same as logErrorWithCause.
        return enabled ? Log.e(tag, message, t) : -1;
    }

    /**
     * Report an informational message
     *
     * @param tag     -
     * @param message @see {@link android.util.Log#i(String, String)}
     * @return @see {@link android.util.Log#i(String, String)}
     */
    public static int info(String tag, String message)
    {
        return enabled ? Log.i(tag, message) : -1;
    }

    /**
     * Report a verbose message
     *
     * @param tag     -
     * @param message @see {@link android.util.Log#v(String, String)}
     * @return @see {@link android.util.Log#v(String, String)}
     */
    public static int verbose(String tag, String message)
    {
        return enabled ? Log.v(tag, message) : -1;
    }

    /**
     * Report a warning
     *
     * @param tag     -
     * @param message @see {@link android.util.Log#w(String, String)}
     * @return @see {@link android.util.Log#w(String, String)}
     */
    public static int warn(String tag, String message)
    {
        return enabled ? Log.w(tag, message) : -1;
    }

}
