package com.lannenix.free.ringtonenokia3310;

import android.media.MediaMetadataRetriever;

/**
 * The metadata read from a tone's file; a field is null when the file does not have it.
 */
public class FileInfo {

    String title;
    String artist;
    String album;
    String year;

    /**
     * Reads the metadata of the retriever's data source, if it could be set, and releases the
     * retriever.
     */
    FileInfo(MediaMetadataRetriever retriever) {
        try {
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (RuntimeException e) {
            // No data source: the file has no metadata to show.
        }
        try {
            retriever.release();
        } catch (java.io.IOException e) {
            // Nothing is left to release.
        }
    }
}
