/*
 * Robolectric tests of playback driven from the screen: tapping rows, the play, pause, prev and
 * next buttons, the stop menu entry, seeking with the bar, retries after errors, and each
 * context-menu action on a row. Every tone lasts Phone.TONE_MILLIS on the shadow player, and
 * Phone.idleFor moves the clock forward so tones can end and the next one begin.
 */
package com.lannenix.free.ringtonenokia3310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Phone phone;
    private ActivityController<Audio163192> controller;
    private Audio163192 activity;
    private AudioService service;

    /**
     * A new Phone per test; the activity and service come up with the default playlist, whose rows
     * 0 to 2 are Classic ring, Short beep and Double chirp.
     */
    @Before
    public void start() throws Exception {
        phone = new Phone();
        controller = phone.start();
        activity = controller.get();
        service = phone.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void tap(int row) {
        Phone.row(activity, row).performClick();
        phone.pump();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        phone.pump();
    }

    @Test
    public void tappingARowPlaysItsToneAndTheNextFollows() {
        tap(1);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Short beep", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // The bar's maximum is the tone's length in ms, and 3000 ms shows as 0:03.
        assertEquals(Phone.TONE_MILLIS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:03", text(R.id.time_total));
        // One second of clock moves the shown position to 0:01.
        phone.idleFor(1000);
        assertEquals("0:01", text(R.id.time_current));

        // Another 3000 ms passes the end at 3000, so playback moves on to row 2.
        phone.idleFor(Phone.TONE_MILLIS);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Double chirp", text(R.id.track_title));
    }

    @Test
    public void theEndOfTheLastToneStopsWithRepeatOff() {
        // Row 3 is the last; running past its end with repeat off stops playback and resets the
        // time to 0:00.
        tap(3);
        phone.idleFor(Phone.TONE_MILLIS + 100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void aToneThatCannotPlaySendsErrorWhoseMessageIsTheTitle() throws Exception {
        // The service goes first, then a one-row playlist with a missing asset is saved and a new
        // Phone relaunches the app on it.
        phone.destroy(AudioService.class);
        Phone.savePlaylist(activity, Phone.tone("missing.wav", "Missing", AudioItem.TrackType.ASSET));
        phone = new Phone();
        activity = phone.<Audio163192>start().get();
        service = phone.service(AudioService.class);

        tap(0);

        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(activity.getString(R.string.unable_to_play_track, "Missing"), text(R.id.track_title));
        // A retryCount of 1 shows one retry was made before giving up.
        assertEquals(1, service.retryCount);
    }

    @Test
    public void aTapOnThePausedRowResumesItAndOnAnotherRowPlaysThatTone() {
        tap(2);
        phone.idleFor(1000);
        click(R.id.pause);
        // Tapping the paused row resumes where it stopped, so the position is at least the 1000 ms
        // already played.
        tap(2);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(service.getCurrentPosition() >= 1000);

        click(R.id.pause);
        // Tapping another row while paused starts that tone from its beginning.
        tap(0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Classic ring", text(R.id.track_title));
        assertTrue(service.getCurrentPosition() < 1000);
    }

    @Test
    public void theNextTonePlaysAfterARestartOfTheScreenAndAfterClearPosition() {
        tap(0);
        // Stopping and starting the screen leaves the service playing, so the tone still ends and
        // row 1 follows.
        controller.stop();
        controller.start();
        phone.pump();
        phone.idleFor(Phone.TONE_MILLIS);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // Group 18 on row 1, clear position, must not stop playback from moving on to row 2.
        activity.onContextItemSelected(Phone.entry(Phone.contextMenu(activity, 1), 18));
        phone.pump();
        phone.idleFor(Phone.TONE_MILLIS);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void aToneThatFailsWhilePlayingIsRetriedOnceThenSendsError() {
        // Every prepared tone fails 1000 ms in, so the first failure is retried and playback still
        // reads Playing at 1100 ms; the retried tone fails again before 2200 ms, which stops
        // playback with the error text.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Phone.TONE_MILLIS, 0);
            info.scheduleErrorAtOffset(1000, 1, 0);
            return info;
        });
        tap(0);
        phone.idleFor(1100);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        phone.idleFor(1100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(activity.getString(R.string.unable_to_play_track, "Classic ring"), text(R.id.track_title));
    }

    @Test
    public void pauseBlinksThePlayResumesStopResets() {
        tap(0);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused, the current time blinks: hidden after 500 ms, shown again after another
        // 500.
        phone.idleFor(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        phone.idleFor(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        phone.idleFor(1200);
        // The stop entry of the options menu stops playback and resets the shown time.
        shadowOf(activity).clickMenuItem(R.id.stop);
        phone.pump();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void prevAndNextMovePlaybackAndDraggingSeeks() {
        tap(1);
        click(R.id.next);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Double chirp", text(R.id.track_title));
        // From row 1, next goes to 2 and two prevs come back to 0, with playback still running at
        // the end.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // A user drag to 2000 seeks the player there and updates the shown time to 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        phone.pump();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void prevAndNextOnlyMoveTheSelectionWhileAnotherListPlays() {
        // While the service holds another list, prev and next only move the shown list's
        // selection, here from 1 to 2 and back, and start nothing.
        Playlist other = new Playlist.PlaylistBuilder("other", "other").build();
        service.setPlaylist(other);
        Playlist shown = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
        shown.setCurrentIndex(1);

        click(R.id.next);
        assertEquals(2, shown.getCurrentIndex());
        click(R.id.prev);
        assertEquals(1, shown.getCurrentIndex());
        assertEquals(other, service.getPlaylist());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        // With nothing playing, going to the current track only shows the no-current-track toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuPlaybackActsOnItsRow() {
        ContextMenu menu = Phone.contextMenu(activity, 2);
        // A row that is not playing offers no group 16, pause; group 15 plays it.
        assertNull(Phone.entry(menu, 16));
        activity.onContextItemSelected(Phone.entry(menu, 15));
        phone.pump();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        phone.idleFor(1000);
        activity.onContextItemSelected(Phone.entry(Phone.contextMenu(activity, 2), 16));
        phone.pump();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        // Row 1 is not the current row, so it offers no group 17, stop.
        assertNull(Phone.entry(Phone.contextMenu(activity, 1), 17));

        // Group 18 on the paused row resets its position to 0.
        activity.onContextItemSelected(Phone.entry(Phone.contextMenu(activity, 2), 18));
        phone.pump();
        assertEquals(0, service.getCurrentPosition());

        activity.onContextItemSelected(Phone.entry(Phone.contextMenu(activity, 2), 15));
        phone.pump();
        phone.idleFor(1000);
        // Group 14 on the playing row starts it over: the position falls below 1000 and it keeps
        // playing.
        activity.onContextItemSelected(Phone.entry(Phone.contextMenu(activity, 2), 14));
        phone.pump();
        assertTrue(service.getCurrentPosition() < 1000);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // Group 17 stops it.
        activity.onContextItemSelected(Phone.entry(Phone.contextMenu(activity, 2), 17));
        phone.pump();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }
}
