/*
 * Adds a MoPub banner to the map screen inherited from MapActivity and keeps it in step with the
 * user's role and map position. openAgentRoster loads the ad only when three conditions hold: the
 * "role" stored in the APP_PREFS preferences is "listHubMember", the MoPub key resource is
 * non-empty and the map fragment has a visible region. Otherwise it hides the view. The banner's
 * local extras carry the device location and map centre built by bookShowing, and onMapMoved
 * forces a refresh when the centre drifts far from the stored one. An enabled named flag event
 * rewrites the stored role, resets the map and list, and reloads the ad and the search.
 */
package com.aldevex.activities;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.aldevex.analytics.HsAnalytics;
import com.aldevex.auth.AgentSessionManager;
import com.aldevex.events.NamedFlagEvent;
import com.aldevex.events.AppEventBus;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.fragments.MraMapFragment;
import com.aldevex.fragments.SearchCriteriaFragment;
import com.aldevex.helpers.AgentBranding;
import com.aldevex.R;
import com.aldevex.search.Coordinate;
import com.aldevex.search.MarketRegion;
import com.aldevex.util.ViewUtils;
import com.aldevex.views.NavigationMenuView;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Map activity for HomeSpotter apps. Extends {@link MapActivity} and shows a MoPub banner ad
 * for ListHub member users.
 */
public class HsMapActivity extends MapActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called here and again from onFragmentReady, because mapFragment may not have a visible
        // region yet; in that case the banner stays hidden until the fragment reports ready.
        openAgentRoster();
        if (!AgentSessionManager.isLoggedIn()) {
            openLogin();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MoPubView adView = (MoPubView) findViewById(R.id.adview);
        if (adView != null) {
            // Releases the banner after super.onDestroy, while the view can still be found.
            adView.destroy();
        }
    }

    @Override
    public void onFragmentReady(MraMapFragment fragment) {
        super.onFragmentReady(fragment);
        openAgentRoster();
    }


    /**
     * Delivered on the main thread, so view and fragment updates are allowed here.
     */
    public void onEventMainThread(NamedFlagEvent flagEvent) {
        if (flagEvent.isEnabled()) {
            if (contactMenuView != null) {
                contactMenuView.loadContactMenu();
            }
            NavigationMenuView navMenu = (NavigationMenuView) findViewById(R.id.navigation_menu);
            if (navMenu != null) {
                navMenu.updateAgentInfo();
            }

            SearchCriteriaFragment searchFragment = (SearchCriteriaFragment) FragmentUtil.findFragment(
                    getFragmentManager(), SearchCriteriaFragment.TAG);
            if (searchFragment != null) {
                searchFragment.onSearchContextChange2();
            }

            // Only non-agent users get a role written: the flag name "search0" maps to
            // "listHubMember" and any other name to "idxMember". openAgentRoster reads this role,
            // so it decides whether the banner is shown.
            if (!AgentBranding.isAgentRole()) {
                String roleName = ("search0".equals(flagEvent.getName())? "listHubMember": "idxMember");
                SharedPreferences prefs = getSharedPreferences("APP_PREFS", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("role", roleName);
                // apply() writes to disk asynchronously but updates the in-memory preferences at
                // once, so openAgentRoster below already sees the new role.
                editor.apply();
                HsAnalytics.updateUserType();
            }
            if (mapFragment != null) {
                mapFragment.resetMarkers();
                mapFragment.clearPolygons();
                mapFragment.refreshPolygons();
                mapFragment.setupToolButtons(null);
            }
            if (listFragment != null) {
                listFragment.setAnnotations(null, false);
            }

            updatePropertyCount(-1, -1);
            // Reload the ad for the new role
            openAgentRoster();
            refreshSearch();
        }
        // The sticky event is removed whether or not it was enabled, so it is handled once and is
        // not redelivered when the activity registers again.
        AppEventBus.removeStickyEvent(flagEvent);
    }

    protected void openAgentRoster() {

        SharedPreferences prefs = getSharedPreferences("APP_PREFS", MODE_PRIVATE);
        // Defaults to "" when no role has been written, which counts as not showing the ad.
        String userRole = prefs.getString("role", "");

        String adId = getString(R.string.mo_pub_key);
        if (!TextUtils.isEmpty(adId)) {
            MoPubView adView = (MoPubView) findViewById(R.id.adview);
            // MoPub SDK logging is switched off on every call, before the banner is configured.
            MoPubLog.setSdkHandlerLevel(Level.OFF);
            if (adView != null) {
                if ("listHubMember".equals(userRole) && mapFragment != null && mapFragment.getVisibleRegion() != null) {
                    adView.setAdUnitId(adId);
                    // These extras go with the ad request and also hold the map centre that
                    // getAdMapCoordinate later reads back.
                    adView.setLocalExtras(bookShowing());

                    adView.setBannerAdListener(new MoPubView.BannerAdListener() {
                        @Override
                        public void onBannerLoaded(MoPubView moPubView) {
                            // Expands only a hidden banner, so refreshing a visible banner does
                            // not animate it again; the failure callback likewise collapses only a
                            // visible one.
                            if (moPubView.getVisibility() == View.GONE) {
                                ViewUtils.animateExpand(moPubView);
                            }
                        }

                        @Override
                        public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
                            if (moPubView.getVisibility() == View.VISIBLE) {
                                ViewUtils.animateCollapse(moPubView, true);
                            }
                        }

                        @Override
                        public void onBannerClicked(MoPubView moPubView) {

                        }
                        @Override
                        public void onBannerExpanded(MoPubView moPubView) {
                        }
                        @Override
                        public void onBannerCollapsed(MoPubView moPubView) {
                        }});
                    adView.loadAd();
                }
                else {
                    // Clearing the listener stops callbacks from an earlier load from expanding or
                    // collapsing the hidden banner.
                    adView.setVisibility(View.GONE);
                    adView.setBannerAdListener(null);
                }
            }
        }
    }

    protected Map<String, Object> bookShowing(){
        Map<String, Object> moPubKeyValue = new HashMap<String, Object>();
        // "currentLocation" is added only when a last known location exists; a permission denial
        // leaves the key out, and only the map centre is sent.
        if (locationHelper != null){
            try {
                Location location = locationHelper.getLastKnownLocation();
                if (location != null) {
                    moPubKeyValue.put("currentLocation", new Coordinate(location.getLatitude(), location.getLongitude()));
                }
            } catch (PermissionDeniedException e) {
                // use lat, lng of current map display
            }
        }

        if (mapFragment != null) {
            MarketRegion mapRegion = mapFragment.getVisibleRegion();
            moPubKeyValue.put("currentMapCoordinates", new Coordinate(mapRegion.getCenterLatitude(), mapRegion.getCenterLongitude()));
        }
        return moPubKeyValue;
    }

    /**
     * Returns null when no extras exist or the stored value is not a Coordinate, in which case
     * onMapMoved skips the refresh.
     */
    private Coordinate getAdMapCoordinate(MoPubView adView) {
        if (adView != null) {
            Map<String, Object> valueMap = adView.getLocalExtras();
            if (valueMap != null && valueMap.containsKey("currentMapCoordinates")) {
                Object coordinateObject = valueMap.get("currentMapCoordinates");

                if (coordinateObject instanceof Coordinate) {
                    return (Coordinate) coordinateObject;
                }
            }
        }
        return null;
    }

    @Override
    public void onMapMoved(MarketRegion region, float zoomlevel, boolean searchThisArea) {
        // Check if map view has moved significantly from the Ad coordinates
        // If it has, the new Ad will need to be loaded
        MoPubView adView = (MoPubView) findViewById(R.id.adview);
        if (adView != null) {
            if (region != null) {
                Coordinate adCoordinate = getAdMapCoordinate(adView);
                if (adCoordinate != null) {
                    Coordinate newCoordinate = new Coordinate(region.getCenterLatitude(), region.getCenterLongitude());
                    // Distance from the centre stored with the current ad, as measured by
                    // Coordinate.distanceFromLocation.
                    double dist = adCoordinate.distanceFromLocation(newCoordinate);

                    // if moved more than a distance of 2, load a new Ad
                    if (dist > 2) {
                        Map<String, Object> valueMap = adView.getLocalExtras();
                        // The stored centre changes only on refresh, so drift accumulates: two
                        // moves of 1.5 in the same direction leave the first below the threshold
                        // and push the second to 3, triggering a reload.
                        valueMap.put("currentMapCoordinates", newCoordinate);
                        adView.setLocalExtras(valueMap);
                        adView.forceRefresh();
                    }
                }
            }
        }
        // The ad check runs first; the base map handling always follows, even when no ad view
        // exists.
        super.onMapMoved(region, zoomlevel, searchThisArea);
    }
}
