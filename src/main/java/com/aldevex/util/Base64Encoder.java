package com.aldevex.util;

import android.util.Base64;

/**
 * Base64 encoding for HTTP headers.
 */
public class Base64Encoder {

    /**
     * Standard Base64 on one line (no line breaks), as the Basic Authorization header needs.
     */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
