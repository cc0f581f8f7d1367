package com.syratix.raadalkurdy;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the cache state of an audio URI, its downloaded file and the
 * saved playback position.
 */
public class CacheItem {
    public enum CacheState {
        NONE(R.string.cache_state_none),
        READY(R.string.cache_state_ready),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        STREAMING(R.string.cache_state_streaming),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped);

        private final int labelId;

        CacheState(int labelId)
        {
            this.labelId = labelId;
        }

        public String getLabel(Context context)
        {
            return context.getString(labelId);
        }
    }

    public CacheState status = CacheState.NONE;
    public boolean downloaded;
    public String filePath = "";
    /**
     * Playback position in milliseconds; -1 when unknown.
     */
    public int progress = -1;
    /**
     * A pinned entry is never dropped to make room in its map.
     */
    public boolean pinned;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
