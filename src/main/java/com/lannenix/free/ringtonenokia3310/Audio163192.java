/*
 * Shows a list of audio tracks and plays them through a bound playback service, follows their
 * download state through a bound cache service, and sends a chosen track to a background service
 * that sets it as ringtone, notification or alarm sound. The list is either built in onCreate from
 * four string-array resources or delivered by a playlist manager service, whose broadcasts replace
 * the playlist field and push it into the playback service through syncServicePlaylist. onStart
 * binds both services and registers four broadcast receivers, and onStop unbinds and unregisters
 * them. Shuffle and repeat modes are read from shared preferences and mirrored into both
 * playlists.
 */
package com.lannenix.free.ringtonenokia3310;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This activity is the main audio activity.
 */
public class Audio163192 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackMenuListener {

    /**
     * These ids name the managed dialogs built in onCreateDialog. Choosing track info first shows
     * DIALOG_GETTING_TRACK_INFO, whose onPrepareDialog starts the metadata fetch. The result then
     * replaces it with DIALOG_TRACK_INFO, filled from the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code passed to startActivityForResult for the system write-settings screen;
     * onActivityResult only resumes a pending set when the returning request carries this code.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    // Permission request codes, also used as the pending set type
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * Each value is both a permission request code and a pendingSetType. requestStorageAndSet and
     * onRequestPermissionsResult map them one to one onto RingtoneManager types: 1 is ringtone, 2
     * is notification, 3 is alarm. None of them may be -1, since -1 marks that nothing is pending.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * A context menu entry carries its action in the group id and the track index in the item id,
     * so every group needs a distinct value. onContextItemSelected switches on getGroupId and
     * passes any group it does not know to the superclass.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_RESTART = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_CLEAR = 18;
    private static final int MENU_GROUP_DELETE_FILE = 19;

    /**
     * Cache file this screen wants the cache service to hold. cacheConnection compares it with the
     * service's last loaded name and then does one of three things: loads it, saves the other file
     * first and queues this one, or does nothing.
     */
    private static final String CACHE_FILE_NAME = "Audio163192_cache.dat";

    // Member variables
    int themeStyle = -1;
    private int toolbarColor;                   // Backdrop color used in the toolbar
    /**
     * Together with pendingTrackIndex this remembers which sound to set while a permission dialog
     * or the settings screen is open, because the later callbacks only report a request code. Both
     * go back to -1 once the request is granted and acted on, declined or cancelled.
     */
    private int pendingSetType = -1;            // Set by requestStorageAndSet()
    private int pendingTrackIndex = -1;         // Set by requestStorageAndSet()

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string when playback stops, to decide
     * whether the title gets blanked.
     */
    private String statusText;                  // Status text at bottom
    private Playlist playlist;
    /**
     * Read again from the podcast preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    /**
     * Both tints start with the same fixed value and are replaced in applyThemeColors. onCreate
     * calls it so the tint is taken from the toolbar theme, and onToolbarSwatchReady calls it with
     * the toolbar's foreground color. The shuffle and repeat icons switch between the two tints to
     * show on and off.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    private SeekBar seekBar;
    private TextView trackTitleView, currentTimeView, totalTimeView;
    private ImageButton playButton, pauseButton;
    /**
     * Holds the refresh action only after onCreateOptionsMenu ran with needRefreshAction set.
     * While it is null, startRefreshSpinner only sets startProgressWhenReady, so the menu can
     * start the spinner once the item exists.
     */
    private MenuItem refreshMenuItem;
    private View trackInfoView;

    /**
     * serviceBound becomes true in onServiceConnected, while bindRequested is set as soon as
     * bindService is called. Checking both keeps onStart and playTrack from binding twice while a
     * connection is still pending. onStop unbinds if either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // If true, start refreshing action when refresh menu item is ready
    private boolean startProgressWhenReady;

    // If true, the refresh option is shown
    private boolean needRefreshAction;

    boolean showingTrackInfo;           // Track info dialog
    int trackInfoScrollY;               // Scroll position of track info dialog
    String trackInfoTitle;              // Title to display in track info dialog
    String trackInfoAlbum;              // Album to display in track info dialog
    String trackInfoArtist;             // Artist to display in track info dialog
    String trackInfoYear;               // Year to display in track info dialog
    String trackInfoShoutcast;          // Shoutcast stream info to display in track info dialog
    String trackInfoDescription;        // Description to display in track info dialog
    /**
     * Non-null from the moment track info is chosen until showTrackInfo, a failed asset open or a
     * cancel clears it. It survives recreation as a Parcelable in the saved state.
     */
    AudioItem gettingTrackInfoItem;     // Keeps track of item for which track info is being gotten
    TrackInfoTask trackInfoTask;        // Async task to get track info for a given item

    /**
     * Made on the thread that constructs the activity, which is the main thread. Runnables posted
     * to it from the info-task callbacks therefore change dialogs and fields on the UI thread.
     */
    private final Handler handler = new Handler();
    private boolean blinkOn = false;
    /**
     * Each run applies blinkOn to the current-time label and then inverts it. blinkOn starts
     * false, so the first run after the first startBlink hides the label. Nothing happens while
     * currentTimeView is null. startBlink and stopBlink drive the scheduling through the
     * controller's handler, task, running and intervalMillis.
     */
    private DelayedToggle blinkController = new DelayedToggle(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;         // toggle blink state
            }
        }
    });

    /**
     * Polls the playback service while it plays. Each run copies the position into the seek bar
     * and the current-time label, then reposts itself one second later only if isPlaying is still
     * true. Pausing or stopping therefore ends the chain without any removal. A position of -1
     * shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheStore cacheStore;
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Mirrors playback broadcasts into the controls, but only while this activity's playlist
     * matches the service's. Broadcasts about a playlist from another screen are ignored entirely,
     * errors included.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.lannenix.free.ringtonenokia3310.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.lannenix.free.ringtonenokia3310.extra.STATE");
                    intent.getIntExtra("com.lannenix.free.ringtonenokia3310.extra.PLAYER_TYPE", 0);
                    // PlaybackState.valueOf throws for a missing or unknown state name, so a
                    // STATE_CHANGED broadcast must carry a STATE extra spelled exactly like one of
                    // the enum's constants.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Stopped:      // player is not running
                            // onStop nulls the seekBar field, so it is looked up again before
                            // being reset to zero.
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlink();
                            // Stopping blanks the title unless it already reads no_track. For
                            // example, a title "Track A" becomes empty, while the no_track text
                            // stays on screen.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        // Preparing shows the service's now-playing text and the pause button at
                        // once, stops any blink and resets progress. Duration and polling only
                        // arrive with the Playing state, through setupSeekBar.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // setupSeekBar sets the range from the new track's duration, fills in
                        // position and times, and starts the one-second poll.
                        case Playing:
                            setupSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        // Paused shows the play button and blinks the frozen current time, while
                        // the seek bar keeps its position.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlink();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the whole list, so the rows reflect the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.lannenix.free.ringtonenokia3310.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A position reported by the service is applied directly, without waiting
                        // for the next poll.
                        int seekPosition = intent.getIntExtra("com.lannenix.free.ringtonenokia3310.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.lannenix.free.ringtonenokia3310.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String titleText = intent.getStringExtra("com.lannenix.free.ringtonenokia3310.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text is blanked while the
                    // service is stopped, unless the title already reads no_track; this is the
                    // same rule the Stopped state applies.
                    if (titleText == null || titleText.length() == 0) {
                        titleText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    titleText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(titleText);
                } else if ("com.lannenix.free.ringtonenokia3310.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.lannenix.free.ringtonenokia3310.broadcast.ERROR".equals(action)) {
                    // The service's error message replaces the track title; a broadcast without a
                    // message changes nothing.
                    String errorText = intent.getStringExtra("com.lannenix.free.ringtonenokia3310.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    /**
     * Registered for LOADED, DOWNLOADED and ALREADY_IN_CACHE. LOADED reruns the cache refresh. For
     * the other two, the row whose uri equals FROM_URI is played, but only when the AUTOPLAY extra
     * is true, which the Download and play intent path sets.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.lannenix.free.ringtonenokia3310.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                // The loaded cache replaces the one the refresh on connect checked.
                startCacheRefresh();
            } else if (intent.getBooleanExtra("com.lannenix.free.ringtonenokia3310.extra.AUTOPLAY", false) && playlist != null) {
                // Download and play: the downloaded row plays as a tap on it does.
                String uri = intent.getStringExtra("com.lannenix.free.ringtonenokia3310.extra.FROM_URI");
                // Uris are compared as exact strings and the first match wins. If the downloaded
                // uri is no longer in the playlist, nothing plays.
                for (int i = 0; i < playlist.size(); i++) {
                    if (uri != null && uri.equals(playlist.getUri(i))) {
                        onTrackClick(i);
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lannenix.free.ringtonenokia3310.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lannenix.free.ringtonenokia3310.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces the field,
     * takes the stored repeat and shuffle modes, is synced into the playback service and redrawn.
     * NOT_LOADED starts an expansion instead, and an expansion error only stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lannenix.free.ringtonenokia3310.Audio163192.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service's playlist is only replaced if it has none or it matches ours
                boolean updatePlayer = audioService != null ?
                        (audioService.getPlaylist() != null ? audioService.getPlaylist().matches(playlist) : true) : false;

                // updatePlayer above was evaluated against the previous playlist, before the
                // assignment below. The modes come from shared preferences, not from the loaded
                // file, so the user's last choice overrides what was saved with the playlist.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio163192_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshList, so the service already holds
                    // the new list when refreshList compares against it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Writing the loaded playlist straight back stores the preference modes just
                    // applied. savePlaylist also registers it again as the manager's loaded
                    // playlist.
                    savePlaylist();

                    // When the service had no playlist, or one matching the old list, it gets this
                    // playlist and a fresh retry count.
                    if (updatePlayer) {
                        // Make sure playlist in AudioService is kept in sync
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Works out again whether the seek bar is active for the new playlist.
                    setupSeekBar();

                    // Restart blink in case it's needed
                    if (audioService != null) {
                        // The blink is restarted only when the service plays this playlist and is
                        // paused.
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlink();
                            }
                        }
                    }
                }
            } else if ("com.lannenix.free.ringtonenokia3310.Audio163192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a loaded playlist, the manager rebuilds the list from the track
                // resources; expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.lannenix.free.ringtonenokia3310.Audio163192.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The service's playlist is only replaced if it has none or it matches ours
                boolean updatePlayer = audioService != null ?
                        (audioService.getPlaylist() != null ? audioService.getPlaylist().matches(playlist) : true) : false;

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio163192_PlaylistManager.getLoadedPlaylist();
                // Same steps as for PLAYLIST_LOADED, except that nothing is saved here and the
                // seek bar and blink are not touched. expandPlaylist already asked the manager to
                // save after expanding.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (updatePlayer) {
                        // Make sure playlist in AudioService is kept in sync
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops on every expanded broadcast, even when no playlist came with
                // it.
                stopRefreshSpinner();
            } else if ("com.lannenix.free.ringtonenokia3310.Audio163192.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lannenix.free.ringtonenokia3310.Audio163192.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws for an unknown status name. Only ERROR_EXPANDING
                // is acted on, and every other status is ignored.
                String status = intent.getStringExtra("com.lannenix.free.ringtonenokia3310.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the cached files and the
     * current playback state.
     */
    final class CacheRefreshTask extends AsyncTask {

        /**
         * Set by startCacheRefresh before execute. doInBackground reaches the playlist and both
         * services through it from a worker thread.
         */
        Audio163192 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Becomes true whenever a cache flag or state changes, so onPostExecute redraws the
            // list only when something moved.
            boolean needRefresh = false;     // do we need to refresh the display?
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean externalStorageAccess = false;
                // Storage mounted read-only also counts, since the task only checks that cached
                // files exist.
                String externalStorageState = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(externalStorageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
                    externalStorageAccess = true;
                }
                // Queued downloads are resumed only when there is a network connection.
                boolean haveNetwork = ConnectivityCheck.isConnected();
                if (activity.audioService != null) {
                    // Playback state is applied to rows only when the service's playlist matches
                    // this one. Otherwise the current item is AudioItem.empty(), and every row
                    // still marked playing or streaming is reset below.
                    boolean updateOnCurrentTrack = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem;
                    if (updateOnCurrentTrack) {
                        currentAudioItem = activity.audioService.getCurrentItem();
                    } else {
                        currentAudioItem = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        // onStop cancels the task. The loop then stops at the next row, and
                        // onPostExecute skips the redraw.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean currentTrack = false;
                            if (currentAudioItem != null && audioItem.uri != null && currentAudioItem.uri != null) {
                                // Both uris are normalized and compared ignoring case, so two
                                // spellings that differ only in letter case mark the same row as
                                // the current track.
                                currentTrack = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(
                                        AudioItem.normalizeUri(currentAudioItem.uri));
                            }
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // Without storage access every cached flag is cleared, because
                                    // the file cannot be confirmed. With access, the flag is
                                    // cleared only when no file exists at the cache path.
                                    if (!externalStorageAccess || (activity.audioCacheService == null
                                            || uri == null || uri.length() == 0
                                            || !(new File(activity.audioCacheService.getFilePath(uri)).exists()))) {
                                        // Item is flagged as cached but the file isn't there. Remove the flag.
                                        activity.audioCacheService.setFileExists(uri, false);
                                        needRefresh = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item is downloaded with the same arguments as the plain
                                // Download menu entry, so no autoplay follows. Streams and items
                                // that are not downloadable stay queued.
                                if (haveNetwork && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isStream()) {
                                        activity.audioCacheService.download(audioItem.uri,
                                                false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!updateOnCurrentTrack || !currentTrack)) {
                                    // A row left marked playing or streaming that is not the
                                    // service's current track is set to STOPPED. When the
                                    // playlists differ, every such row is set to STOPPED.
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }

                            }

                            // Update the current item using the current playback status
                            if (updateOnCurrentTrack) {
                                // The current track takes STREAMING or PLAYING from the service,
                                // or PAUSED. A current track that is neither playing nor paused
                                // keeps the state set above.
                                if (currentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                            needRefresh = true;
                                        } else {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                            needRefresh = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                        needRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without AudioService there is no state info for the current item.
                    int trackCount = activity.playlist.size();
                    // Without the playback service only the cached-file check runs, and playback
                    // states are left as they are.
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                if (activity.audioCacheService.getItem(uri).cached) {
                                    if (!externalStorageAccess || (activity.audioCacheService == null
                                            || uri == null || uri.length() == 0
                                            || !(new File(activity.audioCacheService.getFilePath(uri)).exists()))) {
                                        // Item is flagged as cached but the file isn't there. Remove the flag.
                                        activity.audioCacheService.setFileExists(uri, false);
                                        needRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The flag is boxed because this raw AsyncTask passes its result as an Object.
            return new Boolean(needRefresh);
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so the adapter may be notified here.
            Boolean needsRefresh = (Boolean) result;

            // A cancelled task skips the redraw even if it found changes.
            if (!isCancelled()) {
                if (needsRefresh) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * This override and its neighbours configure the base activity for this screen: analytics type
     * "Audio", toolbar on, not a detail screen, no custom window color, and the audio_main layout.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The content view must exist once super.onCreate returns, because recyclerView below is
        // used without a null check.
        super.onCreate(savedInstanceState);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio163192_activity_title);

        // Find the music controls
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        // The stub is replaced with the music_controls layout. With NO_ID, the inflated root keeps
        // the id from its own layout instead of taking one from the stub.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View controlLayout = musicControlsStub.inflate();
            if (controlLayout == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Set up play and pause buttons
        if (playButton == null) {
            // The buttons are kept in fields, and updatePlayPauseButtons looks them up again
            // whenever a field is still null.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Find the previous and next buttons
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Find the indicator buttons
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Find the RecyclerView
        recyclerView = findViewById(R.id.recycler);
        // Tells RecyclerView that its own size does not depend on the adapter's contents, so item
        // changes need no full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance; both share actions use it for their fallback text.
        if (themeStyle == -1) {
            themeStyle = TextResolver.getStyle(this);
        }

        // Restore state
        boolean hasTrackInfo = false;
        // Restores what onSaveInstanceState stored, key for key, and writes the saved status text
        // back to the title view at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a track-info fetch was still in progress when the activity was
            // recreated.
            if (gettingTrackInfoItem != null) {
                hasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation, so no first-track autoplay carries over from an earlier
        // instance.
        refreshPending = false;

        // When the manager is not already loading, an expandable playlist is requested from the
        // manager, and any other playlist is built here synchronously from the track arrays. While
        // the manager is loading, the playlist stays null until its broadcast arrives.
        if (!Audio163192_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            // Expandable playlists get the refresh action in the options menu.
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is used when track info was showing or being fetched. Otherwise
                // it is the manager's freshness limit of one day.
                loadPlaylist(showingTrackInfo || hasTrackInfo ? 0 : Audio163192_PlaylistManager.FRESHNESS_MILLISECONDS);
            } else {
                // Build the playlist from the track resources
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same name and owner class for the playlist it seeds.
                playlistBuilder.name = "Audio163192/playlist_634302_627229_163192";
                playlistBuilder.state = Playlist.PlaylistBuilder.BuildState.BUILDING;

                Resources resources = getResources();
                String[] fileNames = resources.getStringArray(R.array.Audio163192_track_files);
                String[] titles = resources.getStringArray(R.array.Audio163192_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio163192_track_descriptions);
                String[] trackTypeStrings = resources.getStringArray(R.array.Audio163192_track_types);
                playlistBuilder.items = null;
                playlistBuilder.state = Playlist.PlaylistBuilder.BuildState.BUILDING;
                build:
                {
                    // All four arrays must be non-null and of equal length, since index i of each
                    // describes the same track. Otherwise items stays null, and the playlist is
                    // still built, with a timestamp and the DONE state.
                    if (fileNames != null && titles != null && descriptions != null && trackTypeStrings != null
                            && fileNames.length == titles.length
                            && fileNames.length == descriptions.length && fileNames.length == trackTypeStrings.length) {

                        playlistBuilder.items = new ArrayList<AudioItem>(fileNames.length);
                        int fileCount = fileNames.length;
                        for (int i = 0; i < fileCount; ++i) {
                            // A cancelled builder leaves the labeled block at once, skipping the
                            // timestamp and the DONE state.
                            if (playlistBuilder.state == Playlist.PlaylistBuilder.BuildState.CANCELLED) {
                                break build;
                            }
                            String fileName = fileNames[i];
                            // valueOf throws unless each entry of the track type array is spelled
                            // exactly like a TrackType constant.
                            AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(trackTypeStrings[i]);

                            AudioItem.AudioItemBuilder audioItemBuilder = new AudioItem.AudioItemBuilder();

                            audioItemBuilder.uri = fileName;
                            audioItemBuilder.title = titles[i];
                            audioItemBuilder.description = descriptions[i];
                            audioItemBuilder.trackType = trackType;

                            AudioItem audioItem = audioItemBuilder.build();
                            playlistBuilder.items.add(audioItem);
                        }
                    }
                    playlistBuilder.timestamp = System.currentTimeMillis();
                    playlistBuilder.state = Playlist.PlaylistBuilder.BuildState.DONE;
                }

                // The modes come from shared preferences, so a freshly built list starts with the
                // user's last choice.
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = loadShuffleMode();
                playlistBuilder.repeatMode = loadRepeatMode();
                playlistBuilder.ownerClassName = this.getClass().getName();

                // refreshList creates the adapter for this playlist on first use.
                playlist = playlistBuilder.build();

                // Display the playlist
                refreshList();
            }
        } else {
            // On a fresh start expandability is worked out here. After recreation, the values
            // restored from the saved state above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // Show the refresh indicator if a playlist is being expanded
            if (Audio163192_PlaylistManager.isExpanding(this)) {
                // The spinner is shown again if an expansion was still running when the activity
                // was recreated.
                startRefreshSpinner();
            }
        }

        // The volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize ads
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, adLayout);

        // Remember the screen rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // The all-ones value makes applyThemeColors take the tint from the toolbar theme;
        // onToolbarSwatchReady applies the real foreground color later.
        applyThemeColors(0xFFFFFFFF);     // color is not yet known
    }

    /**
     * This method is invoked when the user has changed the shuffle button state or has chosen a
     * shuffle option from the overflow menu. Updates the playlist in the activity and in AudioService
     * to reflect the new shuffle mode; updates the shuffle button in the UI; and saves the new
     * shuffle mode in the shared preferences.
     *
     * @param shuffleMode Enum value
     * @param toastMsg    message to show
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        // The activity's list is reshuffled on every switch to SHUFFLE, even when shuffle was
        // already on, for example when it is chosen again from the overflow menu.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist streamPlaylist = null;
        if (audioService != null) {
            streamPlaylist = audioService.getPlaylist();
        }
        // The service list takes the activity's shuffle order only when the sizes agree or the
        // service list is empty, so both walk the same order. For example, a five-entry order is
        // copied onto a five-item service list, while a seven-item service list shuffles on its
        // own. When both fields hold one object, as after onServiceConnected, the copy just
        // duplicates the order.
        if (streamPlaylist != null) {
            streamPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean previousOrderCopied = false;
                if (playlist != null) {
                    // Copy the shuffle order unless it isn't consistent with
                    // the playlist in AudioService.
                    if (playlist.shuffleOrder != null) {
                        if (streamPlaylist.items == null
                                || streamPlaylist.items.size() == 0
                                || playlist.shuffleOrder.size()
                                == streamPlaylist.items.size()) {
                            streamPlaylist.shuffleOrder = new ArrayList<>(
                                    playlist.shuffleOrder);
                            previousOrderCopied = true;
                        }
                    }
                }
                if (!previousOrderCopied) {
                    streamPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save the shuffle mode in shared preferences
        SharedPreferences prefs = getSharedPreferences("com.lannenix.free.ringtonenokia3310.AudioActivity",
                Context.MODE_PRIVATE);
        // Stored under PLAYLIST_MODE. loadShuffleMode reads it back, and the shuffle button and
        // the menu check marks use that stored value rather than the playlist field. commit writes
        // synchronously.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // The overflow menu passes null, so only the shuffle button shows a toast.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Updates the shuffle icon in the UI and colors it.
     *
     * @param shuffleMode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE only changes the tint and keeps the current drawable. Every other mode sets the
        // shuffle drawable with the inactive tint.
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:        // Any other mode shows shuffle as off
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * This method is invoked when the user has changed the repeat button state or has chosen a
     * repeat option from the overflow menu. Updates the playlist in the activity and in AudioService
     * to reflect the new repeat mode; updates the repeat button in the UI; and saves the new
     * repeat mode in the shared preferences.
     *
     * @param repeatMode
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        // Unlike shuffle, the service is told through setRepeatMode rather than by editing its
        // playlist. The activity's playlist, the icon and the REPEAT_MODE preference follow.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the repeat icon in the UI
        updateRepeatIcon(repeatMode);

        // Save the repeat mode in shared preferences
        SharedPreferences prefs = getSharedPreferences("com.lannenix.free.ringtonenokia3310.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Updates the repeat icon in the UI and colors it.
     *
     * @param repeatMode
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK is the only mode with its own drawable. OFF and ALL_TRACKS share the plain
        // repeat drawable and differ only by tint.
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Seeds the manager with a playlist that has this screen's name, modes and owner but no items.
     * It then asks the manager service to fill it from the four track arrays and save it to the
     * JSON file afterwards. The result comes back as a PLAYLIST_EXPANDED broadcast or an ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.lannenix.free.ringtonenokia3310.Audio163192.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio163192_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder =
                new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio163192/playlist_634302_627229_163192";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        // The seed is set before the service starts; the intent itself carries only resource ids
        // and file settings.
        Audio163192_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.lannenix.free.ringtonenokia3310.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio163192_track_files);
        expandIntent.putExtra("com.lannenix.free.ringtonenokia3310.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio163192_track_titles);
        expandIntent.putExtra("com.lannenix.free.ringtonenokia3310.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio163192_track_descriptions);
        expandIntent.putExtra("com.lannenix.free.ringtonenokia3310.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio163192_track_types);

        expandIntent.putExtra("com.lannenix.free.ringtonenokia3310.PlaylistManager.extra.FILENAME",
                "Audio163192_playlist.json");
        expandIntent.putExtra("com.lannenix.free.ringtonenokia3310.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The spinner runs until an expanded broadcast, an ERROR_EXPANDING status, or onStop.
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Asks the manager to read the playlist JSON file, passing the caller's max age. The outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0 when track-info state
     * was restored, and onRestart passes the manager's freshness limit.
     */
    private void loadPlaylist(long cacheMaxAgeMillis) {
        Intent loadIntent = new Intent("com.lannenix.free.ringtonenokia3310.Audio163192.PlaylistManager.action.LOAD", null,
                this, Audio163192_PlaylistManager.class);
        loadIntent.putExtra("com.lannenix.free.ringtonenokia3310.PlaylistManager.extra.FILENAME",
                "Audio163192_playlist.json");
        loadIntent.putExtra("com.lannenix.free.ringtonenokia3310.PlaylistManager.extra.MAX_AGE_MILLISECS",
                cacheMaxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The SAVE intent carries only the file name, so the playlist to save is first published as
     * the manager's loaded playlist.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.lannenix.free.ringtonenokia3310.Audio163192.PlaylistManager.action.SAVE", null,
                this, Audio163192_PlaylistManager.class);
        saveIntent.putExtra("com.lannenix.free.ringtonenokia3310.PlaylistManager.extra.FILENAME",
                "Audio163192_playlist.json");
        Audio163192_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Runs when the playback service binds. It picks up the service, updates the controls and
     * reconciles the two playlists.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be this app's ServiceBinder, and its serviceRef yields the service
            // instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            setupSeekBar();
            // Restart blinking if playback is paused
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // See if AudioService has a playlist and if it matches what this activity is using.
            if (playlist != null && audioService != null) {
                Playlist streamPlaylist = audioService.getPlaylist();
                // A service holding a non-empty matching playlist wins: the activity adopts that
                // very object, so both share its current index and shuffle order, and the adapter
                // switches to it. A non-empty playlist that does not match is left alone. An empty
                // or missing one receives this screen's playlist.
                if (streamPlaylist != null && streamPlaylist.size() != 0) {
                    if (playlist.matches(streamPlaylist)) {
                        playlist = streamPlaylist;
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(streamPlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, give it ours
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                }

                // A pending refresh starts the first track once the service is available.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The icons follow the stored modes, not the playlist that may just have been adopted.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Runs when the cache service binds. It makes the service hold this screen's cache
            // file and reconciles the rows with it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Load the cache file, or save the one in use before switching to this one
            // The cache service holds one cache file at a time. If another file is loaded, it is
            // saved first and this file name is left in queuedLoadName. If this file is already
            // loaded, the pending name is cleared.
            if (CACHE_FILE_NAME.length() > 0) {
                if (audioCacheService.lastLoadedName == null || audioCacheService.lastLoadedName.length() == 0) {
                    audioCacheService.startLoad(CACHE_FILE_NAME);
                } else if (!CACHE_FILE_NAME.equals(audioCacheService.lastLoadedName)) {
                    audioCacheService.queuedLoadName = CACHE_FILE_NAME;
                    audioCacheService.startSave(audioCacheService.lastLoadedName);
                } else {
                    // Already using this cache file, nothing to do.
                    audioCacheService.queuedLoadName = "";
                }
            }

            // The refresh runs against whatever cache is loaded now. When a load was started, the
            // LOADED broadcast runs it again.
            startCacheRefresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheStore = null;
        }
    };

    private void setupSeekBar() {
        // Looked up on every call, because onStop nulls the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is disabled when the service is missing or holds another playlist. Otherwise
            // its range is the track duration, so progress, getCurrentPosition and seekTo all use
            // the same units.
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is only rewritten when the view field was cleared, as playTrack
                    // and onStop do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    // -1 from the service means no position yet and shows as 0:00; the duration
                    // below is handled the same way.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the poll only when playback is already running; a later Playing
                    // broadcast calls this method again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. Only user drags act, because the
                // setProgress calls above report fromUser false and are ignored. A drag seeks only
                // while this playlist is the service's; otherwise only the label changes.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Ignore progress changes resulting from internal setter
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Shows the play or the pause button; pause is only shown while the current playlist is the
     * one loaded in {@link AudioService}.
     *
     * @param playing Playing/not playing
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is true and the service holds this playlist.
        // For example, a true flag while another screen's playlist plays still shows the play
        // button.
        boolean isCurrentPlaylist = isCurrentPlaylistPlaying();
        boolean showPause = playing && isCurrentPlaylist;
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTime(String time) {
        // The view is looked up lazily and cached; if it is missing, the call does nothing.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    // Stops blinking the current time and leaves it visible
    private void stopBlink() {
        // Does nothing while currentTimeView is null, which leaves the running flag set.
        if (blinkController != null && currentTimeView != null) {
            blinkController.handler.removeCallbacks(blinkController.task);
            blinkController.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Starts blinking the current time unless it is already blinking
    private void startBlink() {
        if (blinkController != null) {
            // The running flag keeps a second call from posting the task twice.
            if (!blinkController.running) {
                blinkController.handler.postDelayed(blinkController.task, blinkController.intervalMillis);
                blinkController.running = true;
            }
        }
    }

    /**
     * Starts a playlist item, then shows progress and registers the progress update handler.
     */
    private void playTrack(int index) {
        // The activity's index moves first. The item is then taken from the adapter's playlist.
        // Only when that item exists and the service is connected does the service get this
        // playlist and a play intent carrying the index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setPlayWhenReady(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            startIntent.putExtra("com.lannenix.free.ringtonenokia3310.extra.TRACK_INDEX", index);
            startService(startIntent);

            // Clearing the view field makes setupSeekBar write the service's now-playing text into
            // the title.
            trackTitleView = null;
            // When the service reference is kept but the connection is gone, the play intent also
            // binds again, and setupSeekBar then runs from onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }

    }

    /**
     * Asks the user to allow writing system settings; the result arrives in onActivityResult().
     *
     * @param setType    request code of the sound type
     * @param trackIndex The track index
     */
    private void requestWriteSettingsAndSet(final int setType, final int trackIndex) {
        // The positive button opens the system write-settings screen for this package, and the
        // answer arrives in onActivityResult with WRITE_SETTINGS_REQUEST_CODE. The negative button
        // or a cancel clears the pending pair.
        this.pendingSetType = setType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.lannenix.free.ringtonenokia3310"));
                                startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSetType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSetType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Requests permission to write to external storage and, if permission is already granted,
     * calls {@link #startSetRingtone(int, int)} to set the sound.
     *
     * @param setType    request code of the sound type
     * @param trackIndex The track index.
     */
    private void requestStorageAndSet(int setType, int trackIndex) {
        // The pair is stored first because the permission result only reports a request code. The
        // set type itself is that request code, so for example setType 2 comes back as requestCode
        // 2 and becomes a notification sound.
        this.pendingSetType = setType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // When the user has refused before, an explanation dialog comes first, and the
                // request only follows its positive button.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field, which still holds the setType stored
                                        // above.
                                        ActivityCompat.requestPermissions(Audio163192.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSetType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSetType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSetType = -1;
                                pendingTrackIndex = -1;
                            }

                        }
                );
            } else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        setType);
            }
        } else {
            // With the permission already granted, the sound is set at once and the pair cleared,
            // since no callback will follow.
            switch (setType) {
                case REQUEST_SET_RINGTONE:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSetType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Requires the WRITE_EXTERNAL_STORAGE permission before running.
     *
     * @param ringtoneType A type such as {@link RingtoneManager#TYPE_RINGTONE}.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {

        // Check the availability of external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // Live streams cannot become a sound; the message names the requested sound
                    // type.
                    if (audioItem.trackType.isStream()) {
                        Toast.makeText(Audio163192.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {

                        // A ringtone is refused on devices without a phone radio, while
                        // notification and alarm sounds are still allowed.
                        if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio163192.this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {

                            // Set the sound in the background service
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            // AudioItem travels as a Parcelable extra, just as onCreate restores
                            // one with getParcelable. The playlist folder goes along with it.
                            serviceIntent.putExtra("com.lannenix.free.ringtonenokia3310.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            serviceIntent.putExtra("com.lannenix.free.ringtonenokia3310.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            // ringtoneType must be one of the three RingtoneManager types, since
                            // getTypeName throws for any other value.
                            serviceIntent.putExtra("com.lannenix.free.ringtonenokia3310.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(Audio163192.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio163192.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // Only MEDIA_MOUNTED passes the storage check above, so read-only storage also lands
            // here, with a message naming the sound type.
            Toast.makeText(Audio163192.this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear the set type no matter what.
        pendingSetType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is not used; canWriteSettings is checked again
        // instead. On success the flow moves on to the storage permission step with the saved
        // pair.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingSetType != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSet(pendingSetType, pendingTrackIndex);
                }
            } else {
                pendingSetType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the name of the sound type used in status messages.
     *
     * @return The noun for the operation as a string.
     */
    private String getTypeName(int ringtoneType) {
        // Throws for anything but the three RingtoneManager types, so every caller must pass one
        // of them.
        String message = null;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                message = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                message = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                message = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return message;
    }

    /**
     * Shows an AlertDialog with the message and buttons that call the click listener.
     *
     * @param message         The message to show.
     * @param clickListener   The listener for button events.
     * @param cancelListener  The listener for cancel events.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by its which argument.
        // Back or an outside touch goes to the cancel listener instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Applies the active and inactive tints to the music controls.
     *
     * @param color the tint to use, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(int color) {
        // As an int the all-ones value equals -1, the marker onCreate passes. The active tint then
        // comes from the toolbar theme's text color, or stays unchanged when the theme attribute
        // does not resolve.
        if (color == 0xFFFFFFFF) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.getStyledContext(this, toolbarTheme));
            }
        } else {
            activeTint = color;
        }
        // The inactive tint is a dimmed form of the active one when the toolbar theme resolves,
        // and otherwise the same color.
        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getDimmedColor(ThemeUtils.getStyledContext(this, toolbarTheme),
                    activeTint);
        }

        // Set colors for play and pause buttons
        ImageView playIcon = findViewById(R.id.play);
        // The transport buttons, title and times get the active tint. Shuffle and repeat start
        // with the inactive one until updateShuffleIcon and updateRepeatIcon recolor them.
        if (playIcon != null) {
            playIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeTint);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeTint);
        }
        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeTint);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // If not already bound, bind to the service.
        if (!serviceBound && !bindRequested) {
            // Binds with the START action and player type 0, and BIND_AUTO_CREATE creates the
            // service if it is not running. The guard above prevents a second bind while a
            // connection is pending.
            bindRequested = true;
            Intent intent = new Intent("com.lannenix.free.ringtonenokia3310.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.lannenix.free.ringtonenokia3310.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The flag takes bindService's return value, so a failed bind is tried again on the next
        // onStart.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent("com.lannenix.free.ringtonenokia3310.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and clears the field, so each start registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.lannenix.free.ringtonenokia3310.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.lannenix.free.ringtonenokia3310.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.lannenix.free.ringtonenokia3310.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.lannenix.free.ringtonenokia3310.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.lannenix.free.ringtonenokia3310.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter audioCacheServiceFilter = new IntentFilter("com.lannenix.free.ringtonenokia3310.AudioCache.broadcast.LOADED");
            audioCacheServiceFilter.addAction("com.lannenix.free.ringtonenokia3310.AudioCache.broadcast.DOWNLOADED");
            audioCacheServiceFilter.addAction("com.lannenix.free.ringtonenokia3310.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, audioCacheServiceFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtonefilter = new IntentFilter("com.lannenix.free.ringtonenokia3310.SetRingtoneService.RINGTONE_SET");
            setRingtonefilter.addAction("com.lannenix.free.ringtonenokia3310.SetRingtoneService.ERROR");
            setRingtonefilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtonefilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter =
                    new IntentFilter("com.lannenix.free.ringtonenokia3310.Audio163192.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.lannenix.free.ringtonenokia3310.Audio163192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.lannenix.free.ringtonenokia3310.Audio163192.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.lannenix.free.ringtonenokia3310.Audio163192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.lannenix.free.ringtonenokia3310.Audio163192.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Set up the UI to reflect the service's state
        setupSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are saved on every stop unless the manager is already saving.
        if (playlistExpandable && !Audio163192_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling lets the background loop stop early and suppresses its redraw.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // A requested or established connection is unbound. Both flags are reset, so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again, and the spinner is
        // reset.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The scroll offset is read from the live dialog view, so a recreated dialog reopens at
        // the same place.
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastErrorHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position, player state and current track index in the activity's
        // preferences; refreshList restores the position.
        saveListState();
        // onRetainCustomNonConfigurationInstance sets this again during a configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Only expandable playlists are rechecked after a restart, and only they notify the ad
            // manager.
            AdManager.handleRestart();

            // Check the playlist manager status
            PlaylistStatus playlistStatus = Audio163192_PlaylistManager.readStatus(this);
            // An EXPANDED status triggers a new expand; a SAVED status reloads the file with a
            // one-day max age. Any other status does nothing.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(Audio163192_PlaylistManager.FRESHNESS_MILLISECONDS);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls' background unchanged. The foreground color
        // always goes to applyThemeColors.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle choices leave handled false, so the superclass still sees them. Repeat choices
        // count as handled only when a playlist exists.
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(Audio163192.this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                handled = true;
                String titleText = "";
                // With a track in the service, the share text is the listening_to string with the
                // now-playing title, followed by the item's uri when it is a web uri. Otherwise
                // the activity's current item is described. An empty result falls back to the
                // resolved theme text.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(
                            getString(R.string.no_track))) {
                        titleText = getString(R.string.listening_to, serviceTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUri()) {
                        if (titleText.length() > 0) {
                            titleText = titleText + " ";
                        }
                        titleText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    titleText = describeTrack(playlist.getCurrentItem());
                }
                if (titleText.length() == 0) {
                    titleText = getString(R.string.listening_to, TextResolver.resolve(this, themeStyle));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, titleText);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case R.id.refresh:
                // The list position is saved before the list is rebuilt, so refreshList can scroll
                // back to it.
                saveListState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }

        // Unhandled items, the shuffle items among them, fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share always sits on the toolbar with the share icon; otherwise it is
        // removed.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set. A spinner requested before
        // the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Set the checked state of the shuffle submenu items
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        // The check marks follow the stored modes. Any shuffle mode other than SEQUENTIAL checks
        // the on item, and an unknown repeat mode checks off.
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                int targetId;
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    targetId = R.id.shuffle_mode_off;
                } else {
                    targetId = R.id.shuffle_mode_on;
                }
                MenuItem targetItem = subMenu.findItem(targetId);
                if (targetItem != null) {
                    targetItem.setChecked(true);
                }
            }
        }

        // Set the checked state of the repeat submenu items
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int targetId;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        targetId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        targetId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        targetId = R.id.repeat_mode_all;
                        break;
                    default:
                        targetId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem targetItem = subMenu.findItem(targetId);
                if (targetItem != null) {
                    targetItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog d;

        switch (id) {
            case DIALOG_TRACK_INFO:        // Show track info
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);
                // Set the dialog title
                trackInfoBuilder.setTitle(R.string.track_info_dialog_title);
                d = trackInfoBuilder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                d = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request builds a new one. When no task is running, the cancel does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                break;
            default:
                d = super.onCreateDialog(id);
                break;
        }

        return d;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:

                // The dialog is filled each time it is shown. Each section (artist, album, year,
                // stream status, description) is visible only when its text is non-empty.
                if (showingTrackInfo && trackInfoView != null) {

                    // Change the title in the view
                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Hide the artist info if there's no artist data
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // Hide the album info if there's no album data
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // Hide the year info if there's no year data
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // Hide the shoutcast info if this isn't a shoutcast stream
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = trackInfoView.findViewById(
                            R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // Hide the description info if there's no description data
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = trackInfoView.findViewById(
                            R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has laid out its
                            // content. It restores the saved offset, which is 0 for a fresh
                            // dialog.
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                if (gettingTrackInfoItem != null) {

                    // Streams get their metadata from the stream, other items from the file.
                    if (gettingTrackInfoItem.trackType.isStream()) {
                        // A stream whose info failed last time is not queried again, and its
                        // dialog shows without stream info.
                        if (isNewErrorHtml(gettingTrackInfoItem.uri)) {
                            final AudioItem trackItem = gettingTrackInfoItem;
                            InfoResult infoResult = new InfoResult() {

                                @Override
                                public void useFileInfoResult(FileInfo fileInfo) {
                                }

                                @Override
                                public void useStreamInfoResult(StreamInfo streamInfo) {
                                    showTrackInfo(trackItem, streamInfo);
                                    // The none() result is compared by identity and marks a failed
                                    // fetch.
                                    if (streamInfo == StreamInfo.none()) {
                                        // Remember the failing stream so it isn't queried again
                                        lastErrorHtml = trackItem.uri;
                                    }
                                }
                            };

                            StreamInfoTask streamInfoTask = new StreamInfoTask(infoResult);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(gettingTrackInfoItem, StreamInfo.none());
                        }
                    } else {
                        final AudioItem trackItem = gettingTrackInfoItem;
                        InfoResult infoResult = new InfoResult() {

                            @Override
                            public void useFileInfoResult(FileInfo fileInfo) {
                                showTrackInfo(trackItem, StreamInfo.none());
                            }

                            @Override
                            public void useStreamInfoResult(StreamInfo streamInfo) {
                            }
                        };

                        if (trackItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoResult);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileName = trackItem.uri;
                                String folder = playlist.folder;
                                // The asset path joins folder and file name: folder "sounds" and
                                // file "a.mp3" give "sounds/a.mp3", while a null or empty folder
                                // leaves just "a.mp3".
                                String assetPath = folder != null && !"".equals(folder)
                                        ? folder + "/" + fileName : fileName;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException ioe) {
                                // When the asset cannot be opened, the progress dialog is swapped
                                // for the info dialog with only the title and scroll reset.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = trackItem.title;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileInfoTask = new FileInfoTask(infoResult);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is swapped straight for the info
                    // dialog, built from the current fields.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Play always hands this playlist to the service first. It starts at the
                    // activity's current index, or at 0 without a playlist.
                    if (audioService != null) {
                        // Make sure playlist in AudioService is kept in sync.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        intent.putExtra("com.lannenix.free.ringtonenokia3310.extra.TRACK_INDEX", playlist != null
                                ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.lannenix.free.ringtonenokia3310.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // While the service plays this playlist, the service moves the track.
                    // Otherwise only the activity's index moves and the list is redrawn, without
                    // starting playback.
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The toggle reads the stored mode: SEQUENTIAL turns shuffle on, and anything
                    // else turns it off, each with a toast.
                    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Builds the text from the title, then any album, artist and year in parentheses, then a
     * trailing web uri. For example, title "Song", album "A" and year "1999" with no artist give
     * "Song (A, 1999)". With no title the uri alone is used. The result is always wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String statusText = "";
        if (audioItem != null) {
            String titleText = audioItem.title;
            if (titleText != null && titleText.length() > 0) {
                String albumText = audioItem.album;
                String artistText = audioItem.artist;
                String yearText = audioItem.year;
                boolean haveAlbum = (albumText != null && albumText.length() > 0);
                boolean haveArtist = (artistText != null && artistText.length() > 0);
                boolean haveYear = (yearText != null && yearText.length() > 0);
                statusText = titleText;
                if (haveAlbum || haveArtist || haveYear) {
                    statusText += " (";
                    if (haveAlbum) {
                        statusText += albumText;
                        if (haveArtist) {
                            statusText += ", " + artistText;
                        }
                        if (haveYear) {
                            statusText += ", " + yearText;
                        }
                    } else if (haveArtist) {
                        statusText += artistText;
                        if (haveYear) {
                            statusText += ", " + yearText;
                        }
                    } else if (haveYear) {
                        statusText += yearText;
                    }
                    statusText += ")";
                }
                if (audioItem.hasWebUri()) {
                    if (statusText.length() > 0) {
                        statusText += " ";
                    }
                    statusText += audioItem.uri;
                }
            } else {
                String alternateText = audioItem.uri;
                if (alternateText != null && alternateText.length() > 0) {
                    statusText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, statusText);
    }

    // Uri of the last stream whose info could not be fetched
    volatile String lastErrorHtml;

    // Returns true if the uri differs from the last stream whose info could not be fetched.
    private boolean isNewErrorHtml(String uri) {
        // A null uri never counts as new.
        return uri != null && !uri.equals(lastErrorHtml);
    }

    /**
     * The task and item fields are cleared at once. The dialog work is posted to the main-thread
     * handler, so the UI changes happen on the UI thread whichever thread delivers the result.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Without stream info only the item title is shown. With it, the song title
                    // follows after a blank line, and a status block lists online state,
                    // listeners, peak, maximum and bitrate, one per line.
                    if (streamInfo == null || streamInfo == StreamInfo.none()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String line_separator = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + line_separator +
                                    line_separator + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast = (streamInfo.status != 0 ? getString(
                                R.string.metadata_status_online) : getString(
                                R.string.metadata_status_offline)) + line_separator +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                                        streamInfo.uniqueListeners) + line_separator +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
                                line_separator +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + line_separator +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }

                    // Album, artist and year are always cleared, so those sections stay hidden.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }

    @Override
    public void populateTrackMenu(ContextMenu menu, int index) {
        // Every entry carries the track index as its item id. For the current track while it
        // plays, the menu offers Restart, Pause, Stop and Clear. Otherwise it offers Play, plus
        // Stop for a paused current track and Clear when the row is current or in the cache.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                // Only offer the ringtone on devices with a phone radio.
                if (hasPhoneRadio()) {
                    menu.add(MENU_GROUP_RINGTONE, index, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0,
                        R.string.audio_context_menu_share);
            }

            // Each entry below is offered only where its case in onContextItemSelected acts.
            boolean currentTrack = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(index)
                    && !audioService.isStopped();
            if (currentTrack && audioService.isPlaying()) {
                menu.add(MENU_GROUP_RESTART, index, 0, R.string.audio_context_menu_restart);
                menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
            } else {
                menu.add(MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
            }
            if (currentTrack) {
                menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
            }
            if (currentTrack || (audioCacheService != null && audioCacheService.hasItem(playlist.getUri(index)))) {
                menu.add(MENU_GROUP_CLEAR, index, 0, R.string.audio_context_menu_clear);
            }
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isStream()) {
                // The download entries depend on the cache state. A running download offers
                // cancel, a cached file offers delete, a queued item offers nothing, and any other
                // state offers both download entries.
                CacheItem.CacheState cacheState = audioCacheService != null
                        ? audioCacheService.getState(audioItem.uri) : CacheItem.CacheState.NONE;
                if (cacheState == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                } else if (audioCacheService != null && audioCacheService.isCached(audioItem.uri)) {
                    menu.add(MENU_GROUP_DELETE_FILE, index, 0, R.string.audio_context_menu_delete_file);
                } else if (cacheState != CacheItem.CacheState.QUEUED) {
                    menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(MENU_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean match;
        // The item id is the track index; -1 goes straight to the superclass.
        int selectedIndex = item.getItemId();
        if (selectedIndex != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            gettingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    match = true;
                    break;
                case MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Writing the sound needs the write settings permission first
                        if (canWriteSettings()) {
                            requestStorageAndSet(REQUEST_SET_RINGTONE, selectedIndex);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_SET_RINGTONE, selectedIndex);
                        }
                    }
                    match = true;
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(REQUEST_SET_NOTIFICATION, selectedIndex);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_SET_NOTIFICATION, selectedIndex);
                        }
                    }
                    match = true;
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(REQUEST_SET_ALARM, selectedIndex);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_SET_ALARM, selectedIndex);
                        }
                    }
                    match = true;
                    break;
                case MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(selectedIndex);
                            if (audioItem != null) {
                                String titleText = describeTrack(audioItem);
                                if (titleText.length() == 0) {
                                    titleText = getString(R.string.listening_to,
                                            TextResolver.resolve(this, themeStyle));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, titleText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    match = true;
                    break;
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isStream()) {
                            // With the cache service bound, the download is started directly.
                            // Otherwise an intent starts the service with the same uri and
                            // autoplay flag.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.lannenix.free.ringtonenokia3310.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lannenix.free.ringtonenokia3310.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.lannenix.free.ringtonenokia3310.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    match = true;
                    break;
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.lannenix.free.ringtonenokia3310.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lannenix.free.ringtonenokia3310.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.lannenix.free.ringtonenokia3310.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    match = true;
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // Only a download still in progress is cancelled, through the
                            // downloader service started from the cache service's context.
                            if (audioCacheService.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheState state = audioCacheService.cache.getState(uri);
                                if (state == CacheItem.CacheState.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.lannenix.free.ringtonenokia3310.FileDownloader.action.CANCEL",
                                            null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.lannenix.free.ringtonenokia3310.extra.FROM_URI", uri);
                                    audioCacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    match = true;
                    break;
                case MENU_GROUP_DELETE_FILE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.lannenix.free.ringtonenokia3310.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.lannenix.free.ringtonenokia3310.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    match = true;
                    break;
                case MENU_GROUP_RESTART:
                    playTrack(selectedIndex);
                    match = true;
                    break;
                case MENU_GROUP_PLAY:
                    playTrack(selectedIndex);
                    match = true;
                    break;
                case MENU_GROUP_PAUSE:
                    // Only the item being played is paused
                    if (audioService != null && playlist != null) {
                        // The pause is sent only when this playlist is the service's and the
                        // chosen row is its current index.
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(selectedIndex)) {
                                audioService.retryCount = 0;
                                audioService.setPlayWhenReady(false);
                                startService(new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass()));
                            }
                        }
                    }
                    match = true;
                    break;
                case MENU_GROUP_STOP:
                    // Only the item being played is stopped
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(selectedIndex)) {
                                audioService.retryCount = 0;
                                audioService.setPlayWhenReady(false);
                                startService(new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass()));
                            }
                        }
                    }
                    match = true;
                    break;
                case MENU_GROUP_CLEAR:
                    // Resets the position of the item; the playing item is also rewound
                    if (audioService != null && playlist != null) {
                        boolean playlistChanged;

                        // For the current track, the service rewinds to 0 and the stored progress
                        // is reset. For any other row only the stored progress is reset, which
                        // needs the cache service.
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(selectedIndex)) {
                            audioService.retryCount = 0;
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                String fromUri = playlist.getUri(selectedIndex);
                                audioCacheService.setProgress(fromUri, 0);
                            }

                            playlistChanged = true;
                        } else if (audioCacheService != null) {
                            String fromUri = playlist.getUri(selectedIndex);
                            audioCacheService.setProgress(fromUri, 0);
                            playlistChanged = true;
                        } else {
                            playlistChanged = false;
                        }

                        if (playlistChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    match = true;
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            match = super.onContextItemSelected(item);      // Bad selection
        }

        return match;
    }

    /**
     * Hands the new playlist to AudioService, keeping the service's current track selected in it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Before the hand-over, the service's current track is looked up in the new list so
        // playback stays on the same item. Nothing is handed over when the service holds a
        // different playlist that does not match.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                boolean samePlaylist;
                // samePlaylist compares the activity's playlist field with the service's, first by
                // identity and then field by field. The receiver calls this after assigning the
                // new list to the field.
                if (playlist == servicePlaylist) {
                    samePlaylist = true;
                } else if (playlist != null) {
                    samePlaylist = ObjectsUtil.equals(servicePlaylist.activityClassName, playlist.activityClassName)
                            && ObjectsUtil.equals(servicePlaylist.name, playlist.name)
                            && ObjectsUtil.equals(servicePlaylist.sourceUrl, playlist.sourceUrl)
                            && ObjectsUtil.equals(servicePlaylist.folder, playlist.folder)
                            && ObjectsUtil.equals(servicePlaylist.shuffleMode, playlist.shuffleMode)
                            && ObjectsUtil.equals(servicePlaylist.expandMode, playlist.expandMode)
                            && ObjectsUtil.equals(servicePlaylist.repeatMode, playlist.repeatMode)
                            && ObjectsUtil.equals(servicePlaylist.timestamp, playlist.timestamp)
                            && ObjectsUtil.equals(servicePlaylist.items, playlist.items)
                            && ObjectsUtil.equals(servicePlaylist.shuffleOrder, playlist.shuffleOrder);
                } else {
                    samePlaylist = false;
                }
                if (!samePlaylist) {
                    // A service playlist that does not match the new list is left untouched.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // If the service's index still points at its current item, that index is
                    // applied to the new list as is. Otherwise the item is searched in the new
                    // list, first with equals and then by uri ignoring case; an item found at
                    // position 5, for example, sets the new index to 5. Not found gives -1, which
                    // leaves the new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    findIndex:
                    {
                        if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                findEqualItem:
                                {
                                    if (newPlaylist.items != null && currentItem != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (currentItem.equals(newPlaylist.items.get(index))) {
                                                break findEqualItem;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                                if (index == -1) {
                                    // Fall back to matching the uri
                                    String uri = currentItem.uri;
                                    if (newPlaylist.items != null && uri != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                                break findIndex;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                            } else {
                                index = -1;
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list also takes the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the lists are the same, when the new list matches, or when the service
            // had no playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Refresh the list items on the screen. Call whenever the playlist or other state changes.
     */
    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created once and afterwards only given the new playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the list offset
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // Scrolls to the position saved by saveListState, or to the top if none was saved.
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // The cache states are brought in line with the list shown, whichever of the two loads last
            if (audioCacheService != null) {
                startCacheRefresh();
            }

            // A pending refresh plays the first track when the service is stopped, or paused on
            // another playlist. The flag is cleared either way.
            if (refreshPending && playlist != null && audioService != null) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    // Brings the cache states of the list in line with the cache service in the background.
    private void startCacheRefresh() {
        // Each call starts a new task. The field references only the latest one, and that is the
        // one onStop cancels.
        cacheRefreshTask = new CacheRefreshTask();
        cacheRefreshTask.activity = this;
        cacheRefreshTask.execute();
    }

    /**
     * The stored name defaults to OFF and is turned into the enum with valueOf, which throws for
     * an unknown name. The fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.lannenix.free.ringtonenokia3310.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Works like loadRepeatMode, reading the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.lannenix.free.ringtonenokia3310.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void saveListState() {
        int listIndex = 0;
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, as for an empty list, becomes 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One toast is reused, so a new message replaces the one on screen instead of queueing
            // behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * True whenever the service holds a playlist matching this one, whether it is playing, paused
     * or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isCurrentPlaylist = false;
        if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist())) {
                isCurrentPlaylist = true;
            }
        }
        return isCurrentPlaylist;
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        // Before Android 6.0 there is no runtime check, so writing settings is always allowed
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWriteSettings = false;
            }
        }

        return canWriteSettings;
    }

    private boolean hasPhoneRadio() {
        // A missing telephony manager counts as having a radio; only PHONE_TYPE_NONE means there
        // is none.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming configuration change; onPause clears the flag again.
        retainingInstance = true;

        return (super.onRetainCustomNonConfigurationInstance());
    }

    private boolean playlistExpandable;             // True if playlist manager can expand playlist
    private boolean retainingInstance;              // True when activity is retained
    private boolean refreshPending;                 // True to play the first track after refresh
    private int lastRotation;                       // Last recorded rotation of screen


    // Shows the progress indicator in place of the refresh action, or remembers to do so
    // once the menu item exists.
    private void startRefreshSpinner() {
        // Replaces the refresh action with an indeterminate progress view. If the item does not
        // exist yet, this is deferred until onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    // Restores the refresh action.
    private void stopRefreshSpinner() {
        // Clearing startProgressWhenReady keeps a later menu creation from starting the spinner
        // again.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text survives into the saved
        // state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
}
