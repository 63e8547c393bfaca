/*
 * Client for WalkScore on BaseHttpService. The API key is fixed when the client is built and
 * combined with each CommuteSettings to make the URL. The two calls reach different endpoints and
 * parsers, but both return a WalkScoreResult.
 */
package com.aldevex.commute.services;

import com.aldevex.commute.parsers.WalkScoreParser;
import com.aldevex.commute.parsers.WalkScoreTravelTimeParser;
import com.aldevex.commute.models.CommuteSettings;
import com.aldevex.commute.models.WalkScoreResult;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.helpers.WalkScoreUrls;
import com.aldevex.http.BaseHttpService;

import java.io.IOException;
import java.io.InputStream;

public class WalkScoreService extends BaseHttpService {

	private final String apiKey;

	public WalkScoreService(String apiKey) {
		super();
		this.apiKey = apiKey;
	}

	public WalkScoreResult fetchWalkScore(CommuteSettings settings) throws IOException, AldeVexException {
		InputStream in = fetchStream(WalkScoreUrls.buildPolygonUrl(settings, apiKey));
		return (WalkScoreResult) new WalkScoreParser().parse(in);
	}

	public WalkScoreResult fetchWalkScoreDetails(CommuteSettings settings) throws IOException, AldeVexException {
		// Has the same return type as fetchWalkScore, but its travel-time URL and parser fill it
		// differently.
		InputStream in = fetchStream(WalkScoreUrls.buildTravelTimeUrl(settings, apiKey));
		return (WalkScoreResult) new WalkScoreTravelTimeParser().parse(in);
	}
}
