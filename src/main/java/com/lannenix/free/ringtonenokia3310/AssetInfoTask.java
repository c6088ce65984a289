package com.lannenix.free.ringtonenokia3310;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a tone's metadata from its asset.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(InfoResult infoResult) {
        super(infoResult);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
        } catch (RuntimeException e) {
            // An unreadable tone has no metadata.
        } finally {
            try {
                assets[0].close();
            } catch (IOException e) {
                // The descriptor is closed already.
            }
        }
        return new FileInfo(retriever);
    }
}
