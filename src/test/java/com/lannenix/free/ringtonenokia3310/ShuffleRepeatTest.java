/*
 * Tests shuffle and repeat from three sides: the activity's indicator buttons and toolbar
 * submenus, the AudioService taken in setUp, and Playlist's own next and previous logic. click
 * performs a click and pumps. saved reads a key from the preferences file named after
 * AudioActivity. tint reads a private colour field by reflection. checked rebuilds the options
 * menu before reading a submenu item, so its check mark reflects the latest mode. The last two
 * tests build playlists directly through the playlist helper and use no activity state.
 */
package com.lannenix.free.ringtonenokia3310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShuffleRepeatTest {

    private Phone phone;
    private Audio163192 activity;
    private AudioService service;

    @Before
    public void start() throws Exception {
        phone = new Phone();
        activity = phone.<Audio163192>start().get();
        // The mode changes made through the activity are asserted on this service, so the service
        // must see the same shuffle and repeat state.
        service = phone.service(AudioService.class);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        phone.pump();
    }

    private String saved(String key) {
        return activity.getSharedPreferences("com.lannenix.free.ringtonenokia3310.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    private int tint(String field) {
        return ReflectionHelpers.getField(activity, field);
    }

    private int icon(int id) {
        // Returns the drawable resource id that the button's image was created from, so the repeat
        // icon can be compared with R.drawable ids.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private boolean checked(int menuId, int itemId) {
        // Invalidating and pumping rebuilds the menu. Without that, the check state read below
        // could be left over from an earlier mode.
        activity.invalidateOptionsMenu();
        phone.pump();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        return menu.findItem(menuId).getSubMenu().findItem(itemId).isChecked();
    }

    @Test
    public void shuffleButtonTogglesAndSharesItsOrderWithTheService() {
        // Row 0 is played first, so the service holds a playlist whose shuffle order can be
        // checked.
        Phone.row(activity, 0).performClick();
        phone.pump();

        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", saved("PLAYLIST_MODE"));
        // While shuffle is on, the button is tinted with activeTint using SRC_IN. When it is off,
        // inactiveTint is used instead.
        assertEquals(new PorterDuffColorFilter(tint("activeTint"), PorterDuff.Mode.SRC_IN),
                ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The shuffle order covers all four list rows.
        assertEquals(4, service.getPlaylist().shuffleOrder.size());
        assertTrue(checked(R.id.shuffle_mode, R.id.shuffle_mode_on));

        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", saved("PLAYLIST_MODE"));
        assertEquals(new PorterDuffColorFilter(tint("inactiveTint"), PorterDuff.Mode.SRC_IN),
                ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertTrue(checked(R.id.shuffle_mode, R.id.shuffle_mode_off));
    }

    @Test
    public void repeatButtonCyclesOffOneAllOff() {
        // Each click steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Every step shows its
        // own toast, saves its value, sets its icon and checks its submenu item.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", saved("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        assertTrue(checked(R.id.repeat_mode, R.id.repeat_mode_single));

        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", saved("REPEAT_MODE"));
        assertTrue(checked(R.id.repeat_mode, R.id.repeat_mode_off));
    }

    @Test
    public void playbackFollowsTheRepeatModeChosenInTheSubmenu() {
        // With single repeat, row 1 is still current and still playing 100 ms after the tone's
        // length, so it restarted instead of advancing.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        Phone.row(activity, 1).performClick();
        phone.pump();
        phone.idleFor(Phone.TONE_MILLIS + 100);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // With repeat all, finishing row 3, the last of four, wraps back to row 0.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        Phone.row(activity, 3).performClick();
        phone.pump();
        phone.idleFor(Phone.TONE_MILLIS + 100);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("ALL_TRACKS", saved("REPEAT_MODE"));
    }

    /**
     * Builds a playlist of size ASSET tones named t0, t1 and so on, with the given modes. With
     * SHUFFLE, build draws a shuffle order.
     */
    private static Playlist playlist(int size, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        builder.items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            builder.items.add(Phone.tone("t" + i, "T" + i, AudioItem.TrackType.ASSET));
        }
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        return builder.build();
    }

    @Test
    public void shuffleOrderIsAPermutationThatNextAndPreviousFollow() {
        Playlist playlist = playlist(5, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        List<Integer> sorted = new ArrayList<>(playlist.shuffleOrder);
        java.util.Collections.sort(sorted);
        // Sorted, the order must be exactly 0 to 4, so each index appears once.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), sorted);

        // The fixed order 3,0,4,1,2 replaces the random one. Index 0 sits at position 1, so next
        // moves to position 2, which is index 4. Two previous steps go back through 0 to 3. Index
        // 2 is last in the order, so with repeat OFF next returns false.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(3, 0, 4, 1, 2));
        playlist.setCurrentIndex(0);
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(4, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
    }

    @Test
    public void repeatModesDecideWhatFollowsTheEnd() {
        // With ONE_TRACK, a COMPLETED advance stays on index 2. A MANUAL next from the last index
        // wraps to 0 instead.
        Playlist playlist = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        playlist.setCurrentIndex(2);
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        // With ALL_TRACKS, completion at index 2 wraps to 0, and previous from 0 wraps back to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        // With OFF, completion at the last index returns false and leaves the index at 2.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
    }
}
