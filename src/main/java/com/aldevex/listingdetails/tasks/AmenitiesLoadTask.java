/*
 * Downloads amenity JSON from one URL off the main thread and groups it by category for a
 * callback. loadAmenities runs in doInBackground and reads a root object whose array-valued
 * members each hold one category's amenities, keyed by the member name. deliverAmenities runs on
 * the main thread afterwards: a null result becomes onError, and any map, even an empty one, goes
 * to onAmenitiesLoaded. Nothing is delivered once the task is cancelled or when no callback was
 * given.
 */
package com.aldevex.listingdetails.tasks;

import android.os.AsyncTask;
import android.util.SparseArray;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtils;
import com.aldevex.listingdetails.models.AmenityData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

public class AmenitiesLoadTask extends AsyncTask<Void, Void, SparseArray<ArrayList<AmenityData>>> {

    public interface AmenitiesCallback {
        void onAmenitiesLoaded(SparseArray<ArrayList<AmenityData>> categories);

        void onError(Exception ex);
    }

    private String url;
    private AmenitiesCallback callback;

    public AmenitiesLoadTask(String url, AmenitiesCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    protected SparseArray<ArrayList<AmenityData>> doInBackground(Void... voids) {
        return loadAmenities(voids);
    }

    @Override
    protected void onPostExecute(SparseArray<ArrayList<AmenityData>> arrayLists) {
        deliverAmenities(arrayLists);
    }

    /**
     * Runs on the background thread. Only I/O, service and JSON parse failures are caught and turned into a
     * null result; other exceptions propagate.
     */
    protected SparseArray<ArrayList<AmenityData>> loadAmenities(Void... voids) {

        try {
            BaseHttpService fetcher = BaseHttpService.createForm();
            InputStream inputStream = fetcher.fetchStream(url);
            String jsonString = HttpUtils.readStream(inputStream);

            JsonParser jsonParser = new JsonParser();
            JsonElement json = jsonParser.parse(jsonString);

            // A root that parses but is not an object, such as an array, falls through to the null
            // result and so reaches the callback as an error.
            if (json.isJsonObject()) {
                SparseArray<ArrayList<AmenityData>> amenityCategories = new SparseArray<>();

                // Iterate over the set of entries in the root object.  Only collect amenities data
                // from the array entries; the key of each entry is its category type:
                //      <type>: [ <amenity_data> ]

                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                    JsonElement category = entry.getValue();

                    // Members whose value is not an array are ignored, so scalar values beside the
                    // categories never become a category.
                    if (category.isJsonArray()) {
                        // The data per category
                        ArrayList<AmenityData> entries = new ArrayList<>();

                        String categoryType = entry.getKey();

                        for (JsonElement amenity : category.getAsJsonArray()) {
                            // Non-object elements are skipped silently, and an object that
                            // AmenityData rejects with IllegalArgumentException is dropped without
                            // failing the rest of its category.
                            if (amenity.isJsonObject()) {
                                try {
                                    entries.add(new AmenityData(amenity.getAsJsonObject(), categoryType));
                                } catch (IllegalArgumentException e) {
                                    // skip amenity data that could not be read
                                    e.printStackTrace();
                                }
                            }
                        }

                        // AmenityData.categoryOf turns the name into an int key; if two names give
                        // the same key, the later list replaces the earlier one, since
                        // SparseArray.put overwrites. An array with no usable entries still stores
                        // an empty list.
                        amenityCategories.put(AmenityData.categoryOf(categoryType), entries);
                    }
                }

                return amenityCategories;
            }
        } catch (IOException|AldeVexException|JsonParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    protected void deliverAmenities(SparseArray<ArrayList<AmenityData>> arrayLists) {
        // Cancellation or a null callback suppresses delivery of both success and error.
        if (!isCancelled() && callback != null) {
            if (arrayLists == null) {
                callback.onError(new Exception("Could not load amenity data"));
            }
            else {
                callback.onAmenitiesLoaded(arrayLists);
            }
        }
    }
}
