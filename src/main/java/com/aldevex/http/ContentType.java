/*
 * Names the two request body encodings, each carrying the header value sent with it.
 */
package com.aldevex.http;

/**
 * Body encodings that BaseHttpService sends; type is the Content-Type header value.
 */
public enum ContentType {
    FORM_URL_ENCODED("application/x-www-form-urlencoded"),
    JSON("application/json");

    public final String type;

    ContentType(String type) {
        this.type = type;
    }
}
