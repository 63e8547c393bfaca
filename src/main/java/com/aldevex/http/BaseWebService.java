/*
 * Runs one HTTP call as an AsyncTask template: the subclass turns the first parameter into a
 * string, then performRequest builds the URL, opens a connection, adds headers, writes a POST
 * body, checks the status and hands the stream to the subclass's parseResponse and transform.
 * Exceptions from prepare and the request are caught in doInBackground and held in error, and
 * onPostExecute on the main thread then calls onError or onResult. Cancellation is checked between
 * steps through an external Cancelable when one is set, otherwise through the task's own flag.
 * runSync runs the same steps on the calling thread without onPostExecute.
 */
package com.aldevex.http;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.util.Cancelable;
import com.aldevex.util.Logger;
import com.aldevex.util.ProxySettings;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public abstract class BaseWebService<ParamType, RawDataType, ProgressType, ResultType> extends AsyncTask<ParamType, ProgressType, ResultType>
{
	protected static final String TAG = BaseWebService.class.getSimpleName();

	/**
	 * Set on the background thread and read in onPostExecute.
	 */
	private Exception error;
	private String endpoint;
	/**
	 * When set, it replaces the AsyncTask cancelled flag in isCancelRequested.
	 */
	private Cancelable cancelSignal;
	protected enum HttpMethod { GET, POST }
	private HttpMethod method;

	// web service request headers
	private String clientVersionHeader;
	private String clientVersion;
	private String userAgent;

	/**
	 * The empty defaults are replaced by config values; applyDefaultHeaders skips any that end up
	 * empty.
	 */
	public BaseWebService()
	{
		clientVersionHeader = "";
		clientVersion = "";
		userAgent = "";
		method = HttpMethod.POST;

		AppConfig config = AppConfig.getInstance();

		this.clientVersion = config.getString("mraDefaultClientVersion");
		this.clientVersionHeader = config.getString("mraClientVersionHeader");
		this.userAgent = config.getString("mraUserAgent");
	}

	public void setMethod(HttpMethod method)
	{
		this.method = method;
	}

	public String getEndpoint()
	{
		return endpoint;
	}

	public void setEndpoint(String endpoint)
	{
		this.endpoint = endpoint;
	}

	public void setCancelSignal(Cancelable cancelSignal)
	{
		this.cancelSignal = cancelSignal;
	}

	/**
	 * Failures inside the try in doInBackground are caught there, so they show up here as a null
	 * result with no onError call.
	 */
	public ResultType runSync(ParamType param) throws Exception
	{
		return doInBackground(param);
	}

	// Template Pattern
	@Override
	protected ResultType doInBackground(ParamType... params)
	{
		ResultType result = null;

		// get parameters
		ParamType parameters = params != null && params.length > 0 ? params[0] : null;
		// Only the first parameter is used and may be null. buildParams runs outside the try, so
		// its exceptions escape doInBackground instead of reaching onError.
		String arguments = buildParams(parameters);

		try
		{
			prepare(params);
			// Uses the endpoint and method fields as they are when the task runs, so both must be
			// set before execution.
			result = performRequest(endpoint, arguments, method);
		}
		catch (Exception e)
		{
			Logger.logErrorWithCause(TAG, "Error calling web service", e);
			error = e;
		}

		return result;
	}

	protected void prepare(ParamType... params) throws Exception
	{
		// optional execution logic
	}


	@Override
	protected void onCancelled(ResultType result)
	{
		onCancelledWithResult(result);
	}

	/**
	 * Both cancellation callbacks route to one hook; this one passes null.
	 */
	@Override
	protected void onCancelled()
	{
		onCancelledWithResult(null);
	}

	/**
	 * An error takes priority, so a failed request never reaches onResult.
	 */
	@Override
	protected void onPostExecute(ResultType result)
	{
		if (error != null)
			onError(error);
		else
			onResult(result);
	}

	/**
	 * Returns null when cancellation is seen at any checkpoint or parseResponse returns null.
	 */
	protected ResultType performRequest(String endpoint, String params, HttpMethod httpMethod) throws Exception
	{
		ResultType webServiceResult = null;
		HttpURLConnection connection = null;

		try
		{
			URL url = buildUrl(endpoint, params, httpMethod);
			Logger.debug(TAG, "Url: " + url.toString());
			Logger.debug(TAG, "Parameters: " + params);

			connection = openConnection(url, httpMethod);

			applyDefaultHeaders(connection);

			if (!isCancelRequested() && httpMethod == HttpMethod.POST)
			{
				writeBody(connection, params);
			}

			if (!isCancelRequested())
			{
				// Opening the input stream comes before checkResponseCode, so 4xx and 5xx statuses
				// already fail here with an IOException from HttpURLConnection.
				InputStream responseStream = connection.getInputStream();

				if (checkResponseCode(connection))
				{
					RawDataType rawData = parseResponse(connection, responseStream);

					if (!isCancelRequested() && rawData != null)
					{
						webServiceResult = transform(rawData);
					}
				}
			}
		}
		finally
		{
			if (connection != null)
			{
				Logger.debug(TAG, "Closing web service connection");
				connection.disconnect();
			}
		}

		return webServiceResult;
	}

	/**
	 * Any non-null params are appended for GET, so "" still adds a trailing "?". When base URL
	 * replacement is on, every request goes to the base host with its path and query kept.
	 */
	protected URL buildUrl(String address, String params, HttpMethod method) throws MalformedURLException
	{
		URL url;

		if (method == HttpMethod.GET && params != null)
		{
			url = new URL(address + "?" + params);
		}
		else
		{
			url = new URL(address);
		}

		// replace the host with the configured base url if needed
		if (BaseApplication.shouldReplaceBaseUrl())
		{
			URL newUrl = new URL(BaseApplication.getBaseMraUrl());
			url = new URL(newUrl.getProtocol(), newUrl.getHost(), newUrl.getPort(), url.getFile());
		}

		return url;
	}

	protected HttpURLConnection openConnection(URL url, HttpMethod method) throws IOException
	{
		HttpURLConnection connection;

		if (ProxySettings.isProxyEnabled())
		{
			Logger.debug(TAG, "Using proxy: " + ProxySettings.getProxyAddress());
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ProxySettings.getProxyHost(), ProxySettings.getProxyPort()));
			connection = (HttpsURLConnection) url.openConnection(proxy);
			((HttpsURLConnection) connection).setSSLSocketFactory(ProxySettings.getSslSocketFactory());
		}
		else
		{
			connection = (HttpURLConnection) url.openConnection();
		}

		connection.setRequestMethod(method.toString());
		connection.setDoInput(true);
		connection.setReadTimeout(30000);
		connection.setConnectTimeout(30000);

		if (method == HttpMethod.POST)
		{
			connection.setDoOutput(true);
		}

        // Sends "Connection: close" on API levels above HONEYCOMB_MR2.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            connection.setRequestProperty("Connection", "close");
        }

		return connection;
	}

	/**
	 * setRequestProperty replaces earlier values, and the config headers are applied last.
	 */
	protected void applyDefaultHeaders(HttpURLConnection connection)
	{
		if(!TextUtils.isEmpty(userAgent))
			connection.setRequestProperty("User-Agent", userAgent);

		if(!TextUtils.isEmpty(clientVersion))
			connection.setRequestProperty(clientVersionHeader, clientVersion);

		AppConfig config = AppConfig.getInstance();
		config.applyRequestHeaders(connection);
	}

	/**
	 * Sends the params as given, in the platform default charset, with no Content-Type header set
	 * here.
	 */
	protected void writeBody(HttpURLConnection connection, String params) throws IOException
	{
		byte[] contentBytes = params.getBytes();
		connection.setFixedLengthStreamingMode(contentBytes.length);

		OutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
		outputStream.write(contentBytes);
		outputStream.close();
	}

	/**
	 * Adds one encoded pair, with "&" before every pair after the first: ("q","a b") then
	 * ("p","1") gives "q=a+b&p=1". An encoding failure is logged and the pair is dropped.
	 */
	protected void appendParam(StringBuilder builder, String name, String value)
	{
		try
		{
			String encodedName = URLEncoder.encode(name, "UTF-8");
			String encodedValue = URLEncoder.encode(value, "UTF-8");

			if (builder.length() > 0)
			{
				builder.append('&');
			}

			builder.append(encodedName);
			builder.append('=');
			builder.append(encodedValue);
		}
		catch (UnsupportedEncodingException e)
		{
			Logger.error(TAG, "Unsupported encoding type for URL parameter: " + name + "=" + value);
		}
	}

	protected boolean checkResponseCode(HttpURLConnection connection) throws Exception
	{
		int responseCode = connection.getResponseCode();

		// Abort if the response code is in any unexpected range
		if (responseCode / 100 != HttpURLConnection.HTTP_OK / 100)
		{
			throw new Exception("Web service returned error response code " + responseCode);
		}

		return true;
	}

	protected abstract String buildParams(ParamType params);

	protected abstract RawDataType parseResponse(HttpURLConnection connection, InputStream stream) throws IOException;

	protected abstract ResultType transform(RawDataType rawResult) throws Exception;

	protected abstract void onCancelledWithResult(ResultType result);

	protected abstract void onError(Exception e);

	protected abstract void onResult(ResultType result);

	protected boolean isCancelRequested()
	{
		return this.cancelSignal != null ? this.cancelSignal.isCancelled() : isCancelled();
	}
}
