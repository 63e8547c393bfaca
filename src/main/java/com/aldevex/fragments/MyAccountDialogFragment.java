/*
 * Shows the user's account screen: a welcome line built from config flags and a stored name,
 * buttons for logout, favorites and saved searches, and a grid of favorite homes. The grid's
 * column count depends on the measured width, so favorites are restored from saved state or
 * fetched with PropertySearchWebService only after a layout pass that yields a usable width. The
 * search callbacks switch the loading, error and empty views. favoritesLoading and hasError carry
 * that state across onStop/onStart and saved instance state. Button actions dismiss the screen and
 * then post events on AppEventBus for the host to handle.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.FilterCriteria;
import com.aldevex.adapters.FavoritesAdapter;
import com.aldevex.adapters.HsGridLayoutManager;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.UserAccountEvent;
import com.aldevex.http.PropertySearchWebService;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SearchCriteriaFactory;
import com.aldevex.search.SearchListener;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.user.FavoritesManager;
import com.aldevex.user.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class MyAccountDialogFragment extends BaseDialogFragment {

    public static final String TAG = MyAccountDialogFragment.class.getSimpleName();

    /**
     * Posted on AppEventBus by the favorites and saved-search buttons after the screen has been
     * dismissed.
     */
    public enum MyAccountEvent {
        FAVORITES,
        SAVED_SEARCH,
    }

    /**
     * Layout manager for the grid of favorite homes
     */
    HsGridLayoutManager layoutManager;

    /**
     * Adapter which provides views for favorite homes
     */
    FavoritesAdapter favoritesAdapter;

    /**
     * Kept so the visibility helpers can find views later; those helpers do nothing while it is
     * null.
     */
    View rootView;

    /**
     * Tracks whether the error container is visible. It is updated only when that container
     * exists, and it is saved in onSaveInstanceState.
     */
    boolean hasError;

    /**
     * True from loadFavorites until either search callback runs; while it is true, onStart
     * restarts the search and onSaveInstanceState skips saving the adapter's list.
     */
    boolean favoritesLoading;

    /**
     * The search in progress; it is cancelled in onStop and before each new load.
     */
    private PropertySearchWebService searchService;

    public static MyAccountDialogFragment newInstance() {
        MyAccountDialogFragment fragment = new MyAccountDialogFragment();
        // An empty bundle is attached so getArguments is non-null for this fragment.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public int getFallbackStyle() {
        return R.id.user_account_fragment_container;
    }

    @Override
    public View createContentView(LayoutInflater inflater,
                                  ViewGroup container,
                                  final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_account, container, false);
        if (rootView != null) {
            AppConfig appConfig = AppConfig.getInstance();
            // The welcome name is read from the private 'APP_PREFS' store under 'firstName' or
            // 'fullName'.
            SharedPreferences prefs = getActivity().getSharedPreferences(
                    "APP_PREFS",
                    Context.MODE_PRIVATE);

            if (isAlertStyle()) {
                View header = rootView.findViewById(R.id.view_header);
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
            }

            TextView welcomeTextView = (TextView) rootView.findViewById(R.id.welcome_message);
            String welcome = getString(R.string.welcome);
            if (welcomeTextView != null && !TextUtils.isEmpty(welcome)) {
                // The first-name flag wins when both flags are true. With a stored name N,
                // 'Welcome' becomes 'Welcome, N', while an empty name or the literal 'null null'
                // leaves 'Welcome'. With neither flag set, the default 'Welcome' becomes empty and
                // the view is hidden.
                String nameKey = null;
                if (appConfig.getBoolean("mraShowFirstNameOnAccountScreen")) {
                    nameKey = "firstName";
                } else if (appConfig.getBoolean("mraShowFullNameOnAccountScreen")) {
                    nameKey = "fullName";
                }
                if (nameKey != null) {
                    String name = prefs.getString(nameKey, "");
                    if (!TextUtils.isEmpty(name) && !name.equals("null null")) {
                        welcome += ", " + name;
                    }
                } else if (welcome.equals("Welcome")) {
                    welcome = "";
                }
                welcomeTextView.setText(welcome);
                welcomeTextView.setVisibility(TextUtils.isEmpty(welcome) ? View.GONE : View.VISIBLE);
            }

            Button logoutButton = (Button) rootView.findViewById(R.id.btn_logout);
            if (logoutButton != null) {
                String customerShortCode = appConfig.getString("mraCustomerShortCode");
                // matches needs the whole string to fit the pattern, so any short code beginning
                // with 'hs_' hides the logout button and attaches no click handler.
                if (customerShortCode != null && customerShortCode.matches("hs_.*")) {
                    logoutButton.setVisibility(View.GONE);
                } else {
                    logoutButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            confirmLogout(view);
                        }
                    });
                }
            }

            Button myFavoritesButton = (Button) rootView.findViewById(R.id.btn_my_favorites);
            if (myFavoritesButton != null) {
                myFavoritesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onFavoritesClick(v);
                    }
                });
            }

            Button savedSearchesButton = (Button) rootView.findViewById(R.id.btn_saved_searches);
            // The button becomes visible only when the config flag is set; otherwise its
            // visibility from the layout is left unchanged.
            if (savedSearchesButton != null &&
                    appConfig.getBoolean("mraFavoritesSavedSearchesButton")) {
                savedSearchesButton.setVisibility(View.VISIBLE);
                savedSearchesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSavedSearchClick(v);
                    }
                });
            }

            RecyclerView favoritesView = (RecyclerView) rootView.findViewById(R.id.favorites_recycler_view);
            if (favoritesView != null) {
                // Starts with one column; restoreOnLayout sets the real span count once the width
                // is known.
                layoutManager = new HsGridLayoutManager(getActivity(), 1);
                favoritesAdapter = new FavoritesAdapter(getActivity());
                favoritesAdapter.setSmallRows(true);
                favoritesView.setHasFixedSize(true);
                favoritesView.setAdapter(favoritesAdapter);
                favoritesView.setLayoutManager(layoutManager);

                // Restore view state after it has been measured and laid out
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The listener stays attached through layout passes until
                                // restoreOnLayout reports a column count above zero, so favorites
                                // are loaded or restored once.
                                if (restoreOnLayout(rootView, savedInstanceState)) {
                                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            }
                        });
            }

            // Set up retry button
            View retryButton = rootView.findViewById(R.id.btn_retry);
            if (retryButton != null) {
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadFavorites();
                    }
                });
            }

            // Restore error state
            if (savedInstanceState != null) {
                // Restores only the error container's visibility; the favorites list itself is
                // restored later, in restoreOnLayout.
                setErrorVisible(savedInstanceState.getBoolean("hasError"));
            }
        }
        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancels any running search but leaves favoritesLoading true, so onStart starts the
        // search again.
        TaskUtils.cancelTask(searchService, true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A favorites search cancelled in onStop is started again.
        if (favoritesLoading) {
            loadFavorites();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list is saved only when no load is running, so a restore never takes a partial list;
        // without the 'favorites' key, restoreOnLayout fetches from the service instead.
        if (favoritesAdapter != null && !favoritesLoading) {
            outState.putParcelableArrayList("favorites", new ArrayList<>(favoritesAdapter.getAnnotations()));
        }
        outState.putBoolean("hasError", hasError);
    }

    @Override
    public int getTitleResId() {
        return R.string.my_account_title;
    }

    @Override
    public String onHomeSpotterError() {
        return TAG;
    }

    protected void restoreFavorites(Bundle savedInstanceState) {
        if (favoritesAdapter != null && savedInstanceState != null) {
            List<HomeAnnotation> restoredFavorites = savedInstanceState.getParcelableArrayList(
                    "favorites");

            // The adapter receives the list even if it is null; the empty view is updated only for
            // a non-null list.
            favoritesAdapter.setAnnotations(restoredFavorites);
            if (restoredFavorites != null) {
                setEmptyVisible(restoredFavorites.size() == 0);
            }
        }
    }

    public void clearFavorites() {
        // Relies on createContentView having created the adapter, which happens only when the
        // recycler view exists.
        favoritesAdapter.clearAnnotations();
    }

    /**
     * Restore view state after it has been measured and laid out
     */
    protected boolean restoreOnLayout(View view, Bundle savedInstanceState) {
        boolean updatedLayout = false;
        int width = view.getWidth();
        // calculateColumnCount returns 0 only for a zero width while the fragment is attached, and
        // that makes this method return false so the layout listener waits.
        int gridColumnCount = calculateColumnCount(width);

        // Wait until view has been configured
        if (gridColumnCount > 0) {
            layoutManager.setSpanCount(gridColumnCount);

            if (savedInstanceState != null && savedInstanceState.containsKey("favorites")) {
                restoreFavorites(savedInstanceState);
            } else {
                loadFavorites();
            }
            updatedLayout = true;
        }
        return updatedLayout;
    }

    /**
     * Integer division of the width by the column-width dimension. For example, a 1000 px width
     * with a 300 px column gives 3. A 200 px width gives 0, which is raised to 1 because the width
     * is positive, while a width of 0 stays 0. A detached fragment gets 1.
     */
    int calculateColumnCount(int width) {
        int gridColumnCount = 1;
        if (getActivity() != null && isAdded()) {
            gridColumnCount = (int) Math.floor(
                    width / getResources().getDimensionPixelSize(
                            R.dimen.favorites_grid_column_width));
            if (gridColumnCount == 0 && width > 0) {
                gridColumnCount = 1;
            }
        }
        return gridColumnCount;
    }

    void loadFavorites() {
        // Cancels the previous search first, so only one listener updates the views.
        TaskUtils.cancelTask(searchService, true);
        favoritesLoading = true;
        searchService = new PropertySearchWebService();
        searchService.setListener(new SearchListener() {
            @Override
            public void onSearchStarted(FilterCriteria criteria) { }

            @Override
            public List<HomeAnnotation> processAnnotations(FilterCriteria criteria,
                                                           List<HomeAnnotation> annotations,
                                                           int totalCount) {
                // Results are passed through unchanged.
                return annotations;
            }

            @Override
            public void onSearchResults(FilterCriteria criteria,
                                        List<HomeAnnotation> annotations,
                                        int totalCount) {
                // Clears the loading and error views, shows the empty text for zero results, and
                // stores the list in FavoritesManager as well as in the adapter.
                favoritesLoading = false;
                setErrorVisible(false);
                setLoadingVisible(false);
                setEmptyVisible(annotations.size() == 0);
                FavoritesManager.getInstance().setFavorites(annotations);
                favoritesAdapter.setAnnotations(annotations);
            }

            @Override
            public void onSearchError(FilterCriteria criteria, Exception exception) {
                favoritesLoading = false;
                setLoadingVisible(false);
                setErrorVisible(true);
            }

            @Override
            public void onSearchFinished(FilterCriteria criteria) { }
        });
        // Searches with the saved-homes criteria; the error view is hidden and the loading view
        // shown right after the search starts.
        searchService.execute(SearchCriteriaFactory.forSavedHomes());
        setErrorVisible(false);
        setLoadingVisible(true);

        HsAnalytics.logEvent("search", "saved favorites", "from menu");
    }

    void setLoadingVisible(boolean visible) {
        if (rootView != null) {
            View views = rootView.findViewById(R.id.loading_listings_view);
            if (views != null) {
                views.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    void setErrorVisible(boolean visible) {
        if (rootView != null) {
            View errorView = rootView.findViewById(R.id.error_container);
            if (errorView != null) {
                errorView.setVisibility(visible ? View.VISIBLE : View.GONE);
                // hasError changes only together with the view, so it keeps matching what is on
                // screen.
                hasError = visible;
            }
        }
    }

    void setEmptyVisible(boolean visible) {
        if (rootView != null) {
            View emptyView = rootView.findViewById(R.id.empty_text);
            if (emptyView != null) {
                emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    void confirmLogout(View view) {
        // With 'mraConfirmUserLogout' set, a dialog asks first: cancel does nothing and the logout
        // button proceeds. Without the flag, logout happens at once.
        if (AppConfig.getInstance().getBoolean("mraConfirmUserLogout")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.confirm_logout_title);
            builder.setMessage(R.string.confirm_logout_message);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    logout();
                }
            });
            builder.show();
        } else {
            logout();
        }
    }

    void logout() {
        // The session ends before the screen is dismissed, and LOGOUT is posted afterwards, so
        // subscribers see the logged-out state.
        SessionManager.logout();
        dismissOrPop();
        AppEventBus.postEvent(UserAccountEvent.UserAccountAction.LOGOUT);
    }

    void onFavoritesClick(View view) {
        // The screen is dismissed before the event is posted; the host reacts to FAVORITES.
        dismissOrPop();
        AppEventBus.postEvent(MyAccountEvent.FAVORITES);
    }

    void onSavedSearchClick(View view) {
        dismissOrPop();
        AppEventBus.postEvent(MyAccountEvent.SAVED_SEARCH);
        HsAnalytics.logEvent("account", "access saved searches");
    }

}
