/*
 * Builds a form-encoded POST query from a FilterCriteria and app config, sends it to the listing
 * URL taken from config, and parses the JSON reply into a list of HomeAnnotation plus a total
 * count. buildQueryString runs first and stores the criteria, which the later parse and callback
 * steps pass back to the SearchListener. The query is assembled by a chain of append helpers that
 * all write through appendParam into one StringBuilder. Parsed Results go to the listener through
 * onResult, and failures go through onError.
 */
package com.aldevex.http;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.config.AppConfig;
import com.aldevex.models.BaseModel;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.MarketRegion;
import com.aldevex.search.OptionItem;
import com.aldevex.search.PropertyField;
import com.aldevex.search.RangeValue;
import com.aldevex.search.SearchFieldType;
import com.aldevex.search.SearchListener;
import com.aldevex.search.SortField;
import com.aldevex.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PropertySearchWebService extends JsonWebService<FilterCriteria, PropertySearchWebService.Results> {
	/**
	 * Formats request dates (search-field dates and listing-age cutoffs) as yyyy-MM-dd; it is
	 * separate from the reply date format read in parseResults.
	 */
	protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	private SearchListener listener;
	private String sponsoringAgentId;
	/**
	 * Set by buildQueryString and reported back in every listener callback, so it is null until a
	 * query has been built.
	 */
	private FilterCriteria criteria;

	public static class Results extends BaseModel {
		public List<HomeAnnotation> mHomeAnnotations;
		public int mTotalAvailable;

		public Results(List<HomeAnnotation> annotations, int totalAvailable) {
			mHomeAnnotations = annotations;
			mTotalAvailable  = totalAvailable;
		}
	}

	public PropertySearchWebService() {
		AppConfig config = AppConfig.getInstance();

		// Parameters go in the request body as a form-encoded string, and the endpoint comes from
		// the "mraListingUrl" config preference.
		setMethod(HttpMethod.POST);
		setEndpoint(config.getStringPref("mraListingUrl"));
	}

	public void setListener(SearchListener listener) {
		this.listener = listener;
	}

	public void setSponsoringAgentId(String sponsoringAgentId) {
		this.sponsoringAgentId = sponsoringAgentId;
	}

	@Override
	protected void applyDefaultHeaders(HttpURLConnection urlConn) {
		super.applyDefaultHeaders(urlConn);

		// The header is sent only when an id is set and non-empty; an empty string behaves the
		// same as null.
		if (!TextUtils.isEmpty(sponsoringAgentId)) {
			urlConn.addRequestProperty("X-Sponsoring-Agent-Id", sponsoringAgentId);
		}
	}

	@Override
	protected String buildParams(Object params) {
		return buildQueryString((FilterCriteria) params);
	}

 	protected String buildQueryString(FilterCriteria criteria) {
 		// The criteria is saved here so parseResults, onError and the notify methods can report it
 		// later.
 		this.criteria = criteria;

		StringBuilder query = new StringBuilder(200);
		AppConfig config = AppConfig.getInstance();
		String searchId;
		String searchTerm;
		int dbVer;
		boolean availAll;
		int marketNumber;
		
		appendParam(query, "app", "android");

		if (config.getBooleanPref("mraUseMarketIdQualifier")) {
			marketNumber = config.getIntPref("mraMarketNumber");
			appendParam(query, "market", String.valueOf(marketNumber));
		}

		searchId = criteria.getSearchText();

		if (searchId != null && searchId.length() > 0) {
			appendParam(query, "savedsearchid", searchId);
		}

		searchTerm = criteria.getSearchTerm();

		if (!TextUtils.isEmpty(searchTerm)) {
			appendParam(query, "agent", searchTerm);
		}

		dbVer = config.getIntPref("mraDatabaseVersion");

		if(dbVer > 0) {
			appendParam(query, "dbv", Integer.toString(dbVer));
		}

		appendUserCredentials(query, criteria);
		appendPagingParams(query, criteria);
		appendSortParam(query, criteria);
		appendMlsParams(query, criteria);

		String region = criteria.getRegionName();
		boolean noRegion = TextUtils.isEmpty(region);
		// Search fields are sent either when no region name is set or when the criteria's
		// "all_with_search" flag asks for them alongside a region.
		availAll = noRegion || criteria.getBooleanValue("all_with_search");

		if (availAll) {
			appendSearchFields(query, config.getBundleListPref("mraSearchFieldList"), criteria);
		}

		// Map, geo, location and extra parameters are added only for searches with neither a
		// region name nor a search term.
		if (noRegion && TextUtils.isEmpty(criteria.getSearchTerm())) {
			appendZoomBounds(query, criteria);
			appendGeoBounds(query, criteria);
			appendLocationParams(query, criteria);
			appendExtraParams(query, criteria);
		}

		return query.toString();
	}
	
	@Override
	protected void appendParam(StringBuilder query, String name, String value) {
		String encName;
		String encValue;

		// If encoding fails, the error is logged and the parameter is dropped, leaving the query
		// unchanged.
		try {
			encName  = URLEncoder.encode(name,  "UTF-8");
			encValue = URLEncoder.encode(value, "UTF-8");
			
			// The separator goes in only after an existing pair, so the first pair has no leading
			// '&'.
			if (query.length() > 0) {
				query.append('&');
			}
			
			query.append(encName);
			query.append('=');
			query.append(encValue);
		}
		catch (UnsupportedEncodingException e) {
			Logger.error(TAG, "Unsupported encoding type for URL parameter: " + name);
		}
	}
	
	protected void appendSortParam(StringBuilder query, FilterCriteria criteria) {
		final String PARAM_NAME = "sort_by";
		String value = "price_desc";
		String part1;
		String part2;
		SortField field;

		// Only the first sort field counts. For example, LISTING_DATE ascending gives "date_asc",
		// while an unrecognised field name keeps the "price_desc" default.
		if (criteria.getSortFieldCount() > 0) {
			field = criteria.getSortField(0);
			part1 = null;
			part2 = null;
			
			if (field.name.equalsIgnoreCase(PropertyField.PRICE.getName())) {
				part1 = "price_";
			}
			else if (field.name.equalsIgnoreCase(PropertyField.SQR_FOOTAGE.getName())) {
				part1 = "sqft_";
			}
			else if (field.name.equalsIgnoreCase(PropertyField.LISTING_DATE.getName())) {
				part1 = "date_";
			}
			
			if (part1 != null) {
				part2 = (field.order == SortField.SortOrder.ASCENDING) ? "asc" : "desc";
				value = part1 + part2;
			}
		}
		
		appendParam(query, PARAM_NAME, value);
	}

	protected void appendUserCredentials(StringBuilder query, FilterCriteria criteria) {
		try {
			SharedPreferences prefs = BaseApplication.getAppPreferences();

			// Credentials are appended only when the stored "loggedIn" flag is true. Any exception
			// while reading preferences is logged, and no credentials are added.
			if (prefs != null && prefs.getBoolean("loggedIn", false)) {
				appendParam(query, "email_address", prefs.getString("username", ""));
				appendParam(query, "password", prefs.getString("password", ""));
			}
		}
		catch(Exception e) {
			Logger.error(TAG, "Error getting user info from shared preferences");
		}
	}

	protected void appendPagingParams(StringBuilder query, FilterCriteria criteria) {
		final String PARAM_MX    = "mx";
		final String PARAM_MXCAP = "mxcap";
		final String PARAM_ST    = "st";

		int mRangeVal   = -1;
		int mRangeCap   = -1;
		int mPageSize   = 0;

		mRangeVal = criteria.getPageOffset();

		// An offset of 0 is still sent; only -1 suppresses "mx".
		if (mRangeVal != -1) {
			appendParam(query, PARAM_MX, String.valueOf(mRangeVal));
		}

		mRangeCap = criteria.getSortIndex();

		// Both -1 and 0 suppress "mxcap", and "st" below needs a positive limit.
		if (mRangeCap != -1 && mRangeCap != 0) {
			appendParam(query, PARAM_MXCAP, String.valueOf(mRangeCap));
		}

		mPageSize = criteria.getLimit();

		if (mPageSize > 0) {
			appendParam(query, PARAM_ST, String.valueOf(mPageSize));
		}
	}

	protected void appendMlsParams(StringBuilder query, FilterCriteria criteria) {
		final String PARAM_MLS = "mls";
		final String PARAM_UID = "uid";

		String region = criteria.getRegionName();
		
		// A region name produces a single "mls" pair; without one, each list id is repeated as
		// "mls[]", so the two forms never appear together.
		if (region != null && region.length() > 0) {
			appendParam(query, PARAM_MLS, region);
		}
		else {
			String[] ids = criteria.getListIds();
			
			if (ids != null) {
				for (String id : ids) {
					appendParam(query, PARAM_MLS + "[]", id);
				}
			}
		}

		String[] uids = criteria.getSecondaryIds();
			
		// The "uid[]" entries and "mls_id" are added whether or not a region name was given.
		if (uids != null) {
			for (String id : uids) {
				appendParam(query, PARAM_UID + "[]", id);
			}
		}
			
		int mlsId = criteria.getMaxResults();
		
		if (mlsId != 0) {
			appendParam(query, "mls_id", String.valueOf(mlsId));
		}
	}

	protected void appendLocationParams(StringBuilder query, FilterCriteria criteria) {
		final String PARAM_ADDRESS = "address";

		// In GPS mode no location parameter is sent. For other search types not listed in the
		// switch, nothing is sent either.
		if (!criteria.isGpsMode()) {
			switch (criteria.getSearchType()) {
				case REGION_LIST:
					appendCityOrZipParam(query, criteria);
					break;
				case LIST:
					String address = criteria.getCityName();

					if (!TextUtils.isEmpty(address)) {
						appendParam(query, PARAM_ADDRESS, address);
					}
					break;
			}
		}			
	}

	protected void appendCityOrZipParam(StringBuilder query, FilterCriteria criteria) {
		final String PARAM_ZIP  = "zip_code";
		final String PARAM_CITY = "city";
		boolean isZipCode = false;
		String region     = criteria.getRegionId();

		if (region != null) {
			int size = region.length();
			
			// The id counts as a zip code only if it has exactly five characters and all are
			// digits. For example, "12345" becomes zip_code, while "1234a" or "Boston" become
			// city.
			if (size == 5) {
				isZipCode = true;
			
				for(int i = 0; isZipCode && i < size; i++) {
					isZipCode = Character.isDigit(region.charAt(i));
				}
			}

			if (isZipCode) {
				appendParam(query, PARAM_ZIP,  region);
			}
			else {
				appendParam(query, PARAM_CITY, region);
			}
		}
		else {
			Logger.warn(TAG, "Null value for city or Zip Code.  No argument added.");
		}
	}

	/**
	 * Each bundle describes one configurable field. Bundles with no "fieldName" or an empty
	 * "listingUrlParam" are skipped, and the field type chooses how criteria values become
	 * parameters.
	 */
	protected void appendSearchFields(StringBuilder args, ArrayList<Bundle> searchFields, FilterCriteria criteria) {
		String fieldName;
		String paramName;
		SearchFieldType fieldType;
		DecimalFormat format;
		
		if (searchFields != null) {
			// "#.###" drops trailing zeros and keeps up to three decimals, so 2.0 is sent as "2"
			// and 1500.25 as "1500.25".
			format = new DecimalFormat("#.###");
			
			for (Bundle bundle : searchFields) {
				fieldName = bundle.getString("fieldName");

				if (fieldName != null) {
					paramName = bundle.getString("listingUrlParam");

					if (paramName != null && paramName.length() > 0) {
						fieldType = SearchFieldType.fromString(bundle.getString("fieldType"));

						switch (fieldType) {
							case OPTION_LIST:
								PropertyField field = PropertyField.fromString(fieldName);
								ArrayList<OptionItem> options = criteria.getOptionValues(fieldName);
								String value;
								String key;

								if (options != null) {
									// Each selected option adds its own pair, so the same key can
									// repeat in the query.
									for (OptionItem option : options) {
										value = null;
										key = paramName;

										if (field == PropertyField.LISTING_DATE) {
											long listingDaysBack = 0;
											long listingTime    = 0;

											listingDaysBack = option.getIntValue();
											// Converts a number of days into a cutoff date. For
											// example, 7 days subtracts 604800000 ms from now and
											// sends the resulting day as yyyy-MM-dd.
											listingTime = System.currentTimeMillis() - (listingDaysBack * 86400000L);	// 1000 * 60 * 60 * 24 = milliseconds
											value = dateFormat.format(new Date(listingTime));
										}
										else {
											value = option.getKey();
										}

										// Non-empty match text gives "group_<matchText>_<param>".
										// Otherwise MatchType.ALL gives "group_<param>", and
										// anything else keeps the plain parameter name.
										if (!TextUtils.isEmpty(option.getMatchText()) || option.getMatchType() == OptionItem.MatchType.ALL) {
											if (!TextUtils.isEmpty(option.getMatchText())) {
												key = "group_" + option.getMatchText() + "_" + paramName;
											}
											else if (option.getMatchType() == OptionItem.MatchType.ALL) {
												key = "group_" + paramName;
											}
										}

										if (value != null) {
											appendParam(args, key, value);
										}
									}
								}
								break;
							case DATE:
								Date date = criteria.getDateValue(fieldName);

								if (date != null) {
									appendParam(args, paramName, dateFormat.format(date));
								}
								break;
							case CHECKBOX:
								// The default is "1" or "0", replaced by the bundle's
								// "valueIfChecked" or "valueIfBlank" when the matching one is
								// non-empty. A checkbox field is therefore always sent.
								value = criteria.getBooleanValue(fieldName) ? "1" : "0";

								if (!TextUtils.isEmpty(bundle.getString("valueIfChecked")) && criteria.getBooleanValue(fieldName)) {
									value = bundle.getString("valueIfChecked");
								}
								else if (!TextUtils.isEmpty(bundle.getString("valueIfBlank")) && !criteria.getBooleanValue(fieldName)) {
									value = bundle.getString("valueIfBlank");
								}

								appendParam(args, paramName, value);
								break;
							case MIN_RANGE:
							case MAX_RANGE:
							case MIN_MAX_RANGE:
								RangeValue range = criteria.getRangeValue(fieldName);
								double rangeValue;

								if (range != null) {
									rangeValue = range.getMin();

									// Integer.MIN_VALUE and Integer.MAX_VALUE act as "no bound"
									// markers, so an open side of the range is left out of the
									// query.
									if (rangeValue != Integer.MIN_VALUE) {
										appendParam(args, "min_" + paramName, format.format(rangeValue));
									}

									rangeValue = range.getMax();

									if (rangeValue != Integer.MAX_VALUE) {
										appendParam(args, "max_" + paramName, format.format(rangeValue));
									}
								}
								break;
						}
					}
				}
			}
		}
	}

	protected void appendZoomBounds(StringBuilder query, FilterCriteria criteria) {
		boolean useZoomBounds;

		// The flag is read from the criteria, not from AppConfig. The bounds are sent only when it
		// is set and a region object exists.
		useZoomBounds = criteria.getBooleanValue("mraEnableZoomLevelEnhancements");

		if (useZoomBounds) {
			MarketRegion region = criteria.getRegion();
			
			if (region != null) {
				appendParam(query, "ltmn", String.valueOf(region.getMinLatitude()));
				appendParam(query, "lnmn", String.valueOf(region.getMinLongitude()));
				appendParam(query, "ltmx", String.valueOf(region.getMaxLatitude()));
				appendParam(query, "lnmx", String.valueOf(region.getMaxLongitude()));
			}
		}		
	}

	protected void appendGeoBounds(StringBuilder query, FilterCriteria criteria) {
		boolean use;

		// Uses the same flag as appendZoomBounds; the school district value is sent under
		// "geo_bounds".
		use = criteria.getBooleanValue("mraEnableZoomLevelEnhancements");

		if (use) {
			String region = criteria.getSchoolDistrict();
			
			if (!TextUtils.isEmpty(region)) {
				appendParam(query, "geo_bounds", region);
			}
		}
	}

	/**
	 * Empty hook that runs last in the no-region, no-term branch of buildQueryString.
	 */
	protected void appendExtraParams(StringBuilder query, FilterCriteria criteria) {
	}

	@Override
	protected Object transform(Object srcData) throws Exception {
		// The cast assumes the base class hands over the response as a JSONTokener.
		JSONTokener tokens = (JSONTokener) srcData;
		return parseResults(tokens);
	}

	@Override
	protected void onCancelledWithResult(Object output) {
		// A result produced before cancellation is passed to notifySearchStarted, which reports
		// onSearchFinished rather than delivering the annotations.
		Results results = (Results) output;

		notifySearchStarted(results);
	}

	@Override
	protected void onResult(Object output) {
		Results results = (Results) output;
		notifySearchCompleted(results);
	}

	@Override
	protected void onError(Exception e) {
		if (listener != null) {
			listener.onSearchError(criteria, e);
		}
	}

	protected Results parseResults(JSONTokener tokens) throws Exception {
		JSONObject root = new JSONObject(tokens);
		// If the reply has no "results" array, null is returned and notifySearchCompleted then
		// stays silent.
		JSONArray arr = root.optJSONArray("results");
		Results results = null;

		if (arr != null) {
			AppConfig config = AppConfig.getInstance();
			String dateFormat = config.getDateFormat();
			int len = arr.length();
			int available = root.optInt("tot", 0);
			JSONObject item;
			List<HomeAnnotation> annotations = new ArrayList<HomeAnnotation>(len);
	
			// A cancel request stops parsing midway, so the list may hold fewer than len items.
			for (int i = 0; !isCancelRequested() && i < len; i++) {
				item = (JSONObject) arr.get(i);
				annotations.add(new HomeAnnotation(item, dateFormat));
			}
	
			if (listener != null) {
				// The listener may filter or replace the list before it is wrapped; the count from
				// "tot" (0 if missing) is kept as given.
				annotations = listener.processAnnotations(criteria, annotations, available);
			}
	
			results = new Results(annotations, available);
		}

		return results;
	}

	protected void notifySearchStarted(Results results) {
		if (listener != null) {
			listener.onSearchFinished(criteria);
		}
	}

	protected void notifySearchCompleted(Results results) {
		// Null results, such as a reply without "results", produce no callback at all.
		if (listener != null && results != null) {
			listener.onSearchResults(criteria, results.mHomeAnnotations, results.mTotalAvailable);
		}
	}
}
