/*
 * Holds the lists of verified email and SMS contacts as read by Gson. Either list stays null when
 * its key is absent from the JSON.
 */
package com.aldevex.chat.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VerifiedAddresses {

    @SerializedName("email")
    private List<EmailContact> emails;

    @SerializedName("sms")
    private List<SmsContact> smsList;

    public List<EmailContact> getEmails() {
        return emails;
    }

    public List<SmsContact> getSmsList() {
        return smsList;
    }
}
