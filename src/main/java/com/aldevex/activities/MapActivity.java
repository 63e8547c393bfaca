package com.aldevex.activities;

import android.content.Intent;
import android.os.Bundle;

import com.aldevex.AppResources;
import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.NavBarButtonEvent;
import com.aldevex.fragments.MraMapFragment;
import com.aldevex.fragments.PropertyListFragment;
import com.aldevex.maps.MapItem;
import com.aldevex.maps.marker.AnnotationMapFragment;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeAnnotation;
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
public class MapActivity extends BaseActivity implements MraMapFragment.MapListener, SearchListener {

    protected MraMapFragment mapFragment;
    protected PropertyListFragment listFragment;
    protected ContactMenuView contactMenuView;
    protected NavigationBar navigationBar;
    protected LocationHelper locationHelper;
    /** The last search's results, and those of them shown after filterAnnotations. */
    protected List<HomeAnnotation> annotations = new ArrayList<HomeAnnotation>();
    protected List<HomeAnnotation> displayedAnnotations = new ArrayList<HomeAnnotation>();

    private PropertyMapSearch searchService;

    /** Request code of the screens that return a bottom-bar button (AR, chat). */
    static final int MENU_BUTTON_REQUEST = 8;
    protected MapMenus menus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_map);
        navigationBar = (NavigationBar) findViewById(AppResources.IdRes.navigation_bar);
        locationHelper = new LocationHelper(this);
        menus = new MapMenus(this);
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
        AppEventBus.registerIfAbsent(menus);
        menus.updateChatIndicator();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppEventBus.unregister(this);
        AppEventBus.unregister(menus);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            menus.onMenuButtonResult(data);
        }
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
        }
    }

    public void onEvent(NavBarButtonEvent event) {
        menus.showBreadcrumb(event.getText(), event.getResId());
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
}
