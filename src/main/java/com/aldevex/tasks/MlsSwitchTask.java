/*
 * Applies MLS switching when the mraMlsSwitchingEnabled config flag is on. When called on the main
 * thread it moves the work to an AsyncTask, and on any other thread it runs the work inline.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;
import android.os.Looper;

import com.aldevex.config.AppConfig;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.CountEvent;
import com.aldevex.util.MlsSwitcher;

public class MlsSwitchTask extends AsyncTask<Void,Void,Void> {
	
	@Override
	protected Void doInBackground( Void... params ) {
		return executeInBackground( params );
	}

	public static void switchMlsIfEnabled() {
		boolean executeTaskOnMainThread = ( Thread.currentThread() == Looper.getMainLooper().getThread() );
		if ( executeTaskOnMainThread ) {
			// Execute the MLS task on a background thread.
			new MlsSwitchTask().execute();
		} else {
			applyMlsSwitch();
		}
	}
	
	protected Void executeInBackground( Void... params ) {
		applyMlsSwitch();
		
		return null;
	}
	
	private static void applyMlsSwitch() {
		// If MLS switching is enabled, switch to the current MLS provider.
		AppConfig config = AppConfig.getInstance();
		boolean switchingEnabled = config.getBoolean( "mraMlsSwitchingEnabled" );
		if ( switchingEnabled ) {
			MlsSwitcher mlsSwitcher = MlsSwitcher.getInstance();
			
			// Runs before loadCurrentMls on the same thread, so the count is posted only after
			// both calls return.
			mlsSwitcher.loadOfficeBranding( null );
			
			int countTotal = mlsSwitcher.loadCurrentMls();
			// Subscribers get the count returned by loadCurrentMls; when switching is off, no
			// CountEvent is posted.
			AppEventBus.postEvent( new CountEvent( countTotal ) );
		}
	}
}
