/*
 * Immutable record of a favorite change for one listing, holding its id, key and resulting
 * favorite state, with only the key exposed.
 */
package com.aldevex.user;

public class FavoriteEvent {
    private String listingKey;
    private int listingId;
    private boolean favorite;

    public FavoriteEvent(int listingId, String listingKey, boolean favorite) {
        super();

        this.listingId = listingId;
        this.listingKey = listingKey;
        this.favorite = favorite;
    }

    public String getListingKey() {
        return listingKey;
    }
}
