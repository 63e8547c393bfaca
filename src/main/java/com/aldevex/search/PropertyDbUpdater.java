package com.aldevex.search;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AppMessageException;
import com.aldevex.http.PropertyDbUpdateWebService;
import com.aldevex.http.UpdateListener;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Facilitates updating the local home database. Call {@link #setListener(UpdateListener)}
 * to receive feedback about the update progress.
 *
 */
public class PropertyDbUpdater implements UpdateListener {
	/**
	 * Used for logging.
	 */
	private static final String LOG_TAG = PropertyDbUpdater.class.getSimpleName();

	/**
	 * Minimum amount of time to wait before performing another update.
	 */
	private static final long UPDATE_INTERVAL = TimeUnit.MINUTES.toMillis(15);

    /**
     * Used to automatically restart failed database updates.
     */
    private boolean restarting = false;

	/**
	 * Update listener to notify about current progress.
	 */
	private UpdateListener listener;

    /**
     * The database to use.
     */
    private PropertyDatabase database;

    /**
     * The web service for updating the database.
     */
    private PropertyDbUpdateWebService updateService;

	/**
	 * Creates a new instance.
	 */
	public PropertyDbUpdater() {
        this.database = BaseApplication.getPropertyDatabase();
	}

	/**
	 * Called by the application to check whether or not an update needs to occur.
	 *
	 * @return Returns true if it is time to update the cache again.
	 */
	public static boolean isUpdateDue() {
		PackageInfo packageInfo = BaseApplication.getPackageInfo();
		// With no stored time the default is the 15-minute interval itself (900000 ms after the
		// epoch), which is always more than 15 minutes before now, so the first check always
		// reports an update as due.
		long updateTime = BaseApplication.getAppPreferences().getLong("lastListingDbUpdate", UPDATE_INTERVAL);
		return updateTime < System.currentTimeMillis() - UPDATE_INTERVAL
				|| packageInfo != null && packageInfo.lastUpdateTime > updateTime;
	}

	/**
	 * Sets the {@link UpdateListener} used to notify about the current update
	 * progress.
	 *
	 * @param listener The listener to be notified about the current status, or null.
	 */
	public void setListener(UpdateListener listener) {
		this.listener = listener;
	}

	/**
	 * Performs the actual update.
	 */
	public void startUpdate() {
		// The bypass reports SUCCESS straight to the listener without going through
		// onStatusChanged here, so no update time is recorded.
		if (AppConfig.getInstance().getBoolean("mraEnableMobileDbBypass")) {
            if (listener != null) {
                listener.onStatusChanged(PropertyDbUpdateWebService.UpdateStatus.SUCCESS);
            }
        }
        else {
            updateService = new PropertyDbUpdateWebService(BaseApplication.getInstance(), database);
            // Routing the service's callbacks through this class lets it record the update time
            // and restart after failures before the caller's listener hears about them.
            updateService.setListener(this);
            // The thread pool executor lets the update run alongside other AsyncTasks instead of
            // waiting behind them on the default serial executor.
            updateService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
	}

	/**
	 * Records the current time to compare next time around for updating the cache.
	 */
	private void recordUpdateTime() {
		SharedPreferences.Editor editor = BaseApplication.getAppPreferences().edit();
		editor.putLong("lastListingDbUpdate", System.currentTimeMillis());
		editor.apply();
	}

	@Override
	public void onProgress(String message, double progress) {
		if (listener != null) {
			listener.onProgress(message, progress);
		}
	}

	@Override
	public void onFinished() {
		Logger.debug(LOG_TAG, "onPropertyUpdateCancelled");
		if (listener != null) {
			listener.onFinished();
		}
	}

	@Override
	public void onStatusChanged(PropertyDbUpdateWebService.UpdateStatus status) {
		Logger.debug(LOG_TAG, "onPropertyUpdateComplete");
		// The time is recorded for every status, not just success, so isUpdateDue waits a full
		// interval after any completed attempt.
		recordUpdateTime();
		if (listener != null) {
			listener.onStatusChanged(status);
		}
	}

	@Override
	public void onError(Exception ex) {
        Resources res = BaseApplication.getAppResources();
        String errorMessage;
        // The first AppMessageException always restarts; later ones restart only while the
        // database reports itself loaded.
        if (ex instanceof AppMessageException && (restarting == false || database.isLoaded())) {
            Logger.debug(LOG_TAG, "Restarting database update because of failure!");
            // Something went wrong when downloading or updating our database, so if it is an app message,
            // we delete the database and try to download it again
            try {
                database.close();
                database.deleteDatabase();

                // A reset on open is requested only on a repeat restart of a loaded database.
                database.setResetOnOpen(restarting && database.isLoaded());

                // Since we are downloading again, notify the UI of so
                onProgress(res.getString(R.string.db_restart_progress_message), 0.0d);
                // The flag is set only after the restart is started; an IOException from close or
                // delete skips both the restart and the flag.
                startUpdate();

                // Remember that we have already restarted this update once
                restarting = true;
            }
            catch (IOException e) {
                // This failure is only logged; the listener is not told about it.
                Logger.reportError(LOG_TAG, "Error restarting property database update", e);
            }
        }
		else if (listener != null) {
			// If it is an IO exception and the device is low on storage space then
            // show an error message about not enough disk space being available
            if (ex instanceof IOException && isLowDiskSpace()) {
				errorMessage = res.getString(R.string.low_disk_space_error_message);
			}
			else {
				errorMessage = res.getString(R.string.db_update_error_message);
			}
			// The caller's listener gets a message-only exception; the original exception is not
			// attached.
			ex = new Exception(errorMessage);
			listener.onError(ex);
		}
	}

	/**
	 * Tests whether the device is running low on disk space so that an
	 * appropriate error message can be shown.
	 */
    @SuppressWarnings("deprecation")
	private static boolean isLowDiskSpace() {
		StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
		// The threshold is 100000 bytes. Before API 18 the block values are ints, so they are
		// widened first: 4096-byte blocks × 1000000 blocks = 4096000000, which is past the int
		// range.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
				? fs.getAvailableBytes() : (long) fs.getBlockSize() * (long) fs.getAvailableBlocks()) < 100000L;
	}

}
