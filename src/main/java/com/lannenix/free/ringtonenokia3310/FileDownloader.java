/*
 * Downloads one web address per request into a sibling .part file and renames it to the target
 * path once complete, reporting each outcome as a broadcast whose action ends in DOWNLOADING,
 * DOWNLOADED, CANCELLED or ERROR. IntentService runs onHandleIntent on a worker thread, one queued
 * request at a time, while onStartCommand runs on the main thread as each request arrives. The two
 * threads share cancelledUris: a CANCEL request adds its address there at once, and the worker
 * checks the set before starting and after each buffer read.
 */
package com.lannenix.free.ringtonenokia3310;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one file at a time, and broadcasts DOWNLOADING,
 * DOWNLOADED, CANCELLED or ERROR. The CANCEL action stops the download of its FROM_URI, also while
 * it runs.
 */
public class FileDownloader extends IntentService {

    public final static String ACTION_CANCEL = "com.lannenix.free.ringtonenokia3310.FileDownloader.action.CANCEL";

    /**
     * Synchronized because the main thread adds to it and the worker removes from it. An entry
     * stays until a request for the same address removes it, either before its download starts or
     * inside its read loop.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here, on the main thread, so it reaches a download that is running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.add(intent.getStringExtra("com.lannenix.free.ringtonenokia3310.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents are queued here too, because super.onStartCommand queues every intent;
        // their work was already done in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra("com.lannenix.free.ringtonenokia3310.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.lannenix.free.ringtonenokia3310.extra.TO_PATH");
        boolean autoplay = intent.getBooleanExtra("com.lannenix.free.ringtonenokia3310.extra.AUTOPLAY", false);
        File destination = new File(toPath);
        if (cancelledUris.remove(uri)) {
            broadcast("CANCELLED", uri, null, null, autoplay);
            return;
        }
        // Without OVERWRITE an existing destination counts as already downloaded, and no
        // connection is made.
        if (!intent.getBooleanExtra("com.lannenix.free.ringtonenokia3310.extra.OVERWRITE", false) && destination.exists()) {
            broadcast("DOWNLOADED", uri, toPath, null, autoplay);
            return;
        }
        // Bytes go to the .part file first, so the destination only appears after the whole body
        // was read and renamed.
        File part = new File(toPath + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.lannenix.free.ringtonenokia3310.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    broadcast("ERROR", uri, null, "HTTP " + code + " " + connection.getResponseMessage(), autoplay);
                    return;
                }
                // Only the media type is compared: a header of "audio/mpeg; charset=x" becomes
                // "audio/mpeg", and a missing header gives an empty string.
                String mimeType = connection.getContentType() != null
                        ? connection.getContentType().split(";")[0].trim().toLowerCase(Locale.US) : "";
                ArrayList<String> refused = intent.getStringArrayListExtra(
                        "com.lannenix.free.ringtonenokia3310.extra.UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(mimeType)) {
                    broadcast("ERROR", uri, null, "Refused MIME type " + mimeType, autoplay);
                    return;
                }
                broadcast("DOWNLOADING", uri, toPath, null, autoplay);
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    // The cancel check runs once per chunk of up to 8192 bytes, so a cancel takes
                    // effect at the next read and removes the partial file.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        if (cancelledUris.remove(uri)) {
                            out.close();
                            part.delete();
                            broadcast("CANCELLED", uri, null, null, autoplay);
                            return;
                        }
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // A return inside the try blocks skips this rename, with the streams and the
            // connection already closed by the finally blocks.
            if (!part.renameTo(destination)) {
                throw new IOException("Cannot move the download to " + toPath);
            }
            broadcast("DOWNLOADED", uri, toPath, null, autoplay);
        } catch (IOException e) {
            // Any I/O failure, a failed rename included, removes the partial file before ERROR
            // carries the exception's message.
            part.delete();
            broadcast("ERROR", uri, null, e.getMessage(), autoplay);
        }
    }

    private void broadcast(String name, String uri, String toPath, String errorMessage, boolean autoplay) {
        // The action is this class's broadcast prefix plus the outcome name; TO_PATH is added only
        // for DOWNLOADING and DOWNLOADED, and ERROR_MESSAGE only for ERROR with a non-null
        // message.
        Intent out = new Intent("com.lannenix.free.ringtonenokia3310.FileDownloader.broadcast." + name);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra("com.lannenix.free.ringtonenokia3310.extra.FROM_URI", uri);
        if (toPath != null) {
            out.putExtra("com.lannenix.free.ringtonenokia3310.extra.TO_PATH", toPath);
        }
        if (errorMessage != null) {
            out.putExtra("com.lannenix.free.ringtonenokia3310.extra.ERROR_MESSAGE", errorMessage);
        }
        out.putExtra("com.lannenix.free.ringtonenokia3310.extra.AUTOPLAY", autoplay);
        sendBroadcast(out);
    }
}
