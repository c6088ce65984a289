package com.lannenix.free.ringtonenokia3310;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a tone's metadata from its file or web address.
 */
public class FileInfoTask extends TrackInfoTask<String> {

    public FileInfoTask(InfoResult infoResult) {
        super(infoResult);
    }

    @Override
    protected Object doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
        } catch (RuntimeException e) {
            // An unreadable tone has no metadata.
        }
        return new FileInfo(retriever);
    }
}
