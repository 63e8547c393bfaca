/*
 * Shows a searchable dialog list of MLS entries grouped into sections, and passes the entry the
 * user taps to an attached OnMlsSelectedListener. On first creation it reads the last known
 * location, asking for permission if it is denied. MlsLoadTask then fetches grouped MLS lists for
 * those coordinates from MraApiClient in the background and flattens them into one list, with a
 * header row before each group and the "_nearby" group first. That flattened list is kept in
 * mlsList, and each edit of the search field runs MlsSearchTask over it and hands the filtered
 * copy to MlsAdapter; loadTask and searchTask hold whichever task is pending, so a new run can
 * cancel or wait on it.
 */
package com.aldevex.fragments;

import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.apis.mra.MraApiClient;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.models.MLS;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.LocationHelper;
import com.aldevex.util.PermissionHelper;
import com.aldevex.util.ViewFinder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MlsSelectFragment extends BaseDialogFragment {

    // ------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------
    public static final String TAG = MlsSelectFragment.class.getSimpleName();

    // ------------------------------------------------------------------------
    // MlsSelectFragment
    // ------------------------------------------------------------------------
    View loadingView;
    /**
     * Shown when a load fails, where it serves as the retry control; tapping it starts a new load
     * only when no load task is pending.
     */
    View errorView;
    EditText searchView;

    MlsAdapter adapter;
    /**
     * Holds the complete flattened list (headers plus items) from the last successful load.
     * Searches filter from this list, never from the adapter's current and possibly filtered rows.
     */
    ArrayList<MLS> mlsList;

    OnMlsSelectedListener listener;
    MlsSearchTask searchTask;
    /**
     * Each task field is non-null only while that task is pending. The load task clears its field
     * when it shows its result, and the search task clears its field when it publishes or is
     * cancelled.
     */
    MlsLoadTask loadTask;

    private LocationHelper locationProvider;
    /**
     * Set once a location-based load has been started from onActivityCreated, so later
     * onActivityCreated calls on the retained instance return early instead of loading again.
     */
    private boolean locationRequested;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps mlsList, the task fields and locationRequested across
        // configuration changes, so a rotation neither reloads nor loses the list.
        setRetainInstance(true);

        // setup geo-location
        if(getActivity() != null)
            locationProvider = new LocationHelper(getActivity());
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_mls, container, false);

        if(view != null) {
            // Because the instance is retained, mlsList outlives the view and is only created here
            // the first time; the new adapter below is then filled from the previously loaded
            // list.
            if(mlsList == null)
                mlsList = new ArrayList<>();

            // setup UI views
            loadingView = view.findViewById(R.id.loading_view);
            errorView = view.findViewById(R.id.error_view);

            if(errorView != null) {
                errorView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // load/start loadNearbyMls task
                        if(loadTask == null) {
                            Location location = null;
                            try {
                                if(locationProvider != null)
                                    location = locationProvider.getLastKnownLocation();
                            } catch(PermissionDeniedException ex) {
                                // permission denied; load without location
                            }
                            // If the location cannot be read for lack of permission, location
                            // stays null and the load still goes ahead, using coordinates 0.0, 0.0
                            // (see loadNearbyMls).
                            loadNearbyMls(location);
                        }
                    }
                });
            }

            ListView listView = (ListView)view.findViewById(android.R.id.list);
            if(listView != null) {
                // setup MLS list
                adapter = new MlsAdapter(inflater);
                adapter.setItems(mlsList);
                listView.setAdapter(adapter);

                // setup MLS item click handler
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // check for attached listener and item not a section header
                        if (listener != null && adapter.getItemViewType(position) == MlsAdapter.VIEW_TYPE_MLS) {
                            // Only rows of type VIEW_TYPE_MLS reach the listener, so taps on
                            // either kind of header row are ignored. The position indexes the
                            // adapter's current list, so while a filter is shown the item comes
                            // from the filtered rows.
                            MLS item = (MLS) adapter.getItem(position);

                            listener.onMlsSelected(item);
                        }
                    }
                });
            }

            searchView = (EditText)view.findViewById(R.id.mls_search_view);
            if(searchView != null) {
                // setup MLS search handler
                searchView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    // Every character change starts a new filter pass. applyFilter cancels the
                    // previous search first, and a cancelled AsyncTask never runs onPostExecute,
                    // so an older result does not replace a newer one.
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // apply update search filter
                        applyFilter();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }

            // setup fragment title
            TextView titleView = (TextView)view.findViewById(R.id.fragment_title);
            // The title is shown only when the arguments hold "showTitle" set to true; a missing
            // key, a false value or no arguments at all hide it.
            if(getArguments() != null && getArguments().containsKey("showTitle")) {
                if(getArguments().getBoolean("showTitle"))
                    titleView.setVisibility(View.VISIBLE);
                else
                    titleView.setVisibility(View.GONE);
            } else
                titleView.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // validate location provider and create one if needed
        if(locationProvider == null || locationRequested)
            return;

        // setup geo-location
        locationProvider = new LocationHelper(getActivity());

        // get location provider, check permissions, and start request
        try {
            // flag location as requested and request location
            locationRequested = true;

            // The early return skips this when there is no provider (no activity at onCreate) or a
            // request was already made. locationRequested is set before the location is read, so a
            // permission denial that shows the request below does not repeat this path;
            // onRequestPermissionsResult does the load instead. Request code 0 here must match the
            // case handled there.
            Location location = locationProvider.getLastKnownLocation();
            loadNearbyMls(location);
        } catch(PermissionDeniedException ex) {
            // request location permissions
            PermissionHelper.requestPermissionsWithRationale(this
                , getString(R.string.permission_requires_location_onboarding)
                , 0
                , ex.getPermissions());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
        case 0: {
            // Starts as null and takes the location from the last granted entry that reads without
            // a permission error. If nothing is granted, or there is no provider, the load still
            // runs with 0.0, 0.0.
            Location location = null;

            // get location for each granted permission
            for(int i = 0; i < grantResults.length; i++) {
                if(grantResults[i] == PackageManager.PERMISSION_GRANTED
                    && locationProvider != null) {
                    try {
                        // get location provider, check permissions, and start request
                        location = locationProvider.getLastKnownLocation();
                    } catch (PermissionDeniedException ex) {
                        // permission denied; keep current location
                    }
                }
            }

            // update with latest location (if have location provider)
            loadNearbyMls(location);

            break;
        }
        default: break;
        }
    }

    @Override
    public String onHomeSpotterError() {
        return TAG;
    }

    @Override
    public int getTitleResId() {
        return 0; // override to return a valid string resource
    }

    /**
     * Turns an optional location into the (latitude, longitude) pair MlsLoadTask expects. A null
     * location sends 0.0 for both, so a denied permission loads with (0.0, 0.0). The previous load
     * task is handed to TaskUtils.cancelTask before the new one replaces the field.
     */
    private void loadNearbyMls(Location location) {
        double longitude = 0.0;

        // cancel any running load task
        TaskUtils.cancelTask(loadTask, true);

        // use the location's coordinates if available
        double latitude;
        if(location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        } else
            latitude = 0.0;

        loadTask = new MlsLoadTask();
        // Coordinates are passed as varargs, latitude then longitude, and fetchMlsGroups reads
        // them as coords[0] and coords[1].
        loadTask.execute(latitude, longitude);
    }

    public void setListener(OnMlsSelectedListener listener) {
        this.listener = listener;
    }

    // ------------------------------------------------------------------------
    // MlsLoadTask | Asynchronously Loads/Initializes MLS List
    // ------------------------------------------------------------------------
    class MlsLoadTask extends AsyncTask<Double, Void, Map<String, ArrayList<MLS>>> {

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the fetch. It shows the spinner and hides any earlier
            // error row, so a retry starts clean.
            if(loadingView != null)
                loadingView.setVisibility(View.VISIBLE);

            if(errorView != null)
                errorView.setVisibility(View.GONE);
        }

        @Override
        protected Map<String, ArrayList<MLS>> doInBackground(Double... coords) {
            return fetchMlsGroups(coords);
        }

        @Override
        protected void onPostExecute(Map<String, ArrayList<MLS>> mlsGroups) {
            showMlsGroups(mlsGroups);
        }

        // ------------------------------------------------------------------------
        // Private Methods
        // ------------------------------------------------------------------------
        protected Map<String, ArrayList<MLS>> fetchMlsGroups(Double... coords) {
            Map<String, ArrayList<MLS>> mlsGroups = null;
            // With fewer than two coordinates this returns null without calling the API, and
            // showMlsGroups treats that as a failure. A null map from getMlsList takes the same
            // error path.
            if(coords.length >= 2) {
                double latitude = coords[0];
                double longitude = coords[1];

                MraApiClient client = MraApiClient.getInstance();
                mlsGroups = client.getMlsList(latitude, longitude);
            }

            return mlsGroups;
        }

        protected void showMlsGroups(Map<String, ArrayList<MLS>> mlsGroups) {
            if(loadingView != null)
                loadingView.setVisibility(View.GONE);

            if(mlsGroups != null) {
                // Each map entry becomes one section: a header MLS built from the section name is
                // inserted at index 0 of the section's own list, and the whole list is then added
                // to the adapter. The "_nearby" key, in any case, goes to the top with header text
                // "Nearby"; other sections are appended in the map's iteration order. For example,
                // {"_nearby": [A], "North": [B, C]} gives Nearby, A, North, B, C.
                for (Map.Entry<String, ArrayList<MLS>> entry : mlsGroups.entrySet()) {
                    // get items in current section
                    ArrayList<MLS> sectionItems = entry.getValue();

                    if("_nearby".equalsIgnoreCase(entry.getKey())) {
                        // create "Nearby" section header and insert at top of list
                        sectionItems.add(0, new MLS("Nearby"));

                        adapter.addItems(sectionItems, true);
                    } else {
                        // create section header and append to end of list
                        sectionItems.add(0, new MLS(entry.getKey()));

                        // addItems copies the references into the adapter's own list via addAll.
                        // The clear that follows therefore empties only the map's list, not the
                        // rows on screen.
                        adapter.addItems(sectionItems, false);
                    }

                    // clear section items from memory
                    sectionItems.clear();
                }

                // store mls list and apply any existing filter
                mlsList = new ArrayList<>(adapter.getItems());
                // mlsList is replaced by a copy of everything now in the adapter, so it becomes
                // the base that every later search filters from. Re-running the filter keeps any
                // search typed during the load applied to the new data.
                applyFilter();
            } else {
                // show error message
                showAlertMessage("We spotted an error"
                    , "There was a problem loading in the MLS list data. Reload the data to retry loading the MLS list data."
                    , false);

                // On failure the list is left as it was, and the error row becomes the retry
                // control.
                if (errorView != null)
                    errorView.setVisibility(View.VISIBLE);
            }

            // Clearing the field marks the load as finished, which lets the error row start
            // another one.
            loadTask = null;
        }
    }

    // ------------------------------------------------------------------------
    // MlsSearchTask | Asynchronously Search MLS List by Given Terms
    // ------------------------------------------------------------------------
    protected void showMls(List<MLS> mlsList) {
        // setItems copies the given list, so the adapter does not share the search result's list.
        adapter.setItems(mlsList);
    }

    protected void applyFilter() {
        // get search term
        String search = "";
        if(searchView != null)
            search = searchView.getText().toString();

        // apply filter if search term is valid; reset list otherwise
        if(!TextUtils.isEmpty(search) && String.valueOf(search).matches(".*\\w.*")) {
            // Any pending search is cancelled so its older result cannot overwrite the new one.
            if(searchTask != null)
                searchTask.cancel(true);

            // search for matching MLS
            searchTask = new MlsSearchTask(mlsList);
            // The task is given the full mlsList rather than the adapter's current rows, so both
            // narrowing and widening the term search every entry.
            searchTask.execute(search.toLowerCase());
        } else {
            if(searchTask != null)
                searchTask.cancel(true);

            // show full mls list
            adapter.setItems(mlsList);
        }
    }

    class MlsSearchTask extends AsyncTask<String, Void, List<MLS>> {

        /**
         * A reference to the list passed in, read on the background thread; the constructor does
         * not copy it.
         */
        private List<MLS> mlsList;

        // ------------------------------------------------------------------------
        // AsyncTask
        // ------------------------------------------------------------------------
        @Override
        protected List<MLS> doInBackground(String... searchTerms) {
            return filterMls(searchTerms);
        }

        @Override
        protected void onPostExecute(List<MLS> mlsList) {
            publishResults(mlsList);
        }

        // ------------------------------------------------------------------------
        // Public Methods
        // ------------------------------------------------------------------------
        public MlsSearchTask(List<MLS> mlsList) {
            this.mlsList = mlsList;
        }

        /**
         * Works in two passes. The first keeps every header row (id -1), drops every nearby item,
         * and keeps other items whose lowercased display name contains searchTerms[0], recording
         * each kept item's title. The second removes headers whose title was not recorded, so a
         * section appears only with a matching item. For example, "bay" over [North,
         * Bayside(North), Oak(North), South, Hill(South)] gives [North, Bayside]. An item with a
         * null display name never matches.
         */
        protected List<MLS> filterMls(String... searchTerms) {
            // create empty list and set search query
            List<MLS> filteredList = new LinkedList<>();
            Set<String> sections = new HashSet<>();

            if (mlsList != null) {
                // add matching mls items to list
                for (MLS mls : mlsList) {
                    String searchField = mls.getDisplayName();
                    int mlsId = mls.getId();

                    // add lane/section headers and matching non-nearby mls items
                    if(mlsId != -1 && (mls.isNearby() || searchField == null
                        || !searchField.toLowerCase().contains(searchTerms[0])))
                        continue;
                    else {
                        filteredList.add(mls);

                        // store section name for later use
                        if(mlsId != -1)
                            sections.add(mls.getTitle());
                    }
                }

                // create new list and remove non-matching section headers
                List<MLS> cleanedList = new LinkedList<>(filteredList);
                // Iterating the first list while removing from a copy avoids changing the list
                // being iterated. LinkedList.remove drops the first element equal to the header
                // under MLS.equals.
                for(MLS field : filteredList) {
                    int mlsId = field.getId();

                    if(mlsId == -1 && !sections.contains(field.getTitle()))
                        cleanedList.remove(field);
                }
                filteredList = cleanedList;
            }

            return filteredList;
        }

        protected void publishResults(List<MLS> filteredList) {
            // show filtered list
            showMls(filteredList);

            // Clearing the field on publish lets applyFilter see that no search is pending.
            searchTask = null;
        }

        @Override
        protected void onCancelled() {
            // A cancelled search also clears the field, because onPostExecute and publishResults
            // never run for it.
            searchTask = null;
        }
    }

    // ------------------------------------------------------------------------
    // MlsAdapter | Adapter for MLS List
    // ------------------------------------------------------------------------
    class MlsAdapter extends BaseAdapter {

        // ------------------------------------------------------------------------
        // Constants
        // ------------------------------------------------------------------------
        static final int VIEW_TYPE_LANE = 0;
        /**
         * The VIEW_TYPE values must stay within 0 to getViewTypeCount() - 1, because ListView uses
         * them to index its pools of recycled views.
         */
        static final int VIEW_TYPE_NEARBY = 1;
        static final int VIEW_TYPE_MLS = 2;

        // ------------------------------------------------------------------------
        // MlsAdapter
        // ------------------------------------------------------------------------
        private LayoutInflater inflater;

        private ArrayList<MLS> items;
        /**
         * Pixel gap between the nearby pin and the title, read once from resources in the
         * constructor.
         */
        private int iconPadding;

        // ------------------------------------------------------------------------
        // BaseAdapter
        // ------------------------------------------------------------------------
        @Override
        public int getItemViewType(int position) {
            // determine item type
            MLS mls = items.get(position);
            // A row is a header when its id is -1. A header that reports isNearby is the nearby
            // header and any other is a section header; everything else, including a null entry,
            // is an ordinary MLS row.
            int viewType = VIEW_TYPE_MLS;

            if(mls != null) {
                if (mls.getId() == -1) {
                    if(mls.isNearby())
                        viewType = VIEW_TYPE_NEARBY;
                    else
                        viewType = VIEW_TYPE_LANE;
                }
            }

            return viewType;
        }

        /**
         * Three, one for each VIEW_TYPE constant, so ListView keeps a separate recycle pool for
         * each layout.
         */
        @Override
        public int getViewTypeCount() {
            // return number of view types
            return 3;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // return item at position
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // get item from list
            MLS mls = items.get(position);
            int viewType = getItemViewType(position);

            // build view based on item type
            if(convertView == null) {
                // A view is inflated only when ListView has no recycled view to offer. A recycled
                // view always comes from the pool for the same view type, so its layout already
                // fits the row.
                switch(viewType) {
                case VIEW_TYPE_LANE: {
                    convertView = inflater.inflate(R.layout.list_mls_section_header, viewGroup, false);
                    break;
                } case VIEW_TYPE_NEARBY: {
                    convertView = inflater.inflate(R.layout.list_mls_nearby_section_header, viewGroup, false);
                    break;
                } case VIEW_TYPE_MLS: {
                    convertView = inflater.inflate(R.layout.list_mls_row, viewGroup, false);
                    break;
                } }
            }

            // setup item title views
            TextView titleView = (TextView)ViewFinder.findView(convertView, android.R.id.text1);
            if(titleView != null) {
                // set title based on item type
                if(viewType == VIEW_TYPE_LANE) // section header
                    titleView.setText(mls.getTitle());
                else if(viewType == VIEW_TYPE_NEARBY) // nearby section header
                    titleView.setText(mls.getTitle());
                else if(viewType == VIEW_TYPE_MLS) {
                    // show nearby icon for nearby MLS items
                    int iconId = 0;
                    // The icon id stays 0 for rows that are not nearby, which clears any pin left
                    // on a recycled row; without it a reused view could keep a stale pin.
                    if(mls.isNearby())
                        iconId = R.drawable.ic_list_nearby_pin;

                    // show icon left of title text to denote nearby MLS
                    titleView.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
                    titleView.setCompoundDrawablePadding(iconPadding);

                    // format and show MLS title
                    titleView.setText(mls.getDisplayName());
                }
            }

            return convertView;
        }

        // ------------------------------------------------------------------------
        // Public Methods
        // ------------------------------------------------------------------------
        public MlsAdapter(LayoutInflater inflater) {
            super();

            this.inflater = inflater;

            items = new ArrayList<>();
            // getResources belongs to the enclosing fragment, so the adapter must be built while
            // the fragment is attached, as it is in createContentView.
            iconPadding = getResources().getDimensionPixelSize(R.dimen.list_icon_padding);
        }

        public void addItems(List<MLS> items, boolean atBeginList) {
            // Insertion at index 0 is used for the nearby section, so it sits above all others no
            // matter when it arrives.
            if (atBeginList)
                this.items.addAll(0, items);
            else
                this.items.addAll(items);

            notifyDataSetChanged();
        }

        public void setItems(List<MLS> items) {
            // Copies the list, so the adapter never shares its backing list with mlsList or a
            // search result; later addItems calls change only this copy.
            this.items = new ArrayList<>(items);

            notifyDataSetChanged();
        }

        public List<MLS> getItems() {
            // Returns the live backing list, not a copy. Callers that want a snapshot, as
            // showMlsGroups does, copy it themselves.
            return items;
        }
    }

    // ------------------------------------------------------------------------
    // OnMlsSelectedListener
    // ------------------------------------------------------------------------
    public interface OnMlsSelectedListener {
        void onMlsSelected(MLS mls);
    }
}
