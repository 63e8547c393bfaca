/*
 * Reads share texts from an optional JSON object, taking each key only when present, and offers
 * them by channel. A null object leaves every field null.
 */
package com.aldevex.models;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareMessages {
	
	private String email;
	@SuppressWarnings("unused")
    private String message;
	private String sms;
	private String social;
	private String subject;
	
	public ShareMessages(JSONObject json) {
		
		if(json != null) {
			try {
				// The has check skips absent keys, which would otherwise throw JSONException and
				// end reading early.
				if(json.has("email")) {
                    email = json.getString("email");
				}
				
				if(json.has("message")) {
                    message = json.getString("message");
				}
				
				if(json.has("sms")) {
                    sms = json.getString("sms");
				}
				
				if(json.has("social")) {
                    social = json.getString("social");
				}
				
				if(json.has("subject")) {
                    subject = json.getString("subject");
				}
				
			} catch (JSONException jsone) {
				// Fields not yet read stay unset
			}
		}
		
	}
	
	public String getHtmlText() {
		// The HTML text comes from the "email" key.
		return email;
	}
	
	public String getText() {
		// Falls back to message when sms is null or empty.
		return !TextUtils.isEmpty(sms) ? sms : message;
	}
	
	public String getAgentText() {
		// The agent text comes from the "social" key.
		return social;
	}
	
	public String getSubject() {
		return subject;
	}

}
