/*
 * Fetches Inrix drive-time polygons for one CommuteTime in the background and reports them to a
 * CommuteCallback. fetchPolygons tries the stored token first. If there is no token or that
 * request fails, it refreshes the token, publishes the new one through the base class and tries
 * once more. onPostExecute passes the outcome to deliverResult, which falls back to
 * onCommuteTimeLoaded when no polygons arrived.
 */
package com.aldevex.commute.tasks;

import com.aldevex.commute.CommuteCallback;
import com.aldevex.commute.CommuteTimeWithPolygons;
import com.aldevex.commute.services.InrixService;
import com.aldevex.commute.models.CommuteSummary;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.commute.models.InrixPolygon;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.helpers.CommuteUrls;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.util.List;

public class InrixPolygonTask extends InrixAsyncTask<CommuteTime, Void, CommuteTimeWithPolygons> {

	public static final String TAG = InrixPolygonTask.class.getSimpleName();
	
	/**
	 * Kept so deliverResult can still report the CommuteTime when the fetch returned null.
	 */
	private CommuteTime commuteTime;
	
	public InrixPolygonTask(String vendorId, String consumerId, String authToken, CommuteCallback listener) {
		super(new InrixService(vendorId, consumerId), authToken, listener);
	}
	
	@Override
	protected CommuteTimeWithPolygons doInBackground(CommuteTime... commuteTimes) {
		return fetchPolygons(commuteTimes);
	}

	@Override
	protected void onPostExecute(CommuteTimeWithPolygons results) {
		deliverResult(results);
	}

	/**
	 * Retrieves the drive time polygons for the first commute time, refreshing the auth token
	 * and retrying once if there is no token or the first request fails.
	 */
	protected CommuteTimeWithPolygons fetchPolygons(CommuteTime...commuteTimes) {
		commuteTime = commuteTimes[0];
		CommuteTimeWithPolygons result = null;
		
		if (authToken != null) {
			result = fetchPolygon(commuteTime);
			if (result != null) {
				return result;
			}
		} 
		
		// Any failed first request leads to a refresh, whatever caused the failure, and the retry
		// happens only if the refresh succeeded.
		if (tryRefreshToken () ) {
			result = fetchPolygon(commuteTime);
		}

		return result;
	}
	
	private CommuteTimeWithPolygons fetchPolygon(CommuteTime commuteTime)
	{
		CommuteTimeWithPolygons response;
		try {
			CommuteSummary commuteSummary = CommuteUrls.toCommuteRequest(commuteTime);
			InrixPolygon result = inrixClient.fetchPolygon(authToken, commuteSummary);
			// The wrapper may hold null polygons; deliverResult checks for that.
			response = new CommuteTimeWithPolygons(
					commuteTime,
					CommuteUrls.toPolygons(result)
					);
		} catch (IOException |AldeVexException e) {
			Logger.reportError(TAG, "Failed to retrieve the PolygonResult", e);
			response = null;
		}
		return response;
	}
	
	private boolean tryRefreshToken () {
		try {
			refreshToken();
			publishProgress(authToken); // push refresh back to main thread
		} catch (IOException | AldeVexException e) {
			Logger.reportError(TAG, "Unable to update Inrix Auth Token", e);
			return false;
		}
		return true;
	}
	
	protected void deliverResult(CommuteTimeWithPolygons result) {
		// result.getCommuteTime() is dereferenced only when polies is non-null, which needs a
		// non-null result.
		if (listener != null) { 
			List<CoordinateRegionPolygon> polies = null;
			if (result != null) {
				polies = result.getPolygons();
			}
		    if (polies != null) {
		        listener.onCommuteTimePolygonsLoaded(result.getCommuteTime(), polies);
		    } else {
		    	Logger.error(TAG, "Failed to get polygons for CommuteTime object");
		        listener.onCommuteTimeLoaded(this.commuteTime);
		    }
		}
	}
}
