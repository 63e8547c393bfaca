/*
 * Drives a search drawer for property listings: a location field with live suggestions above
 * configurable criteria rows grouped into sections, all editing the one FilterCriteria held in the
 * criteria field. Config lists describe the sections and fields, and buildSearchOptions turns them
 * into generated ListViews whose rows open toggles or picker dialogs. Each picker edit is tried on
 * a copy that applyCriteria checks against VOW rules, and only a passing copy replaces the field.
 * A chosen suggestion rewrites the criteria and then the field's icon and text through
 * updateSearchUi. Searches leave as SearchRequestEvent posts on AppEventBus, sometimes only after
 * an async geocode, and VowAccountEvent is received only between onResume and onPause.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.adapters.SearchCriteriaAdapter;
import com.aldevex.adapters.SearchSuggestionAdapter;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.MraSearchItem;
import com.aldevex.apis.mra.MraApiClient;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.VowAccountEvent;
import com.aldevex.events.WebPageEvent;
import com.aldevex.models.SearchCriteria;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.PropertyField;
import com.aldevex.search.RangeValue;
import com.aldevex.search.SearchCriteriaRowType;
import com.aldevex.search.SearchFieldType;
import com.aldevex.search.WidgetType;
import com.aldevex.tasks.BoundaryTask;
import com.aldevex.tasks.GeocodeTask;
import com.aldevex.util.DeviceUtils;
import com.aldevex.util.KeyboardHelper;
import com.aldevex.util.Logger;
import com.aldevex.util.MlsSwitcher;
import com.aldevex.util.RegionPatternMatcher;
import com.aldevex.util.VowFilterUtil;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.LinkSpan;
import com.aldevex.widgets.ProgressButton;
import com.aldevex.widgets.ProgressEditText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * Implements OnCriteriaChangeListener so that slider rows built by buildFieldRows report a new
 * position to onCriteriaChanged, which writes the range straight into criteria without a VOW
 * check.
 */
public class SearchCriteriaFragment extends BaseDialogFragment implements SearchCriteriaAdapter.OnCriteriaChangeListener {

    /**
     * Returned by getFragmentTag and used as the log tag for this class.
     */
    public static final String TAG = SearchCriteriaFragment.class.getSimpleName();

    /**
     * Scroll area holding the criteria sections; it is hidden or made invisible while the
     * suggestion list or a chosen suggestion takes over the drawer, and shown again on clear or
     * refresh.
     */
    protected View searchCriteriaScroll;

    protected ProgressButton searchButton;

    protected View rootView;
    /**
     * The live criteria. Picker and toggle edits replace this field with a validated copy rather
     * than changing it in place, so code that keeps a reference to it across an edit may hold a
     * stale object.
     */
    protected FilterCriteria criteria;
    protected ProgressEditText locationField;
    protected ListView suggestionList;
    protected GeocodeTask geocodeTask;
    protected SearchSuggestionTask searchTask;
    protected BoundaryTask boundedSearchTask;
    protected SearchSuggestionAdapter suggestionAdapter;
    /**
     * Set in onCreate from whether the "searchSuggestionsUrl" config string is non-empty. When
     * false, applySearchState and setKeyboardHeight do nothing and the IME search action clicks
     * the search button instead.
     */
    protected boolean suggestionsEnabled = false;
    /**
     * Lower-cased section name mapped to the id of that section's generated ListView; replaced
     * only when buildSearchOptions runs with saveValues false.
     */
    protected HashMap<String, Integer> sectionIds;
    /**
     * ListView id mapped to that list's rows, in adapter order, so a clicked position indexes
     * straight into the row list.
     */
    protected SparseArray<ArrayList<SearchCriteria>> sectionRows;
    /**
     * Names of fields that some config condition depends on, gathered by checkFieldCondition.
     * Changing one of these fields calls refreshOptions(true) so dependent rows are resolved
     * again.
     */
    protected List<String> conditionFields = new ArrayList<String>();
    /**
     * Display text of edited fields keyed by field name; after a reset the keys carry an "option"
     * prefix instead.
     */
    protected Map<String, String> fieldValues = new HashMap<String, String>();
    /**
     * Snapshot taken before criteria is changed by a suggestion or restored state.
     * applyDefaultValue prefers its checkbox, date and range values over config defaults, and
     * restoreSearchState copies it back into criteria.
     */
    protected FilterCriteria savedCriteria;
    protected AppConfig config;

    /**
     * The three fields below record the list, row and field bundle that last opened a picker; they
     * are saved in instance state so a picker restored after recreation can be wired back to the
     * same row.
     */
    int listViewId;
    int fieldIndex;
    Bundle searchFieldParams;
    /**
     * Set by updateSearchUi to its centerIconVisible argument. While true, geocodeIfNeeded does
     * nothing, clearLocationFocus keeps the field text, and updateSearchUi keeps the current
     * search item.
     */
    protected boolean centeredOnMap;
    /**
     * While true, text changes in the location field start no SearchSuggestionTask; raised while
     * selection code writes text into the field so that writing it does not trigger a new lookup.
     */
    protected boolean suppressSuggestions;
    /**
     * Last keyboard height applied to the suggestion list, so layoutListener only resizes when the
     * value changes.
     */
    protected int keyboardHeight;
    /**
     * Full height of the suggestion list, measured once after its first layout; setKeyboardHeight
     * subtracts the keyboard from it.
     */
    protected int suggestionListHeight;

    /**
     * drawerOpen gates the focus handler; pendingFocus records a focus gain that arrived before
     * the drawer was open so setDrawerReady can ask for focus again.
     */
    boolean drawerOpen = false;
    boolean pendingFocus = false;

    public SearchCriteriaFragment() {
        setAlertStyle(false);
    }

    @Override
    public boolean onBackKeyPressed() {
        // Consumes the back key only to drop focus from the location field; returning false leaves
        // the key to the caller.
        boolean processed = false;
        if (hasLocationFocus()) {
            clearLocationFocus();
            processed = true;
        }
        return processed;
    }

    @Override
    public boolean isCancelableOnOutside() {
        return false;
    }

    @Override
    public int getPrimaryStyle() {
        return R.id.right_drawer_container;
    }

    @Override
    public int getFallbackStyle() {
        return R.id.right_drawer_container;
    }

    @Override
    public int getTitleResId() {
        return R.string.search;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    /**
     * @return the criteria
     */
    public FilterCriteria getCriteria() {
        return criteria;
    }

    /**
     * @param criteria the criteria to set
     */
    public void setCriteria(FilterCriteria criteria) {
        // A null argument is ignored. The rows are rebuilt only when the view exists because
        // refreshOptions looks up views in rootView; applySearchState runs either way and its UI
        // calls check locationField first.
        if (criteria != null) {
            this.criteria = FilterCriteria.copyOf(criteria);
            if (getView() != null) {
                refreshOptions(true);
            }
            applySearchState();
        }
    }

    public void onSearchContextChange2() {
        // Rebuilds the section views with saveValues false while the old criteria is still in
        // place, then installs fresh criteria, whose setCriteria call refreshes the rows again
        // with the new values.
        Logger.debug(TAG, "onSearchContextChange() was called");
        refreshOptions(false);
        setCriteria(FilterCriteria.create());
    }

    public void setDrawerReady(boolean ready) {
        // A focus gain that came before the drawer was ready only set pendingFocus. Posting
        // requestFocus lets the focus handler run again after the current message, now with
        // drawerOpen true, so the suggestion UI is shown.
        drawerOpen = ready;
        if (drawerOpen) {
            if (pendingFocus) {
                locationField.post(new Runnable() {

                    @Override
                    public void run() {
                        locationField.requestFocus();
                    }
                });
            }
        }
    }

    public void clearSuggestions() {
        // Clears the previous-items history kept by the suggestion adapter; safe to call before
        // the view is built because the adapter may still be null.
        if (suggestionAdapter != null) {
            suggestionAdapter.clearPreviousItems();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        config = AppConfig.getInstance();
        // An empty or missing URL leaves suggestions off for the whole life of the fragment.
        suggestionsEnabled = !TextUtils.isEmpty(config.getString("searchSuggestionsUrl"));

        // After recreation the saved criteria is also snapshotted into savedCriteria, which
        // restoreSearchState later copies back into criteria; a fresh start loads criteria from
        // the application instead, while no view exists yet.
        if (savedInstanceState != null) {
            this.criteria = savedInstanceState.getParcelable("com.aldevex.FILTER_CRITERIA");
            savedCriteria = FilterCriteria.copyOf(criteria);
        } else {
            loadInitialCriteria();
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The setup calls below run in a fixed order: the section rows first, then the location
        // field, suggestion list and buttons, because restoreSearchState and applySearchState use
        // locationField, searchButton and the suggestion adapter.
        this.rootView = inflater.inflate(R.layout.fragment_search_criteria, container, false);

        if (rootView != null) {
            // Generated view ids start at 1000; after recreation the start comes from the value
            // onSaveInstanceState stored, which is one above every section id handed out before.
            int initialId = 1000;
            if (savedInstanceState != null) {
                initialId = savedInstanceState.getInt("listViewIdKey", 1000);
            }

            buildSearchOptions(false, initialId);
            setupLocationField();

            // When the suggestion list was visible at save time it stays visible, and
            // layoutListener is attached here just as the focus handler attaches it on gaining
            // focus, so the list keeps fitting above the keyboard.
            boolean showSuggestions = savedInstanceState != null && savedInstanceState.getBoolean("suggestionListVisible");
            setupSuggestionList(showSuggestions);
            if (showSuggestions) {
                suggestionList.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }

            setupClearButton();
            setupSearchButton();
            setupResetOptions();
            // Must follow the setup calls: it may select a suggestion, which updates
            // locationField, searchButton and suggestionAdapter.
            restoreSearchState(savedInstanceState);
            applySearchState();
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        setupEulaLink();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed, so VowAccountEvent posts that arrive while paused do not
        // reach onEvent.
        AppEventBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        AppEventBus.unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Besides the criteria, the picker context (list id, row index, field bundle) is saved so
        // restoreSearchState can rewire a picker dialog the system restores.
        outState.putParcelable("com.aldevex.FILTER_CRITERIA", criteria);
        outState.putInt("listViewId", listViewId);
        outState.putInt("index", fieldIndex);
        outState.putBundle("searchFieldParams", searchFieldParams);
        outState.putBoolean("suggestionListVisible", suggestionList.getVisibility() == View.VISIBLE);
        outState.putBoolean("drawerOpen", drawerOpen);

        // Takes the largest ListView id in sectionIds, or 1000 when there are none or all are
        // smaller, and stores one more. Example: ids 1002, 1005 and 1007 store 1008, which
        // createContentView then uses as the first generated id.
        int nextListViewId = 1000;
        if (sectionIds != null) {
            for (Integer id : sectionIds.values()) {
                nextListViewId = (id > nextListViewId) ? id : nextListViewId;
            }
        }
        outState.putInt("listViewIdKey", ++nextListViewId);
    }

    private void restoreSearchState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restore the properties to the state before onPause().
            this.criteria = FilterCriteria.copyOf(savedCriteria);
            MraSearchItem searchItem = criteria.getSearchItem();
            if (searchItem != null) {
                onSuggestionSelected(null, searchItem);
            }

            // Reattach listeners to a picker dialog restored by the FragmentManager.
            Fragment optionDialog = getFragmentManager().findFragmentByTag("optionFragmentDialog");
            final int listViewId = savedInstanceState.getInt("listViewId");
            final int index = savedInstanceState.getInt("index");
            final Bundle fieldParams = savedInstanceState.getBundle("searchFieldParams");

            if (optionDialog != null) {
                if (optionDialog instanceof OptionSelectDialogFragment) {
                    ((OptionSelectDialogFragment) optionDialog).setListener(new OptionSelectDialogFragment.OnSelectListener() {

                        @Override
                        public void onOptionsSelected(OptionSelectDialogFragment dialog, List<OptionItem> items) {
                            SearchCriteriaFragment.this.onOptionsSelected(fieldParams, items, listViewId, index);
                        }

                    });
                } else if (optionDialog instanceof RangeSelectFragment) {
                    ((RangeSelectFragment) optionDialog).setListener(new RangeSelectFragment.RangeSelectListener() {

                        @Override
                        public void onRangeSelected(RangeSelectFragment dialog, RangeValue val) {
                            SearchCriteriaFragment.this.onRangeSelected(fieldParams, val, listViewId, index);
                        }

                    });
                } else if (optionDialog instanceof DatePickerFragment) {
                    ((DatePickerFragment) optionDialog).setOnDateSetListener(new DatePickerFragment.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePickerFragment dialog, Calendar calendar) {
                            onDateSelected(fieldParams, calendar, listViewId, index);
                        }

                    });
                }
            }

            // Marks the drawer ready on a later message rather than at once, so any pending focus
            // request made during restore is honoured after view creation finishes.
            if (savedInstanceState.getBoolean("drawerOpen")) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        setDrawerReady(true);
                    }
                });
            }
        }
    }

    private void applySearchState() {
        // Runs only when suggestions are enabled. A saved bounded search is replayed as a marker
        // search, and a saved filter or listing item is shown with the options hidden; any other
        // item type, or no item, falls through to the checks below.
        if (suggestionsEnabled) {
            MraSearchItem currentItem = criteria.getSearchItem();
            if (currentItem != null) {
                switch (currentItem.getType()) {
                    case BOUNDED_SEARCH:
                        performSearch(true, currentItem);
                        return;
                    case FILTER:
                    case LISTING:
                        updateSearchUi(true, false, true, currentItem);
                        return;
                }
            } else {
                // With no saved item a LISTING placeholder is built whose text is the
                // neighborhood, so the field can show the current area.
                currentItem = new MraSearchItem(HomeOptions.SearchItem.LISTING);
                currentItem.setText(criteria.getNeighborhood());
            }

            //If Search Term is null and region list is not set perform search
            if (!TextUtils.isEmpty(criteria.getSearchTerm()) || criteria.getSearchType() == HomeOptions.SearchType.REGION_LIST) {
                //Show search term
                updateSearchUi(true, false, false, currentItem);
            } else {
                //If any filters are set perform search
                if (!criteria.isGpsMode() && criteria.getSecondaryIds() != null && criteria.getSecondaryIds().length > 0 || criteria.getBooleanField(PropertyField.FAVORITE) || !TextUtils.isEmpty(criteria.getSearchText())) {
                    updateSearchUi(true, false, true, currentItem);
                } else {
                    //If Nothing is Set just clear.
                    if (locationField != null) {
                        // Nothing is set, so the field is simply cleared; locationField is null
                        // when this runs from onCreate.
                        locationField.setText("");
                    }
                }
            }
        }
    }

    /**
     * Starts from the criteria kept by the application, or from fresh defaults when none is kept,
     * then adjusts it before installing it with setCriteria.
     */
    protected void loadInitialCriteria() {
        //Retrieve temporary filter criteria (if it exists) and set it to current filter criteria.
        FilterCriteria lastCriteria = BaseApplication.getInstance().getFilterCriteria();
        if (lastCriteria == null) {
            // Load defaults
            lastCriteria = FilterCriteria.create();
            lastCriteria.resetToDefaults();
        } else if ("MLS #".equals(lastCriteria.getAddressLine())) {
            // Clear default address style searches
            lastCriteria.setAddressLine((String) null);
            lastCriteria.setRegionName((String) null);
            lastCriteria.setMaxResults(0);
        }

        // Clear VOW restricted fields when the user is not VOW registered
        if (!VowFilterUtil.isVowRegistered()) {
            // Users without VOW registration lose any VOW-restricted values carried over from
            // before.
            lastCriteria.revertVowRestrictions();
        }

        // Every search type other than LIST and REGION_LIST is replaced by LAST_MAP.
        if (lastCriteria.getSearchType() != HomeOptions.SearchType.LIST && lastCriteria.getSearchType() != HomeOptions.SearchType.REGION_LIST) {
            // Set initial search to last viewed map area
            lastCriteria.setSearchType(HomeOptions.SearchType.LAST_MAP);
        }

        setCriteria(lastCriteria);
    }

    /**
     * The list is made visible first so its first layout measures its full height; the one-shot
     * listener then stores that height and hides the list unless it should stay visible.
     */
    protected void setupSuggestionList(final boolean visible) {
        searchCriteriaScroll = rootView.findViewById(R.id.search_criteria_scroll);
        suggestionList = (ListView) rootView.findViewById(R.id.search_suggestion_container);
        suggestionAdapter = new SearchSuggestionAdapter(getActivity());
        if (suggestionList != null) {
            suggestionList.setVisibility(View.VISIBLE);
            suggestionList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    suggestionListHeight = suggestionList.getHeight();
                    // The listener removes itself so suggestionListHeight is measured only once;
                    // later size changes come from setKeyboardHeight.
                    suggestionList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (!visible) {
                        suggestionList.setVisibility(View.GONE);
                    }
                }

            });
            suggestionList.setAdapter(suggestionAdapter);
            suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    KeyboardHelper.hideKeyboard(view);
                    // A null item from the adapter is ignored, so nothing is selected.
                    MraSearchItem currentItem = (MraSearchItem) parent.getAdapter().getItem(position);
                    if (currentItem != null) {
                        onSuggestionSelected(view, currentItem);
                    }
                }
            });
        }
    }

    protected void setupSearchButton() {
        searchButton = (ProgressButton) rootView.findViewById(R.id.btn_search);
        if (searchButton != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A LISTING item only posts a listing-only request. Any other case first saves
                    // the criteria to the application, applies featured and MLS rules, and then
                    // either starts a geocode, runs a current-location search, or dispatches a
                    // plain search.
                    MraSearchItem currentItem = criteria.getSearchItem();
                    if (currentItem != null && currentItem.getType() == HomeOptions.SearchItem.LISTING) {
                        postListingSearch();
                    } else {
                        saveLastCriteria();
                        applyFeaturedAndMlsDefaults(criteria);
                        // A true result means a GeocodeTask was started; onGeocodeResult performs
                        // the search once the address is resolved.
                        if (geocodeIfNeeded(criteria)) {
                            // Geocoding of gps coordinate / address will take care
                            // of searching as soon as address has been geocoded
                        } else if (currentItem != null && currentItem.getType() == HomeOptions.SearchItem.CURRENT_LOCATION) {
                            // Perform search for current location if selected
                            // from list
                            searchWithItem(criteria, HomeOptions.SearchItem.CURRENT_LOCATION);
                            // The current-location item is dropped after its search is dispatched.
                            criteria.setSearchItem((MraSearchItem) null);
                        } else {
                            performSearchFor(criteria);
                        }

                        // When the field still shows a centered place but the criteria holds
                        // nothing to search, the field returns to its plain search state.
                        if (centeredOnMap && isCriteriaEmpty()) {
                            performSearch(false, null);
                        }

                        HsAnalytics.logEvent("search", "hit search button", null, "ConductedSearch");
                    }
                }
            });
        }
    }

    protected void setupLocationField() {
        locationField = (ProgressEditText) rootView.findViewById(R.id.location_search_progress_edit_field);
        if (locationField != null) {
            updateLocationIcon();
            locationField.setTextChangeListener(new ProgressEditText.TextSearchListener() {
                @Override
                public void onTextSearch(String text) {
                    // Any earlier lookup is cancelled before a new one starts, so an older, slower
                    // result cannot overwrite newer suggestions; AsyncTask skips onPostExecute for
                    // a cancelled task.
                    if (!suppressSuggestions) {
                        if (searchTask != null) {
                            searchTask.cancel(true);
                        }
                        searchTask = new SearchSuggestionTask();
                        searchTask.execute(String.valueOf(text));
                    }
                }

                @Override
                public void onCleared() {
                    // Clearing the text shows the adapter's default suggestions instead of an
                    // empty list.
                    suggestionAdapter.loadDefaultSuggestions();
                }
            });
            locationField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // With suggestions on, the search key selects the adapter's current item,
                    // which may be null, and stores it in criteria first; with suggestions off it
                    // acts like a tap on the search button.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        if (suggestionsEnabled) {
                            KeyboardHelper.hideKeyboard(v);
                            if (suggestionAdapter != null) {
                                MraSearchItem currentItem = suggestionAdapter.getCurrentItem();
                                criteria.setSearchItem(currentItem);
                                if (currentItem != null) {
                                    onSuggestionSelected(v, currentItem);
                                }
                            }
                        } else {
                            searchButton.performClick();
                        }

                        return true;
                    }
                    return false;
                }
            });
            locationField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Before the drawer is ready a focus gain is only recorded in pendingFocus;
                    // the UI changes wait for setDrawerReady.
                    if (!drawerOpen) {
                        if (hasFocus) {
                            Logger.debug(TAG, "Drawer is not ready");
                            pendingFocus = true;
                        }
                    } else {
                        pendingFocus = false;
                        if (hasFocus) {
                            // On focus the search button is hidden, the suggestion list shown, and
                            // layoutListener attached so the list tracks the keyboard height.
                            suggestionList.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                            searchButton.setVisibility(View.GONE);
                            searchCriteriaScroll.setVisibility(View.VISIBLE);
                            suggestionList.setVisibility(View.VISIBLE);
                            if (suggestionAdapter.getCount() == 0) {
                                suggestionAdapter.loadDefaultSuggestions();
                            }

                            // Clear properties search
                            criteria.clearSearch();

                            // Override default map search type
                            performSearch(false, null);

                            //Keep current search type and clear search text
                            //Clear search, default all and secondary ids and set region name to null.
                            criteria.clearSearch();
                            criteria.setSecondaryIds(new String[0]);
                            criteria.setRegionName(null);
                            criteria.setMaxResults(0);

                            // Toggle keyboard
                            KeyboardHelper.toggleKeyboard(v);
                        } else {
                            // On losing focus the keyboard listener is removed, pending text
                            // callbacks and any running lookup are cancelled, and the suggestion
                            // list hides.
                            suggestionList.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                            searchButton.setVisibility(View.VISIBLE);
                            locationField.cancelPendingCallbacks();
                            if (searchTask != null) {
                                searchTask.cancel(true);
                            }
                            suggestionList.setVisibility(View.GONE);
                        }
                    }
                }
            });
            // Tablets use a different hint string; the hint is rendered as HTML and skipped when
            // empty.
            if (getResources() != null) {
                int searchHintText = R.string.search_hint;
                if (DeviceUtils.isTablet()) {
                    searchHintText = R.string.search_hint_ca;
                }
                String searchHint = getResources().getString(searchHintText);

                if (!TextUtils.isEmpty(searchHint)) {
                    locationField.setHint(Html.fromHtml(searchHint));
                }
            }
        }
    }

    protected void setupClearButton() {
        locationField.setClearButtonClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Clears the text and focus and shows the options again. With suggestions on, the
                // text search, secondary ids, region name and max results are cleared and a search
                // is dispatched with saveSearch true; otherwise only the field icon is reset.
                clearLocationField();

                // Clear properties search
                searchCriteriaScroll.setVisibility(View.VISIBLE);
                if (suggestionsEnabled) {
                    // Keep current search type and clear search
                    criteria.clearSearch();

                    // Clear default and secondary ids set region name to null
                    criteria.setSecondaryIds(new String[0]);
                    criteria.setRegionName(null);
                    criteria.setMaxResults(0);

                    dispatchSearch(criteria, null, true);

                    KeyboardHelper.hideKeyboard(view);
                } else {
                    updateLocationIcon();
                }

                logClearSearch();
            }
        });
    }

    protected void setupResetOptions() {
        // The reset control may be either a ListView, given a single default row, or a plain view;
        // only the plain-view form also posts a search request with keepOpen true after resetting.
        View resetButton = (View) rootView.findViewById(R.id.reset_search_options);
        if (resetButton != null) {
            if (resetButton instanceof ListView) {
                ListView list = (ListView) resetButton;
                ArrayList<SearchCriteria> items = new ArrayList<SearchCriteria>();
                items.add(new SearchCriteria(getString(R.string.reset_search_options), SearchCriteriaRowType.DefaultRow));

                list.setAdapter(new SearchCriteriaAdapter(getActivity(), items, this));
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        resetCriteria(view);
                        logResetSearch();
                    }
                });
            } else {
                resetButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        resetCriteria(view);
                        logResetSearch();
                        AppEventBus.postEvent(new SearchRequestEvent(criteria, true, false));
                    }
                });
            }
        }
    }

    protected void onSuggestionSelected(View view, MraSearchItem item) {
        // suppressSuggestions is raised so the text written into the field during selection starts
        // no lookup; it is lowered at the end, by the CURRENT_LOCATION branch, or by
        // onGeocodeResult for a CENTER_AT item without coordinates.
        suppressSuggestions = true;

        HomeOptions.SearchItem searchType = item.getType();
        // Clear field options for map search only
        criteria.clearSearch();
        // The snapshot is taken after the search is cleared but before the item's values are
        // written, so defaults later restored from savedCriteria carry none of this selection.
        savedCriteria = FilterCriteria.copyOf(criteria);

        HashMap<String, String> extra = new HashMap<String, String>();
        switch (searchType) {
            case FILTER:
                // A FILTER item with empty bold text changes nothing in the criteria and goes
                // straight to the shared ending below.
                String neighborhoodName = item.getBoldText();
                if (!TextUtils.isEmpty(neighborhoodName)) {
                    criteria.setRegionName(neighborhoodName);
                    criteria.setSearchItem(item);
                    criteria.setMaxResults(item.getIndex());
                    criteria.setNeighborhood(item.getDisplayValue());
                    criteria.setGpsMode(false);
                    criteria.setSearchType(HomeOptions.SearchType.LIST);
                    criteria.setBooleanValue("all_with_search", true);

                    // VOW RESTRICTION STATUS FILTER
                    ArrayList<OptionItem> propertyStatus = null;
                    // When VOW is restricted the status filter becomes the VOW-filtered status
                    // options; otherwise it is set to null, and the property type filter is set to
                    // null as well.
                    if (VowFilterUtil.isVowRestricted()) {
                        propertyStatus = VowFilterUtil.getVowFilteredStatusOptions();
                    }
                    criteria.setOptionField(PropertyField.PROPERTY_STATUS, propertyStatus);
                    criteria.setOptionField(PropertyField.PROPERTY_TYPE, null);

                    searchWithItem(criteria, searchType);
                    updateSearchUi(true, false, true, item);
                    extra.put("SearchType", "all_with");
                }
                break;

            case LISTING:
                // City, region id and address line are emptied so only the listing's value, index
                // and display text drive the LIST search.
                criteria.setCityName("");
                criteria.setRegionId("");
                criteria.setAddressLine("");
                criteria.setRegionName(item.getValue());
                criteria.setMaxResults(item.getIndex());
                criteria.setGpsMode(false);
                criteria.setNeighborhood(item.getDisplayValue());
                criteria.setSearchType(HomeOptions.SearchType.LIST);
                criteria.setSearchItem(item);
                searchWithItem(criteria, searchType);
                updateSearchUi(true, false, true, item);
                // The analytics label depends on whether the item's plain text contains "MLS#".
                extra.put("SearchType", item.getHtmlAsText().contains("MLS#") ? "mls_number" : "street_address");
                break;

            case BOUNDED_SEARCH:
                // Only one boundary load runs at a time; a running task is cancelled before a new
                // one is built.
                if (boundedSearchTask != null && boundedSearchTask.isRunning()) {
                    boundedSearchTask.cancel(true);
                }
                boundedSearchTask = new BoundaryTask(new BoundaryTask.BoundaryListener() {

                    @Override
                    public void onBoundaryLoaded(String districtName, List<CoordinateRegionPolygon> regionPolygons) {
                        // A null polygon list leaves the criteria untouched and, unlike the other
                        // callbacks, does not stop the loading indicator.
                        if (regionPolygons != null) {
                            criteria.setSchoolDistrict(districtName);
                            criteria.setRegionPolygons(regionPolygons);
                            criteria.setNeighborhood(item.getDisplayValue());
                            searchButton.setIsLoading(false);
                        }
                    }

                    @Override
                    public void onBoundaryError(CharSequence errorMessage) {
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                        searchButton.setIsLoading(false);
                    }

                    @Override
                    public void onBoundaryCancelled() {
                        searchButton.setIsLoading(false);
                    }

                });
                // The loading state started here is ended by onBoundaryError, onBoundaryCancelled,
                // or a non-null result in onBoundaryLoaded.
                searchButton.updateLoading(true, "Loading data...");
                criteria.setApplied(true);
                criteria.setSearchItem(item);
                boundedSearchTask.execute(item.getDetail());
                suggestionAdapter.addPreviousItem(item);
                updateSearchUi(true, false, false, item);
                break;

            case CENTER_AT:
                double lat = item.getLatitude();
                double lng = item.getLongitude();
                // A latitude or longitude of exactly 0 is treated as having no coordinates, and
                // the place name is geocoded instead.
                if (lat != 0 && lng != 0) {
                    centeredOnMap = true;
                    criteria.setSearchType(HomeOptions.SearchType.REGION_MAP);
                    criteria.setCoordinate(lat, lng);
                    criteria.setNeighborhood(item.getDisplayValue());
                    performSearch(true, item);
                    extra.put("SearchType", RegionPatternMatcher.matchesZipcodePattern(item.getHtmlAsText()) ? "zip" : "city");
                } else {
                    centeredOnMap = false;
                    // The geocode works on a copy carrying the "centerAt" flag and this item, so
                    // onGeocodeResult takes its centering branch and writes the coordinates into
                    // this.criteria. The method returns early, leaving suppressSuggestions raised
                    // until that result arrives.
                    FilterCriteria newCriteria = FilterCriteria.copyOf(criteria);
                    newCriteria.setRegionId(String.valueOf(locationField.getText()));
                    newCriteria.setCityName(item.getText());
                    newCriteria.setSearchType(HomeOptions.SearchType.REGION_MAP);
                    newCriteria.setBooleanValue("centerAt", true);
                    newCriteria.setSearchItem(item);
                    geocodeIfNeeded(newCriteria);
                    return;
                }
                break;

            case CURRENT_LOCATION:
                // The current-location item is stored after the marker search, logs its own events
                // and returns, so it is not added to the previous-items history.
                performSearch(true, item);
                criteria.setSearchItem(item);
                suppressSuggestions = false;
                extra.put("SearchType", "current_location");
                HsAnalytics.logEvent("search", "chose autocomplete", null, "SearchBarSearchConducted", extra);
                HsAnalytics.logEvent("search", "select current location", "from autocomplete list");
                return;
        }

        // Records the item in the adapter's history so it can be offered again, then lowers the
        // suppression flag.
        if (locationField.isSearching() || suppressSuggestions) {
            suggestionAdapter.addPreviousItem(item);
        }
        suppressSuggestions = false;

        HsAnalytics.logEvent("search", "chose autocomplete", null, "SearchBarSearchConducted", extra);
    }

    protected void setKeyboardHeight(int height) {
        // Example: with a measured list height of 1500 px and a keyboard of 860 px the list
        // becomes 640 px tall; a height of 0 or less sets MATCH_PARENT and stores 0.
        if (suggestionsEnabled) {
            int listHeight = height > 0 ? suggestionListHeight - height : ViewGroup.LayoutParams.MATCH_PARENT;
            keyboardHeight = Math.max(0, height);

            ViewGroup.LayoutParams params = suggestionList.getLayoutParams();
            params.height = listHeight;
            suggestionList.setLayoutParams(params);
        }
    }

    protected ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Estimates the keyboard as screen height minus the visible window frame minus the
            // status bar. Example: a 1920 px screen, a 1000 px visible frame and a 60 px status
            // bar give 860 px, which is passed to setKeyboardHeight.
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            int heightDiff = screenHeight - (r.bottom - r.top);

            Resources resources = getResources();
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                heightDiff -= resources.getDimensionPixelSize(resourceId);
            }

            // Differences of 100 px or less are treated as no keyboard, and the list is restored
            // only if a keyboard height was previously applied.
            if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                if (heightDiff != keyboardHeight) {
                    setKeyboardHeight(heightDiff);
                }
            } else {
                if (keyboardHeight != 0) {
                    setKeyboardHeight(0);
                }
            }
        }
    };

    protected boolean isCriteriaEmpty() {
        // Empty means no search term, a search type other than REGION_LIST, not applied, and the
        // favorite flag off; several methods use this to decide whether the field should return to
        // its plain state.
        return TextUtils.isEmpty(criteria.getSearchTerm()) && criteria.getSearchType() != HomeOptions.SearchType.REGION_LIST
                && !criteria.isApplied()
                && !criteria.getBooleanField(PropertyField.FAVORITE);
    }

    protected void performSearch(boolean markerSearch, MraSearchItem item) {
        // The same flag drives both the center icon and the clear-button argument, so a marker
        // search shows the item icon and hides the clear button, while false shows the search icon
        // and the clear button.
        updateSearchUi(markerSearch, markerSearch, false, item);
    }

    protected void updateSearchUi(boolean centerIconVisible, boolean clearVisible, boolean optionsVisible, MraSearchItem item) {
        if (locationField != null) {
            // The argument is inverted: passing true for clearVisible hides the clear button.
            locationField.setClearButtonVisible(!clearVisible);

            // Only when both the icon and the options flags are true is the options area hidden,
            // keeping its space, and the search button removed.
            if (centerIconVisible && optionsVisible) {
                searchCriteriaScroll.setVisibility(View.INVISIBLE);
                searchButton.setVisibility(View.GONE);
            }

            int centerIconResId = 0;
            if (centerIconVisible) {
                if (item != null) {
                    centerIconResId = item.getIconRes();
                }
                locationField.clearComposition();
                locationField.clearFocus();
            } else {
                centerIconResId = R.drawable.search_field_icon;
                if (!centeredOnMap) {
                    criteria.setSearchItem((MraSearchItem) null);
                }
            }

            // Suppress suggestion lookups while the icon changes
            if (item != null) {
                item.setStripBold(true);
            }
            String text = item != null ? item.getText() : "";
            if (locationField != null) {
                // The flag is raised only around the drawable change and then put back to its
                // previous value, so the setText call that follows starts a lookup unless
                // suppression was already on.
                boolean appliedSuppressedFlag = suppressSuggestions;
                suppressSuggestions = true;
                locationField.setCompoundDrawables(centerIconResId, 0, 0, 0);
                suppressSuggestions = appliedSuppressedFlag;
                locationField.setText(text);
            }

            // Recorded last so the check a few lines above still sees the previous centering
            // state.
            centeredOnMap = centerIconVisible;
        }
    }

    protected void updateLocationIcon() {
        if (locationField != null) {
            int centerIconResId = R.drawable.search_field_icon;
            // A focused field shows the pressed variant of the search icon.
            if (locationField.hasFocus()) {
                centerIconResId = R.drawable.search_field_icon_down;
            }
            locationField.setCompoundDrawables(centerIconResId, 0, 0, 0);
        }
    }

    protected void clearLocationField() {
        if (locationField != null) {
            locationField.setText("");
            locationField.clearFocus();
        }
    }

    protected void setupEulaLink() {
        if (getContext() != null) {
            String packageName = getContext().getPackageName();
            // The link view id is looked up by name at run time. With no "EULA" URL in config the
            // view is hidden; otherwise the {EULA_LINK} placeholder is filled and taps post a
            // WebPageEvent instead of opening the link directly.
            int resourceId = getResources().getIdentifier("terms_conditions_text_and_link", "id", packageName);
            TextView eulaLink = (TextView) rootView.findViewById(resourceId);
            final String eulaUrl = config.getString("EULA");
            if (eulaLink != null) {
                if (eulaUrl != null) {
                    eulaLink.setText(ViewUtils.linkifyHtml(getString(R.string.terms_and_conditions_text_with_link).replace("{EULA_LINK}", eulaUrl), new LinkSpan.OnLinkClickListener() {

                        @Override
                        public void onLinkClick(String url) {
                            AppEventBus.postEvent(new WebPageEvent(url, R.string.eula_title));
                        }
                    }));
                    eulaLink.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    eulaLink.setVisibility(View.GONE);
                }
            }
        }
    }

    protected void logClearSearch() {
        HsAnalytics.logEvent("search", "clear search", "from search criteria");
    }

    protected void logResetSearch() {
        HsAnalytics.logEvent("search", "reset search", "from search criteria");
    }

    protected void refreshOptions(boolean saveValues) {
        // Refreshes start ids at 1000, but with saveValues true no views are built, so the id only
        // matters for the false case.
        buildSearchOptions(saveValues, 1000);
    }

    protected void buildSearchOptions(boolean saveValues, int initialId) {
        // With saveValues false the section views are rebuilt from config and sectionIds replaced;
        // with true the existing sections are reused and the options area and search button are
        // shown again, and an empty criteria also returns the field to its plain state.
        ArrayList<Bundle> sectionList = getSectionList();
        if (!saveValues) {
            sectionIds = buildSectionViews(sectionList, initialId);
        }
        if (saveValues) {
            if (isCriteriaEmpty()) {
                performSearch(false, null);
            }

            if (searchCriteriaScroll != null) {
                searchCriteriaScroll.setVisibility(View.VISIBLE);
            }

            if (searchButton != null) {
                searchButton.setVisibility(View.VISIBLE);
            }
        }

        // Rows are rebuilt from the "mraSearchFieldList" config on every call, reading values from
        // criteria.
        sectionRows = buildFieldRows(config.getList("mraSearchFieldList"), sectionIds, saveValues);
        Resources resources = getResources();
        int rowHeight = resources.getDimensionPixelSize(R.dimen.search_options_item_height);

        for (int i = 0; i < sectionRows.size(); i++) {
            int listViewId = sectionRows.keyAt(i);
            ArrayList<SearchCriteria> items = sectionRows.get(listViewId);
            ListView listView = (ListView) rootView.findViewById(listViewId);
            listView.setAdapter(new SearchCriteriaAdapter(getActivity(), items, this));
            listView.invalidate();

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Each list is sized to show every row without scrolling. Example: 4 rows of 48 px
            // with a 1 px divider give 4*48 + 1*3 = 195 px.
            int totalHeight = items.size() * rowHeight;
            int divHeight = listView.getDividerHeight();
            int height = totalHeight + (divHeight * (items.size() - 1));
            params.height = height;

            // The click listener is set once per list view; it reads sectionRows at click time, so
            // it keeps working after rows are rebuilt, and rows without extras are ignored.
            if (listView.getOnItemClickListener() == null) {
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        int listViewId = parent.getId();
                        ArrayList<SearchCriteria> criteria = sectionRows.get(listViewId);
                        Bundle fieldParams = criteria.get(position).getExtras();
                        if (fieldParams != null) {
                            onFieldClicked(listViewId, view, position, fieldParams);
                        }
                    }
                });
            }
        }

        applySectionVisibility(sectionList);
    }

    protected HashMap<String, Integer> buildSectionViews(ArrayList<Bundle> sectionList, int initialId) {
        HashMap<String, Integer> mappedResources = new HashMap<String, Integer>();
        ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.section_wrapper);
        if (layout != null) {
            // All previous section views are removed before new ones are generated.
            layout.removeAllViews();

            // Each section takes consecutive ids: one for its wrapper, one for an optional label,
            // one for its list. Example: from 1000, a labelled section uses 1000 to 1002 and a
            // following unlabelled one uses 1003 and 1004.
            int sectionId = initialId;
            Resources resources = getResources();
            int textColor = ContextCompat.getColor(getContext(), R.color.search_option_section_text_color);
            int backgroundColor = ContextCompat.getColor(getContext(), R.color.search_option_section_bg_color);
            int textPadding = (int) resources.getDimension(R.dimen.search_options_section_text_padding);
            float textSize = resources.getDimension(R.dimen.search_options_section_text_size);
            int topMargin = (int) resources.getDimension(R.dimen.search_options_section_top_margin);
            int listViewDivHeight = (int) resources.getDimension(R.dimen.search_options_list_divider_height);
            Drawable listViewDiv = ContextCompat.getDrawable(getContext(), R.drawable.search_options_list_divider);

            for (Bundle fields : sectionList) {
                String sectionName = fields.getString("name");
                // Sections with no name get no views and cannot hold fields.
                if (sectionName != null) {

                    RelativeLayout rl = new RelativeLayout(getActivity());
                    ViewGroup.MarginLayoutParams mlp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    mlp.setMargins(0, topMargin, 0, 0);
                    rl.setLayoutParams(mlp);
                    rl.setId(sectionId++);
                    layout.addView(rl);

                    TextView labelText = null;
                    String label = fields.getString("label");
                    if (label != null && label.length() > 0) {
                        labelText = new TextView(getActivity());
                        labelText.setId(sectionId++);
                        labelText.setText(label);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        labelText.setTextColor(textColor);
                        labelText.setBackgroundColor(backgroundColor);
                        labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                        labelText.setPadding(textPadding, textPadding, textPadding, textPadding);
                        labelText.setLayoutParams(params);

                        CalligraphyUtils.applyFontToTextView(getActivity(), labelText, CalligraphyConfig.get(), null);

                        rl.addView(labelText);
                    }

                    ListView myListView = new ListView(getActivity());
                    myListView.setId(sectionId++);
                    myListView.setVerticalScrollBarEnabled(false);
                    myListView.setHorizontalScrollBarEnabled(false);
                    myListView.setDivider(listViewDiv);
                    myListView.setDividerHeight(listViewDivHeight);
                    myListView.setFooterDividersEnabled(false);
                    myListView.setBackgroundResource(R.drawable.grouped_list);
                    myListView.setCacheColorHint(0);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    if (labelText != null) {
                        params.addRule(RelativeLayout.BELOW, labelText.getId());
                    }
                    myListView.setLayoutParams(params);

                    rl.addView(myListView);

                    // Names are lower-cased so they match the lower-cased section names in
                    // buildFieldRows and applySectionVisibility.
                    mappedResources.put(sectionName.toLowerCase(), myListView.getId());
                }
            }
        }

        return mappedResources;
    }

    protected ArrayList<Bundle> getSectionList() {
        // Without a section config a single "Default" section is used, which matches fields that
        // name no section because buildFieldRows lower-cases both sides.
        ArrayList<Bundle> sectionList = config.getList("mraSearchFieldSectionList");
        if (sectionList == null) {
            sectionList = new ArrayList<Bundle>(1);

            Bundle defaultSection = new Bundle();
            defaultSection.putString("name", "Default");
            defaultSection.putString("label", "Search Options:");
            sectionList.add(defaultSection);
        }
        return sectionList;
    }

    protected SparseArray<ArrayList<SearchCriteria>> buildFieldRows(ArrayList<Bundle> searchFields,
            HashMap<String, Integer> mappedResources,
            boolean saveValues) {
        SparseArray<ArrayList<SearchCriteria>> sectionRows = new SparseArray<ArrayList<SearchCriteria>>(mappedResources.size());
        if (searchFields == null) {
            Logger.error(TAG, "No property search options found in configuration file!");
        } else {
            // Config field values and defaults are applied only when neither the favorite flag nor
            // "all_with_search" is set, so those searches keep their own values.
            boolean resetEnabled = !criteria.getBooleanField(PropertyField.FAVORITE) && !criteria.getBooleanValue("all_with_search");
            for (Bundle fields : searchFields) {
                String sectionName = fields.getString("section");

                if (sectionName == null) {
                    sectionName = "default";
                }
                sectionName = sectionName.toLowerCase();

                // Fields naming a section with no generated list are skipped.
                Integer sectionResourceId = mappedResources.get(sectionName);
                if (sectionResourceId != null) {
                    ArrayList<SearchCriteria> criteriaList = sectionRows.get(sectionResourceId);
                    if (criteriaList == null) {
                        criteriaList = new ArrayList<SearchCriteria>();
                        sectionRows.put(sectionResourceId, criteriaList);
                    }

                    SearchFieldType fieldType = SearchFieldType.fromString(fields.getString("fieldType"));
                    WidgetType widgetType = WidgetType.getFieldWidgetType(fields.getString("widgetType"), fieldType);
                    String fieldName = fields.getString("fieldName");

                    Bundle resolvedFields = resolveFieldBundle(fields);
                    // Config rules for the field are applied before the hidden check, so hidden
                    // fields are still adjusted when allowed.
                    if (resetEnabled) {
                        applyFieldValues(fieldName, fieldType, resolvedFields);
                    }

                    // Hidden fields get no row; on a full rebuild of an empty criteria their field
                    // is set in criteria and given its default value.
                    if (resolvedFields.getBoolean("isHidden")) {
                        if (resetEnabled && !saveValues && isCriteriaEmpty()) {
                            criteria.setField(fieldName, fieldType);
                            applyDefaultValue(fieldName, fieldType, resolvedFields);
                        }

                        continue;
                    }

                    String tableText = resolvedFields.getString("tableText");
                    String selectedText;
                    SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault());

                    // This local shadows the field; the criteria being read is reached through
                    // this.criteria in the cases below.
                    SearchCriteria criteria = null;
                    if (widgetType != WidgetType.UNKNOWN) {
                        String empty = getString(R.string.any);
                        switch (widgetType) {
                            case CHECKBOX:
                                // Toggle rows reflect either a boolean value, or for date fields
                                // whether a date after the epoch is set.
                                if (fieldType == SearchFieldType.CHECKBOX) {
                                    criteria = new SearchCriteria(tableText, null, SearchCriteriaRowType.ToggleRow);
                                    criteria.setEnabled(this.criteria.getBooleanValue(fieldName));
                                } else if (fieldType == SearchFieldType.DATE) {
                                    criteria = new SearchCriteria(tableText, null, SearchCriteriaRowType.ToggleRow);
                                    Date startDate = this.criteria.getDateValue(fieldName);
                                    criteria.setEnabled(startDate != null && startDate.getTime() > 0);
                                }
                                break;

                            case DATE_PICKER:
                                if (fieldType == SearchFieldType.DATE) {
                                    Date date = this.criteria.getDateValue(fieldName);
                                    // A missing date, or a time of 0, shows the "any" text.
                                    selectedText = date == null || date.getTime() == 0 ? empty : dateFormat.format(date);
                                    criteria = new SearchCriteria(tableText, selectedText, SearchCriteriaRowType.DateRow);
                                }
                                break;

                            case RANGE_PICKER:
                                if (fieldType == SearchFieldType.MIN_RANGE || fieldType == SearchFieldType.MAX_RANGE
                                        || fieldType == SearchFieldType.MIN_MAX_RANGE) {
                                    RangeValue range = this.criteria.getRangeValue(fieldName);
                                    selectedText = range != null ? formatRange(range) : empty;
                                    criteria = new SearchCriteria(tableText, selectedText, SearchCriteriaRowType.SpinnerRow);
                                }
                                break;

                            // Slider rows carry the option labels, built with the "any" text, and
                            // an index: 0 for no match or no range, otherwise the matched option
                            // position plus one. Example: a minimum matching option 2 gives index
                            // 3. onCriteriaChanged subtracts the one again.
                            case SLIDER:
                                if (fieldType == SearchFieldType.MIN_RANGE || fieldType == SearchFieldType.MAX_RANGE) {
                                    RangeValue range = this.criteria.getRangeValue(fieldName);
                                    selectedText = range != null ? formatRange(range) : empty;
                                    criteria = new SearchCriteria(tableText, selectedText, SearchCriteriaRowType.SliderRow);

                                    OptionList optionList = getOptionList(fieldName, resolvedFields);
                                    if (optionList != null) {
                                        criteria.setOptions(optionList.getLabels(getString(R.string.any)));

                                        int checkedIdx = -1;
                                        if (range != null) {
                                            if (fieldType == SearchFieldType.MIN_RANGE) {
                                                checkedIdx = optionList.indexOfNumber(range.getMin());
                                            } else {
                                                checkedIdx = optionList.indexOfNumber(range.getMax());
                                            }
                                        }
                                        checkedIdx = checkedIdx >= 0 ? checkedIdx + 1 : 0;
                                        criteria.setIndex(checkedIdx);
                                    }
                                }
                                break;

                            case OPTION_PICKER:
                                if (fieldType == SearchFieldType.OPTION_LIST) {
                                    OptionList optionList = getOptionList(fieldName, resolvedFields);
                                    ArrayList<OptionItem> itemList = this.criteria.getOptionValues(fieldName);

                                    // An empty selection is filled from defaults and re-read,
                                    // since applyDefaultValue may store a new list in criteria.
                                    if (resetEnabled && (itemList == null || itemList.isEmpty())) {
                                        // Apply default values when nothing is selected
                                        applyDefaultValue(fieldName, fieldType, resolvedFields);
                                        itemList = this.criteria.getOptionValues(fieldName);
                                    }

                                    // Match list options
                                    if (PropertyField.MLS_ID.getName().equalsIgnoreCase(fieldName)) {
                                        // Retain MLS ID options
                                    } else {
                                        // Retain matching options
                                        retainMatchingOptions(itemList, optionList);
                                    }

                                    boolean alwaysShowSelected = resolvedFields.getBoolean("alwaysShowSelectedCount");
                                    selectedText = buildOptionSummary(this.criteria.getOptionValues(fieldName), optionList, alwaysShowSelected);
                                    criteria = new SearchCriteria(tableText, selectedText, SearchCriteriaRowType.SpinnerRow);
                                }
                                break;
                        }

                        // Fields whose widget and field type do not pair up produce no row; each
                        // row keeps the resolved bundle so clicks and later updates know its
                        // field.
                        if (criteria != null) {
                            // Add option group
                            criteria.setExtras(resolvedFields);
                            criteriaList.add(criteria);
                        }
                    }
                }
            }
        }
        return sectionRows;
    }

    protected void applyDefaultValue(String fieldName, SearchFieldType fieldType, Bundle fields) {
        // For checkbox, date and range fields a value in savedCriteria wins over the config
        // default; for option lists the config "defaultValueList", then "defaultValue", win over
        // the saved selection.
        switch (fieldType) {
            case CHECKBOX:
                if (savedCriteria != null && savedCriteria.hasBooleanValue(fieldName)) {
                    criteria.setBooleanValue(fieldName, savedCriteria.getBooleanValue(fieldName));
                } else if (fields.containsKey("defaultValue")) {
                    applyValue(fieldName, fieldType, fields.get("defaultValue"), false, fields);
                }
                break;

            case DATE:
                if (savedCriteria != null && savedCriteria.hasDateValue(fieldName)) {
                    criteria.setDateValue(fieldName, savedCriteria.getDateValue(fieldName));
                } else if (fields.containsKey("defaultValue")) {
                    applyValue(fieldName, fieldType, fields.get("defaultValue"), false, fields);
                }
                break;

            case MIN_MAX_RANGE:
            case MIN_RANGE:
            case MAX_RANGE:
                if (savedCriteria != null && savedCriteria.hasRangeValue(fieldName)) {
                    criteria.setRangeValue(fieldName, savedCriteria.getRangeValue(fieldName));
                } else if (fields.containsKey("defaultValue")) {
                    applyValue(fieldName, fieldType, fields.get("defaultValue"), false, fields);
                }
                break;

            case OPTION_LIST:
                if (fields.containsKey("defaultValueList")) {
                    applyValue(fieldName, fieldType, fields.get("defaultValueList"), false, fields);
                } else if (fields.containsKey("defaultValue")) {
                    applyValue(fieldName, fieldType, fields.get("defaultValue"), false, fields);
                } else if (savedCriteria != null && savedCriteria.hasOptionValues(fieldName)) {
                    criteria.setOptionValues(fieldName, savedCriteria.getOptionValues(fieldName));
                }
                break;
        }
    }

    protected void applyFieldValues(String fieldName, SearchFieldType fieldType, Bundle fields) {
        // Reset value
        if (fields.containsKey("fieldValue")) {
            applyValue(fieldName, fieldType, fields.get("fieldValue"), false, fields);
        } else if (fields.containsKey("fieldValueList")) {
            applyValue(fieldName, fieldType, fields.get("fieldValueList"), false, fields);
        } else if (fields.containsKey("addFieldValue")) {
            applyValue(fieldName, fieldType, fields.get("addFieldValue"), true, fields);
        } else if (fields.containsKey("addFieldValueList")) {
            applyValue(fieldName, fieldType, fields.get("addFieldValueList"), true, fields);
        }

        // Remove value
        if (fields.containsKey("removeFieldValue")) {
            removeValue(fieldName, fieldType, fields.get("removeFieldValue"));
        } else if (fields.containsKey("removeFieldValueList")) {
            removeValue(fieldName, fieldType, fields.get("removeFieldValueList"));
        }

        // Match list items
        List<OptionItem> itemList = criteria.getOptionValues(fieldName);
        if (fieldType == SearchFieldType.OPTION_LIST && itemList != null) {
            OptionList optionList = fields.getParcelable("optionList");
            if (optionList == null && fields.getBoolean("isHidden")) {
                itemList.clear();
            } else if (optionList != null) {
                Iterator<OptionItem> iterator = itemList.iterator();
                while (iterator.hasNext()) {
                    OptionItem option = iterator.next();
                    if (!optionList.containsLabel(option.getKey())) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    protected void applyValue(String fieldName, SearchFieldType fieldType, Object value, boolean addValue, Bundle fields) {
        // Null values and values of the wrong type for the field are ignored, leaving the criteria
        // unchanged.
        if (value == null) {
            return;
        }

        switch (fieldType) {
            case CHECKBOX:
                if (value instanceof Boolean) {
                    criteria.setBooleanValue(fieldName, ((Boolean) value));
                }
                break;

            case DATE:
                if (value instanceof Long) {
                    Date date = new Date(((Long) value).longValue());
                    criteria.setDateValue(fieldName, date);
                }
                break;

            case MIN_MAX_RANGE:
            case MIN_RANGE:
            case MAX_RANGE:
                if (value instanceof RangeValue) {
                    criteria.setRangeValue(fieldName, (RangeValue) value);
                }
                break;

            case OPTION_LIST:
                // Accepts a list of keys or a single key. Each key is looked up in the option
                // list; unknown keys and duplicates are skipped. Example: keys "A" and "B" with
                // only "A" in the list yield [A], and an empty result stores nothing.
                ArrayList<String> labels = null;
                if (value instanceof ArrayList) {
                    labels = (ArrayList<String>) value;
                } else if (value instanceof String) {
                    labels = new ArrayList<String>(1);
                    labels.add((String) value);
                }

                if (labels != null) {
                    OptionList optionList = getOptionList(fieldName, fields);
                    if (optionList != null) {
                        ArrayList<OptionItem> itemList;
                        // Adding extends the list already in criteria; replacing starts a new
                        // list.
                        if (addValue && criteria.getOptionValues(fieldName) != null) {
                            itemList = criteria.getOptionValues(fieldName);
                        } else {
                            itemList = new ArrayList<OptionItem>(labels.size());
                        }

                        for (String label : labels) {
                            OptionItem option = optionList.findItemByKey(label);
                            if (option != null && !itemList.contains(option)) {
                                itemList.add(option);
                            }
                        }

                        if (itemList.size() > 0) {
                            criteria.setOptionValues(fieldName, itemList);
                        }
                    }
                }
                break;
        }
    }

    protected void removeValue(String fieldName, SearchFieldType fieldType, Object value) {
        // Removes every selected option whose key is among the given keys; non-option fields and
        // missing selections are left alone.
        if (fieldType == SearchFieldType.OPTION_LIST && value != null) {
            ArrayList<String> labels = null;
            if (value instanceof ArrayList) {
                labels = (ArrayList<String>) value;
            } else if (value instanceof String) {
                labels = new ArrayList<String>(1);
                labels.add((String) value);
            }

            ArrayList<OptionItem> itemList = criteria.getOptionValues(fieldName);
            if (labels != null && itemList != null) {
                Iterator<OptionItem> iterator = itemList.iterator();
                while (iterator.hasNext()) {
                    OptionItem option = iterator.next();
                    if (labels.contains(option.getKey())) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    protected void resetCriteria(View resetButton) {
        // Clear location field
        if (locationField != null) {
            // The field text, recorded values, saved snapshot and live criteria are all reset
            // before rows are rebuilt.
            locationField.setText("");
        }

        fieldValues.clear();
        if (savedCriteria != null) {
            savedCriteria.resetToDefaults();
        }
        criteria.resetToDefaults();

        // Update field values
        for (String key : criteria.getBooleanKeys()) {
            fieldValues.put("option" + key, (criteria.getBooleanValue(key)) ? "true" : "false");
        }
        for (String key : criteria.getDateKeys()) {
            fieldValues.put("option" + key, criteria.getDateValue(key).toString());
        }
        for (String key : criteria.getRangeKeys()) {
            fieldValues.put("option" + key, criteria.getRangeValue(key).toString());
        }
        for (String key : criteria.getOptionKeys()) {
            fieldValues.put("option" + key, criteria.getOptionValues(key).toString());
        }
        refreshOptions(true);
    }

    protected void applySectionVisibility(ArrayList<Bundle> sectionList) {
        // Sections are hidden or shown from their resolved "isHidden" value, so conditions can
        // hide a whole section.
        for (Bundle fields : sectionList) {
            String sectionName = fields.getString("name");
            if (sectionName != null) {
                Integer resourceId = sectionIds.get(sectionName.toLowerCase());
                if (resourceId != null) {
                    Bundle resolvedFields = resolveFieldBundle(fields);
                    boolean isHidden = resolvedFields.getBoolean("isHidden");
                    setSectionVisibility(resourceId, isHidden ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    protected void setSectionVisibility(int resourceId, int visibility) {
        View sectionView = rootView.findViewById(resourceId);
        // The wrapper is the generated RelativeLayout around the list. Work happens only when
        // visibility changes; on hiding, each row's field name and type are passed to
        // criteria.setField.
        ViewGroup wrapper = (ViewGroup) sectionView.getParent();
        if (wrapper != null && wrapper.getVisibility() != visibility) {
            wrapper.setVisibility(visibility);
            if (visibility == View.GONE) {
                ArrayList<SearchCriteria> rows = sectionRows.get(resourceId);
                if (rows != null) {
                    for (SearchCriteria row : rows) {
                        Bundle fieldParams = row.getExtras();
                        String fieldName = fieldParams.getString("fieldName");
                        String fieldType = fieldParams.getString("fieldType");
                        if (fieldName != null && fieldType != null) {
                            criteria.setField(fieldName, SearchFieldType.fromString(fieldType));
                        }
                    }
                }
            }
        }
    }

    protected Bundle resolveFieldBundle(Bundle fields) {
        // Starts from a bundle built from the field bundle. Each condition that passes yields its
        // "ifEqual" bundle, or the condition itself; a failing one yields "ifNotEqual" if present.
        // The first result overwrites keys directly and later ones go through mergeBundles.
        Bundle resolvedFields = new Bundle(fields);
        ArrayList<Bundle> conditionList = fields.getParcelableArrayList("conditionList");
        if (conditionList != null) {
            boolean isFirst = true;
            for (Bundle condition : conditionList) {
                boolean applyCriteria = checkFieldCondition(condition) && checkUserRole(condition) && checkSearchCategory(condition);
                Bundle resolvedCondition = null;

                if (applyCriteria) {
                    resolvedCondition = condition.getBundle("ifEqual");
                    resolvedCondition = resolvedCondition != null ? resolvedCondition : condition;
                } else if (condition.containsKey("ifNotEqual")) {
                    resolvedCondition = condition.getBundle("ifNotEqual");
                }

                if (resolvedCondition != null) {
                    if (isFirst) {
                        isFirst = false;
                        resolvedFields.putAll(resolvedCondition);
                    } else {
                        mergeBundles(resolvedCondition, resolvedFields);
                    }
                }
            }
        }
        return resolvedFields;
    }

    private void mergeBundles(Bundle source, Bundle target) {
        // Later results overwrite keys, except that option lists and default value lists are
        // unioned and "isHidden" stays true only if both are hidden. Example: a visible result
        // merged into a hidden target leaves the field visible.
        if (source != null) {
            OptionList valueList1 = source.getParcelable("optionList");
            OptionList valueList2 = target.getParcelable("optionList");

            ArrayList<String> listItems1 = source.getStringArrayList("defaultValueList");
            ArrayList<String> listItems2 = target.getStringArrayList("defaultValueList");

            boolean isHidden1 = source.getBoolean("isHidden");
            boolean isHidden2 = target.getBoolean("isHidden");

            target.putAll(source);
            if (valueList1 != null && valueList2 != null) {
                OptionList mergedList = new OptionList(valueList2);
                mergedList.addAll(valueList1);
                target.putParcelable("optionList", mergedList);
            }
            if (listItems1 != null && listItems2 != null) {
                ArrayList<String> newList = new ArrayList<String>(listItems2);
                for (String item : listItems1) {
                    if (!newList.contains(item)) {
                        newList.add(item);
                    }
                }
                target.putStringArrayList("defaultValueList", newList);
            }
            target.putBoolean("isHidden", isHidden1 & isHidden2);
        }
    }

    protected boolean checkFieldCondition(Bundle fields) {
        // A condition with no "conditionField" passes. Otherwise the field is recorded in
        // conditionFields and the check fails unless the rules below for option list or checkbox
        // fields pass.
        boolean applyCriteria = true;
        String conditionName = fields.getString("conditionField");
        if (conditionName != null) {
            if (!conditionFields.contains(conditionName)) {
                conditionFields.add(conditionName);
            }

            SearchFieldType conField = config.getFieldType(conditionName);
            applyCriteria = false;
            switch (conField) {
                case OPTION_LIST:
                    ArrayList<String> conditionValues = fields.getStringArrayList("conditionValueList");
                    String conditionValue = fields.getString("conditionValue");
                    if (conditionValue != null && conditionValues == null) {
                        conditionValues = new ArrayList<String>(1);
                        conditionValues.add(conditionValue);
                    }
                    // An option condition passes when any selected key is among the condition
                    // values; with nothing selected it passes only if the values include "Any" or
                    // "any".
                    if (conditionValues != null) {
                        ArrayList<OptionItem> optionValues = criteria.getOptionValues(conditionName);
                        if (optionValues != null && optionValues.size() > 0) {
                            applyCriteria = false;
                            for (OptionItem value : optionValues) {
                                if (conditionValues.contains(value.getKey())) {
                                    applyCriteria = true;
                                    break;
                                }
                            }
                        } else if (conditionValues.contains("Any") || conditionValues.contains("any")) {
                            applyCriteria = true;
                        } else {
                            applyCriteria = false;
                        }
                    }
                    break;

                case CHECKBOX:
                    applyCriteria = false;
                    if (fields.containsKey("conditionValue")) {
                        // A checkbox condition passes when its "conditionValue" equals the current
                        // boolean; without that key it fails.
                        boolean conditionChecked = fields.getBoolean("conditionValue");
                        applyCriteria = conditionChecked == criteria.getBooleanValue(conditionName);
                    }
                    break;
            }
        }
        return applyCriteria;
    }

    protected boolean checkUserRole(Bundle fields) {
        // No "userRole" passes. Otherwise the stored role must match ignoring case, and "public"
        // also matches when no role is stored.
        boolean applyCriteria = false;
        String userRole = fields.getString("userRole");
        if (userRole != null) {
            SharedPreferences prefs = getActivity().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
            String currentRole = prefs.getString("role", "");

            if (currentRole.equalsIgnoreCase(userRole)
                    || ("public".equalsIgnoreCase(userRole)
                    && currentRole.equals(""))) {
                applyCriteria = true;
            }
        } else {
            applyCriteria = true;
        }
        return applyCriteria;
    }

    protected boolean checkSearchCategory(Bundle fields) {
        boolean applyCriteria = true;
        String category = fields.getString("searchCategory");
        // A "searchCategory" passes only when it equals the current address line, ignoring case.
        if (category != null) {
            applyCriteria = category.equalsIgnoreCase(criteria.getAddressLine());
        }
        return applyCriteria;
    }

    public boolean hasLocationFocus() {
        return locationField != null && locationField.hasFocus();
    }

    public void clearLocationFocus() {
        if (locationField != null) {
            locationField.clearFocus();
            // A centered place keeps its text; otherwise, with suggestions on, unfocusing also
            // clears the typed text.
            if (suggestionsEnabled && !centeredOnMap) {
                locationField.setText("");
            }
        }
    }

    protected void saveLastCriteria() {
        // The criteria is kept in the application only when it has no region name and no search
        // term.
        if (this.criteria != null && TextUtils.isEmpty(this.criteria.getRegionName())
                && TextUtils.isEmpty(this.criteria.getSearchTerm())) {
            BaseApplication.getInstance().setFilterCriteria(criteria);
        }
    }

    protected void postListingSearch() {
        AppEventBus.postEvent(new SearchRequestEvent(true));
    }

    protected void onGeocodeResult(Address address, FilterCriteria criteria) {
        // No address shows a not-found dialog. Either way suppressSuggestions is lowered at the
        // end, ending the suppression left by a CENTER_AT selection.
        if (address == null) {
            AlertDialog.Builder noResultErrorDialog = new AlertDialog.Builder(
                    getActivity());

            noResultErrorDialog
                    .setTitle(R.string.location_not_found_title);
            noResultErrorDialog
                    .setMessage(R.string.location_not_found);

            noResultErrorDialog.setNeutralButton(R.string.ok,
                    null);
            noResultErrorDialog.show();
        } else {
            MraSearchItem currentItem = criteria.getSearchItem();
            HashMap<String, String> extra = new HashMap<String, String>();
            // A CENTER_AT geocode stores the coordinates on the item, records it in history,
            // centers this.criteria on them and shows the item; any other geocode sets coordinates
            // on the criteria passed in and searches with it.
            if (criteria.getBooleanValue("centerAt") && currentItem != null) {
                if (suggestionAdapter != null) {
                    currentItem.setLatitude(address.getLatitude());
                    currentItem.setLongitude(address.getLongitude());
                    suggestionAdapter.addPreviousItem(currentItem);
                }
                this.criteria.setNeighborhood(currentItem.getDisplayValue());
                this.criteria.setCoordinate(address.getLatitude(), address.getLongitude());
                performSearch(true, currentItem);
                extra.put("SearchType", "google_list");
            } else {
                criteria.setCoordinate(address.getLatitude(), address.getLongitude());
                performSearchFor(criteria);
                extra.put("SearchType", "google_search");
            }
            HsAnalytics.logEvent("search", "chose autocomplete", null, "SearchBarSearchConducted", extra);
        }
        suppressSuggestions = false;
    }

    protected void performSearchFor(FilterCriteria criteria) {
        searchWithItem(criteria, null);
    }

    protected void searchWithItem(FilterCriteria criteria, HomeOptions.SearchItem item) {
        dispatchSearch(criteria, item, false);
    }

    protected void dispatchSearch(FilterCriteria criteria, HomeOptions.SearchItem item, boolean saveSearch) {
        // Closes the fragment first when it is shown as a dialog. An empty criteria also clears
        // the field text. With an item the event carries it; otherwise it carries keepOpen false
        // and the given saveSearch.
        if (getShowsDialog()) {
            dismiss();
        }

        if (locationField != null && isCriteriaEmpty()) {
            locationField.setText("");
        }

        if (item != null) {
            AppEventBus.postEvent(new SearchRequestEvent(criteria, item));
        } else {
            AppEventBus.postEvent(new SearchRequestEvent(criteria, false, saveSearch));
        }
    }

    protected void onFieldClicked(int listViewId, View view, int index, Bundle fields) {
        String searchType = fields.getString("fieldType");
        SearchFieldType fieldType = SearchFieldType.fromString(searchType);

        // Unknown field types do nothing. Otherwise the picker context is recorded for instance
        // state before the widget for the field is opened.
        if (fieldType != SearchFieldType.UNKNOWN) {
            this.listViewId = listViewId;
            this.fieldIndex = index;
            this.searchFieldParams = fields;

            String widgetType = fields.getString("widgetType");
            WidgetType widget = WidgetType.getFieldWidgetType(widgetType, fieldType);
            switch (widget) {
                case CHECKBOX:
                    handleToggle(listViewId, view, index, fields);
                    break;

                case DATE_PICKER:
                    showDatePicker(listViewId, view, index, fields);
                    break;

                case RANGE_PICKER:
                    showRangePicker(listViewId, view, index, fields);
                    break;

                case OPTION_PICKER:
                    showOptionPicker(listViewId, view, index, fields);
                    break;
            }
        }
    }

    protected void handleToggle(int ListViewId, View view, int index, Bundle fields) {
        String fieldName = fields.getString("fieldName");
        String fieldType = fields.getString("fieldType");
        SearchFieldType searchType = SearchFieldType.fromString(fieldType);
        SwitchCompat toggleButton = (SwitchCompat) view.findViewById(R.id.search_criteria_toggle_button);
        // The new state is the opposite of the switch's current one; the switch itself is flipped
        // only after the change passes applyCriteria.
        boolean checked = !toggleButton.isChecked();

        // Update preview for toggle button
        FilterCriteria tempCriteria = FilterCriteria.copyOf(criteria);
        if (searchType == SearchFieldType.CHECKBOX) {
            tempCriteria.setBooleanValue(fieldName, checked);
        } else if (searchType == SearchFieldType.DATE) {
            // A checked date toggle sets the parsed "valueIfChecked" date, if it parses;
            // unchecking clears the date.
            if (checked) {
                Date valueIfChecked = AppConfig.parseDate(fields.getString("valueIfChecked"));
                if (valueIfChecked != null) {
                    tempCriteria.setDateValue(fieldName, valueIfChecked);
                }
            } else {
                tempCriteria.setDateValue(fieldName, (Date) null);
            }
        }

        boolean isValid = applyCriteria(tempCriteria);
        if (isValid) {
            toggleButton.toggle();
            this.criteria = tempCriteria;
            if (conditionFields.contains(fieldName)) {
                refreshOptions(true);
            }
        }

        // When every "PropertyStatusToggle" flag is now off, the flags that default to true in a
        // new FilterCriteria are turned back on and the rows refreshed, so at least the default
        // statuses stay selected.
        if (fieldName != null && fieldName.contains("PropertyStatusToggle")) {
            boolean status_toggle = false;
            for (String key : criteria.getBooleanKeys()) {
                if (key != null && key.contains("PropertyStatusToggle")) {
                    if (criteria.getBooleanValue(key)) {
                        status_toggle = true;
                        break;
                    }
                }
            }

            if (!status_toggle) {
                FilterCriteria tFilterCriteria = FilterCriteria.create();
                for (String key : tFilterCriteria.getBooleanKeys()) {
                    if (key != null && key.contains("PropertyStatusToggle")) {
                        if (tFilterCriteria.getBooleanValue(key)) {
                            criteria.setBooleanValue(key, true);
                        }
                    }
                }
                refreshOptions(true);
            }
        }
    }

    protected void showDatePicker(final int listViewId, View view, final int index, final Bundle fields) {
        String str = fields.getString("pickerText");
        String fieldName = fields.getString("fieldName");

        DatePickerFragment datePicker = new DatePickerFragment();
        if (str != null) {
            datePicker.setTitle2(str);
        }
        datePicker.setTitle(fieldName);
        Date selectedDate = criteria.getDateValue(fieldName);
        if (selectedDate != null) {
            datePicker.setSelectedDate(selectedDate);
        }
        datePicker.setOnDateSetListener(new DatePickerFragment.OnDateSetListener() {

            @Override
            public void onDateSet(DatePickerFragment dialog, Calendar calendar) {
                onDateSelected(fields, calendar, listViewId, index);
            }

        });
        // The shared tag lets restoreSearchState find this dialog after recreation.
        datePicker.show(getFragmentManager(), "optionFragmentDialog");
    }

    protected void showRangePicker(final int listViewId, View view, final int index, final Bundle fields) {
        String str = fields.getString("pickerText");
        String fieldName = fields.getString("fieldName");
        String searchType = fields.getString("fieldType");
        SearchFieldType type = SearchFieldType.fromString(searchType);

        // The option list comes from the field bundle, else from HomeOptions; it feeds the minimum
        // side, the maximum side, or both, depending on the field type.
        OptionList optionList = fields.getParcelable("optionList");
        if (optionList == null) {
            optionList = HomeOptions.getOptionList(fieldName);
        }

        RangeSelectFragment rangePicker = new RangeSelectFragment();
        if (str != null) {
            rangePicker.setTitle2(str);
        }

        rangePicker.setTitle4(fieldName);
        if (type == SearchFieldType.MIN_RANGE || type == SearchFieldType.MIN_MAX_RANGE) {
            rangePicker.setMinOptions(optionList);
        }
        if (type == SearchFieldType.MAX_RANGE || type == SearchFieldType.MIN_MAX_RANGE) {
            rangePicker.setMaxOptions(optionList);
        }

        RangeValue currentValue = criteria.getRangeValue(fieldName);
        if (currentValue != null) {
            rangePicker.setSelectedRange(currentValue);
        }

        rangePicker.setListener(new RangeSelectFragment.RangeSelectListener() {

            @Override
            public void onRangeSelected(RangeSelectFragment dialog, RangeValue range) {
                SearchCriteriaFragment.this.onRangeSelected(fields, range, listViewId, index);
            }

        });
        rangePicker.show(getFragmentManager(), "optionFragmentDialog");
    }

    protected void showOptionPicker(final int listViewId, View view, final int index, final Bundle fields) {
        String str = fields.getString("pickerText");
        String fieldName = fields.getString("fieldName");
        // The "multipleSelections" flag is passed as it stands to setMultiSelect.
        boolean singleSelect = fields.getBoolean("multipleSelections");

        OptionList optionList = fields.getParcelable("optionList");
        if (optionList == null) {
            // With MLS switching enabled, the "MlsId" field gets its options from MlsSwitcher.
            if (config.getBoolean("mraMlsSwitchingEnabled") && "MlsId".equals(fieldName)) {
                optionList = MlsSwitcher.getInstance().buildOptionList(false, true);
            } else {
                optionList = HomeOptions.getOptionList(fieldName);
            }
        }

        OptionSelectDialogFragment optionsPicker = new OptionSelectDialogFragment();
        if (str != null) {
            optionsPicker.setTitle2(str);
        }

        optionsPicker.setTitle3(fieldName);
        optionsPicker.setMultiSelect(singleSelect);
        optionsPicker.setOptionList(optionList);

        // List items
        List<OptionItem> valueList = criteria.getOptionValues(fieldName);
        // With no stored selection the option list's visible items are preselected.
        if (valueList == null) {
            // List items
            valueList = optionList.getVisibleItems();
        }
        if (valueList != null && !valueList.isEmpty()) {
            optionsPicker.setSelectedItems(valueList);
        }

        optionsPicker.setListener(new OptionSelectDialogFragment.OnSelectListener() {

            @Override
            public void onOptionsSelected(OptionSelectDialogFragment dialog, List<OptionItem> items) {
                SearchCriteriaFragment.this.onOptionsSelected(fields, items, listViewId, index);
            }

        });
        optionsPicker.show(getFragmentManager(), "optionFragmentDialog");
    }

    protected void onDateSelected(Bundle fields, Calendar calendar, int listViewId, int index) {
        String fieldType = fields.getString("fieldType");
        SearchFieldType searchType = SearchFieldType.fromString(fieldType);

        if (searchType == SearchFieldType.DATE) {
            String fieldName = fields.getString("fieldName");
            String tableText = "";

            // The date is tried on a copy; when rejected the row shows empty text and the recorded
            // value is dropped.
            FilterCriteria tempCriteria = FilterCriteria.copyOf(criteria);
            tempCriteria.setDateValue(fieldName, new Date(calendar.getTimeInMillis()));
            boolean isValid = applyCriteria(tempCriteria);
            if (isValid) {
                criteria = tempCriteria;
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMM d",
                        Locale.getDefault());
                tableText = dateFormat.format(calendar.getTimeInMillis());
                fieldValues.put(fieldName, tableText);
            } else {
                fieldValues.remove(fieldName);
            }

            updateSelectedText(fields, tableText, listViewId, index);
        }

        String fieldName = fields.getString("fieldName");
        if (fieldName != null) {
            Date oHBeginDate = criteria.getDateValue("OpenHouseBeginDate");
            Date oHEndDate = criteria.getDateValue("OpenHouseEndDate");

            Calendar c = Calendar.getInstance();
            if (oHBeginDate != null) {
                c.setTime(oHBeginDate);
            }
            // The fallback end date is one week after the begin date, or one week from now when no
            // begin date is set.
            c.add(Calendar.DATE, 7);

            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault());
            // Setting a begin date after the end date moves the end date to begin plus one week
            // and updates the next row, so the end row is expected to follow the begin row.
            // Choosing an end date before the begin date also sets the end date to begin plus one
            // week.
            if (fieldName.equals("OpenHouseBeginDate")) {
                if (oHEndDate != null && oHEndDate.before(oHBeginDate)) { // Valid from >
                    // valid to
                    criteria.setDateValue("OpenHouseEndDate", c.getTime());
                    updateSelectedText(fields, dateFormat.format(c.getTimeInMillis()), listViewId, index + 1);
                }
            } else if (fieldName.equals("OpenHouseEndDate")) {
                if (oHBeginDate != null && oHBeginDate.after(oHEndDate)) { // Valid from >
                    // valid to
                    criteria.setDateValue("OpenHouseEndDate", c.getTime());
                    updateSelectedText(fields, dateFormat.format(c.getTimeInMillis()), listViewId, index);
                }
            }
        }
    }

    protected void onRangeSelected(Bundle fields, RangeValue range, int listViewId, int index) {
        String searchType = fields.getString("fieldType");
        SearchFieldType fieldType = SearchFieldType.fromString(searchType);

        if (fieldType == SearchFieldType.MIN_RANGE || fieldType == SearchFieldType.MAX_RANGE
                || fieldType == SearchFieldType.MIN_MAX_RANGE) {
            String optionField = fields.getString("fieldName");
            String tableText = "Any";

            // An unbounded range clears the field without a VOW check and shows "Any"; a bounded
            // one is tried on a copy and, if rejected, the row still shows "Any".
            if (!range.isUnbounded()) {
                FilterCriteria tempCriteria = FilterCriteria.copyOf(criteria);
                tempCriteria.setRangeValue(optionField, range);
                boolean isValid = applyCriteria(tempCriteria);
                if (isValid) {
                    this.criteria = tempCriteria;
                    tableText = formatRange(range);
                    fieldValues.put(optionField, tableText);
                }
            } else {
                criteria.setRangeValue(optionField, (RangeValue) null);
                fieldValues.remove(optionField);
            }

            updateSelectedText(fields, tableText, listViewId, index);
        }
    }

    protected String formatRange(RangeValue range) {
        String text = "Any";
        // Example: a minimum of Integer.MIN_VALUE and a maximum of 500 gives "Less than " plus the
        // max text; equal bounds show one value; both open ends give "Any".
        if (range.getMin() == Integer.MIN_VALUE && range.getMax() == Integer.MAX_VALUE) {
            text = "Any";
        } else if (range.getMin() == Integer.MIN_VALUE) {
            text = "Less than " + range.getMaxText();
        } else if (range.getMax() == Integer.MAX_VALUE) {
            text = "At least " + range.getMinText();
        } else if (range.getMin() == range.getMax()) {
            text = range.getMinText();
        } else {
            text = range.getMinText() + " - " + range.getMaxText();
        }
        return text;
    }

    protected void onOptionsSelected(Bundle selectedFields, List<OptionItem> selectedItems, int listViewId, int index) {
        String fieldType = selectedFields.getString("fieldType");
        SearchFieldType type = SearchFieldType.fromString(fieldType);
        if (type == SearchFieldType.OPTION_LIST) {
            String optionField = selectedFields.getString("fieldName");
            boolean alwaysShowSelected = selectedFields.getBoolean("alwaysShowSelectedCount");
            ArrayList<OptionItem> itemList;
            // An empty selection falls back to defaults, so the value set below may be whatever
            // defaults stored, or null.
            if (selectedItems == null || selectedItems.isEmpty()) {
                // No selected item reset to default values if defined
                applyDefaultValue(optionField, type, selectedFields);
                itemList = criteria.getOptionValues(optionField);
            } else {
                itemList = (ArrayList<OptionItem>) selectedItems;
            }

            FilterCriteria tempCriteria = FilterCriteria.copyOf(criteria);
            tempCriteria.setOptionValues(optionField, itemList);

            // The list is re-read from the copy so the summary and recorded value reflect what the
            // criteria actually holds.
            itemList = tempCriteria.getOptionValues(optionField);
            boolean isValid = applyCriteria(tempCriteria);
            if (isValid) {
                this.criteria = tempCriteria;
                OptionList optionList = getOptionList(optionField, selectedFields);
                String tableText = buildOptionSummary(itemList, optionList, alwaysShowSelected);
                fieldValues.put(optionField, tableText);

                if (itemList != null) {
                    OptionItem firstItem = itemList.size() == 0 ? null : itemList.get(0);
                    // With a first item whose key is empty, on the extra field or the MLS id
                    // field, the selection is passed to setField instead of being recorded; a null
                    // list removes the recorded value.
                    if (firstItem != null && (PropertyField.EXTRA_FIELD != PropertyField.fromString(optionField)
                            && !PropertyField.MLS_ID.getName().equalsIgnoreCase(optionField)
                            || !TextUtils.isEmpty(firstItem.getKey()))) {
                        fieldValues.put(optionField, itemList.toString());
                    } else {
                        criteria.setField(optionField, SearchFieldType.OPTION_LIST);
                    }
                } else {
                    fieldValues.remove(optionField);
                }

                updateSelectedText(selectedFields, tableText, listViewId, index);
            }
        }
    }

    protected boolean applyCriteria(FilterCriteria newCriteria) {
        // A VOW-restricted criteria from an unregistered user opens the VOW account dialog with
        // that criteria and is rejected; onEvent may later apply it.
        if (newCriteria.isVowRestrictedFor((HomeAnnotation) null) && !VowFilterUtil.isVowRegistered()) {
            VowFilterUtil.showVowAccountDialog(getFragmentManager(), newCriteria);
            return false;
        } else {
            return true;
        }
    }

    public void onEvent(VowAccountEvent event) {
        FilterCriteria criteria = event.getFilterCriteria();
        switch (event.getMode()) {
            // Mode 0 installs the criteria carried by the event, if any; mode 1 shows the
            // agreement-cancelled alert. Other modes are ignored.
            case 0:
                if (criteria != null) {
                    setCriteria(criteria);
                }
                break;
            case 1:
                showAlertMessage(getString(R.string.vow_agreement_cancelled_title),
                        getString(R.string.vow_agreement_cancelled_message), false);
                break;
        }
    }

    protected void updateSelectedText(Bundle fields, String tableText, int listViewId, int index) {
        ListView listView = (ListView) rootView.findViewById(listViewId);
        ArrayList<SearchCriteria> options = sectionRows.get(listViewId);
        // Out-of-range indexes are ignored. The child view is updated directly, which relies on
        // each list being sized in buildSearchOptions to show all its rows, so child index equals
        // row position.
        if (options == null || index >= options.size()) {
            return;
        }

        SearchCriteria rowItem = options.get(index);
        SearchCriteriaRowType rowType = rowItem.getRowType();
        switch (rowType) {
            case SpinnerRow:
            case MultiSelectRow:
            case DateRow:
                View row = listView.getChildAt(index);
                TextView tv = (TextView) row.findViewById(R.id.search_criteria_selected_option_text);
                tv.setText(tableText);
                break;
        }

        String fieldName = fields.getString("fieldName");
        // Changing a field that a condition depends on rebuilds the rows so their resolved
        // settings follow.
        if (conditionFields.contains(fieldName)) {
            refreshOptions(true);
        }
    }

    @Override
    public void onCriteriaChanged(SearchCriteria field, int position) {
        Bundle fieldParams = field.getExtras();
        String searchType = fieldParams.getString("fieldType");
        SearchFieldType type = SearchFieldType.fromString(searchType);
        String fieldName = fieldParams.getString("fieldName");
        RangeValue range = new RangeValue();

        // Position 0 is the "any" entry and leaves the range unbounded, clearing the field.
        // Example: position 3 on a minimum field sets the minimum to option 2.
        if (position > 0) {
            OptionList optionList = getOptionList(fieldName, fieldParams);
            OptionItem optionItem = optionList.getItem(position - 1);
            if (optionItem != null) {
                if (type == SearchFieldType.MIN_RANGE) {
                    range.setMin(optionItem);
                } else {
                    range.setMax(optionItem);
                }
            }
        }

        if (!range.isUnbounded()) {
            fieldValues.put(fieldName, range.toString());
            criteria.setRangeValue(fieldName, range);
        } else {
            fieldValues.remove(fieldName);
            criteria.setRangeValue(fieldName, (RangeValue) null);
        }
    }

    protected void applyFeaturedAndMlsDefaults(FilterCriteria criteria) {
        // Only featured listings for users who are not logged in as agents
        if (config.getBoolean("mraFeaturedOnlyIfLoggedOut")
                && !getActivity().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE).getBoolean("agentLoggedIn", false)) {
            criteria.setBooleanField(PropertyField.FEATURED, true);
        }
        // Treat a region name that looks like an MLS number as an MLS search
        if (!TextUtils.isEmpty(criteria.getRegionName()) && RegionPatternMatcher.matchesMlsPattern(criteria.getRegionName())
                && !RegionPatternMatcher.matchesZipcodePattern(criteria.getRegionName())) {
            criteria.setAddressLine(getString(R.string.mls_num));
        }
    }

    protected OptionList getOptionList(String fieldName, Bundle selectedFields) {
        // A bundle option list takes precedence; otherwise HomeOptions supplies one, which may be
        // null.
        OptionList optionList = null;
        if (selectedFields.containsKey("optionList")) {
            optionList = selectedFields.getParcelable("optionList");
        }
        if (optionList == null) {
            optionList = HomeOptions.getOptionList(fieldName);
        }
        return optionList;
    }

    protected boolean geocodeIfNeeded(final FilterCriteria criteria) {
        boolean geocodeRequired = false;
        // Runs only when the field is not centered and the criteria is not applied. A region id
        // with a REGION_MAP or REGION_LIST search starts a geocode and returns true; otherwise the
        // coordinate is cleared and false is returned.
        if (!centeredOnMap && !criteria.isApplied()) {
            String searchValue = criteria.getRegionId();
            boolean listSearchRequest = !TextUtils.isEmpty(searchValue)
                    && (criteria.getSearchType() == HomeOptions.SearchType.REGION_MAP
                    || criteria.getSearchType() == HomeOptions.SearchType.REGION_LIST);
            if (listSearchRequest) {
                boolean resolveMlsAddress = false;

                // Resolve as MLS number when the value matches the MLS pattern but not the zip pattern
                if (!RegionPatternMatcher.matchesZipcodePattern(searchValue)) {
                    // MLS resolution is asked for only when the value matches the MLS pattern and
                    // not the zip pattern.
                    resolveMlsAddress = RegionPatternMatcher.matchesMlsPattern(searchValue);
                }

                geocodeTask = new GeocodeTask(getActivity(), resolveMlsAddress);
                geocodeTask.setListener(new GeocodeTask.GeocodeListener() {

                    @Override
                    public void onGeocoded(List<Address> addresses) {
                        // Only the first address is used; none gives onGeocodeResult a null.
                        Address address = null;
                        if (addresses != null && addresses.size() > 0) {
                            address = addresses.get(0);
                        }

                        onGeocodeResult(address, criteria);
                    }

                });
                geocodeTask.execute(searchValue);
                geocodeRequired = true;
            } else {
                criteria.setCoordinate((Coordinate) null);
            }
        }

        return geocodeRequired;
    }

    protected String buildOptionSummary(List<OptionItem> itemList, OptionList optionList, boolean showSelected) {
        // Counts items whose isEnabled() returns false. Zero shows the label of the option keyed
        // "" if present, else "Any"; one, without the always-count flag, shows the first item's
        // value; otherwise e.g. "3 Selected ".
        String selectedText = "Any";
        int selectedCount = 0;
        if (itemList != null) {
            for (OptionItem item : itemList) {
                selectedCount += !item.isEnabled() ? 1 : 0;
            }
        }
        if (selectedCount == 0) {
            if (optionList != null) {
                OptionItem anyOption = optionList.findItemByKey("");
                selectedText = anyOption != null ? anyOption.getValue() : selectedText;
            }
        } else if (selectedCount == 1 && !showSelected) {
            selectedText = itemList.get(0).getValue();
        } else {
            selectedText = String.valueOf(selectedCount) + " Selected ";
        }
        return selectedText;
    }

    protected void retainMatchingOptions(ArrayList<OptionItem> itemList, OptionList optionList) {
        if (itemList != null) {
            // A null option list drops every selection; otherwise selections whose key is not a
            // label of the list are removed.
            if (optionList == null) {
                itemList.clear();
            } else {
                Iterator<OptionItem> iterator = itemList.iterator();
                while (iterator.hasNext()) {
                    OptionItem option = iterator.next();
                    if (!optionList.containsLabel(option.getKey())) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Fetches suggestions for one text off the main thread. The progress indicator is shown before
     * the call and hidden in onPostExecute; a null result keeps the previous suggestions and is
     * logged.
     */
    class SearchSuggestionTask extends AsyncTask<String, Void, List<MraSearchItem>> {

        @Override
        protected void onPreExecute() {
            locationField.setProgressShown(true);
        }

        protected List<MraSearchItem> queryMlsSuggestions(String... params) {
            // With VOW restrictions on, extra status parameters go with the query.
            String vowUrlParams = VowFilterUtil.isVowRestricted() ? VowFilterUtil.buildVowStatusUrlParams() : null;
            return MraApiClient.getInstance().searchSuggestions(params[0], vowUrlParams);
        }

        @Override
        protected List<MraSearchItem> doInBackground(String... params) {
            return queryMlsSuggestions(params);
        }

        @Override
        protected void onPostExecute(List<MraSearchItem> result) {
            showSuggestionResults(result);
        }

        protected void showSuggestionResults(List<MraSearchItem> result) {
            locationField.setProgressShown(false);
            if (result != null) {
                suggestionAdapter.setSuggestions(result);
            } else {
                Logger.error("SearchCriteriaFragment", "ERROR DOWNLOADING QUERY RESULTS");
            }
        }
    }

    /**
     * Carries a search request over AppEventBus. The listing-only constructor leaves the criteria
     * null and the item unset, while the others leave listingOnly false.
     */
    public static class SearchRequestEvent {
        private FilterCriteria criteria;
        private boolean keepOpen;
        private boolean saveSearch;
        private HomeOptions.SearchItem item;
        private boolean listingOnly;

        public SearchRequestEvent(boolean listingOnly) {
            this.listingOnly = listingOnly;
        }

        public SearchRequestEvent(FilterCriteria criteria, HomeOptions.SearchItem item) {
            this(criteria, false, false, item);
        }

        public SearchRequestEvent(FilterCriteria criteria, boolean keepOpen, boolean saveSearch) {
            this(criteria, keepOpen, saveSearch, null);
        }

        public SearchRequestEvent(FilterCriteria criteria, boolean keepOpen, boolean saveSearch, HomeOptions.SearchItem item) {
            this.criteria = criteria;
            this.keepOpen = keepOpen;
            this.saveSearch = saveSearch;
            this.item = item;
        }

        public FilterCriteria getCriteria() {
            return criteria;
        }

        public HomeOptions.SearchItem getItem2() {
            return item;
        }

        public boolean isKeepOpen() {
            return keepOpen;
        }

        public boolean isSaveSearch() {
            return saveSearch;
        }

        public boolean isListingOnly() {
            return listingOnly;
        }
    }

}
