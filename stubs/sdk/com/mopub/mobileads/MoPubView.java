// Stand-in for MoPub's banner view (com.mopub.mobileads.MoPubView). There is no ad network here:
// every load fails with NO_FILL, reported to the banner listener, and the view stays empty.
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class MoPubView extends FrameLayout {

    private String adUnitId;
    private Map<String, Object> localExtras = new HashMap<String, Object>();
    private BannerAdListener bannerAdListener;

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setLocalExtras(Map<String, Object> localExtras) {
        this.localExtras = localExtras != null ? new HashMap<String, Object>(localExtras) : new HashMap<String, Object>();
    }

    public Map<String, Object> getLocalExtras() {
        return new HashMap<String, Object>(localExtras);
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.bannerAdListener = listener;
    }

    /**
     * Fails at once with NO_FILL, on the caller's thread and without any request. MoPub's view
     * fetches an ad and reports loaded or failed later.
     */
    public void loadAd() {
        if (bannerAdListener != null) {
            bannerAdListener.onBannerFailed(this, MoPubErrorCode.NO_FILL);
        }
    }

    public void forceRefresh() {
        loadAd();
    }

    public void destroy() {
        bannerAdListener = null;
        removeAllViews();
    }

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }
}
