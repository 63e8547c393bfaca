/*
 * Sends the user's choice of brand agent to the web service as a form request. updateBrand picks
 * the thread: on the main thread it starts an AsyncTask whose doInBackground passes the agent code
 * to sendBrandUpdate, and on any other thread it calls sendBrandUpdate directly and blocks until
 * the request ends. Nothing is returned, and failures are only printed.
 */
package com.aldevex.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BrandAccountTask extends AsyncTask<String,Void,Void> {
	/**
	 * Read once, when the class is loaded.
	 */
	protected static final String baseUrl = BaseApplication.getBaseMraUrl();
	
	protected BrandAccountTask() {
	}
	
	@Override
	protected Void doInBackground( String... params ) {
		return doUpdate( params );
	}

	public static void updateBrand( String agentCode ) {
		boolean executeTaskOnMainThread = ( Thread.currentThread() == Looper.getMainLooper().getThread() );
		if ( executeTaskOnMainThread ) {
			new BrandAccountTask().execute( agentCode );
		} else {
			sendBrandUpdate( agentCode );
		}
	}
	
	protected Void doUpdate( String... params ) {
		// Expects at least one parameter and uses only the first.
		String brandAgentId = params[ 0 ];
		sendBrandUpdate( brandAgentId );
		return null;
	}
	
	private static void sendBrandUpdate( String brandAgentId ) {
		SharedPreferences prefs = BaseApplication.getAppPreferences();
		String emailAddress = prefs.getString( "email", "" );
		String password = prefs.getString( "password", "" );
		
		AppConfig config = AppConfig.getInstance();
		boolean passwordNotRequired = config.getBoolean( "mraPasswordNotRequired" );
		boolean hasCredentials = ( ! TextUtils.isEmpty( emailAddress ) ) && ( ! TextUtils.isEmpty( password ) );
		
		// Skipped when either stored credential is empty, unless config sets
		// mraPasswordNotRequired; in that case the empty email and password strings are still
		// sent.
		if ( hasCredentials || passwordNotRequired ) {
			String shortCode = config.getString( "mraCustomerShortCode" );
			String url = baseUrl + "/account/brand/" + shortCode;
			
			Map<String,String> params = new HashMap<String,String>();
			params.put( "email_address", emailAddress );
			params.put( "password", password );
			params.put( "agent_id", ( brandAgentId != null ) ? brandAgentId : "" );
			
			try {
				BaseHttpService.createForm().fetchStreamWithParams( url, params );
			} catch ( IOException e ) {
				e.printStackTrace();
			} catch ( AldeVexException e ) {
				e.printStackTrace();
			}
		}
	}
}
