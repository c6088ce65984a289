/*
 * Holds one CacheItem per uri in a hash map. Setters create a record the first time they see a
 * uri, while getters answer for unknown uris without adding one. Only state changes reach the
 * optional status listener; progress, file path and the cached flag change silently. A single
 * binary layout serves both the file written by AudioCacheSaver and the parcel passed between
 * services. It is a count, then for each entry its uri, state name, cached flag, progress and file
 * path.
 */
package com.lannenix.free.ringtonenokia3310;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache kept in memory, handed between the services as a Parcelable and kept in a file.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<>();
    private StatusListener statusListener;

    public AudioCacheMap() {
    }

    /**
     * Every setter goes through here, so setting anything on an unknown uri grows the map; getters
     * test hasItem first to avoid that.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * The item is updated before the listener hears of it, so a listener that reads the cache back
     * sees the new state.
     */
    private void changeState(String uri, CacheItem.CacheState state) {
        itemFor(uri).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, state);
        }
    }

    @Override
    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        // The hasItem guard makes an unknown uri give false instead of dereferencing a null item.
        return hasItem(uri) && items.get(uri).cached;
    }

    @Override
    public String getFileName(String uri) {
        return new File(getFilePath(uri)).getName();
    }

    @Override
    public String generateFileName(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheFolder(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    @Override
    public String getFilePath(String uri) {
        return hasItem(uri) ? items.get(uri).filePath : "";
    }

    @Override
    public CacheItem.CacheState getState(String uri) {
        return hasItem(uri) ? items.get(uri).state : CacheItem.CacheState.NONE;
    }

    @Override
    public CacheItem getItem(String uri) {
        // CacheItem.empty() builds a new detached item, so changes made to it never reach the map.
        return hasItem(uri) ? items.get(uri) : CacheItem.empty();
    }

    @Override
    public void setState(String uri, CacheItem.CacheState state) {
        changeState(uri, state);
    }

    @Override
    public void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    @Override
    public void setFileExists(String uri, boolean exists) {
        itemFor(uri).cached = exists;
    }

    @Override
    public void setProgressAndState(String uri, int progress, CacheItem.CacheState state) {
        itemFor(uri).progress = progress;
        changeState(uri, state);
    }

    @Override
    public void setFilePath(String uri, String file) {
        itemFor(uri).filePath = file;
    }

    @Override
    public String getCacheFolder() {
        // This only builds the path under external storage; nothing here creates the folder.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.lannenix.free.ringtonenokia3310/cache/audio").getPath();
    }

    @Override
    public void setStatusListener(StatusListener callback) {
        statusListener = callback;
    }

    void write(DataOutputStream out) throws IOException {
        // The field order below must match read() field by field. writeUTF throws for a string
        // whose encoding exceeds 65535 bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
            out.writeInt(item.progress);
            out.writeUTF(item.filePath);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap cache = new AudioCacheMap();
        // Exactly count records are read; a count of zero or below gives an empty cache. A
        // repeated uri merges into one item, and the last record wins.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = cache.itemFor(in.readUTF());
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.cached = in.readBoolean();
            item.progress = in.readInt();
            item.filePath = in.readUTF();
        }
        return cache;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole map becomes one byte array, so the parcel carries the same layout as the file.
        // The status listener is not carried over.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            // writeToParcel cannot declare IOException, so an over-long string from writeUTF
            // surfaces unchecked.
            throw new IllegalStateException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
