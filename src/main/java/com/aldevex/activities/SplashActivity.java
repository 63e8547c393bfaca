/*
 * Runs the launch screen: it applies config-driven branding, stores a device id, forwards any deep
 * link and starts StartupService, then waits for results on the app event bus. Results are handled
 * on the main thread while the activity is resumed. An IndexValueEvent chooses between the map
 * screen and onboarding, a ProgressEvent shows a server message, and an ErrorEvent of type 6
 * offers retry or exit. Onboarding runs for a result under request code 99, and RESULT_OK there
 * leads on to the map screen. Each handler removes its sticky event after acting on it.
 */
package com.aldevex.activities;

import android.app.AlertDialog;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.applinks.AppLinkData;
import com.aldevex.R;
import com.aldevex.StartupService;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.ErrorEvent;
import com.aldevex.events.IndexValueEvent;
import com.aldevex.events.ProgressEvent;
import com.aldevex.maps.MapProvider;
import com.aldevex.util.DeepLinkHandler;
import com.aldevex.util.Logger;
import com.aldevex.util.TrackingUtil;

import io.intercom.android.sdk.Intercom;

import java.util.UUID;
import java.util.regex.Pattern;

public class SplashActivity extends BaseActivity {
    protected static final String TAG = SplashActivity.class.getSimpleName();

    /**
     * AppConfig singleton, set at the start of onCreate and read later by applySplashTheme.
     */
    protected AppConfig config;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = AppConfig.getInstance();

        // When Intercom support is on, a back stack ending at the map activity is built and handed
        // to Intercom's push handling. A missing map class only prints a stack trace, and the
        // splash continues.
        if (config.getBoolean("mraEnableIntercomSupport")) {
            try {
                Class<?> mapActivity = MapProvider.getMapActivityClass();
                TaskStackBuilder builder = TaskStackBuilder.create(this);
                Intent resultIntent = new Intent(this, mapActivity);
                builder.addParentStack(mapActivity);
                builder.addNextIntentWithParentStack(resultIntent);

                Intercom.client().handlePushMessage(builder);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        setContentView(R.layout.activity_splash);

        // change the color of the progress ring for the splash activity
        ProgressBar progress = (ProgressBar) findViewById(R.id.progress_bar);
        if(progress != null) {
            progress.getIndeterminateDrawable()
                    .setColorFilter(ContextCompat.getColor(this, R.color.splash_progress_color), PorterDuff.Mode.SRC_IN);
        }

        // on the initial startup of the app, reset the event bus
        if(savedInstanceState == null) {
            // A recreated activity, which has saved state, keeps the existing bus.
            AppEventBus.resetBus();
        }

        // Without a files directory nothing else runs: no branding, device id, deep link or
        // startup service, only the error.
        if (getFilesDir() == null) {
            showError(getString(R.string.unable_to_access_fs), true);
        }
        else {
            applySplashTheme();
            registerDeviceId();
            TrackingUtil.trackAppState(this, TrackingUtil.AppState.ACTIVITY_START);

            // The deferred link arrives through a callback, possibly after the intent's own link
            // below has already been handled.
            AppLinkData.fetchDeferredAppLinkData(this, new AppLinkData.CompletionHandler() {
                @Override
                public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                    if(appLinkData != null) {
                        handleDeepLink(appLinkData.getTargetUri());
                    }
                }
            });

            if (getIntent() != null) {
                // getData may return null, which handleDeepLink ignores.
                handleDeepLink(getIntent().getData());
            }

            // Started last, after the branding and the device id are in place.
            startStartupService();
        }
    }

    @Override
    protected Context wrapContext(Context newBase) {
        // Returns the context unchanged, so the base class's wrapContext is not applied to the
        // splash.
        return newBase;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts only from onResume to onPause, so results are handled only while this
        // screen is in front.
        AppEventBus.registerIfAbsent(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppEventBus.unregister(this);
    }

    @Override
    protected void ensureLoggedIn() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 99 is the request code that startOnboarding uses. RESULT_OK clears the stored onboarding
        // ids and opens the map; any other result, including back, finishes the splash.
        if (requestCode == 99) {
            if (resultCode == RESULT_OK) {
                // Clear the onboarding prefs
                clearOnboardingPrefs();
                launchMainActivity();
            } else {
                // Close the app
                finish();
            }
        }
    }

    protected void handleDeepLink(Uri launchUri) {
        // handle app deep links
        if(launchUri != null && !String.valueOf(launchUri).contains("intercom_sdk")) {
            DeepLinkHandler.handleUri(launchUri, true);
        }
    }

    protected void startStartupService() {
        startService(new Intent(this, StartupService.class));
    }

    public void onEventMainThread(IndexValueEvent event) {
        Logger.debug(TAG, "StartupStatusEvent: " + event.getIndex());

        // Indexes 0 and 2 open the map screen and 1 starts onboarding; any other index is only
        // logged. The event is removed in every case so it is not handled again.
        switch (event.getIndex()) {
            case 0:
            case 2:
                launchMainActivity();
                break;
            case 1:
                startOnboarding();
                break;
        }

        AppEventBus.removeStickyEvent(event);
    }

    public void onEventMainThread(ProgressEvent event) {
        // Empty fields just leave that part out of the dialog.
        showServerMessage(event.getTitle(), event.getMessage(), event.getUrl(), event.getButtonText(), event.getCancelText());
        AppEventBus.removeStickyEvent(event);
    }

    public void onEventMainThread(ErrorEvent event) {
        // Only type 6 gets a dialog, where Retry restarts the startup service and Exit finishes
        // the splash; other types are only removed.
        switch (event.getType()) {
            case 6:
                AlertDialog.Builder builder = ErrorEvent.createDialogBuilder(this, event);

                builder.setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startStartupService();
                    }
                });

                builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                builder.show();
        }

        AppEventBus.removeStickyEvent(event);
    }

    /**
     * The deviceId is generated and stored in shared preferences if it has not
     * been generated before. If we are able to read the device id of the device
     * and the device id is not just 0's, then we will use that.
     *
     */
    protected void registerDeviceId() {
        try {
            // get shared preferences
            SharedPreferences preferences = getSharedPreferences("APP_PREFS", MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();
            String deviceId = preferences.getString("deviceId", "");

            // If the device id hasn't been set, then check if we can read it
            // from telephony manager.
            if (!isValidDeviceId(deviceId)) {
                try {
                    // getDeviceId can throw, for example a SecurityException without the
                    // phone-state permission. The error is logged, and a null result also fails
                    // the next check, so a UUID is generated.
                    deviceId = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
                }
                catch (Exception e) {
                    Logger.logErrorWithCause(TAG, "Unable to determine device ID from TelephonyManager", e);
                }
            }

            // if we were still unable to read a valid device id, then generate
            // one
            if (!isValidDeviceId(deviceId)) {
                // Generated ids are upper-cased random UUIDs, 36 characters with four hyphens.
                deviceId = UUID.randomUUID().toString().toUpperCase();
            }

            // store the device id
            edit.putString("deviceId", deviceId);

            // and apply the changes to the shared pref's file
            edit.apply();

            // finally, store the preferences in AppConfig
            AppConfig config = AppConfig.getInstance();
            // The id is written back even when it was already valid, and AppConfig then gets the
            // same preferences object.
            config.setPreferences(preferences);
        }

        catch (Exception e) {
            Logger.reportError(TAG, "Unable to get application version", e);
        }
    }

    /**
     * Only null and strings made solely of zeros are rejected: "0000" fails, while "0001" and
     * "00a0" pass.
     */
    private static boolean isValidDeviceId(String deviceId) {
        // A device id is not accepted when:
        // 1. the device id is null
        // 2. the device id is composed of only zeros (0's)

        return (deviceId != null && !Pattern.compile("^0*$").matcher(deviceId).matches());
    }

    private void clearOnboardingPrefs() {
        // Removes the two onboarding keys from the same APP_PREFS file that registerDeviceId uses,
        // leaving deviceId in place.
        SharedPreferences preferences = getSharedPreferences("APP_PREFS", MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.remove("agentMessageId");
        edit.remove("tempAgentId");
        edit.apply();
    }

    /**
     * Each override block has its own try, so a NoSuchFieldError skips only that block. A resource
     * id of 0 means no override.
     */
    protected void applySplashTheme() {
        try{
            // splash activity background image (config override)
            View splash = findViewById(R.id.splash_background);
            int splashBg = config.getResourceId("mraSplashBackground");
            if (splash != null) {
                if (splashBg != 0) {
                    if (splash instanceof ImageView) {
                        ((ImageView) splash).setImageResource(splashBg);
                    }
                    else {
                        splash.setBackgroundResource(splashBg);
                    }
                }

                if (config.contains("mraSplashBackgroundColor")) {
                    // Applied after the resource, so on a plain view the color replaces the
                    // background image; on an ImageView the image stays and the color sits behind
                    // it.
                    splash.setBackgroundColor(config.getColor("mraSplashBackgroundColor"));
                }
            }
        }
        catch(NoSuchFieldError e){}

        try{
            // splash logo (config override)
            ImageView logo = (ImageView) findViewById(R.id.splash_logo);
            int logoResId = config.getResourceId("mraSplashLogo");
            if (logo != null) {
                if (logoResId != 0) {
                    logo.setImageResource(logoResId);
                }

                if (config.contains("mraSplashLogoBackground")) {
                    // The main logo and the low logo share the same background color key.
                    logo.setBackgroundColor(config.getColor("mraSplashLogoBackground"));
                }
            }
        }
        catch(NoSuchFieldError e){}

        try{
            // splash logo low (config override)
            ImageView logoLow = (ImageView) findViewById(R.id.splash_logo_low);
            int logoLowResId = config.getResourceId("mraSplashLogoLow");
            if (logoLow != null) {
                if (logoLowResId != 0) {
                    logoLow.setImageResource(logoLowResId);
                }

                if (config.contains("mraSplashLogoBackground")) {
                    logoLow.setBackgroundColor(config.getColor("mraSplashLogoBackground"));
                }
            }
        }
        catch(NoSuchFieldError e){}

        try{
            TextView progressText = (TextView) findViewById(R.id.progress_text);
            if(progressText != null) {
                progressText.setTextColor(config.getThemeColor("progressTextColor"));
            }
        }
        catch(NoSuchFieldError e){}

        ImageView poweredByView = (ImageView) findViewById(R.id.powered_by);
        // Hidden with INVISIBLE rather than GONE, so the view keeps its space in the layout.
        if (poweredByView != null && config.getBoolean("mraHidePowerByHS")) {
            poweredByView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The positive button opens url with ACTION_VIEW. Cancel text both adds a negative button and
     * lets back cancel the dialog, and either path starts StartupService again with
     * userHasSeenServerMessage set. Without cancel text, the dialog cannot be cancelled.
     */
    protected void showServerMessage(String title, String message, final String url, String buttonText, String cancelText) {
        AlertDialog.Builder msgDialog = new AlertDialog.Builder(this);

        if(!TextUtils.isEmpty(title)) {
            msgDialog.setTitle(title);
        }

        if(!TextUtils.isEmpty(message)) {
            msgDialog.setMessage(message);
        }

        if(!TextUtils.isEmpty(buttonText)) {
            msgDialog.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent webView = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(webView);
                }
            });
        }

        if(!TextUtils.isEmpty(cancelText)) {
            msgDialog.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent startup = new Intent(SplashActivity.this, StartupService.class);
                    startup.putExtra("userHasSeenServerMessage", true);
                    startService(startup);
                }
            });

            msgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Intent startup = new Intent(SplashActivity.this, StartupService.class);
                    startup.putExtra("userHasSeenServerMessage", true);
                    startService(startup);
                }
            });
        }
        else {
            msgDialog.setCancelable(false);
        }

        msgDialog.show();
    }

    /**
     * finish runs even when the map class cannot be found, so the splash closes here in every
     * case.
     */
    protected void launchMainActivity()  {

        try {
           startMainActivity();
        }
        catch (ClassNotFoundException e) {
            Logger.reportError(TAG, "Could not find main activity class", e);
        }
        finish();
    }

    protected void startMainActivity() throws ClassNotFoundException {
        // Skipped once the splash is finishing, so a launch request that arrives after finish
        // starts nothing, and no timers are scheduled.
        if (!isFinishing()) {
            Intent mapIntent = MapProvider.createMapIntent(this);
            startActivity(mapIntent);

            scheduleAnalyticsTimers();
        }
    }

    /**
     * Its result returns to onActivityResult under request code 99.
     */
    private void startOnboarding() {
        Intent onboardingIntent = new Intent(this, ChatOnBoardingActivity.class);
        onboardingIntent.putExtras(ChatOnBoardingActivity.createNewUserArguments(true));
        startActivityForResult(onboardingIntent, 99);
    }

    private void scheduleAnalyticsTimers() {
        // The Handler binds to the calling main thread's looper, and the three runnables fire
        // after 15, 30 and 60 seconds. Nothing removes them when the splash finishes right after.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                HsAnalytics.logIntercomEvent("app post-onboarding complete 15 seconds", null);
            }
        }, 15000);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                HsAnalytics.logIntercomEvent("app post-onboarding complete 30 seconds", null);
            }
        }, 30000);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                HsAnalytics.logIntercomEvent("app post-onboarding complete 60 seconds", null);
            }
        }, 60000);
    }
}
