/*
 * Wraps the system LocationManager to get device positions and publishes them as sticky
 * LocationEvents on the app event bus. requestLocation cancels any earlier subscription and
 * timeout. It then publishes a cached fix if it is under 15 minutes old and subscribes to the best
 * enabled fine-accuracy provider, with this helper as the listener. onLocationChanged filters each
 * incoming fix against lastLocation and minDistance. When minTime is 0, updates stop once a fix is
 * better than 20 m. Continuous requests without a minTime also start a 30-second timeout that
 * stops updates and posts a timed-out event.
 */
package com.aldevex.util;

import android.Manifest;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.aldevex.config.AppConfig;
import com.aldevex.events.AppEventBus;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.search.MarketRegion;

/**
 * This class provides a simple wrapper of system location services to request an update location.
 */
public class LocationHelper implements LocationListener
{

    private static final String TAG = LocationHelper.class.getSimpleName();

    private LocationManager locationManager;
    private Handler         handler;
    private Runnable        timeoutRunnable;
    private Location        lastLocation;

    private long            minTime     = 0;
    private float           minDistance = 0;

    private MarketRegion    defaultRegion;

    public LocationHelper(Context context)
    {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Handler() binds to the Looper of the constructing thread, so the helper must be created
        // on a thread with a looper; the timeout runs on that thread.
        handler = new Handler();
        defaultRegion = AppConfig.getInstance().getMarketRegion("mraMarketDefaultRegion");
    }

    public static boolean isFresh(Location location)
    {
        long now = System.currentTimeMillis();
        // 15 minutes is 900000 ms. A fix whose timestamp is in the future gives a negative age and
        // also counts as fresh.
        int time15minutes = 1000 * 60 * 15;

        return (location != null && now - location.getTime() < time15minutes);
    }

    /**
     * Get the last known location for the device.
     */
    public Location getLastKnownLocation() throws PermissionDeniedException
    {
        PermissionHelper.checkPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);

        Location bestLocation = null;

        long bestTime = Long.MIN_VALUE;
        float bestAccuracy = Float.MAX_VALUE;

        // The newest fix across all providers wins. An older fix replaces it only while the
        // recorded best accuracy is still Float.MAX_VALUE. Example: gps at time 1000 with accuracy
        // 10 and network at time 900 with accuracy 50 gives the gps fix. The method returns null
        // when no provider has a fix.
        for (String provider : locationManager.getAllProviders())
        {
            Location l = locationManager.getLastKnownLocation(provider);

            if (l != null)
            {
                float accuracy = l.getAccuracy();
                long time = l.getTime();

                if (time > bestTime)
                {
                    bestTime = time;
                    bestAccuracy = accuracy;
                    bestLocation = l;
                }
                else if (bestAccuracy == Float.MAX_VALUE && accuracy < bestAccuracy)
                {
                    bestAccuracy = accuracy;
                    bestLocation = l;
                }
            }
        }

        Logger.debug(TAG, "Last known location: " + bestLocation);

        return bestLocation;
    }

    /**
     * Request location from system services for one fix
     */
    public void requestSingleFix() throws PermissionDeniedException
    {
        requestLocation(0, 0, true);
    }

    /**
     * Subscribe to location updates every 5 seconds, with a minimum distance of 50 meters
     */
    public void requestUpdates() throws PermissionDeniedException
    {
        requestLocation(5000L, 50, false);
    }

    public void requestLocation(long minTime, int minDistance, boolean singleUpdate) throws PermissionDeniedException
    {
        PermissionHelper.checkPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);

        // Removing pending callbacks and the listener first means only one request and one timeout
        // are active at a time.
        handler.removeCallbacks(timeoutRunnable);
        timeoutRunnable = null;

        locationManager.removeUpdates(this);

        this.minTime = minTime;
        this.minDistance = minDistance;

        // lastLocation survives across requests; providers are queried only when nothing is
        // cached.
        if (lastLocation == null)
        {
            lastLocation = getLastKnownLocation();
        }

        // A stale fix is dropped so that onLocationChanged treats the next fix as the first one. A
        // fresh fix is posted at once, so subscribers get a position before the provider answers.
        if (!isFresh(lastLocation))
        {
            lastLocation = null;
        }
        else if (lastLocation != null)
        {
            postLocationEvent(lastLocation);
        }

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);

        // setHorizontalAccuracy exists only from API 9.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
        }

        // Passing true restricts the choice to enabled providers. A null result means no
        // subscription and no timeout, so only the cached event, if any, is posted.
        String provider = locationManager.getBestProvider(criteria, true);

        if (provider != null)
        {
            Logger.debug(TAG, "Starting location updates for " + provider);

            // The system receives a distance of 0; the minDistance filtering happens in
            // onLocationChanged. A null looper makes the callback run on the calling thread.
            if (singleUpdate)
            {
                locationManager.requestSingleUpdate(provider, this, null);
            }
            else if (minTime > 0)
            {
                locationManager.requestLocationUpdates(provider, minTime, 0, this);
            }
            else
            {
                // setting a default update time of 5 seconds
                locationManager.requestLocationUpdates(provider, 5 * 1000, 0, this);
                // Only this branch starts the timeout; requestSingleFix takes the singleUpdate
                // branch and never times out.
                startTimeout();
            }
        }
    }

    public void stopUpdates()
    {
        handler.removeCallbacks(timeoutRunnable);
        timeoutRunnable = null;

        locationManager.removeUpdates(this);
        // Resetting minTime to 0 makes any later callback behave as one-shot mode.
        minTime = 0;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // increaseAccuracy is true when there is no earlier fix, or when both fixes report
        // accuracy and the new value is smaller.
        boolean increaseAccuracy = lastLocation == null ||
                (location.hasAccuracy() && lastLocation.hasAccuracy() && location.getAccuracy() < lastLocation.getAccuracy());

        // A fix is accepted in three cases: it is the first fix; it is more accurate while the
        // previous fix was worse than 20 m; or it lies farther than minDistance from the previous
        // fix. Example: previous accuracy 35 m, new accuracy 12 m, 5 m away, minDistance 50. The
        // fix passes on the second condition, and in one-shot mode updates then stop because 12 is
        // less than 20.
        if (lastLocation == null ||
                (increaseAccuracy && lastLocation.getAccuracy()>20) ||
                location.distanceTo(lastLocation) > minDistance)
        {
            // The timestamp is replaced with the receipt time, so isFresh measures age from when
            // the app got the fix.
            location.setTime(System.currentTimeMillis());
            postLocationEvent(location);
            lastLocation = location;

            if (minTime == 0 && lastLocation.hasAccuracy() && lastLocation.getAccuracy() < 20)
            {
                stopUpdates();
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        Logger.debug(TAG, provider + " location provider is disabled");
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        Logger.debug(TAG, provider + " location provider is enabled");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        Logger.debug(TAG, provider + " status has changed to " + status);
    }

    private void postLocationEvent(Location location)
    {
        // The event is posted sticky so that subscribers registering later still receive the
        // latest fix.
        AppEventBus.postSticky(new LocationEvent(location));
    }

    private void startTimeout()
    {
        // This check prevents stacking timeouts; requestLocation clears the previous timeout
        // before a new one can be created.
        if (timeoutRunnable == null)
        {
            Logger.debug(TAG, "Creating location timeout callback");

            timeoutRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    Logger.debug(TAG, "Location helper timed out. Sending location: " + lastLocation);

                    stopUpdates();
                    // This event is not sticky, and its location is null if no fix arrived within
                    // 30 seconds.
                    AppEventBus.postEvent(new LocationEvent(lastLocation, true));
                }
            };

            // time out after 30 seconds
            handler.postDelayed(timeoutRunnable, 30 * 1000);
        }
    }

    /**
     * Carries one fix, which may be null on timeout, together with a flag for whether it came from
     * the timeout.
     */
    public static class LocationEvent
    {
        private Location location;
        private boolean  timedOut;

        public LocationEvent(Location location)
        {
            this(location, false);
        }

        public LocationEvent(Location location, boolean timedOut)
        {
            this.location = location;
            this.timedOut = timedOut;
        }

        public Location getLocation()
        {
            return location;
        }
    }
}
