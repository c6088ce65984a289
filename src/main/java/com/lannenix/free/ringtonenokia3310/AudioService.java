/*
 * Drives one MediaPlayer through the current Playlist. Start commands pick a tone, play() builds a
 * fresh player and prepares it asynchronously, and the MediaPlayer callbacks set the state and
 * advance the playlist when a tone ends. Each state change, track change and seek is announced by
 * broadcast, so bound activities can follow without polling. The service binds AudioCacheService
 * on creation so that downloaded copies are played in place of web addresses. A playlist must be
 * set through the binder first, because play, previous and next do nothing without one.
 */
package com.lannenix.free.ringtonenokia3310;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tones of the current playlist with a MediaPlayer. Activities bind it to read its state
 * and start it with the play, pause, stop, previous and next actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.lannenix.free.ringtonenokia3310.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.lannenix.free.ringtonenokia3310.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.lannenix.free.ringtonenokia3310.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.lannenix.free.ringtonenokia3310.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.lannenix.free.ringtonenokia3310.audio.action.NEXT";

    // A tone that fails to start or while it plays is tried this many times more before ERROR is sent.
    private static final int MAX_RETRIES = 1;

    /**
     * Set back to 0 whenever previous, next or a completed tone moves the playlist to another
     * tone.
     */
    int retryCount;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Read in onPrepared: true starts the prepared tone, false leaves it Paused.
     */
    private boolean playWhenReady;
    /**
     * True only from onPrepared until the next release. It guards position, duration and seek,
     * which must not be asked of an unprepared player.
     */
    private boolean prepared;
    private AudioCacheService audioCacheService;

    // The cache service tells which tones have a downloaded file to play instead of their address.
    private final ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service through serviceRef; the cast relies on the binder that
            // AudioCacheService returns.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // BIND_AUTO_CREATE creates the cache service if needed. Until onServiceConnected runs,
        // audioCacheService is null and play() uses the tone's address.
        bindService(new Intent("com.lannenix.free.ringtonenokia3310.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 means the command names no index.
            int index = intent.getIntExtra("com.lannenix.free.ringtonenokia3310.extra.TRACK_INDEX", -1);
            playWhenReady = true;
            // Resume in place when paused and either no index was given or the index names the
            // loaded tone; otherwise start the chosen tone, or the current one (at least 0), from
            // the beginning. Example: paused on index 2, PLAY with 2 resumes; PLAY with 3 builds a
            // new player for 3.
            if (state == PlaybackState.Paused && playlist != null
                    && (index == -1 || currentItem.equals(playlist.getItem(index)))) {
                player.start();
                setState(PlaybackState.Playing);
            } else if (playlist != null) {
                play(index == -1 ? Math.max(playlist.getCurrentIndex(), 0) : index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a playing tone pauses; in any other state the command is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // A new tone starts only when the playlist reports that it moved.
            if (playlist != null && playlist.previous()) {
                playWhenReady = true;
                retryCount = 0;
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playWhenReady = true;
                retryCount = 0;
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.trackType.isStream();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * @return the position in ms, or -1 when no tone is loaded
     */
    public int getCurrentPosition() {
        // player is non-null whenever prepared is true, because releasePlayer clears both
        // together.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the duration in ms, or -1 when it is not known yet
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            // The broadcast carries the requested position, not the one the player ends up at.
            Intent intent = broadcastIntent("com.lannenix.free.ringtonenokia3310.broadcast.POSITION_CHANGED");
            intent.putExtra("com.lannenix.free.ringtonenokia3310.extra.SEEK_POSITION", millis);
            sendBroadcast(intent);
        }
    }

    /**
     * Starts the playlist's tone at the index: an asset from the app (under the playlist's folder),
     * a tone that the cache service holds from its downloaded file, anything else by its address.
     */
    private void play(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The previous player is released first, so its callbacks stop arriving for the old tone.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // These broadcasts go out before preparation, so listeners see the new tone even if it
        // then fails.
        sendBroadcast(broadcastIntent("com.lannenix.free.ringtonenokia3310.broadcast.TRACK_CHANGED"));
        Intent textIntent = broadcastIntent("com.lannenix.free.ringtonenokia3310.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.lannenix.free.ringtonenokia3310.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(textIntent);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "tones" and uri "a.mp3" open the asset "tones/a.mp3"; a null or
                // empty folder opens "a.mp3" itself.
                AssetFileDescriptor afd = getAssets().openFd(folder != null && !"".equals(folder)
                        ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                afd.close();
            } else if (audioCacheService != null && audioCacheService.isCached(item.uri)
                    && new File(audioCacheService.getFilePath(item.uri)).exists()) {
                player.setDataSource(audioCacheService.getFilePath(item.uri));
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is set before prepareAsync, so the Playing or Paused set by onPrepared
            // always comes after it.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup failures take the same retry path as playback errors.
            fail();
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Tries the current tone again, then gives up with ERROR.
     */
    private void fail() {
        // With MAX_RETRIES at 1, the first failure replays the same index, and the second stops
        // playback and broadcasts ERROR. A replay that fails during setup re-enters here, and the
        // count bounds that recursion.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            play(playlist.getCurrentIndex());
            return;
        }
        AudioItem item = currentItem;
        stop();
        Intent intent = broadcastIntent("com.lannenix.free.ringtonenokia3310.broadcast.ERROR");
        intent.putExtra("com.lannenix.free.ringtonenokia3310.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, item.title));
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (playWhenReady) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished tone moves on only when the playlist says there is a next one, starting with
        // a fresh retry count; otherwise playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playWhenReady = true;
            retryCount = 0;
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        releasePlayer();
        fail();
        return true;
    }

    /**
     * Every state change is broadcast with the state's name, player type 0 and the current item as
     * a Parcelable.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = broadcastIntent("com.lannenix.free.ringtonenokia3310.broadcast.STATE_CHANGED");
        intent.putExtra("com.lannenix.free.ringtonenokia3310.extra.STATE", newState.name());
        intent.putExtra("com.lannenix.free.ringtonenokia3310.extra.PLAYER_TYPE", 0);
        intent.putExtra("com.lannenix.free.ringtonenokia3310.extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    private Intent broadcastIntent(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
