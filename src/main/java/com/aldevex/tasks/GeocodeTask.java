/*
 * Turns a location query into a list of Address objects in the background and passes the list to
 * an optional listener. geocodeLocation picks one of three sources. The property listing search is
 * used when useListingSearch is set. Otherwise a web geocoder is used when the config flag
 * mraUseGoogleWebGeocoder is true, and otherwise the device Geocoder bounded by the default market
 * region. The context is needed only by the device geocoder and is released after delivery or
 * cancellation.
 */
package com.aldevex.tasks;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.aldevex.FilterCriteria;
import com.aldevex.config.AppConfig;
import com.aldevex.http.GoogleGeocodeHttpApi;
import com.aldevex.http.PropertySearchWebService;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.MarketRegion;
import com.aldevex.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

@SuppressWarnings({"JavaDoc", "deprecation"})
public class GeocodeTask extends AsyncTask<String, Void, List<Address>>
{
    static final String logTag = GeocodeTask.class.getSimpleName();

    // options
    private boolean useListingSearch;

    // references to outside objects
    private Context context;
    // Optional; set it with setListener before execute, otherwise the result is discarded.
    private GeocodeListener listener;

    public GeocodeTask(Context context, boolean useListingSearch) {
        this.context = context;
        this.useListingSearch = useListingSearch;
    }

    /**
     * Task listener
     */
    public interface GeocodeListener {
        void onGeocoded(List<Address> addresses);
    }
    public void setListener(GeocodeListener listener) {
        this.listener = listener;
    }


    protected List<Address> geocodeLocation(String... params)
    {
        List<Address> addresses = null;

        // Null or missing arguments give a null result. Otherwise the list starts empty, so a
        // failure before a source returns still yields an empty list.
        if (params != null && params.length >= 1) {
            addresses = new ArrayList<Address>();

            AppConfig appConfig = AppConfig.getInstance();
            // Bounds and geocoder hints come from the default market region in app config.
            MarketRegion marketRegion = appConfig.getMarketRegion("mraMarketDefaultRegion");
            String query = params[0];

            try {

                if (useListingSearch) {

                    // geocode location within market region through listings
                    FilterCriteria filterCriteria = FilterCriteria.create();
                    filterCriteria.setRegionName(query);
                    // Requests the first page of listings in the named region; runSync blocks this
                    // worker thread.
                    filterCriteria.setPageOffset(1);
                    PropertySearchWebService webService = new PropertySearchWebService();
                    PropertySearchWebService.Results results = (PropertySearchWebService.Results) webService.runSync(filterCriteria);
                    if (results.mTotalAvailable > 0) {

                        // use first annotation
                        HomeAnnotation homeAnnotation = results.mHomeAnnotations.get(0);
                        Address address = new Address(new Locale("en"));
                        address.setLatitude(homeAnnotation.getCoordinate().getLatitude());
                        address.setLongitude(homeAnnotation.getCoordinate().getLongitude());
                        addresses.add(address);
                    }

                } else if (appConfig.getBoolean("mraUseGoogleWebGeocoder")) {

                    // if the query names one of our defined states,
                    // move that state to the head of the list
                    List<String> stateList = appConfig.getStringList("mraMarketValidStateList");

                    // Reordering matters only when there is more than one state.
                    if (stateList != null && stateList.size() > 1)
                    {
                        for (String state : stateList) {
                            // Matches a state that follows a comma and ends at a word boundary,
                            // ignoring case. For example, with states [TX, OK], the query "Tulsa,
                            // OK" matches OK and the list becomes [OK, TX].
                            if (Pattern.matches(".*,\\s*" + state.toLowerCase() + "\\b.*", query.toLowerCase())) {

                                // put this State at the head of the list
                                List<String> prioritizedStates = new ArrayList<>(stateList);
                                prioritizedStates.remove(state);
                                prioritizedStates.add(0, state);
                                stateList = prioritizedStates;
                                // Only the first matching state is moved to the front.
                                break;
                            }
                        }
                    }

                    // use default region defined by app config
                    GoogleGeocodeHttpApi geocoder = new GoogleGeocodeHttpApi();
                    addresses = geocoder.geocode(query, marketRegion, stateList);

                } else {

                    // use device geocoder within the market region
                    Geocoder geocoder = new Geocoder(context);
                    // Asks for at most one result inside the region's bounding box.
                    addresses = geocoder.getFromLocationName(query, 1,
                            marketRegion.getMinLatitude(), marketRegion.getMinLongitude(),
                            marketRegion.getMaxLatitude(), marketRegion.getMaxLongitude());
                }

            } catch (Exception ex) {
                // Any exception is logged, and the list as it stood is still returned.
                Logger.reportError(logTag, "Error geo-coding location: " + params[0], ex);
            }
        }

        return addresses;
    }

    @Override
    protected List<Address> doInBackground(String... params) {

        return geocodeLocation(params);
    }

    // Cancellation skips delivery, so the context reference is dropped here.
    @Override
    public void onCancelled() {
        context = null;
    }

    /**
     * Delivers the result to the listener
     */
    protected void deliverResult(List<Address> addresses)
    {
        if (listener != null) {
            listener.onGeocoded(addresses);
        }
        // Released after delivery, so the finished task holds no context.
        context = null;
    }

    @Override
    protected void onPostExecute(List<Address> addresses) {
        deliverResult(addresses);
    }
}
