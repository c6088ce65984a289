/*
 * Writes a cache, received as a Parcelable extra, to an app-private file on the service's worker
 * thread; it is the counterpart of AudioCacheLoader. It answers with a broadcast whose action ends
 * in SAVED or ERROR, and it echoes FILENAME so the sender can match the reply.
 */
package com.lannenix.free.ringtonenokia3310;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE extra to the app file FILENAME and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.lannenix.free.ringtonenokia3310.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.lannenix.free.ringtonenokia3310.extra.AUDIO_CACHE");
        String result = "SAVED";
        try {
            // Mode 0 is Context.MODE_PRIVATE, which replaces an earlier file instead of appending
            // to it.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, 0)));
            try {
                cache.write(out);
            } finally {
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            // Any failure, including an intent without the cache extra, switches the reply to
            // ERROR.
            result = "ERROR";
        }
        Intent out = new Intent("com.lannenix.free.ringtonenokia3310.AudioCacheSaver.broadcast." + result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra("com.lannenix.free.ringtonenokia3310.extra.FILENAME", fileName);
        sendBroadcast(out);
    }
}
