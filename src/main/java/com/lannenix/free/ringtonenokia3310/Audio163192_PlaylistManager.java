/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a serialized playlist from
 * app-private file storage, EXPAND adds tracks taken from string-array resources, and SAVE writes
 * the playlist back to a file. Each finished action is announced by a broadcast. The static
 * loadedPlaylist carries the playlist from one intent to the next, so EXPAND and SAVE act on
 * whatever a prior LOAD or setLoadedPlaylist left there. The current status is mirrored into
 * shared preferences, so readStatus and the is* helpers can query it from another component.
 * CANCEL is intercepted in onStartCommand on the main thread, which flags the loader and expander
 * that the worker thread is checking.
 */
package com.lannenix.free.ringtonenokia3310;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.lannenix.free.ringtonenokia3310.Playlist.PlaylistBuilder;
import com.lannenix.free.ringtonenokia3310.Playlist.PlaylistBuilder.BuildState;
import com.lannenix.free.ringtonenokia3310.Playlist.PlaylistFile;
import com.lannenix.free.ringtonenokia3310.Playlist.PlaylistFile.FileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * This service is responsible for loading, expanding and saving playlists.
 *
 * The actions that this service handles are:
 *
 * - LOAD          : load a serialized playlist from disk (file)
 * - SAVE          : save an already loaded playlist to disk (file)
 * - EXPAND        : expand the already loaded playlist with the tracks
 *                   given by string-array resources.
 * - CANCEL        : stop the current operation (loading/expanding/saving).
 *                   A save that is in progress is not cancelled when the
 *                   service is destroyed.
 *
 * The current status is stored in the shared preferences so that it can be
 * read by the calling activity.
 */
public class Audio163192_PlaylistManager extends IntentService {

	public Audio163192_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio163192_PlaylistManager");
	}
	
	static Playlist getLoadedPlaylist(){
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist p){
		loadedPlaylist = p;
	}
	
	static boolean isExpanding(ContextWrapper context){
		PlaylistStatus st = readStatus(context);
		return (st == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context){
		PlaylistStatus st = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, because an expand can
		// end in a save.
		return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context){
		PlaylistStatus st = readStatus(context);
		return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is allowed to complete; loading is cancelled.
		if(status != PlaylistStatus.SAVING
				// make sure we only cancel a file that is either loading or saving
				&& loader != null
				&& (loader.state == FileState.LOADING || loader.state == FileState.SAVING)) { 
			// Marking the file object CANCELLED lets its load notice and stop. The SAVING
			// exclusion above lets an in-progress write finish so the file is not left half
			// written.
			loader.state = FileState.CANCELLED;
		}
		if(expander != null && (expander.state == BuildState.PENDING || expander.state == BuildState.RUNNING)) {
			expander.cancel(); // flags the object for an (early) exit as soon as possible.
		}
		super.onDestroy();
	}

	// actions
	public final static String ACTION_LOAD          = 
		"com.lannenix.free.ringtonenokia3310.Audio163192.PlaylistManager.action.LOAD";
	public final static String ACTION_SAVE          = 
		"com.lannenix.free.ringtonenokia3310.Audio163192.PlaylistManager.action.SAVE";
	public final static String ACTION_EXPAND        = 
		"com.lannenix.free.ringtonenokia3310.Audio163192.PlaylistManager.action.EXPAND";
	public final static String ACTION_CANCEL        = 
		"com.lannenix.free.ringtonenokia3310.Audio163192.PlaylistManager.action.CANCEL";

	// broadcasts
	public final static String BROADCAST_PLAYLIST_LOADED    = 
		"com.lannenix.free.ringtonenokia3310.Audio163192.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED= 
		"com.lannenix.free.ringtonenokia3310.Audio163192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED  = 
		"com.lannenix.free.ringtonenokia3310.Audio163192.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED     = 
		"com.lannenix.free.ringtonenokia3310.Audio163192.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR              = 
		"com.lannenix.free.ringtonenokia3310.Audio163192.PlaylistManager.broadcast.ERROR";

	// extras
	public final static String EXTRA_FILES_RES_ID         = 
		"com.lannenix.free.ringtonenokia3310.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID          = 
		"com.lannenix.free.ringtonenokia3310.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID    = 
		"com.lannenix.free.ringtonenokia3310.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID     = 
		"com.lannenix.free.ringtonenokia3310.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_FILENAME               = 
		"com.lannenix.free.ringtonenokia3310.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_STATUS               = 
		"com.lannenix.free.ringtonenokia3310.PlaylistManager.extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID            = 
		"com.lannenix.free.ringtonenokia3310.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING   = 
		"com.lannenix.free.ringtonenokia3310.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_MAX_AGE_MILLISECS      = 
		"com.lannenix.free.ringtonenokia3310.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// preferences
	public final static String PREFERENCES_NAME = 
		"com.lannenix.free.ringtonenokia3310.Audio163192.PlaylistManager";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, which still fits in an int and is widened to long where it
	 * is used as the default maximum age.
	 */
	public final static int    FRESHNESS_MILLISECONDS = 24 * 60 * 60 * 1000; // 24 hours

	// keys for the stored preferences
	public final static String KEY_STATUS = "STATUS";
	
	/**
	 * Static so the playlist outlives this service instance and can be read and set by other
	 * classes through the getter and setter.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Only this instance's copy of the status; other components see the persisted copy through
	 * readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these objects
	 * while the worker thread uses them.
	 */
	private volatile PlaylistFile loader = null;
	private volatile PlaylistBuilder expander = null;
	/**
	 * Set once by CANCEL and never reset in the shown code.
	 */
	private volatile boolean cancelled = false;

	static PlaylistStatus readStatus(ContextWrapper context){
	    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	    PlaylistStatus st = PlaylistStatus.UNKNOWN;
	    if(prefs != null && prefs.contains(KEY_STATUS)){
	    	String st_s = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
	    	// valueOf throws IllegalArgumentException if the stored string is not the name of a
	    	// PlaylistStatus constant.
	    	st = PlaylistStatus.valueOf(st_s);
	    }
	    return st; 
	}
	
	private Playlist loadPlaylist(String filename, long max_age_millisecs){
		Playlist result = null;
	
		{
			loader = new PlaylistFile();
				
			if(loader != null){
				try{
					// The clock is read before the load, so the time spent reading the file does
					// not add to the computed age.
					long now = System.currentTimeMillis();
					loader.load(this, filename);
					// A cancelled or failed load sets no status here and returns null, so the
					// caller's LOADING status stays in place.
					if(!loader.isCancelled() &&
							!(loader.state == FileState.FAILED)){
						final long age = now - loader.timestamp;
						if( max_age_millisecs <= 0 || 
								!(age < 0 || age > max_age_millisecs)){
							result = new Playlist(loader, this);
							setStatus(PlaylistStatus.FRESH);
						} else {
							// the age of the playlist file is longer than the maximum allowed
							setStatus(PlaylistStatus.STALE);
						}
					}
				}catch (FileNotFoundException e){
					// This catch must come before IOException, because FileNotFoundException is a
					// subclass and would otherwise be swallowed by that branch.
					setStatus(PlaylistStatus.NOT_FOUND);
				}catch (IOException ioe){
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename){
		// A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING path at
		// the end.
		if(playlist != null && filename != null && !"".equals(filename)){
			DataOutputStream out = null;
			
			setStatus(PlaylistStatus.SAVING);

			this.loader = new PlaylistFile(playlist);
			
			if(loader != null){
				try{
					loader.state = FileState.SAVING;
					try{
						// MODE_PRIVATE replaces any existing file of this name rather than
						// appending to it.
						out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
						loader.write(out);
						loader.state = FileState.SAVED;
					} catch (IOException e) {
						loader.state = FileState.FAILED;
						// The exception is rethrown after recording FAILED, so the outer catch
						// turns it into the ERROR_SAVING broadcast.
						throw e;
					} finally {
						if(out != null){
							try{
								out.flush();
							} finally {
								// close sits in a nested finally so the stream is still closed
								// when flush throws.
								out.close();
							}
						}
					}
					
					// a failed write throws before reaching the success broadcast below
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
					// The early return keeps a successful save from reaching the error status and
					// broadcast below.
					return;
				}catch (IOException ioe2){
					ioe2.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus s){
		this.status = s;
		// also store the status into a persistent space
		// in case the calling activity is deleted and recreated later.
	    SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
	    if(prefs != null){
		    SharedPreferences.Editor editor = prefs.edit();
		    if(editor != null){
		    	editor.putString(KEY_STATUS, s.name());
		    	// commit writes synchronously, so the status is persisted before any broadcast
		    	// that follows a setStatus call.
		    	editor.commit();
		    }
	    }
	}
	
	private void broadcastError(String fileName, String playlistId){
		Intent intent = new Intent();
		intent.setAction(Audio163192_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field must already hold the reason, which is why every caller runs setStatus
		// before this method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null){
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if(playlistId != null){
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(intent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null){
			final String action = intent.getAction();
			
			// IntentService handles the received intents one at a time
			// on its worker thread.
			String filename;
			
			if(ACTION_LOAD.equals(action)){
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				final long max_age = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audio163192_PlaylistManager.FRESHNESS_MILLISECONDS);
				if(filename != null && !"".equals(filename)){
					Playlist new_playlist = loadPlaylist(filename, max_age);
					// Any of these three cancellation signals wins over a loaded playlist. The
					// expander signal can come from an earlier EXPAND, because that object is kept
					// after its intent finishes.
					if(cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (new_playlist != null){
						// The static playlist is stored before the broadcast so receivers that
						// call getLoadedPlaylist see the new playlist.
						Audio163192_PlaylistManager.loadedPlaylist = new_playlist;
						Intent intent_broadcast = new Intent();
						intent_broadcast.setAction(Audio163192_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						intent_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						intent_broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(intent_broadcast);
					}else{
						// broadcast that the playlist was not loaded together with
						// the status that tells why (e.g. STALE or NOT_FOUND).
						Intent broadcast_intent = new Intent();
						broadcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast_intent.putExtra(EXTRA_STATUS, status.name());
						broadcast_intent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast_intent);
					}
				}else{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}else if (ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again and handles a null playlist or filename itself.
				savePlaylist(loadedPlaylist, filename);
			}else if (ACTION_EXPAND.equals(action)){
				// NOTE: expanding replaces the content of
				//       the class variable loadedPlaylist.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded_playlist = null;
				Playlist input_playlist = loadedPlaylist;
				int res_files           = 0;
				int res_titles          = 0;
				int res_descriptions    = 0;
				int res_track_types     = 0;
				filename = null;
				boolean save_after_expanding = false;
				String orig_id = null;

				if(input_playlist != null){
					orig_id = input_playlist.id;
					// The four ids default to 0 when their extras are missing, so callers must
					// supply real string-array resource ids.
					res_files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					res_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					res_descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					res_track_types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is not the empty string, so it still passes this test;
					// savePlaylist then reports ERROR_SAVING.
					save_after_expanding = 
						(!"".equals(filename) &&
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if(cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, input_playlist.id);
					} else {
						final Resources res = getResources();
						if(res != null){

							expander = new Playlist.PlaylistBuilder(input_playlist.id, input_playlist.name);
							if(expander != null){
								
								final String array_track_files[] = res.getStringArray(res_files);
								final String array_track_titles[] = 
									res.getStringArray(res_titles);
								final String array_track_descriptions[] = 
									res.getStringArray(res_descriptions);
								final String array_track_type[] = 
									res.getStringArray(res_track_types);
	
								// copy the input playlist's data into the builder and build the expanded playlist
								{
									// The builder starts from the input's items, shuffle order,
									// current index and shuffle mode, so the expanded playlist
									// keeps the listener's position and mode.
									expander.items = input_playlist.items;
									expander.shuffleOrder = input_playlist.shuffleOrder;
									expander.currentIndex = input_playlist.currentIndex;
									expander.shuffleMode = input_playlist.shuffleMode;
									
									expanded_playlist =
										expander.addTracks(
												array_track_files, array_track_titles,
												array_track_descriptions, array_track_type)
												.build();
								}
							}
						}
					}
					
					// Cancellation is checked before the result, because build may still return a
					// playlist after cancel() has flagged the builder.
					if(expander != null && expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, orig_id);
					}else if(expanded_playlist != null){
						setStatus(PlaylistStatus.EXPANDED);
						// broadcast the successful expansion before the optional save.
						Intent intent_broadcast = new Intent();
						intent_broadcast.setAction(Audio163192_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						intent_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so receivers see
						// the expanded playlist. The optional save then changes the status to
						// SAVED or ERROR_SAVING.
						Audio163192_PlaylistManager.loadedPlaylist = expanded_playlist;
						intent_broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
						sendBroadcast(intent_broadcast);
						if(save_after_expanding){
							savePlaylist(expanded_playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, orig_id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// orig_id is still null here, so the error broadcast carries no playlist id.
					broadcastError(null, orig_id);
				}
			}else if (ACTION_CANCEL.equals(action)){
				// cancellation is handled in onStartCommand()
			} 
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// CANCEL is handled here, before the intent is queued, so that the
		// running operation can be flagged and the service stopped.
		if(intent != null){
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)){
				// These flags are set on the main thread while the worker may be inside load or
				// build; the volatile fields make the change visible to it.
				cancelled = true;
				if(loader != null){
					loader.state = FileState.CANCELLED;
				}
				if(expander != null){
					expander.cancel();
				}
				// stopSelf ends the service, and its onDestroy runs the cancellation checks again.
				stopSelf();
			}
		}
		
		// Every intent, CANCEL included, is handed on so IntentService queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
