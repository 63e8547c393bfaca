/*
 * Reports whether an AsyncTask is pending or running, and can also cancel it.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;

import com.aldevex.util.Logger;

public class TaskUtils {
	public static final String TAG = TaskUtils.class.getSimpleName();

	/**
	 * Returns false for a null or finished task. When cancel is true and the task is live, it
	 * returns the result of cancel(true), which may interrupt the task's thread.
	 */
	public static boolean cancelTask( AsyncTask task, boolean cancel ) {
		boolean isRunning = ( task != null ) && ( (task.getStatus() == AsyncTask.Status.RUNNING) || (task.getStatus() == AsyncTask.Status.PENDING) );

		if ( cancel && isRunning ) {
			Logger.debug( TAG, "Cancelling task: " + task.getClass().getSimpleName() );
			isRunning = task.cancel( true );
		} else {
			String taskName = ( task != null ) ? task.getClass().getSimpleName() : "Task";
			Logger.debug( TAG, taskName + " is running? " + isRunning );
		}

		return isRunning;
	}
}
