package com.lannenix.free.ringtonenokia3310;

/**
 * When InterstitialHelperBase.showAdThen runs its action, as a provider's getState() tells.
 */
public final class AdState {

    private AdState() {
    }

    /** Run the action before the ad is shown. */
    public static final int RUN_BEFORE_AD = 0;
    /** Run the action right after the ad was asked for. */
    public static final int RUN_AFTER_REQUEST = 1;
    /** Run the action once the ad shows; a failed ad leaves it pending. */
    public static final int RUN_ON_SHOWN = 2;
    /** Run the action once the ad shows or fails to. */
    public static final int RUN_ON_SHOWN_OR_FAILED = 3;
}
