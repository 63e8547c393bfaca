/*
 * Turns an incoming link into a screen: onCreate takes the link from the launch intent and starts
 * a background DeepLinkTask, which signs in the stored user, parses the link and hands the result
 * to DeepLinkHandler. A listing found for the link comes back as an AnnotationEvent on the app
 * event bus, which this activity only receives between onResume and onPause. It then opens the
 * listing details and finishes. A link that cannot be parsed, or an event without an annotation,
 * brings up an error dialog that offers to open the same URL in another installed app. Every way
 * out of that dialog finishes the activity.
 */
package com.aldevex.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.StartupService;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.AppEventBus;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.DeepLink;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.DeepLinkHandler;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DeepLinkHandlerActivity extends BaseActivity
{
    String deepLinkUrl;
    DeepLinkTask deepLinkTask;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep_link_handler);

        // On Lollipop and later the window draws its own status bar background, and that
        // background is made transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        }

        Intent intent = getIntent();

        // With no data string in the launch intent, no task is started and the activity shows only
        // its layout.
        if (!TextUtils.isEmpty(intent.getDataString()))
        {
            deepLinkUrl = intent.getData().toString();
            // Encoded ampersands are turned back into real ones before parsing, so "a%26b" becomes
            // "a&b"; other percent escapes are left as they are.
            deepLinkUrl = deepLinkUrl.replace("%26", "&");
            deepLinkTask = new DeepLinkTask();
            deepLinkTask.execute(deepLinkUrl);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // A deep link task cancelled in onStop is started again when the activity is visible.
        if (deepLinkTask != null && deepLinkTask.isCancelled())
        {
            // A fresh task is built because an AsyncTask instance can only be executed once.
            deepLinkTask = new DeepLinkTask();
            deepLinkTask.execute(deepLinkUrl);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppEventBus.register(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        AppEventBus.unregister(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The task is passed as cancellable even while it runs; the onStart check depends on it
        // reporting isCancelled afterwards so the link is loaded again.
        TaskUtils.cancelTask(deepLinkTask, true);
    }

    /**
     * Events of any type other than DeepLink are ignored; a DeepLink event with a null annotation
     * means the link could not be resolved.
     */
    public void onEvent(AnnotationEvent event)
    {
        HomeAnnotation annotation = event.getAnnotation();

        switch (event.getType())
        {
            case DeepLink:
                if (annotation != null)
                {
                    Intent intent = new Intent(this, ListingDetailsActivity.class);
                    intent.putExtra("com.aldevex.URL", annotation.getPropertyUrl());
                    intent.putExtra("com.aldevex.ANNOTATION", annotation);
                    startActivity(intent);
                    // The handler finishes itself so that Back from the details screen does not
                    // return to this empty screen.
                    finish();
                }
                else
                {
                    showLoadErrorDialog();
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Shows a dialog whose buttons and cancel path all end in finish(); only "Choose App" first
     * tries to pass the saved URL to another app.
     */
    void showLoadErrorDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Load Error");
        builder.setMessage("There was an error while trying to load the data. Would you like to attempt to open the data in a different app?");
        builder.setPositiveButton("Choose App", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (!TextUtils.isEmpty(deepLinkUrl))
                {
                    Intent intent = buildChooserIntent(DeepLinkHandlerActivity.this, deepLinkUrl);

                    if (intent == null)
                    {
                        // Used when no app outside this one can view the URL; the system chooser
                        // is then built from the plain view intent.
                        intent = Intent.createChooser(buildViewIntent(deepLinkUrl), "Choose App");
                    }

                    startActivity(intent);
                }

                finish();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                finish();
            }
        });
        builder.show();
    }
    
    /**
     * Builds a chooser limited to other apps. Each activity that can view the URL gets its own
     * view intent pinned to its package, and this app's package is skipped. For example, handlers
     * A, this app and B give the list [A, B]: A becomes the chooser's target and B is added
     * through EXTRA_INITIAL_INTENTS. Returns null when no handler is found or only this app
     * matched.
     */
    Intent buildChooserIntent(Context context, String url)
    {
        String pkgName = getApplicationContext().getPackageName();
        PackageManager packageManager = context.getPackageManager();
        List<Intent> intentsList = new ArrayList<>();
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(buildViewIntent(url), 0);

        if (!resInfo.isEmpty())
        {
            for (ResolveInfo resolveInfo : resInfo)
            {
                Intent intent = buildViewIntent(url);

                if (!resolveInfo.activityInfo.packageName.equalsIgnoreCase(pkgName))
                {
                    intent.setPackage(resolveInfo.activityInfo.packageName);
                    intentsList.add(intent);
                }
            }

            if (intentsList.size() > 0)
            {
                // The first intent is removed from the list so it is not offered twice, as the
                // target and again among the initial intents.
                Intent chooserIntent = Intent.createChooser(intentsList.remove(0), "Choose App");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentsList.toArray(new Parcelable[]{}));
                return chooserIntent;
            }
        }

        return null;
    }
    
    Intent buildViewIntent(String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        return intent;
    }

    public class DeepLinkTask extends AsyncTask<String, Void, DeepLink>
    {
        @Override
        protected DeepLink doInBackground(String... uris)
        {
            return loadDeepLink(uris);
        }

        @Override
        protected void onPostExecute(DeepLink deepLink)
        {
            // Clearing the field here stops onStart from starting a task that has already
            // finished.
            deepLinkTask = null;
            handleDeepLink(deepLink);
        }

        /**
         * A failed sign-in is only logged, so the link is still parsed without a signed-in user.
         * Only the first URL passed in is used.
         */
        protected DeepLink loadDeepLink(String... uris)
        {
            try
            {
                StartupService.loginStoredUser(BaseApplication.getAppPreferences());
            }
            catch (AldeVexException | IOException e)
            {
                Logger.reportError("DeepLinkTask", "Unable to authenticate the user due to an exception", e);
            }

            String deepLinkUri = uris[0];
            return DeepLinkHandler.parseDeepLink(deepLinkUri);
        }

        /**
         * Runs on the main thread; a null result means the link could not be parsed, which leads
         * to the same error dialog as a failed annotation event.
         */
        protected void handleDeepLink(DeepLink deepLink)
        {
            if (deepLink != null)
            {
                DeepLinkHandler.openDeepLink(deepLink);
            }
            else
            {
                showLoadErrorDialog();
            }
        }
    }
}
