/*
 * Static helpers for the HTTP layer: building device and app identification headers from config
 * and preferences, checking a URL's host against fixed domain patterns, and reading a stream fully
 * into bytes or a string.
 */
package com.aldevex.http;

import android.content.SharedPreferences;
import android.os.Build;

import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.util.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class HttpUtils {
    private static final String logTag = HttpUtils.class.getSimpleName();

    public static Map<String, String> buildHeaders(SharedPreferences prefs) {
        AppConfig config = AppConfig.getInstance();

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", config.getString("mraUserAgent"));
        headers.put("X-Device-Model", Build.MODEL);
        headers.put("X-Device-Type", BaseApplication.isTablet() ? "tablet" : "phone");
        headers.put("X-Device-Version", Build.VERSION.RELEASE);
        // Sends an empty device id when none has been stored yet.
        headers.put("X-Udid", prefs.getString("deviceId", ""));
        headers.put("X-App-Name", config.getAppName());
        headers.put("X-App-Version", BaseApplication.getVersionName() + " (" + BaseApplication.getVersionCode() + ")");
        headers.put("X-App-Theme", config.getAppTheme());

        return headers;
    }

    public static boolean isTrustedServer(String url) {
        boolean trusted = false;
        try {
            String host = new URI(url).getHost();
            // URIs without an authority (relative or opaque) have no host
            trusted = host != null && host.matches("(.*\\.listingservice\\.example$)|(.*\\.propertyfinder\\.example$)");
        } catch (URISyntaxException e) {
            // A malformed URL is logged and treated as untrusted.
            e.printStackTrace();
        }

        Logger.debug(logTag, "isTrustedServer? " + trusted);

        return trusted;
    }

    // Buffers the whole stream in memory and returns a re-readable copy
    public static InputStream copyStream(InputStream input) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        // read returns -1 at end of stream; every chunk read is kept in memory, and the input
        // stream is left open.
        while ((len = input.read(buf)) > -1) {
            baos.write(buf, 0, len);
        }
        baos.flush();

        return new ByteArrayInputStream(baos.toByteArray());
    }

    public static String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            // Decodes with the platform default charset.
            br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = br.readLine()) != null) {
                // readLine strips line terminators and lines are joined without a separator, so
                // "a\nb" becomes "ab".
                sb.append(line);
            }
        } catch (IOException e) {
            // A read error is swallowed, and whatever text was read before it is returned.
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

}
