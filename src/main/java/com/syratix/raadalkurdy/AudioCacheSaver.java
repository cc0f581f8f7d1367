package com.syratix.raadalkurdy;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME (AudioCacheService.getCache) to that file in
 * the app's files and broadcasts the outcome. It runs in the foreground, as it is started with
 * startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.syratix.raadalkurdy.extra.";
    private static final String BROADCAST = "com.syratix.raadalkurdy.AudioCacheSaver.broadcast.";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        showSavingNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Started with startForegroundService, the saver and the updater each show this notification.
     */
    static void showSavingNotification(Service service)
    {
        service.startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
        String outcome = "ERROR";
        if(cacheMap != null) {
            try {
                cacheMap.writeFile(this, fileName);
                outcome = "SAVED";
            } catch(IOException e) {
            }
        }
        Intent broadcast = new Intent(BROADCAST + outcome);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy()
    {
        stopForeground(true);
        super.onDestroy();
    }
}
