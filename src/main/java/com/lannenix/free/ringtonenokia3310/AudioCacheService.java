/*
 * Keeps an in-memory map of audio items keyed by URI and runs the slow work through other
 * services. FileDownloader fetches files, and AudioCacheSaver and AudioCacheLoader write and read
 * the whole map. Their results come back as broadcasts to three inner receivers registered in
 * onCreate. These update the map and rebroadcast them under AudioCache.* actions. isSaving,
 * pendingSaveName, isLoading, pendingLoadName and queuedLoadName track the save or load in flight,
 * and a load asked for during a save waits until the saver reports back. The AudioCacheStore
 * methods pass through to the map, and onDestroy unregisters everything, saves to the last loaded
 * name and drops the map.
 */
package com.lannenix.free.ringtonenokia3310;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as an AudioCacheStore by delegating to the map in the cache field, which a finished load
 * can swap for a new instance.
 */
public class AudioCacheService extends Service implements AudioCacheStore
{
    /**
     * Handles AudioCacheLoader outcomes and acts only on the one whose filename matches the load
     * started by startLoad.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lannenix.free.ringtonenokia3310.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.lannenix.free.ringtonenokia3310.extra.FILENAME");
                // A broadcast for any other name is ignored, e.g. with "a.dat" pending a LOADED
                // for "b.dat" changes nothing; null pendingLoadName before onCreate never matches
                // either.
                if ((fileName != null) && fileName.equals(pendingLoadName))
                {
                    // Remembered so that onDestroy can save the map back under the same name it
                    // came from.
                    lastLoadedName = fileName;
                    // The loaded map replaces the old one as a whole, so the status listener must
                    // be attached again below.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.lannenix.free.ringtonenokia3310.extra.AUDIO_CACHE");

                    // Clears a queued request for this same file so a later saver result does not
                    // load it a second time.
                    if (fileName.equals(queuedLoadName))
                    {
                        queuedLoadName = "";
                    }

                    // Listen for status changes
                    cache.setStatusListener(new StatusListener()
                    {
                        @Override
                        public final void onStatusChanged(String uri, CacheItem.CacheState state)
                        {
                            // Every item state change becomes a STATUS_CHANGE broadcast first and
                            // then goes to the listener given through setStatusListener, if one is
                            // set.
                            AudioCacheService.this.broadcastStatusChange(uri, state);
                            if (statusListener != null)
                            {
                                statusListener.onStatusChanged(uri, state);
                            }
                        }
                    });

                    // Broadcast

                    Intent out = new Intent();
                    // Rebroadcast under the AudioCache action so clients only need to listen to
                    // this service, not to the loader.
                    out.setAction("com.lannenix.free.ringtonenokia3310.AudioCache.broadcast.LOADED");
                    out.addCategory(Intent.CATEGORY_DEFAULT);
                    out.putExtra("com.lannenix.free.ringtonenokia3310.extra.FILENAME", fileName);
                    sendBroadcast(out);

                    // Release pending load info

                    isLoading = false;
                    // Clearing the name matters because startLoad returns early while a load of
                    // the same name is pending.
                    pendingLoadName = "";
                }
            }
            else if ("com.lannenix.free.ringtonenokia3310.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // Cancellation keeps the current map, and only the pending state is released.
                String fileName = intent.getStringExtra("com.lannenix.free.ringtonenokia3310.extra.FILENAME");
                if ((fileName != null) && fileName.equals(pendingLoadName))
                {
                    // Broadcast
                    broadcastCancelled(fileName);

                    // Release pending load info
                    isLoading = false;
                    pendingLoadName = "";
                }
            }
            else if ("com.lannenix.free.ringtonenokia3310.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // broadcastError carries an empty FILE extra, so listeners learn a load failed but
                // not which file.
                String fileName = intent.getStringExtra("com.lannenix.free.ringtonenokia3310.extra.FILENAME");
                if ((fileName != null) && fileName.equals(pendingLoadName))
                {
                    // Broadcast

                    broadcastError();

                    // Release pending load info

                    isLoading = false;
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver outcomes for the name in pendingSaveName, and each outcome ends by
     * starting any load queued during the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lannenix.free.ringtonenokia3310.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.lannenix.free.ringtonenokia3310.extra.FILENAME");
                // Other names are ignored, just as in the loader receiver.
                if ((fileName != null) && fileName.equals(pendingSaveName))
                {
                    // Broadcast

                    Intent out = new Intent();
                    out.setAction("com.lannenix.free.ringtonenokia3310.AudioCache.broadcast.SAVED");
                    out.addCategory(Intent.CATEGORY_DEFAULT);
                    out.putExtra("com.lannenix.free.ringtonenokia3310.extra.FILENAME", fileName);
                    sendBroadcast(out);

                    // Release pending save info

                    isSaving = false;
                    // isSaving must be false before startLoad below, otherwise startLoad would
                    // only queue the name again.
                    pendingSaveName = "";

                    // Initiate queued load
                    if ((queuedLoadName != null) && (queuedLoadName.length() > 0))
                    {
                        // startLoad clears queuedLoadName only when it actually starts; clearing
                        // it here too drops it even when startLoad returned early, e.g. because
                        // that name was already loading.
                        startLoad(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
            else if ("com.lannenix.free.ringtonenokia3310.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.lannenix.free.ringtonenokia3310.extra.FILENAME");
                // Same release-and-dequeue steps as a successful save, but listeners get CANCELLED
                // instead of SAVED.
                if ((fileName != null) && fileName.equals(pendingSaveName))
                {
                    // Broadcast
                    broadcastCancelled(fileName);

                    // Release pending save info

                    isSaving = false;
                    pendingSaveName = "";

                    // Initiate queued load
                    if ((queuedLoadName != null) && (queuedLoadName.length() > 0))
                    {
                        startLoad(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
            else if ("com.lannenix.free.ringtonenokia3310.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.lannenix.free.ringtonenokia3310.extra.FILENAME");
                // Same release-and-dequeue steps again, with a generic error broadcast.
                if ((fileName != null) && fileName.equals(pendingSaveName))
                {
                    // Broadcast

                    broadcastError();

                    // Release pending save info

                    isSaving = false;
                    pendingSaveName = "";

                    // Initiate queued load
                    if ((queuedLoadName != null) && (queuedLoadName.length() > 0))
                    {
                        startLoad(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Reflects FileDownloader progress into item states and rebroadcasts it, acting only for URIs
     * already present in the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lannenix.free.ringtonenokia3310.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                // Get URI
                String uri = intent.getStringExtra("com.lannenix.free.ringtonenokia3310.extra.FROM_URI");
                // Broadcasts without a usable FROM_URI are dropped.
                if (uri != null && uri.length() > 0)
                {
                    //noinspection ConstantConditions
                    if (!cache.hasItem(uri))
                    {
                        // A download the map knows nothing about, e.g. one started by another
                        // component, is ignored.
                        return;
                    }

                    // Get destination path
                    String file = intent.getStringExtra("com.lannenix.free.ringtonenokia3310.extra.TO_PATH");

                    // Change state
                    cache.setState(uri, CacheItem.CacheState.DOWNLOADING);

                    // Rebroadcast

                    Intent out = new Intent();
                    // The destination path is forwarded unchanged, even if the extra was absent.
                    out.setAction("com.lannenix.free.ringtonenokia3310.AudioCache.broadcast.DOWNLOADING");
                    out.addCategory(Intent.CATEGORY_DEFAULT);
                    out.putExtra("com.lannenix.free.ringtonenokia3310.extra.FROM_URI", uri);
                    out.putExtra("com.lannenix.free.ringtonenokia3310.extra.TO_PATH", file);
                    sendBroadcast(out);
                }
            }
            // This begins a new if chain, but an intent has one action, so at most one branch
            // below runs.
            if ("com.lannenix.free.ringtonenokia3310.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                // Get URI
                String uri = intent.getStringExtra("com.lannenix.free.ringtonenokia3310.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    //noinspection ConstantConditions
                    if (!cache.hasItem(uri))
                    {
                        // Unknown URIs are ignored here as well, so no file-exists flag is set for
                        // them.
                        return;
                    }

                    // Get destination path
                    String file = intent.getStringExtra("com.lannenix.free.ringtonenokia3310.extra.TO_PATH");

                    // Update file existence
                    cache.setFileExists(uri, true);

                    // Change state
                    cache.setState(uri, CacheItem.CacheState.DOWNLOADED);

                    // Get autoplay
                    boolean autoplay = intent.getBooleanExtra("com.lannenix.free.ringtonenokia3310.extra.AUTOPLAY", false);

                    // Rebroadcast

                    Intent out = new Intent();
                    // AUTOPLAY is copied from the downloader's broadcast, which got it from the
                    // download intent built in download.
                    out.setAction("com.lannenix.free.ringtonenokia3310.AudioCache.broadcast.DOWNLOADED");
                    out.addCategory(Intent.CATEGORY_DEFAULT);
                    out.putExtra("com.lannenix.free.ringtonenokia3310.extra.FROM_URI", uri);
                    out.putExtra("com.lannenix.free.ringtonenokia3310.extra.TO_PATH", file);
                    out.putExtra("com.lannenix.free.ringtonenokia3310.extra.AUTOPLAY", autoplay);
                    sendBroadcast(out);
                }
            }
            else if ("com.lannenix.free.ringtonenokia3310.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // Get URI
                String uri = intent.getStringExtra("com.lannenix.free.ringtonenokia3310.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    //noinspection ConstantConditions
                    if (!cache.hasItem(uri))
                    {
                        return;
                    }

                    // Cancellation only updates the item's state; this receiver sends no
                    // AudioCache broadcast of its own.
                    cache.setState(uri, CacheItem.CacheState.CANCELLED);
                }
            }
            else if ("com.lannenix.free.ringtonenokia3310.FileDownloader.broadcast.ERROR".equals(action))
            {
                // Get URI
                String uri = intent.getStringExtra("com.lannenix.free.ringtonenokia3310.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    //noinspection ConstantConditions
                    if (!cache.hasItem(uri))
                    {
                        return;
                    }

                    // The state is set before deciding how to report the error, so both reporting
                    // paths leave the item in ERROR.
                    cache.setState(uri, CacheItem.CacheState.ERROR);

                    // Get error message
                    String err = intent.getStringExtra("com.lannenix.free.ringtonenokia3310.extra.ERROR_MESSAGE");
                    // A non-empty message is forwarded along with the URI in FILE, and return
                    // skips the generic error below.
                    if (err != null && err.length() > 0)
                    {
                        // Re-broadcast

                        Intent out = new Intent();
                        out.setAction("com.lannenix.free.ringtonenokia3310.AudioCache.broadcast.ERROR");
                        out.addCategory(Intent.CATEGORY_DEFAULT);
                        out.putExtra("com.lannenix.free.ringtonenokia3310.extra.ERROR_MESSAGE", err);
                        out.putExtra("com.lannenix.free.ringtonenokia3310.extra.FILE", uri);
                        sendBroadcast(out);

                        return;
                    }

                    // Re-broadcast
                    broadcastError();
                }
            }
        }
    }

    // Handler
    private final Handler handler = new Handler();

    // Callbacks
    private StatusListener statusListener;

    // Receivers
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * True from startSave until the saver receiver handles a matching SAVED, CANCELLED or ERROR;
     * startLoad checks it to decide whether to queue.
     */
    private boolean isSaving;
    /**
     * Name of the save in flight, or "" when idle; it also makes startSave ignore a second request
     * for the same name.
     */
    private String pendingSaveName;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Set while a load started by startLoad is outstanding; the loader receiver clears it.
     */
    private boolean isLoading;
    /**
     * Name of the load in flight, or "" when idle; the loader receiver acts only on results for
     * this name.
     */
    private String pendingLoadName;

    /**
     * Created and registered in onCreate, unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;

    // Last loaded filename
    String lastLoadedName = "";

    // Queued filename
    String queuedLoadName = "";

    // The Cache map
    AudioCacheStore cache = new AudioCacheMap();

    /**
     * Binding clients get a ServiceBinder around this instance and call its methods directly.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Return a binder allowing the service to be accessed directly
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Enable use of onRebind()
        return true;
    }

    /**
     * After onDestroy the map is null, so lookups return false, "", NONE or CacheItem.empty()
     * instead of reaching it.
     */
    @Override
    public final boolean hasItem(String uri)
    {
        return (cache != null) && cache.hasItem(uri);
    }

    @Override
    public final boolean isCached(String uri)
    {
        return (cache != null) && cache.isCached(uri);
    }

    @Override
    public final String getFileName(String uri)
    {
        return (cache != null) ? cache.getFileName(uri) : "";
    }

    @Override
    public final String generateFileName(String uri)
    {
        return (cache != null) ? cache.generateFileName(uri) : "";
    }

    @Override
    public final String getFilePath(String uri)
    {
        return (cache != null) ? cache.getFilePath(uri) : "";
    }

    @Override
    public final CacheItem.CacheState getState(String uri)
    {
        return (cache != null) ? cache.getState(uri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final CacheItem getItem(String uri)
    {
        return (cache != null) ? cache.getItem(uri) : CacheItem.empty();
    }

    /**
     * Setters are silently ignored while there is no map.
     */
    @Override
    public final void setState(String uri, CacheItem.CacheState state)
    {
        if (cache != null)
        {
            cache.setState(uri, state);
        }
    }

    @Override
    public final void setProgress(String uri, int progress)
    {
        if (cache != null)
        {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setFileExists(String uri, boolean exists)
    {
        if (cache != null)
        {
            cache.setFileExists(uri, exists);
        }
    }

    @Override
    public final void setProgressAndState(String uri, int progress, CacheItem.CacheState state)
    {
        if (cache != null)
        {
            cache.setProgressAndState(uri, progress, state);
        }
    }

    @Override
    public final void setFilePath(String uri, String file)
    {
        if (cache != null)
        {
            cache.setFilePath(uri, file);
        }
    }

    @Override
    public final String getCacheFolder()
    {
        return (cache != null) ? cache.getCacheFolder() : "";
    }

    /**
     * The callback stays on the service rather than the map, so it survives a load replacing the
     * map; the map's own listener forwards to it.
     */
    @Override
    public final void setStatusListener(StatusListener callback)
    {
        // Store for local service use
        statusListener = callback;
    }

    /**
     * Returns true when the file is already cached or once the downloader service has been
     * started, and false for a null or empty URI, no map, or no network connection.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay)
    {
        if ((cache == null) || (uri == null) || (uri.length() <= 0))
        {
            return false;
        }

        // See if file is already in the cache
        if (!overwrite && cache.isCached(uri))
        {
            String file = cache.getFilePath(uri);
            boolean exists = (new File(file)).exists();
            if (exists)
            {
                // Change state
                cache.setState(uri, CacheItem.CacheState.READY);

                // Notify
                Intent out = new Intent();
                // Uses the same extras as a finished download, so a listener can treat this like
                // DOWNLOADED.
                out.setAction("com.lannenix.free.ringtonenokia3310.AudioCache.broadcast.ALREADY_IN_CACHE");
                out.addCategory(Intent.CATEGORY_DEFAULT);
                out.putExtra("com.lannenix.free.ringtonenokia3310.extra.FROM_URI", uri);
                out.putExtra("com.lannenix.free.ringtonenokia3310.extra.TO_PATH", file);
                out.putExtra("com.lannenix.free.ringtonenokia3310.extra.AUTOPLAY", autoplay);
                sendBroadcast(out);

                // Done
                return true;
            }
        }

        // Check for an active network connection
        if (!ConnectivityCheck.isConnected())
        {
            // Without a connection the item's state is left as it was.
            return false;
        }

        // Change state
        cache.setState(uri, CacheItem.CacheState.QUEUED);

        // Make sure the destination folder exists

        File destFolder = new File(cache.getCacheFolder());
        // The result of mkdirs is not checked; it is false when the folder already exists.
        destFolder.mkdirs();

        // Generate destination filename
        String file = cache.generateFileName(uri);

        // Store file path
        cache.setFilePath(uri, file);

        // Add file name to download intent
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.lannenix.free.ringtonenokia3310.extra.FROM_URI", uri);
        // The path is read back from the map, so the downloader gets whatever the map stored for
        // this URI.
        intent.putExtra("com.lannenix.free.ringtonenokia3310.extra.TO_PATH", cache.getFilePath(uri));
        intent.putExtra("com.lannenix.free.ringtonenokia3310.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.lannenix.free.ringtonenokia3310.extra.AUTOPLAY", autoplay);
        // The downloader always gets OVERWRITE false; the overwrite argument only decides whether
        // the cached-file shortcut above is skipped.
        intent.putExtra("com.lannenix.free.ringtonenokia3310.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.lannenix.free.ringtonenokia3310.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        // Start the service
        startService(intent);

        return true;
    }

    /**
     * Returns false only for bad input, no map or an uncached URI; otherwise true, even when the
     * background delete later fails, which is reported by an ERROR broadcast instead.
     */
    public final boolean deleteCachedFile(String uri)
    {
        if ((cache == null) || (uri == null) || (uri.length() <= 0))
        {
            return false;
        }

        // Is this uri in the cache and is a file path known?
        if (!cache.isCached(uri))
        {
            return false;
        }

        final String file = cache.getFilePath(uri);
        if ((file == null) || (file.length() <= 0))
        {
            // A cached item with no known path counts as done and its state is not touched.
            return true;
        }

        // Is this file actually there?
        boolean exists = (new File(file)).exists();
        if (exists)
        {
            // The delete runs in FileDeleteTask, and the callback updates the map and sends the
            // broadcasts once it finishes.
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
            {
                @Override
                public void onDeleteFinished(boolean result)
                {
                    if (result)
                    {
                        // Update the cache
                        cache.setFileExists(uri, false);
                        // The item stays in the map as READY with fileExists false, so a later
                        // download with overwrite false fetches the file again.
                        cache.setState(uri, CacheItem.CacheState.READY);

                        // Notify
                        Intent out = new Intent();
                        out.setAction("com.lannenix.free.ringtonenokia3310.AudioCache.broadcast.DELETED");
                        out.addCategory(Intent.CATEGORY_DEFAULT);
                        out.putExtra("com.lannenix.free.ringtonenokia3310.extra.FROM_URI", uri);
                        out.putExtra("com.lannenix.free.ringtonenokia3310.extra.TO_PATH", file);
                        sendBroadcast(out);
                    }
                    else
                    {
                        // Notify
                        String message = getString(R.string.unable_to_delete_file, file);
                        // The error carries the URI in FILE, like the downloader errors
                        // rebroadcast above.
                        Intent out = new Intent();
                        out.setAction("com.lannenix.free.ringtonenokia3310.AudioCache.broadcast.ERROR");
                        out.addCategory(Intent.CATEGORY_DEFAULT);
                        out.putExtra("com.lannenix.free.ringtonenokia3310.extra.ERROR_MESSAGE", message);
                        out.putExtra("com.lannenix.free.ringtonenokia3310.extra.FILE", uri);
                        sendBroadcast(out);
                    }
                }
            });
            task.execute(file);
            return true;
        }

        // Update the cache
        cache.setFileExists(uri, false);
        // The file was already gone, so the map is updated at once with no broadcast.
        cache.setState(uri, CacheItem.CacheState.READY);

        return true;
    }

    /**
     * Sets up the map, its listener and the three receivers; the null checks keep a repeat call
     * from registering a receiver twice.
     */
    @Override
    public void onCreate()
    {
        // Create the cache if needed
        if ((cache == null) || (cache == AudioCacheMap.EMPTY))
        {
            // A null map or the shared EMPTY instance is replaced so that state changes never land
            // on EMPTY.
            cache = new AudioCacheMap();
        }

        // Listen for status changes
        cache.setStatusListener(new StatusListener()
        {
            @Override
            public final void onStatusChanged(String uri, CacheItem.CacheState state)
            {
                // Same forwarding as in the loader receiver: a STATUS_CHANGE broadcast first, then
                // the external listener.
                AudioCacheService.this.broadcastStatusChange(uri, state);
                if (statusListener != null)
                {
                    statusListener.onStatusChanged(uri, state);
                }
            }
        });

        // Create and register FileDownloaderReceiver
        if (downloaderReceiver == null)
        {
            // Trigger when a specific action is received
            IntentFilter downloaderFilter = new IntentFilter("com.lannenix.free.ringtonenokia3310.FileDownloader.broadcast.DOWNLOADED");

            // Add other actions to handle
            downloaderFilter.addAction("com.lannenix.free.ringtonenokia3310.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.lannenix.free.ringtonenokia3310.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.lannenix.free.ringtonenokia3310.FileDownloader.broadcast.ERROR");
            // The category matches what the other components add to their broadcasts, since an
            // intent with a category only matches filters that list it.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
            {
                // Register for the broadcasts
                registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // Create and register AudioCacheSaverReceiver
        if (saverReceiver == null)
        {
            // Trigger when a specific action is received
            IntentFilter saverFilter = new IntentFilter("com.lannenix.free.ringtonenokia3310.AudioCacheSaver.broadcast.SAVED");

            // Add other actions to handle
            saverFilter.addAction("com.lannenix.free.ringtonenokia3310.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.lannenix.free.ringtonenokia3310.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null)
            {
                // Register for the broadcasts
                registerReceiver(saverReceiver, saverFilter);
                // Pending save state is reset only when the receiver that would clear it is
                // registered.
                isSaving = false;
                pendingSaveName = "";
            }
        }

        // Create and register AudioCacheLoaderReceiver
        if (loaderReceiver == null)
        {
            // Trigger when a specific action is received
            IntentFilter loaderFilter = new IntentFilter("com.lannenix.free.ringtonenokia3310.AudioCacheLoader.broadcast.LOADED");

            // Add other actions to handle
            loaderFilter.addAction("com.lannenix.free.ringtonenokia3310.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.lannenix.free.ringtonenokia3310.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null)
            {
                // Register for the broadcasts
                registerReceiver(loaderReceiver, loaderFilter);
                isLoading = false;
                pendingLoadName = "";
            }
        }
    }

    /**
     * Receivers are unregistered before the final save, so its SAVED result is not handled here
     * and no queued load can start.
     */
    @Override
    public void onDestroy()
    {
        // Unregister the downloader receiver
        if (downloaderReceiver != null)
        {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so the field is nulled right after.
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister the saver receiver
        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            pendingSaveName = "";
        }

        // Unregister the loader receiver
        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            pendingLoadName = "";
        }

        // Save the cache when the service is destroyed
        startSave(lastLoadedName);

        // Unregister listener
        if (cache != null)
        {
            // The map is unhooked and dropped only after startSave has put it into the save
            // intent.
            cache.setStatusListener(null);
        }

        // Release reference
        cache = null;
    }

    /**
     * Maps each action to one operation; START and SET_ITEM do nothing beyond making sure the
     * service is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Deal with the intent's action
        String action = intent.getAction();
        if (action.equals("com.lannenix.free.ringtonenokia3310.AudioCache.action.START"))
        {
            // Nothing to do
        }
        else if (action.equals("com.lannenix.free.ringtonenokia3310.AudioCache.action.SAVE_CACHE"))
        {
            // Get save name
            String fileName = intent.getStringExtra("com.lannenix.free.ringtonenokia3310.extra.FILENAME");
            // A missing or empty FILENAME falls back to the default cache file name, and
            // LOAD_CACHE below uses the same default.
            if ((fileName == null) || (fileName.length() == 0))
            {
                fileName = "com.lannenix.free.ringtonenokia3310_cache.dat";
            }
            startSave(fileName);
        }
        else if (action.equals("com.lannenix.free.ringtonenokia3310.AudioCache.action.LOAD_CACHE"))
        {
            // Get load name
            String fileName = intent.getStringExtra("com.lannenix.free.ringtonenokia3310.extra.FILENAME");
            if ((fileName == null) || (fileName.length() == 0))
            {
                fileName = "com.lannenix.free.ringtonenokia3310_cache.dat";
            }
            // The load may be queued rather than started if a save is pending.
            startLoad(fileName);
        }
        else if (action.equals("com.lannenix.free.ringtonenokia3310.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do
        }
        else if (action.equals("com.lannenix.free.ringtonenokia3310.AudioCache.action.DOWNLOAD"))
        {
            // Get the URI
            String uri = intent.getStringExtra("com.lannenix.free.ringtonenokia3310.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lannenix.free.ringtonenokia3310.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lannenix.free.ringtonenokia3310.extra.AUTOPLAY", false);
            // The boolean result is dropped, so callers using intents see failures only through
            // item states and broadcasts.
            download(uri, overwrite, autoplay);
        }
        else if (action.equals("com.lannenix.free.ringtonenokia3310.AudioCache.action.DELETE"))
        {
            // Get the URI
            String uri = intent.getStringExtra("com.lannenix.free.ringtonenokia3310.extra.FROM_URI");
            // A null URI is handled inside deleteCachedFile, which returns false.
            deleteCachedFile(uri);
        }

        // Don't recreate the service if it is killed
        return Service.START_NOT_STICKY;
    }

    /**
     * FILE is set to "", which listeners can use to tell this error apart from errors that name a
     * URI.
     */
    final void broadcastError()
    {
        // Notify
        Intent out = new Intent();
        out.setAction("com.lannenix.free.ringtonenokia3310.AudioCache.broadcast.ERROR");
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra("com.lannenix.free.ringtonenokia3310.extra.FILE", "");
        sendBroadcast(out);
    }

    /**
     * Used for both loader and saver cancellations, so listeners get the same action for either
     * one.
     */
    final void broadcastCancelled(String fileName)
    {
        // Notify
        Intent out = new Intent();
        out.setAction("com.lannenix.free.ringtonenokia3310.AudioCache.broadcast.CANCELLED");
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra("com.lannenix.free.ringtonenokia3310.extra.FILENAME", fileName);
        sendBroadcast(out);
    }

    final void broadcastStatusChange(String uri, CacheItem.CacheState state)
    {
        // Notify
        Intent out = new Intent();
        out.setAction("com.lannenix.free.ringtonenokia3310.AudioCache.broadcast.STATUS_CHANGE");
        out.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent as the enum constant's name, so CacheState.valueOf can turn it back
        // into the enum.
        out.putExtra("com.lannenix.free.ringtonenokia3310.extra.STATUS", state.name());
        out.putExtra("com.lannenix.free.ringtonenokia3310.extra.FILE", uri);
        sendBroadcast(out);
    }

    /**
     * Hands the whole map to AudioCacheSaver; null or empty names and a repeat of the name already
     * being saved are ignored.
     */
    final void startSave(String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            // Check we have an Audio Cache
            if (cache == null)
            {
                return;
            }

            // Already handling this name?
            if (fileName.equals(pendingSaveName))
            {
                return;
            }

            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The cast relies on the field holding an AudioCacheMap, which is what the
            // initializer, onCreate and the loader receiver put there.
            saveIntent.putExtra("com.lannenix.free.ringtonenokia3310.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            saveIntent.putExtra("com.lannenix.free.ringtonenokia3310.extra.FILENAME", fileName);

            // Cache pending notification info
            isSaving = true;
            // Pending info is set before startService so the saver's result can be matched by
            // name.
            pendingSaveName = fileName;
            startService(saveIntent);
        }
    }

    /**
     * Starts AudioCacheLoader for the name, or defers it while a save is pending; null or empty
     * names and a repeat of the pending load are ignored.
     */
    final void startLoad(String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            // Check we have an Audio Cache
            if (cache == null)
            {
                return;
            }

            // Already handling this name?
            if (fileName.equals(pendingLoadName))
            {
                return;
            }

            // A pending save finishes first; its receiver then starts the queued load
            if (isSaving)
            {
                // Only one load can be queued, so a newer request replaces an older one, e.g.
                // loading "a.dat" then "b.dat" during a save ends with only "b.dat" loaded.
                queuedLoadName = fileName;
                return;
            }

            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.lannenix.free.ringtonenokia3310.extra.FILENAME", fileName);

            // Cache pending notification info
            isLoading = true;
            pendingLoadName = fileName;
            startService(loadIntent);

            // Removes the name from the queue when it was started from there, e.g. by the saver
            // receiver, so it is not started again.
            if (fileName.equals(queuedLoadName))
            {
                queuedLoadName = "";
            }
        }
    }
}
