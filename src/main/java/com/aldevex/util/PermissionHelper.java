/*
 * Checks and requests runtime permissions for an activity or a fragment, and records in the app
 * preferences which permissions have been requested. checkPermissions collects each permission
 * that is not granted and throws one PermissionDeniedException naming all of them. The two
 * requestPermissionsWithRationale variants share one flow. They decide whether an explanation is
 * needed, record every permission as asked, and then either request at once or show a dialog whose
 * OK and cancel both lead to the same request. hasAskedPermission and markPermissionAsked read and
 * rewrite the string set stored under permissionsAsked.
 */
package com.aldevex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.exceptions.PermissionDeniedException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PermissionHelper {

    private static final String TAG = PermissionHelper.class.getSimpleName();

    public static void checkPermissions(String ... permissions)
        throws  PermissionDeniedException {

        final List<String> deniedPermissions = new ArrayList<>();
        for(String permission : permissions) {
            // Checks against the application context, so it reports the app-wide grant state
            // without needing an activity.
            if(android.support.v4.content.ContextCompat.checkSelfPermission(
                BaseApplication.getInstance(), permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }

        // With no permissions passed, or all of them granted, the method returns normally.
        if(deniedPermissions.size() > 0) {
            throw new PermissionDeniedException(
                deniedPermissions.toArray(new String[deniedPermissions.size()]));
        }
    }

    public static void requestPermissionsWithRationale(
            final Activity activity, String rationale, final int requestCode, final String ... permissions) {

        //check which permissions need explanation
        boolean showExplanation = false;
        for(String permission : permissions) {
            // One permission that was never asked before, or for which the rationale check returns
            // true, is enough to show the dialog for the whole request.
            boolean shouldExplain = !hasAskedPermission(permission) ||
              android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            if(shouldExplain) {
                showExplanation = true;
            }
            // Marking happens before the request, so on later calls only the rationale check can
            // bring the explanation back.
            markPermissionAsked(permission);
        }

        // An empty or null rationale sends the request directly, even when an explanation was
        // called for.
        if(!showExplanation || TextUtils.isEmpty(rationale)) {
            android.support.v4.app.ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
        else {
            // Both OK and cancel request the permissions, so the dialog only explains and cannot
            // skip the request; the result arrives through the activity's usual permission
            // callback with requestCode.
            new AlertDialog.Builder(activity)
                .setTitle("Improve Your Experience")
                .setMessage(rationale)
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        android.support.v4.app.ActivityCompat.requestPermissions(
                                activity, permissions, requestCode);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        android.support.v4.app.ActivityCompat.requestPermissions(activity, permissions, requestCode);
                    }
                })
                .create()
                .show();
        }
    }

    /**
     * Same flow as the Activity variant, but it goes through the v13 FragmentCompat calls so that
     * results reach the fragment. The dialog is built on the fragment's activity, so the fragment
     * must be attached when this is called.
     */
    public static void requestPermissionsWithRationale(
            final Fragment fragment, String rationale, final int requestCode, final String ... permissions) {

        //check which permissions need explanation
        boolean showExplanation = false;
        for(String permission : permissions) {
            // Uses the fragment's rationale check; the never-asked test and the marking share the
            // same preference set as the Activity variant.
            boolean shouldExplain = !hasAskedPermission(permission) ||
                android.support.v13.app.FragmentCompat.shouldShowRequestPermissionRationale(fragment, permission);
            if(shouldExplain) {
                showExplanation = true;
            }
            markPermissionAsked(permission);
        }

        if(!showExplanation || TextUtils.isEmpty(rationale)) {
            android.support.v13.app.FragmentCompat.requestPermissions(
                    fragment, permissions, requestCode);
        }
        else {
            new AlertDialog.Builder(fragment.getActivity())
                    .setTitle("Improve Your Experience")
                    .setMessage(rationale)
                    .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            android.support.v13.app.FragmentCompat.requestPermissions(fragment, permissions, requestCode);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            android.support.v13.app.FragmentCompat.requestPermissions(fragment, permissions, requestCode);
                        }
                    })
                    .create()
                    .show();
        }
    }

    public static boolean hasAskedPermission(String permission) {
        final SharedPreferences preferences = BaseApplication.getAppPreferences();
        // A missing set counts as empty, so on first run every permission reads as not yet asked.
        Set<String> askedPermissions = preferences.getStringSet("permissionsAsked", null);
        if(askedPermissions == null) askedPermissions = new HashSet<>();
        return askedPermissions.contains(permission);
    }

    private static void markPermissionAsked(final String permission) {
        final SharedPreferences preferences = BaseApplication.getAppPreferences();
        Set<String> askedPermissions = preferences.getStringSet("permissionsAsked", null);
        if(askedPermissions == null) askedPermissions = new HashSet<>();
        else askedPermissions = new HashSet<>(askedPermissions); // the stored set must not be modified in place
        askedPermissions.add(permission);
        SharedPreferences.Editor editor = preferences.edit();
        // Storing the new set replaces the old one, and apply saves it in the background.
        editor.putStringSet("permissionsAsked", askedPermissions);
        editor.apply();
    }
}
