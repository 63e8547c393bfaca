/*
 * Fetches share messages from the web service for the configured customer short code, optionally
 * for one agent, and hands them to a callback. doInBackground builds the URL, downloads the body,
 * parses it as JSON and wraps it in ShareMessages; onPostExecute then passes the result to the
 * callback on the main thread. Any IO, JSON or service error gives a null result instead of an
 * exception.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.models.ShareMessages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareInfoTask extends AsyncTask<Void,Void,ShareMessages> {
	public static final String TAG = ShareInfoTask.class.getSimpleName();

	public static interface ShareInfoCallback {
		public void onResult( ShareMessages messages );
	}

	/** Base url for the share info web service. */
	private static final String shareUrlBase = BaseApplication.getBaseMraUrl() + "/info/shareapp/"; 
	/** The id of the agent to include in the request. */
	private String agentId;
	/** The callback that is notified when the task has finished. */
	private ShareInfoCallback callback;

	@Override
	protected ShareMessages doInBackground( Void... params ) {
		return fetchShareInfo( params );
	}

	@Override
	protected void onPostExecute( ShareMessages result ) {
		notifyCallback( result );
	}

	public ShareInfoTask( String agentId, ShareInfoCallback callback ) {
		this.agentId = agentId;
		this.callback = callback;
	}

	protected ShareMessages fetchShareInfo( Void... params ) {
		ShareMessages shareMessages = null;

		try {
			AppConfig config = AppConfig.getInstance();
			String webServiceUrl = shareUrlBase + config.getString( "mraCustomerShortCode" );
			if ( ! TextUtils.isEmpty( agentId ) ) {
				// For example, agent 42 appends ?agent_id=42 after the short code.
				webServiceUrl += "?agent_id=" + agentId;
			}

			// Fetch and parse the share messages data.
			InputStream responseStream = BaseHttpService.createForm().fetchStream( webServiceUrl );
			JSONObject jsonData = readJson( responseStream );
			shareMessages = new ShareMessages( jsonData );

		} catch ( IOException e ) {
		} catch ( JSONException e ) {
		} catch ( AldeVexException e ) {
		}

		// Stays null when any step above throws; a null result is the only failure signal the
		// callback gets.
		return shareMessages;
	}

	protected void notifyCallback( ShareMessages result ) {
		// With a null callback the result is simply dropped.
		if ( callback != null ) {
			callback.onResult( result );
		}
	}

	private JSONObject readJson( InputStream inputStream ) throws IOException, JSONException {
		JSONObject json = null;

		final int bufferSize = 4096;
		byte[] buffer = new byte[ bufferSize ];
		int bytesRead = 0;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		// Reads 4096-byte chunks until read returns 0 or -1.
		while ( ( bytesRead = inputStream.read( buffer ) ) > 0 ) {
			outputStream.write( buffer, 0, bytesRead );
		}

		// An empty body returns null without parsing, while a body of only whitespace throws
		// IOException.
		if ( outputStream.size() > 0 ) {
			String jsonString = new String( outputStream.toByteArray(), "UTF-8" ).trim();
			if ( TextUtils.isEmpty( jsonString ) ) {
				throw new IOException( "Web service did not return any JSON data" );
			}
			json = new JSONObject( jsonString );
		}

		inputStream.close();
		return json;
	}
}
