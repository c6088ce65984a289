package com.lannenix.free.ringtonenokia3310;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	
	boolean enabled = true;
	
	static boolean paused;
	
	/**
	 * The service's current item, captured from a state broadcast when playback pauses.
	 */
	static AudioItem currentItem;
	
	/**
	 * Whether the next pause broadcast should update the current item.
	 */
	static boolean awaitingItem;
	
	/**
	 * A reference to the service broadcast receiver.
	 */
	private static AudioServiceReceiver audioReceiver;
	
	/**
	 * The action to run once the current ad state allows it.
	 */
	private Runnable pendingAction;
	
	static Context appContext;
	
	/**
	 * This method should attempt to show an ad, and return true if the ad is being shown.
	 * @param activity The Activity to show the ad from.
	 * @return True if the ad is being shown, false otherwise.
	 */
	protected abstract boolean showAd(Activity activity);
	
	/**
	 * Returns one of the AdState constants, telling when the pending action should run.
	 * @return An int representing the AdState.
	 */
	protected abstract int getState();
	
	protected abstract boolean isAdAvailable();
	
	protected abstract boolean canShowAd(Activity activity);
	
	protected void onAdDismissed(Activity activity) {
		// Do nothing. May be overridden by subclasses.
	}
	
	/**
	 * Tries to show an ad and runs the action at the point the provider's AdState asks for.
	 * @param activity The Activity used to display the ad from.
	 * @param action The action to run.
	 * @return True if the ad is being displayed, false otherwise.
	 */
	public final boolean showAdThen(Activity activity, Runnable action) {
		// A new call replaces any action still pending from an earlier call, and the replaced
		// action never runs.
		pendingAction = action;
		int state = getState();
		
		if ( state == AdState.RUN_BEFORE_AD ) {
			// No need to wait for the ad.
			runPendingAction();
			
			AdManager.onAdCycleUpdate();
		}
		
		boolean showing = showAd(activity);
		
		// runPendingAction clears the action after running it, so an action already run before the
		// ad does not run twice here. The state is read again after showAd.
		if ( !showing || getState() == AdState.RUN_AFTER_REQUEST ) {
			// Wasn't shown, or the action is due right after the show request.
			runPendingAction();
			
			AdManager.onAdCycleUpdate();
		}
		
		return showing;
	}
	
	/**
	 * Runs the pending action waiting for an ad being shown or failing to being shown.
	 */
	private void runPendingAction() {
		if ( pendingAction != null ) {
			// The action is cleared only after run() returns, so an exception from it leaves the
			// action pending.
			pendingAction.run();
			pendingAction = null;
		}
	}
	
	/**
	 * Notifies the helper that the ad was shown.
	 */
	protected final void onAdShown() {
		if ( getState() == AdState.RUN_ON_SHOWN || getState() == AdState.RUN_ON_SHOWN_OR_FAILED ) {
			runPendingAction();
		}
		
		AdManager.onAdCycleUpdate();
	}
	
	/**
	 * Notifies the helper that the ad failed to display.
	 */
	protected final void onAdFailed() {
		// With RUN_ON_SHOWN a failure leaves the action pending until the next showAdThen replaces
		// it.
		if ( getState() == AdState.RUN_ON_SHOWN_OR_FAILED ) {
			runPendingAction();
		}
		
		AdManager.onAdCycleUpdate();
	}
	
	/**
	 * Registers a broadcast receiver for the audio service. The method is static and will only register
	 * once - calling within the code of each provider is acceptable.
	 * @param context The Context used to register the broadcast.
	 */
	static void registerStateReceiver(Context context) {
		// If there is no audio receiver registered, then register a new one.
		if ( audioReceiver == null ) {
			// Register broadcast receiver to receive app state updates
			IntentFilter filter = new IntentFilter("com.lannenix.free.ringtonenokia3310.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// The field is static, so one receiver serves every helper instance and later calls do
			// nothing.
			audioReceiver = new AudioServiceReceiver();
			
			context.registerReceiver(audioReceiver, filter);
		}
	}
	
	/**
	 * Unregisters the broadcast receiver for the audio service.
	 * @param context The Context used to unregister the broadcast.
	 */
	static void unregisterStateReceiver(Context context) {
		// If there is an audio receiver registered, then unregister it and set to null.
		if ( audioReceiver != null ) {
			try {
				context.unregisterReceiver(audioReceiver);
			} catch ( IllegalArgumentException e ) {
				// Receiver was not registered.
                e.printStackTrace();
			}
			
			// Cleared even when unregistering threw, so the next registerStateReceiver call
			// registers again.
			audioReceiver = null;
		}
	}
	
	/**
	 * This receiver stores the service's current item when playback pauses while an item is awaited.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ( intent != null ) {
				String action = intent.getAction();
				
				if ( "com.lannenix.free.ringtonenokia3310.broadcast.STATE_CHANGED".equals(action) ) {
					// valueOf throws if the STATE extra is missing or names no constant, and
					// nothing here catches it.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.lannenix.free.ringtonenokia3310.extra.STATE"));
                    switch (state) {
                        case Paused:
                            // Only the first Paused broadcast after awaitingItem is set stores an
                            // item. Other states are ignored.
                            if (awaitingItem) {
                                // Null when the broadcast carries no CURRENT_ITEM extra.
                                currentItem = intent.getParcelableExtra("com.lannenix.free.ringtonenokia3310.extra.CURRENT_ITEM");
                                awaitingItem = false;
                            }
                            break;
                    }

                }
			}
		}
		
	}
	
}
