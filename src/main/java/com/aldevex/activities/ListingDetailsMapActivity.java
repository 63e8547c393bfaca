/*
 * Shows a listing on a map with three tab modes (normal map, hybrid map and street view) and
 * overlays nearby amenity markers chosen with five toggle buttons. onCreate either builds the map
 * and street view fragments or finds the restored ones, then selects the starting tab, whose
 * listener drives setStreetViewMode and the map type. onResume starts an asynchronous amenities
 * load whenever none are held, and onPause cancels it. Loaded amenities live in a SparseArray
 * keyed 0 to 4, and selectedAmenities holds the chosen keys; applyAmenitiesToMap merges the
 * selected lists and hands them to the map fragment. Street view callbacks set flags that decide
 * which overlay appears in street view mode, and all this state is saved and restored across
 * recreation.
 */
package com.aldevex.activities;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.WindowInsetsCompat;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.aldevex.R;
import com.aldevex.fragments.ListingMapFragment;
import com.aldevex.fragments.StreetViewFragment;
import com.aldevex.listingdetails.models.AmenityData;
import com.aldevex.listingdetails.tasks.AmenitiesLoadTask;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ListingDetailsMapActivity extends BaseActivity
        implements StreetViewFragment.StreetViewListener {
    static final String TAG = ListingDetailsMapActivity.class.getSimpleName();

    HomeAnnotation annotation;
    String amenitiesUrl;
    /**
     * Integer amenity keys currently toggled on. A key is added or removed only by its button's
     * click, so each key appears at most once.
     */
    ArrayList<Integer> selectedAmenities;
    /**
     * Null means nothing is loaded yet; loadAmenities fetches only while this is null, and the
     * retry action resets it to null to force a new load.
     */
    SparseArray<ArrayList<AmenityData>> amenities;
    AmenitiesLoadTask amenitiesTask;
    ListingMapFragment mapFragment;
    StreetViewFragment streetViewFragment;

    /**
     * Mirrors whether the street view tab is active; setStreetViewMode writes it last, after it
     * has used the old value.
     */
    boolean showStreetView;
    /**
     * Set by street view callbacks even while the map tab is shown, so the matching overlay can
     * appear on a later switch to street view.
     */
    boolean streetViewInaccurate;
    boolean noStreetViewAvailable;
    /**
     * Starts at -1 so that the first tab selection always passes the "changed tab" guards in the
     * listener.
     */
    int currentTab = -1;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        orientationLocked = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listing_details_map);

        Bundle bundle = getIntent().getExtras();

        // Initialize core objects from the passed bundle.
        annotation = bundle.getParcelable("com.aldevex.ANNOTATION");
        if (annotation == null) {
            showError("There was a problem with loading the property data. Please try again.", true);
        }
        amenitiesUrl = bundle.getString("amenitiesUrl");

        // Starting map type from the intent; after recreation it is replaced by the type the
        // restored map fragment already shows.
        int mapType = bundle.getInt("mapType");
        boolean noStreetViewVisible;

        if (savedInstanceState != null) {
            selectedAmenities = savedInstanceState.getIntegerArrayList("stateSelectedAmenities");
            showStreetView = savedInstanceState.getBoolean("showStreetView");

            // Each of the five saved lists is restored only if present. If none were saved, the
            // array goes back to null so that onResume loads amenities again.
            amenities = new SparseArray<>();
            restoreAmenities(savedInstanceState, "stateAmenityCoffee", 0);
            restoreAmenities(savedInstanceState, "stateAmenityFood", 1);
            restoreAmenities(savedInstanceState, "stateAmenityFun", 2);
            restoreAmenities(savedInstanceState, "stateAmenitySchools", 3);
            restoreAmenities(savedInstanceState, "stateAmenityShopping", 4);
            if (amenities.size() == 0) {
                amenities = null;
            }

            // After recreation the fragment manager has re-attached both fragments, so they are
            // looked up by tag instead of being created twice.
            streetViewFragment = (StreetViewFragment)
                    getFragmentManager().findFragmentByTag(StreetViewFragment.TAG);
            mapFragment = (ListingMapFragment)
                    getFragmentManager().findFragmentByTag(ListingMapFragment.TAG);
            if (mapFragment != null) {
                mapType = mapFragment.getMapType();
            }

            // Restores whether the no-street-view overlay was actually on screen, as captured in
            // onSaveInstanceState.
            noStreetViewVisible = savedInstanceState.getBoolean("stateNoStreetViewVisible", false);
            streetViewInaccurate = savedInstanceState.getBoolean("stateStreetViewInaccurate", false);
            noStreetViewAvailable = savedInstanceState.getBoolean("stateNoStreetViewAvailable", false);
        } else {
            showStreetView = bundle.getBoolean("showStreetView");
            selectedAmenities = new ArrayList<>();

            // Default amenities means key 0, the first amenity button (coffee).
            if (bundle.getBoolean("showDefaultAmenities")) {
                selectedAmenities.add(0);
            }

            mapFragment = ListingMapFragment.newInstance(annotation);
            streetViewFragment = StreetViewFragment.newInstance(annotation);

            // Add map fragments.
            getFragmentManager().beginTransaction()
                    .add(R.id.map_container, mapFragment, ListingMapFragment.TAG)
                    .add(R.id.street_view_container, streetViewFragment,
                            StreetViewFragment.TAG)
                    .show(mapFragment)
                    .commit();

            noStreetViewVisible = false;
        }

        // Check bundle for possible property boundary points and pass them to the map fragment.
        ArrayList propertyBoundaries =
                bundle.getParcelableArrayList("propertyBoundaries");
        // Raw list from the intent. When it is absent, the map fragment is left without
        // boundaries.
        if (propertyBoundaries != null) {
            mapFragment.setBoundaries(propertyBoundaries);
        }

        // Setup toolbar.
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("");

        // setup inaccurate street view warning button
        findViewById(R.id.inaccurate_street_view).setOnClickListener(
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setInaccurateWarningVisible(false);
            }
        });

        bindAmenityButtons();

        // Adjust toolbar for lollipop and later systems.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            android.support.v4.view.ViewCompat.setOnApplyWindowInsetsListener(
                    findViewById(android.R.id.content),
                    new android.support.v4.view.OnApplyWindowInsetsListener() {
                        @Override
                        public WindowInsetsCompat onApplyWindowInsets(View v,
                                WindowInsetsCompat insets) {
                            int topInset = insets.getSystemWindowInsetTop();

                            // Increase the toolbar's top margin by the status bar height.
                            LinearLayout.LayoutParams toolbarParams = (LinearLayout.LayoutParams)
                                    toolbar.getLayoutParams();
                            // Adds to the margin instead of replacing it, which is why the
                            // listener unregisters itself below; a second pass would add the inset
                            // again.
                            toolbarParams.topMargin += topInset;
                            toolbar.setLayoutParams(toolbarParams);

                            // Offset amenity type tabs to be below translucent status bar (landscape).
                            if (getResources().getConfiguration().orientation
                                    == Configuration.ORIENTATION_LANDSCAPE) {
                                // Only landscape pads the amenity tabs, because only in that
                                // orientation do they sit under the translucent status bar.
                                View amenityTypeContainer = findViewById(
                                        R.id.amenity_type_container);
                                amenityTypeContainer.setPadding(amenityTypeContainer.getPaddingLeft(),
                                        topInset + amenityTypeContainer.getPaddingTop(),
                                        amenityTypeContainer.getPaddingRight(),
                                        amenityTypeContainer.getPaddingBottom());
                            }

                            // Unregister so the insets are only applied once.
                            android.support.v4.view.ViewCompat.setOnApplyWindowInsetsListener(
                                    findViewById(android.R.id.content),
                                    null);

                            return insets;
                        }
                    });
        }

        // setup street view/map toggle tab bar
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0: // map
                        // Skips the work when the same tab is reported again. Because
                        // setStreetViewMode(false) runs first and clears showStreetView, the
                        // refresh check that follows passes every time.
                        if (currentTab != 0) {
                            selectMapType(GoogleMap.MAP_TYPE_NORMAL);
                            setStreetViewMode(false);

                            if (!showStreetView) {
                                refreshMapAmenities(false);
                            }
                        }
                        break;

                    case 1: // hybrid
                        if (currentTab != 1) {
                            selectMapType(GoogleMap.MAP_TYPE_HYBRID);
                            setStreetViewMode(false);

                            if (!showStreetView) {
                                refreshMapAmenities(false);
                            }
                        }
                        break;

                    case 2: // street view
                        if (currentTab != 2) {
                            // Street view switches overlays only; amenities and map type are left
                            // as they are.
                            setStreetViewMode(true);
                        }
                        break;
                }

                currentTab = tab.getPosition();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        TabLayout.Tab tab;
        // Picks the starting tab: street view if requested or restored, otherwise the tab matching
        // mapType. Unknown types fall back to the normal map tab.
        if (showStreetView) {
            tab = tabLayout.getTabAt(2);
        } else {
            switch (mapType) {
                case GoogleMap.MAP_TYPE_HYBRID:
                    tab = tabLayout.getTabAt(1);
                    break;

                case GoogleMap.MAP_TYPE_NORMAL:
                default:
                    tab = tabLayout.getTabAt(0);
                    break;
            }
        }
        if (tab != null) {
            tab.select();
        }

        // Applied after the tab selection because setStreetViewMode(false) on the map tabs hides
        // this overlay; doing it earlier would lose the restored visibility.
        setNoStreetViewVisible(noStreetViewVisible);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops an in-flight load. Since amenities stays null in that case, onResume starts it
        // again.
        TaskUtils.cancelTask(amenitiesTask, true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        loadAmenities();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("showStreetView", showStreetView);
        // Saves the overlay's real visibility rather than noStreetViewAvailable, since the overlay
        // can be hidden while the flag is still true.
        outState.putBoolean("stateNoStreetViewVisible",
                findViewById(R.id.no_street_view).getVisibility() == View.VISIBLE);
        outState.putBoolean("stateNoStreetViewAvailable", noStreetViewAvailable);
        outState.putBoolean("stateStreetViewInaccurate", streetViewInaccurate);

        outState.putIntegerArrayList("stateSelectedAmenities", selectedAmenities);

        // Amenity lists are saved only once loaded, so a missing entry on restore leads to a
        // reload.
        if (amenities != null) {
            saveAmenities(outState, "stateAmenityCoffee", 0);
            saveAmenities(outState, "stateAmenityFood", 1);
            saveAmenities(outState, "stateAmenityFun", 2);
            saveAmenities(outState, "stateAmenitySchools", 3);
            saveAmenities(outState, "stateAmenityShopping", 4);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFarFromListing() {
        // Record the condition first; the warning is shown now only if street view is on screen.
        streetViewInaccurate = true;
        if (showStreetView) {
            setInaccurateWarningVisible(true);
        }
    }

    @Override
    public void onNoStreetView() {
        noStreetViewAvailable = true;
        if (showStreetView) {
            setNoStreetViewVisible(true);
        }
    }

    void saveAmenities(Bundle outState, String key, int amenityType) {
        // Copies the list held for amenityType into the bundle under key. This relies on the
        // loaded array having a list for that type.
        outState.putParcelableArrayList(key, new ArrayList<>(amenities.get(amenityType)));
    }

    void restoreAmenities(Bundle inState, String key, int amenityType) {
        // Absent keys are skipped, so the restored array contains only the types that were saved.
        ArrayList<AmenityData> data = inState.getParcelableArrayList(key);
        if (data != null) {
            amenities.put(amenityType, data);
        }
    }

    void loadAmenities() {
        if (amenities == null) {
            // On success the fetched data replaces the array and the map is redrawn; on failure
            // the error is reported and a retry snackbar is offered.
            amenitiesTask = new AmenitiesLoadTask(amenitiesUrl, new AmenitiesLoadTask.AmenitiesCallback() {
                @Override
                public void onError(Exception e) {
                    Logger.reportError(TAG, "Unable to load amenities", e);

                    showAmenitiesError();
                }

                @Override
                public void onAmenitiesLoaded(SparseArray<ArrayList<AmenityData>> data) {
                    amenities = data;
                    refreshMapAmenities(false);
                }
            });
            amenitiesTask.execute();
        }
    }

    void showAmenitiesError() {
        // A duration of -2 is Snackbar.LENGTH_INDEFINITE, so the snackbar stays up until Retry is
        // tapped or it is dismissed.
        Snackbar.make(findViewById(R.id.coordinator_layout),
                "Amenities Failed to Load", -2)
                .setAction("Retry", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears the data so that the null guard in loadAmenities lets a new task
                        // start.
                        amenities = null;
                        loadAmenities();
                    }
                })
                .show();
    }

    /**
     * Button order fixes the amenity keys: coffee 0, food 1, fun 2, schools 3, shopping 4. These
     * match the keys used in save and restore.
     */
    void bindAmenityButtons() {
        View btnCoffee = findViewById(R.id.btn_details_coffee);
        setupAmenityButton(btnCoffee, 0);

        View btnFood = findViewById(R.id.btn_details_food);
        setupAmenityButton(btnFood, 1);

        View btnFun = findViewById(R.id.btn_details_fun);
        setupAmenityButton(btnFun, 2);

        View btnSchools = findViewById(R.id.btn_details_schools);
        setupAmenityButton(btnSchools, 3);

        View btnShopping = findViewById(R.id.btn_details_shopping);
        setupAmenityButton(btnShopping, 4);
    }

    void setupAmenityButton(final View button, int amenityType) {
        // The selected state mirrors list membership, so restored selections reappear on the
        // buttons. The tag stores the key for the click handler.
        button.setSelected(selectedAmenities.contains(amenityType));
        button.setTag(amenityType);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean add = !button.isSelected();
                button.setSelected(add);

                if (add) {
                    selectedAmenities.add((Integer) button.getTag());
                } else {
                    // getTag() is an Object, so remove(Object) removes the key by value rather
                    // than by index; tag 3 removes the value 3 wherever it sits.
                    selectedAmenities.remove(button.getTag());
                }

                refreshMapAmenities(true);
            }
        });
    }

    void selectMapType(int mapType) {
        mapFragment.setMapType(mapType);

        // When leaving street view for a map tab, showStreetView is still true here because
        // setStreetViewMode runs afterwards, so amenities are redrawn on the visible map fragment
        // directly.
        if (showStreetView) {
            applyAmenitiesToMap(mapFragment, false);
        }
    }

    void setStreetViewMode(boolean showStreetView) {
        View amenityContainer = findViewById(R.id.amenity_type_container);

        amenityContainer.setVisibility(showStreetView ? View.GONE : View.VISIBLE);
        findViewById(R.id.street_view_container).setVisibility(
                showStreetView ? View.VISIBLE : View.INVISIBLE);

        // Leaving street view hides both overlays. Entering it shows the inaccurate-location
        // warning in preference to the no-street-view overlay when both flags are set.
        if (!showStreetView) {
            if (findViewById(R.id.inaccurate_street_view).getVisibility() == View.VISIBLE) {
                setInaccurateWarningVisible(false);
            }

            setNoStreetViewVisible(false);
        } else {
            if (streetViewInaccurate) {
                setInaccurateWarningVisible(true);
            } else if (noStreetViewAvailable) {
                setNoStreetViewVisible(true);
            }
        }

        this.showStreetView = showStreetView;
    }

    void setNoStreetViewVisible(boolean visible) {
        View noStreetViewContainer = findViewById(R.id.no_street_view);
        if (noStreetViewContainer != null) {
            noStreetViewContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    void setInaccurateWarningVisible(final boolean visible) {
        final View toolbarContainer = findViewById(R.id.toolbar_container);
        View inaccurateStreetView = findViewById(R.id.inaccurate_street_view);

        if (inaccurateStreetView != null && toolbarContainer != null) {
            int oldVisibility = inaccurateStreetView.getVisibility();
            inaccurateStreetView.setVisibility(visible ? View.VISIBLE : View.GONE);

            // The toolbar colour is animated only when visibility really changes (GONE to VISIBLE
            // or back), so repeated calls with the same value start no animation. It fades over
            // 450 ms between transparent and the warning colour.
            if ((visible && oldVisibility == View.GONE)
                    || (!visible && oldVisibility == View.VISIBLE)) {
                int initialColor = android.support.v4.content.ContextCompat.getColor(this, visible
                        ? android.R.color.transparent : R.color.details_street_view_warning_color);
                int targetColor = android.support.v4.content.ContextCompat.getColor(this, visible
                        ? R.color.details_street_view_warning_color : android.R.color.transparent);
                ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(),
                        initialColor, targetColor);
                animator.setDuration(450);

                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        toolbarContainer.setBackgroundColor((int) animation.getAnimatedValue());
                    }
                });

                animator.start();
            }
        }
    }

    /**
     * Adds/removes amenity points based on the currently selected amenity types.
     *
     * @param animate True, if the camera should be animated in.
     */
    void refreshMapAmenities(boolean animate) {
        applyAmenitiesToMap(null, animate);
    }

    /**
     * With map null, the fragment is looked up by tag. Any selected type forces animate to true;
     * for example, refreshMapAmenities(false) with key 0 selected still animates. With no
     * selection an empty list is sent with the caller's flag, which removes every amenity marker.
     * Nothing happens before amenities load.
     */
    void applyAmenitiesToMap(Fragment map, boolean animate) {
        if (amenities != null) {
            List<AmenityData> markers = new ArrayList<>();

            for (int amenityType : selectedAmenities) {
                markers.addAll(amenities.get(amenityType));
                animate = true;
            }

            // Fall back to the attached map fragment when none was passed in.
            if (map == null) {
                map = getFragmentManager().findFragmentByTag(ListingMapFragment.TAG);
            }

            // instanceof also covers a null lookup result, so no update is sent when the map
            // fragment is not attached.
            if (map instanceof ListingMapFragment) {
                ((ListingMapFragment)map).updateAmenityMarkers(markers, animate);
            }
        }
    }
}
