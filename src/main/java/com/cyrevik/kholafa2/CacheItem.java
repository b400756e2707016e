package com.cyrevik.kholafa2;

/**
 * One entry of the audio cache: the local file of a remote track, whether it is downloaded, the
 * playback position kept for it, and its state.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public String fileName = "";
    /** Whether the file is downloaded. */
    public boolean isCached;
    public int position;
    public CacheState state = CacheState.NONE;

    /** A new entry that is in no cache. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
