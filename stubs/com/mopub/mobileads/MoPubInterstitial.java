// Stand-in for the MoPub ads SDK's interstitial (the served versions lack the API the project
// calls; ad services are not rebuilt here): loading with an ad unit id makes an ad ready, and a
// ready ad is shown once. No ad is fetched or drawn.
package com.mopub.mobileads;

import android.app.Activity;

public class MoPubInterstitial {
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);
        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);
        void onInterstitialShown(MoPubInterstitial interstitial);
        void onInterstitialClicked(MoPubInterstitial interstitial);
        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final String adUnitId;
    private InterstitialAdListener listener;
    private volatile boolean ready;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        if (adUnitId == null || adUnitId.isEmpty()) {
            listener.onInterstitialFailed(this, MoPubErrorCode.MISSING_AD_UNIT_ID);
            return;
        }
        ready = true;
        listener.onInterstitialLoaded(this);
    }

    public boolean isReady() {
        return ready;
    }

    public boolean show() {
        if (!ready) {
            return false;
        }
        ready = false;
        listener.onInterstitialShown(this);
        return true;
    }
}
