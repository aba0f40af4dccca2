/*
 * Loads a single Facebook interstitial ad and shows it when asked, sending its request, load,
 * display, click and error events to Analytics under one tag. init first sets up Crashlytics
 * through Fabric. Only when ConfigUtils.isAdsAllowed agrees does it set
 * FlashlightApplication.adOnExitPending and start a load. showInterstitial later shows that ad
 * once it has loaded, and destroy releases it. The interstitialAd field is the one piece of state
 * all three share.
 */
package com.brinedor.flashlight.ads;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.brinedor.flashlight.FlashlightApplication;
import com.brinedor.flashlight.utils.Analytics;
import com.brinedor.flashlight.utils.ConfigUtils;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * 插屏广告管理器
 */
public class InterstitialAdManager {

    private final String logTag = "ThemebackAd_FB";

    private static InterstitialAdManager instance = null;
    /**
     * Creates the shared instance lazily with double-checked locking; because the constructor is
     * public, callers can still make separate instances, each holding its own ad.
     */
    public static InterstitialAdManager getInstance(){
        if(instance == null){
            synchronized(InterstitialAdManager.class){
                if(instance == null){
                    instance = new InterstitialAdManager();
                }
            }
        }
        return instance;
    }

    public InterstitialAdManager() {
    }

    public void init(Context cxt) {
        if(cxt == null){return;}
        WeakReference<Context> context = new WeakReference<Context>(cxt);
        if(context == null || context.get() == null) {
            return;
        }

        try {
            Fabric.with(context.get(), new Crashlytics());
        }catch (Exception e){Crashlytics.logException(e);}

        // Each call that gets past this check replaces any ad from an earlier call, because
        // loadInterstitial destroys the old one first.
        if(ConfigUtils.isAdsAllowed(context.get())) {
            try {
                // The flag is set before the load starts, so it is true even if the request later
                // fails; anything thrown while setting it is ignored and the load still runs.
                FlashlightApplication.adOnExitPending = true;
            } catch (Throwable e) {}

            loadInterstitial(context.get());
        }
    }

    private void loadInterstitial(Context cx) {
        if(cx == null) return;

        // Destroying the previous ad first keeps just one InterstitialAd alive, so
        // showInterstitial can only reach the newest request.
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }

        try {
            interstitialAd = new InterstitialAd(cx, "YOUR_FB_INTERSTITIAL_PLACEMENT_ID");
            interstitialAd.setAdListener(new InterstitialAdListener() {
                public void onInterstitialDisplayed(Ad ad) {
                    try {
                        HashMap<String, String> data = new HashMap<>();
                        data.put("value", "Displayed");
                        Analytics.logEvent(logTag, data);
                    }catch (Throwable e){}
                }

                public void onInterstitialDismissed(Ad ad) {
                }

                public void onError(Ad ad, AdError error) {
                    try {
                        HashMap<String, String> data = new HashMap<>();
                        data.put("value", "onError");
                        Analytics.logEvent(logTag, data);
                    }catch (Throwable e){}
                }

                public void onAdLoaded(Ad ad) {
                    try {
                        HashMap<String, String> data = new HashMap<>();
                        data.put("value", "onAdLoaded");
                        Analytics.logEvent(logTag, data);
                    }catch (Throwable e){}
                }

                public void onAdClicked(Ad ad) {
                    try {
                        HashMap<String, String> data = new HashMap<>();
                        data.put("value", "onAdClicked");
                        Analytics.logEvent(logTag, data);
                    }catch (Throwable e){}
                }
            });
            // loadAd only starts the request; the outcome comes back later through the listener
            // above.
            interstitialAd.loadAd();

            HashMap<String, String> data = new HashMap<>();
            data.put("value", "Request");
            Analytics.logEvent(logTag, data);
        }catch (Throwable e) {}
    }

    private InterstitialAd interstitialAd;

    /**
     * Returns true only when an ad is held, reports loaded and show has been called. Otherwise,
     * for example before the load finishes or after destroy, it returns false and does not start a
     * new load.
     */
    public boolean showInterstitial() {
        boolean result = false;
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            interstitialAd.show();
            result = true;
        }

        return result;
    }

    /**
     * After this, showInterstitial returns false until init loads a new ad.
     */
    public void destroy() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }
}
