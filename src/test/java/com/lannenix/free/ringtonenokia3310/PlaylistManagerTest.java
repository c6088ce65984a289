/*
 * Exercises the playlist manager service by sending it start intents and reading back the
 * broadcasts it sends and the status it saves. send builds an intent whose action is PREFIX plus
 * "action." plus a verb, and adds the file name and maximum age as extras. lastBroadcast scans the
 * recorded broadcasts from newest to oldest and returns the first one whose action starts with
 * PREFIX, so broadcasts from other parts of the app are skipped. Each test sends, calls
 * phone.pump, and only then asserts. The loaded playlist is static state on the manager, so tests
 * set it explicitly before a save or an expand.
 */
package com.lannenix.free.ringtonenokia3310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * This prefix is used both for the actions the tests send and for the broadcasts they expect
     * back. It includes the Audio163192 segment, which EXTRA does not.
     */
    private static final String PREFIX = "com.lannenix.free.ringtonenokia3310.Audio163192.PlaylistManager.";
    private static final String EXTRA = "com.lannenix.free.ringtonenokia3310.PlaylistManager.extra.";
    /**
     * This is the playlist file that the first start writes into the app's files directory, as the
     * first test checks.
     */
    private static final String FILE = "Audio163192_playlist.json";

    private Phone phone;

    @Before
    public void setUp() {
        phone = new Phone();
    }

    /**
     * maxAge is in milliseconds. A value of 0 still lets a file saved just before load normally. A
     * value of 5, after a 20 ms pause, produces STALE.
     */
    private void send(String action, String fileName, long maxAge) {
        Intent intent = new Intent(PREFIX + "action." + action, null, phone.app, Audio163192_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        phone.app.startService(intent);
    }

    /**
     * Returns null when no matching broadcast was sent. Callers call getAction on the result
     * directly, so a missing broadcast fails the test with an exception.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(phone.app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().startsWith(PREFIX)) {
                return sent.get(i);
            }
        }
        return null;
    }

    private PlaylistStatus status() {
        return Audio163192_PlaylistManager.readStatus(phone.app);
    }

    @Test
    public void firstStartExpandsTheArraysSavesAndTheNextLoadIsFresh() throws Exception {
        Audio163192 activity = phone.<Audio163192>start().get();
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(new File(phone.app.getFilesDir(), FILE).exists());
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());

        // The broadcast count is taken before the LOAD, so get(sent) picks the first broadcast the
        // LOAD produced and skips whatever the start-up expand and save sent.
        int sent = shadowOf(phone.app).getBroadcastIntents().size();
        // A maximum age of 60000 ms, one minute, is far longer than the time since the start-up
        // save, so the file counts as fresh.
        send("LOAD", FILE, 60000);
        phone.pump();
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", shadowOf(phone.app).getBroadcastIntents().get(sent).getAction());
    }

    @Test
    public void aSavedPlaylistLoadsBackWithItsTonesOrderIndexAndModes() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        // The two tones use different track types, so the round trip covers more than one kind of
        // item.
        builder.items = Arrays.asList(Phone.tone("a.wav", "A", AudioItem.TrackType.ASSET),
                Phone.tone("http://127.0.0.1/b.mp3", "B", AudioItem.TrackType.WEB));
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.currentIndex = 1;
        Playlist saved = builder.build();
        Audio163192_PlaylistManager.setLoadedPlaylist(saved);
        send("SAVE", "copy.json", 0);
        phone.pump();
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());

        // Clearing the loaded playlist first means getLoadedPlaylist afterwards can only return
        // what was read from copy.json, not the object set before the save.
        Audio163192_PlaylistManager.setLoadedPlaylist(null);
        send("LOAD", "copy.json", 0);
        phone.pump();
        Playlist loaded = Audio163192_PlaylistManager.getLoadedPlaylist();
        assertEquals(saved.items, loaded.items);
        // The loaded playlist must keep the saved shuffle order rather than draw a new one.
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertTrue(loaded.matches(saved));
    }

    @Test
    public void loadTellsStaleMissingDamagedAndBadInputApart() throws Exception {
        Audio163192_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder("id", "name").build());
        send("SAVE", "old.json", 0);
        phone.pump();
        // The 20 ms pause makes old.json older than the 5 ms maximum age passed to the following
        // LOAD, so that load reports STALE.
        Thread.sleep(20);
        send("LOAD", "old.json", 5);
        phone.pump();
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        // none.json is never written, which separates NOT_FOUND from the parse failure below.
        send("LOAD", "none.json", 0);
        phone.pump();
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        // Writes truncated JSON, an array that is opened but never closed, in private mode 0. The
        // file exists, but reading it gives ERROR_LOADING rather than NOT_FOUND.
        try (FileOutputStream out = phone.app.openFileOutput("damaged.json", 0)) {
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        send("LOAD", "damaged.json", 0);
        phone.pump();
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        // An empty file name reports the same ERROR_LOADING status as a damaged file.
        send("LOAD", "", 0);
        phone.pump();
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        // With no playlist loaded, an EXPAND request reports ERROR_EXPANDING.
        Audio163192_PlaylistManager.setLoadedPlaylist(null);
        send("EXPAND", FILE, 0);
        phone.pump();
        assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelDuringALoadGivesCancelledLoading() throws Exception {
        Audio163192_PlaylistManager manager = phone.service(Audio163192_PlaylistManager.class);
        final CountDownLatch release = new CountDownLatch(1);
        // Reads the service's private worker looper by reflection and posts a task that blocks on
        // the latch. The LOAD queued behind that task cannot start before the CANCEL has arrived.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        new Handler(worker).post(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        send("LOAD", FILE, 0);
        send("CANCEL", FILE, 0);
        // Both intents are handed to the service while the worker is still blocked. Only after
        // that is the latch released, so the queued load runs after the cancel.
        phone.deliver();
        release.countDown();
        phone.pump();
        // A cancelled load is reported with the ERROR action and the status CANCELLED_LOADING, not
        // with PLAYLIST_NOT_LOADED.
        assertEquals(PREFIX + "broadcast.ERROR", lastBroadcast().getAction());
        assertEquals("CANCELLED_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheListIsExpanded() throws Exception {
        Audio163192 activity = phone.<Audio163192>start().get();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Right after the click, refresh carries an action view, the spinner, while the expand is
        // still queued, and the status stays SAVED.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, status());

        // Once pumped, the action view is cleared again and the last broadcast is PLAYLIST_SAVED.
        phone.pump();
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
    }
}
