/*
 * STAND-IN: not an ad network. In place of an ad network's interstitial it "shows" a plain
 * placeholder dialog, so that InterstitialHelperBase.showAdThen runs as it would with a provider.
 */
package com.lannenix.free.ringtonenokia3310;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class StandInInterstitialHelper extends InterstitialHelperBase {

    /** The AdState constant this provider reports. */
    int state = AdState.RUN_ON_SHOWN_OR_FAILED;
    private boolean adLoaded = true;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public StandInInterstitialHelper(Context context) {
        registerStateReceiver(context);
    }

    /**
     * Asks for the ad; like a network's, the ad shows or fails a moment later.
     */
    @Override
    protected boolean showAd(final Activity activity) {
        if (!canShowAd(activity)) {
            return false;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isAdAvailable() || activity.isFinishing()) {
                    onAdFailed();
                    return;
                }
                adLoaded = false;
                new AlertDialog.Builder(activity)
                        .setMessage("Ad")
                        .setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                onAdDismissed(activity);
                            }
                        })
                        .show();
                onAdShown();
            }
        });
        return true;
    }

    @Override
    protected int getState() {
        return state;
    }

    @Override
    protected boolean isAdAvailable() {
        return adLoaded;
    }

    @Override
    protected boolean canShowAd(Activity activity) {
        return enabled && !activity.isFinishing();
    }

    void loadAd() {
        adLoaded = true;
    }

    /** Lets a test stand for a network that has no ad to give. */
    void setAdLoaded(boolean loaded) {
        adLoaded = loaded;
    }
}
