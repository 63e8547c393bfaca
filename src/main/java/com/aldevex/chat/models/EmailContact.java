/*
 * Holds one verified email address, read by Gson from "email".
 */
package com.aldevex.chat.models;

import com.google.gson.annotations.SerializedName;

public class EmailContact {

    @SerializedName("email")
    private String email;

    public String getEmail() {
        return email;
    }
}
