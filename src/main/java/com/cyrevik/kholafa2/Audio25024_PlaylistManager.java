/*
 * An IntentService that loads, expands and saves the shared playlist on its worker thread and
 * reports each outcome by broadcast. onHandleIntent runs intents one at a time, and a loaded or
 * expanded result is kept in the static playlist field, which a later SAVE writes out. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so other
 * components can poll it through the static helpers without binding. CANCEL is acted on in
 * onStartCommand on the main thread, where it flags the service and stops the running loader or
 * expander.
 */
package com.cyrevik.kholafa2;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio25024_PlaylistManager extends IntentService {

	/**
	 * Preference key that holds the status name; getStatus parses it back with
	 * PlaylistStatus.valueOf.
	 */
	private static final String SHARED_PREFS_PLAYLIST_STATUS_KEY = "STATUS";
	private static final String SHARED_PREFS_KEY = "com.cyrevik.kholafa2.Audio25024.PlaylistManager";

	private static final String ACTION_BASE = "com.cyrevik.kholafa2.Audio25024.PlaylistManager.action";
	public static final String ACTION_LOAD = ACTION_BASE + ".LOAD";
	public static final String ACTION_SAVE = ACTION_BASE + ".SAVE";
	public static final String ACTION_EXPAND = ACTION_BASE + ".EXPAND";
	public static final String ACTION_CANCEL = ACTION_BASE + ".CANCEL";
	public static final String EXTRA_BASE = "com.cyrevik.kholafa2.PlaylistManager.extra"; 
	public static final String EXTRA_FILENAME = EXTRA_BASE + ".FILENAME";
	public static final String EXTRA_STATUS = EXTRA_BASE + ".STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".MAX_AGE_MILLISECS";

	private static final String BROADCAST_BASE = "com.cyrevik.kholafa2.Audio25024.PlaylistManager.broadcast";		
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + ".PLAYLIST_LOADED";		
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";		
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + ".PLAYLIST_EXPANDED";	
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + ".PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";
	
	public Audio25024_PlaylistManager() {
		super("Audio25024_PlaylistManager");
	}
	
	/**
	 * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel work running
	 * in onHandleIntent; volatile makes the latest assignment visible across those threads.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true here, so it lasts for the life of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last status written to preferences; broadcastError and the not-loaded broadcast
	 * report this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the result outlives this service and is read by other components through
	 * getPlaylist; it is not volatile.
	 */
	private static Playlist playlist;
	static Playlist getPlaylist() { return playlist; }
	static void setPlaylist(Playlist pl) { playlist = pl; };
	/**
	 * A missing key gives UNKNOWN; a stored string that is not a constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp1 = context.getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
		if ( sp1 != null ) {
			if ( sp1.contains(SHARED_PREFS_PLAYLIST_STATUS_KEY) ) {
				String statusStr = sp1.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	/**
	 * Each helper reads preferences once, so it sees the last status committed by setStatus, even
	 * one left by an earlier run.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns the playlist only when the file opens and is fresh. Otherwise it returns null with
	 * status STALE, NOT_FOUND or ERROR_LOADING, the last also for a file that isn't a saved
	 * playlist. A cancelled open leaves the status untouched.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		Playlist playlist = null;
        // Stored in the field before open, so a cancel arriving mid-open reaches this loader.
        loader = new Playlist.PlaylistLoader();
        if ( loader != null ) {
            try {
                // The time is taken before opening, so time spent in open does not count toward
                // the age.
                long now = System.currentTimeMillis();
                loader.open(this, playlistFileName);
                if ( !loader.isCancelled() && !loader.hasFailed() ) {
                	long age = now - loader.timestamp;
                	// && binds tighter than ||: a non-positive maxAge turns the freshness check
                	// off, and a negative age, a timestamp ahead of now, counts as stale. Example:
                	// maxAge 86 400 000 with a file saved two hours earlier, age 7 200 000, is
                	// fresh.
                	if ( maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis ) {
                    	// The playlist is fresh.
                    	playlist = loader.readPlaylist(this);
                    	setStatus(PlaylistStatus.FRESH);
                	} else {
                		setStatus(PlaylistStatus.STALE);
                	}
                } else if ( loader.hasFailed() ) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String playlistFileName) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING.
		if ( playlist != null && playlistFileName != null && !"".equals(playlistFileName) ) {
			setStatus(PlaylistStatus.SAVING);
	        // Replaces the field, so cancels and onDestroy now target this save loader instead of
	        // any earlier load loader.
	        loader = new Playlist.PlaylistLoader(playlist);
	        if ( loader != null ) {
	            try {
					loader.save(this, playlistFileName);
	            	setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
					sendBroadcast(broadcast);
	            	// Returning skips the error path below; it is reached only when a guard fails
	            	// or save throws.
	            	return;
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}
	
	/**
	 * The field is set first, so a broadcast built right after carries the new status; commit
	 * writes synchronously, so getStatus elsewhere sees it once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences sp1 = getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
		if ( sp1 != null ) {
			SharedPreferences.Editor edit = sp1.edit();
			if ( edit != null ) {
				edit.putString(SHARED_PREFS_PLAYLIST_STATUS_KEY, status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * The reported status comes from the field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null ) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if ( playlistId != null ) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onHandleIntent may be busy on the worker thread, so CANCEL must be handled here to reach
		// running work; super still queues the intent, and onHandleIntent ignores it.
		if ( intent != null ) {
	        final String action = intent.getAction();
	        if ( ACTION_CANCEL.equals(action) ) {
	        	// Set a flag in case the specified item hasn't started executing yet (in which case it won't be able to cancel)
				cancelled = true;
				
				// Stop any load or expansion that is already running
				if ( this.loader != null ) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( this.expander != null ) {
					this.expander.cancel();
				}
	        	// Ends the service; onDestroy then repeats the cancel checks for anything still
	        	// running.
	        	stopSelf();
	        }
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent != null ) {
	        final String action = intent.getAction();
	        if ( ACTION_LOAD.equals(action) ) {
    			setStatus(PlaylistStatus.LOADING);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Default maximum age is one day: 1000 * 60 * 60 * 24 = 86 400 000 ms.
	        	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
	        	if ( filename == null || "".equals(filename) ) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        		return;
	        	}
	        	
	        	Playlist playlist = loadPlaylist(filename, maxAge);

	        	// A cancel at any point, even one that came before this intent began, yields
	        	// CANCELLED_LOADING and discards any playlist that was read.
	        	if ( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		broadcastError(filename, null);
	        		return;
	        	}
	        	if ( playlist != null ) {
		    		if ( playlist != null ) {
		    			// Send a broadcast to notify playlist loaded
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast is sent, so
						// receivers can read it through getPlaylist.
						Audio25024_PlaylistManager.setPlaylist(playlist);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
		    		}
	        	} else {
					// Send a broadcast to notify playlist not loaded
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Whatever status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still
					// LOADING after a cancelled open.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
	        	}
	        } else if ( ACTION_EXPAND.equals(action) ) {
    			// Expansion starts from the playlist a previous LOAD or EXPAND stored; without one
    			// it fails at once.
    			setStatus(PlaylistStatus.EXPANDING);
		    	
		    	Playlist pl = Audio25024_PlaylistManager.getPlaylist();
		    	if ( pl == null ) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        		return;
		    	}

		    	// Get the expansion parameters from the intent
		    	String playlistId = pl.id;
		    	// Each id names a string array resource; the four arrays are passed side by side
		    	// to expand.
		    	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    	int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// An empty filename turns saving off; a null one is left to savePlaylist, which
		    	// then reports ERROR_SAVING.
		    	boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
		    	
		    	Playlist expandedPlaylist = null;
	        	if ( cancelled ) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, pl.id);
	        		return;
	        	} else {
	        		final Resources resources = this.getResources();
		        	if ( resources != null ) {
		    			// The builder takes the loaded playlist's id, name, base URL, prefix,
		    			// suffix and default type so the expanded playlist keeps them; it sits in
		    			// the field before expand so a cancel can stop it midway.
		    			expander = new Playlist.PlaylistBuilder(pl.id, pl.name);
		    			if ( expander != null ) {
		        			String[] files = resources.getStringArray(filesResId);
		        			String[] titles = resources.getStringArray(titlesResId);
		        			String[] descriptions = resources.getStringArray(descriptionsResId);
		        			String[] types = resources.getStringArray(typesResId);
		        			expander.baseUrl = pl.baseUrl;
		        			expander.fileSuffix = pl.fileSuffix;
		        			expander.filePrefix = pl.filePrefix;
		        			expander.defaultTrackType = pl.defaultTrackType;
		        			expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
		    			}
		        	}
	        	}
	        	
	        	// Cancellation wins over a built result: a playlist finished after a cancel is
	        	// discarded and the stored one stays as it was.
	        	if ( expander != null && expander.isCancelled() ) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlistId);
	        		return;
	        	} else if ( expandedPlaylist != null ) {
	        		setStatus(PlaylistStatus.EXPANDED);

	        		if ( expandedPlaylist != null ) {
		    			// Send a broadcast to notify playlist expanded
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio25024_PlaylistManager.setPlaylist(expandedPlaylist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(broadcast);
	        		}
	        		
	        		// Saving starts after the EXPANDED broadcast, so receivers may see the
	        		// playlist before it is on disk; the save sends its own SAVED or ERROR
	        		// broadcast.
	        		if ( saveAfterExpanding ) {
	        			savePlaylist(expandedPlaylist, filename);
	        		}
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, playlistId);
	        		return;
	        	}
	        } else if ( ACTION_SAVE.equals(action) ) {
    			// The static playlist saved here is the one left by the last LOAD or EXPAND.
    			setStatus(PlaylistStatus.SAVING);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	savePlaylist(playlist, filename);
	        } else if ( ACTION_CANCEL.equals(action) ) {
	        	// The cancel action is processed in onStartCommand(), as it needs to interrupt an already executing
	        	// onHandleIntent() 
	        }
		}
	}

	@Override
	public void onDestroy() {
		// This relies on setStatus(SAVING) running before the save loader is created; loader holds
		// whichever load or save ran last.
		if ( status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()) ) { // Save shouldn't be interrupted
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( expander != null && (expander.isRunning() || expander.isPending()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

}
