package com.cyrevik.kholafa2;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A task that finds out about a track for the track info dialog. The screen keeps the one that
 * runs, to cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Told the tags of a file, or null when they can't be read.
     */
    public interface InfoListener {
        void onTrackInfo(TrackInfo info);
    }

    /**
     * The tags of the file a retriever was set to, a missing tag as "".
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
