/*
 * Holds an ordered list of tones, the index of the current one, an optional shuffle permutation
 * and the repeat and shuffle modes, and moves through them with next and previous. Instances come
 * only from a PlaylistBuilder, filled by addTracks or by PlaylistFile.load, whose builder the
 * public constructor consumes. Navigation works in play order: positionOf maps an item index to
 * its place in the permutation and indexAt maps back, falling back to plain indexes when the
 * permutation is missing or its size differs from the item count. PlaylistFile.write saves the
 * same JSON fields that load reads.
 */
package com.lannenix.free.ringtonenokia3310;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tones with its current index, its shuffle order and its modes.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * MANUAL is a user's next or previous; COMPLETED is the end of a tone.
     */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    String id;
    String name;
    String activityClassName;
    String sourceUrl;
    String folder;
    long timestamp;
    List<AudioItem> items;
    List<Integer> shuffleOrder;
    ShuffleMode shuffleMode;
    RepeatMode repeatMode;
    ExpandMode expandMode;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * An index into items, not a play-order position; the builder's default of -1 means no tone is
     * current.
     */
    int currentIndex;

    private Playlist(PlaylistBuilder builder) {
        // Falls back to the name when the builder had no id.
        id = builder.id != null ? builder.id : builder.name;
        name = builder.name;
        activityClassName = builder.ownerClassName;
        sourceUrl = builder.sourceUrl;
        folder = builder.folder;
        timestamp = builder.timestamp;
        items = builder.items;
        shuffleOrder = builder.shuffleOrder;
        currentIndex = builder.currentIndex;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        expandMode = builder.expandMode;
        // A shuffled playlist whose permutation is missing or sized for another item count gets a
        // fresh one, so every item takes part in the shuffle.
        if (shuffleMode == ShuffleMode.SHUFFLE && (shuffleOrder == null || shuffleOrder.size() != size())) {
            shuffle();
        }
    }

    /**
     * Makes the playlist that a loaded file holds.
     */
    public Playlist(PlaylistFile file, Context context) {
        // Needs a successful file.load first; before that the file's builder is null.
        this(file.builder);
    }

    /**
     * @return whether the app keeps this playlist through the playlist manager
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Playlists need no loading of their own; they are complete once built.
     */
    public static void ensureLoaded() {
    }

    /**
     * @return true when the other playlist is this one, maybe in another version
     */
    public boolean matches(Playlist other) {
        // id, folder and items are not compared, so a reloaded or refilled copy from the same
        // source still matches.
        return other != null && ObjectsUtil.equals(name, other.name)
                && ObjectsUtil.equals(activityClassName, other.activityClassName)
                && ObjectsUtil.equals(sourceUrl, other.sourceUrl);
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Makes a new shuffle order, a permutation of the item indexes.
     */
    public void shuffle() {
        // Collections.shuffle draws from its own random source, so each call gives a new order;
        // currentIndex keeps pointing at the same item.
        List<Integer> order = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves to the next tone in play order. At the end of a tone ONE_TRACK stays on it and OFF
     * stops after the last; a manual next always moves, wrapping to the first.
     *
     * @return false when there is nothing to play next
     */
    public boolean next(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        boolean manual = reason == AdvanceReason.MANUAL;
        // At the end of a tone, ONE_TRACK replays the same index only when it is valid; with no
        // current tone it falls through and picks the first tone in play order.
        if (!manual && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With currentIndex -1 the position becomes 0, the first tone in play order. Example with
        // shuffleOrder [2,0,1] and currentIndex 0: positionOf gives 1, the position becomes 2, and
        // indexAt gives 1.
        int position = positionOf(currentIndex) + 1;
        if (position >= size()) {
            // Past the last position, a completed tone stops unless repeat is ALL_TRACKS, while a
            // manual next wraps to position 0.
            if (!manual && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous tone in play order, wrapping to the last.
     */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        // Example in sequential order with 3 tones and currentIndex 0: the position is -1 and
        // wraps to 2. From -1 the position is -2, which also wraps to the last.
        int position = positionOf(currentIndex) - 1;
        currentIndex = indexAt(position < 0 ? size() - 1 : position);
        return true;
    }

    private boolean inShuffleOrder() {
        // The size check keeps indexAt from using a permutation made for a different item count.
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
    }

    private int positionOf(int index) {
        // indexOf gives -1 for an index missing from the permutation, which next and previous
        // handle like having no current tone.
        return inShuffleOrder() ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return inShuffleOrder() ? shuffleOrder.get(position) : position;
    }

    public static class PlaylistBuilder {

        public enum BuildState {
            PENDING, RUNNING, BUILDING, CANCELLED, DONE
        }

        String id;
        String name;
        String ownerClassName;
        String sourceUrl;
        String folder;
        /**
         * Volatile so that a cancel from another thread is seen by the loop in addTracks and by
         * build.
         */
        volatile BuildState state = BuildState.PENDING;
        List<AudioItem> items;
        List<Integer> shuffleOrder;
        /**
         * A built playlist starts with no current tone unless one is set.
         */
        int currentIndex = -1;
        long timestamp;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one tone per entry of the four arrays, which must have the same length; otherwise
         * nothing is added. A cancel stops it early.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // RUNNING replaces any earlier state, CANCELLED included, so only a cancel made during
            // the loop stops it.
            state = BuildState.RUNNING;
            if (files.length == titles.length && files.length == descriptions.length
                    && files.length == trackTypes.length) {
                // New tones are appended to a copy of the current list, and items is replaced only
                // after the loop, so a cancel midway leaves items as it was.
                List<AudioItem> added = items != null ? new ArrayList<>(items) : new ArrayList<AudioItem>();
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                    itemBuilder.uri = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    // valueOf throws IllegalArgumentException for an unknown track type name,
                    // which also leaves items unchanged.
                    itemBuilder.trackType = AudioItem.TrackType.valueOf(trackTypes[i]);
                    added.add(itemBuilder.build());
                }
                items = added;
            }
            return this;
        }

        public Playlist build() {
            if (timestamp == 0) {
                timestamp = System.currentTimeMillis();
            }
            // A cancelled builder keeps CANCELLED but still yields a playlist.
            if (!isCancelled()) {
                state = BuildState.DONE;
            }
            return new Playlist(this);
        }

        public void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }
    }

    /**
     * A playlist as a JSON file in the app's files, with the time it was saved.
     */
    public static class PlaylistFile {

        public enum FileState {
            LOADING, SAVING, CANCELLED, FAILED, SAVED
        }

        /**
         * load sets LOADING and keeps it on success, FAILED is set only for a damaged file, and
         * write does not change it.
         */
        volatile FileState state;
        /**
         * Time of the last save: read from the "saved" field by load, set to the current time by
         * write.
         */
        long timestamp;
        private Playlist playlist;
        private PlaylistBuilder builder;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException                   when it cannot be read or is damaged
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            // openFileInput reads from the app's private files and throws FileNotFoundException
            // when the file is absent, which leaves state at LOADING.
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The whole file is buffered before parsing, because JSONObject needs the complete
                // text.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // optString with a null fallback keeps absent text fields null, while the numeric
                // and mode fields use get and must be present.
                PlaylistBuilder loaded = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
                loaded.ownerClassName = json.optString("activityClassName", null);
                loaded.sourceUrl = json.optString("sourceUrl", null);
                loaded.folder = json.optString("folder", null);
                loaded.timestamp = json.getLong("timestamp");
                loaded.currentIndex = json.getInt("currentIndex");
                // An unknown mode name throws IllegalArgumentException, which the catch below
                // reports as a damaged file, like a JSON error.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    loaded.shuffleOrder = new ArrayList<>(order.length());
                    for (int i = 0; i < order.length(); i++) {
                        loaded.shuffleOrder.add(order.getInt(i));
                    }
                }
                JSONArray tracks = json.getJSONArray("items");
                loaded.items = new ArrayList<>(tracks.length());
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.items.add(new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), track.optString("album", null),
                            track.optString("artist", null), track.optString("year", null),
                            AudioItem.TrackType.valueOf(track.getString("trackType"))));
                }
                timestamp = json.getLong("saved");
                // The builder is stored only after every field has parsed, so a failed load keeps
                // the earlier builder.
                builder = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
                throw new IOException("Damaged playlist file " + filename, e);
            } finally {
                in.close();
            }
        }

        public void write(DataOutputStream out) throws IOException {
            // The save time is taken before serialising and is kept even if the write then fails.
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("saved", timestamp);
                // Needs a PlaylistFile made from a playlist. JSONObject.put removes a key whose
                // value is null, so absent text fields are left out and load reads them back as
                // null.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("activityClassName", playlist.activityClassName);
                json.put("sourceUrl", playlist.sourceUrl);
                json.put("folder", playlist.folder);
                json.put("timestamp", playlist.timestamp);
                json.put("currentIndex", playlist.currentIndex);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("expandMode", playlist.expandMode.name());
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.items.get(i);
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year)
                            .put("trackType", item.trackType.name()));
                }
                json.put("items", tracks);
                // No length prefix is written, and load reads to the end of the file, so this JSON
                // has to be the file's whole content.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }
    }
}
