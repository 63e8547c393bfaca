/*
 * Geocodes free-text queries through the Google Geocoding JSON service and keeps only the
 * best-ranked matches. geocode sends one request per allowed administrative area. parseResults
 * turns each response into scored PriorityAddress entries through scoreResult and parseAddress,
 * and entries from different requests are merged by coordinates. The merged list is then sorted by
 * descending priority, trimmed to the top priority and converted to plain Address objects by
 * toAddresses.
 */
package com.aldevex.http;

import android.location.Address;

import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.search.MarketRegion;
import com.aldevex.util.DeviceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleGeocodeHttpApi extends BaseHttpService {

    protected static final String TAG = GoogleGeocodeHttpApi.class.getSimpleName();

    private String cachedUrl = null;
    protected AppConfig settings = AppConfig.getInstance();

    /**
     * Geocode addresses from the Google Geocoding web service.
     *
     * @param query            text to geocode
     * @param region           bounding region for geocoding
     * @param validSearchTypes administrative areas used to filter the results
     * @return List of the highest priority addresses found
     */
    public List<Address> geocode(String query, MarketRegion region, List<String> validSearchTypes) {
        List<PriorityAddress> addresses = new ArrayList<PriorityAddress>();
        List<Address> results = null;

        // Format template for the components filter. On Canadian devices it also pins the country,
        // so search type "ON" becomes "country:CA|administrative_area:ON"; otherwise it is just
        // "administrative_area:ON".
        String componentFilter = ( (!DeviceUtils.isCanada()) ? "" : "country:CA|" ) + "administrative_area:%s";

        // Bounds hint in the form "minLat,minLng|maxLat,maxLng", built from the corners of the
        // market region.
        String boundingBox = region.getMinLatitude() + "," + region.getMinLongitude()
                                  + "|"
                                  + region.getMaxLatitude() + "," + region.getMaxLongitude();
        Map<String, String> params = new HashMap<String, String>();
        params.put("sensor", "true");
        params.put("address", query);
        params.put("bounds", boundingBox);

        // One request is sent per search type. The same params map is reused and only its
        // components entry is overwritten on each pass, so a failure for one area leaves results
        // from the others intact.
        for (String validSearchType : validSearchTypes) {
            params.put("components", String.format(componentFilter, validSearchType));
            try {
                InputStream stream = fetchStreamWithParams("http://maps.googleapis.com/maps/api/geocode/json", params);
                List<PriorityAddress> parsedResults = parseResults(stream, validSearchTypes);
                if (parsedResults != null) {
                    for (PriorityAddress address : parsedResults) {
                        // indexOf relies on PriorityAddress.equals, which matches on exact
                        // coordinates. The same point returned under two areas is therefore kept
                        // once, with the higher of its two scores.
                        int addressIndex = addresses.indexOf(address);
                        if (addressIndex < 0) {
                            addresses.add(address);
                        } else { // Address already added, so update priority
                            PriorityAddress existingAddress = addresses.get(addressIndex);
                            existingAddress.setPriority(Math.max(address.priority, existingAddress.priority));
                        }
                    }
                }
            } catch(IOException | JSONException | AldeVexException e) {
                // Errors for this area are logged, and the loop goes on to the next search type.
                e.printStackTrace(); // Consume exception
            }
        }

        // compareTo orders by descending priority, so the top scores come first after sorting.
        // Collections.sort is stable, so equal scores keep their arrival order.
        Collections.sort(addresses);
        // This must run after the sort, because removeLowerPriority only drops entries that fall
        // below an earlier one.
        removeLowerPriority(addresses);
        results = toAddresses(addresses);

        return results;
    }

    /**
     * Reads the whole body, walks the results array and keeps each entry with a non-zero score,
     * using that score as its priority. A response without a results array yields an empty list.
     */
    protected List<PriorityAddress> parseResults(InputStream stream, List<String> searchTypes) throws JSONException {
        List<PriorityAddress> list = new ArrayList<PriorityAddress>();

        String responseBody = HttpUtils.readStream(stream);
        JSONObject response = new JSONObject(responseBody);
        JSONArray results = response.optJSONArray("results");
        if (results != null) {
            for (int i = 0; i < results.length(); i++) {
                JSONObject json = results.getJSONObject(i);

                int score = scoreResult(json, searchTypes);
                if (score != 0) {
                    PriorityAddress address = parseAddress(json);
                    address.setPriority(score);

                    list.add(address);
                }
            }
        }

        return list;
    }

    protected List<Address> toAddresses(List<PriorityAddress> priorityAddresses) {
        List<Address> addresses = new ArrayList<Address>();

        for (PriorityAddress priorityAddress : priorityAddresses) {
            addresses.add(priorityAddress.toAddress());
        }

        return addresses;
    }

    /**
     * Returns 0 to reject, 1 for a general match and 2 for a specific place. Example: "Toronto, ON
     * M5V, Canada" splits into [Toronto, ON, M5V, Canada], which overlaps search types [ON], so
     * the types array decides; [locality, political] gives 2.
     */
    protected int scoreResult(JSONObject json, List<String> searchTypes) throws JSONException {
        int score = 0;

        // Get search pieces
        String searchString = json.optString("formatted_address");
        if (searchString != null) {
            // Splits on whitespace with an optional comma before it, so pieces are single words
            // without trailing commas and can be matched exactly against the search types.
            List<String> searchPieces = new ArrayList<String>(Arrays.asList(searchString.split(",?\\s+")));

            // Check for valid search pieces
            if (!DeviceUtils.isValidList(searchPieces) || (searchTypes != null && Collections.disjoint(searchPieces, searchTypes))) {
                return score;
            }
        }

        // Administrative areas are rejected, specific places rank highest, anything else ranks low
        JSONArray types = json.getJSONArray("types");
        score = 1;
        // Only the first type that matches either group decides the score, so the order of the
        // types array matters. If no type matches, the score stays 1.
        for (int j = 0; j < types.length(); j++) {
            String type = types.getString(j);

            if("administrative_area_level_1".equalsIgnoreCase(type) ||
                    "administrative_area_level_3".equalsIgnoreCase(type)) {
                score = 0;
                break;
            } else if("street_address".equalsIgnoreCase(type) ||
                    "premise".equals(type) ||
                    "subpremise".equals(type) ||
                    "locality".equalsIgnoreCase(type) ||
                    "postal_code".equalsIgnoreCase(type)) {
                score = 2;
                break;
            }
        }
        return score;
    }

    /**
     * Builds the address from geometry.location lat/lng plus the formatted text. Returns null when
     * geometry or location is absent, and getDouble throws JSONException if lat or lng is missing.
     */
    protected PriorityAddress parseAddress(JSONObject result) throws JSONException {
        PriorityAddress address = null;

        String formattedAddress = result.optString("formatted_address");

        JSONObject geometryJson = result.optJSONObject("geometry");
        if (geometryJson != null) {
            JSONObject locationJson = geometryJson.optJSONObject("location");

            if (locationJson != null) {
                double latitude = locationJson.getDouble("lat");
                double longitude = locationJson.getDouble("lng");
                address = new PriorityAddress(latitude, longitude, formattedAddress);
            }
        }

        return address;
    }

    @Override
    protected void applyHeaders(HttpURLConnection conn) {
        // No additional headers
    }

    /**
     * Expects the list sorted by descending priority. The running priority starts at 0 and takes
     * the first entry's value, so every later entry with a lower score is removed: priorities [2,
     * 2, 1] become [2, 2].
     */
    private void removeLowerPriority(List<PriorityAddress> addresses) {
        int priority = 0;
        Iterator<PriorityAddress> itor = addresses.iterator();
        PriorityAddress address = null;
        while(itor.hasNext()) {
            address = itor.next();
            if(address.getPriority() >= priority) {
                priority = address.getPriority();
            } else {
                itor.remove();
            }
        }
    }

    /**
     * Adapter from PriorityAddress to Address.  PriorityAddress handles comparison/sorting.
     */
    private static class PriorityAddress extends Address implements Comparable {

        private String formattedAddress;

        /**
         * Score from scoreResult (0, 1 or 2). It drives ordering but plays no part in equality.
         */
        private int priority;

        /**
         * Returns a negative value when this entry has the higher priority, so sorting puts the
         * highest priority first. The cast throws for any other type.
         */
        @Override
        public int compareTo(Object o) {
            PriorityAddress other = (PriorityAddress) o;
            return this.comparePriority(other);
        }

        public PriorityAddress(double lat, double lng, String format) {
            super(Locale.getDefault());
            this.setLatitude(lat);
            this.setLongitude(lng);
            this.setFormattedAddress(format);
        }

        public void setPriority(int _priority) {
            this.priority = _priority;
        }
        public int getPriority() {
            return priority;
        }

        public void setFormattedAddress(String _format) {
            this.formattedAddress = _format;
        }

        public String getFormattedAddress() {
            return formattedAddress;
        }

        /**
         * Copies the locale and coordinates into a plain Address and carries the formatted text as
         * its feature name.
         */
        public Address toAddress() {
            Address address = new Address(getLocale());
            address.setLatitude(getLatitude());
            address.setLongitude(getLongitude());
            address.setFeatureName(getFormattedAddress());

            return address;
        }

        public int comparePriority(PriorityAddress other){
            return (this.priority > other.getPriority()) ? -1 : (this.priority < other.getPriority()) ? 1 : 0;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            PriorityAddress that = (PriorityAddress) o;

            /**
             * Two geocoded addresses are the same if they have the same latitude and longitude.
             * Priority/formatted address may vary between responses.
             */
            return Double.compare(that.getLatitude(), getLatitude()) == 0
                    && Double.compare(that.getLongitude(), getLongitude()) == 0;
        }

        /**
         * Hashes the same two coordinates that equals compares, folding each double's 64 bits into
         * 32 by xoring the halves, so equal addresses share a hash.
         */
        @Override
        public int hashCode() {
            long temp = Double.doubleToLongBits(getLatitude());
            int result = (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(getLongitude());
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            return result;
        }
    }
}
