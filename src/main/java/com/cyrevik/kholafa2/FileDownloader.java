/*
 * Fetches a URL on the IntentService worker thread, one queued intent after another, writing into
 * TO_PATH plus ".part" and renaming it only once complete. Each outcome goes out as a broadcast to
 * this app. The downloading and cancelled fields are shared between the main thread, where
 * onStartCommand sees a CANCEL, and the worker's read loop, so they are volatile.
 */
package com.cyrevik.kholafa2;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one file at a time over HTTP, and tells how it goes by broadcast: DOWNLOADING when it
 * starts, then DOWNLOADED, CANCELLED or ERROR. The CANCEL action stops the download of its
 * FROM_URI while it runs.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.cyrevik.kholafa2.extra.";
    private static final String BROADCAST = "com.cyrevik.kholafa2.FileDownloader.broadcast.";

    /** The URI being downloaded, and whether a CANCEL has come for it. */
    private volatile String downloading;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is handled here on the main thread rather than queued behind the download it
        // stops; one whose URI isn't the current download is dropped, even if that URI is still
        // queued.
        if (intent != null && "com.cyrevik.kholafa2.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String from = intent.getStringExtra(EXTRA + "FROM_URI");
            if (from != null && from.equals(downloading)) {
                cancelled = true;
            }
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        boolean autoPlay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        File target = new File(to);
        // A finished file is only ever there under its own name, so one that exists is complete.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcastDownloaded(from, to, autoPlay);
            return;
        }
        // Set before DOWNLOADING goes out, and cancelled reset so an earlier cancel can't stop
        // this download.
        downloading = from;
        cancelled = false;
        broadcast(new Intent(BROADCAST + "DOWNLOADING").putExtra(EXTRA + "TO_PATH", to), from);
        File part = new File(to + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // String.valueOf turns a missing type into "null", and parameters are dropped:
            // "audio/mpeg; charset=x" gives "audio/mpeg".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (code >= 400 || (refused != null && refused.contains(type))) {
                connection.disconnect();
                // The reason is "HTTP " plus the code, such as "HTTP 404", or else the refused
                // type.
                broadcastError(from, code >= 400 ? "HTTP " + code : type);
                return;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // Stops at the stream's end or at a cancel; try-with-resources closes both streams
                // either way.
                for (int n = in.read(buffer); n != -1 && !cancelled; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            }
            if (cancelled) {
                part.delete();
                broadcast(new Intent(BROADCAST + "CANCELLED"), from);
            } else if (part.renameTo(target)) {
                broadcastDownloaded(from, to, autoPlay);
            } else {
                // A failed rename reports the target path as the reason.
                broadcastError(from, to);
            }
        } catch (IOException e) {
            part.delete();
            broadcastError(from, e.getMessage());
        } finally {
            // Runs on every exit, early returns included, so a later cancel can't match a finished
            // download.
            downloading = null;
        }
    }

    private void broadcastDownloaded(String from, String to, boolean autoPlay) {
        broadcast(new Intent(BROADCAST + "DOWNLOADED").putExtra(EXTRA + "TO_PATH", to)
                .putExtra(EXTRA + "AUTOPLAY", autoPlay), from);
    }

    private void broadcastError(String from, String reason) {
        broadcast(new Intent(BROADCAST + "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_download, from, reason)), from);
    }

    private void broadcast(Intent intent, String from) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        // Every broadcast carries FROM_URI, so receivers can tell which download it is about.
        intent.putExtra(EXTRA + "FROM_URI", from);
        sendBroadcast(intent);
    }
}
