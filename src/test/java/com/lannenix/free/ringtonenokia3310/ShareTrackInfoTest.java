/*
 * Checks the share action and the track-info dialog that the activity opens from its toolbar and
 * from its list's context menu. streamServer starts a JDK HttpServer on the loopback address that
 * answers /7.html with a fixed page, counts every request in statusRequests, and returns a stream
 * URL on the same port. stopServer shuts the server after each test. trackInfo picks context entry
 * 6 for a row and returns the newest dialog. That dialog is a progress dialog until a pump lets
 * the info task finish. Tests then read the dialog's text views or the activity's trackInfo
 * fields.
 */
package com.lannenix.free.ringtonenokia3310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ShareTrackInfoTest {

    private final Phone phone = new Phone();
    private HttpServer server;
    private final AtomicInteger statusRequests = new AtomicInteger();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * A stream server on this machine whose status page answers with the given body.
     */
    private String streamServer(final String statusPage) throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /7.html is served, while the returned URL ends in /stream. The single request
        // counted later shows that the status is fetched from this page on the stream's host and
        // port.
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] body = statusPage.getBytes("UTF-8");
            // The content length is the UTF-8 byte count, which matches what is written below.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static Dialog trackInfo(Audio163192 activity, int row) {
        activity.onContextItemSelected(Phone.entry(Phone.contextMenu(activity, row), 6));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void shareSendsListeningToText() throws Exception {
        Audio163192 activity = phone.<Audio163192>start().get();
        // Entry 4 on row 2 sends a plain-text share that names that row's tone.
        activity.onContextItemSelected(Phone.entry(Phone.contextMenu(activity, 2), 4));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Double chirp", share.getStringExtra(Intent.EXTRA_TEXT));

        // Before any row has played, the toolbar share names the list itself, "Ringtones". After
        // row 1 plays, it names that tone.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Ringtones", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        Phone.row(activity, 1).performClick();
        phone.pump();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Short beep", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsProgressThenTheToneWithEmptySectionsHidden() throws Exception {
        Audio163192 activity = phone.<Audio163192>start().get();
        // The first dialog is a ProgressDialog. The tone's own dialog only becomes the latest
        // after the pump.
        assertTrue(trackInfo(activity, 0) instanceof ProgressDialog);
        phone.pump();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Classic ring", text(info, R.id.title_text));
        assertEquals("Two alternating tones", text(info, R.id.description_text));
        // This tone has no artist and no stream status, so both of those sections are hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheTask() throws Exception {
        Audio163192 activity = phone.<Audio163192>start().get();
        Dialog progress = trackInfo(activity, 0);
        // Cancelling before the task finishes means no further dialog appears after the pump, and
        // showingTrackInfo is false.
        progress.cancel();
        phone.pump();
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void aStreamShowsItsServersStatusAndAFailedStreamIsNotAskedAgain() throws Exception {
        // The asserted lines map onto this body as 5 listeners, 9 peak, 100 max, 3 unique, 128
        // kbps and the song "Some song". The remaining 1 goes with "Status: online".
        String online = streamServer("<html><body>5,1,9,100,3,128,Some song</body></html>");
        // Nothing listens on port 1, so the status fetch for the second tone fails.
        Phone.savePlaylist(phone.app, Phone.tone(online, "Radio", AudioItem.TrackType.STREAM),
                Phone.tone("http://127.0.0.1:1/down", "Down", AudioItem.TrackType.STREAM));
        Audio163192 activity = phone.<Audio163192>start().get();

        trackInfo(activity, 0);
        phone.pump();
        Dialog info = ShadowDialog.getLatestDialog();
        // The title joins the tone name and the current song with a blank line between them.
        assertEquals("Radio\n\nSome song", text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.contains("Status: online") && status.contains("Listeners: 5 (3 unique)")
                && status.contains("Peak listeners: 9") && status.contains("Max listeners: 100")
                && status.contains("Bitrate: 128 kbps"));
        info.dismiss();

        // Robolectric prepares a managed dialog only when it creates it, so the fields tell what the
        // shown dialog is given.
        trackInfo(activity, 1);
        phone.pump();
        // After the failed fetch, lastErrorHtml holds the stream URL, the title is just the tone
        // name, and the status text is empty.
        assertEquals("http://127.0.0.1:1/down", activity.lastErrorHtml);
        assertEquals("Down", activity.trackInfoTitle);
        assertEquals("", activity.trackInfoShoutcast);
        // Clearing the title and reopening shows the dialog gets refilled. No new task starts for
        // the failed URL, and statusRequests stays at 1, the first tone's request only.
        activity.trackInfoTitle = null;
        trackInfo(activity, 1);
        assertEquals(null, activity.trackInfoTask);
        phone.pump();
        assertEquals("Down", activity.trackInfoTitle);
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void recreateKeepsTheInfoDialogAndTheTitleAndPauseKeepsTheListPosition() throws Exception {
        ActivityController<Audio163192> controller = phone.start();
        // Opens info for row 3 and plays row 1, then recreates the activity.
        trackInfo(controller.get(), 3);
        phone.pump();
        Phone.row(controller.get(), 1).performClick();
        phone.pump();

        Audio163192 old = controller.get();
        // The new instance must still show the info dialog with its title, keep the playing
        // track's title, and have listIndex stored in its preferences.
        controller.recreate();
        phone.pump();
        Audio163192 activity = controller.get();
        assertNotSame(old, activity);
        assertTrue(activity.showingTrackInfo);
        assertEquals("Low buzz", activity.trackInfoTitle);
        assertEquals("Short beep", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertTrue(activity.getPreferences(0).contains("listIndex"));
    }
}
