/*
 * Holds a person's name as read by Gson: the given name from "givenname" and the surname from
 * "surname".
 */
package com.aldevex.chat.models;

import com.google.gson.annotations.SerializedName;

public class PersonName {

    @SerializedName("givenname")
    private String givenName;

    @SerializedName("surname")
    private String surname;

    public String getGivenName() {
        return givenName;
    }

    public String getSurname() {
        return surname;
    }
}
