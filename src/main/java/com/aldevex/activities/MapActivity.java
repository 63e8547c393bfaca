/*
 * Runs a map-and-list property search screen. onCreate wires the views, the listeners and the two
 * fragments, but no search runs until the map fragment calls onFragmentReady. Searches go through
 * the shared search service with this activity as its listener. onSearchResults stores the results
 * in annotations, narrows them into displayedAnnotations through the filterAnnotations hook, and
 * rebuilds both the markers and the list from the narrowed list. fixedCriteria chooses the mode:
 * while it is null, user map moves re-search the visible region; while it is set, the screen holds
 * a standalone search and fits the map to its results. Bus events reach this class and menus only
 * between onResume and onPause.
 */
package com.aldevex.activities;

import android.content.Intent;
import android.location.Location;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.app.Fragment;
import android.view.View;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.commute.CommuteManager;
import com.aldevex.commute.CommuteUtils;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AccountEvent;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.CommuteTimeEvent;
import com.aldevex.events.NavBarButtonEvent;
import com.aldevex.events.WebPageEvent;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.fragments.AccountChoiceFragment;
import com.aldevex.fragments.CommuteTimeFragment;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.fragments.GroupedAnnotationsFragment;
import com.aldevex.fragments.MapLegendFragment;
import com.aldevex.fragments.MraMapFragment;
import com.aldevex.fragments.PropertyListFragment;
import com.aldevex.fragments.SearchCriteriaFragment;
import com.aldevex.maps.MapItem;
import com.aldevex.overlay.AnnotationOverlay;
import com.aldevex.overlay.OverlayFactory;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.CoordinateRegionCenterSpan;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.MarketRegion;
import com.aldevex.search.PropertyMapSearch;
import com.aldevex.search.SearchListener;
import com.aldevex.user.FavoritesManager;
import com.aldevex.util.LocationHelper;
import com.aldevex.util.SortUtil;
import com.aldevex.views.ContactMenuView;
import com.aldevex.views.MapFooterView;
import com.aldevex.views.NavigationMenuView;
import com.aldevex.widgets.NavigationBar;
import com.aldevex.widgets.StatusBarView;

import java.util.ArrayList;
import java.util.List;

/**
 * The stock map screen: the map fragment and the listing list (switched by the footer's Map/List),
 * the count bar above them, searching the region the map shows. MapProvider may choose a brand
 * subclass (HsMapActivity, CrmlsMapActivity, MapMlsSwitchingActivity), which hook into initLayout,
 * the map callbacks and the search results.
 */
public class MapActivity extends BaseActivity implements MraMapFragment.MapListener, SearchListener,
        StatusBarView.StatusBarViewListener, NavigationBar.NavigationBarListener {

    /** Request code of the listing details screen. */
    protected static final int REQUEST_LISTING_DETAILS = 7;

    /**
     * Set only in onFragmentReady, so it stays null until the map is ready. The null checks across
     * the class keep map calls and region searches from running before that.
     */
    protected MraMapFragment mapFragment;
    /**
     * Looked up by tag in onFragmentReady and may stay null, so every list call checks it first.
     */
    protected PropertyListFragment listFragment;
    protected ContactMenuView contactMenuView;
    protected NavigationBar navigationBar;
    protected StatusBarView statusBarView;
    protected MapFooterView footerView;
    /**
     * Also used by MapMenus.searchNearby and by the current-location search request;
     * getLastKnownLocation can throw PermissionDeniedException.
     */
    protected LocationHelper locationHelper;
    /** The last search's results, and those of them shown after filterAnnotations. */
    protected List<HomeAnnotation> annotations = new ArrayList<HomeAnnotation>();
    protected List<HomeAnnotation> displayedAnnotations = new ArrayList<HomeAnnotation>();

    /**
     * The application's shared search service; setListener in onCreate routes its callbacks
     * (started, results, error) to this activity.
     */
    private PropertyMapSearch searchService;
    /**
     * Built from the "mraMapOverlayFieldList" configuration, and renders the balloon view shown
     * for a tapped single listing.
     */
    private AnnotationOverlay balloonOverlay;
    /** A search of its own (intent, saved search, listing ids); null while the map area is searched. */
    private FilterCriteria fixedCriteria;

    /** Request code of the screens that return a bottom-bar button (AR, chat). */
    static final int MENU_BUTTON_REQUEST = 8;
    /**
     * Handles the title bar, the bottom bar, the footer's chat and AR buttons, and the menu
     * screens. It is registered on the bus alongside this activity.
     */
    protected MapMenus menus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The content view must be set before the findViewById calls below and before MapMenus is
        // built, because its constructor looks up views too.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
        navigationBar.setNavigationBarListener(this);
        statusBarView = (StatusBarView) findViewById(R.id.status_bar);
        if (statusBarView != null) {
            // The status bar is optional in the layout, so it is null-checked here and everywhere
            // it is used.
            statusBarView.setViewListener(this);
        }
        footerView = (MapFooterView) findViewById(R.id.map_footer);
        locationHelper = new LocationHelper(this);
        balloonOverlay = OverlayFactory.createOverlay(this, AppConfig.getInstance(), "mraMapOverlayFieldList");
        // Must come after navigationBar is assigned: the MapMenus constructor calls
        // setNavigationBarListener again with itself and fills contactMenuView from the account
        // view.
        menus = new MapMenus(this);
        initLayout();

        // Only on first creation. After a re-creation the fragment manager restores both fragments
        // under their tags, and adding them again would duplicate them.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.map_fragment_container, createMapFragment(), MraMapFragment.TAG)
                    .add(R.id.property_list_fragment_container, PropertyListFragment.newInstance(false), PropertyListFragment.TAG)
                    .commit();
        }
        // The screen always starts on the map, with the list container GONE, whatever was showing
        // before.
        showList(false);

        // The listener is set here, before onFragmentReady can start the first search.
        searchService = BaseApplication.getSearchService();
        searchService.setListener(this);

        // a search handed over by another screen (AutoEmailsActivity) runs once the map is ready
        Intent intent = getIntent();
        // The criteria are only stored here; onFragmentReady runs them as a fixed search in place
        // of the default region search.
        if (Intent.ACTION_SEARCH.equals(intent.getAction()) && intent.hasExtra("com.aldevex.FILTER_CRITERIA")) {
            fixedCriteria = intent.getParcelableExtra("com.aldevex.FILTER_CRITERIA");
        }
    }

    /**
     * The brand key mraMapFragment names the map fragment class under the app (or brand) package,
     * e.g. "maps.overlay.MapFragment" for osmdroid; the Google Maps fragment otherwise.
     */
    protected Fragment createMapFragment() {
        // A null key falls back to the marker map fragment class.
        String name = AppConfig.getInstance().getString("mraMapFragment");
        try {
            return (Fragment) BaseApplication.loadClass(name != null ? name : "maps.marker.AnnotationMapFragment").newInstance();
        } catch (Exception e) {
            // A class-loading, instantiation or cast failure becomes an IllegalStateException, so
            // the screen fails at creation instead of running without a map.
            throw new IllegalStateException("No map fragment " + name, e);
        }
    }

    /**
     * Called from onCreate once the content view is set; subclasses read their configuration here.
     */
    protected void initLayout() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both this activity and menus subscribe. A FooterEvent reaches both: this one switches
        // map and list and handles drawing, while menus handles the chat and AR buttons.
        AppEventBus.registerIfAbsent(this);
        AppEventBus.registerIfAbsent(menus);
        // Chat status events posted while paused were not delivered, so the unread indicator is
        // recomputed on every resume.
        menus.updateChatIndicator();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered while paused, so events posted in the background are not handled here.
        AppEventBus.unregister(this);
        AppEventBus.unregister(menus);
    }


    @Override
    public void onFragmentReady(MraMapFragment fragment) {
        // A fixed search handed over by the intent takes precedence over the region search.
        mapFragment = fragment;
        listFragment = (PropertyListFragment) getFragmentManager().findFragmentByTag(PropertyListFragment.TAG);
        if (fixedCriteria != null) {
            runSearch(fixedCriteria);
            return;
        }
        // The region comes from the app's stored search region, else from the configured default.
        // If both are null the map is not moved and searchRegion receives null.
        MarketRegion region = BaseApplication.getSearchRegion();
        if (region == null) {
            region = AppConfig.getInstance().getMarketRegion("mraMarketDefaultRegion");
        }
        if (region != null) {
            mapFragment.showRegionWithoutZoom(region.getCenterLatitude(), region.getCenterLongitude(),
                    region.getLatitudeDelta(), region.getLongitudeDelta());
        }
        // search the region itself: the map shows it with a margin around it
        searchRegion(region);
    }

    /**
     * Searches the stored filter criteria within the region the map shows (the market region
     * until the map has one); brands with zoom-level enhancements ask the web for the map area.
     * Before the map is ready nothing is searched: its onFragmentReady searches.
     */
    protected void refreshSearch() {
        // Before the map exists, onFragmentReady does the first search itself.
        if (mapFragment == null) {
            return;
        }
        MarketRegion region = mapFragment.getVisibleRegion();
        // Falls back to the app's search region when the map reports no visible region.
        searchRegion(region != null ? region : BaseApplication.getSearchRegion());
    }

    private void searchRegion(MarketRegion region) {
        // Clearing fixedCriteria returns the screen to map-area mode: onMapMoved re-searches again
        // and onSearchResults stops fitting the map to the results.
        fixedCriteria = null;
        FilterCriteria criteria = BaseApplication.getInstance().getFilterCriteria();
        // Either a map-specific criteria object is built from the stored criteria and region, or
        // the stored criteria are copied so setting the region does not change the app's own
        // filter criteria.
        if (AppConfig.getInstance().getBoolean("mraEnableZoomLevelEnhancements")) {
            criteria = FilterCriteria.createForMap(criteria, region);
        } else {
            criteria = FilterCriteria.copyOf(criteria);
            criteria.setRegion(region);
        }
        if (mapFragment != null) {
            // Drawn polygons are copied into a new list, so later drawing on the map does not
            // change criteria already sent.
            criteria.setRegionPolygons(new ArrayList<CoordinateRegionPolygon>(mapFragment.getPolygons()));
        }
        searchService.search(criteria);
        if (statusBarView != null) {
            // Region searches carry no search title; only runSearch sets one.
            statusBarView.setTitle(null, false);
        }
    }

    /**
     * Runs a search of its own (not bound to the map area); its results are fitted on the map and
     * its title shown in the count bar with Clear.
     */
    protected void runSearch(FilterCriteria criteria) {
        // Marks fixed-search mode, so user map moves no longer re-search and the results are
        // fitted on the map.
        fixedCriteria = criteria;
        searchService.search(criteria, true);
        if (statusBarView != null) {
            // An empty string rather than null, unlike searchRegion's null, so a fixed search
            // without an address line still gets its title state.
            statusBarView.setTitle(criteria.getAddressLine() != null ? criteria.getAddressLine() : "", false);
        }
    }

    /**
     * Shows the count in the count bar; -1 clears it.
     */
    protected void updatePropertyCount(int shown, int total) {
        if (statusBarView != null) {
            // For example, shown 12 of total 40 gives "12 of 40", 40 of 40 gives "40", and a
            // negative shown value gives "".
            statusBarView.setPropertyCount(shown < 0 ? "" : (shown == total ? String.valueOf(total) : shown + " of " + total));
        }
    }

    /**
     * Picks the annotations to show; the stock screen shows them all.
     */
    protected void filterAnnotations(List<HomeAnnotation> annotations) {
        // Takes a copy, so changes to the results list do not alter the shown list. Subclasses
        // override this to narrow the list.
        displayedAnnotations = new ArrayList<HomeAnnotation>(annotations);
    }

    /**
     * Markers are cleared and rebuilt from displayedAnnotations, which filterAnnotations must
     * already have set. The list fragment sorts the same list and is given the callback, which is
     * null from onSearchResults.
     */
    protected void setAnnotationsWithCallback(List<HomeAnnotation> annotations, boolean keepSelection, PropertyListFragment.OnSortListener callback) {
        if (mapFragment != null) {
            mapFragment.resetMarkers();
            addAnnotationMarkers(displayedAnnotations);
        }
        if (listFragment != null) {
            listFragment.sortAnnotations(displayedAnnotations, keepSelection, callback);
        }
    }

    /** Adds a marker per annotation, titled and coloured by the hooks below. */
    protected void addAnnotationMarkers(List<HomeAnnotation> list) {
        // Fetched once for the loop; each marker gets its favourite flag from the annotation's
        // MLS.
        FavoritesManager favorites = FavoritesManager.getInstance();
        for (HomeAnnotation item : list) {
            Coordinate c = item.getCoordinate();
            int background = getBackgroundColor(item);
            // A background of 0 is replaced by a fixed default colour; the text is always white.
            mapFragment.addAnnotationMarker(c.getLatitude(), c.getLongitude(), item, getMarkerTitle(item),
                    background != 0 ? background : 0xFF1976D2, Color.WHITE, favorites.isFavorite(item.getMls()),
                    true, false, false);
        }
    }

    /**
     * Subclass hook for the marker colour; returning 0 selects the default colour in
     * addAnnotationMarkers.
     */
    protected int getBackgroundColor(HomeAnnotation item) {
        return item.getBackgroundColor(false);
    }

    /**
     * Subclass hook for the marker label, also used when a single marker is refreshed.
     */
    protected String getMarkerTitle(HomeAnnotation item) {
        return item.getShortPriceText();
    }

    @Override
    public void onMapMoved(MarketRegion region, float zoom, boolean userTriggered) {
        if (mapFragment == null) {
            // the map's first camera, before it is ready, is not the user's region
            return;
        }
        // The region is recorded app-wide on every move once the map is ready, whether or not a
        // search follows.
        BaseApplication.getInstance().setMapRegion(region);
        // Only user-triggered moves re-search, and only in map-area mode; a fixed search keeps its
        // results until Clear, Reset or a new request.
        if (userTriggered && fixedCriteria == null) {
            refreshSearch();
        }
    }

    @Override
    public void onAnnotationSelected(MapItem annotation) {
        // Map items whose data is not a listing annotation are ignored.
        if (!(annotation.getData() instanceof HomeAnnotation)) {
            return;
        }
        HomeAnnotation item = (HomeAnnotation) annotation.getData();
        // A cluster opens the grouped list instead of a balloon.
        if (item.isCluster()) {
            FragmentUtil.showFragment(getFragmentManager(), GroupedAnnotationsFragment.newInstance(item));
            return;
        }
        mapFragment.showBalloon(annotation, balloonOverlay.createOverlayView(item, false));
        // The list is scrolled only while its fragment is attached, so a selection on the map also
        // highlights the row.
        if (listFragment != null && listFragment.isAdded()) {
            listFragment.scrollToAnnotation(item, false, true);
        }
    }

    @Override
    public void onBalloonClicked(MapItem annotation) {
        // The cast holds because onAnnotationSelected shows balloons only for HomeAnnotation data.
        openListing((HomeAnnotation) annotation.getData());
    }

    @Override
    public void onLocationSelected(double latitude, double longitude) {
    }

    @Override
    public void onPolygonDrawn(CoordinateRegionPolygon polygon) {
        // searchRegion copies the fragment's polygons, so redrawing and then searching includes
        // the new polygon in the criteria.
        mapFragment.drawPolygons();
        refreshSearch();
    }

    @Override
    public void onMapTouched() {
        // A tap on the map's empty area deselects the list row matching the last selection.
        if (listFragment != null) {
            listFragment.clearSelection();
        }
    }

    /** Map or list, as the footer's Map/List switch asks. */
    protected void showList(boolean list) {
        // The map is made INVISIBLE rather than GONE, so it keeps its layout size while hidden;
        // the hidden list takes no space.
        findViewById(R.id.map_fragment_container).setVisibility(list ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.property_list_fragment_container).setVisibility(list ? View.VISIBLE : View.GONE);
    }

    public void onEvent(MapFooterView.FooterEvent event) {
        // An event carries either a button type or a draw type; the button type is checked first.
        if (event.getButtonType() != null) {
            switch (event.getButtonType()) {
                case Map:
                    showList(false);
                    break;
                case List:
                    showList(true);
                    break;
                case Draw:
                    // Drawing follows the footer's Draw selection; without a footer view, drawing
                    // is always disabled.
                    if (footerView != null && footerView.isDrawSelected()) {
                        mapFragment.enablePolygonDrawing();
                    } else {
                        mapFragment.disablePolygonDrawing();
                    }
                    break;
                default:
                    break;
            }
        } else if (event.getDrawType() != null) {
            switch (event.getDrawType()) {
                case Apply:
                    // Apply only ends drawing. The polygons stay, and onPolygonDrawn has already
                    // searched with them.
                    mapFragment.disablePolygonDrawing();
                    break;
                case List:
                    // Toggles whichever of map and list is showing.
                    showList(findViewById(R.id.property_list_fragment_container).getVisibility() != View.VISIBLE);
                    break;
                case Cancel:
                case Clear:
                    // Cancel and Clear both drop every polygon and re-search the area without
                    // them.
                    mapFragment.disablePolygonDrawing();
                    mapFragment.clearPolygons();
                    refreshSearch();
                    break;
            }
        }
    }

    public void onEvent(MraMapFragment.MapEvent event) {
        View view = event.getView();
        switch (event.getEventType()) {
            case DrawTool:
                // The tool button's own selected state decides; deselecting it also clears the
                // polygons and re-searches.
                if (view.isSelected()) {
                    mapFragment.enablePolygonDrawing();
                } else {
                    mapFragment.disablePolygonDrawing();
                    mapFragment.clearPolygons();
                    refreshSearch();
                }
                break;
            case MyLocation:
                // Tracking follows the button's selected state.
                mapFragment.setLocationTracking(view.isSelected());
                break;
            case Info:
                // The long-press flag is passed to the legend fragment.
                FragmentUtil.showFragment(getFragmentManager(), MapLegendFragment.newInstance(event.isLongPress()));
                break;
            case CommuteTime:
                // in the screen's container with a back-stack entry, which Apply pops
                FragmentUtil.showFragment(getFragmentManager(), CommuteTimeFragment.newInstance(), new Pair[0]);
                break;
            default:
                break;
        }
    }

    /** A commute's travel-time area from CommuteManager: drawn under the commute's id, or removed. */
    public void onEvent(CommuteTimeEvent event) {
        // Events without a state, or arriving before the map is ready, are ignored.
        if (mapFragment == null || event.getState() == null) {
            return;
        }
        for (CommuteTime time : event.getCommuteTimes()) {
            // Apply draws only commute times that carry polygons, each group keyed by its uuid so
            // Clear can remove it later. Any other state does nothing per time.
            if (event.getState() == CommuteTimeEvent.State.Apply && time.hasPolygons()) {
                mapFragment.drawPolygonGroup(time.getPolygons(), CommuteUtils.getRouteStrokeWidth(),
                        CommuteUtils.getCommuteTypeColor(this, time.getOffset()),
                        CommuteUtils.getCommuteTypeFillColor(this, time.getOffset()), time.getUuid());
            } else if (event.getState() == CommuteTimeEvent.State.Clear) {
                // the map fragments remove a polygon group by its id here
                mapFragment.removePolygonGroup(time.getUuid());
            }
        }
        // After the loop, an applied event moves the map to CommuteManager's combined region of
        // all commutes.
        if (event.isApplied()) {
            MarketRegion region = CommuteManager.getInstance().getCombinedRegion();
            mapFragment.showRegion(region.getCenterLatitude(), region.getCenterLongitude(),
                    region.getLatitudeDelta(), region.getLongitudeDelta());
        }
    }

    /**
     * A sort chosen in the sort picker is applied by the list fragment only.
     */
    public void onEvent(SortUtil.SortSelectedEvent event) {
        if (listFragment != null) {
            listFragment.sortAnnotations(event.getSortField());
        }
    }

    public void onEvent(AnnotationEvent event) {
        // May be null; the Selected and DeepLink cases check it, and refreshMarker ignores null.
        HomeAnnotation annotation = event.getAnnotation();
        switch (event.getType()) {
            case DeepLink:
            case Selected:
                if (annotation == null) {
                    break;
                }
                // A cluster of more than one listing opens the grouped list; a single one opens
                // its details.
                if (annotation.getClusterSize() > 1) {
                    FragmentUtil.showFragment(getFragmentManager(), GroupedAnnotationsFragment.newInstance(annotation));
                } else {
                    openListing(annotation);
                }
                break;
            case UpdateMarker:
                refreshMarker(annotation);
                break;
            case ListingIds:
                if (event.getFilterCriteria() != null) {
                    // The map area is selected first so the results are visible, then the
                    // listing-id criteria run as a fixed search.
                    menus.selectMap();
                    runSearch(event.getFilterCriteria());
                }
                break;
            default:
                break;
        }
    }

    /** Signed out, a favourite tap asks for an account; once signed in (status 1) the listing is saved. */
    public void onEvent(AccountEvent event) {
        HomeAnnotation annotation = event.getPayload();
        if (event.getStatus() == 0) {
            FragmentUtil.showFragment(getFragmentManager(), AccountChoiceFragment.newInstance(event));
        } else if (event.getType() == 1 && annotation != null) {
            FavoritesManager.getInstance().addFavorite(annotation.getMlsId(), annotation.getMls());
            refreshMarker(annotation);
        }
    }

    public void onEvent(NavBarButtonEvent event) {
        // A title from any screen switches the title bar to back mode; an empty one returns it to
        // drawer mode.
        menus.showBreadcrumb(event.getText(), event.getResId());
    }

    /** Redraws an annotation's marker (its favourite badge) among the shown ones. */
    protected void refreshMarker(HomeAnnotation annotation) {
        // No map yet, or nothing to refresh.
        if (mapFragment == null || annotation == null) {
            return;
        }
        // Annotations are matched by MLS, so every shown annotation with the same MLS is
        // refreshed.
        for (HomeAnnotation shown : displayedAnnotations) {
            if (shown.getMls().equals(annotation.getMls())) {
                mapFragment.refreshMarker(shown, getMarkerTitle(shown), getBackgroundColor(shown), false, false);
            }
        }
        // After the single refreshes, all markers are rebuilt from displayedAnnotations, and the
        // list is refreshed so its favourite badges match.
        mapFragment.resetMarkers();
        addAnnotationMarkers(displayedAnnotations);
        if (listFragment != null) {
            listFragment.refresh();
        }
    }

    private void openListing(HomeAnnotation annotation) {
        // The details screen gets both the listing URL and the annotation. Its result comes back
        // through onActivityResult, which reads any returned annotation extra.
        Intent intent = new Intent(this, ListingDetailsActivity.class);
        intent.putExtra("com.aldevex.URL", annotation.getPropertyUrl());
        intent.putExtra("com.aldevex.ANNOTATION", annotation);
        startActivityForResult(intent, REQUEST_LISTING_DETAILS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is checked before the data test, because a sign-in result may carry no
        // data.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // the sign-in (openLoginActivity, BaseDialogFragment's login) changed the account
            menus.reloadAccountViews();
        }
        // Everything after this needs an OK result with data, whatever the request code.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        // A returned annotation, for example after a favourite change on the details screen, has
        // its marker redrawn.
        HomeAnnotation annotation = data.getParcelableExtra("com.aldevex.ANNOTATION");
        if (annotation != null) {
            refreshMarker(annotation);
        }
        // Every OK result with data is passed on; MapMenus acts only when it carries a
        // navigationMenuButton extra.
        menus.onMenuButtonResult(data);
    }

    @Override
    public void onClearClicked() {
        // Clearing goes through searchRegion, which drops fixedCriteria and returns to searching
        // the map area.
        refreshSearch();
    }

    @Override
    public void onResetClicked() {
        // With no configured default region, the map is not moved but the search still runs with a
        // null region.
        MarketRegion region = AppConfig.getInstance().getMarketRegion("mraMarketDefaultRegion");
        if (mapFragment != null && region != null) {
            // Drawn boundaries are dropped so the reset search covers the whole default region.
            mapFragment.clearPolygons();
            mapFragment.showRegion(region.getCenterLatitude(), region.getCenterLongitude(),
                    region.getLatitudeDelta(), region.getLongitudeDelta());
        }
        // search the region itself: the map shows it with a margin around it
        searchRegion(region);
    }

    @Override
    public void onSearchStarted(FilterCriteria criteria) {
        // the area holds more candidates than the local search takes: ask to zoom in
        if (statusBarView != null) {
            statusBarView.showMessage(getString(R.string.map_zoom_in_message), true, true);
        }
    }

    @Override
    public void onSearchFinished(FilterCriteria criteria) {
    }

    @Override
    public List<HomeAnnotation> processAnnotations(FilterCriteria criteria, List<HomeAnnotation> annotationList, int cursorIndex) {
        // Results pass through unchanged; subclasses may rewrite or trim them per page.
        return annotationList;
    }

    @Override
    public void onSearchResults(FilterCriteria criteria, List<HomeAnnotation> results, int offset) {
        // Null results become an empty list, so the count bar shows "0" and the markers and list
        // are cleared.
        annotations = results != null ? results : new ArrayList<HomeAnnotation>();
        // Must run before setAnnotationsWithCallback, which draws from displayedAnnotations rather
        // than from its argument.
        filterAnnotations(annotations);
        setAnnotationsWithCallback(annotations, false, null);
        updatePropertyCount(displayedAnnotations.size(), annotations.size());
        // Only fixed searches fit the map to their results; region searches already match the
        // view, and fitting would move the map.
        if (fixedCriteria != null && mapFragment != null) {
            mapFragment.fitToBounds();
        }
    }

    @Override
    public void onSearchError(FilterCriteria criteria, Exception e) {
        // The search error's message is shown as a non-fatal error.
        showError(e.getMessage(), false);
    }

    // ---- the filter screen and the location box (SearchCriteriaFragment) ----------------------

    /** The title bar's search button opens the filter screen as a dialog over the map. */
    @Override
    public void onSearchClicked() {
        // An open filter screen is reused instead of stacking a second one.
        SearchCriteriaFragment fragment = FragmentUtil.findFragment(getFragmentManager(), SearchCriteriaFragment.TAG);
        if (fragment == null) {
            fragment = new SearchCriteriaFragment();
            FragmentUtil.showFragment(getFragmentManager(), fragment);
            // Runs the pending add at once, so the fragment is attached before setDrawerReady is
            // called on it.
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
        // A listing-only request opens the first result of the last search, and nothing when there
        // are no results.
        if (event.isListingOnly()) {
            if (!annotations.isEmpty()) {
                openListing(annotations.get(0));
            }
            return;
        }
        // Without saveSearch the app's criteria stay unchanged here, although runRequestedSearch
        // stores map searches anyway.
        if (event.isSaveSearch()) {
            BaseApplication.getInstance().setFilterCriteria(event.getCriteria());
        }
        // With no known location the criteria keep their own coordinate. A permission failure
        // shows an error but the search still runs.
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
     * A list search (a suggestion's city or listing) runs as a search of its own; a map search
     * becomes the app's filter criteria, fits its boundary or centres on its coordinate first and
     * searches that region (else the region the map shows).
     */
    protected void runRequestedSearch(FilterCriteria criteria) {
        HomeOptions.SearchType type = criteria.getSearchType();
        // LIST and REGION_LIST requests count as list searches; every other type searches on the
        // map.
        boolean list = type == HomeOptions.SearchType.LIST || type == HomeOptions.SearchType.REGION_LIST;
        // A list search, or any request with a coordinate, drops the drawn boundary before it
        // runs.
        if (mapFragment != null && (list || criteria.getCoordinate() != null)) {
            // a new place from the location box drops the old boundary
            mapFragment.clearPolygons();
        }
        if (list) {
            runSearch(criteria);
            return;
        }
        // searchRegion reads the app's filter criteria, so the request is stored there first.
        BaseApplication.getInstance().setFilterCriteria(criteria);
        // The area the map shows is the default when the request has neither polygons nor a
        // coordinate.
        MarketRegion region = mapFragment != null ? mapFragment.getVisibleRegion() : null;
        Coordinate center = criteria.getCoordinate();
        List<CoordinateRegionPolygon> polygons = criteria.getRegionPolygons();
        // The search region is the bounding box of all the request's polygons. For example,
        // polygons spanning latitudes 34.0–34.2 and 33.9–34.1 give 33.9–34.2.
        if (polygons != null && !polygons.isEmpty()) {
            CoordinateRegionPolygon first = polygons.get(0);
            // Seeded from the first polygon, so the first pass of the loop leaves it unchanged.
            CoordinateRegionMinMax bounds = new CoordinateRegionMinMax(first.getMinLatitude(), first.getMinLongitude(), first.getMaxLatitude(), first.getMaxLongitude());
            for (CoordinateRegionPolygon polygon : polygons) {
                bounds.setMinLatitude(Math.min(bounds.getMinLatitude(), polygon.getMinLatitude()));
                bounds.setMinLongitude(Math.min(bounds.getMinLongitude(), polygon.getMinLongitude()));
                bounds.setMaxLatitude(Math.max(bounds.getMaxLatitude(), polygon.getMaxLatitude()));
                bounds.setMaxLongitude(Math.max(bounds.getMaxLongitude(), polygon.getMaxLongitude()));
            }
            region = bounds;
            if (mapFragment != null) {
                // The map takes the request's polygons, draws them and zooms to fit them.
                mapFragment.setPolygons(polygons);
                mapFragment.drawPolygons();
                mapFragment.fitToPolygons();
            }
        } else if (center != null) {
            AppConfig config = AppConfig.getInstance();
            // The spans default to 0.03 degrees each when not configured; the map zooms to the
            // same span around the coordinate.
            region = new CoordinateRegionCenterSpan(center.getLatitude(), center.getLongitude(),
                    config.getDouble("mraMapSearchLatitudeSpan", 0.03), config.getDouble("mraMapSearchLongitudeSpan", 0.03));
            if (mapFragment != null) {
                mapFragment.showRegion(center.getLatitude(), center.getLongitude(), region.getLatitudeDelta(), region.getLongitudeDelta());
            }
        }
        // Falls back to the app's search region when neither the request nor the map gives one.
        searchRegion(region != null ? region : BaseApplication.getSearchRegion());
    }

    /** A link of the filter screen (the terms) opens in the app's web screen. */
    public void onEvent(WebPageEvent event) {
        // The filter screen's links open in the app's web screen with the URL as an extra.
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("com.aldevex.URL", event.getUrl());
        startActivity(intent);
    }
}
