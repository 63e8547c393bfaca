/*
 * Keeps the in-memory set of favorite listing keys for the whole process and syncs changes with
 * the server, one request at a time. add and remove update the set at once, then start a
 * FavoriteTask; its result either keeps the change or reverts it. Outcomes reach listeners held
 * through weak references, and failures also show a toast. favoriteIds is read and written only
 * through synchronized methods, while runningTask acts as a single-flight gate: a second request
 * while one is pending is refused and reported as a failure.
 */
package com.aldevex.user;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.Toast;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.FavoriteHttpApi;
import com.aldevex.models.ResponseStatus;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.Logger;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

public final class FavoritesManager {
    protected static final String TAG = FavoritesManager.class.getSimpleName();

    private final HashSet<String> favoriteIds = new HashSet<>();
    private static FavoritesManager instance = null;
    /**
     * Weak references let listeners be collected without calling removeListener; cleared entries
     * are skipped when notifying.
     */
    private Vector<WeakReference<FavoritesListener>> listeners = new Vector<>();

    /**
     * Non-null from execute until onTaskResult runs, and set and cleared on the main thread.
     */
    FavoriteTask runningTask;

    public static FavoritesManager getInstance() {
        if (instance == null) {
            instance = new FavoritesManager();
        }

        return instance;
    }

    public void addListener(FavoritesListener listener) {
        // Duplicate registrations are detected by identity, so the same object is held only once.
        if (indexOfListener(listener) < 0) {
            listeners.add(new WeakReference<>(listener));
        }
    }

    public void removeListener(FavoritesListener listener) {
        int index = indexOfListener(listener);

        if (index >= 0) {
            listeners.remove(index);
        }
    }

    // WeakReference has no value equality, so compare the referenced listeners
    private int indexOfListener(FavoritesListener listener) {
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.elementAt(i).get() == listener) {
                return i;
            }
        }

        return -1;
    }

    public synchronized void clearFavorites() {
        favoriteIds.clear();
    }


    public synchronized  void addFavoriteId(String listingKey) {
        favoriteIds.add(listingKey);
    }

    /**
     * Replaces the whole set with each listing's getMls value; an empty list empties it.
     */
    public synchronized void setFavorites(List<HomeAnnotation> listings) {
        favoriteIds.clear();

        for (HomeAnnotation listing : listings) {
            favoriteIds.add(listing.getMls());
        }
    }

    protected synchronized void removeFavoriteId(String listingKey) {
        favoriteIds.remove(listingKey);
    }

    public synchronized boolean isFavorite(String listingKey) {
        return favoriteIds.contains(listingKey);
    }


    /**
     * Returns true whenever the user is logged in, even when the request is refused because
     * another is running; false only when logged out.
     */
    public boolean addFavorite(int listingId, String listingKey) {
        boolean result = false;

        if (SessionManager.isLoggedIn()) {
            addFavoriteId(listingKey);

            if (runningTask == null) {
                runningTask = new FavoriteTask(listingId, listingKey, true);
                runningTask.execute();
            }
            else {
                // No request goes out, so the local mark is taken back.
                removeFavoriteId(listingKey);
                // The text names the direction of the running task, and its " favorites already!"
                // ending makes showError display it verbatim.
                String addRemove = runningTask.isAdding() ? "Adding to" : "Removing from";
                notifyFailure(new AldeVexException(addRemove + " favorites already!"), listingKey);
            }

            result = true;
        }

        return result;
    }

    public boolean removeFavorite(int listingId, String listingKey) {
        boolean result = false;

        if (SessionManager.isLoggedIn()) {
            removeFavoriteId(listingKey);

            if (runningTask == null) {
                runningTask = new FavoriteTask(listingId, listingKey, false);
                runningTask.execute();
            }
            else {
                // No request goes out, so the listing is marked again.
                addFavoriteId(listingKey);
                String addRemove = runningTask.isAdding() ? "Adding to" : "Removing from";
                notifyFailure(new AldeVexException(addRemove + " favorites already!"), listingKey);
            }

            result = true;
        }

        return result;
    }

    class FavoriteTask extends AsyncTask<Void, Void, Exception> {
        private boolean adding;
        private int listingId;
        private String listingKey;

        public FavoriteTask(int listingId, String listingKey, boolean adding) {
            super();
            this.listingKey = listingKey;
            this.listingId = listingId;
            this.adding = adding;
        }

        public boolean isAdding() {
            return adding;
        }

        @Override
        public void onPreExecute() {
            // Runs on the main thread before doInBackground, re-applying the change the caller
            // already made.
            if (adding) {
                addFavoriteId(listingKey);
            }
            else {
                removeFavoriteId(listingKey);
            }
        }

        @Override
        public Exception doInBackground(Void[] params) {
            return performRequest(params);
        }

        public Exception performRequest(Void... params) {
            Exception error = null;

            try {
                SharedPreferences prefs = BaseApplication.getAppPreferences();
                // Missing entries are sent as empty strings.
                String username = prefs.getString("username", "");
                String password = prefs.getString("password", "");

                FavoriteHttpApi favoritesApi = new FavoriteHttpApi();

                ResponseStatus response;

                if (adding) {
                    response = favoritesApi.addFavorite(username, password, listingId, listingKey);
                }
                else {
                    response = favoritesApi.removeFavorite(username, password, listingId, listingKey);
                }

                // Only the literal "success" status counts; a null or different status becomes an
                // error carrying the error text, or else the message.
                if (response.getStatus() != null && response.getStatus().equals("success")) {
                    //status already in place, no need to update
                }
                else {
                    Logger.debug(TAG, "Error adding favorite property: #" + listingKey);

                    String message = response.getError() != null ? response.getError() : response.getMessage();
                    error = new Exception(message);
                }
            } catch (Exception e) {
                Logger.logErrorWithCause(TAG, "Exception adding favorite property: #" + listingKey, e);
                e.printStackTrace();

                error = e;
            }

            return error;
        }

        /**
         * On error the early change is reverted; on success the event reports the current
         * isFavorite value.
         */
        public void onTaskResult(Exception error) {
            if (error != null) {
                if (adding) {
                    removeFavoriteId(listingKey);
                }
                else {
                    addFavoriteId(listingKey);
                }

                notifyFailure(error, listingKey);
            }
            else {
                notifySuccess(new FavoriteEvent(listingId, listingKey, isFavorite(listingKey)));
            }

            // Cleared last, so a refused request can only be retried after listeners have been
            // told.
            runningTask = null;
        }

        @Override
        public void onPostExecute(Exception result) {
            onTaskResult(result);
        }
    }

    protected void notifySuccess(FavoriteEvent evt) {
        // This points to the same Vector, not a copy; count is taken once before the loop.
        Vector<WeakReference<FavoritesListener>> copiedListeners = listeners;
        int count = copiedListeners != null ? copiedListeners.size() : 0;

        for (int i = 0; i < count; i++) {
            WeakReference<FavoritesListener> weakRef = copiedListeners.elementAt(i);

            if (weakRef.get() != null) {
                FavoritesListener listener = weakRef.get();

                try {
                    listener.onFavoriteChanged(evt);
                }
                catch (Throwable ex) {
                    Logger.reportError(TAG, "Error notifying favorite listener of success", ex);
                }
            }
        }
    }

    protected void notifyFailure(Exception error, String listingKey) {
        Vector<WeakReference<FavoritesListener>> copiedListeners = listeners;
        int count = copiedListeners != null ? copiedListeners.size() : 0;

        for (int i = 0; i < count; i++) {
            WeakReference<FavoritesListener> weakRef = copiedListeners.elementAt(i);

            if (weakRef.get() != null) {
                FavoritesListener listener = weakRef.get();

                try {
                    listener.onFavoriteError(error, listingKey);
                }
                catch (Throwable ex) {
                    Logger.reportError(TAG, "Error notifying favorite listener of failure", ex);
                }
            }
        }

        showError(error, listingKey);
    }

    private void showError(Exception error, String listingKey) {
        // show message to user
        String message = error.getMessage();

        // A null message, for example when the server sent neither an error nor a message, gets a
        // generic text.
        if (message == null) {
            message = "There was a problem with this listing! Please try later";
        } else if (!message.contains(" favorites already!")) { // show error if its not about adding or removing favorite
            Resources appRes = BaseApplication.getAppResources();
            // Reads the state after the revert: a failed add has removed the key, so isFavorite is
            // false and the adding error is shown; a failed remove has restored it, so the
            // removing error is shown.
            boolean removing = isFavorite(listingKey);

            message = removing ?
                    appRes.getString(R.string.error_removing_favorite) :
                    appRes.getString(R.string.error_adding_favorite);

            // A timeout overrides the resource text with a server-down message.
            if (error instanceof SocketTimeoutException) {
                message = "The server took too long to respond, it may be down. Please try again later.";
            }
        }

        // Uses the application context, so the toast does not depend on any screen still being
        // open.
        Toast.makeText(BaseApplication.getInstance(), message, Toast.LENGTH_LONG).show();
    }
}
