/*
 * Adds a property to a cart through MraApiGateway in the background. On success it logs an
 * analytics event, and it always posts a SaveToEvent carrying the error, if any. A cart id passed
 * to execute wins; without one, the cross-property cart id read from app config in the constructor
 * is used. The static helpers let callers recognise a cross-cart MatrixApiException and offer to
 * retry into the cross-property cart.
 */
package com.aldevex.tasks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.MraApiGateway;
import com.aldevex.apis.matrix.MatrixApiException;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.SaveToEvent;
import com.aldevex.search.HomeAnnotation;

/**
 *
 * Async Task to save property details to cart in background
 *
 */
@SuppressWarnings({"JavaDoc", "deprecation"})
public class SaveToCartTask extends AsyncTask<String, Void, Exception>
{
    String contactId;
    HomeAnnotation annotation;
    String defaultCartId;

    public SaveToCartTask(String contactId, HomeAnnotation annotation)
    {
        this.contactId = contactId;
        this.annotation = annotation;

        AppConfig appConfig = AppConfig.getInstance();
        // Read once when the task is created, so later config changes do not affect this task.
        this.defaultCartId = appConfig.getString("mraMatrixCrossPropertyCartId");
    }

    @Override
    protected Exception doInBackground(String... params) {
        return saveToCart(params);
    }

    protected Exception saveToCart(String... params)
    {
        Exception error = null;

        AppConfig appConfig = AppConfig.getInstance();
        // The config flag picks which annotation id is sent as the property id.
        String propertyUid = appConfig.getBoolean("mraSaveToCartWithAlternateId")
                ? annotation.getAlternateUid() : annotation.getPropertyUid();

        String cartId = defaultCartId; // cross property cart id from app config

        // No arguments, or a null first argument, fall back to the default cart.
        if (params != null && params.length != 0 && params[0] != null) {
            cartId = params[0]; // use cart id provided in parameter
        }

        try {

            MraApiGateway dataGateway = MraApiGateway.getInstance();
            dataGateway.addToCart(annotation, propertyUid, contactId, cartId);

        } catch (Exception ex) {

            // Any failure is returned instead of thrown, so deliverResult can place it in the
            // event.
            error = ex;
        }

        return error;
    }

    @Override
    public void onPostExecute(Exception error) {
        deliverResult(error);
    }

    public void deliverResult(Exception error)
    {
        if (error == null) {
            // The event label separates a save with no contact from a save for a contact.
            HsAnalytics.logEvent("mls integration", TextUtils.isEmpty(contactId) ? "add listing to cart" : "add listing to contact cart", null, null, null, annotation);
        }

        // Posted for both outcomes; subscribers check the error, which is null on success.
        AppEventBus.postEvent(new SaveToEvent(error, contactId, annotation, 1));
    }

    //region Static Helpers

    public static boolean isCrossCartException(Exception ex) {
        // Returns false for null and for any exception other than MatrixApiException.
        return ex instanceof MatrixApiException && ((MatrixApiException)ex).isCrossCartException();
    }

    public static void showTypeMismatchDialog(Context context, String contactId, HomeAnnotation annotation)
    {
        // offer to save to the cross property cart
        new AlertDialog.Builder(context)
            .setTitle("Type Mismatch")
            .setMessage("The property type and cart type don't match. Would you like to save this property to your Cross Property Cart?")
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Yes starts a new task for the same contact and property; Cancel has no
                    // listener and only dismisses the dialog.
                    SaveToCartTask task = new SaveToCartTask(contactId, annotation);

                    // save to the cross property cart stored in app config
                    task.execute(task.defaultCartId);
                }})
            .setNegativeButton("Cancel", null)
            .create()
            .show();
    }

    //endregion
}
