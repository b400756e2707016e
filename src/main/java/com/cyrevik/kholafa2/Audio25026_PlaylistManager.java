/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * holds the working playlist in a static field that LOAD and EXPAND replace and that EXPAND and
 * SAVE read. Every status change is kept in a field and committed to private SharedPreferences, so
 * static helpers can report progress to any ContextWrapper. Load, expand and save outcomes are
 * broadcast, and failure broadcasts carry the status name. A CANCEL request is handled on the main
 * thread in onStartCommand: it sets a volatile flag, marks the current loader and builder
 * cancelled and stops the service, and the worker checks for this after its main step.
 */
package com.cyrevik.kholafa2;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.cyrevik.kholafa2.PlaylistStatus.*;

public class Audio25026_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and kept after the service is destroyed, while the process lives.
     * LOAD and EXPAND set it, EXPAND and SAVE read it, and other classes use getPlaylist and
     * setPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand writes it on the main thread while the worker thread reads
     * it. Nothing resets it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * The loader of the latest load or save, kept so onStartCommand and onDestroy can cancel it
     * from the main thread by setting its state.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The builder of the latest EXPAND; the LOAD branch also checks it for cancellation.
     */
    private volatile Playlist.PlaylistBuilder saver;
    /**
     * Last status given to setStatus. Broadcasts read their STATUS extra from it, and onDestroy
     * reads it so a running save is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio25026_PlaylistManager() {
        super("Audio25026_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only if it loaded without cancel or failure and is within maxAge;
     * otherwise null. Status ends as NOT_FOUND, STALE or ERROR_LOADING (also when the loader
     * failed), or stays at the caller's LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loaded = null;
        // Assigned to the field before opening, so a CANCEL during open or read can mark this
        // loader cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so age counts from when loading started. Example:
                // with the default maxAge of 86400000 and a timestamp 90000000 ms earlier, age is
                // above maxAge, so the status is STALE and nothing is read.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A maxAge of zero or less disables the age check. A negative age, from a
                    // timestamp later than now, counts as stale whenever the check is on.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        loaded = loader.readPlaylist(this);
                        setStatus(FRESH);
                    } else {
                        setStatus(STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Must come before the IOException catch because it is a subclass; a missing file
                // becomes NOT_FOUND rather than ERROR_LOADING.
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return loaded;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        // Returns the status the worker last committed, so code outside the service can check
        // progress. Without a STATUS key it stays UNKNOWN; a stored name that is not a
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        SharedPreferences settings = context.getSharedPreferences("com.cyrevik.kholafa2.Audio25026.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                String statusName = settings.getString("STATUS", UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Replaces the shared playlist without locking; the worker thread also writes it after a
     * successful LOAD or EXPAND.
     */
    static void setPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Writes p to filename through a PlaylistLoader. It broadcasts PLAYLIST_SAVED on success;
     * otherwise it sets ERROR_SAVING and broadcasts ERROR.
     */
    private void savePlaylist(Playlist p, String filename) {
        // A null playlist, or a null or empty filename, skips the write and drops to the
        // ERROR_SAVING path at the end.
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save goes through the loader field. onDestroy skips the loader while status is
            // SAVING so the write is not cut short, though onStartCommand still sets its state to
            // CANCELLED.
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // Committed before the broadcast, so a receiver calling getStatus sees SAVED.
                    setStatus(SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.cyrevik.kholafa2.Audio25026.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    // Returning here keeps a successful save off the error path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached for bad arguments or an IOException during the write.
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the in-memory status and commits its name under STATUS in the preferences file that
     * getStatus reads.
     */
    private void setStatus(PlaylistStatus status) {
        // Set first because broadcastError and the NOT_LOADED broadcast take the status from this
        // field.
        this.status = status;
        SharedPreferences settings = getSharedPreferences("com.cyrevik.kholafa2.Audio25026.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefs = settings.edit();
            if (prefs != null) {
                prefs.putString("STATUS", status.name());
                // commit writes synchronously on the worker thread, so the value is persisted
                // before the next step or broadcast.
                prefs.commit();
            }
        }
    }

    /**
     * Sends the common ERROR broadcast. Load and save failures pass a filename and expand failures
     * a playlist id; each extra is added only when it is not null.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cyrevik.kholafa2.Audio25026.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set last, so setStatus has to run before this.
        broadcastIntent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            broadcastIntent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        // These helpers read only the persisted value, which stays at the last step reached until
        // the next setStatus. They cannot tell whether the service is still running.
        return getStatus(context) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus res = getStatus(context);
        return res == LOADING || res == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus res = getStatus(context);
        return res == SAVING || res == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING, so a save is not cut off; otherwise a
        // pending or running loader is marked CANCELLED.
        if (status != SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (saver != null && (saver.isPending() || saver.isRunning())) {
            saver.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, one intent at a time in arrival order, so LOAD, EXPAND and
     * SAVE never overlap one another. The action string selects the branch, and any other action
     * does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.cyrevik.kholafa2.Audio25026.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is committed first so status queries during the load see it. A null or
                // empty filename turns it into ERROR_LOADING below.
                setStatus(LOADING);
                String filename = intent.getStringExtra("com.cyrevik.kholafa2.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms without the extra; passing zero or less accepts any age.
                long maxAge = intent.getLongExtra("com.cyrevik.kholafa2.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist that did load is
                    // discarded once CANCEL arrived. A cancelled builder from an earlier EXPAND in
                    // this instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (saver != null && saver.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (p != null) {
                            if (p != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.cyrevik.kholafa2.Audio25026.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast so receivers can fetch the loaded
                                // playlist through getPlaylist.
                                setPlaylist(p);
                                broadcastIntent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // STATUS tells why: NOT_FOUND, STALE, ERROR_LOADING, or LOADING when
                            // the loader was cancelled.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.cyrevik.kholafa2.Audio25026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.cyrevik.kholafa2.Audio25026.PlaylistManager.action.EXPAND".equals(action)) {
                // Works on the shared playlist, so a LOAD must have succeeded first. Without a
                // playlist the status is ERROR_EXPANDING, and the ERROR broadcast has neither
                // filename nor id.
                setStatus(EXPANDING);
                Playlist p = getPlaylist();
                if (p != null) {
                    // Holds the playlist id, which the error broadcasts send as PLAYLIST_ID.
                    String saveFileName = p.id;
                    // Each id must name a string-array resource, or getStringArray below throws
                    // Resources.NotFoundException; a missing extra yields 0.
                    int filesResId = intent.getIntExtra("com.cyrevik.kholafa2.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.cyrevik.kholafa2.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra("com.cyrevik.kholafa2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.cyrevik.kholafa2.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.cyrevik.kholafa2.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test too. With SAVE_AFTER_EXPANDING set, the
                    // save is then tried and savePlaylist reports ERROR_SAVING; only an empty
                    // string skips the save.
                    boolean saveCompletedPlaylist = !"".equals(filename) &&
                            intent.getBooleanExtra("com.cyrevik.kholafa2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist completed = null;
                    // Checked once before building; a CANCEL that lands during the build is caught
                    // by the builder check after it.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder starts from the current playlist's id and name and
                            // copies its author, category, description and image name; expand then
                            // takes the four resource arrays.
                            saver = new Playlist.PlaylistBuilder(p.id, p.name);
                            if (saver != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descResId);
                                String[] types = res.getStringArray(typesResId);
                                saver.author = p.author;
                                saver.category = p.category;
                                saver.description = p.description;
                                saver.imageName = p.imageName;
                                completed = saver.expand(files, titles, descs, types).build();
                            }
                        }
                    }
                    // A cancelled builder takes precedence over a built result, and its error
                    // broadcast sends the id of the playlist that was being expanded.
                    if (saver != null && saver.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, saveFileName);
                    } else if (completed != null) {
                        setStatus(EXPANDED);
                        if (completed != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.cyrevik.kholafa2.Audio25026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting so receivers calling getPlaylist get
                            // the expanded playlist, whose id goes in the extra.
                            setPlaylist(completed);
                            broadcastIntent.putExtra("com.cyrevik.kholafa2.PlaylistManager.extra.PLAYLIST_ID", completed.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save moves the stored status on to SAVING and then to SAVED or
                        // ERROR_SAVING, so EXPANDED is not what remains.
                        if (saveCompletedPlaylist) {
                            savePlaylist(completed, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, saveFileName);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.cyrevik.kholafa2.Audio25026.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here and again inside savePlaylist. The save writes whatever the
                // shared playlist holds; a null playlist gives ERROR_SAVING.
                setStatus(SAVING);
                String filename = intent.getStringExtra("com.cyrevik.kholafa2.PlaylistManager.extra.FILENAME");
                savePlaylist(getPlaylist(), filename);
            } else if ("com.cyrevik.kholafa2.Audio25026.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when each start request arrives, before the intent is queued, so
     * CANCEL reaches a load or expansion already running on the worker thread.
     * super.onStartCommand still queues the CANCEL intent, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.cyrevik.kholafa2.Audio25026.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (saver != null) {
                    saver.cancel();
                }
                // stopSelf without a start id stops the service whatever requests remain queued,
                // which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
