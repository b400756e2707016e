package com.cyrevik.kholafa2;

/**
 * The entries of the audio cache, by id (a track's URI).
 */
public interface CacheLoader {
    CacheItem getItem(String id);

    /** Where the cached files are stored. */
    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setPosition(String id, int position);

    void setPosition(String id, int position, CacheItem.CacheState state);

    /** Creates the entry when the id has none. */
    void setState(String id, CacheItem.CacheState state);

    void setFileName(String id, String fileName);

    void setDownloaded(String id, boolean downloaded);

    boolean contains(String id);

    boolean isDownloaded(String id);

    CacheItem.CacheState getState(String id);

    /** The full path of the entry's file; empty while it has no file name. */
    String getFilePath(String id);

    String getFileName(String id);

    /** A file name, not a path, for the id's file. */
    String generateFileName(String id);
}
