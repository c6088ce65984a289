/*
 * Robolectric tests of the ad flow: the banner in the content area, the interstitial dialog after
 * a restart, when the interstitial helper runs an action for each AdState, and how
 * InterstitialHelperBase holds back a tapped item. Each test builds a Phone, which clears
 * AdManager.interstitialHelper, so the helper read after start belongs to this launch.
 */
package com.lannenix.free.ringtonenokia3310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private final Phone phone = new Phone();
    private ActivityController<Audio163192> controller;
    private StandInInterstitialHelper helper;
    /** For each run of the action: whether the ad request was still unanswered. */
    private final List<Boolean> runs = new ArrayList<>();

    @Before
    public void start() throws Exception {
        controller = phone.start();
        helper = AdManager.interstitialHelper;
    }

    /**
     * Forces the helper's state, then asks it to show an ad and run the action; each run records
     * whether the main looper still had work queued.
     */
    private boolean showAdThen(int state) {
        helper.state = state;
        return helper.showAdThen(controller.get(), () -> runs.add(!shadowOf(Looper.getMainLooper()).isIdle()));
    }

    @Test
    public void theAdAreaShowsTheBannerAndARestartShowsTheInterstitial() {
        LinearLayout ads = (LinearLayout) controller.get().findViewById(R.id.contentAdLayout);
        assertEquals("Ad", ((TextView) ads.getChildAt(0)).getText().toString());

        controller.stop().restart();
        phone.pump();
        AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ad.isShowing());
        assertEquals("Ad", shadowOf(ad).getMessage().toString());
    }

    @Test
    public void theActionRunsWhenTheProvidersStateSays() {
        assertTrue(showAdThen(AdState.RUN_BEFORE_AD));
        assertEquals(List.of(false), runs);
        phone.pump();

        // RUN_AFTER_REQUEST runs the action while the request is still queued on the main looper,
        // so this run records true.
        showAdThen(AdState.RUN_AFTER_REQUEST);
        assertEquals(List.of(false, true), runs);
        phone.pump();

        // RUN_ON_SHOWN defers the action: nothing runs until pumping shows the dialog, which takes
        // the count from 2 to 3.
        showAdThen(AdState.RUN_ON_SHOWN);
        assertEquals(2, runs.size());
        phone.pump();
        assertEquals(3, runs.size());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // With no ad loaded, RUN_ON_SHOWN_OR_FAILED still runs the action but RUN_ON_SHOWN does
        // not, which leaves the count at 4.
        helper.setAdLoaded(false);
        showAdThen(AdState.RUN_ON_SHOWN_OR_FAILED);
        phone.pump();
        assertEquals(4, runs.size());

        helper.setAdLoaded(false);
        showAdThen(AdState.RUN_ON_SHOWN);
        phone.pump();
        assertEquals(4, runs.size());
        assertTrue(helper.isAdAvailable());
    }

    @Test
    public void theStateReceiverKeepsTheItemPausedWhileOneIsAwaited() {
        // While awaitingItem is set, tapping row 2 leaves currentItem null; pressing pause then
        // makes that row current and clears the flag.
        InterstitialHelperBase.awaitingItem = true;
        Phone.row(controller.get(), 2).performClick();
        phone.pump();
        assertEquals(null, InterstitialHelperBase.currentItem);
        controller.get().findViewById(R.id.pause).performClick();
        phone.pump();
        assertEquals("Double chirp", InterstitialHelperBase.currentItem.title);
        assertFalse(InterstitialHelperBase.awaitingItem);
    }
}
