/*
 * Maps the signed-in user's account record from JSON, keyed by the name in each annotation. The
 * name and contact getters reach into nested PersonName and VerifiedAddresses objects. They return
 * null instead of failing when any level is missing.
 */
package com.aldevex.chat.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserAccount {

    @SerializedName("account-type")
    private String accountType;

    @SerializedName("name")
    private PersonName name;

    @SerializedName("profile")
    private String profile;

    @SerializedName("php-session-id")
    private String phpSessionId;

    @SerializedName("verified-addrs")
    private VerifiedAddresses verifiedAddresses;

    @SerializedName("avatar")
    private String avatar;

    public String getAccountType() {
        return accountType;
    }

    public String getGivenName() {
        // A missing name object gives null, the same result as a missing given name.
        return (name == null) ? null : name.getGivenName();
    }

    public String getProfile() {
        return profile;
    }

    public String getPhpSessionId() {
        return phpSessionId;
    }

    public String getEmail() {
        // Only the first verified email counts. A missing container, a null list or an empty list
        // all give null, and getSms handles SMS numbers the same way.
        String retVal = null;

        if(verifiedAddresses != null) {
            List<EmailContact> emails = verifiedAddresses.getEmails();
            if(emails != null && emails.size() > 0) {
                retVal = emails.get(0).getEmail();
            }
        }

        return retVal;
    }

    public String getSms() {
        String retVal = null;

        if(verifiedAddresses != null) {
            List<SmsContact> list = verifiedAddresses.getSmsList();
            if(list != null && list.size() > 0) {
                retVal = list.get(0).getSms();
            }
        }

        return retVal;
    }

    public String getSurname() {
        return (name == null) ? null : name.getSurname();
    }

    /**
     * The avatar URL, or null when the account has none.
     */
    public String getAvatar() {
        return avatar;
    }
}
