/*
 * Adds or removes a saved favorite listing on the server by sending the user's email and password
 * with the listing identifiers, and returns the decoded ResponseStatus unchanged. Both calls build
 * the same four arguments and use the fetchModel overload with no explicit HTTP method. They
 * differ only in the configured URL they read.
 */
package com.aldevex.http;

import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.mappers.ResponseStatusMapper;
import com.aldevex.models.ResponseStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FavoriteHttpApi extends BaseHttpService {

	protected AppConfig config;

	public FavoriteHttpApi() {
		config = AppConfig.getInstance();
	}

	/**
	 * Send a request to add a new saved favorite on the server
	 * @return ResponseStatus
	 */
	public ResponseStatus addFavorite(String authEmail, String authPass, int mlsId, String mlsNumber) throws IOException, AldeVexException {
		ResponseStatus status;
		String endpointUrl = config.getStringPref("mraAddFavoriteUrl");
		Map<String, String> args = new HashMap<String, String>();
		int mktNum;

		// An mlsId of 0 means unspecified and falls back to the configured market number. For
		// example, mlsId 0 with a configured market number of 12 sends mls_id=12, while mlsId 7
		// sends 7.
		mktNum = mlsId == 0 ? config.getIntPref("mraMarketNumber") : mlsId;

		args.put("email_address", authEmail);
		args.put("password", authPass);
		args.put("mls_id", String.valueOf(mktNum));
		args.put("mls_number", mlsNumber);

		// No status check is made here, so deciding whether the add succeeded is left to the
		// caller.
		status = fetchModel(endpointUrl, args, new ResponseStatusMapper());

		return status;
	}

	/**
	 * Send a request to remove a saved favorite from the server
	 * @return ResponseStatus
	 */
	public ResponseStatus removeFavorite(String authEmail, String authPass, int mlsId, String mlsNumber) throws IOException, AldeVexException {
		ResponseStatus status;
		String endpointUrl = config.getStringPref("mraRemoveFavoriteUrl");
		Map<String, String> args = new HashMap<String, String>();
		int mktNum;

		mktNum = mlsId == 0 ? config.getIntPref("mraMarketNumber") : mlsId;

		args.put("email_address", authEmail);
		args.put("password", authPass);
		// The empty-string prefix leaves the value identical to the mls_id built in addFavorite.
		args.put("mls_id", "" + String.valueOf(mktNum));
		args.put("mls_number", mlsNumber);

		status = fetchModel(endpointUrl, args, new ResponseStatusMapper());

		return status;
	}
}
