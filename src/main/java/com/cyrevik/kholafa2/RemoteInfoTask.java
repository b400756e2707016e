/*
 * Reads a remote file's tags off the main thread and hands them to the listener on the main
 * thread, or null when reading fails.
 */
package com.cyrevik.kholafa2;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file at a URL.
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final InfoListener listener;

    public RemoteInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is read; the header-map overload is the one that takes network
            // URLs.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
