/*
 * Builds and shows a rating prompt whose message and store link depend on whether the device model
 * is in a fixed list of model codes. Declining or accepting each writes a boolean flag to the
 * "APP_PREFS" preferences file, and accepting also opens the app's store page by package name.
 * Dismissing the dialog with back or an outside touch writes nothing.
 */
package com.aldevex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.aldevex.R;

import java.util.Arrays;

public class RateAppDialog {

    public static void show(final Context context) {

        // Exact, case-sensitive match of Build.MODEL against the listed codes; this one flag picks
        // both the message text and the URI scheme used when rating.
        final boolean kindle = Arrays.asList("KFAPWA", "KFSOWI", "KFTHWA", "KFAPWI", "KFJWI", "KFJWA", "KFTHWI")
                .contains(Build.MODEL);

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(context.getString(R.string.rate_app_title));
        alertDialog
                .setMessage(context.getString(kindle ? R.string.rate_kindle_app_message : R.string.rate_app_message));

        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context
                .getString(R.string.rate_app_no_thanks), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences appPreferences = context
                        .getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = appPreferences.edit();
                // Only this flag is written on decline; dontShowAgain is left as it was.
                editor.putBoolean("askInMoreDays", true);
                editor.apply();

            }
        });

        alertDialog
                .setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.rate_app_button),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences appPreferences = context
                                        .getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = appPreferences.edit();
                                // The flag is applied before the store is launched, so it is
                                // recorded even if the launch below fails.
                                editor.putBoolean("dontShowAgain", true);
                                editor.apply();

                                // startActivity throws if no installed activity handles the URI;
                                // the catch turns that into a short toast instead of a crash.
                                try {

                                    if (kindle) {
                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                                .parse("amzn://apps/android?p=" + context.getPackageName())));

                                    }
                                    else {
                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                                .parse("market://details?id=" + context.getPackageName())));

                                    }

                                }
                                catch (Exception e) {
                                    Toast.makeText(context, "Please install Android Market on your device",
                                            Toast.LENGTH_SHORT).show();
                                }

                            }
                        });

        alertDialog.show();

    }
}
