package com.lannenix.free.ringtonenokia3310;

import android.os.AsyncTask;

/**
 * Reads a track's info in the background and hands it to its InfoResult on the main thread:
 * a StreamInfo through useStreamInfoResult, a FileInfo through useFileInfoResult. A cancelled task
 * hands on nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {

    private final InfoResult infoResult;

    protected TrackInfoTask(InfoResult infoResult) {
        this.infoResult = infoResult;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof StreamInfo) {
            infoResult.useStreamInfoResult((StreamInfo) result);
        } else {
            infoResult.useFileInfoResult((FileInfo) result);
        }
    }
}
