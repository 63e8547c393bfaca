/*
 * Holds one verified SMS number, read by Gson from "sms".
 */
package com.aldevex.chat.models;

import com.google.gson.annotations.SerializedName;

public class SmsContact {

    @SerializedName("sms")
    private String sms;

    public String getSms() {
        return sms;
    }
}
