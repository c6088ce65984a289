package com.lannenix.free.ringtonenokia3310;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Puts the ad network's banner into a screen and shows its interstitials. The network here is the
 * stand-in in stubs/.
 */
public final class AdManager {

    static StandInInterstitialHelper interstitialHelper;
    private static WeakReference<Activity> activityRef = new WeakReference<>(null);

    private AdManager() {
    }

    public static void setupAds(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.addView(new StandInBannerView(activity));
        }
        activityRef = new WeakReference<>(activity);
        if (interstitialHelper == null) {
            interstitialHelper = new StandInInterstitialHelper(activity.getApplicationContext());
        }
    }

    /**
     * Shows an interstitial when the user comes back to the screen.
     */
    public static void handleRestart() {
        Activity activity = activityRef.get();
        if (activity != null && interstitialHelper != null) {
            interstitialHelper.showAdThen(activity, null);
        }
    }

    /**
     * Called whenever an ad cycle moves on (the action ran, an ad showed or failed): loads the next
     * interstitial once the last one is used. Calling it again does nothing more.
     */
    static void onAdCycleUpdate() {
        if (interstitialHelper != null && !interstitialHelper.isAdAvailable()) {
            interstitialHelper.loadAd();
        }
    }
}
