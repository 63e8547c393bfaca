/*
 * Dialog for managing commute locations, which switches between three panels: the list (or an
 * empty placeholder), an add form and a chooser for ambiguous matches. Saving runs a path of
 * calls: getLocationQuery validates the form, geocodeAddress runs a GeocodeTask, and onGeocoded
 * either reports failure, opens the chooser or passes a single match to addLocationFromAddress.
 * addLocationFromAddress checks the default market region and then stores a CommuteTime in the
 * adapter. The current panel and any pending choices are saved across recreation, and leaving the
 * screen in full mode refreshes commute times through CommuteManager.
 */
package com.aldevex.fragments;

import android.location.Address;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.aldevex.R;
import com.aldevex.activities.ListingDetailsActionActivity;
import com.aldevex.activities.MapActivity;
import com.aldevex.adapters.AddressAdapter;
import com.aldevex.adapters.CommuteTimeAdapter;
import com.aldevex.adapters.DividerItemDecoration;
import com.aldevex.adapters.WrapLinearLayoutManager;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.commute.CommuteManager;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.config.AppConfig;
import com.aldevex.search.MarketRegion;
import com.aldevex.tasks.GeocodeTask;
import com.aldevex.util.KeyboardHelper;
import com.aldevex.widgets.ProgressButton;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Receives row-removal callbacks from CommuteTimeAdapter and geocoding results from GeocodeTask.
 */
public class CommuteTimeFragment extends BaseDialogFragment implements CommuteTimeAdapter.OnCommuteChangeListener, GeocodeTask.GeocodeListener {
    public static final String TAG = CommuteTimeFragment.class.getSimpleName();
    private static final String STATE_KEY = "state";
    private static final String LOCATIONS_KEY = "possibleLocations";

    /**
     * Holds the saved commutes; its item count decides between the list and the empty placeholder.
     */
    protected CommuteTimeAdapter adapter;
    protected CommuteTimeFragment.Callback listener;

    private View emptyListContainer;
    private View listContainer;
    private View addLocationContainer;
    private View chooseLocationContainer;

    /**
     * The panel currently shown, kept in sync only by setState and saved by name in
     * onSaveInstanceState.
     */
    private CommuteTimeFragment.State state;
    /**
     * In compact mode, new commutes start disabled and onPause skips the global refresh.
     */
    private boolean compactMode = false;

    public enum State {
        Add, Choose, List
    }

    public static CommuteTimeFragment newInstance() {
        return create(false, null);
    }

    /**
     * The listener and compact flag are held in fields, not in the arguments bundle, which is left
     * empty.
     */
    public static CommuteTimeFragment create(boolean compactMode, Callback listener) {
        CommuteTimeFragment f = new CommuteTimeFragment();
        f.setArguments(new Bundle());
        f.setListener(listener);
        f.setCompactMode(compactMode);

        return f;
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    public void setCompactMode(boolean compactMode) {
        this.compactMode = compactMode;
    }

    @Override   public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);

        // Restored in createContentView through State.valueOf, so the saved string must be an enum
        // constant name.
        b.putString(STATE_KEY, state.name());

        RecyclerView recyclerView = (RecyclerView) chooseLocationContainer.findViewById(R.id.choose_location_recycler_view);
        AddressAdapter mAdapter = (AddressAdapter) recyclerView.getAdapter();
        // The chooser only has an adapter after showLocationChoices ran, so candidates are saved
        // only once a multi-match lookup happened.
        if(mAdapter != null)
            b.putParcelableArrayList(LOCATIONS_KEY, new ArrayList<Parcelable>(mAdapter.getAddresses()));
    }

    @Override   protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_commute_time, container, false);
        if(v != null) {
            adapter = new CommuteTimeAdapter(getActivity(), compactMode, this);

            RecyclerView recyclerView = (RecyclerView)v.findViewById(R.id.commute_time_recycler_view);
            if(recyclerView != null) {
                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(new WrapLinearLayoutManager(getActivity()));
                recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
            }

            this.emptyListContainer = v.findViewById(R.id.empty_list_container);
            this.listContainer = v.findViewById(R.id.commute_time_list_container);
            this.addLocationContainer = v.findViewById(R.id.add_new_location_container);
            this.chooseLocationContainer = v.findViewById(R.id.choose_location_container);

            AppConfig config = AppConfig.getInstance();

            // logos
            View inrix = v.findViewById(R.id.inrix_logo);
            // Each logo's visibility follows its own feature flag from AppConfig.
            if(inrix != null) inrix.setVisibility(config.isFeatureEnabled("mraEnableCommuteTimeInrix") ? View.VISIBLE : View.GONE);

            View walk = v.findViewById(R.id.walkscore_logo);
            if(walk != null) walk.setVisibility(config.isFeatureEnabled("mraEnableCommuteTimeWalkScore") ? View.VISIBLE : View.GONE);

            // set up the 'add location' button
            View addLocationButton = v.findViewById(R.id.btn_add_new_location);
            if(addLocationButton != null) addLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    setState(State.Add);
                }
            });

            // set up the 'apply' button
            View applyButton = v.findViewById(R.id.btn_apply_commutes);
            if(applyButton != null) applyButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Without a listener, applying simply closes the dialog by popping the back
                    // stack.
                    if(listener != null) listener.onSelected(CommuteTimeFragment.this);
                    else FragmentUtil.popBackStack(getFragmentManager());
                }
            });

            // set up the 'save location' button
            View saveButton = v.findViewById(R.id.btn_save_location);
            if(saveButton != null) saveButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    String addressName = getLocationQuery();
                    // A null query means validation failed and an error was already shown, so no
                    // lookup starts.
                    if(addressName != null) {
                        geocodeAddress(addressName);
                    }
                }
            });

            // set state
            State mState = State.List;

            // After recreation, the saved panel replaces the default List, and saved candidates
            // are reloaded into the chooser before the panel is shown.
            if(savedInstanceState != null) {
                mState = State.valueOf(savedInstanceState.getString(STATE_KEY));
                List<Address> l = savedInstanceState.getParcelableArrayList(LOCATIONS_KEY);
                if(l != null) showLocationChoices(l);
            }

            // Runs after the adapter and containers are assigned, because setState reads the
            // adapter's count and toggles those views.
            setState(mState);
        }

        return v;
    }

    @Override public void onPause() {
        super.onPause();

        // Full mode recalculates every commute when the user leaves the screen; compact mode
        // leaves that to its caller.
        if(!compactMode) {
            CommuteManager.getInstance().updateLoadingStatus();
            CommuteManager.getInstance().refreshAllCommuteTimes();
        }
    }

    @Override
    public boolean onBackKeyPressed() {
        // Back steps one panel backward: Choose to Add, then Add to List. It returns true when it
        // handled the key and false in List.
        switch (state) {
            case List:
                return false;
            case Add:
                setState(State.List);
                break;
            case Choose:
                setState(State.Add);
                break;
        }

        return true;
    }

    @Override public int getFallbackStyle() {
        return -9999;
    }
    @Override public int getTitleResId() {
        return R.string.commute_time;
    }

    @Override public String getFragmentTag() {
        return TAG;
    }

    /* adapter callbacks */
    @Override
    public void onRemove(int position) {
        // Removing a row switches to the add form.
        setState(State.Add);
    }

    @Override
    public void onRemoved(int position, boolean wasLast) {
        // When the last row is gone, returning to List shows the empty placeholder, because the
        // adapter count is now zero.
        if(wasLast) setState(State.List);
    }

    /* address editing / adding */
    private String getFieldText(int fieldId) {
        // Returns null when the form or the field is missing, which TextUtils.isEmpty treats like
        // empty text.
        String result = null;

        if(addLocationContainer != null) {
            EditText et = (EditText)addLocationContainer.findViewById(fieldId);
            if(et != null) result = et.getText().toString();
        }

        return result;
    }

    private void clearField(int fieldId) {
        if(addLocationContainer != null) {
            EditText et = (EditText)addLocationContainer.findViewById(fieldId);
            if(et != null) et.setText("");
        }
    }

    /**
     * Both fields must be filled; only the address is returned, because the name is read again
     * when the commute is saved.
     */
    String getLocationQuery() {
        String result = null;

        String address = getFieldText(R.id.commute_location_edit_text);
        if(TextUtils.isEmpty(address)) {
            showErrorMessage("Please enter an address", false);
        } else {
            String name = getFieldText(R.id.commute_address_name_edit_text);
            if (TextUtils.isEmpty(name)) {
                showErrorMessage("Please enter a name for this commute", false);
            } else {
                result = address;
            }
        }

        return result;
    }

    /**
     * While loading, the save button shows progress text and the keyboard is hidden; otherwise
     * only the spinner state is cleared.
     */
    void setSaveLoading(boolean loading) {
        if(addLocationContainer != null) {
            ProgressButton button = (ProgressButton)addLocationContainer.findViewById(R.id.btn_save_location);
            if(button != null) {
                if(loading) {
                    button.updateLoading(true, "Finding location now...");
                    KeyboardHelper.hideKeyboard(button);
                } else {
                    button.setIsLoading(false);
                }
            }
        }
    }

    void geocodeAddress(String query) {
        // Without an attached activity no task starts, so the save button never enters its loading
        // state.
        if(getActivity() != null) {
            setSaveLoading(true);

            GeocodeTask task = new GeocodeTask(getActivity(), false);
            task.setListener(this);
            task.execute(query);
        }
    }

    @Override
    public void onGeocoded(List<Address> addresses) {
        // Loading is cleared before branching, so every outcome re-enables the save button.
        setSaveLoading(false);

        if(addresses == null || addresses.size() <= 0) {
            showErrorMessage("We weren't able to find that location. Please check spelling or possibly more specific with your location name", false);
        } else if(addresses.size() > 1) {
            setState(State.Choose);
            showLocationChoices(addresses);
        } else {
            addLocationFromAddress(addresses.get(0));
        }
    }

    void addLocationFromAddress(Address address) {
        // With no default market region configured, nothing is saved and no message is shown.
        MarketRegion region = AppConfig.getInstance().getMarketRegion("mraMarketDefaultRegion");
        if(region != null) {
            String issue = "", addressName = address.getFeatureName();
            // Uses the typed address as the display name when the geocoder gives no feature name.
            if(TextUtils.isEmpty(addressName)) addressName = getFieldText(R.id.commute_location_edit_text);

            double lat = address.getLatitude(), lng = address.getLongitude();

            // Points outside the market polygon are rejected with a message, and the form keeps
            // its input so it can be corrected.
            if(!region.containsPoint(lat, lng)) {
                // outside the region, send back an error
                issue = addressName + " is outside the market area. Please check spelling or try being more specific with your location name such as adding a city or region";
                showErrorMessage(issue, false);
            } else {
                // After saving, the panel returns to List and both fields are cleared for the next
                // entry.
                saveCommuteLocation(getFieldText(R.id.commute_address_name_edit_text), addressName, lat, lng);
                setState(State.List);
                clearField(R.id.commute_location_edit_text);
                clearField(R.id.commute_address_name_edit_text);
            }
        }
    }

    void showLocationChoices(List<Address> locations) {
        RecyclerView recyclerView = (RecyclerView)chooseLocationContainer.findViewById(R.id.choose_location_recycler_view);

        // Each candidate row feeds its address back into addLocationFromAddress.
        recyclerView.setAdapter(new AddressAdapter(locations, new AddressAdapter.OnAddressSelectedListener() {
            @Override
            public void onAddressSelected(Address address) {
                addLocationFromAddress(address);
            }
        }, getActivity()));

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
    }

    void saveCommuteLocation(String label, String address, double lat, double lng) {
        if(adapter != null) {
            CommuteTime c = new CommuteTime();
            // A fresh random UUID identifies each new commute.
            c.setUuid(UUID.randomUUID());

            c.setLabel(label);
            c.setAddress(address);
            c.setLatitude(lat);
            c.setLongitude(lng);
            c.setEnabled(!compactMode);

            adapter.addCommute(c);

            // The analytics action records the host screen and stays null for any other activity.
            String action = null;
            if(getActivity() != null) {
                if(getActivity() instanceof MapActivity) action = "from map";
                else if(getActivity() instanceof ListingDetailsActionActivity) action = "from ldp";
            }

            HsAnalytics.logEvent("commute time", "add commute location", action);
        }
    }

    /* state management */
    void setState(State newState) {
        // Reads the adapter count before setting visibility, so List shows either the populated
        // list or the placeholder, never both.
        int count = adapter.getItemCount();
        boolean isListEmpty = (count == 0);

        if(listContainer != null) {
            // Hides the keyboard on every panel change, so leaving the add form also dismisses it.
            KeyboardHelper.hideKeyboard(listContainer);
            listContainer.setVisibility(newState == State.List && !isListEmpty ? View.VISIBLE : View.GONE);
        }

        if(emptyListContainer != null) emptyListContainer.setVisibility(newState == State.List && isListEmpty ? View.VISIBLE : View.GONE);
        if(addLocationContainer != null) addLocationContainer.setVisibility(newState == State.Add ? View.VISIBLE : View.GONE);
        if(chooseLocationContainer != null) chooseLocationContainer.setVisibility(newState == State.Choose ? View.VISIBLE : View.GONE);

        state = newState;
    }

    public interface Callback {
        void onSelected(BaseDialogFragment fragment);
    }
}
