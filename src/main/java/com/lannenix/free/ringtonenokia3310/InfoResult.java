package com.lannenix.free.ringtonenokia3310;

/**
 * Receives the result of a TrackInfoTask on the main thread.
 */
public interface InfoResult {

    void useFileInfoResult(FileInfo fileInfo);

    void useStreamInfoResult(StreamInfo streamInfo);
}
