/*
 * Shows a small map centered on the listing, with optional property boundaries, plus buttons for
 * directions, street view and nearby places. createView starts the embedded MapView, centers it
 * once the map is ready, fetches boundary polygons in the background, draws them and keeps them in
 * the boundaries field. A tap on the map and the street-view and nearby buttons all go through
 * launchMap, which passes the annotation, the amenities URL and the stored boundaries to
 * ListingDetailsMapActivity. The directions button opens an external maps intent instead.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonObject;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.activities.ListingDetailsMapActivity;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.tasks.BoundariesFetchTask;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.ShareUtils;

import java.util.ArrayList;

public class MapDirectionsWidget extends ListingDetailsWidget {

    String amenitiesUrl;
    String boundariesUrl;
    HomeAnnotation annotation;
    /**
     * Polygons from the last completed boundary fetch; the list is empty until then and is sent
     * with every launchMap call.
     */
    ArrayList<CoordinateRegionPolygon> boundaries;

    public MapDirectionsWidget(JsonObject widgetJson, HomeAnnotation annotation) {

        super(widgetJson, annotation);

        // Set again after super because the base constructor skips loadFromJson when the JSON is
        // null.
        this.annotation = annotation;
        boundaries = new ArrayList<>();
    }

    @Override
    public void loadFromJson(JsonObject widgetJson, HomeAnnotation annotation) {

        amenitiesUrl = getJsonString(widgetJson, "amenities_url");
        boundariesUrl = getJsonString(widgetJson, "boundaries_url");

        // Kept because createView needs its coordinate and address, and launchMap forwards it.
        this.annotation = annotation;
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.MapDirections;
    }

    @Override
    public boolean hasContent() {
        return true;
    }

    @Override
    public View createView(LayoutInflater inflater) {

        View v = inflater.inflate(R.layout.view_detail_widget_map_directions, null, false);
        styleTitle((TextView) v.findViewById(R.id.widget_title));

        final MapView mapView = (MapView) v.findViewById(R.id.map_view);
        // A MapView draws only when its lifecycle calls are forwarded; here onCreate and onResume
        // are called once, with no saved state.
        mapView.onCreate((Bundle) null);
        mapView.onResume();
        mapView.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(final GoogleMap googleMap) {

                LatLng latLng = new LatLng(
                        annotation.getCoordinate().getLatitude(),
                        annotation.getCoordinate().getLongitude()
                );

                MapsInitializer.initialize(mapView.getContext());
                // The camera moves to the listing's coordinate at zoom 19 without animation.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 19.0F));

                googleMap.getUiSettings().setMapToolbarEnabled(false);

                // open Maps if the user clicks on the map
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                    @Override
                    public void onMapClick(LatLng latLng) {
                        launchMap(mapView.getContext(), 4, false, false);
                    }
                });

                // Boundaries are fetched only after the map is ready and only when a URL was
                // given; with no URL the boundaries list stays empty.
                if (!TextUtils.isEmpty(boundariesUrl)) {

                    final BoundariesFetchTask boundariesTask = new BoundariesFetchTask(new BoundariesFetchTask.Callback() {

                        @Override
                        public void onBoundariesLoaded(ArrayList<CoordinateRegionPolygon> boundaryPolygons) {

                            // Each non-null polygon becomes a white polyline of the configured
                            // width; null entries are skipped for drawing but are still copied
                            // into boundaries below.
                            if (googleMap != null) {

                                int strokeColor = ContextCompat.getColor(mapView.getContext(), android.R.color.white);
                                int width = BaseApplication.getAppResources().getDimensionPixelSize(R.dimen.details_map_boundary_width);

                                for (CoordinateRegionPolygon polygon : boundaryPolygons) {

                                    if (polygon != null) {

                                        PolylineOptions polylineOptions = new PolylineOptions();
                                        polylineOptions.addAll(polygon.getLatLngList());
                                        polylineOptions.color(strokeColor);
                                        polylineOptions.width((float) width);
                                        googleMap.addPolyline(polylineOptions);
                                    }
                                }
                            }

                            // Stored so that later map launches forward the polygons; a launch
                            // before the fetch finishes sends the list as it was then.
                            boundaries = new ArrayList<>(boundaryPolygons);
                        }
                    });

                    boundariesTask.execute(boundariesUrl);

                    // When the map view leaves the window, the pending fetch is cancelled through
                    // TaskUtils.
                    mapView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

                        @Override
                        public void onViewAttachedToWindow(View v) { }

                        @Override
                        public void onViewDetachedFromWindow(View v) {

                            TaskUtils.cancelTask(boundariesTask, true);
                        }
                    });
                }
            }
        });

        View directionsButton = v.findViewById(R.id.btn_directions);
        // With an address, the button opens the intent built by ShareUtils and logs an analytics
        // event; without one, the button and its separator are hidden.
        if (annotation.hasAddress()) {
            directionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent mapsIntent = ShareUtils.mapsIntent(annotation);
                    view.getContext().startActivity(mapsIntent);
                    HsAnalytics.logEvent("ldp", "open directions", "from ldp", null, null, annotation);
                }
            });

        } else {
            v.findViewById(R.id.directions_separator).setVisibility(View.GONE);
            directionsButton.setVisibility(View.GONE);
        }

        v.findViewById(R.id.btn_street_view).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Street view launch: map type 1 with showStreetView set.
                launchMap(v.getContext(), 1, false, true);
            }
        });

        v.findViewById(R.id.btn_nearby).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Nearby launch: map type 4 with default amenities on; it differs from the map-tap
                // launch only in that flag.
                launchMap(v.getContext(), 4, true, false);
            }
        });

        return v;
    }

    /**
     * Passes everything the map activity receives as intent extras, starts the activity, then logs
     * the launch. The category is "street view" only for map type 1, so the tap and nearby
     * launches, both type 4, log as "map view".
     */
    void launchMap(Context ctx, int mapType, boolean shouldDefaultAmenities, boolean shouldLaunchStreetView) {

        Intent it = new Intent(ctx, ListingDetailsMapActivity.class);
        it.putExtra("com.aldevex.ANNOTATION", annotation);
        it.putExtra("amenitiesUrl", amenitiesUrl);
        it.putExtra("mapType", mapType);
        it.putExtra("showStreetView", shouldLaunchStreetView);
        it.putExtra("showDefaultAmenities", shouldDefaultAmenities);
        it.putParcelableArrayListExtra("propertyBoundaries", boundaries);
        ctx.startActivity(it);

        String category = mapType == 1 ? "street view" : "map view";
        HsAnalytics.logEvent("ldp", category, null, null, null, annotation);
    }


    // region Parcelable implementation


    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Reads in writeToParcel's order: both URLs, the annotation with its own class loader, then
     * the typed boundary list.
     */
    protected MapDirectionsWidget(Parcel in) {
        super(in);

        amenitiesUrl = in.readString();
        boundariesUrl = in.readString();
        annotation = in.readParcelable(HomeAnnotation.class.getClassLoader());
        boundaries = new ArrayList<>();
        in.readTypedList(boundaries, CoordinateRegionPolygon.CREATOR);
    }

    public static final Creator CREATOR = new Creator() {

        @Override
        public MapDirectionsWidget createFromParcel(Parcel in) {
            return new MapDirectionsWidget(in);
        }

        @Override
        public MapDirectionsWidget[] newArray(int size) {
            return new MapDirectionsWidget[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(amenitiesUrl);
        dest.writeString(boundariesUrl);
        dest.writeParcelable(annotation, flags);
        dest.writeTypedList(boundaries);
    }

    // endregion
}
