/*
 * Supplies the response-reading step for JSON web services. The whole body is buffered, decoded as
 * UTF-8, trimmed and wrapped in a JSONTokener, which subclasses then parse in their transform
 * step. Reading stops early when cancellation is requested, and in that case no tokener is
 * produced.
 */
package com.aldevex.http;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONTokener;

public abstract class JsonWebService<ParamType, ResultType> extends BaseWebService {

	@Override
	protected Object parseResponse(HttpURLConnection urlConn, InputStream inStream) throws IOException {
		return readJson(urlConn, inStream);
	}

	protected JSONTokener readJson(HttpURLConnection urlConn, InputStream inStream) throws IOException {
        ByteArrayOutputStream buffer;
        byte[] bytes;
        String str = null;
        int len;
        final int BUFFER_SIZE = 4096;	// 4 KB
        JSONTokener tokens = null;

		buffer = new ByteArrayOutputStream();
        bytes = new byte[BUFFER_SIZE];

		// Cancellation is checked before each 4 KB read, so a cancel takes effect between chunks,
		// not during a blocking read.
		while (!isCancelRequested()) {
			len = inStream.read(bytes);

			if (len <= 0) {
				break;
			}

			buffer.write(bytes, 0, len);
		}

		// A cancelled read or an empty body returns null, while a body containing only whitespace
		// throws an IOException instead.
		if (!isCancelRequested() && buffer.size() > 0) {
			bytes = buffer.toByteArray();
			str = new String(bytes, "UTF-8");
			str = str.trim();

			if (TextUtils.isEmpty(str)) {
				throw new IOException("Web service did not return any JSON data");
			}

			tokens = new JSONTokener(str);
		}

		return tokens;
	}
}
