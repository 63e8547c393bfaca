/*
 * Base class for background tasks that call Inrix with a token that may need refreshing. Progress
 * is fixed to String whatever the Progress type argument is, and each published string is treated
 * as a new token. onProgressUpdate passes it to the listener's onTokenReceived on the UI thread.
 * refreshToken fetches a new token and stores it in authToken, so later requests in the same task
 * use it.
 */
package com.aldevex.commute.tasks;

import android.os.AsyncTask;

import com.aldevex.commute.CommuteCallback;
import com.aldevex.commute.services.InrixService;
import com.aldevex.commute.models.InrixTokenResult;
import com.aldevex.exceptions.AldeVexException;

import java.io.IOException;

public abstract class InrixAsyncTask<Params, Progress, Result>  extends AsyncTask<Params, String, Result> {

	protected final InrixService inrixClient;
	protected CommuteCallback listener;
	protected String authToken;
	
	@Override
	protected void onProgressUpdate(String... progress) {
    	notifyListener(progress);
    }
	
	protected InrixAsyncTask(InrixService client, String authToken, CommuteCallback listener) {
    	inrixClient = client;
    	this.authToken = authToken;
    	this.listener = listener;
    }
    
    protected InrixTokenResult refreshToken() throws IOException, AldeVexException
    {
		InrixTokenResult response = inrixClient.fetchToken();
		// Stored before returning, so a caller that ignores the result still sends the new token
		// on its next request.
		authToken = response.getAuthToken();
		return response;
    }
    
    protected void notifyListener(String...messages)
    {
    	if (listener != null) {
    		// Only the first message is passed on; a publish with no arguments would throw
    		// ArrayIndexOutOfBoundsException.
    		listener.onTokenReceived(messages[0]);
    	}
    }
	
}
