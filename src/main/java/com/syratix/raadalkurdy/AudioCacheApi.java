package com.syratix.raadalkurdy;

/**
 * Read access to the cache state of audio URIs, as the playlist rows need it.
 */
public interface AudioCacheApi {
    int getProgress(String key);

    CacheItem.CacheState getState(String key);

    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState newState);
    }
}
