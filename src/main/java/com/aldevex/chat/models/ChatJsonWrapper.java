/*
 * Carries a parsed JSONObject through code that works with BaseModel results; getJson returns
 * exactly the object given to the constructor, null included.
 */
package com.aldevex.chat.models;

import com.aldevex.models.BaseModel;

import org.json.JSONObject;

/**
 * Holds a chat response's top-level JSON object (null for an empty body) as a parse result.
 */
public class ChatJsonWrapper extends BaseModel {

    private JSONObject json;

    public ChatJsonWrapper(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }
}
