/*
 * Callback pair through which FavoritesManager reports a completed favorite change or a failed one
 * for a listing key.
 */
package com.aldevex.user;

public interface FavoritesListener {
    public void onFavoriteChanged(FavoriteEvent event);
    public void onFavoriteError(Exception error, String listingKey);
}
