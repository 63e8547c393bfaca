package com.aldevex.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.listingdetails.models.AmenityData;
import com.aldevex.maps.MapMarkerUtil;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

/**
 * Map fragment for one listing: shows the home marker, the property boundary lines and optional
 * amenity markers, and can zoom to fit them.
 */
public class ListingMapFragment extends com.google.android.gms.maps.MapFragment implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMapLoadedCallback, OnMapReadyCallback {

    public static final String TAG = ListingMapFragment.class.getSimpleName();

    GoogleMap map;
    HomeAnnotation annotation;
    List<AmenityData> amenities;

    List<CoordinateRegionPolygon> boundaries;
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;

    Typeface font;
    Marker selectedMarker;
    Marker homeMarker;
    List<Marker> amenityMarkers;
    SparseArray<BitmapDescriptor> iconCache;

    /**
     * Retained across configuration changes, so the amenity list, the icon cache and the selection
     * survive rotation without being rebuilt.
     */
    public static ListingMapFragment newInstance(HomeAnnotation annotation) {

        Bundle args = new Bundle();
        args.putParcelable("com.aldevex.ANNOTATION", annotation);

        ListingMapFragment fragment = new ListingMapFragment();
        fragment.setArguments(args);
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every method that places the home marker reads this annotation, so the argument must be
        // present.
        annotation = getArguments().getParcelable("com.aldevex.ANNOTATION");

        amenityMarkers = new ArrayList<>();
        iconCache = new SparseArray<>();

        // Load the custom font from assets folder
        String customFont = AppConfig.getInstance().getString("mraCustomFont");
        // Default to Avenir Roman if no custom font in config file
        String customFontFileName = !TextUtils.isEmpty(customFont) ? customFont : "Avenir-Roman.otf";
        // Loaded once here because addHomeMarker draws the price label with it each time the
        // markers are rebuilt.
        font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/" + customFontFileName);

        getMapAsync(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the map makes setMapType and updateAmenityMarkers no-ops from here on.
        map = null;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Applies a type chosen through setMapType before the map was ready.
        map.setMapType(mapType);

        map.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener) this);
        map.setOnMapLoadedCallback((GoogleMap.OnMapLoadedCallback) this);

        // The home marker and boundaries are placed before the camera moves, at zoom 19 centred on
        // the listing.
        addHomeMarker();
        drawBoundaries();

        Coordinate coord = annotation.getCoordinate();
        LatLng loc = new LatLng(coord.getLatitude(), coord.getLongitude());
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 19));
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (selectedMarker != null) {
            // Deselect the currently selected marker
            selectedMarker.hideInfoWindow();

            // If tapped marker was the selected marker, consume the event and clear the selection.
            if (selectedMarker.equals(marker)) {
                selectedMarker = null;
                return true;
            }
        }

        // Select the tapped marker
        marker.showInfoWindow();
        selectedMarker = marker;
        return true;
    }

    @Override
    public void onMapLoaded() {
        if (amenities != null && amenities.size() > 0) {
            updateAmenityMarkers(amenities, true);
        }
    }

    /**
     * Set the boundaries of the property to draw on the map.
     */
    public void setBoundaries(List<CoordinateRegionPolygon> polys) {
        this.boundaries = polys;
    }

    public int getMapType() {
        return mapType;
    }

    /**
     * Change the type of map displayed
     */
    public void setMapType(int type) {
        this.mapType = type;
        if (map != null) {
            map.setMapType(type);
        }
    }

    /**
     * LatLngBounds.Builder.build() needs at least one point. The only caller ensures more than one
     * marker. Padding of one marker width keeps the edge icons inside the view.
     */
    void zoomToMarkers() {
        if (map != null) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker marker : amenityMarkers) {
                builder.include(marker.getPosition());
            }
            LatLngBounds bounds = builder.build();
            int padding = getResources().getDimensionPixelSize(R.dimen.details_map_marker_width);
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
        }
    }

    void drawBoundaries() {
        if (boundaries != null && boundaries.size() > 0) {
            int colorRes;
            // Primary colour on the normal map, white on any other type. Null polygons are
            // skipped.
            if (mapType == GoogleMap.MAP_TYPE_NORMAL) {
                colorRes = R.color.primary_color;
            } else {
                colorRes = android.R.color.white;
            }
            int color = ContextCompat.getColor(BaseApplication.getInstance(), colorRes);
            int width = BaseApplication.getAppResources().getDimensionPixelSize(R.dimen.details_map_boundary_width);
            for (CoordinateRegionPolygon polygon : boundaries) {
                if (polygon != null) {
                    PolylineOptions options = new PolylineOptions();
                    options.addAll(polygon.getLatLngList());
                    options.color(color);
                    options.width((float) width);
                    map.addPolyline(options);
                }
            }
        }
    }

    /**
     * Update the Amenity markers shown on the map
     */
    public void updateAmenityMarkers(List<AmenityData> amenities, boolean zoom) {
        this.amenities = amenities;
        if (map != null) {
            map.clear();
            amenityMarkers.clear();

            addHomeMarker();
            drawBoundaries();

            for (AmenityData data : amenities) {
                int category = data.getCategory();
                // The icon depends only on the category, so one descriptor per category is built
                // and then reused for every amenity of that kind.
                BitmapDescriptor icon = iconCache.get(category);
                if (icon == null) {
                    Bitmap result = createAmenityIcon(getActivity(), data);
                    icon = BitmapDescriptorFactory.fromBitmap(result);
                    iconCache.put(category, icon);
                }

                MarkerOptions options = new MarkerOptions();
                options.position(new LatLng(data.getLat(), data.getLon()));
                options.icon(icon);
                options.title(data.getName());
                Marker marker = map.addMarker(options);

                amenityMarkers.add(marker);
            }

            // Add annotation to the list of markers so the map zooms in correctly.
            if (homeMarker != null) {
                amenityMarkers.add(homeMarker);
            }

            // Needs more than one marker so the bounds cover more than a single point, for example
            // one amenity plus the home.
            if (zoom && amenityMarkers.size() > 1) {
                zoomToMarkers();
            }
        }
    }

    void addHomeMarker() {
        Coordinate coordinate = annotation.getCoordinate();
        LatLng location = new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
        Bitmap result = MapMarkerUtil.createAnnotationMarker(annotation, font, getResources());
        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(result);
        MarkerOptions options = new MarkerOptions();
        options.position(location);
        options.icon(icon);
        homeMarker = map.addMarker(options);
    }

    /**
     * Create an icon for the Amenity marker.
     *
     * @param context The context to use.
     * @param data    The Amenity data to create icon for.
     * @return A new icon.
     */
    Bitmap createAmenityIcon(Context context, AmenityData data) {
        int icon = 0;
        switch (data.getCategory()) {
            case 0:
                icon = R.drawable.icv_details_map_coffee;
                break;

            case 1:
                icon = R.drawable.icv_details_map_food;
                break;

            case 2:
                icon = R.drawable.icv_details_map_fun;
                break;

            case 3:
                icon = R.drawable.icv_details_map_schools;
                break;

            case 4:
                icon = R.drawable.icv_details_map_shopping;
                break;
        }

        int shadowRadius = getResources().getDimensionPixelSize(R.dimen.details_map_marker_shadow_radius);
        int width = getResources().getDimensionPixelSize(R.dimen.details_map_marker_width);
        int height = getResources().getDimensionPixelSize(R.dimen.details_map_marker_height);

        // Create a bitmap to hold the shadow and icon images
        Bitmap result = Bitmap.createBitmap(width + shadowRadius, height + shadowRadius, Bitmap.Config.ARGB_8888);

        // Load the icon and set the bounds
        Drawable drawable = AppCompatResources.getDrawable(context, icon);
        if (drawable == null) {
            // A null drawable yields the blank, fully transparent bitmap.
            return result;
        }
        drawable.setBounds(0, 0, width, height);

        // Below API 21 the icon is tinted with the primary colour. On newer versions it is drawn
        // with its own colours.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            int primaryColor = ContextCompat.getColor(context, R.color.primary_color);
            // Set a filter to tint the icon when set on the map
            drawable.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Draw a shadow around a white circle. Icon is drawn inside the circle

        // Set up the paint with a white color and shadow under it
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setShadowLayer(shadowRadius, 0.0f, 1.0f, 0xaa000000);

        // Create the canvas to draw the white circle and shadow
        Canvas canvas = new Canvas(result);

        // Circle diameter leaves room for the shadow
        int circleWidth = Math.max(width, height) - shadowRadius;

        // Draw a white circle with a shadow onto the canvas
        canvas.drawCircle(width / 2, height / 2, circleWidth / 2, paint);

        // Draw the marker icon onto the canvas to the middle of the white circle
        drawable.draw(canvas);

        return result;
    }
}
