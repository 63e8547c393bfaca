package com.aldevex.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.activities.DeepLinkHandlerActivity;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.AppEventBus;
import com.aldevex.http.PropertySearchWebService;
import com.aldevex.maps.MapProvider;
import com.aldevex.models.DeepLink;
import com.aldevex.search.HomeAnnotation;

/**
 * Opens the app's deep links (scheme://path?params, see DeepLink). A listing link is looked up
 * by its MLS number in the background and posted as an AnnotationEvent of type DeepLink, which
 * DeepLinkHandlerActivity (or the map screen, for a link handed to it) turns into the listing
 * screen; the other links are posted (sticky) for the map screen, which opens what they name.
 */
public class DeepLinkHandler {
    private static final String TAG = DeepLinkHandler.class.getSimpleName();

    /**
     * Hands a link URI to DeepLinkHandlerActivity; newTask when called from outside an activity's
     * task (the splash passes the launch link before it finishes).
     */
    public static void handleUri(Uri uri, boolean newTask) {
        Context context = BaseApplication.getInstance();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri, context, DeepLinkHandlerActivity.class);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Null when the URI's path is not one the app knows.
     */
    public static DeepLink parseDeepLink(String uri) {
        DeepLink deepLink = new DeepLink(uri);
        return deepLink.getPathType() != null ? deepLink : null;
    }

    public static void openDeepLink(DeepLink deepLink) {
        if (deepLink.getPathType() == DeepLink.PathType.ListingDetail) {
            new ListingLookupTask().execute(deepLink.getParam("mls_num"));
        } else {
            AppEventBus.postSticky(deepLink);
            Context context = BaseApplication.getInstance();
            try {
                context.startActivity(MapProvider.createMapIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ClassNotFoundException e) {
                Logger.reportError(TAG, "Could not find main activity class", e);
            }
        }
    }

    /**
     * A listing can be linked to only by its MLS number.
     */
    public static boolean isDeepLinkable(HomeAnnotation annotation) {
        return annotation != null && !TextUtils.isEmpty(annotation.getMls());
    }

    /**
     * Searches the listings for the MLS number and posts the first match, or null when there is
     * none or the search fails.
     */
    static class ListingLookupTask extends AsyncTask<String, Void, HomeAnnotation> {
        @Override
        protected HomeAnnotation doInBackground(String... mlsNumbers) {
            try {
                FilterCriteria criteria = FilterCriteria.create();
                criteria.setRegionName(mlsNumbers[0]);
                criteria.setPageOffset(1);
                PropertySearchWebService.Results results =
                        (PropertySearchWebService.Results) new PropertySearchWebService().runSync(criteria);
                if (results != null && results.mTotalAvailable > 0) {
                    return results.mHomeAnnotations.get(0);
                }
            } catch (Exception e) {
                Logger.reportError(TAG, "Deep link listing lookup failed", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(HomeAnnotation annotation) {
            AppEventBus.postEvent(new AnnotationEvent(AnnotationEvent.Type.DeepLink, annotation));
        }
    }
}
