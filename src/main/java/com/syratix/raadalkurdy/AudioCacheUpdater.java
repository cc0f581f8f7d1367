package com.syratix.raadalkurdy;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in an AudioCacheMap file that is not the current one: the map
 * registered under its name, else the file itself, else a new map. Runs in the foreground, as it
 * is started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.syratix.raadalkurdy.extra.";
    private static final String BROADCAST = "com.syratix.raadalkurdy.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AudioCacheSaver.showSavingNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        Intent broadcast;
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
            if(cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.readFile(this, fileName, AudioCacheService.getCacheCapacity());
                } catch(FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
            }
            // The marks a finished download gets in the current map; DOWNLOADED also sets the
            // downloaded flag.
            cacheMap.setPath(key, path);
            cacheMap.setPinned(key, true);
            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
            cacheMap.writeFile(this, fileName);
            broadcast = new Intent(BROADCAST + "SAVED");
            broadcast.putExtra(EXTRA + "PATH", path);
            broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        } catch(IOException e) {
            broadcast = new Intent(BROADCAST + "ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy()
    {
        stopForeground(true);
        super.onDestroy();
    }
}
