/*
 * Wraps an error response body from the remote API, parsing its Error object's ErrorCode,
 * ErrorNumber and Message into fields, and getMessage returns the parsed message instead of the
 * raw JSON passed to super. If the body can't be parsed, the failure is logged, any number not yet
 * read stays 0 and the message becomes a fixed fallback. isCrossCartException compares the error
 * number with CROSS_CART_ERROR.
 */
package com.aldevex.apis.matrix;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.util.Logger;

import org.json.JSONObject;

public class MatrixApiException extends AldeVexException 
{
	private static final long serialVersionUID = 304525861529790317L;

	private static final String TAG = MatrixApiException.class.getSimpleName();
	
	private static final int CROSS_CART_ERROR = 8120;
	
	private static final int AUTH_FAILED_INVALID_APP_CREDS = 6000;
	private static final int AUTH_FAILED_INVALID_USER_CREDS = 6010;
	private static final int NOT_AUTHENTICATED = 6020;

	private static final int USAGE_LIMIT = 7000;
	
	private static final int AGENT_NOT_TEAM_MEMBER = 8000;
	private static final int CONTACT_NOT_FOUND = 8010;
	private static final int SAVED_SEARCH_NOT_FOUND = 8020;
	private static final int TABLE_NOT_FOUND = 8030;
	private static final int AUTO_EMAIL_NOT_FOUND = 8030;
	
	private int errorCode;
	private int errorNumber;
	private String message;
	
	public MatrixApiException(String jsonError)
	{
		super(jsonError);
		
		// process the json error
		try
		{
			// Expects a body shaped like {"Error": {"ErrorCode": n, "ErrorNumber": n, "Message":
			// "..."}}; bad JSON or any missing key goes to the catch, and fields assigned before
			// the failure keep their values.
			JSONObject json = new JSONObject(jsonError).getJSONObject("Error");
			errorCode = json.getInt("ErrorCode");
			errorNumber = json.getInt("ErrorNumber");
			message = json.getString("Message");
		}
		catch(Exception e)
		{
			Logger.reportError(TAG, "Error converting JSON to Error", e);
			Logger.error(TAG, "Response = " + jsonError);
			message = "Unknown error occurred";
		}
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public int getErrorNumber()
	{
		return errorNumber;
	}
	
	public int getErrorCode()
	{
		return errorCode;
	}
	
	public boolean isCrossCartException()
	{
		return errorNumber == CROSS_CART_ERROR;
	}
}
