/*
 * HTTP client for Inrix built on BaseHttpService. Each method builds a URL with CommuteUrls, opens
 * it through fetchStream, hands the stream to a matching parser, and casts the result. The vendor
 * and consumer ids are used only to get a token, and the caller then passes that token to the
 * polygon and route calls.
 */
package com.aldevex.commute.services;

import com.aldevex.commute.parsers.InrixPolygonParser;
import com.aldevex.commute.parsers.InrixRouteParser;
import com.aldevex.commute.parsers.InrixTokenParser;
import com.aldevex.commute.models.CommuteSummary;
import com.aldevex.commute.models.InrixPolygon;
import com.aldevex.commute.models.InrixRoute;
import com.aldevex.commute.models.InrixTokenResult;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.helpers.CommuteUrls;
import com.aldevex.http.BaseHttpService;

import java.io.IOException;
import java.io.InputStream;

public class InrixService extends BaseHttpService {

	private static final String TAG2 = InrixService.class.getSimpleName();

	private final String consumerId, vendorId;

	public InrixService(String vendorId, String consumerId) {
		super();
		this.vendorId = vendorId;
		this.consumerId = consumerId;
	}

	public InrixTokenResult fetchToken() throws IOException, AldeVexException {
		// Network and parse failures are passed up to the caller as IOException or
		// AldeVexException.
		InputStream in = fetchStream(CommuteUrls.buildTokenUrl(vendorId, consumerId));
		return (InrixTokenResult) new InrixTokenParser().parse(in);
	}

	public InrixPolygon fetchPolygon(String token, CommuteSummary settings) throws IOException, AldeVexException {
		InputStream in = fetchStream(CommuteUrls.buildPolygonUrl(token, settings));
		// The parser's result is cast, so any other returned type throws ClassCastException.
		return (InrixPolygon) new InrixPolygonParser().parse(in);
	}

	public InrixRoute fetchRoute(String token, CommuteSummary settings) throws IOException, AldeVexException {
		// Uses the same token and settings as fetchPolygon, but a different URL and parser.
		InputStream in = fetchStream(CommuteUrls.buildRouteUrl(token, settings));
		return (InrixRoute) new InrixRouteParser().parse(in);
	}
}
