package com.aldevex.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.aldevex.AppResources;
import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.NavBarButtonEvent;
import com.aldevex.events.WebPageEvent;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.fragments.MraMapFragment;
import com.aldevex.fragments.PropertyListFragment;
import com.aldevex.fragments.SearchCriteriaFragment;
import com.aldevex.maps.MapItem;
import com.aldevex.maps.marker.AnnotationMapFragment;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.config.AppConfig;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionCenterSpan;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.MarketRegion;
import com.aldevex.search.PropertyMapSearch;
import com.aldevex.search.SearchListener;
import com.aldevex.util.LocationHelper;
import com.aldevex.views.ContactMenuView;
import com.aldevex.widgets.NavigationBar;

import java.util.ArrayList;
import java.util.List;

/**
 * The stock map screen: the map fragment above the listing list, searching the market region
 * the map shows. MapProvider may choose a brand subclass (HsMapActivity, CrmlsMapActivity,
 * MapMlsSwitchingActivity), which hook into initLayout, the map callbacks and the search results.
 */
public class MapActivity extends BaseActivity implements MraMapFragment.MapListener, SearchListener, NavigationBar.NavigationBarListener {

    protected MraMapFragment mapFragment;
    protected PropertyListFragment listFragment;
    protected ContactMenuView contactMenuView;
    protected NavigationBar navigationBar;
    protected LocationHelper locationHelper;
    /** The last search's results, and those of them shown after filterAnnotations. */
    protected List<HomeAnnotation> annotations = new ArrayList<HomeAnnotation>();
    protected List<HomeAnnotation> displayedAnnotations = new ArrayList<HomeAnnotation>();

    private PropertyMapSearch searchService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_map);
        navigationBar = (NavigationBar) findViewById(AppResources.IdRes.navigation_bar);
        navigationBar.setNavigationBarListener(this);
        locationHelper = new LocationHelper(this);
        initLayout();

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(AppResources.IdRes.map_fragment_container, new AnnotationMapFragment(), MraMapFragment.TAG)
                    .add(AppResources.IdRes.property_list_fragment_container, PropertyListFragment.newInstance(false), PropertyListFragment.TAG)
                    .commit();
        }

        searchService = BaseApplication.getSearchService();
        searchService.setListener(this);
    }

    /**
     * Called from onCreate once the content view is set; subclasses read their configuration here.
     */
    protected void initLayout() {
    }

    @Override
    public void onResume() {
        super.onResume();
        AppEventBus.registerIfAbsent(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppEventBus.unregister(this);
    }

    @Override
    public void onFragmentReady(MraMapFragment fragment) {
        mapFragment = fragment;
        listFragment = (PropertyListFragment) getFragmentManager().findFragmentByTag(PropertyListFragment.TAG);
        refreshSearch();
    }

    /**
     * Searches the stored filter criteria within the region the map shows (the market region
     * until the map has one).
     */
    protected void refreshSearch() {
        MarketRegion region = mapFragment != null ? mapFragment.getVisibleRegion() : null;
        if (region == null) {
            region = BaseApplication.getSearchRegion();
        }
        FilterCriteria criteria = BaseApplication.getInstance().getFilterCriteria();
        searchService.search(FilterCriteria.createForMap(criteria, region));
    }

    /**
     * Shows "shown of total" on the map; -1 clears the count.
     */
    protected void updatePropertyCount(int shown, int total) {
        if (mapFragment != null) {
            mapFragment.setCountText(shown < 0 ? "" : (shown == total ? String.valueOf(total) : shown + " of " + total));
        }
    }

    /**
     * Picks the annotations to show; the stock screen shows them all.
     */
    protected void filterAnnotations(List<HomeAnnotation> annotations) {
        displayedAnnotations = new ArrayList<HomeAnnotation>(annotations);
    }

    protected void setAnnotationsWithCallback(List<HomeAnnotation> annotations, boolean keepSelection, PropertyListFragment.OnSortListener callback) {
        if (mapFragment != null) {
            mapFragment.setAnnotations(displayedAnnotations);
        }
        if (listFragment != null) {
            listFragment.sortAnnotations(displayedAnnotations, keepSelection, callback);
        }
    }

    protected int getBackgroundColor(HomeAnnotation item) {
        return item.getBackgroundColor(false);
    }

    protected String getMarkerTitle(HomeAnnotation item) {
        return item.getShortPriceText();
    }

    @Override
    public void onMapMoved(MarketRegion region, float zoom, boolean userTriggered) {
        BaseApplication.getInstance().setMapRegion(region);
        if (userTriggered) {
            refreshSearch();
        }
    }

    @Override
    public void onAnnotationSelected(MapItem annotation) {
        if (listFragment != null && annotation.getData() instanceof HomeAnnotation) {
            listFragment.scrollToAnnotation((HomeAnnotation) annotation.getData(), true, true);
        }
    }

    @Override
    public void onBalloonClicked(MapItem annotation) {
        openListing((HomeAnnotation) annotation.getData());
    }

    @Override
    public void onLocationSelected(double latitude, double longitude) {
    }

    @Override
    public void onPolygonDrawn(CoordinateRegionPolygon polygon) {
        refreshSearch();
    }

    @Override
    public void onMapTouched() {
    }

    public void onEvent(AnnotationEvent event) {
        if (event.getType() == AnnotationEvent.Type.Selected && event.getAnnotation() != null) {
            openListing(event.getAnnotation());
        } else if (event.getType() == AnnotationEvent.Type.ListingIds && event.getFilterCriteria() != null) {
            runRequestedSearch(event.getFilterCriteria());
        }
    }

    public void onEvent(NavBarButtonEvent event) {
    }

    private void openListing(HomeAnnotation annotation) {
        Intent intent = new Intent(this, ListingDetailsActivity.class);
        intent.putExtra("com.aldevex.URL", annotation.getPropertyUrl());
        intent.putExtra("com.aldevex.ANNOTATION", annotation);
        startActivity(intent);
    }

    @Override
    public void onSearchStarted(FilterCriteria criteria) {
    }

    @Override
    public void onSearchFinished(FilterCriteria criteria) {
    }

    @Override
    public List<HomeAnnotation> processAnnotations(FilterCriteria criteria, List<HomeAnnotation> annotationList, int cursorIndex) {
        return annotationList;
    }

    @Override
    public void onSearchResults(FilterCriteria criteria, List<HomeAnnotation> results, int offset) {
        annotations = results != null ? results : new ArrayList<HomeAnnotation>();
        filterAnnotations(annotations);
        setAnnotationsWithCallback(annotations, false, null);
        updatePropertyCount(displayedAnnotations.size(), annotations.size());
    }

    @Override
    public void onSearchError(FilterCriteria criteria, Exception e) {
        showError(e.getMessage(), false);
    }

    // ---- the filter screen and the location box (SearchCriteriaFragment) ----------------------

    /** The title bar's search button opens the filter screen as a dialog over the map. */
    @Override
    public void onSearchClicked() {
        SearchCriteriaFragment fragment = FragmentUtil.findFragment(getFragmentManager(), SearchCriteriaFragment.TAG);
        if (fragment == null) {
            fragment = new SearchCriteriaFragment();
            FragmentUtil.showFragment(getFragmentManager(), fragment);
            getFragmentManager().executePendingTransactions();
        }
        fragment.setDrawerReady(true);
    }

    @Override
    public void onContactClicked() {
    }

    @Override
    public void getInputView() {
    }

    @Override
    public void onTitleChanged(CharSequence title, CharSequence subtitle) {
    }

    /**
     * Runs a search the filter screen or the location box asked for; with saveSearch its criteria
     * become the app's filter criteria. A listing-only request opens the listing the last request
     * found; the current-location item searches around the device's last known location.
     */
    public void onEvent(SearchCriteriaFragment.SearchRequestEvent event) {
        if (event.isListingOnly()) {
            if (!annotations.isEmpty()) {
                openListing(annotations.get(0));
            }
            return;
        }
        if (event.isSaveSearch()) {
            BaseApplication.getInstance().setFilterCriteria(event.getCriteria());
        }
        if (event.getItem2() == HomeOptions.SearchItem.CURRENT_LOCATION) {
            try {
                Location here = locationHelper.getLastKnownLocation();
                if (here != null) {
                    event.getCriteria().setCoordinate(here.getLatitude(), here.getLongitude());
                }
            } catch (PermissionDeniedException e) {
                showError(e.getMessage(), false);
            }
        }
        runRequestedSearch(event.getCriteria());
    }

    /**
     * A list search (a suggestion's city or listing, a saved search) runs as it is; a map search
     * fits its boundary or centres on its coordinate first, then searches that region (else the
     * region the map shows).
     */
    protected void runRequestedSearch(FilterCriteria criteria) {
        HomeOptions.SearchType type = criteria.getSearchType();
        if (type == HomeOptions.SearchType.LIST || type == HomeOptions.SearchType.REGION_LIST) {
            searchService.search(criteria);
            return;
        }
        MarketRegion region = mapFragment != null ? mapFragment.getVisibleRegion() : null;
        Coordinate center = criteria.getCoordinate();
        List<CoordinateRegionPolygon> polygons = criteria.getRegionPolygons();
        if (polygons != null && !polygons.isEmpty()) {
            CoordinateRegionPolygon first = polygons.get(0);
            CoordinateRegionMinMax bounds = new CoordinateRegionMinMax(first.getMinLatitude(), first.getMinLongitude(), first.getMaxLatitude(), first.getMaxLongitude());
            for (CoordinateRegionPolygon polygon : polygons) {
                bounds.setMinLatitude(Math.min(bounds.getMinLatitude(), polygon.getMinLatitude()));
                bounds.setMinLongitude(Math.min(bounds.getMinLongitude(), polygon.getMinLongitude()));
                bounds.setMaxLatitude(Math.max(bounds.getMaxLatitude(), polygon.getMaxLatitude()));
                bounds.setMaxLongitude(Math.max(bounds.getMaxLongitude(), polygon.getMaxLongitude()));
            }
            region = bounds;
            if (mapFragment != null) {
                mapFragment.setPolygons(polygons);
                mapFragment.drawPolygons();
                mapFragment.fitToPolygons();
            }
        } else if (center != null) {
            AppConfig config = AppConfig.getInstance();
            region = new CoordinateRegionCenterSpan(center.getLatitude(), center.getLongitude(),
                    config.getDouble("mraMapSearchLatitudeSpan", 0.03), config.getDouble("mraMapSearchLongitudeSpan", 0.03));
            if (mapFragment != null) {
                mapFragment.showRegion(center.getLatitude(), center.getLongitude(), region.getLatitudeDelta(), region.getLongitudeDelta());
            }
        }
        if (region == null) {
            region = BaseApplication.getSearchRegion();
        }
        if (region == null) {
            region = AppConfig.getInstance().getMarketRegion("mraMarketDefaultRegion");
        }
        BaseApplication.getInstance().setMapRegion(region);
        searchService.search(FilterCriteria.createForMap(criteria, region));
    }

    /** A link of the filter screen (the terms) opens in the app's web screen. */
    public void onEvent(WebPageEvent event) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("com.aldevex.URL", event.getUrl());
        startActivity(intent);
    }
}
