/*
 * Base activity for the app's screens that adds startup and lifecycle behaviour. onCreate sets
 * orientation and crash reporting before the framework's onCreate runs. onStart keeps a static
 * count of started activities so the app-wide foreground flag tracks whether any of them is
 * visible, and then checks the login and agent refresh. The started field decides whether
 * showAlert may open a dialog, and the single alertDialog reference lets a new alert replace the
 * old one and lets onPause close it.
 */
package com.aldevex.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.config.AppConfig;
import com.aldevex.auth.AgentSessionManager;
import com.aldevex.auth.SessionListener;
import com.aldevex.auth.security.CredentialStore;
import com.aldevex.helpers.AgentBranding;
import com.aldevex.tasks.AgentLoadTask;
import com.aldevex.util.Logger;

import io.fabric.sdk.android.Fabric;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends AppCompatActivity {
	private static final String LOG_TAG = BaseActivity.class.getSimpleName();
	
	protected boolean orientationLocked = false;
	
	/**
	 * Shared by every BaseActivity instance: it goes up in each onStart and down in each onStop,
	 * so it counts activities that are started but not yet stopped.
	 */
	private static int startedActivityCount;
	
	private boolean started;
	private AlertDialog alertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		BaseApplication.updateTabletFlag(this);
		// Runs before super.onCreate, so orientationLocked must already hold its value, for
		// example from a subclass field initializer.
		applyOrientation();
		
		// initialize crash reporting service
		Fabric.with(this, new Crashlytics());
		
		// An empty string is sent when no username is saved.
		Crashlytics.setUserName(BaseApplication.getAppPreferences().getString("username", ""));
		
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(wrapContext(newBase));
	}
	
	protected Context wrapContext(Context c) {
		return CalligraphyContextWrapper.wrap(c);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The count goes up before the foreground flag is set, so another activity's onStop during
		// this handoff still sees a count above zero.
		startedActivityCount++;
		BaseApplication.setAppForeground(true);
		started = true;

		ensureLoggedIn();
		updateAgentIfNeeded();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		dismissAlert();
	}
	
	@Override
	protected void onStop() {
		// The foreground flag is cleared, once no activity remains started, before super.onStop,
		// and started is cleared after it.
		if (--startedActivityCount <= 0) {
			// Clamped so an extra onStop can never leave the counter negative for later onStart
			// calls.
			startedActivityCount = 0;
			BaseApplication.setAppForeground(false);
		}
		super.onStop();
		started = false;
	}
	
	/**
	 * Check for valid login information and login if needed
	 */
	protected void ensureLoggedIn() {
		if (AgentSessionManager.isLoginExpired()) {
			Logger.debug("BaseActivity", "Login call required");
			AgentSessionManager.reloginSavedUser();
		}
	}

	/**
	 * If an agent update check is due, perform the agent update
	 */
	protected void updateAgentIfNeeded() {
		if (AgentBranding.isUpdateCheckDue()) {
			// The agent refresh is skipped when no id is saved (null) or when the saved id is "0".
			String agentId = BaseApplication.getAppPreferences().getString("agentId", null);
			Logger.debug(LOG_TAG, "Attempting to update agent information for agent id: " + agentId);
			if (agentId != null && !"0".equals(agentId)) {
				AgentLoadTask.fetchAgent(agentId, true);
			}
		} else {
			Logger.debug(LOG_TAG, "No agent update needed yet. Too soon after last check");
		}
	}

	protected void applyOrientation() {
		// Tablets, or activities with orientationLocked set, follow the sensor; phones otherwise
		// get portrait.
		setRequestedOrientation(BaseApplication.isTablet() || orientationLocked ?
				ActivityInfo.SCREEN_ORIENTATION_SENSOR :
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	/**
	 * Is it safe to show a dialog? When the {@link Activity#onStart()} is called this will return true,
	 * and when {@link Activity#onStop()} has been called then it will return false.
	 * @return true if it is safe to show a dialog
	 */
	protected boolean isStarted() {
		return started;
	}
	
	protected void tintStatusBar(int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Each channel is darkened to 60 percent, so an opaque status bar with red 200 becomes
			// red 120 (200 * 0.6).
			float scale = 0.6f;
			int red = (int) Math.min(255, Color.red(color) * scale);
			int green = (int) Math.min(255, Color.green(color) * scale);
			int blue = (int) Math.min(255, Color.blue(color) * scale);

			getWindow().setStatusBarColor(Color.argb(255, red, green, blue));
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	protected void showError(String message, final boolean finishActivity) {
		showAlert(getString(R.string.error), message, finishActivity);
	}
	
	protected void showAlert(String title, String message, final boolean finishActivity) {
		// Alerts requested while the activity is not started are dropped without notice, because a
		// dialog cannot be shown then.
		if (started) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AlertDialog);
			builder.setTitle(title)
				.setMessage(message)
				.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (finishActivity) {
							finish();
						}
					}
				});
			
			// Only one alert is kept: a visible earlier alert is closed before the field is
			// overwritten.
			if (alertDialog != null && alertDialog.isShowing()) {
				dismissAlert();
			}
			alertDialog = builder.create();
			alertDialog.show();

			// Before Lollipop the dialog is tinted with the primary colour after show().
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				AppConfig config = AppConfig.getInstance();
				int primaryColor = ContextCompat.getColor(this, R.color.primary_color);
				config.tintDialog(getResources(), alertDialog, primaryColor);
			}
		}
	}
	
	protected void promptForLogin(SessionListener listener) {
		CredentialStore.promptForLogin(this, getFragmentManager(), listener);
	}
	
	protected void dismissAlert() {
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
	}

	protected void openLogin() {
		openLoginActivity(false);
	}

	protected void openLoginActivity(boolean expiredTrial) {
		Class nextClass;
		// The "mraEnableChat" config switch chooses the chat onboarding screen in place of the
		// agent login screen.
		if (AppConfig.getInstance().isEnabled("mraEnableChat")) {
			nextClass = ChatOnBoardingActivity.class;
		} else {
			nextClass = AgentLoginActivity.class;
		}
		Intent intent = new Intent(this, nextClass);

		intent.putExtra("expiredTrial", expiredTrial);
		// CLEAR_TASK, together with the NEW_TASK flag it is meant for, clears the existing task;
		// CLEAR_TOP drops activities above an existing copy of the target.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		startActivityForResult(intent, 1);
	}
}
