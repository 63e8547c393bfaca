/*
 * Fetches WalkScore polygons for one CommuteTime in the background and reports them to a
 * CommuteCallback on the UI thread. fetchWalkScore always returns a wrapper. Its polygons are null
 * when the request throws, returns null, or fails isResponseOkay. deliverResult chooses
 * onCommuteTimePolygonsLoaded or onCommuteTimeLoaded depending on whether polygons are present.
 */
package com.aldevex.commute.tasks;

import android.os.AsyncTask;

import com.aldevex.commute.CommuteCallback;
import com.aldevex.commute.CommuteTimeWithPolygons;
import com.aldevex.commute.services.WalkScoreService;
import com.aldevex.commute.models.CommuteSettings;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.commute.models.WalkScoreResult;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.helpers.WalkScoreUrls;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.util.List;

public class WalkScoreTask extends AsyncTask<CommuteTime, Void, CommuteTimeWithPolygons> {

	public static final String TAG = WalkScoreTask.class.getSimpleName();
	private String walkScoreKey;
	private CommuteCallback listener;
	
	public WalkScoreTask(String appKey, CommuteCallback listener) {
		super();
		this.walkScoreKey = appKey;
		this.listener = listener;
	}

	@Override
	protected CommuteTimeWithPolygons doInBackground(CommuteTime... commuteTimes) {
		return fetchWalkScore(commuteTimes);
	}

	@Override
	protected void onPostExecute(CommuteTimeWithPolygons results) {
		deliverResult(results);
	}
	
    protected CommuteTimeWithPolygons fetchWalkScore(CommuteTime...commuteTimes) {
    	// Only the first CommuteTime is used; executing with none throws
    	// ArrayIndexOutOfBoundsException.
    	CommuteTime commuteTime = commuteTimes[0];
    	List<CoordinateRegionPolygon> polygons = null;
    	CommuteSettings settings;
		try {
	    	settings = WalkScoreUrls.buildOriginRequest(commuteTime);
	        WalkScoreService client = new WalkScoreService(walkScoreKey);
	        WalkScoreResult result = client.fetchWalkScore(settings);
	        // A result that parsed but has a bad status is treated like a failure, leaving
	        // polygons null.
	        if (result != null && result.isResponseOkay()) {
	        	polygons = result.getCoordinates();
	        }
		} catch (IOException | AldeVexException e) {
			Logger.reportError(TAG, "Result error", e);
		}
        // Never null, which is what lets deliverResult call ctWrapper.getCommuteTime() without a
        // check.
        return new CommuteTimeWithPolygons(commuteTime, polygons);
	}
    
	protected void deliverResult(CommuteTimeWithPolygons ctWrapper) {
		if (listener != null) {
	    	CommuteTime commuteTime = ctWrapper.getCommuteTime();
	        List<CoordinateRegionPolygon> polys = ctWrapper.getPolygons();
	        if (polys != null) {
	            listener.onCommuteTimePolygonsLoaded(commuteTime, polys);
	        } else {
	            listener.onCommuteTimeLoaded(commuteTime);
	        }
		}
	}
}
