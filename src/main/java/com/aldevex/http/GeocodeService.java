/*
 * Requests detail records for a list of annotation ids by POST, parses the JSON "results" array
 * into HomeAnnotation objects and passes them to a listener. The constructor fixes the endpoint,
 * buildParams turns the id list into a query string, and transform parses the response. The
 * callbacks onResult, onCancelledWithResult and onError each hand off to the listener field. One
 * config flag sends the serial either in the URL or as the "current" parameter, so it is sent
 * once, provided the flag does not change between construction and the query build.
 */
package com.aldevex.http;

import com.aldevex.config.AppConfig;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GeocodeService extends JsonWebService {

    protected int serial;
    /**
     * Each notify path checks this for null and drops the callback when no listener is set.
     */
    private GeocodeListener listener;

    public GeocodeService(int serial) {
        this.serial = serial;

        AppConfig config = AppConfig.getInstance();

        setMethod(BaseWebService.HttpMethod.POST);

        String url = config.getString("mraGeocodeDetailUrlBase");
        if (config.getBoolean("mraGeocodesDetailAppendSerial")) {
            url += this.serial;
        }
        setEndpoint(url);
    }

    @Override
    protected String buildParams(Object data) {
        // Unchecked cast: the request data must be a List<Integer> of annotation ids.
        List<Integer> ids = (List<Integer>) data;
        return buildQuery(ids);
    }

    protected String buildQuery(List<Integer> annotationIds) {
        StringBuilder query = new StringBuilder(200);

        AppConfig config = AppConfig.getInstance();
        appendParam(query, "app", "android");
        if (config.getBoolean("mraUseMarketIdQualifier")) {
            appendParam(query, "market", String.valueOf(config.getInt("mraMarketNumber")));
        }
        if (!config.getBoolean("mraGeocodesDetailAppendSerial")) {
            appendParam(query, "current", String.valueOf(serial));
        }

        int dbVersion = config.getInt("mraDatabaseVersion");
        if (dbVersion > 0) {
            appendParam(query, "dbv", Integer.toString(dbVersion));
        }

        StringBuilder ids = new StringBuilder();
        for (Integer id : annotationIds) {
            ids.append(id);
            ids.append(",");
        }
        // Removes the trailing comma, e.g. ids [3, 7] give "3,7," and then "3,7"; callers must
        // pass at least one id, because on an empty list this calls deleteCharAt(-1), which
        // throws.
        ids.deleteCharAt(ids.length() - 1);
        appendParam(query, "ids", ids.toString());

        return query.toString();
    }

    @Override
    protected Object transform(Object response) throws Exception {
        JSONTokener jsonTokener = (JSONTokener) response;

        return parseAnnotations(jsonTokener);
    }

    protected List<HomeAnnotation> parseAnnotations(JSONTokener jsonTokener) throws Exception {
        // Stays null when the response has no "results" array, so callers can get null instead of
        // an empty list.
        List<HomeAnnotation> annotations = null;

        JSONObject result = new JSONObject(jsonTokener);
        JSONArray jsonArray = result.optJSONArray("results");
        if (jsonArray != null) {
            // The app name is handed to every HomeAnnotation as the key it reads its fields by.
            String key = AppConfig.getInstance().getAppName();

            annotations = new ArrayList<HomeAnnotation>(jsonArray.length());
            // Cancellation is checked before each element, so a cancelled request can return a
            // partial list.
            for (int i = 0, size = jsonArray.length(); !isCancelRequested() && i < size; i++) {
                JSONObject o = (JSONObject) jsonArray.get(i);

                HomeAnnotation annotation = new HomeAnnotation(o, key);
                annotations.add(annotation);
            }

        }

        return annotations;
    }

    @Override
    protected void onResult(Object results) {
        notifyResults((List<HomeAnnotation>) results);
    }

    protected void notifyResults(List<HomeAnnotation> results) {
        if (listener != null) {
            listener.onResults(results);
        }
    }

    @Override
    protected void onCancelledWithResult(Object update) {
        notifyUpdate((List<HomeAnnotation>) update);
    }

    protected void notifyUpdate(List<HomeAnnotation> update) {
        if (listener != null) {
            listener.onUpdate(update);
        }
    }

    @Override
    protected void onError(Exception e) {
        if (listener != null) {
            listener.onError(e);
        }
    }

    public interface GeocodeListener {
        public void onResults(List<HomeAnnotation> results);

        public void onUpdate(List<HomeAnnotation> update);

        public void onError(Exception e);
    }

}
