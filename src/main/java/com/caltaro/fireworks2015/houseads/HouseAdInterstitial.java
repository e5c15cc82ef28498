/*
 * Wraps a MoPub interstitial behind its own listener and falls back to an in-app house ad activity
 * when no MoPub interstitial is created. The constructor creates the MoPub object only when
 * consent is given and ads are enabled. Otherwise the field stays null, and load, isReady and show
 * take the house ad path. MoPub callbacks are passed straight to the listener, while the house ad
 * activity reports back by local broadcast, so destroy must be called to unregister that receiver.
 */
package com.caltaro.fireworks2015.houseads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.caltaro.fireworks2015.gdpr.GDPRCheckActivity;
import com.caltaro.fireworks2015.promo.AdUtils;

public class HouseAdInterstitial implements MoPubInterstitial.InterstitialAdListener {
    private MoPubInterstitial interstitial;
    private Activity activity;
    private String adUnitId;
    private InterstitialListener listener;

    public HouseAdInterstitial(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
        this.activity = activity;
        // Registered before the consent check so that house ad events reach the listener whichever
        // path is taken. It stays registered until destroy.
        LocalBroadcastManager.getInstance(this.activity).registerReceiver(closeReceiver, new IntentFilter("Broadcast_interstitial_listener"));
        if (GDPRCheckActivity.hasConsent(this.activity)) {
            // The returned instance is not kept; only the call is made before isAdEnabled is
            // checked.
            AdUtils.getInstance(activity);
            if (AdUtils.isAdEnabled(activity)) {
                interstitial = new MoPubInterstitial(this.activity, this.adUnitId);
                interstitial.setInterstitialAdListener(this);
            }
        }
    }

    public void setInterstitialListener(InterstitialListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        // The house ad needs no loading, so without a MoPub interstitial this reports ready at
        // once.
        return interstitial != null ? interstitial.isReady() : true;
    }

    public void load() {
        // On the house ad path loading finishes immediately and the listener gets a null
        // interstitial, so a listener has to accept null here.
        if (interstitial != null)
            interstitial.load();
        else if (listener != null)
            listener.onInterstitialLoaded(null);
    }

    /**
     * Unregisters the house ad receiver, so a destroyed activity and its listener are let go.
     */
    public void destroy() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(closeReceiver);
    }

    public void show() {
        // The house ad activity reports its shown, clicked and dismissed events through
        // closeReceiver, not through the MoPub callbacks below.
        if (interstitial != null)
            interstitial.show();
        else
            activity.startActivity(new Intent(activity, HouseAds_InterstitialActivity.class));
    }

    /**
     * Each MoPub callback below passes its event on unchanged and does nothing when no listener is
     * set.
     */
    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        if (listener != null)
            listener.onInterstitialClicked(interstitial);
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        if (listener != null)
            listener.onInterstitialDismissed(interstitial);
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        if (listener != null)
            listener.onInterstitialFailed(interstitial, errorCode);
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        if (listener != null)
            listener.onInterstitialLoaded(interstitial);
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        if (listener != null)
            listener.onInterstitialShown(interstitial);
    }

    // forwards the house ad activity's events (0 shown, 1 clicked, 2 dismissed) to the listener
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields -1, and like any other unlisted value it matches no case and
            // is ignored.
            int callbackType = intent.getIntExtra("msg", -1);
            if (listener != null)
                switch (callbackType) {
                    case 0:
                        listener.onInterstitialShown(null);
                        break;
                    case 1:
                        listener.onInterstitialClicked(null);
                        break;
                    case 2:
                        listener.onInterstitialDismissed(null);
                        break;
                }
        }
    };

    /**
     * One interface serves both paths; for house ad events the interstitial argument is null.
     */
    public interface InterstitialListener {
        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }


}
