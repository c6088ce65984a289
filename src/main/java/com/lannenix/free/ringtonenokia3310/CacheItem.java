package com.lannenix.free.ringtonenokia3310;

/**
 * The cache's record of one uri: its state, whether its file is cached, its file path and a
 * playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    boolean cached;
    CacheState state = CacheState.NONE;
    int progress;
    String filePath = "";

    public static CacheItem empty() {
        return new CacheItem();
    }
}
