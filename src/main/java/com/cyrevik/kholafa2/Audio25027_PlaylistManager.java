/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a saved playlist file and
 * rejects it when it is older than a maximum age. EXPAND builds a playlist from four string-array
 * resources around the cached playlist's metadata and can then save it. SAVE writes the cached
 * playlist to a file. Results go out as broadcasts, and the playlist is kept in a static field
 * that callers share through getPlaylist and setPlaylist. Each step records a PlaylistStatus in a
 * field and in private SharedPreferences, which the static helpers read, and a CANCEL intent is
 * acted on in onStartCommand by flagging the service and cancelling the current loader or builder.
 */
package com.cyrevik.kholafa2;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio25027_PlaylistManager extends IntentService {
    /**
     * Process-wide playlist, replaced on the worker thread only after a successful load or expand,
     * and readable by any caller through getPlaylist.
     */
    private static Playlist cachedPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread and reads them.
     */
    private volatile Playlist.PlaylistBuilder expander = null;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent, and nothing in this class clears it, so later LOAD and EXPAND
     * intents handled by this instance end as cancelled.
     */
    private volatile boolean cancelled = false;

    static Playlist getPlaylist() {
        return cachedPlaylist;
    }

    /**
     * Reads the status that setStatus persisted, so it works from any component without a
     * reference to the service. No stored entry gives UNKNOWN, and a stored string that is not a
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.cyrevik.kholafa2.Audio25027.PlaylistManager", MODE_PRIVATE);
        return sharedPreferences != null && sharedPreferences.contains("STATUS")
                ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus current = getStatus(contextWrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus current = getStatus(contextWrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    static void setPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    public Audio25027_PlaylistManager() {
        super("Audio25027_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone so a write in progress is not cut short. A
        // loading one is marked CANCELLED so the checks in loadPlaylist and onHandleIntent see it.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        boolean saveAfterExpanding = false;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.cyrevik.kholafa2.Audio25027.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.cyrevik.kholafa2.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86,400,000 ms, which is 24 hours. A value of 0 or
                // less turns off the age check in loadPlaylist.
                long maxAge = intent.getLongExtra("com.cyrevik.kholafa2.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                // A null or empty name skips loading and reports ERROR_LOADING; the error
                // broadcast carries the name only when it is non-null.
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // CANCEL arrived is dropped instead of cached.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction("com.cyrevik.kholafa2.Audio25027.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is replaced only on success, so a failed load leaves the
                            // previous playlist in place.
                            cachedPlaylist = playlist;
                            loaded.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(loaded);
                        }
                    } else {
                        // Carries whatever status loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader was cancelled.
                        Intent notLoaded = new Intent();
                        notLoaded.setAction("com.cyrevik.kholafa2.Audio25027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoaded.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.STATUS", this.status.name());
                        notLoaded.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(notLoaded);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.cyrevik.kholafa2.Audio25027.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the cached playlist, so a load must have succeeded or
                // setPlaylist must have been called first. Otherwise the result is ERROR_EXPANDING
                // with neither a file name nor an id.
                Playlist currentPlaylist = getPlaylist();
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // Each of the four ids must name a string-array resource; the extras default
                    // to 0, which is not a valid resource id.
                    int filesResId = intent.getIntExtra("com.cyrevik.kholafa2.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.cyrevik.kholafa2.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.cyrevik.kholafa2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.cyrevik.kholafa2.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.cyrevik.kholafa2.PlaylistManager.extra.FILENAME");
                    // Saving afterwards needs the flag and a name other than the empty string. A
                    // null name still sets the flag, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fileName) && intent.getBooleanExtra("com.cyrevik.kholafa2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        playlist = null;
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field before expanding so that a CANCEL
                            // handled on the main thread can reach it through expander.cancel().
                            this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = this.expander;
                                // Copies the current playlist's metadata onto the builder, which
                                // is created with the same id and name. The track data is passed
                                // in from the four arrays.
                                builder.description = currentPlaylist.description;
                                builder.author = currentPlaylist.author;
                                builder.category = currentPlaylist.category;
                                builder.language = currentPlaylist.language;
                                playlist = builder.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // Builder cancellation takes priority over any result and gives
                    // CANCELLED_EXPANDING, even when a playlist was built.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (playlist != null) {
                            // Status becomes EXPANDED and the broadcast goes out before any save,
                            // so the status may then move on to SAVING and then SAVED or
                            // ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                Intent expanded = new Intent();
                                expanded.setAction("com.cyrevik.kholafa2.Audio25027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expanded.addCategory(Intent.CATEGORY_DEFAULT);
                                cachedPlaylist = playlist;
                                expanded.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                sendBroadcast(expanded);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.cyrevik.kholafa2.Audio25027.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is cached. With none cached, or with no file name,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(cachedPlaylist, intent.getStringExtra("com.cyrevik.kholafa2.PlaylistManager.extra.FILENAME"));
            } else {
                "com.cyrevik.kholafa2.Audio25027.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    /**
     * Returns a playlist only when the file opens, the loader is neither cancelled nor failed, and
     * the timestamp is within maxAge. Each failure path sets a status for the caller's broadcast,
     * except cancellation, which leaves LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before open, so the time spent opening does not count toward
                // the file's age.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.open(this, fileName);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long age = currentTimeMillis - this.loader.timestamp;
                // Example: with maxAge 86,400,000, a file written 90,000,000 ms ago is STALE. A
                // timestamp in the future makes age negative and is also STALE.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    playlist = this.loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Writes through a new loader built around the playlist. Replacing the field with it means
     * onDestroy, seeing SAVING, leaves this write running.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.cyrevik.kholafa2.Audio25027.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Updates the in-memory status that broadcasts read and commits it synchronously to
     * SharedPreferences. getStatus elsewhere in the process sees the change as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.cyrevik.kholafa2.Audio25027.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Every error broadcast carries the current status name; the file name and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.cyrevik.kholafa2.Audio25027.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while a long
     * LOAD or EXPAND is still running on the worker thread. The intent is still passed to super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.cyrevik.kholafa2.Audio25027.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf asks the service to stop, which leads to onDestroy and its own checks for a
            // running loader or builder.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
