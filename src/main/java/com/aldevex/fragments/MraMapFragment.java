package com.aldevex.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.commute.CommuteManager;
import com.aldevex.config.AppConfig;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.events.AppEventBus;
import com.aldevex.maps.MapBalloonView;
import com.aldevex.maps.MapItem;
import com.aldevex.maps.MapMarkerUtil;
import com.aldevex.maps.PolygonDrawView;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.MarketRegion;
import com.aldevex.util.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class MraMapFragment extends BaseFragment implements PolygonDrawView.OnPolygonDrawnListener {
    
    public static final String TAG = MraMapFragment.class.getSimpleName();
    
    class TouchInterceptLayout extends FrameLayout {
        public TouchInterceptLayout(Context context) {
            super(context);
        }
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // hide the balloon and track the fact that we touched the map
                    dismissBalloon();
                    // dispatchTouchEvent runs before any child sees the event, so this catches
                    // touch-downs whether the map view or the overlay consumes them. getAction()
                    // is not masked, so a second finger going down (a pointer-down action) does
                    // not match.
                    mapTouched = true;
                    if (mapListener != null) {
                        mapListener.onMapTouched();
                    }
                    break;
            }
            return super.dispatchTouchEvent(event);
        }
    }

    public static enum EventType {
        CommuteTime,
        DrawTool,
        Info,
        MyLocation,
        Satellite
    }

    /**
     * Implemented by the parent activity to receive map events.
     */
    public interface MapListener {
        public void onFragmentReady(MraMapFragment fragment);
        public void onLocationSelected(double latitude, double longitude);
        public void onAnnotationSelected(MapItem annotation);
        public void onPolygonDrawn(CoordinateRegionPolygon polygon);
        public void onMapMoved(MarketRegion region, float zoom, boolean userTriggered);
        public void onBalloonClicked(MapItem annotation);
        public void onMapTouched();
    }

    /**
     * Event posted for clicks on the map's tool buttons.
     */
    public static class MapEvent {
        private View view;
        private EventType eventType;
        private boolean longPress;
        public MapEvent(View view, EventType eventType) {
            this(view, eventType, false);
        }
        public MapEvent(View view, EventType eventType, boolean longPress) {
            this.view = view;
            this.eventType = eventType;
            this.longPress = longPress;
        }
        public View getView() { return view; }
        public EventType getEventType() { return eventType; }
        public boolean isLongPress() { return longPress; }
    }

    /**
     * map listener to handle map messages
     */
    protected MapListener mapListener;

    /**
     * Root view of the fragment; used to access child views
     */
    protected ViewGroup rootView;

    /**
     * Header view of the map layout
     */
    protected ViewGroup headerView;

    /**
     * Text view that will display number of properties
     */
    protected TextView propertyCountView;

    /**
     * Container for polygon drawing
     */
    protected PolygonDrawView polygonDrawView;

    /**
     * List of polygons drawn on the map
     */
    protected List<CoordinateRegionPolygon> drawnPolygons;

    /**
     * Layout file to use for map view
     */
    protected int mapLayoutId;

    /** Balloon shown for the selected annotation */
    protected MapBalloonView balloonView;

    /**
     * Map annotation that is selected and displaying balloon
     */
    protected MapItem selectedAnnotation;

    /**
     * Caches of marker bitmaps and marker state drawables.
     */
    protected SparseArray<Bitmap> markerBitmapCache;
    /**
     * Capped at 100 state drawables.
     */
    protected MaxSizeHashMap<String, StateListDrawable> drawableCache;

    /** Map bounds */
    protected CoordinateRegionMinMax boundingRegion;
    protected double defaultLatitudeSpan;
    protected double defaultLongitudeSpan;

    /**
     * Track whether the map has been touched since the last programmatic
     * region change; passed along with map move events.
     */
    protected boolean mapTouched;

    /**
     * Track whether the map was moved to show the balloon. This will be set to
     * true when the balloon needs the map to move in order to be wholly visible.
     * This program map move will generate a user event, but we don't want to
     * process it so we use this flag to ignore it.
     */
    protected boolean mapOffsetApplied;

    /**
     * Whether the satellite map type is selected
     */
    protected boolean satelliteSelected;

    /**
     * Intercept touches on the map. We want to know when the map is touched
     * so we can hide the balloon, regardless of whether the map view or map
     * overlay picks up the click event.
     */
    protected TouchInterceptLayout touchLayout;

    protected boolean polygonSearchEnabled;

    private Typeface customTypeface;
    private AppConfig appSettings;

    public MraMapFragment() {
        super();
        boundingRegion = null;
        drawnPolygons = new ArrayList<>();

        // cache for marker bitmaps
        markerBitmapCache = new SparseArray<>();

        // cache for marker state drawables
        drawableCache = new MaxSizeHashMap<>(100);
    }

    /**
     * Id of the map fragment container
     */
    @Override
    public int getPrimaryStyle() { return R.id.map_fragment_container; }

    /**
     * Id of the map fragment container
     */
    @Override
    public int getFallbackStyle() { return R.id.map_fragment_container; }

    /**
     * Setup map
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appSettings = AppConfig.getInstance();
        // Both spans fall back to 0.03 when the settings are absent.
        defaultLatitudeSpan = appSettings.getDouble("mraMapSearchLatitudeSpan", 0.03);
        defaultLongitudeSpan = appSettings.getDouble("mraMapSearchLongitudeSpan", 0.03);
        mapLayoutId = R.layout.fragment_property_map;
        // The fragment instance survives configuration changes, so the caches, drawn polygons and
        // bounds persist while the views are rebuilt in onCreateView.
        setRetainInstance(true);
    }

    /**
     * Just like any fragment, create your view here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(mapLayoutId, container, false);
        touchLayout = new TouchInterceptLayout(getActivity());

        String fontName;
        fontName = appSettings.getString("mraCustomFont");
        // With no custom font configured, the bundled Avenir asset is used. A configured name is
        // resolved under the fonts asset folder.
        if (TextUtils.isEmpty(fontName)) {
            customTypeface = Typeface.createFromAsset(getActivity().getAssets(),
                    "fonts/Avenir-Roman.otf");
        } else {
            customTypeface = Typeface.createFromAsset(getActivity().getAssets(),
                    "fonts/" + fontName);
        }

        // add the overlay view to the touch intercept layout
        View overlayView = createOverlayView();
        if (overlayView != null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.START | Gravity.TOP;
            touchLayout.addView(overlayView, layoutParams);
        }

        // now add the intercept layout as the first child of the map container
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        ViewGroup containerView = (ViewGroup) rootView.findViewById(R.id.map_container);
        if (containerView != null)
            containerView.addView(touchLayout, 0, layoutParams);

        balloonView = createBalloonView(rootView);
        headerView = (ViewGroup) rootView.findViewById(R.id.header);
        propertyCountView = (TextView) rootView.findViewById(R.id.property_count);
        polygonDrawView = (PolygonDrawView) rootView.findViewById(R.id.polygon_draw_view);
        if (polygonDrawView != null) {
            polygonDrawView.setOnPolygonDrawnListener(this);
            polygonDrawView.setVisibility(View.GONE);
        }

        setupToolButtons(savedInstanceState);

        // map legend button click implementation
        View infoButton = rootView.findViewById(R.id.btn_info);
        if (infoButton != null) {
            infoButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so the short-click handler does not
                    // also fire.
                    AppEventBus.postEvent(new MapEvent(v, EventType.Info, true));
                    return true;
                }
            });
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppEventBus.postEvent(new MapEvent(v, EventType.Info));
                    HsAnalytics.logEvent("map", "open map legend");
                }
            });
        }

        return rootView;
    }

    /**
     * Set up the buttons overlaid on the map
     */
    public void setupToolButtons(Bundle savedInstanceState) {
        // satellite view button click implementation
        View view = rootView.findViewById(R.id.btn_satellite_tool);
        if (view != null) {
            // There is no saved state on first creation, so every tool starts unselected.
            boolean selected = savedInstanceState != null &&
                    savedInstanceState.getBoolean("satelliteSelected");
            setSatelliteMode(view, selected);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean selected = isSatelliteSelected();
                    // The new state is applied before the event is posted, so subscribers read the
                    // updated selection. The analytics label uses the previous state: "selected"
                    // true means switching to street.
                    setSatelliteMode(v, !selected);
                    AppEventBus.postEvent(new MraMapFragment.MapEvent(v, MraMapFragment.EventType.Satellite));
                    HsAnalytics.logEvent("map", "switch map views",
                            selected ? "to street" : "to satellite");
                }
            });
        }

        // show the commute time button if either WalkScore or Inrix is active
        view = rootView.findViewById(R.id.btn_map_commute_time);
        if (view != null) {
            boolean enable = appSettings.getBoolean("mraEnableCommuteTimeInrix") ||
                    appSettings.getBoolean("mraEnableCommuteTimeWalkScore");
            if (enable) {
                boolean selected = savedInstanceState != null &&
                        savedInstanceState.getBoolean("commuteTimeSelected");
                view.setSelected(selected);
                view.setVisibility(View.VISIBLE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppEventBus.postEvent(new MapEvent(v, EventType.CommuteTime));
                    }
                });
            } else
                view.setVisibility(View.GONE);
        }

        // "my location" button click implementation
        view = rootView.findViewById(R.id.btn_my_location_tool);
        if (view != null) {
            boolean selected = savedInstanceState != null &&
                    savedInstanceState.getBoolean("myLocationSelected");
            setMyLocationSelected(selected);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setToolSelected(v, !v.isSelected());
                    AppEventBus.postEvent(new MraMapFragment.MapEvent(v, MraMapFragment.EventType.MyLocation));
                    HsAnalytics.logEvent("search", "select current location", "from map location icon");
                }
            });
        }

        // enable the draw tool button if necessary
        view = rootView.findViewById(R.id.btn_map_draw_tool);
        if (view != null) {
            // draw tool button is only set up when the drawing tool flag is set
            boolean enable = appSettings.getBoolean("mraEnableDrawingTool");
            if (enable) {
                // initialize to unselected state, or to state retained from the saved instance
                boolean selected = savedInstanceState != null &&
                        savedInstanceState.getBoolean("drawToolSelected");
                setViewSelected(view, selected);
                // The draw tool needs chat enabled or a tablet to be visible. Its click listener
                // is attached either way.
                boolean visible = appSettings.getBoolean("mraEnableChat") ||
                        BaseApplication.isTablet();
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setViewSelected(v, !v.isSelected());
                        AppEventBus.postEvent(new MapEvent(v, EventType.DrawTool));
                        // Analytics are logged only when the tool is turned on.
                        if (v.isSelected())
                            HsAnalytics.logEvent("draw tool", "open circle draw");
                    }
                });
            } else
                view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("drawToolSelected", isDrawToolSelected());
        outState.putBoolean("satelliteSelected", isSatelliteSelected());
        outState.putBoolean("myLocationSelected", isMyLocationSelected());
        // The commute flag is saved from CommuteManager's updating state, not from the button's
        // selection.
        outState.putBoolean("commuteTimeSelected", CommuteManager.getInstance().isUpdating());
    }

    /**
     * This method will find the balloon view used by the map and make it clickable.
     */
    protected MapBalloonView createBalloonView(View parentView) {
        MapBalloonView view = (MapBalloonView) parentView.findViewById(R.id.map_balloon);
        if (view != null) {
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mapListener != null && selectedAnnotation != null)
                        mapListener.onBalloonClicked(selectedAnnotation);
                }
            });
        }
        return view;
    }

    /**
     * Fragment must be attached to an activity that implements MapListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is only logged, and mapListener keeps its previous value. Every
            // listener call in this class checks for null.
            mapListener = (MapListener) activity;
        } catch (ClassCastException ex) {
            Logger.error(TAG, "Parent activity must implement MapListener interface");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mapListener = (MapListener) context;
        } catch (ClassCastException ex) {
            Logger.error(TAG, "Parent activity must implement MapListener interface");
        }
    }

    /**
     * Called when the fragment's view is destroyed
     */
    @Override
    public void onDestroyView() {
        // dismiss the balloon
        dismissBalloon();

        // remove all views from the root view
        rootView.removeAllViews();

        super.onDestroyView();
    }

    //==============================================================================================
    // Annotation support
    //==============================================================================================

    /**
     * Add a marker for a map item and expand the region bounds to include it.
     */
    public void addMarker(double latitude, double longitude, Object annotation,
                                            Drawable drawable, boolean displayAttributes) {
        // adjust the region bounds
        expandBounds(latitude, longitude);

        // subclass handles the view-specific work
        addMarkerView(latitude, longitude, annotation, drawable, displayAttributes);
    }

    /**
     * Create a state drawable to be used as a custom map marker and add the marker
     */
    public void addAnnotationMarker(double latitude, double longitude,
                                            Object annotation, String markerTitle,
                                            int circleRes, int textColor,
                                            boolean favorite, boolean isListing, boolean compactMarker, boolean pin11) {
        // cluster markers show the cluster size as their title
        boolean showAttributes = false;
        // The annotation must be a HomeAnnotation, or this cast throws. A positive cluster size
        // replaces the caller's title, e.g. 3 gives "3" and 12 gives "5+". Zero or a negative size
        // keeps markerTitle.
        int size = ((HomeAnnotation) annotation).getClusterSize();
        if (size > 0) {
            markerTitle = size > 5 ? "5+" : String.valueOf(size);
            showAttributes = true;
        }

        // we want to cache the bitmap and its state drawable in a single step
        String cacheKey = markerKey(circleRes, annotation, markerTitle, compactMarker, pin11);
        StateListDrawable drawable = (StateListDrawable) drawableCache.get(cacheKey);
        if (drawable == null) {
            // generate the bitmap and use to create state drawable
            BitmapDrawable normalDrawable = createMarkerDrawable(
                    (HomeAnnotation) annotation, markerTitle, circleRes, textColor, circleRes, favorite, false,
                    isListing, showAttributes, compactMarker, pin11);
            // The selected state passes a fixed value in the circle slot and always pins pin11 to
            // false. circleRes is still passed as the badge resource.
            BitmapDrawable selectedDrawable = createMarkerDrawable(
                    (HomeAnnotation) annotation, markerTitle, -263173, textColor, circleRes, favorite,
                    true, isListing, showAttributes, compactMarker, false);
            drawable = new StateListDrawable();
            // StateListDrawable uses the first state set that matches. The empty set matches every
            // state, so it must be added last. Otherwise selected, focused and pressed markers
            // would show the normal bitmap.
            drawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
            drawable.addState(new int[]{android.R.attr.state_focused}, selectedDrawable);
            drawable.addState(new int[]{android.R.attr.state_pressed}, selectedDrawable);
            drawable.addState(new int[]{}, normalDrawable);
            drawableCache.put(cacheKey, drawable);
        }

        addMarker(latitude, longitude, annotation, drawable, favorite);
    }

    /**
     * Expand the annotation bounding rectangle to encompass the additional point.
     * @param latitude            latitude of the point being added
     * @param longitude            longitude of the point being added
     */
    protected void expandBounds(double latitude, double longitude) {
        if (boundingRegion == null) {
            // The first point yields a zero-size region. A single annotation therefore has zero
            // latitude and longitude deltas, which fitToBounds replaces with the default spans.
            boundingRegion = new CoordinateRegionMinMax(latitude, longitude, latitude, longitude);
        } else {
            // see whether we need to grow the bounds to include this point
            if (latitude < boundingRegion.getMinLatitude())
                boundingRegion.setMinLatitude(latitude);
            if (latitude > boundingRegion.getMaxLatitude())
                boundingRegion.setMaxLatitude(latitude);
            if (longitude < boundingRegion.getMinLongitude())
                boundingRegion.setMinLongitude(longitude);
            if (longitude > boundingRegion.getMaxLongitude())
                boundingRegion.setMaxLongitude(longitude);
        }
    }

    /**
     * Create a bitmap to be used as a custom map marker
     * @param selected            <code>true</code> for the marker's selected state
     */
    protected BitmapDrawable createMarkerDrawable(HomeAnnotation annotation, String markerTitle,
                                                  int circleRes, int textColor, int badgeRes, boolean favorite,
              boolean selected, boolean useFill, boolean showAttributes, boolean compactMarker, boolean pin11) {

        BitmapDrawable ret;
        Resources res = getResources();

        // get or create the base marker
        Bitmap bitmap;
        // Base bitmaps are shared between drawables through this int key. The text for non-fill
        // markers is drawn before caching, so a cached entry already carries its label.
        int key = markerCacheKey(circleRes, markerTitle, useFill, compactMarker, pin11);
        if (markerBitmapCache.get(key) != null)
            bitmap = markerBitmapCache.get(key);
        else {
            // create marker from scratch
            bitmap = MapMarkerUtil.createMarkerBitmap(res, circleRes, compactMarker, pin11);
            if (!useFill) {
                // decorate the bitmap with a text label
                bitmap = MapMarkerUtil.drawTextOnBitmapSized(bitmap, markerTitle.toUpperCase(),
                        textColor, selected, customTypeface, false, res.getDisplayMetrics().density);
            }
            markerBitmapCache.put(key, bitmap);
        }

        // attach the desired decorations
        float density = res.getDisplayMetrics().density;
        // Count badges take precedence over everything else. Fill markers that are not compact
        // draw their title on each call, so it is not cached. Compact fill markers get the bare
        // cached bitmap.
        if (showAttributes)
            ret = new BitmapDrawable(res,
                    MapMarkerUtil.drawCountBadge(bitmap, markerTitle, customTypeface, compactMarker, density));
        else if (!compactMarker && useFill) {
            // put the title into the marker
            bitmap = MapMarkerUtil.drawTextOnBitmap(bitmap, markerTitle, textColor, selected, customTypeface, density);

            // place a badge into the marker (if active)
            if (favorite)
                bitmap = MapMarkerUtil.drawBadge(bitmap, MapMarkerUtil.Badge.Favorite, badgeRes, density);
            else if (annotation.isActiveStatus()) {
                // apply the badge by priority
                if (annotation.hasOpenHouse())
                    bitmap = MapMarkerUtil.drawBadge(bitmap, MapMarkerUtil.Badge.OpenHouse, badgeRes, density);
                else if (annotation.isNewListing())
                    bitmap = MapMarkerUtil.drawBadge(bitmap, MapMarkerUtil.Badge.New, badgeRes, density);
                else if (annotation.isPriceReduced())
                    bitmap = MapMarkerUtil.drawBadge(bitmap, MapMarkerUtil.Badge.PriceReduced, badgeRes, density);
            }
            ret = new BitmapDrawable(res, bitmap);
        } else
            ret = new BitmapDrawable(res, bitmap);

        return ret;
    }

    /**
     * Compute an int that can be used as the key to the cache of marker bitmaps
     */
    protected int markerCacheKey(int circleRes, String markerTitle, boolean forceMarker, boolean compactMarker, boolean pin11) {
        // Markers that carry a text label mix in the title's hash; forced markers ignore the
        // title. The flags then take the two lowest values: 1 for compact and 2 for pin11.
        // The arithmetic is plain int arithmetic and wraps on overflow.
        int ret = circleRes;
        if (!forceMarker)
            ret = 31 * ret + markerTitle.hashCode();
        ret = 4 * ret + (compactMarker ? 1 : 0) + (pin11 ? 2 : 0);
        return ret;
    }

    /**
     * Compute the string that will be used as the cache key for marker drawables
     */
    protected String markerKey(int circleRes, Object annotation, String markerTitle, boolean compactMarker, boolean pin11) {
        // Non-HomeAnnotation objects contribute an empty status. With circleRes 7, title "5+",
        // status S, not compact and pin11 set, the key is "7|5+|S|false|true".
        String status = annotation instanceof HomeAnnotation ? ((HomeAnnotation) annotation).getThemeStatusName() : "";
        return String.valueOf(circleRes) + "|" + markerTitle + "|" + status + "|" + compactMarker + "|" + pin11;
    }

    //==============================================================================================
    // Map manipulation methods that should be called by subclasses
    //==============================================================================================

    public void showRegion(double centerLatitude, double centerLongitude,
                                  double latitudeSpan, double longitudeSpan) {
        showRegionInternal(centerLatitude, centerLongitude, latitudeSpan, longitudeSpan, true);
    }

    /**
     * This method shows a single point without adjusting zoom level.
     */
    public void showLocation(double centerLatitude, double centerLongitude) {
        // Zero spans with zoom adjustment off only recentre the map.
        showRegionInternal(centerLatitude, centerLongitude, 0, 0, false);
    }

    /**
     * This method shows a region without adjusting zoom level.
     */
    public void showRegionWithoutZoom(double centerLatitude, double centerLongitude, double latitudeSpan, double longitudeSpan) {
        showRegionInternal(centerLatitude, centerLongitude, latitudeSpan, longitudeSpan, false);
    }

    /**
     * This is the base method that others will call. It recognizes whether to
     * adjust the zoom level.
     */
    public void showRegionInternal(double centerLatitude, double centerLongitude, double latitudeSpan, double longitudeSpan, boolean adjustZoomLevel) {
        // Cleared before the animation starts, so the move event this causes reaches onMapMoved
        // with userTriggered false, unless the map is touched again first.
        mapTouched = false;
        dismissBalloon();
        animateRegion(centerLatitude, centerLongitude, latitudeSpan, longitudeSpan, adjustZoomLevel);
    }

    /**
     * This method implements map scrolling.
     */
    public void scrollMapBy(int dx, int dy) {
        scrollTo(dx, dy, true);
    }

    /**
     * Sets checked state of the draw tool button
     */
    public void setDrawToolSelected(boolean isSelected) {
        if (getView() != null) {
            View draw = getView().findViewById(R.id.btn_map_draw_tool);
            setViewSelected(draw, isSelected);
        }
    }

    public void setViewSelected(View toggleView, boolean isSelected) {
        if (toggleView != null) {
            toggleView.setSelected(isSelected);
        }
    }

    /**
     * Is the draw tool button checked
     */
    public boolean isDrawToolSelected() {
        boolean result = false;
        if (getView() != null) {
            View draw = getView().findViewById(R.id.btn_map_draw_tool);
            result = draw != null && draw.isSelected();
        }
        return result;
    }

    /**
     * This method will use the polygon minimum-bounding-rectangle to set the
     * view region.
     */
    public void fitToPolygons() {
        CoordinateRegionMinMax bounds = null;
        for (CoordinateRegionPolygon polygon : drawnPolygons) {
            int len = polygon.size();
            for (int i=0; i<len; ++i) {
                Coordinate coord = polygon.getPoint(i);
                if (bounds == null)
                    bounds = new CoordinateRegionMinMax(coord.getLatitude(), coord.getLongitude(),
                            coord.getLatitude(), coord.getLongitude());
                else {
                    // see whether we need to grow the bounds to include this point
                    if (coord.getLatitude() < bounds.getMinLatitude())
                        bounds.setMinLatitude(coord.getLatitude());
                    if (coord.getLatitude() > bounds.getMaxLatitude())
                        bounds.setMaxLatitude(coord.getLatitude());
                    if (coord.getLongitude() < bounds.getMinLongitude())
                        bounds.setMinLongitude(coord.getLongitude());
                    if (coord.getLongitude() > bounds.getMaxLongitude())
                        bounds.setMaxLongitude(coord.getLongitude());
                }
            }
        }

        // did we find the bounds? If so, zoom to include them.
        if (bounds != null) {
            // An empty polygon list, or polygons with no points, leave bounds null and the map
            // does not move. Unlike fitToBounds, zero spans are passed through unchanged.
            showRegion(bounds.getCenterLatitude(), bounds.getCenterLongitude(),
                    bounds.getLatitudeDelta(), bounds.getLongitudeDelta());
        }
    }

    /**
     * Set the map viewport to the bounding rectangle that encompasses all annotations
     */
    public void fitToBounds() {
        // if the bounds haven't been set, we can't compute the region
        if (boundingRegion != null) {
            double centerLatitude = boundingRegion.getCenterLatitude();
            double centerLongitude = boundingRegion.getCenterLongitude();
            double latitudeSpan = boundingRegion.getLatitudeDelta();
            double longitudeSpan = boundingRegion.getLongitudeDelta();
            // A span of exactly zero, from one point or from points sharing a latitude or
            // longitude, falls back to the configured default (0.03 when the setting is absent).
            if (latitudeSpan == 0.0)
                latitudeSpan = defaultLatitudeSpan;
            if (longitudeSpan == 0.0)
                longitudeSpan = defaultLongitudeSpan;
            showRegion(centerLatitude, centerLongitude, latitudeSpan, longitudeSpan);
        }
    }

    public void resetMarkers() {
        // clear cached overlays so we can create them again
        drawableCache.clear();

        // clear our list of valid annotations
        boundingRegion = null;

        // subclasses do the view-specific work
        clearMarkerViews();
    }

    /**
     * Add or replace annotations.
     */
    public void setAnnotations(List<HomeAnnotation> annotations) {
        // clear our list of valid annotations
        boundingRegion = null;
        // Only the bounds are reset here. Existing marker views are not cleared by this class.
        addAnnotationMarkers(annotations);
    }

    /**
     * This method removes a marker's drawable from the cache and adds the
     * annotation again.
     */
    public void refreshMarker(HomeAnnotation annotation, String title, int circleRes, boolean compactMarker, boolean pin11) {

        // remove the marker drawable from the cache
        String cacheKey = markerKey(circleRes, annotation, title, compactMarker, pin11);
        // The key must be rebuilt from the same inputs used when the marker was added. For a
        // cluster, that means the "5+"-style title, not the caller's original one, or nothing is
        // removed.
        drawableCache.remove(cacheKey);

        // add the invalidated marker again
        List<HomeAnnotation> annotations = new ArrayList<HomeAnnotation>();
        annotations.add(annotation);
        // setAnnotations resets the bounding region, so afterwards it is rebuilt only from what
        // addAnnotationMarkers adds for this one annotation.
        setAnnotations(annotations);
    }

    public void clearPolygons() {
        // make sure the list is empty
        drawnPolygons.clear();

        // subclasses do the view-specific work
        clearPolygonOverlays();
    }

    public void refreshPolygons() {
        // subclasses do the view-specific work
        updatePolygonOverlays();
    }

    public final void setSatelliteMode(View satelliteButton, boolean satelliteMode) {
        satelliteSelected = satelliteMode;
        if (satelliteButton != null)
            satelliteButton.setSelected(satelliteMode);
        // subclasses do the view-specific work
        onSatelliteChanged(satelliteMode);
    }

    public void setCommuteTimeSelected(boolean isSelected) {
        if (getView() != null) {
            View view = getView().findViewById(R.id.btn_map_commute_time);
            if (view != null)
                view.setSelected(isSelected);
        }
    }

    //==============================================================================================
    // Map annotation balloon methods
    //==============================================================================================

    /**
     * This typically means we clicked an annotation
     */
    public void showBalloon(MapItem annotation, View balloonContentView) {
        // if we don't have the balloon view, the annotation or the content view, bail
        if (balloonView == null || annotation == null || balloonContentView == null || getActivity()==null || !isAdded())
            return;

        // sometimes we're forced to re-display the balloon with new view content
        boolean newAnnotation = selectedAnnotation != annotation ||
                balloonView.getVisibility() != View.VISIBLE ||
                balloonView.getContentView() != balloonContentView;
        if (newAnnotation) {
            balloonView.setContentView(balloonContentView);

            // constrain the balloon to the map bounds to avoid messy drawing errors
            View mapView = getMapView();
            int mapWidth = mapView.getWidth();
            int mapHeight = mapView.getHeight();

            // see how far the balloon extends outside the map
            Rect markerRect = getBalloonBounds(annotation);
            int deltaX, deltaY;
            // A negative delta means the balloon crosses the left or top edge, and a positive one
            // means it crosses the right or bottom. E.g. map width 1080 and right 1200 give deltaX
            // 120. Only one side per axis is corrected, and left and top are checked first.
            if (markerRect.left < 0)
                deltaX = markerRect.left;
            else if (markerRect.right >= mapWidth)
                deltaX = markerRect.right - mapWidth;
            else
                deltaX = 0;
            if (markerRect.top < 0)
                deltaY = markerRect.top;
            else if (markerRect.bottom >= mapHeight)
                deltaY = markerRect.bottom - mapHeight;
            else
                deltaY = 0;

            // if the annotation extends outside the viewport, move the viewport
            if (deltaX != 0 || deltaY != 0) {
                scrollMapBy(deltaX, deltaY);
                // Shift the rectangle by the amount scrolled so it matches where the marker will
                // be after the scroll.
                markerRect.offset(-deltaX, -deltaY);
                // The scroll will raise a map move event, and this flag makes notifyMapMoved drop
                // it.
                mapOffsetApplied = true;
            }

            // compute the balloon width and height
            Rect r = computeBalloonRect(balloonView, mapWidth, mapHeight, markerRect);
            int balloonArrowSize = (int) getResources().getDimension(R.dimen.balloon_side_margin);
            int appBarHeight = (int) getResources().getDimension(R.dimen.map_status_bar_height);
            // Flip the balloon below the marker when its top would fall under the app bar and the
            // measured balloon still fits above the map's bottom edge.
            if (r.top < appBarHeight && markerRect.bottom + balloonView.getMeasuredHeight() < mapHeight) {
                // position the balloon view below the anchor
                r.offsetTo(r.left, markerRect.bottom);
                balloonView.showPointer(MapBalloonView.PointerPosition.TOP,
                        markerRect.centerX() - balloonArrowSize - r.left);
            } else {
                // position the balloon view above the anchor
                balloonView.showPointer(MapBalloonView.PointerPosition.BOTTOM,
                        markerRect.centerX() - balloonArrowSize - r.left);

                // now we've positioned the balloon, see if we need to scroll a second time
                if (r.top < 0) {
                    // Even after flipping is ruled out the balloon may start above the map, so
                    // scroll down by the overflow and pin it to the top.
                    scrollMapBy(0, r.top);
                    r.offsetTo(r.left, 0);
                    mapOffsetApplied = true;
                }
            }

            // set the balloon's visible position
            ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) balloonView.getLayoutParams();
            // Layout params are reapplied only when the position changed, which avoids an extra
            // layout pass for an unchanged balloon.
            if (layoutParams.leftMargin != r.left || layoutParams.topMargin != r.top) {
                layoutParams.setMargins(r.left, r.top, 0, 0);
                balloonView.setLayoutParams(layoutParams);
            }
            balloonView.setVisibility(View.VISIBLE);

            // store the clicked annotation
            selectedAnnotation = annotation;

        }
    }

    /**
     * bitmapWidth and bitmapHeight receive the map view's width and height from showBalloon.
     */
    protected Rect computeBalloonRect(MapBalloonView balloonView, int bitmapWidth, int bitmapHeight, Rect markerRect) {
        Rect r;

        // start with a rectangle from the upper left corner of the bitmap
        r = new Rect();

        // measure the balloon view
        balloonView.measure(
                View.MeasureSpec.makeMeasureSpec(bitmapWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(bitmapHeight, View.MeasureSpec.AT_MOST));
        int balloonWidth = balloonView.getMeasuredWidth();
        int balloonHeight = balloonView.getMeasuredHeight();

        // center the balloon on the marker X center, keeping it inside the map,
        // and place it above the marker
        r.left = Math.max(markerRect.centerX() - balloonWidth / 2, 0);
        r.left = Math.min(r.left, (bitmapWidth - balloonWidth));
        r.right = r.left + balloonWidth;
        // This equals markerRect.top minus the balloon height. E.g. marker top 400 and balloon
        // height 250 put the balloon top at 150.
        r.top = markerRect.bottom - markerRect.height() - balloonHeight;
        r.bottom = r.top + balloonHeight;

        return r;
    }

    public void dismissBalloon() {
        hideBalloon(true);
    }

    /**
     * Hide the balloon and clear the selected annotation.
     * @param propagate            <code>true</code> to notify the map listener
     */
    public void hideBalloon(boolean propagate) {
        if (balloonView != null)
            balloonView.setVisibility(View.INVISIBLE);
        selectedAnnotation = null;
        // The subclass is told of the cleared selection as well as the field.
        setSelectedAnnotation(null);

        // dismissBalloon propagates. A touch-down therefore reaches onMapTouched both here and
        // from the touch layout, and every programmatic region change also triggers it.
        if (mapListener != null && propagate)
            mapListener.onMapTouched();
    }

    /**
     * Has an annotation been clicked by the user?
     */
    public boolean hasSelectedAnnotation() {
        return selectedAnnotation != null;
    }

    public MapItem getSelectedAnnotation() {
        return selectedAnnotation;
    }

    //==============================================================================================
    // Map annotation polygon search methods
    //==============================================================================================

    public void enablePolygonDrawing() {
        int drawPolygonColor = getPolygonDrawColor();
        int polygonStrokeColor = getPolygonStrokeColor();
        int polygonFillColor = getPolygonFillColor();
        configurePolygonDrawing(true, drawPolygonColor, polygonStrokeColor, polygonFillColor);
    }

    private int getPolygonDrawColor() {
        int polygonColor = ContextCompat.getColor(getActivity(), R.color.map_polygon_draw_color);
        // The colour resource's own alpha is replaced. Draw and stroke colours use 200 of 255, and
        // the fill in getPolygonFillColor uses 50.
        return Color.argb(200, Color.red(polygonColor), Color.green(polygonColor), Color.blue(polygonColor));
    }

    private int getPolygonStrokeColor() {
        int polygonColor = ContextCompat.getColor(getActivity(), R.color.map_polygon_stroke_color);
        return Color.argb(200, Color.red(polygonColor), Color.green(polygonColor), Color.blue(polygonColor));
    }

    private int getPolygonFillColor() {
        int polygonColor = ContextCompat.getColor(getActivity(), R.color.map_polygon_fill_color);
        return Color.argb(50, Color.red(polygonColor), Color.green(polygonColor), Color.blue(polygonColor));
    }

    /**
     * Initialize
     */
    public void configurePolygonDrawing(boolean allowMultiplePolygons, int drawStrokeColor,
                                        int polygonStrokeColor, int polygonFillColor) {
        if (polygonDrawView != null) {
            polygonDrawView.setVisibility(View.VISIBLE);
            polygonDrawView.setAllowMultiplePolygons(allowMultiplePolygons);
            polygonDrawView.setDrawStrokeColor(drawStrokeColor);
            polygonDrawView.setPolygonStrokeColor(polygonStrokeColor);
            polygonDrawView.setPolygonFillColor(polygonFillColor);
        }
    }

    /**
     * Disable
     */
    public void disablePolygonDrawing() {
        if (polygonDrawView != null) {
            polygonDrawView.clearPolygons();
            polygonDrawView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPolygonDrawn(List<Point> polygonPoints) {
        // Points that toCoordinate cannot convert are dropped. The stored polygon may have fewer
        // points than were drawn, even none, and is still added and reported.
        CoordinateRegionPolygon region = new CoordinateRegionPolygon(polygonPoints.size());
        for (Point point : polygonPoints) {
            Coordinate coordinate = toCoordinate(point);
            if (coordinate != null)
                region.addPoint(coordinate);
        }
        drawnPolygons.add(region);

        // notify the map listener
        if (mapListener != null)
            mapListener.onPolygonDrawn(region);
    }

    /**
     * Draw the polygons using the polygon stroke width and colors.
     */
    public void drawPolygons() {
        Resources res = getResources();
        float strokeWidth = res.getDimension(R.dimen.map_polygon_stroke_width);
        int strokeColor = getPolygonStrokeColor();
        int fillColor = getPolygonFillColor();
        for (CoordinateRegionPolygon polygon : drawnPolygons)
            drawPolygon(polygon, strokeWidth, strokeColor, fillColor);
    }

    /**
     * Replace the current polygons.
     */
    public void setPolygons(List<CoordinateRegionPolygon> polygons) {
        // clearPolygons also clears the overlays. The new polygons are not shown until
        // drawPolygons or refreshPolygons runs.
        clearPolygons();
        drawnPolygons.addAll(polygons);
    }

    /**
     * This returns the live list, so changes made by callers alter this fragment's polygons.
     */
    public List<CoordinateRegionPolygon> getPolygons() { return drawnPolygons; }

    //----------------------------------------------------------------------------------------------
    // Simple wrappers for (possible) listeners
    //----------------------------------------------------------------------------------------------

    protected void notifyLocationSelected(double latitude, double longitude) {
        if (mapListener != null)
            mapListener.onLocationSelected(latitude, longitude);
    }

    protected void notifyAnnotationSelected(MapItem annotation) {
        if (mapListener != null)
            mapListener.onAnnotationSelected(annotation);
    }

    /**
     * Forwards map moves with whether the map was touched since the last programmatic region
     * change.
     */
    protected void notifyMapMoved(MarketRegion region, float zoomLevel) {
        // forward the event if the balloon isn't being used to trigger a move
        if (!mapOffsetApplied && mapListener != null)
            mapListener.onMapMoved(region, zoomLevel, mapTouched);
        // This is cleared after every move event. Only the first move after a balloon-driven
        // scroll is swallowed, and later moves are forwarded again.
        mapOffsetApplied = false;
    }

    public boolean isSatelliteSelected() {
        return satelliteSelected;
    }

    public boolean isMyLocationSelected() {
        boolean result;
        // This needs rootView, so it may only be called after onCreateView. isDrawToolSelected
        // instead guards on getView().
        View view = rootView.findViewById(R.id.btn_my_location_tool);
        result = view != null && view.isSelected();
        return result;
    }

    public void setMyLocationSelected(boolean isSelected) {
        // we need the tool pressed (highlighted or lit) if the button is selected
        View view = rootView.findViewById(R.id.btn_my_location_tool);
        if (view != null)
            setToolSelected(view, isSelected);
    }

    public void setToolSelected(View toolView, boolean isSelected) {
        if (toolView != null) {
            toolView.setSelected(isSelected);
            // Pressed is set together with selected so the tool stays highlighted while active.
            toolView.setPressed(isSelected);
        }
    }

    public boolean isPolygonSearchEnabled() {
        return polygonSearchEnabled;
    }

    //----------------------------------------------------------------------------------------------
    // Abstract methods to be implemented by subclasses
    //----------------------------------------------------------------------------------------------

    protected abstract View createOverlayView();
    protected abstract View getMapView();
    protected abstract Rect getBalloonBounds(MapItem annotation);
    public abstract void setLocationTracking(boolean enabled);
    public abstract void scrollTo(int deltaX, int deltaY, boolean smooth);
    protected abstract void animateRegion(double centerLatitude, double centerLongitude, double latitudeSpan, double longitudeSpan, boolean adjustZoomLevel);
    protected abstract void addMarkerView(double latitude, double longitude, Object annotation, Drawable drawable, boolean hasAttributes);
    protected abstract void addAnnotationMarkers(List<HomeAnnotation> annotations);
    protected abstract void clearMarkerViews();
    protected abstract void onSatelliteChanged(boolean satelliteMode);
    public abstract void setCommuteTimeEnabled(boolean enabled);
    public abstract void drawPolygon(CoordinateRegionPolygon polygon, float strokeWidth, int strokeColor, int fillColor);
    protected abstract void clearPolygonOverlays();
    protected abstract void updatePolygonOverlays();
    protected abstract Coordinate toCoordinate(Point point);
    public abstract void setSelectedAnnotation(MapItem annotation);

    public abstract MapItem createAnnotationView(Object object);
    public abstract void refreshMap();
    public abstract MarketRegion getVisibleRegion();
    public abstract int getVisibleMarkerCount();
    public abstract void removePolygonGroup(String groupId);

    /**
     * A LinkedHashMap capped at maxSize entries, evicting in insertion order.
     */
    class MaxSizeHashMap<K, V> extends LinkedHashMap<K, V> {
        private final int maxSize;

        public MaxSizeHashMap(int maxSize) {
            this.maxSize = maxSize;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            // The map keeps insertion order, so once a put pushes the size past maxSize the oldest
            // inserted entry is evicted. With the limit of 100, the 101st distinct key drops the
            // first. A get does not refresh an entry's position.
            return size() > maxSize;
        }
    }
    public abstract void drawPolygonGroup(List<CoordinateRegionPolygon> currentPolygons, float polygonStrokeWidth, int polygonStrokeColor, int polygonFillColor, String idPrefix);
}
