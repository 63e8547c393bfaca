/*
 * Bridges java.net cookie handling to the Android WebView cookie store, so HTTP connections and
 * web views share one cookie jar. put copies Set-Cookie and Set-Cookie2 header values into the
 * WebView store for the response URI. get reads them back as a single Cookie request header. The
 * inherited CookieStore is never used: the store argument is ignored, and getCookieStore throws.
 */
package com.aldevex.http;

import android.os.Build;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebKitCookieManager extends CookieManager {
    private android.webkit.CookieManager webCookieManager;

    public WebKitCookieManager() {
        this(null, null);
    }

    public WebKitCookieManager(CookieStore store, CookiePolicy cookiePolicy) {
        // Only the policy is passed on; the given store is discarded in favour of the WebView
        // manager fetched below.
        super(null, cookiePolicy);

        webCookieManager = android.webkit.CookieManager.getInstance();
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        String url;

        // Validate the headers
        if (uri == null || responseHeaders == null) {
            // Null arguments are silently ignored here, whereas get throws on them.
            return;
        }

        // Save all the cookies in the WebView cookie store
        url = uri.toString();

        for (String headerKey : responseHeaders.keySet()) {
            // Ignore standard headers
            if (headerKey == null || !isSetCookieHeader(headerKey)) {
                continue;
            }

            for (String headerValue : responseHeaders.get(headerKey)) {
                // Each header value is stored separately against the full response URL.
                webCookieManager.setCookie(url, headerValue);
            }
        }
    }

    public String getCookieHeader(URI uri) {
        String url = uri.toString();
        String cookies;

        cookies = webCookieManager.getCookie(url);

        return cookies;
    }

    public void clearCookies() {
        // API 21 and later use removeAllCookies, and older versions use removeAllCookie. Both
        // clear every cookie, not just those for one URL.
        if (Build.VERSION.SDK_INT >= 21) {
            webCookieManager.removeAllCookies(null);
        }
        else {
            webCookieManager.removeAllCookie();
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        String url;
        String cookies;
        Map<String, List<String>> result;

        if (uri == null || requestHeaders == null) {
            throw new IllegalArgumentException("Argument is null");
        }

        result = new HashMap<String, List<String>>();
        url = uri.toString();
        cookies = webCookieManager.getCookie(url);

        // When the WebView holds no cookies for the URL, the map is left empty instead of carrying
        // an empty Cookie header.
        if (cookies != null) {
            result.put("Cookie", Collections.singletonList(cookies));
        }

        return result;
    }

    @Override
    public CookieStore getCookieStore() {
        throw new UnsupportedOperationException();
    }

    private boolean isSetCookieHeader(String headerKey) {
        return "Set-Cookie".equalsIgnoreCase(headerKey) || "Set-Cookie2".equalsIgnoreCase(headerKey);
    }
}
