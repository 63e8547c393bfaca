/*
 * Shows a Street View panorama near a listing and turns the camera to face it. onCreate reads the
 * annotation and requests the panorama asynchronously. On a fresh start, once the panorama is
 * ready, the fragment registers itself as change listener and asks for a panorama within 2000
 * meters of the listing. The first change with imagery computes the bearing from the panorama to
 * the listing, reports when they are more than 150 meters apart, animates the camera and
 * unregisters the listener. A change with no imagery reports that instead. The host activity must
 * implement StreetViewListener or onAttach throws.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.aldevex.search.Coordinate;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.Logger;

public class StreetViewFragment extends com.google.android.gms.maps.StreetViewPanoramaFragment implements StreetViewPanorama.OnStreetViewPanoramaChangeListener {

    public static final String TAG = StreetViewFragment.class.getSimpleName();

    /**
     * Callbacks the host activity must implement; onAttach enforces this.
     */
    public interface StreetViewListener {
        /**
         * Called when the Listing being shown in the street view is too far away from the Street View marker.
         */
        void onFarFromListing();

        /**
         * Called when no Street View imagery is found
         */
        void onNoStreetView();
    }

    /**
     * Cleared in onDetach, and every callback site checks it, so nothing is reported after
     * detaching.
     */
    StreetViewListener listener;
    HomeAnnotation annotation;
    /**
     * Null until the asynchronous ready callback fires; onStreetViewPanoramaChange checks it
     * before use.
     */
    StreetViewPanorama panorama;

    public static StreetViewFragment newInstance(HomeAnnotation annotation) {

        Bundle args = new Bundle();
        args.putParcelable("com.aldevex.ANNOTATION", annotation);

        StreetViewFragment fragment = new StreetViewFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof StreetViewListener) {
            listener = (StreetViewListener) getActivity();
        } else {
            // Fails at attach time instead of at the first Street View callback.
            throw new ClassCastException("Activity must implement " + StreetViewListener.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        annotation = getArguments().getParcelable("com.aldevex.ANNOTATION");

        OnStreetViewPanoramaReadyCallback panoramaCallback = new OnStreetViewPanoramaReadyCallback() {
            @Override
            public void onStreetViewPanoramaReady(StreetViewPanorama panoramaView) {
                panorama = panoramaView;
                panorama.setUserNavigationEnabled(true);
                panorama.setStreetNamesEnabled(false);
                panorama.setZoomGesturesEnabled(true);

                // After recreation no position is requested and no change listener is registered,
                // so neither the aiming nor the listener callbacks run.
                if (savedInstanceState == null) {
                    Coordinate coord = annotation.getCoordinate();
                    LatLng loc = new LatLng(coord.getLatitude(), coord.getLongitude());

                    // Registered before setPosition so that the change caused by the position
                    // request is delivered here.
                    panorama.setOnStreetViewPanoramaChangeListener(StreetViewFragment.this);
                    // 2000 is the search radius in meters, so the nearest panorama within 2 km is
                    // used; that can be far from the house, which the 150 m check reports.
                    panorama.setPosition(loc, 2000);
                }
            }
        };

        getStreetViewPanoramaAsync(panoramaCallback);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStreetViewPanoramaChange(StreetViewPanoramaLocation location) {
        // Ignores changes that arrive after the view is gone or before the panorama is stored.
        if (getView() != null && panorama != null) {
            // A null location means no panorama was found within the search radius.
            if (location == null) {
                if (listener != null) {
                    listener.onNoStreetView();
                }

            } else {

                // These Location objects serve only for distanceTo and bearingTo; the provider
                // strings are just labels.
                Location streetViewLoc = new Location("startlocation");
                streetViewLoc.setLatitude(location.position.latitude);
                streetViewLoc.setLongitude(location.position.longitude);

                Location listingLoc = new Location("endlocation");
                listingLoc.setLatitude(annotation.getCoordinate().getLatitude());
                listingLoc.setLongitude(annotation.getCoordinate().getLongitude());

                float distance = streetViewLoc.distanceTo(listingLoc);
                // A panorama found 300 m away triggers onFarFromListing, but the camera is still
                // turned toward the listing.
                if (distance > 150.0f && listener != null) {
                    listener.onFarFromListing();
                }

                Logger.debug(TAG, "Start: " + streetViewLoc.toString());
                Logger.debug(TAG, "End: " + listingLoc.toString());
                // bearingTo gives degrees east of true north, for example 90 when the listing lies
                // due east, which is the same convention as the camera bearing.
                float bearing = streetViewLoc.bearingTo(listingLoc);
                Logger.debug(TAG, "Bearing: " + bearing);

                StreetViewPanoramaCamera.Builder builder = new StreetViewPanoramaCamera.Builder();
                builder.bearing(bearing);
                // Tilt 0 and zoom 0 give a level view at the default zoom.
                builder.tilt(0.0f);
                builder.zoom(0.0f);
                StreetViewPanoramaCamera camera = builder.build();

                Logger.debug(TAG, "Builder: " + camera.toString());

                // A duration of 0 applies the camera change immediately.
                panorama.animateTo(camera, 0L);
                // Unregistering after the first successful aim stops later user navigation from
                // re-aiming the camera or repeating the distance check. The null-location branch
                // leaves the listener registered.
                panorama.setOnStreetViewPanoramaChangeListener(null);
            }
        }
    }
}
