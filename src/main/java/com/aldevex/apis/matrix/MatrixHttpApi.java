/*
 * Client for the remote API's v2 endpoints, built on BaseHttpService's fetchStream, openStream and
 * fetchModel. Each method builds a URL from apiBaseUrl and either parses the response with a
 * parser or reads it as text. login stores the returned agent id under "matrixId" in the app
 * preferences, where MatrixService reads it for later calls. isSuccessful turns 400 responses into
 * a MatrixApiException and 403 responses into a ResponseException before falling back to the base
 * check.
 */
package com.aldevex.apis.matrix;

import android.content.SharedPreferences;

import com.aldevex.BaseApplication;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.MraApiGateway;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.apis.matrix.model.MatrixContact;
import com.aldevex.apis.matrix.parse.ListingKeysParser;
import com.aldevex.apis.matrix.parse.MatrixContactParser;
import com.aldevex.apis.matrix.parse.SavedSearchParser;
import com.aldevex.apis.mra.response.AgentInfoParser;
import com.aldevex.apis.mra.response.CartInfoParser;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtils;
import com.aldevex.http.error.ResponseException;
import com.aldevex.models.AgentInfo;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.models.SavedSearch;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MatrixHttpApi extends BaseHttpService
{
	private static final String logTag = MatrixHttpApi.class.getSimpleName();

	/**
	 * Each value selects one results endpoint in buildSearchUrl.
	 */
	public enum SearchType { SAVED_SEARCH, CART_CONTENTS, AUTO_EMAILS, CART_CONTENTS_FOR_CONTACT, CONTACT_POSSIBILITIES, CONTACT_FAVORITES }

	private final AppConfig settings;

	private final String apiRoot;
	private final String apiBaseUrl;

	public MatrixHttpApi()
	{
		settings = AppConfig.getInstance();

		apiRoot = settings.getString("mraMatrixApiRoot");

		// A slash is inserted only when the configured root lacks one, so a root of "x" or "x/"
		// both give "x/v2".
		apiBaseUrl = new StringBuilder().append(apiRoot)
				.append(apiRoot.endsWith("/") ? "" : "/")
				.append("v2").toString();
	}

	public AgentInfo login(String username, String password) throws IOException, AldeVexException
	{
		// Login takes two requests: the first gets a SAML response and the server time from the
		// configured path, the second posts that SAML response to Account/Login with a signed date
		// in the URL.
		final boolean addAdditionalHeaders = settings.getBoolean("mraMatrixApiAddAdditionalHeaders");

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("username", username);
		paramsMap.put("password", password);

		String loginJson;
		// With the additional-headers flag set, the first request is a plain fetch and the
		// username and password in paramsMap are not sent; otherwise they are posted.
		if (addAdditionalHeaders)
		{
			//GET login response
			InputStream loginStream = fetchStream(getSamlResponsePath()); //no parameters passed since we're sending headers
			loginJson = HttpUtils.readStream(loginStream);
			Logger.debug(logTag, "Response = " + loginJson);
		}
		else
		{
			InputStream loginStream = openStream(getSamlResponsePath(), paramsMap, HttpMethod.POST);
			loginJson = HttpUtils.readStream(loginStream);
		}

		String samlResponse;
		String serverDateTime;
		try
		{
			JSONObject json = new JSONObject(loginJson);
			samlResponse = json.getString("SAMLResponse");
			serverDateTime = json.getString("DateTime");
		}
		catch (JSONException e)
		{
			// A response that isn't JSON or lacks SAMLResponse or DateTime is reported as bad
			// credentials, whatever the real cause.
			throw new AldeVexException("BAD_LOGIN_CREDENTIALS");
		}

		//POST login
		paramsMap.clear();
		paramsMap.put("SAMLResponse", samlResponse);

		String appId = settings.getString("mraMatrixApiAppId");
		String salt = settings.getString("mraMatrixApiSalt");
		String sig = "";
		try
		{
			// The signature is the md5 of appId, server time and salt concatenated; the server
			// time is then appended after it, so the login URL ends in /appId/<md5><DateTime>.
			sig = MraApiGateway.md5(appId + serverDateTime + salt);
		}
		catch (NoSuchAlgorithmException e)
		{
			// the login is attempted with an empty signature
		}
		String dateSig = sig + serverDateTime;

		AgentInfo agentInfo = fetchModel(buildLoginUrl(appId, dateSig), paramsMap, HttpMethod.POST, new AgentInfoParser());
		// A null result leaves the previously stored agent id in place.
		if (agentInfo != null)
		{
			// update agent id to Shared Preferences
			SharedPreferences.Editor editor = BaseApplication.getAppPreferences().edit();
			editor.putString("matrixId", agentInfo.getAgentID());
			editor.apply();
		}

		return agentInfo;
	}

	public ApiTypeResultList<SavedSearch> getSavedSearches(String agentId) throws IOException, AldeVexException
	{
		return fetchModel(buildSavedSearchesUrl(agentId), new SavedSearchParser());
	}

	public ApiTypeResultList<IMraContact> getContacts(String agentId) throws AldeVexException, IOException
	{
		// Contacts are parsed straight from the raw stream with parseContacts rather than through
		// fetchModel.
		InputStream stream = fetchStream(buildContactsUrl(agentId));
		MatrixContactParser parser = new MatrixContactParser();
		return parser.parseContacts(stream);
	}

	public ApiTypeResultList<String> fetchResults(SearchType type, String id) throws AldeVexException, IOException
	{
		// Passes an empty agent id, which only CART_CONTENTS puts into its URL.
		return requestResults(type, id, "");
	}

	public ApiTypeResultList<String> fetchResultsForCart(SearchType type, String cartId, String agentId) throws AldeVexException, IOException
	{
		return requestResults(type, cartId, agentId);
	}

	private ApiTypeResultList<String> requestResults(SearchType type, String id, String agentId) throws AldeVexException, IOException
	{
		return fetchModel(buildSearchUrl(type, id, agentId), new ListingKeysParser());
	}

	public MatrixContact getContactDetails(String contactId) throws AldeVexException, IOException
	{
		return fetchModel(buildContactDetailsUrl(contactId), new MatrixContactParser());
	}

	public ApiTypeResultList<MraCartInfo> getCarts(String agentId, HomeAnnotation annotation) throws AldeVexException, IOException
	{
		ApiTypeResultList<MraCartInfo> cartInfos;

		// When the config holds a "mraMatrixCartsList", carts are built from it and no request is
		// made; each cart id is the option's position and its count field is -1.
		OptionList cartList = AppConfig.getInstance().getOptionList("mraMatrixCartsList");
		if (cartList != null)
		{
			String propertyType = null;
			if (annotation != null)
				propertyType = annotation.getPropertyType().getExtraValue();

			List<MraCartInfo> carts = new ArrayList<MraCartInfo>(cartList.size());
			for (int i = 0; i < cartList.size(); i++)
			{
				OptionItem option = cartList.getItem(i);
				final String extraValue = option.getExtraValue();
				// An option with an extra value is kept only if it equals the listing's property
				// type ignoring case; options without one, and all options when there is no
				// annotation, are kept. E.g. type "condo" keeps options tagged "Condo" or untagged
				// and drops one tagged "Land".
				if (propertyType != null && extraValue != null)
				{
					if (propertyType.equalsIgnoreCase(extraValue))
						carts.add(new MraCartInfo(Integer.toString(option.getPosition()), option.getValue(), -1));
				}
				else
				{
					carts.add(new MraCartInfo(Integer.toString(option.getPosition()), option.getValue(), -1));
				}
			}
			cartInfos = new ApiTypeResultList<MraCartInfo>(carts);
		}
		else
		{
			cartInfos = fetchModel(buildCartsUrl(agentId), new CartInfoParser());
		}
		return cartInfos;
	}

	public String addToCart(String agentId, int cartId, String listingKey) throws IOException, AldeVexException
	{
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("ListingKey", listingKey);

		final String url = apiBaseUrl + "/GeneralCarts/Add/" + agentId + "/" + cartId;
		InputStream stream = openStream(url, paramsMap, HttpMethod.POST);
		// Returns the raw response body text to the caller.
		return HttpUtils.readStream(stream);
	}

	public void addContactToCart(String agentId, String contactId, String listingKey) throws IOException, AldeVexException
	{
		Map<String, String> paramsMap = new HashMap<String, String>();

		paramsMap.put("ListingKey", listingKey);

		final String url = apiBaseUrl + "/Contacts/CartContents/Add/" + agentId + "/" + contactId;
		// Nothing from the response is returned; only exceptions report failure.
		openStream(url, paramsMap, HttpMethod.POST);
	}

	public MatrixContact addContact(String agentId, String firstName, String lastName, String email, String phoneHome, String phoneOffice, String phoneMobile) throws IOException, AldeVexException
	{
		Map<String, String> paramsMap = new HashMap<String, String>();

		paramsMap.put("FirstName", firstName);
		paramsMap.put("LastName", lastName);
		paramsMap.put("Email", email);
		paramsMap.put("PhoneHome", phoneHome);
		paramsMap.put("PhoneOffice", phoneOffice);
		paramsMap.put("PhoneMobile", phoneMobile);

		final String url = apiBaseUrl + "/Contacts/Add/" + agentId;
		// The six fields are posted as form parameters and the created contact is parsed from the
		// response.
		return fetchModel(url, paramsMap, HttpMethod.POST, new MatrixContactParser());
	}

	public MatrixContact updateContact(String contactId, String firstName, String lastName, String email, String phoneHome, String phoneOffice, String phoneMobile) throws IOException, AldeVexException
	{
		Map<String, String> paramsMap = new HashMap<String, String>();

		paramsMap.put("FirstName", firstName);
		paramsMap.put("LastName", lastName);
		paramsMap.put("Email", email);
		paramsMap.put("PhoneHome", phoneHome);
		paramsMap.put("PhoneOffice", phoneOffice);
		paramsMap.put("PhoneMobile", phoneMobile);

		final String url = apiBaseUrl + "/Contacts/Update/" + contactId;
		return fetchModel(url, paramsMap, HttpMethod.POST, new MatrixContactParser());
	}

	private String buildUrl(String extension)
	{
		return apiBaseUrl + extension;
	}

	private String buildSearchUrl(SearchType type, String id, String agentId)
	{
		String url = null;
		// A SearchType without a case here would leave url null; all six current values are
		// covered.
		switch (type)
		{
		case SAVED_SEARCH:
			url = buildUrl("/SavedSearches/Results") + "/" + id;
			break;
		case CART_CONTENTS:
			url = buildUrl("/GeneralCarts/Contents") + "/" + agentId + "/" + id;
			break;
		case CART_CONTENTS_FOR_CONTACT:
			url = buildUrl("/Contacts/CartContents") + "/" + id;
			break;
		case AUTO_EMAILS:
			url = buildUrl("/AutoEmails/Results") + "/" + id;
			break;
		case CONTACT_POSSIBILITIES:
			url = buildUrl("/Contacts/Possibilities") + "/" + id;
			break;
		case CONTACT_FAVORITES:
			url = buildUrl("/Contacts/Favorites") + "/" + id;
			break;
		}
		return url;
	}

	private String buildLoginUrl(String appId, String param)
	{
		// The param is the signature followed by the server time, as built in login.
		return buildUrl("/Account/Login") + "/" + appId + "/" + param;
	}

	private String getSamlResponsePath()
	{
		return settings.getString("mraMatrixApiPathSamlResponse");
	}

	private String buildSavedSearchesUrl(String agentId)
	{
		return buildUrl("/SavedSearches/Index") + "/" + agentId;
	}

	private String buildContactsUrl(String agentId)
	{
		return buildUrl("/Contacts/Index") + "/" + agentId;
	}

	private String buildContactDetailsUrl(String contactId)
	{
		return buildUrl("/Contacts/Details") + "/" + contactId;
	}

	private String buildCartsUrl(String agentId)
	{
		return buildUrl("/GeneralCarts/Index") + "/" + agentId;
	}

	@Override
	protected boolean isSuccessful(HttpURLConnection connection) throws IOException, AldeVexException
	{
		if (connection != null)
		{
			int responseCode = connection.getResponseCode();
			switch (responseCode)
			{
			// A 403 becomes a ResponseException, which MatrixService treats as a cue to log in
			// again and retry; a 400 reads the error stream and throws a MatrixApiException parsed
			// from it. Other codes, and a null connection, go to the base check.
			case 403:
				throw new ResponseException("Response Code: " + responseCode);
			case 400:
				String errorInfo = HttpUtils.readStream(connection.getErrorStream());
				Logger.error(logTag, "Invalid Matrix Response: " + responseCode + " (" + errorInfo + ")");
				throw new MatrixApiException(errorInfo);
			}
		}
		return super.isSuccessful(connection);
	}
}
