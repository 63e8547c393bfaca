/*
 * Acts as a single shared client for the MRA HTTP endpoints. It builds each URL from a base URL
 * and a customer short code that is resolved once at construction. Requests go through the
 * inherited BaseHttpService helpers (openConnection, readResponse, fetchModel, fetchStream,
 * openStream), and an endpoint-specific parser or mapper turns each response body into a model.
 * Account, cart and contact calls pass AldeVexException and IOException up to the caller. The
 * UI-facing lookups check connectivity first and return null or a filled ResponseStatus instead of
 * throwing. Image uploads skip the base helpers and use OkHttp with Basic auth built from stored
 * credentials.
 */
package com.aldevex.apis.mra;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.auth.security.CredentialStore;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.MraApiGateway;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.apis.MraSearchItem;
import com.aldevex.apis.matrix.parse.MatrixContactParser;
import com.aldevex.apis.mra.model.AgentMessage;
import com.aldevex.apis.mra.model.ImageUpdate;
import com.aldevex.apis.mra.model.PartnerAd;
import com.aldevex.apis.mra.model.PhotoOptions;
import com.aldevex.apis.mra.response.AgentInfoParser;
import com.aldevex.apis.mra.response.AutoCompleteParser;
import com.aldevex.apis.mra.response.CartInfoParser;
import com.aldevex.apis.mra.response.ImageUpdateParser;
import com.aldevex.apis.mra.response.ListingKeysParser;
import com.aldevex.apis.mra.response.MessageIdParser;
import com.aldevex.apis.mra.response.PartnerAdParser;
import com.aldevex.apis.mra.response.PhotoOptionsParser;
import com.aldevex.apis.mra.response.StringListParser;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.helpers.ImageHelper;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.ContentType;
import com.aldevex.http.HttpUtils;
import com.aldevex.mappers.MlsListMapper;
import com.aldevex.mappers.ResponseStatusMapper;
import com.aldevex.mappers.SavedSearchMapper;
import com.aldevex.mappers.SubscriptionMapper;
import com.aldevex.models.Agent;
import com.aldevex.models.AgentInfo;
import com.aldevex.models.AgentSubscription;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.models.ApiTypeResultMap;
import com.aldevex.models.MLS;
import com.aldevex.models.ResponseStatus;
import com.aldevex.models.SavedSearch;
import com.aldevex.util.Base64Encoder;
import com.aldevex.util.ConnectivityUtil;
import com.aldevex.util.Logger;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides methods pertaining to the MRA API interface.
 */
public class MraApiClient extends BaseHttpService {
    /**
     * Used only as the Logger tag when getMlsList fails.
     */
    private static final String logTag = MraApiClient.class.getSimpleName();
    /**
     * Read once when the class initializes. The derived URLs below end in a slash, so the segments
     * appended to them carry none of their own.
     */
    protected static final String baseUrl = BaseApplication.getBaseMraUrl();
    protected static final String mlsApiUrl = baseUrl + "/mlsapi/";
    protected static final String mlsUpdateUrl = baseUrl + "/mls-update/";

    /**
     * Created lazily by getInstance and shared by every caller until reset clears it.
     */
    private static MraApiClient instance;
    /**
     * Appended to most endpoint paths. It is fixed for the life of the instance, so a
     * configuration change takes effect only after reset.
     */
    protected String customerShortCode;

    /**
     * Creates the client on the first call and returns that same object on every later call.
     */
    public static MraApiClient getInstance() {
        if (instance == null)
            instance = new MraApiClient();
        return instance;
    }

    /**
     * The next getInstance call builds a new client, which rereads the short code from AppConfig.
     */
    public static void reset() {
        instance = null;
    }

    protected MraApiClient() {
        super();
        AppConfig appConfig = AppConfig.getInstance();

        // TextUtils.isEmpty treats null and "" alike, so a missing mraCustomerShortCode entry also
        // falls back to the general customer short code.
        this.customerShortCode = appConfig.getString("mraCustomerShortCode");
        if (TextUtils.isEmpty(this.customerShortCode)) {
            this.customerShortCode = appConfig.getCustomerShortCode();
        }
    }

    /**
     * Joins the username and password with a colon and Base64-encodes the bytes in the platform
     * default charset. For example, "a" and "b" become the encoded form of "a:b" with the "Basic "
     * prefix.
     */
    private String buildBasicAuth(String username, String password) {
        String encodedCredentials = username + ":" + password;
        encodedCredentials = Base64Encoder.encode(encodedCredentials.getBytes());
        return "Basic " + encodedCredentials;
    }

    /**
     * Sends a GET to Login/<shortCode> with the same Basic value under two header names,
     * Authorization and X-MLS-Authorization. AgentInfoParser then turns the response into the
     * agent's details.
     */
    public AgentInfo login(String username, String password) throws AldeVexException, IOException {
        URL url = new URL(mlsApiUrl + "Login/" + customerShortCode);
        HttpURLConnection conn = openConnection(url, HttpMethod.GET);
        String authorization = this.buildBasicAuth(username, password);
        conn.setRequestProperty("Authorization", authorization);
        conn.setRequestProperty("X-MLS-Authorization", authorization);
        return parseStream(readResponse(conn), new AgentInfoParser());
    }

    public IMraContact updateContact(String contactId, String first, String last, String email, String homePhone, String officePhone, String cellPhone) throws AldeVexException, IOException {
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("FirstName", first);
        requestParams.put("LastName", last);
        requestParams.put("Email", email);
        requestParams.put("PhoneHome", homePhone);
        requestParams.put("PhoneOffice", officePhone);
        requestParams.put("PhoneMobile", cellPhone);
        // contactId is concatenated into the path as-is, so it must already be valid inside a URL
        // path.
        String url = mlsApiUrl + "contacts/" + customerShortCode + "/update/" + contactId;
        return fetchModel(url, requestParams, HttpMethod.POST, new MatrixContactParser());
    }

    /**
     * Sends the same six fields as updateContact but posts them to the add path with no id. The
     * result is the contact that the server sends back.
     */
    public IMraContact addContact(String first, String last, String email, String homePhone, String officePhone, String cellPhone) throws AldeVexException, IOException {
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("FirstName", first);
        requestParams.put("LastName", last);
        requestParams.put("Email", email);
        requestParams.put("PhoneHome", homePhone);
        requestParams.put("PhoneOffice", officePhone);
        requestParams.put("PhoneMobile", cellPhone);
        String url = mlsApiUrl + "contacts/" + customerShortCode + "/add";
        return fetchModel(url, requestParams, HttpMethod.POST, new MatrixContactParser());
    }

    public List<IMraContact> getContacts() throws AldeVexException, IOException {
        String url = mlsApiUrl + "contacts/" + customerShortCode + "/index";
        // Unlike most getters here, this reads the raw stream and calls parseContacts directly
        // instead of going through fetchModel.
        InputStream contactsStream = fetchStream(url);
        MatrixContactParser parser = new MatrixContactParser();
        ApiTypeResultList<IMraContact> mraContacts = parser.parseContacts(contactsStream);
        // A null parse result becomes a new empty list, so callers never receive null from this
        // method.
        if (mraContacts != null) return mraContacts.getResultList();
        return new ArrayList<>();
    }

    /**
     * Reads the same contents URL as getCartItems. CartInfoParser builds full cart records from
     * it, while getCartItems keeps only the listing keys.
     */
    public List<MraCartInfo> getCartInfo() throws AldeVexException, IOException {
        String url = mlsApiUrl + "generalCarts/" + customerShortCode + "/contents";
        ApiTypeResultList<MraCartInfo> cartInfo = fetchModel(url, new CartInfoParser());
        if (cartInfo != null) return cartInfo.getResultList();
        return new ArrayList<>();
    }

    public List<String> getCartItems() throws AldeVexException, IOException {
        String url = mlsApiUrl + "generalCarts/" + customerShortCode + "/contents";
        ApiTypeResultList<String> cartInfo = fetchModel(url, new ListingKeysParser());
        if (cartInfo != null) return cartInfo.getResultList();
        return new ArrayList<>();
    }

    /**
     * The stream returned by openStream is ignored. Success means only that no exception was
     * thrown.
     */
    public void addToCart(String listingKey) throws AldeVexException, IOException {
        Map<String, String> params = new HashMap<>();
        params.put("ListingKey", listingKey);
        this.openStream(mlsApiUrl + "generalCarts/" + customerShortCode + "/add", params, HttpMethod.POST);
    }

    /**
     * Returns the saved searches that SavedSearchMapper builds, or an empty list when the mapper
     * yields null.
     */
    public List<SavedSearch> getSavedSearches() throws AldeVexException, IOException {
        String url = mlsApiUrl + "savedSearches/" + customerShortCode + "/index";
        ApiTypeResultList<SavedSearch> searches = fetchModel(url, new SavedSearchMapper());
        if (searches != null) return searches.getResultList();
        return new ArrayList<>();
    }

    public List<String> getSavedSearchResults(String searchId) throws AldeVexException, IOException {
        // searchId goes into the path unencoded. The results are parsed as a flat list of strings.
        String url = mlsApiUrl + "savedSearches/" + customerShortCode + "/results/" + searchId;
        ApiTypeResultList<String> results = fetchModel(url, new StringListParser());
        if (results != null) return results.getResultList();
        return new ArrayList<>();
    }

    public AgentSubscription getAgentSubscription(String email, String username) throws AldeVexException, IOException {
        // Reads the same Login/<shortCode> URL as login, but without setting any authorization
        // header here. SubscriptionMapper builds the result.
        String url = mlsApiUrl + "Login/" + customerShortCode;
        return fetchModel(url, new SubscriptionMapper());
    }

    public PhotoOptions getPhotoOptions(String imageId) throws AldeVexException, IOException {
        // The image id is appended directly after "images/".
        String url = String.format("%s%s", mlsUpdateUrl + "images/", imageId);
        return fetchModel(url, new PhotoOptionsParser());
    }

    public void uploadImage(String imagePath, String apiPath, Map<String, String> params) throws AldeVexException, IOException {
        // apiPath is appended to baseUrl with no separator, so it must start with its own slash.
        String formattedUrl = String.format("%s%s", baseUrl, apiPath);
        this.postImageMultipart(formattedUrl, imagePath, params);
    }

    /**
     * Serializes the map to a JSON object with Gson and posts it. The response is read only so
     * that server errors surface as exceptions.
     */
    public void postJson(String apiPath, Map<String, String> params) throws AldeVexException, IOException {
        Gson gson = new Gson();
        String json = gson.toJson(params);
        String formattedUrl = String.format("%s%s", baseUrl, apiPath);
        try {
            HttpURLConnection conn = openConnection(new URL(formattedUrl), HttpMethod.POST);
            byte[] data = json.getBytes();
            // Fixed-length streaming must be configured before getOutputStream connects. It also
            // sends Content-Length without buffering the whole body.
            conn.setFixedLengthStreamingMode(data.length);
            conn.setRequestProperty("Content-Type", "application/json");
            OutputStream out = new BufferedOutputStream(conn.getOutputStream());
            out.write(data);
            out.close();
            readResponse(conn);
        } catch (AldeVexException ex) {
            // With no message there is no response text to inspect, so the original exception is
            // rethrown unchanged.
            if (ex.getMessage() == null) {
                throw ex;
            }

            // Strip the generic server message to get the raw response body
            String massError = BaseApplication.getAppResources().getString(R.string.server_unavailable);
            String imageUpdateString = ex.getMessage().replace(massError, "");

            // If the remaining text parses into an ImageUpdate with at least one error message,
            // the server's own message replaces the generic one. Otherwise the original exception
            // is rethrown.
            ImageUpdate imageUpdate = new ImageUpdateParser().parseJson(imageUpdateString);
            if (imageUpdate.getErrorMessages().size() > 0) {
                throw new AldeVexException(imageUpdate.getErrorMessage());
            }

            throw ex;
        }
    }

    /**
     * Behaves like postJson, except that a connection-level IOException is replaced by a fixed
     * user-facing message. Callers see only that text, not the original exception.
     */
    public void postJsonOrFail(String apiPath, Map<String, String> params) throws AldeVexException, IOException {
        Gson gson = new Gson();
        String json = gson.toJson(params);
        String formattedUrl = String.format("%s%s", baseUrl, apiPath);
        try {
            HttpURLConnection conn = openConnection(new URL(formattedUrl), HttpMethod.POST);
            byte[] data = json.getBytes();
            conn.setFixedLengthStreamingMode(data.length);
            conn.setRequestProperty("Content-Type", "application/json");
            OutputStream out = new BufferedOutputStream(conn.getOutputStream());
            out.write(data);
            out.close();
            readResponse(conn);
        } catch (AldeVexException ex) {
            if (ex.getMessage() == null) {
                throw ex;
            }

            // Strip the generic server message to get the raw response body
            String massError = BaseApplication.getAppResources().getString(R.string.server_unavailable);
            String imageUpdateString = ex.getMessage().replace(massError, "");

            ImageUpdate imageUpdate = new ImageUpdateParser().parseJson(imageUpdateString);
            if (imageUpdate.getErrorMessages().size() > 0) {
                throw new AldeVexException(imageUpdate.getErrorMessage());
            }

            throw ex;
        } catch (IOException ex) {
            throw new IOException("An unknown connection error has occurred. Please try again.");
        }
    }

    /**
     * Posts the username and email address under the keys username and email_address. Any response
     * body is ignored.
     */
    public void beginTrial(String username, String emailAddress) throws AldeVexException, IOException {
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("email_address", emailAddress);
        this.openStream(mlsApiUrl + "beginTrial/" + customerShortCode, params, HttpMethod.POST);
    }

    public void notifyExpiredSubscription(String emailAddress) throws AldeVexException, IOException {
        Map<String, String> params = new HashMap<>();
        params.put("email", emailAddress);
        // The host name is built from customerShortCode rather than baseUrl, so each customer is
        // sent to its own host.
        this.openStream("https://" + customerShortCode + ".realtyhost.example/expiredSubscription", params, HttpMethod.POST);
    }

    public void notifyExpiredTrial(String emailAddress) throws AldeVexException, IOException {
        Map<String, String> params = new HashMap<>();
        params.put("email", emailAddress);
        // Uses the same per-customer host as notifyExpiredSubscription, with the expiredTrial
        // path.
        this.openStream("https://" + customerShortCode + ".realtyhost.example/expiredTrial", params, HttpMethod.POST);
    }

    /**
     * Fetches search suggestions for the given term from the configured suggestions service.
     * Returns null when offline or when the request fails.
     */
    public List<MraSearchItem> searchSuggestions(String term, String where) {
        // When offline, this skips the network entirely and returns null.
        if (ConnectivityUtil.isOnline()) {
            // Replaces a null prefix with "" so the concatenation below does not produce the text
            // "null".
            if (where == null) where = "";
            // This local variable shadows the static baseUrl, because suggestions come from a
            // separately configured service.
            String baseUrl = AppConfig.getInstance().getString("searchSuggestionsUrl");
            Map<String, String> params = new HashMap<>();
            params.put("v", "3");
            params.put("q", term);

            String url;
            try {
                // The request path is the caller's prefix followed by the encoded query. If
                // encoding fails, the method returns null instead of throwing.
                url = where + encodeParams(params);
            } catch (UnsupportedEncodingException e) {
                return null;
            }

            try {
                // Sends a GET to the suggestions base with the relative path. Any IO or API
                // failure is printed and the method falls through to return null.
                InputStream is = executeRequest(baseUrl, url, HttpMethod.GET, null, null, null);
                ApiTypeResultList<MraSearchItem> autoCompleteResults = parseStream(is, new AutoCompleteParser());
                return autoCompleteResults.getResultList();
            } catch (IOException | AldeVexException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the whole body as a string. It returns null both when offline and on failure, so
     * callers cannot tell the two cases apart.
     */
    public String fetchText(String url) {
        if (ConnectivityUtil.isOnline()) {
            try {
                InputStream is = fetchStream(url);
                return HttpUtils.readStream(is);
            } catch (AldeVexException | IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void postImageMultipart(String urlString, String imagePath, Map<String, String> params) throws AldeVexException, IOException {
        // Credentials come from CredentialStore first. Each one falls back to the value in shared
        // preferences, and finally to an empty string.
        SharedPreferences sp = BaseApplication.getAppPreferences();
        String username = CredentialStore.getUsername();
        if (TextUtils.isEmpty(username)) {
            username = sp.getString("username", "");
        }
        String password = CredentialStore.getInstance().getPassword();
        if (TextUtils.isEmpty(password)) {
            password = sp.getString("password", "");
        }

        // Scale the image to fit 1280x960 before uploading
        ImageHelper.saveBitmap(imagePath, ImageHelper.fitBitmap(ImageHelper.decodeFile(imagePath), 1280, 960));

        File imageFile = new File(imagePath);
        // The sequence field is always the decimal form of Integer.MAX_VALUE. The file part is
        // sent as image/jpeg under its own file name.
        MultipartBuilder multipartBld = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("sequence", String.valueOf(Integer.MAX_VALUE))
                .addFormDataPart("file", imageFile.getName(), RequestBody.create(MediaType.parse("image/jpeg"), imageFile));

        // A null map is allowed. Entries with an empty or null key or value are skipped instead of
        // being sent as blank fields.
        if (params != null) {
            for (Map.Entry<String, String> item : params.entrySet()) {
                String key = item.getKey();
                String value = item.getValue();
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    multipartBld.addFormDataPart(item.getKey(), item.getValue());
                }
            }
        }

        RequestBody entireReqBody = multipartBld.build();
        URL url = new URL(urlString);
        Request request = new Request.Builder()
                .header("Connection", "Keep-Alive")
                .header("Authorization", buildBasicAuth(username, password))
                .url(url)
                .post(entireReqBody)
                .build();

        // A new OkHttpClient is built for every upload. execute() blocks until the response
        // arrives.
        OkHttpClient client = new OkHttpClient();
        Response response = client
                .newCall(request)
                .execute();

        // A successful status returns without reading the body. A failing status throws only if
        // the parsed ImageUpdate reports no success, and an empty server message is replaced by
        // the generic error string.
        if (!response.isSuccessful()) {
            ImageUpdate imageUpdate = new ImageUpdateParser().parseJson(response.body().string());
            if (!imageUpdate.isSuccess()) {
                String errorMessage = imageUpdate.getErrorMessage();
                if (TextUtils.isEmpty(errorMessage))
                    errorMessage = BaseApplication.getAppResources().getString(R.string.an_error_has_occurred);
                throw new AldeVexException(errorMessage);
            }
        }
    }

    /**
     * Returns the MLS lists keyed as MlsListMapper builds them. It returns null when offline, when
     * the request fails (the error is logged) or when the mapper yields nothing.
     */
    public Map<String, ArrayList<MLS>> getMlsList(double lat, double lng) {
        if (ConnectivityUtil.isOnline()) {
            try {
                Map<String, String> requestData = new HashMap<>();
                requestData.put("detail", "1");
                // Location is sent only when both coordinates are non-zero. For example, (40.7,
                // 0.0) sends neither lat nor lon, only detail=1.
                if (0 != lat && 0 != lng) {
                    requestData.put("lat", lat + "");
                    requestData.put("lon", lng + "");
                }
                ApiTypeResultMap resultMap = fetchModel(baseUrl + "/realtyhost/mlsCheckList",
                        requestData, new MlsListMapper());
                if (null != resultMap) {
                    return resultMap.getResultList();
                }
            } catch (AldeVexException | IOException e) {
                Logger.reportError(logTag, "Exception retrieving MLS List: ", e);
            }
        }

        return null;
    }

    /**
     * Never throws. Every failure is turned into an error title and message on the returned
     * ResponseStatus.
     */
    public ResponseStatus forgotPassword(String customerCode) {
        ResponseStatus responseStatus = new ResponseStatus();
        if (ConnectivityUtil.isOnline()) {
            try {
                String url = baseUrl + "/realtyhost/forgotPasswordPost/realtyhost";
                Map<String, String> requestData = new HashMap<>();
                // The caller's customerCode is sent under the key "username".
                requestData.put("username", customerCode);
                // A separate service configured for ContentType.JSON sends this request, instead
                // of this client's own settings.
                BaseHttpService service = BaseHttpService.create(ContentType.JSON);
                responseStatus = service.fetchModel(url, requestData,
                        HttpMethod.POST, new ResponseStatusMapper());
            } catch (AldeVexException e) {
                e.printStackTrace();
                // API errors and network errors get different fixed texts, so the UI can tell the
                // user which kind of problem occurred.
                responseStatus.setErrorTitle("We’re in a tight spot");
                responseStatus.setError("There seems to be an issue. We have been notified and are working on a fix. Please check back soon.");
            } catch (IOException e) {
                e.printStackTrace();
                responseStatus.setErrorTitle("We spotted a network issue");
                responseStatus.setError("It seems like you may have lost connectivity recently. Please check your internet connection and try again.");
            }
        } else {
            responseStatus.setErrorTitle("Spotty internet connection?");
            responseStatus.setError("Please make sure you are have a connection, then try again.");
        }
        return responseStatus;
    }
    /**
     * Queries the branded-agent check without authentication. The handle and OS type are formatted
     * into the query unencoded, and the handle is left out entirely when it is null.
     */
    public AgentMessage checkBrandedAgent(String agentHandle, String osType) {
        String link;
        AgentMessage agentMessage = null;
        HttpURLConnection urlConnection = null;
        try {

            URL url;
            if (agentHandle != null) {
                link = "https://app.realtyhost.example/brandedagentcheck?h=%s&device_type=Android&os=%s";
                url = new URL(String.format(link, agentHandle, osType));
            } else {
                link = "https://app.realtyhost.example/brandedagentcheck?device_type=Android&os=%s";
                url = new URL(String.format(link, osType));
            }

            urlConnection = (HttpURLConnection) url.openConnection();
            int code = urlConnection.getResponseCode();

            // Only an HTTP 200 response is parsed. Any other status returns null, and so does an
            // IOException.
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream in = urlConnection.getInputStream();
                agentMessage = new MessageIdParser().parse(in);
            }
        } catch (IOException e) {
            return null;
        } finally {
            // The connection is disconnected on every path, including the early return from the
            // catch block.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return agentMessage;
    }

    /**
     * Reads the username and password only from shared preferences, unlike postImageMultipart,
     * which checks CredentialStore first.
     */
    public String getSearchContext(Agent agent) throws IOException, JSONException {
        SharedPreferences sp = BaseApplication.getAppPreferences();
        String username = sp.getString("username", "");
        String password = sp.getString("password", "");
        // Uses the raw mraCustomerShortCode setting instead of customerShortCode, so the general
        // short code is never used as a fallback here.
        String baseUrl = String.format("%s/account/brand/%s", com.aldevex.apis.mra.MraApiClient.baseUrl,
                AppConfig.getInstance().getString("mraCustomerShortCode"));
        Map<String, String> params = new HashMap<>();
        params.put("email_address", username);
        params.put("password", password);
        if (agent != null) {
            params.put("agent_id", agent.getAgentId());
        }
        try {
            InputStream is = fetchStreamWithParams(baseUrl, params);
            String result = MraApiGateway.readStream(is);
            JSONObject root = new JSONObject(result);
            String status = root.optString("status", null);
            String searchContext = root.optString("search-context", null);
            // Returns the context only when status is "success" and search-context is present. A
            // body that is not JSON throws JSONException to the caller.
            if ("success".equals(status) && searchContext != null) {
                return searchContext;
            }
        } catch (AldeVexException e) {
            // A failed request means there is no search context
        }
        return null;
    }

    public double getMortgageRate() throws AldeVexException, IOException {
        // Uses the same raw mraCustomerShortCode setting as getSearchContext.
        String url = String.format("%s/mortgage/current_rate/%s", baseUrl, AppConfig.getInstance().getString("mraCustomerShortCode"));
        InputStream is = fetchStream(url);
        String result = MraApiGateway.readStream(is);
        JsonParser jsonParser = new JsonParser();
        JsonObject child = jsonParser.parse(result).getAsJsonObject();

        // A missing interest_rate gives 0. A body that is not a JSON object makes getAsJsonObject
        // throw instead.
        return null != child && child.has("interest_rate") ? child.get("interest_rate").getAsDouble() : 0;
    }

    public PartnerAd getPartnerAd(String partnerId, int width, int height, double lat, double lng, double latitudeDelta, double longitudeDelta){
        final String FORMAT = "%s/ad/getad/%s/%sx%s/android/%s/%s/%s/%s";
        // %s formats the doubles with their toString form. For example, partner "p1", 320x50, lat
        // 40.5, lng -74.0 and deltas 0.1 and 0.2 give
        // ".../ad/getad/p1/320x50/android/40.5/-74.0/0.1/0.2".
        String url = String.format(FORMAT, baseUrl, partnerId, width, height, lat, lng, latitudeDelta, longitudeDelta);
        PartnerAd ad = null;
        try {
            ad = fetchModel(url, new PartnerAdParser());
            if (ad != null) {
                // The URL that produced the ad is stored on it for later use. Failures are printed
                // and the method returns null.
                ad.setRequestUrl(url);
            }
        } catch (IOException | AldeVexException e) {
            e.printStackTrace();
        }

        return ad;
    }
}
