package com.cyrevik.kholafa2;

/**
 * Told of every state change of a cache entry.
 */
public interface CacheListener {
    void onStatusChanged(String id, CacheItem.CacheState state);
}
