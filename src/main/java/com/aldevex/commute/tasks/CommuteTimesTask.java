/*
 * Works out walk, transit, bike and drive minutes for one CommuteTime, in that order, on a
 * background thread. Each step reuses a non-zero value already in the CommuteTime, or fetches one
 * from WalkScore for walk, transit and bike or from Inrix for drive, and the helpers write the
 * fetched value back. After each step a (type, minutes) pair is published and handed to the
 * listener on the UI thread. Cancellation is checked before every step after walking, and
 * CommuteManager receives the updated CommuteTime only if the task was not cancelled. An
 * IOException or AldeVexException stops the remaining steps and the manager update.
 */
package com.aldevex.commute.tasks;

import android.os.AsyncTask;
import android.util.Pair;

import com.aldevex.commute.CommuteManager;
import com.aldevex.commute.CommuteTypeListener;
import com.aldevex.commute.services.InrixService;
import com.aldevex.commute.services.WalkScoreService;
import com.aldevex.commute.constants.CommuteType;
import com.aldevex.commute.models.CommuteSettings;
import com.aldevex.commute.models.CommuteSummary;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.commute.models.InrixRoute;
import com.aldevex.commute.models.WalkScoreResult;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.helpers.CommuteUrls;
import com.aldevex.helpers.WalkScoreUrls;
import com.aldevex.search.Coordinate;

import java.io.IOException;

public class CommuteTimesTask extends AsyncTask<CommuteTime, Pair<CommuteType, Integer>, Void> {

	private static final String TAG = CommuteTimesTask.class.getSimpleName();
	
	/**
	 * authToken may be null; fetchInrixDriveTime then fetches one and stores it here.
	 */
	Coordinate origin;
	String vendorId, consumerId, authToken, walkScoreKey;
	CommuteTypeListener listener;
	
	
	public CommuteTimesTask(String vendorId, String consumerId, String authToken,
			String walkScoreKey, Coordinate origin, CommuteTypeListener listener) {
		this.origin = origin;
		this.vendorId = vendorId;
		this.consumerId = consumerId;
		this.authToken = authToken;
		this.walkScoreKey = walkScoreKey;
		this.listener = listener;
	}
	
	
	@Override
	protected Void doInBackground(CommuteTime... commuteTimes) {
		// Only the first CommuteTime is used; executing with none throws
		// ArrayIndexOutOfBoundsException.
		CommuteTime commuteTime = commuteTimes[0];
		
		try
		{
			// Fetch walking time
			int time = commuteTime.getTravelMinutes(CommuteType.WALK);
			// Zero counts as not yet known, so a stored zero is fetched again on every run.
			if (time == 0) {
				time = fetchWalkScoreTime(commuteTime,
						CommuteType.WALK);
			}
			
			// Walking time is published even when the task was cancelled during the fetch, since
			// cancellation is checked only from the next step on.
			publishProgress(Pair.create(CommuteType.WALK, time));
			
			// Fetch transit time
			if (!isCancelled()) {
				time = commuteTime.getTravelMinutes(CommuteType.TRANSIT);
				if (time == 0) {
					time = fetchWalkScoreTime(commuteTime,
							CommuteType.TRANSIT);
				}

				publishProgress(Pair.create(CommuteType.TRANSIT, time));
			}
			
			
			// Fetch bike times
			if (!isCancelled()) {
				time = commuteTime.getTravelMinutes(CommuteType.BIKE);
				if (time == 0) {
					time = fetchWalkScoreTime(commuteTime,
							CommuteType.BIKE);
				}
				
				publishProgress(Pair.create(CommuteType.BIKE, time));
			}

			// Fetch driving time
			if (!isCancelled()) {
				time = commuteTime.getTravelMinutes(CommuteType.DRIVE);
				if (time == 0) {
					time = fetchInrixDriveTime(commuteTime);
				}
				
				publishProgress(Pair.create(CommuteType.DRIVE, time));
			}

			// Finally, update this commute time in the manager
			if (!isCancelled()) {
				CommuteManager.getInstance().updateCommuteTime(commuteTime);
			}
		} catch (IOException | AldeVexException e) {
			e.printStackTrace();
		} 
		return null;
	}

	@Override
	protected void onProgressUpdate(Pair<CommuteType, Integer>... progress) {
		reportProgress(progress);
	}
	
	@SafeVarargs
	protected final void reportProgress(Pair<CommuteType, Integer>... progress) {
    	if (listener != null) {
    		// Pair.first is the type and second the minutes; the listener takes the minutes first.
    		listener.onCommuteTypeChanged(progress[0].second, progress[0].first);
    	}
    }
	
	private int fetchWalkScoreTime(CommuteTime time, CommuteType type) throws IOException, AldeVexException
	{
		int minutes;
		CommuteSettings request = WalkScoreUrls.buildRouteRequest(time, type, origin.getLatitude(), origin.getLongitude());
		WalkScoreService service = new WalkScoreService(walkScoreKey);
		WalkScoreResult result = service.fetchWalkScoreDetails(request);
		
		// A null result stores 0 minutes, so the next run fetches this type again.
		if (result != null) {
			minutes = result.getTravelTime();
		} else {
			minutes = 0;
		}
		time.setTravelMinutes(type, minutes);
		
		return minutes;
	}

	private int fetchInrixDriveTime(CommuteTime time)
			throws IOException, AldeVexException {
		int minutes;
		InrixService service = new InrixService(vendorId, consumerId);
		
		// Get auth token, if necessary
		if (authToken == null) {
			authToken = service.fetchToken().getAuthToken();
			CommuteManager.getInstance().onTokenReceived(authToken);
		}
		 
		CommuteSummary inrixCommute = CommuteUrls.toCommuteRequestAt(
				time,
				origin.getLatitude(),
				origin.getLongitude()
				);
		InrixRoute response = service.fetchRoute(authToken, inrixCommute);
		
		if (response != null) {
			minutes = response.getTravelTimeMinutes();
		} else {
			minutes = 0;
		}
		time.setTravelMinutes(CommuteType.DRIVE, minutes);
		
		return minutes;
	}

}
