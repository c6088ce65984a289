/*
 * Robolectric tests of the download cache against a local HTTP server: downloading and deleting
 * through a row's context menu, playing the downloaded copy, files removed behind the cache's
 * back, HTTP and content-type errors, cancelling a download in flight, and saving the cache on
 * destroy. Results are read from the state broadcasts the app sends and from the files on disk.
 */
package com.lannenix.free.ringtonenokia3310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    private static final String BROADCAST = "com.lannenix.free.ringtonenokia3310.AudioCache.broadcast.";

    private final Phone phone = new Phone();
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private ActivityController<Audio163192> controller;
    private Audio163192 activity;
    private AudioCacheService cache;

    @Before
    public void start() throws Exception {
        // The cache folder is on the phone's external storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free loopback port, which is read back below into base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every answer is 20000 zero bytes sent as two halves of 10000, so a complete download
            // is exactly 20000 bytes long.
            byte[] body = new byte[20000];
            // Paths ending in .html get text/html, which the cache turns into an error as a test
            // below expects; every other path claims audio/wav.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/wav");
            if (path.endsWith("missing.wav")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // A length of 0 makes the server send chunks, so slow.wav has no known size while it
            // waits between its halves.
            exchange.sendResponseHeaders(200, path.endsWith("slow.wav") ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 10000);
                out.flush();
                // slow.wav signals after its first half, then holds the second half until the test
                // releases it or ten seconds pass.
                if (path.endsWith("slow.wav")) {
                    slowStarted.countDown();
                    slowRelease.await(10, TimeUnit.SECONDS);
                }
                out.write(body, 10000, 10000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The playlist rows are 0 ring, 1 missing, 2 page and 3 slow; the list is saved before
        // start so that the activity loads it.
        Phone.savePlaylist(phone.app, Phone.tone(base + "ring.wav", "Web ring", AudioItem.TrackType.WEB),
                Phone.tone(base + "missing.wav", "Missing", AudioItem.TrackType.WEB),
                Phone.tone(base + "page.html", "Page", AudioItem.TrackType.WEB),
                Phone.tone(base + "slow.wav", "Slow", AudioItem.TrackType.WEB));
        controller = phone.start();
        activity = controller.get();
        cache = phone.service(AudioCacheService.class);
    }

    @After
    public void stopServer() {
        // Releasing the latch first lets a held slow.wav handler finish before the server stops.
        slowRelease.countDown();
        server.stop(0);
    }

    /**
     * Collects, in send order, the status extra of every STATUS_CHANGE broadcast for the uri.
     */
    private List<String> statuses(String uri) {
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(phone.app).getBroadcastIntents()) {
            if ((BROADCAST + "STATUS_CHANGE").equals(intent.getAction())
                    && uri.equals(intent.getStringExtra("com.lannenix.free.ringtonenokia3310.extra.FILE"))) {
                states.add(intent.getStringExtra("com.lannenix.free.ringtonenokia3310.extra.STATUS"));
            }
        }
        return states;
    }

    private boolean sent(String name) {
        for (Intent intent : shadowOf(phone.app).getBroadcastIntents()) {
            if ((BROADCAST + name).equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadFromTheContextMenuThenDelete() {
        // The cache loaded its file at start; row 0 offers group 12, download, but not group 19,
        // delete, while nothing is cached.
        assertEquals("Audio163192_cache.dat", cache.lastLoadedName);
        assertNull(Phone.entry(Phone.contextMenu(activity, 0), 19));
        activity.onContextItemSelected(Phone.entry(Phone.contextMenu(activity, 0), 12));
        phone.pump();

        String uri = base + "ring.wav";
        // The ring download broadcasts exactly these three states, in this order.
        assertEquals(java.util.Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        File file = new File(cache.getFilePath(uri));
        assertEquals(20000, file.length());
        assertTrue(cache.isCached(uri));

        // Asking again for a cached uri answers with ALREADY_IN_CACHE instead of a new download.
        cache.download(uri, false, false);
        assertTrue(sent("ALREADY_IN_CACHE"));

        // Deleting removes the file and puts the download entry back on the menu.
        activity.onContextItemSelected(Phone.entry(Phone.contextMenu(activity, 0), 19));
        phone.pump();
        assertFalse(file.exists());
        assertTrue(sent("DELETED"));
        assertNotNull(Phone.entry(Phone.contextMenu(activity, 0), 12));
    }

    private DataSource playing() {
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(phone.service(AudioService.class), "player")).getDataSource();
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        String uri = base + "ring.wav";
        Phone.row(activity, 0).performClick();
        phone.pump();
        // Before any download, the player streams straight from the web uri.
        assertEquals(DataSource.toDataSource(uri), playing());

        // Group 11 downloads and plays: after the pump the player has switched to the cached file
        // and the title stays the same.
        activity.onContextItemSelected(Phone.entry(Phone.contextMenu(activity, 0), 11));
        phone.pump();
        assertEquals(AudioService.PlaybackState.Playing, phone.service(AudioService.class).getState());
        assertEquals(DataSource.toDataSource(cache.getFilePath(uri)), playing());
        assertEquals("Web ring", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void aFileDeletedWhileTheAppWasClosedIsOfferedForDownloadOnceTheCacheHasLoaded() throws Exception {
        String uri = base + "ring.wav";
        cache.download(uri, false, false);
        phone.pump();
        File file = new File(cache.getFilePath(uri));
        // Destroying both the activity and the cache service, then deleting the file, stands for a
        // closed app; the new Phone reloads the saved cache file and must notice the file is gone.
        controller.pause().stop().destroy();
        phone.destroy(AudioCacheService.class);
        assertTrue(file.delete());

        Phone next = new Phone();
        activity = next.<Audio163192>start().get();
        assertEquals("Audio163192_cache.dat", next.service(AudioCacheService.class).lastLoadedName);
        assertNotNull(Phone.entry(Phone.contextMenu(activity, 0), 12));
        assertNull(Phone.entry(Phone.contextMenu(activity, 0), 19));
    }

    @Test
    public void aFileDeletedWhileOnlyTheScreenWasClosedIsOfferedForDownloadAgain() throws Exception {
        String uri = base + "ring.wav";
        cache.download(uri, false, false);
        phone.pump();
        // Here only the activity goes while the cache service lives on, so the new screen must
        // still check the file on disk.
        controller.pause().stop().destroy();
        assertTrue(new File(cache.getFilePath(uri)).delete());

        activity = phone.<Audio163192>start().get();
        assertNotNull(Phone.entry(Phone.contextMenu(activity, 0), 12));
    }

    @Test
    public void anHttpErrorOrARefusedTypeIsAnError() {
        cache.download(base + "missing.wav", false, false);
        cache.download(base + "page.html", false, false);
        phone.pump();
        // The second status for each uri is ERROR, and the refused page leaves no file behind.
        assertEquals("ERROR", statuses(base + "missing.wav").get(1));
        assertEquals("ERROR", statuses(base + "page.html").get(1));
        assertFalse(new File(cache.getFilePath(base + "page.html")).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = base + "slow.wav";
        cache.download(uri, false, false);
        // deliver only hands over the start intent; the loop below idles the main looper by hand,
        // up to 500 times 10 ms, until the state reads DOWNLOADING.
        phone.deliver();
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        for (int wait = 0; wait < 500 && cache.getState(uri) != CacheItem.CacheState.DOWNLOADING; wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getState(uri));

        // Group 13 on row 3, the slow tone, cancels; the held half is released only after the
        // cancel is delivered, so the download is stopped mid-stream.
        activity.onContextItemSelected(Phone.entry(Phone.contextMenu(activity, 3), 13));
        phone.deliver();
        slowRelease.countDown();
        phone.pump();
        // The cancelled download ends CANCELLED and leaves no partial file.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getState(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void theCacheIsSavedOnDestroyAndLoadsBackWhole() {
        cache.download(base + "ring.wav", false, false);
        phone.pump();
        // A set progress of 1234 checks that progress survives the save and the load.
        cache.setProgress(base + "ring.wav", 1234);
        String path = cache.getFilePath(base + "ring.wav");
        phone.destroy(AudioCacheService.class);
        assertTrue(new File(phone.app.getFilesDir(), "Audio163192_cache.dat").exists());

        // After destroy, service() builds a new instance; startLoad reads the file written on
        // destroy, and state, cached flag, progress and path must all match.
        AudioCacheService loaded = phone.service(AudioCacheService.class);
        loaded.startLoad("Audio163192_cache.dat");
        phone.pump();
        CacheItem item = loaded.getItem(base + "ring.wav");
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertEquals(1234, item.progress);
        assertEquals(path, item.filePath);
    }
}
