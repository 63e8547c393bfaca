/*
 * Declares the read side of a back-end contact: its identity, name parts, email and phones, its
 * carts, and its other attached objects by kind. Because it is Parcelable, a contact can travel in
 * an Intent or a Bundle between screens.
 */
package com.aldevex.apis;

import android.os.Parcelable;

import java.util.List;

/**
 * A contact of the agent's MLS back end (Matrix, Paragon, ...), as listed, shown and edited by the
 * contact screens.
 */
public interface IMraContact extends Parcelable {

    /**
     * The kinds of objects a contact can hold besides its carts.
     */
    enum Type { SavedSearches, AutoEmails }

    String getId();

    String getDisplayName();

    String getFirstName();

    String getLastName();

    String getEmailAddress();

    String getPrimaryPhone();

    String getOfficePhone();

    String getCellPhone();

    List<MraCartInfo> getCarts();

    <T> List<T> getObjects(Type type);
}
