/*
 * Loads the audio cache from an app-private file on the service's worker thread and reports the
 * outcome by broadcast. The FILENAME extra names the file and is copied onto the reply, so a
 * receiver can tell which load finished. A loaded cache travels back as a Parcelable extra, which
 * goes through AudioCacheMap's own byte layout.
 */
package com.lannenix.free.ringtonenokia3310;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache from the app file FILENAME and broadcasts LOADED with it, or ERROR. A missing file
 * loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.lannenix.free.ringtonenokia3310.extra.FILENAME");
        Intent out = new Intent("com.lannenix.free.ringtonenokia3310.AudioCacheLoader.broadcast.LOADED");
        try {
            AudioCacheMap cache;
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
                try {
                    // AudioCacheMap.read expects exactly the layout that AudioCacheMap.write
                    // produces: a count, then one record per uri.
                    cache = AudioCacheMap.read(in);
                } finally {
                    in.close();
                }
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            }
            out.putExtra("com.lannenix.free.ringtonenokia3310.extra.AUDIO_CACHE", cache);
        } catch (IOException | RuntimeException e) {
            // Only the action changes here, so a truncated file or an unknown state name (valueOf
            // throws IllegalArgumentException) yields ERROR, and no cache extra is attached.
            out.setAction("com.lannenix.free.ringtonenokia3310.AudioCacheLoader.broadcast.ERROR");
        }
        // The category and the file name are added on both outcomes.
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra("com.lannenix.free.ringtonenokia3310.extra.FILENAME", fileName);
        sendBroadcast(out);
    }
}
