/*
 * Two Robolectric tests. The first starts the activity and checks the toolbar title, the presence
 * of the player controls and their initial play/pause visibility, that the list has one adapter
 * item per configured title, that the second row shows the second title and description, and that
 * the ad area holds a view. The second checks which decode format the Glide singleton was built
 * with.
 */
package com.lannenix.free.ringtonenokia3310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsToolbarControlsAndOneRowPerTone() throws Exception {
        AppCompatActivity activity = new Phone().<AppCompatActivity>start().get();

        assertEquals("Ringtones", activity.getSupportActionBar().getTitle());
        // Each id must resolve to a view in the started activity's layout; one assertion runs per
        // id.
        for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat,
                R.id.seekbar, R.id.time_current, R.id.time_total, R.id.track_title}) {
            assertNotNull(activity.findViewById(id));
        }
        // This is the not-playing start state: play is shown and pause is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

        String[] titles = activity.getResources().getStringArray(R.array.Audio163192_track_titles);
        String[] descriptions = activity.getResources().getStringArray(R.array.Audio163192_track_descriptions);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // This compares the adapter's item count, not the laid-out children, so rows below the
        // visible area still count.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        // The second laid-out child matches index 1 only while the list is unscrolled, and at
        // least two rows must be on screen or row is null.
        View row = list.getChildAt(1);
        assertEquals(titles[1], ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(descriptions[1], ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        LinearLayout ads = (LinearLayout) activity.findViewById(R.id.contentAdLayout);
        // This only checks that something was added to the ad container, not what it is.
        assertTrue(ads.getChildCount() > 0);
    }

    @Test
    public void glideTakesTheDecodeFormatFromTheManifestsModule() {
        // Glide.get builds the singleton on its first call, applying its configuration at that
        // point.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The method is called reflectively by name, so if Glide renames it the test fails at
        // runtime rather than at compile time.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
    }
}
