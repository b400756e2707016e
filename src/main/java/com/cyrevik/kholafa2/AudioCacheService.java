package com.cyrevik.kholafa2;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.cyrevik.kholafa2.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/*
Service class for caching audio files locally.
Serializes the interaction with the AudioCacheLoader, AudioCacheSaver and
FileDownloader services and relays their results as broadcasts.

Start, or bind to the service in order to access its operations.
 */

public class AudioCacheService extends Service
        implements CacheLoader {

    /**
     * The handler is bound to the thread that creates the service, normally the main thread.
     */
    private final Handler handler = new Handler();

    // The listener to pass notifications to
    private CacheListener listener;

    /**
     * Starts as a fresh map. It is replaced wholesale when a LOADED broadcast delivers a parceled
     * map, and it is set to null in onDestroy. This is why every delegating method checks for
     * null.
     */
    private CacheLoader cache = new AudioCacheMap();

    // Loaded file name
    private String loadedFileName = "";

    // Status flags
    private boolean loading;
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean saving;
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set by switchCache and loaded once the current save reports back. An empty string means
     * nothing is pending.
     */
    private String pendingFileName = "";

    // Registers a receiver for broadcasts sent from within this application
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 the export flag can be passed. Not exporting the receiver keeps other
        // apps from delivering these actions to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    // Saves cache to the file specified by fileName
    private void saveCache(String fileName) {
        // 1. Invalid input
        if (fileName == null
                || fileName.length() <= 0
                || cache == null) {
            return;
        }

        // 2. A saving job for that file name already exists
        if (fileName.equals(savingFileName)) {
            // Only the name of the most recent job is kept. If a later call saves to a different
            // name, it overwrites savingFileName, and the saver's result for the earlier name no
            // longer matches and is ignored.
            return;
        }

        // 3. Instantiate the the operation and start the service
        Intent i = new Intent(this, AudioCacheSaver.class);
        // The cache travels in the intent as a parcel, so it must be an AudioCacheMap. Any other
        // CacheLoader implementation makes this cast throw.
        i.putExtra("com.cyrevik.kholafa2.extra.AUDIO_CACHE",
                (AudioCacheMap) cache);
        i.putExtra("com.cyrevik.kholafa2.extra.FILENAME", fileName);
        saving = true;
        savingFileName = fileName;
        startService(i);
    }

    // Returns the cache item for the given id
    @Override
    public final CacheItem getItem(String id) {
        return cache != null ? cache.getItem(id) : CacheItem.empty();
    }

    // Returns the cache directory where the saved AudioCache contents are stored
    @Override
    public final String getCacheDirectory() {
        // 1. Null cache
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(
            CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setPosition(String id, int position) {
        if (cache != null) {
            cache.setPosition(id, position);
        }
    }

    @Override
    public final void setPosition(String id, int position,
                              CacheState state) {
        if (cache != null) {
            cache.setPosition(id, position, state);
        }
    }

    @Override
    public final void setState(String id, CacheState state) {
        if (cache != null) {
            cache.setState(id, state);
        }
    }

    @Override
    public final void setFileName(String id, String fileName) {
        // 1. Null cache
        if (cache != null) {
            cache.setFileName(id, fileName);
        }
    }

    @Override
    public final void setDownloaded(String id, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(id, downloaded);
        }
    }

    // Downloads file from a URL
    public final boolean download(
            String id, boolean overwrite, boolean autoPlay) {

        // 1. Null cache, or null/empty id
        if (cache == null || id == null || id.length() <= 0) {
            return false;
        }

        // With overwrite set, the on-disk check is skipped and a new download is always queued.
        if (!overwrite) {
            // 2. Valid for loading from the file system; and Already downloaded
            if (cache.isDownloaded(id)) {
                // Being marked as downloaded is not enough. The file must also still exist,
                // otherwise the code falls through and downloads it again.
                String p = cache.getFilePath(id);

                // 3. File found in the file system
                if (new File(p).exists()) {
                    cache.setState(id, CacheState.READY);

                    // Broadcast already in cache
                    Intent i = new Intent();
                    i.setAction("com.cyrevik.kholafa2.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.cyrevik.kholafa2.extra.FROM_URI", id);
                    i.putExtra("com.cyrevik.kholafa2.extra.TO_PATH", p);
                    i.putExtra("com.cyrevik.kholafa2.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(i);
                    // No download is started here. The caller learns the path only through the
                    // ALREADY_IN_CACHE broadcast.
                    return true;
                }
            }
        }

        // 4. Available for manipulating files
        if (CachePolicy.isStorageAvailable()) {
            // Set status
            cache.setState(id, CacheState.QUEUED);

            // Make directory sub structure if it does not exist
            new File(cache.getCacheDirectory()).mkdirs();

            // Generate the local file name and store it
            String fileName = cache.generateFileName(id);
            // The name is stored before getFilePath is read below, so TO_PATH is built from the
            // newly generated name.
            cache.setFileName(id, fileName);

            // Initiate download
            Intent fileDownloaderIntent = new Intent(this, FileDownloader.class);
            fileDownloaderIntent.putExtra("com.cyrevik.kholafa2.extra.FROM_URI", id);
            fileDownloaderIntent.putExtra(
                    "com.cyrevik.kholafa2.extra.TO_PATH",
                    cache.getFilePath(id));
            fileDownloaderIntent.putExtra(
                    "com.cyrevik.kholafa2.extra.ACCEPT_HEADER",
                    "audio/*");

            fileDownloaderIntent.putExtra("com.cyrevik.kholafa2.extra.AUTOPLAY",
                    autoPlay);

            // Disallow overwriting if the file exits
            fileDownloaderIntent.putExtra("com.cyrevik.kholafa2.extra.OVERWRITE", false);

            // List of unacceptable mime types
            ArrayList<String> list = new ArrayList<String>();
            // These are types the downloader is told to refuse. The Accept header alone does not
            // stop a server from answering with HTML.
            list.add("text/html");
            fileDownloaderIntent.putStringArrayListExtra("com.cyrevik.kholafa2.extra.UNACCEPTABLE_MIME_TYPES", list);

            // Start the download service
            startService(
                    fileDownloaderIntent);
            // True means only that the downloader service was started. The outcome arrives later
            // through the FileDownloaderReceiver.
            return true;
        }

        // 5. Unavailable for manipulating files
        return false;
    }

    /**
     * Carries no item id, since FILE is always empty. Receivers cannot tell which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.cyrevik.kholafa2.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrevik.kholafa2.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The state is sent by its enum name, so receivers parse it back with CacheState.valueOf.
     */
    final void broadcastStatus(String id, CacheState d) {
        Intent i = new Intent();
        i.setAction("com.cyrevik.kholafa2.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cyrevik.kholafa2.extra.STATUS", d.name());
        i.putExtra("com.cyrevik.kholafa2.extra.FILE", id);

        sendBroadcast(i);
    }

    // Whether the cache has an entry for the given id
    @Override
    public final boolean contains(String id) {
        return cache != null ? cache.contains(id) : false;
    }

    // Whether the file for the given id is marked as downloaded
    @Override
    public final boolean isDownloaded(String id) {
        return cache != null ? cache.isDownloaded(id) : false;
    }

    // Returns the state of the cached file
    @Override
    public final CacheState getState(String id) {
        return cache != null ? cache.getState(id) : CacheState.NONE;
    }

    // Gets the fully qualified path to the cached file
    @Override
    public final String getFilePath(String id) {
        return cache != null ? cache.getFilePath(id) : "";
    }

    @Override
    public final String getFileName(String id) {
        return cache != null ? cache.getFileName(id) : "";
    }

    // Generates a file name for the given id string
    @Override
    public final String generateFileName(String id) {
        return cache != null ? cache.generateFileName(id) : "";
    }

    // Loads cache contents from the file specified by fileName
    final void loadFile(String fileName) {

        // 1. Invalid input
        if (fileName == null
                || fileName.length() <= 0
                || cache == null) {
            return;
        }

        // 2. A loading job for the file already exists
        if (fileName.equals(loadingFileName)) {
            return;
        }

        // 3. Instantiate the the operation and start the service
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("com.cyrevik.kholafa2.extra.FILENAME", fileName);
        loading = true;
        loadingFileName = fileName;
        startService(i);

        // Starting the pending file directly counts as serving the pending request.
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    // Switches to the cache file specified by newFileName. Note that if the current cache
    // file name and newFileName are identical no operation is expected to take place
    public final void switchCache(String newFileName) {
        // 1. Invalid input
        if (newFileName.length() <= 0) {
            return;
        }

        // 2. No cache file loaded yet
        if (loadedFileName == null
                || loadedFileName.length() == 0) {
            // With no file loaded there is nothing to save first, so the load starts at once.
            loadFile(newFileName);
            return;
        }

        // 3. A different file
        if (!newFileName.equals(loadedFileName)) {
            // Cache file is not yet the one desired
            // Save reference to the pending file name and begin by saving
            // the current cache
            pendingFileName = newFileName;
            // Loading is deferred. The saver receiver loads pendingFileName once this save reports
            // SAVED, CANCELLED or ERROR. Example: with "a.dat" loaded, switchCache("b.dat") saves
            // "a.dat", then loads "b.dat" after the saver answers for "a.dat".
            saveCache(loadedFileName);
        }
        // 4. Same file
        else {
            // Mark pending task as done
            pendingFileName = "";
        }
    }

    // Cancel a download
    public final void cancelDownload(String remotePath) {
        // 1. Null cache, or null/empty url
        if (cache == null || remotePath == null
                || remotePath.length() <= 0) {
            return;
        }

        // Only a running download is cancelled. Queued and other states are left unchanged. The
        // state becomes CANCELLED only when the downloader broadcasts CANCELLED.
        CacheState d = cache.getState(remotePath);

        // 2. Queued
        if (d == CacheState.QUEUED) {
            // Queued downloads are left as they are
        }
        // 3. Downloading
        else if (d == CacheState.DOWNLOADING) {
            // Cancel it
            Intent i = new Intent("com.cyrevik.kholafa2.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class);
            i.putExtra("com.cyrevik.kholafa2.extra.FROM_URI", remotePath);
            startService(i);
        }
    }

    // Delete a file from the internal/external storage asynchronously
    public final boolean deleteCachedFile(final String id) {
        // 1. Null cache, or null/empty id
        if (cache == null || id == null
                || id.length() <= 0) {
            return false;
        }

        // 2. Not valid for deleting files
        if (!CachePolicy.isStorageAvailable()) {
            return false;
        }

        // 3. Not in cache file system
        if (!cache.isDownloaded(id)) {
            return false;
        }

        // Get the file path
        final String p = cache.getFilePath(id);

        // 4. Null/empty path: nothing to delete
        if (p == null || p.length() <= 0) {
            // Returns true with no change to the downloaded flag or the state.
            return true;
        }

        // 5. Valid path
        File file = new File(p);

        // 6. File exists
        if (file.exists()) {
            // 7. Execute the callback functionality when the asynchronous task completes its execution
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                // Runs after the task finishes and reads the service's cache field at that time,
                // not the map that existed when the delete was requested. After onDestroy that
                // field is null, and only the broadcast is sent.
                @Override
                public final void onComplete(boolean success) {
                    // Delete was successful
                    if (success) {
                        // READY after deletion means the entry stays in the cache but has no local
                        // file.
                        if (cache != null) {
                            cache.setDownloaded(id, false);
                            cache.setState(id, CacheState.READY);
                        }

                        // Broadcast item deleted
                        Intent intent = new Intent();
                        intent.setAction("com.cyrevik.kholafa2.AudioCache.broadcast.DELETED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.cyrevik.kholafa2.extra.FROM_URI", id);
                        intent.putExtra("com.cyrevik.kholafa2.extra.TO_PATH", p);
                        sendBroadcast(intent);
                    }

                    // Unable to delete
                    else {
                        // Broadcast unable to delete
                        String message = getString(R.string.unable_to_delete_file, p);
                        Intent intent = new Intent();
                        intent.setAction("com.cyrevik.kholafa2.AudioCache.broadcast.ERROR");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.cyrevik.kholafa2.extra.ERROR_MESSAGE", message);
                        intent.putExtra("com.cyrevik.kholafa2.extra.FILE", id);
                        sendBroadcast(intent);
                    }
                }
            });
            task.execute(p);
        }

        // 6. File does not exist, mark as not downloaded
        else {
            // The file is already gone, so the flags are reset at once and no DELETED broadcast is
            // sent.
            cache.setDownloaded(id, false);
            cache.setState(id, CacheState.READY);
        }

        // The deletion was handed over to the background task
        return true;
    }

    // Broadcast cancelled message
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.cyrevik.kholafa2.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrevik.kholafa2.extra.FILENAME", fileName);
        AudioCacheService.this.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        ServiceBinder<AudioCacheService> binder = new ServiceBinder<>(this);
        return binder;
    }

    @Override
    public void onCreate() {
        // After onDestroy the field is null. The shared EMPTY constant is also replaced, so the
        // listener and entries are not attached to it.
        if (cache == null
                || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Every state change of the map is sent as a STATUS_CHANGE broadcast and is also passed to
        // a bound client's listener.
        cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String id, CacheState d) {
                // Status broadcasts
                broadcastStatus(id, d);

                // Notify the listener, if any
                if (listener != null) {
                    listener.onStatusChanged(id, d);
                }
            }
        });

        // Setup downloaderReceiver
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.cyrevik.kholafa2.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cyrevik.kholafa2.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cyrevik.kholafa2.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cyrevik.kholafa2.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(
                        downloaderReceiver, filter);
            }
        }

        // Setup saverReceiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.cyrevik.kholafa2.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cyrevik.kholafa2.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cyrevik.kholafa2.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(
                        saverReceiver,
                        filter);

                // A new instance has no job in flight, so stale flags are cleared.
                saving = false;
                savingFileName = "";
            }
        }

        // Setup loaderReceiver
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.cyrevik.kholafa2.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cyrevik.kholafa2.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cyrevik.kholafa2.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(
                        loaderReceiver,
                        filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clean up the downloaderReceiver
        if (downloaderReceiver != null) {
            // Receivers are unregistered before the final save. The result of that save is
            // therefore never received by this instance.
            AudioCacheService.this.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Clean up the AudioCacheSaverReceiver
        if (saverReceiver != null) {
            AudioCacheService.this.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        // Clean up the loaderReceiver
        if (loaderReceiver != null) {
            AudioCacheService.this.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Save
        saveCache(loadedFileName);

        if (cache != null) {
            cache.setListener((CacheListener) null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // Assumes a non-null intent with an action. START_NOT_STICKY below means the system does
        // not restart the service with a null intent.
        String action = i.getAction();
        // AudioCache Intent Actions
        // Initialize: nothing to do
        if (action.equals(
                "com.cyrevik.kholafa2.AudioCache.action.START")) {
        }

        // Request save to cache
        else if (action.equals(
                "com.cyrevik.kholafa2.AudioCache.action.SAVE_CACHE")) {
            String fileName = i.getStringExtra(
                    "com.cyrevik.kholafa2.extra.FILENAME");

            if (fileName == null
                    || fileName.length() == 0) {
                // Save and load share this default, so a plain save and a plain load use the same
                // file.
                fileName =
                        "com.cyrevik.kholafa2_cache.dat";
            }
            saveCache(fileName);
        }

        // Request load from clients
        else if (action.equals(
                "com.cyrevik.kholafa2.AudioCache.action.LOAD_CACHE")) {
            String fileName = i.getStringExtra(
                    "com.cyrevik.kholafa2.extra.FILENAME");

            if (fileName == null
                    || fileName.length() == 0) {
                fileName =
                        "com.cyrevik.kholafa2_cache.dat";
            }
            loadFile(fileName);
        }

        // Setting the value of an individual item: not handled
        else if (action.equals("com.cyrevik.kholafa2.AudioCache.action.SET_ITEM")) {
        }

        // Request to download a file
        else if (action.equals(
                "com.cyrevik.kholafa2.AudioCache.action.DOWNLOAD")) {
            String id = i.getStringExtra("com.cyrevik.kholafa2.extra.FROM_URI");
            boolean overwrite = i.getBooleanExtra(
                    "com.cyrevik.kholafa2.extra.OVERWRITE", false);
            boolean autoPlay = i.getBooleanExtra("com.cyrevik.kholafa2.extra.AUTOPLAY",
                    false);
            download(id, overwrite, autoPlay);
        }

        // Request to delete a file
        else if (action.equals(
                "com.cyrevik.kholafa2.AudioCache.action.DELETE")) {
            String id = i.getStringExtra("com.cyrevik.kholafa2.extra.FROM_URI");
            deleteCachedFile(id);
        }

        // The service is not recreated after the process is killed. Clients must start it again.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes later binds go through onRebind.
        return true;
    }

    // Cache saver receiver class
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String actionBroadcast = intent.getAction();

            // For file saves
            if ("com.cyrevik.kholafa2.AudioCacheSaver.broadcast.SAVED".equals(
                    actionBroadcast)) {
                String fileName = intent.getStringExtra("com.cyrevik.kholafa2.extra.FILENAME");

                // Valid operation
                if (fileName != null
                        && fileName.equals(savingFileName)) {
                    // Broadcast saved
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.cyrevik.kholafa2.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.cyrevik.kholafa2.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(broadcast);

                    saving = false;
                    savingFileName = "";

                    // Check if there is a pending filename to load
                    if (pendingFileName != null
                            && pendingFileName.length() > 0) {
                        // The pending file is loaded whether the save succeeded, was cancelled or
                        // failed.
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            // For file save cancellations
            else if ("com.cyrevik.kholafa2.AudioCacheSaver.broadcast.CANCELLED".equals(
                    actionBroadcast)) {
                String fileName = intent.getStringExtra("com.cyrevik.kholafa2.extra.FILENAME");

                // Valid operation
                if (fileName != null
                        && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);

                    saving = false;
                    savingFileName = "";

                    // Check if there is a pending filename to load
                    if (pendingFileName != null
                            && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            // For file save errors
            else if ("com.cyrevik.kholafa2.AudioCacheSaver.broadcast.ERROR".equals(actionBroadcast)) {
                String fileName = intent.getStringExtra("com.cyrevik.kholafa2.extra.FILENAME");

                // Valid operation
                if (fileName != null
                        && fileName.equals(savingFileName)) {
                    broadcastError();

                    saving = false;
                    savingFileName = "";

                    // Check if there is a pending filename to load
                    if (pendingFileName != null
                            && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    // Cache loader receiver class
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String actionBroadcast = intent.getAction();

            // For file load attempts
            if ("com.cyrevik.kholafa2.AudioCacheLoader.broadcast.LOADED".equals(
                    actionBroadcast)) {
                String fileName = intent.getStringExtra("com.cyrevik.kholafa2.extra.FILENAME");

                // Valid operation
                if (fileName != null
                        && fileName.equals(loadingFileName)) {

                    // Assign cache from extra
                    loadedFileName = fileName;
                    // The whole map is replaced by the parceled copy. The listener set in onCreate
                    // stays on the old map, so a new one is attached below.
                    cache = (AudioCacheMap) intent.getParcelableExtra(
                            "com.cyrevik.kholafa2.extra.AUDIO_CACHE");

                    // This was the previously flagged pending loadFile operation,
                    // reset the flag
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }

                    cache.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(String id,
                                            CacheState d) {
                            // Status broadcasts
                            broadcastStatus(id, d);

                            // Notify the listener, if any
                            if (listener != null) {
                                listener.onStatusChanged(id, d);
                            }
                        }
                    });

                    // Broadcast loaded
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.cyrevik.kholafa2.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.cyrevik.kholafa2.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(broadcast);

                    loading = false;
                    loadingFileName = "";
                }
            }

            // For file load cancellations
            else if ("com.cyrevik.kholafa2.AudioCacheLoader.broadcast.CANCELLED".equals(
                    actionBroadcast)) {
                String fileName = intent.getStringExtra("com.cyrevik.kholafa2.extra.FILENAME");

                // Valid operation
                if (fileName != null
                        && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);

                    loading = false;
                    loadingFileName = "";
                }
            }

            // For file load errors
            else if ("com.cyrevik.kholafa2.AudioCacheLoader.broadcast.ERROR".equals(
                    actionBroadcast)) {
                String fileName = intent.getStringExtra("com.cyrevik.kholafa2.extra.FILENAME");

                // Valid operation
                if (fileName != null
                        && fileName.equals(loadingFileName)) {
                    // Broadcast error
                    broadcastError();

                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    // FileDownloader receiver class
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String actionBroadcast = intent.getAction();

            // For Downloading File
            if ("com.cyrevik.kholafa2.FileDownloader.broadcast.DOWNLOADING".equals(actionBroadcast)) {
                // Get remote path and absolute path
                String id = intent.getStringExtra("com.cyrevik.kholafa2.extra.FROM_URI");

                // Valid operation
                if (id != null
                        && id.length() > 0
                        && cache.contains(id)) {
                    String p = intent.getStringExtra("com.cyrevik.kholafa2.extra.TO_PATH");

                    // Set status
                    cache.setState(id, CacheState.DOWNLOADING);

                    // Broadcast downloading
                    Intent i = new Intent();
                    i.setAction("com.cyrevik.kholafa2.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.cyrevik.kholafa2.extra.FROM_URI", id);
                    i.putExtra("com.cyrevik.kholafa2.extra.TO_PATH", p);
                    AudioCacheService.this.sendBroadcast(i);
                }
            }

            // Downloaded File
            if ("com.cyrevik.kholafa2.FileDownloader.broadcast.DOWNLOADED".equals(actionBroadcast)) {
                // Get remote path and absolute path
                String id = intent.getStringExtra("com.cyrevik.kholafa2.extra.FROM_URI");

                // Valid operation
                if (id != null
                        && id.length() > 0
                        && cache.contains(id)) {
                    String p = intent.getStringExtra("com.cyrevik.kholafa2.extra.TO_PATH");

                    // Set status
                    cache.setDownloaded(id, true);
                    cache.setState(id, CacheState.DOWNLOADED);

                    // Check if it is intended for autoplay
                    boolean autoPlay = intent.getBooleanExtra("com.cyrevik.kholafa2.extra.AUTOPLAY", false);

                    // Broadcast downloaded
                    Intent i = new Intent();
                    i.setAction("com.cyrevik.kholafa2.AudioCache.broadcast.DOWNLOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.cyrevik.kholafa2.extra.FROM_URI", id);
                    i.putExtra("com.cyrevik.kholafa2.extra.TO_PATH", p);

                    i.putExtra("com.cyrevik.kholafa2.extra.AUTOPLAY", autoPlay);
                    AudioCacheService.this.sendBroadcast(i);
                }
            }

            // Cancelled File Download
            else if ("com.cyrevik.kholafa2.FileDownloader.broadcast.CANCELLED".equals(actionBroadcast)) {
                // Get remote path
                String id = intent.getStringExtra("com.cyrevik.kholafa2.extra.FROM_URI");

                // Valid operation
                if (id != null
                        && id.length() > 0
                        && cache.contains(id)) {
                    // Set status
                    cache.setState(id, CacheState.CANCELLED);

                }
            }

            // Error while attempting to download a file
            else if ("com.cyrevik.kholafa2.FileDownloader.broadcast.ERROR".equals(actionBroadcast)) {
                // Get remote path
                String id = intent.getStringExtra("com.cyrevik.kholafa2.extra.FROM_URI");

                // Valid operation
                if (id != null
                        && id.length() > 0
                        && cache.contains(id)) {
                    // Set status
                    cache.setState(id, CacheState.ERROR);

                    // Broadcast error message
                    String message = intent.getStringExtra("com.cyrevik.kholafa2.extra.ERROR_MESSAGE");
                    if (message != null
                            && message.length() > 0) {
                        Intent i = new Intent();
                        i.setAction("com.cyrevik.kholafa2.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.cyrevik.kholafa2.extra.ERROR_MESSAGE", message);
                        i.putExtra("com.cyrevik.kholafa2.extra.FILE", id);
                        AudioCacheService.this.sendBroadcast(i);
                    }

                    // Message was not found
                    else {
                        // With no message, only the generic error with an empty FILE is sent.
                        broadcastError();
                    }
                }
            }
        }
    }
}
