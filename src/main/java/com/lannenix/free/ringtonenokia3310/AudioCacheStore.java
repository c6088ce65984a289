package com.lannenix.free.ringtonenokia3310;

/**
 * The offline cache: for each uri its state, its cached file and a playback position.
 */
public interface AudioCacheStore {

    boolean hasItem(String uri);

    boolean isCached(String uri);

    String getFileName(String uri);

    /**
     * @return a full path under getCacheFolder() for the uri's file
     */
    String generateFileName(String uri);

    String getFilePath(String uri);

    CacheItem.CacheState getState(String uri);

    CacheItem getItem(String uri);

    /**
     * Sets the state, adding the uri when it is not in the cache yet.
     */
    void setState(String uri, CacheItem.CacheState state);

    void setProgress(String uri, int progress);

    void setFileExists(String uri, boolean exists);

    void setProgressAndState(String uri, int progress, CacheItem.CacheState state);

    void setFilePath(String uri, String file);

    String getCacheFolder();

    /**
     * @param callback told of every state change, or null for none
     */
    void setStatusListener(StatusListener callback);
}
