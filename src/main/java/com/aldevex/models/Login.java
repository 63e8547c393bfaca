/*
 * Holds a sign-in outcome: status, error text, agent ID, name, vow registration flag, error type
 * code and favorite listings. getFavorites reduces the favorites to their listing IDs through
 * simplifyList. writeToParcel writes the scalars, then a count followed by that many Favorite
 * entries. The Parcel constructor reads them back in the same order.
 */
package com.aldevex.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Login extends BaseModel implements Parcelable {

    /**
     * Codes for errorType; NONE is the default, and setErrorType stores any int without checking
     * it against these.
     */
    public static final int NONE = 0;
    public static final int NEEDS_PASSWORD = 1;

    private String status;
    private String agentId;

    private String error;
    private String firstName;
    private String lastName;

    private List<Favorite> favoriteListings;
    private boolean vowRegistered;
    private int errorType = NONE;

    public static final Creator CREATOR = new Creator() {
        public Login readLogin(Parcel parcel) {
            return new Login(parcel);
        }

        public Login[] newLoginArray(int size) {
            return new Login[size];
        }

        @Override
        public Login createFromParcel(Parcel in) {
            return readLogin(in);
        }

        @Override
        public Login[] newArray(int size) {
            return newLoginArray(size);
        }
    };

    public Login() {
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getError() {
        // A null error comes back as "", so callers can show or compare it without a null check.
        return error == null ? "" : error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getName() {
        // String.format prints a null part as the text "null"; for example, first "Ann" with a
        // null last name gives "Ann null".
        return String.format("%s %s", firstName, lastName);
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDisplayName() {
        // Gives "Last, First", for example "Lee, Ann".
        return String.format("%s, %s", lastName, firstName);
    }

    /**
     * @return null or a List of String objects representing the listing IDs for the favorites
     */
    public List<String> getFavorites() {
        // A new list is built on each call, so changing the returned list never touches
        // favoriteListings.
        return (favoriteListings != null) ? simplifyList(favoriteListings) : null;
    }

    public void setFavoriteListings(List<Favorite> listings) {
        favoriteListings = listings;
    }

    /**
     * favorites and its elements must be non-null. Order and duplicates are kept.
     */
    public List<String> simplifyList(List<Favorite> favorites) {
        List<String> listingIds = new ArrayList<String>();
        for (Favorite f : favorites) {
            listingIds.add(f.getListingId());
        }
        return listingIds;
    }

    public boolean isVowRegistered() {
        return vowRegistered;
    }

    public void setVowRegistered(boolean vowRegistered) {
        this.vowRegistered = vowRegistered;
    }

    public int getErrorType() {
        return errorType;
    }

    public void setErrorType(int errorType) {
        this.errorType = errorType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        dest.writeString(error);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(agentId);
        // The boolean goes out as byte 1 or 0, and the reader treats only 1 as true.
        dest.writeByte((byte) (vowRegistered ? 1 : 0));
        dest.writeInt(errorType);

        // A null list is written as count 0, so after a round trip it comes back empty rather than
        // null, and getFavorites then returns an empty list.
        int favoritesSize = favoriteListings != null ? favoriteListings.size() : 0;
        dest.writeInt(favoritesSize);
        for (int i = 0; i < favoritesSize; ++i) {
            // writeParcelable also records each entry's class name, which is why the reader passes
            // Favorite's class loader.
            dest.writeParcelable(favoriteListings.get(i), flags);
        }
    }

    protected Login(Parcel in) {
        status = in.readString();
        error = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        agentId = in.readString();
        vowRegistered = in.readByte() == 1;
        errorType = in.readInt();

        int favoritesSize = in.readInt();
        // The list is presized with the count that was written before the entries.
        favoriteListings = new ArrayList<Favorite>(favoritesSize);
        for (int i = 0; i < favoritesSize; ++i) {
            Favorite favorite = in.readParcelable(Favorite.class.getClassLoader());
            // Null entries are dropped, so the list can end up shorter than favoritesSize.
            if (favorite != null) {
                favoriteListings.add(favorite);
            }
        }
    }
}
