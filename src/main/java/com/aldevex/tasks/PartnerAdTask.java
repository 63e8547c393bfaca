/*
 * Requests a partner ad of a given size for a map area in the background and reports success,
 * failure or cancellation to a listener. All request values are fixed in the constructor. fetchAd
 * passes them to MraApiClient.getPartnerAd, and deliverAd classifies the result on the main
 * thread.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;

import com.aldevex.apis.mra.MraApiClient;
import com.aldevex.apis.mra.model.PartnerAd;

@SuppressWarnings({"deprecation", "WeakerAccess"})
public class PartnerAdTask extends AsyncTask<Void, Void, PartnerAd>
{
    public interface PartnerAdListener
    {
        void onAdLoadCancelled();
        void onAdLoadFailure();
        void onAdLoadSuccess(PartnerAd partnerAd);
    }

    private String partnerId;
    private int adWidth;
    private int adHeight;
    private double latitude;
    private double longitude;
    // Span of the area around the center point, passed to the ad request unchanged.
    private double latitudeDelta;
    private double longitudeDelta;
    private PartnerAdListener listener;

    public PartnerAdTask(String partnerId,
                         int adWidth, int adHeight,
                         double latitude, double longitude,
                         double latitudeDelta, double longitudeDelta,
                         PartnerAdListener listener)
    {
        this.partnerId = partnerId;
        this.adWidth = adWidth;
        this.adHeight = adHeight;
        this.latitude = latitude;
        this.longitude = longitude;
        this.latitudeDelta = latitudeDelta;
        this.longitudeDelta = longitudeDelta;
        this.listener = listener;
    }

    @Override
    protected PartnerAd doInBackground(Void... params)
    {
        return fetchAd(params);
    }

    @Override
    protected void onPostExecute(PartnerAd partnerAd)
    {
        deliverAd(partnerAd);
    }

    // The varargs are unused; every input comes from the fields.
    protected PartnerAd fetchAd(Void... params) {
        PartnerAd ad = MraApiClient.getInstance().getPartnerAd(partnerId, adWidth, adHeight,
                latitude, longitude, latitudeDelta, longitudeDelta);

        return ad;
    }

    protected void deliverAd(PartnerAd partnerAd)
    {
        if (!isCancelled() && listener != null) {
            // A result counts as success only when it is non-null and reports itself valid;
            // anything else goes to onAdLoadFailure.
            if (partnerAd != null && partnerAd.isValid()) {
                listener.onAdLoadSuccess(partnerAd);
            } else {
                listener.onAdLoadFailure();
            }
        } else if (isCancelled()) {
            listener.onAdLoadCancelled();
        }
    }
}
