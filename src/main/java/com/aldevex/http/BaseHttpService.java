/*
 * Sends HTTP requests over HttpURLConnection and returns the response body as a stream, or as a
 * model parsed from it. Calls run fetchModel or fetchStream, then openStream, then sendRequest,
 * which encodes the parameter map by the instance's content type, then executeRequest.
 * executeRequest adds a query string for GET and DELETE, may swap the host, opens a configured
 * connection, writes a multipart or POST body and passes the connection to readResponse. A static
 * cookie manager is shared by all instances: cookies from successful responses are stored and sent
 * on later connections. readResponse turns status codes into a returned stream or an exception and
 * disconnects in a finally block.
 */
package com.aldevex.http;

import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.error.ResponseException;
import com.aldevex.http.error.ValidationException;
import com.aldevex.mappers.ErrorMessageMapper;
import com.aldevex.models.BaseModel;
import com.aldevex.util.ConnectivityUtil;
import com.aldevex.util.Logger;
import com.aldevex.util.ProxySettings;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class BaseHttpService
{
    protected static final String TAG = BaseHttpService.class.getSimpleName();
    /**
     * Static, so cookies stored through any instance are sent by every instance, and clearCookies
     * empties them for all.
     */
    private static WebKitCookieManager cookieJar = new WebKitCookieManager();
    /**
     * Per-instance headers added after the config defaults in applyHeaders; null means none are
     * added.
     */
    private Map<String,String> headers;
    /**
     * Selects the parameter format in encodeParams and the Content-Type header that writeBody
     * sends.
     */
    protected final ContentType contentType;

    public static BaseHttpService createForm()
    {
        return new BaseHttpService(ContentType.FORM_URL_ENCODED);
    }

    public static BaseHttpService create(ContentType contentType)
    {
        return new BaseHttpService(contentType);
    }

    /**
     * Only the map reference is kept, so later changes to the caller's map affect requests made
     * afterwards.
     */
    public static BaseHttpService createWithHeaders(Map<String, String> headers)
    {
        return new BaseHttpService(ContentType.FORM_URL_ENCODED, headers);
    }

    protected BaseHttpService()
    {
        this(ContentType.FORM_URL_ENCODED, null);
    }

    protected BaseHttpService(ContentType contentType)
    {
        this(contentType, null);
    }

    protected BaseHttpService(ContentType contentType, Map<String,String> headers)
    {
        this.contentType = contentType;
        this.headers = headers;
    }

    /**
     * A null map encodes to "", so no query string is appended.
     */
    public InputStream fetchStream(String url) throws IOException, AldeVexException
    {
        return openStream(url, null, HttpMethod.GET);
    }

    public InputStream fetchStreamWithParams(String url, Map<String, String> params) throws IOException, AldeVexException
    {
        return openStream(url, params, HttpMethod.GET);
    }

    public InputStream openStream(String url, Map<String, String> params, HttpMethod method) throws IOException, AldeVexException
    {
        return sendRequest(url, params, method, null, null);
    }


    /**
     * Passes "" as params so no query string is added; if fileData is empty, the POST branch sends
     * a zero-length form body instead of a multipart body.
     */
    public InputStream uploadFile(String address, String fieldName, byte[] fileData, ProgressListener listener) throws IOException, AldeVexException
    {
        return executeRequest(address, "", HttpMethod.POST, fieldName, fileData, listener);
    }


    /**
     * Uploads made through this path report no progress because the listener is null.
     */
    public InputStream sendRequest(String url, Map<String,String> params, HttpMethod method, String fileFieldName, byte[] fileData) throws IOException, AldeVexException
    {
        // encode the parameters into a request string
        return executeRequest(url, encodeParams(params), method, fileFieldName, fileData, null);
    }


    /**
     * params must already be encoded. For GET or DELETE a non-empty string is appended after "?",
     * so "/items" with "id=3" becomes "/items?id=3".
     */
    public InputStream executeRequest(String address, String params, HttpMethod method, String fileFieldName, byte[] fileData, ProgressListener listener) throws IOException, AldeVexException
    {

        // if a GET or DELETE request and  we have parameters
        if ((method == HttpMethod.GET || method == HttpMethod.DELETE) && !TextUtils.isEmpty(params))
            address += "?" + params;

        URL url = new URL(address);

        // check if this a trusted server, then replace host if necessary
        if (BaseApplication.shouldReplaceBaseUrl() && HttpUtils.isTrustedServer(address))
        {
            URL newUrl = new URL(BaseApplication.getBaseMraUrl());
            // Takes protocol, host and port from the base URL and keeps the original path and
            // query, so "/v1/items?id=3" is sent to the base host unchanged.
            url = new URL(newUrl.getProtocol(), newUrl.getHost(), newUrl.getPort(), url.getFile());
        }

        // create connection and make request
        HttpURLConnection connection = openConnection(url, method);

        // check for file to upload
        if (fileFieldName != null && fileData != null && fileData.length > 0)
        {
            // A file takes priority over the form body: when both are given, params are not
            // written.
            writeMultipart(connection, fileFieldName, fileData, listener);
        }
        else if(method == HttpMethod.POST)
        {
            // GET and DELETE send no body, since their params were already put in the URL.
            writeBody(connection, params);
        }

        return readResponse(connection);
    }


    /**
     * Checks the network only after the connection is configured, throwing an IOException with the
     * localized no-connection message.
     */
    protected InputStream readResponse(HttpURLConnection connection) throws IOException, AldeVexException
    {
        if (!ConnectivityUtil.isNetworkAvailable())
        {
            throw new IOException(BaseApplication.getAppResources().getString(R.string.no_internet_connection));
        }

        try
        {
            // get response
            if(isSuccessful(connection))
            {
                saveEtag(connection);

                storeCookies(connection);

                // A 422 body is read from the error stream because HttpURLConnection throws from
                // getInputStream for status codes of 400 and above.
                return HttpUtils.copyStream(connection.getResponseCode() == 422 ? connection.getErrorStream() : connection.getInputStream());
            }
            else
            {
                // Reached only when isSuccessful returns false, which happens only for a null
                // connection; every other non-success code throws inside isSuccessful.
                return null;
            }
        }
        finally
        {
            // Runs on success, on the null return and when isSuccessful throws.
            if (connection != null)
                connection.disconnect();
        }
    }


    public <T extends BaseModel> T fetchModel(String url, ResponseParser<?> parser) throws IOException, AldeVexException
    {
        return fetchModel(url, null, HttpMethod.GET, parser);
    }

    public <T extends BaseModel> T fetchModel(String url, Map<String, String> params, ResponseParser<?> parser) throws IOException, AldeVexException
    {
        return fetchModel(url, params, HttpMethod.GET, parser);
    }

    /**
     * T is inferred from the caller's target type, so a parser that returns another type fails
     * with ClassCastException where the result is assigned.
     */
    public <T extends BaseModel> T fetchModel(String url, Map<String,String> params, HttpMethod method, ResponseParser<?> parser) throws IOException, AldeVexException
    {
        InputStream response = openStream(url, params, method);
        return parseStream(response, parser);
    }

    public <T extends BaseModel> T uploadModel(String address, String fieldName, byte[] fileData, ResponseParser<?> parser, ProgressListener listener) throws IOException, AldeVexException
    {
        InputStream response = uploadFile(address, fieldName, fileData, listener);
        return parseStream(response, parser);
    }

    public <T extends BaseModel> T parseStream(InputStream response, ResponseParser<?> parser) throws IOException, AldeVexException
    {
        // A null response yields null without calling the parser.
        return response != null ? (T) parser.parse(response) : null;
    }


    /**
     * Connection-level settings must be made here, before any body is written or a response is
     * read, because HttpURLConnection rejects them once connected.
     */
    protected HttpURLConnection openConnection(URL url, HttpMethod method) throws IOException
    {
        HttpURLConnection connection;

        if (ProxySettings.isProxyEnabled())
        {
            Logger.debug(TAG, "Using proxy: " + ProxySettings.getProxyAddress());
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ProxySettings.getProxyHost(), ProxySettings.getProxyPort()));
            // With the proxy enabled, HTTPS connections use the SSL socket factory from
            // ProxySettings.
            connection = (HttpURLConnection) url.openConnection(proxy);

            if (connection instanceof HttpsURLConnection)
                ((HttpsURLConnection) connection).setSSLSocketFactory(ProxySettings.getSslSocketFactory());
        }
        else
        {
            connection = (HttpURLConnection) url.openConnection();
        }

        // 30-second timeouts; writeMultipart raises both to 120 seconds for uploads.
        connection.setReadTimeout(30000);
        connection.setConnectTimeout(30000);

        connection.setRequestMethod(method.toString());
        connection.setDoInput(true);

        if(method == HttpMethod.POST)
            connection.setDoOutput(true);

        // Default and instance headers go on first, then cookies, then the subclass hook, so
        // configureConnection can override any of them.
        applyHeaders(connection);
        applyCookies(connection);

        configureConnection(connection);

        Logger.debug(TAG, "Url: " + method.toString() + " " + url.toString());
        return connection;
    }

    protected void configureConnection(HttpURLConnection connection)
    {
        // Override in sub classes if needed
    }

    /**
     * Sends one part framed by the boundary line, part headers, raw bytes, CRLF and the closing
     * "--boundary--" line. The boundary is "----" plus the current millis, so millis 1700 gives
     * delimiter lines "------1700" and "------1700--". The part is always labelled image/jpeg with
     * file name "<millis>.jpg". A null connection writes nothing.
     */
    protected void writeMultipart(HttpURLConnection connection, String fieldName, byte[] fileData, ProgressListener listener) throws IOException
    {
        //Start Writing Multipart Request Body
        DataOutputStream out = null;

        if (connection != null)
        {
            connection.setReadTimeout(120000);
            connection.setConnectTimeout(120000);
            connection.setRequestProperty("Connection", "Keep-Alive");
            // A non-positive chunk length selects the default chunk size, so the total body length
            // need not be known in advance.
            connection.setChunkedStreamingMode(-1);

            // Upload POST Data
            String timestamp = "" + System.currentTimeMillis();
            String boundary = "----" + timestamp;
            String twoHyphens = "--";
            String lineEnd = "\r\n";

            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            out = new DataOutputStream(connection.getOutputStream());

            String fileHeader =   "Content-Disposition: form-data;name=\""+ fieldName + "\"; filename=\"" + timestamp +".jpg\"\r\n"
                                + "Content-Type: image/jpeg\r\n\r\n";

            int totalSent = 0;

            out.writeBytes(twoHyphens + boundary + lineEnd);
            out.writeBytes(fileHeader);
            InputStream fis = new ByteArrayInputStream(fileData);
            byte[] buf = new byte[4096];
            int sent;

            //transfer data from the image to DataOutputStream, from that it will be uploaded to server
            while((sent = fis.read(buf)) != -1)
            {
                // Progress is the fraction sent so far: for 10000 bytes read in 4096-byte chunks
                // the listener gets 0.4096, 0.8192 and 1.0.
                out.write(buf, 0, sent);

                if(listener != null)
                {
                    totalSent += sent;
                    // executeRequest only calls this with a non-empty array, so the divisor is
                    // never zero there.
                    listener.onProgress((double)totalSent/(fileData.length));
                }
            }

            out.writeBytes(lineEnd);
            out.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            out.flush();
            out.close();
        }
    }

    /**
     * getBytes uses the platform default charset; the fixed length is the byte count, not the
     * character count, which streaming mode requires to match exactly.
     */
    protected void writeBody(HttpURLConnection connection, String content) throws IOException
    {
        byte[] contentBytes = content.getBytes();

        // Must be set before getOutputStream opens the request.
        connection.setFixedLengthStreamingMode(contentBytes.length);
        connection.setRequestProperty("Content-Type", contentType.type);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            connection.setRequestProperty("Connection", "close");
        }

        // The full body, including any credentials in it, goes to the debug log.
        Logger.debug(TAG, "POST Params: " + content);

        // writes to the stream
        OutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
        outputStream.write(contentBytes);
        outputStream.close();
    }

    protected String encodeParams(Map<String, String> params) throws UnsupportedEncodingException
    {
        return encodeParams(params, contentType);
    }

    /**
     * A null map gives "". Form encoding yields UTF-8 URL-encoded pairs in map iteration order,
     * e.g. {a:"x y", b:"1"} gives "a=x+y&b=1", and an empty map gives "". A null value makes
     * URLEncoder throw. JSON skips pairs whose key or value is null or empty, trims the rest and
     * writes every value as a string, so {" n ":" 5 "} gives {"n":"5"} and an empty map gives
     * "{}".
     */
    protected String encodeParams(Map<String, String> params, ContentType type) throws UnsupportedEncodingException
    {
        if(params == null)
            return "";

        switch (type)
        {
            case FORM_URL_ENCODED:
                // generate url query string
                StringBuilder builder = new StringBuilder();

                for (Map.Entry<String, String> param : params.entrySet())
                {
                    builder.append(URLEncoder.encode(param.getKey(), "UTF-8")).append("=");
                    builder.append(URLEncoder.encode(param.getValue(), "UTF-8")).append("&");
                }

                // Drops the "&" left after the last pair.
                if (builder.length() > 0)
                    builder.deleteCharAt(builder.length() - 1);

                return builder.toString();


            case JSON:
                com.google.gson.JsonObject jsonObject = new com.google.gson.JsonObject();

                for (Map.Entry<String, String> param : params.entrySet())
                {
                    String key = param.getKey();
                    String value = param.getValue();

                    if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value))
                        jsonObject.addProperty(param.getKey().trim(), param.getValue().trim());
                }

                return jsonObject.toString();
        }

        // Reached for any content type other than the two handled above.
        return "";
    }



    /**
     * Constant names double as request method strings through toString.
     */
    public enum HttpMethod
    {
        GET,
        POST,
        DELETE
    }


    /**
     * 200, 201 and 422 count as success. 401 and 403 throw ResponseException, 404 throws
     * ValidationException, and 500 and 503 throw the exception ErrorMessageMapper builds from the
     * error body. Every other code, including other 2xx and all 3xx, throws IOException. Returns
     * false only for a null connection.
     */
    protected boolean isSuccessful(HttpURLConnection connection) throws IOException, AldeVexException
    {
        boolean success = false;

        if (connection != null)
        {
            int response = connection.getResponseCode();

            switch (response)
            {
                case HttpURLConnection.HTTP_OK: // 200
                case HttpURLConnection.HTTP_CREATED: // 201
                case 422:
                    success = true;
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN: // 403
                case HttpURLConnection.HTTP_UNAUTHORIZED: // 401
                    throw new ResponseException("Response Code: " + response);
                case HttpURLConnection.HTTP_NOT_FOUND: // 404
                    throw new ValidationException("Response Code: " + response);
                case HttpURLConnection.HTTP_INTERNAL_ERROR: // 500
                case 503:
                    // try and parse error body
                    throw new ErrorMessageMapper().parseErrors(connection.getErrorStream());
                default:
                    throw new IOException("Unknown HTTP status: " + response);
            }
        }

        return success;
    }

    /**
     * Response headers are stored under the connection's URL; an IOException is printed and
     * swallowed, so a failed store does not fail the request.
     */
    protected void storeCookies(HttpURLConnection connection)
    {
        Map<String, List<String>> headerFields = connection.getHeaderFields();
        URI uri = URI.create(String.valueOf(connection.getURL()));
        try
        {
            cookieJar.put(uri, headerFields);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only responses whose URL contains this path update the saved value; the latest ETag replaces
     * the one under "etagHeader", and apply() writes it asynchronously.
     */
    private void saveEtag(HttpURLConnection connection)
    {
        if(connection.getURL().toString().contains("/customers/app_resource/sampleapp/"))
        {
            String etagHeader = connection.getHeaderField("ETag");

            if (etagHeader != null)
            {
                SharedPreferences.Editor editor = BaseApplication.getAppPreferences().edit();
                editor.putString("etagHeader", etagHeader);
                editor.apply();
            }
        }
    }

    protected void applyCookies(HttpURLConnection connection)
    {
        if (connection != null)
        {
            URI url = null;

            try
            {
                url = connection.getURL().toURI();
            }
            catch (URISyntaxException e)
            {
                e.printStackTrace();
            }

            // When toURI fails, url stays null and is still passed to the cookie manager.
            String cookie = cookieJar.getCookieHeader(url);

            // A null or empty cookie string adds no header.
            if (!TextUtils.isEmpty(cookie))
            {
                Logger.debug(TAG, "Header: Cookie set");
                connection.setRequestProperty("Cookie", cookie);
            }
        }
    }

    public static void clearCookies()
    {
        cookieJar.clearCookies();
    }

    /**
     * addRequestProperty appends rather than replaces, so a key in both the defaults and the
     * instance map is sent with both values. Every header name and value is written to the debug
     * log.
     */
    protected void applyHeaders(HttpURLConnection connection)
    {
        // Apply default headers
        AppConfig config = AppConfig.getInstance();
        Map<String,String> defaultHeaders = config.getDefaultHeaders(connection);

        for(Map.Entry<String, String> entry : defaultHeaders.entrySet())
        {
            Logger.debug(TAG, "Header: " + entry.getKey() + " : " + entry.getValue());
            connection.addRequestProperty(entry.getKey(), entry.getValue());
        }

        // apply any specific headers
        if(headers != null && headers.size() > 0)
        {
            for(Map.Entry<String, String> entry : headers.entrySet())
            {
                Logger.debug(TAG, "Header: " + entry.getKey() + " : " + entry.getValue());
                connection.addRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }
}
