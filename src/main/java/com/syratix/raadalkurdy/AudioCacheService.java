/*
 * Keeps a cache of downloaded audio items for one named metadata file at a time and exposes it
 * through AudioCacheApi. Downloading, loading, saving and per-item updating are each handed to a
 * separate service by intent. Their results come back as local broadcasts, which four inner
 * receivers registered in onCreate turn into state changes on the current cache and into
 * broadcasts of this service's own AudioCache actions. The current map and file name, a static
 * registry of maps by file name, two timestamps for change detection, and a set plus a counter of
 * active downloads are shared by these paths. The counter decides when to save and leave the
 * foreground. onCreate must run before any API call, because it sets the broadcast manager every
 * path uses.
 */
package com.syratix.raadalkurdy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.syratix.raadalkurdy.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each API method delegates to currentCache and returns a fixed default (-1, NONE, empty item,
 * false or "") when it is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * The map that every public getter and setter acts on. It is replaced by switchToFile and by a
     * merge-load, and is set to null in onDestroy.
     */
    private AudioCacheMap currentCache;
    /**
     * Name of the metadata file currentCache belongs to, empty until setCurrentFile runs. Download
     * intents carry it as AUDIO_CACHE_FILENAME, so the receivers can tell whether a result belongs
     * to the current cache.
     */
    private String currentFileName = "";
    /**
     * Empty means no save is running. startSaving refuses a second save of the same name while it
     * is set, and the saver receiver clears it only for an outcome naming this file.
     */
    private String pendingSaveFile; // indicates save in progress
    /**
     * Empty means no load is running. startLoading skips a name equal to it, and the loader
     * receiver clears it on LOADED, CANCELLED or an error for that name.
     */
    private String loadingFile; // indicates load in progress
    private String pendingLoadFileName = ""; // serves as marker for load waiting for save to complete
    /**
     * Wall-clock milliseconds. lastChangeTime is set by state changes and completed loads.
     * lastSaveTime is set only when a save is confirmed, to saveStartTime, so changes made while the
     * save ran, and a cancelled or failed save, leave the cache counted as changed.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Example: a change at 100 and a save started at 200 give lastSaveTime 200 once SAVED arrives.
     * A further change at 250 then still makes isChangedSinceSave true.
     */
    private long saveStartTime;

    /**
     * Each receiver is created and registered once in onCreate and unregistered and nulled in
     * onDestroy; the null checks keep onCreate from registering twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set in onCreate. Every broadcast helper and the status listener send through it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * When non-null, it gets each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheApi.CacheStatusListener statusListener;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so content text and progress set by one update stay on the builder
     * for the next build.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs this service treats as in flight. Created lazily and reset to null when emptied, so
     * null means none; isDownloading accepts null.
     */
    private Set<String> downloadingUris;
    /**
     * Raised once per foreground start and lowered by finishing broadcasts for tracked downloads.
     * It is clamped at 0, and reaching 0 triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;

    /**
     * Static, so maps outlive a service instance and are shared by all instances in the process.
     * Keyed by metadata file name and created lazily by the first putCache; getCache returns null
     * before that.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int getCacheCapacity()
    {
        return 1024;
    }

    /**
     * Every helper below sends on localBroadcastManager with CATEGORY_DEFAULT, so a listener's
     * IntentFilter needs the same action and that category. This one reports a finished download
     * from either the downloader or the updater path.
     */
    final void broadcastDownloaded(String sourceUri, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("com.syratix.raadalkurdy.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syratix.raadalkurdy.extra.FROM_URI", sourceUri);
        intent.putExtra("com.syratix.raadalkurdy.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a DOWNLOADING broadcast is accepted for a URI of the current cache.
     */
    private void broadcastDownloading(String sourceUri, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("com.syratix.raadalkurdy.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syratix.raadalkurdy.extra.FROM_URI", sourceUri);
        intent.putExtra("com.syratix.raadalkurdy.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by deleteListener and by the deleteCache callback after a file is removed.
     */
    final void broadcastDeleted(String sourceUri, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("com.syratix.raadalkurdy.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syratix.raadalkurdy.extra.FROM_URI", sourceUri);
        intent.putExtra("com.syratix.raadalkurdy.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no message, so a listener cannot tell which file failed.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.syratix.raadalkurdy.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syratix.raadalkurdy.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE here carries the source URI, not a path, when called from the delete paths.
     */
    final void broadcastErrorMessage(String file, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.syratix.raadalkurdy.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syratix.raadalkurdy.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.syratix.raadalkurdy.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by save and load cancellations; only the file name tells them apart.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.syratix.raadalkurdy.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syratix.raadalkurdy.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load of the current file and after a merge-load.
     */
    final void broadcastLoaded(String cacheInfoFile)
    {
        Intent intent = new Intent();
        intent.setAction("com.syratix.raadalkurdy.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syratix.raadalkurdy.extra.FILENAME", cacheInfoFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only when a SAVED result names the file in pendingSaveFile.
     */
    private void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.syratix.raadalkurdy.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syratix.raadalkurdy.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when downloadFile finds the file already on disk and starts no download.
     */
    private void broadcastAlreadyInCache(String sourceUri, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("com.syratix.raadalkurdy.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syratix.raadalkurdy.extra.FROM_URI", sourceUri);
        intent.putExtra("com.syratix.raadalkurdy.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every call counts as one active download: downloadFile calls it only when it starts the
     * downloader. The same id is used by the progress updates, so they replace this notification.
     */
    private void showForegroundNotification(Notification notification)
    {
        activeDownloads++;
        // Repeated calls with the same id keep the service in the foreground and replace the shown
        // notification instead of adding another.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Starts AudioCacheLoader with FILENAME and waits for its LOADED, CANCELLED, FILE_NOT_FOUND or
     * ERROR broadcast. Null, empty or already-loading names are ignored.
     */
    final void startLoading(String fileName)
    {
        if(fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.syratix.raadalkurdy.extra.FILENAME", fileName);
            // Set before starting, so a repeat call for the same name is dropped until the loader
            // receiver clears it.
            loadingFile = fileName;
            startService(intent);
            if(fileName.equals(pendingLoadFileName))
                pendingLoadFileName = "";
        }
    }

    /**
     * Null, empty or already-pending names and a null map are ignored. The map is published in
     * cacheMaps under the file name before the saver starts, since the intent carries only the
     * name. The save runs as a foreground service and reports through AudioCacheSaverReceiver.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap)
    {
        if(fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(pendingSaveFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(fileName, cacheMap);
            intent.putExtra("com.syratix.raadalkurdy.extra.FILENAME", fileName);
            pendingSaveFile = fileName;
            // Taken before the save starts, so changes made while it runs are newer than the
            // lastSaveTime it will confirm.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Saves through the running service if there is one, otherwise starts the service to save only if changed
    static void requestSaveIfChanged(Context context, AudioCacheService service)
    {
        if(service != null) {
            service.saveIfChanged();
            return;
        }
        // This path reaches onStartCommand's SAVE_CACHE branch with no FILENAME, so
        // currentFileName is used. In a newly created instance both timestamps start at 0, so a
        // save runs only if a change was recorded after creation.
        Intent intent = new Intent("com.syratix.raadalkurdy.AudioCache.action.SAVE_CACHE", null,
                context.getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.syratix.raadalkurdy.extra.ONLY_IF_CHANGED", true);
        context.startService(intent);
    }

    /**
     * Null or empty names are ignored; a null map removes the entry for that name instead of
     * storing it.
     */
    public static void putCache(String fileName, AudioCacheMap cacheMap)
    {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(fileName, cacheMap);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, and before any putCache has run.
     */
    public static AudioCacheMap getCache(String fileName)
    {
        if(fileName != null && fileName.length() > 0 && cacheMaps != null)
            return cacheMaps.get(fileName);
        return null;
    }

    /**
     * Persists a "notfound_" flag for the name in the private "AudioCacheService" preferences;
     * apply() writes asynchronously. loadAndMerge reads the flag and skips such files, and nothing
     * in this class clears it.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if(ed != null) {
                    ed.putBoolean("notfound_" + String.valueOf(fileName), true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * With no registered map for the name, an empty one is created, registered and loaded from
     * disk, and it becomes current right away. With a registered map, its listeners are pointed at
     * this service. Example: the first setCurrentFile("a") passes true, so if "a" is already
     * registered, the entries of the unnamed cache built in onCreate are merged into it before it
     * becomes current.
     */
    private void switchToFile(String fileName, boolean updateCurrentCache)
    {
        AudioCacheMap cacheMap = getCache(fileName);
        if(cacheMap == null) {
            currentCache = new AudioCacheMap(getCacheCapacity(), deleteListener);
            currentCache.statusListener = cacheListener;
            putCache(fileName, currentCache);
            startLoading(fileName);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = cacheListener;
            // mergeFrom runs only for a different map, so switching to the map already current
            // leaves it unchanged.
            if(updateCurrentCache && currentCache != null && cacheMap != currentCache)
                cacheMap.mergeFrom(currentCache);
            currentCache = cacheMap;
        }
        currentFileName = fileName;
    }

    /**
     * Does nothing when no change was stamped after the last confirmed save. startSaving then also
     * drops an empty currentFileName or a save of the same name already pending.
     */
    private void saveIfChanged()
    {
        if(isChangedSinceSave()) {
            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * Strict comparison: equal timestamps, including both 0, count as unchanged.
     */
    private boolean isChangedSinceSave() { return lastChangeTime > lastSaveTime; }

    /**
     * The "audio_cache" channel id matches the channel onCreate creates on Android O and later.
     * setOnlyAlertOnce keeps the frequent progress rebuilds from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache" )
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current cache under the given name, which from onStartCommand may differ from
     * currentFileName.
     */
    private void startSavingFile(String fileName) {
        startSaving(fileName, currentCache);
    }

    private void addDownloading(String sourceUri)
    {
        if(downloadingUris == null)
            downloadingUris = new ArraySet<String>();
        downloadingUris.add(sourceUri);
    }

    final boolean isDownloading(String sourceUri) { return downloadingUris != null && sourceUri != null && downloadingUris.contains(sourceUri); }

    /**
     * Passed to every AudioCacheMap this service creates or adopts; it turns each deletion result
     * into a DELETED broadcast or an ERROR broadcast with a localized message naming the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onCacheDelete(String sourceUri, String filePath, boolean success) {
            if(success)
                broadcastDeleted(sourceUri, filePath);
            else
                broadcastErrorMessage(sourceUri, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /**
     * Set as statusListener on every map that becomes current. Each change stamps lastChangeTime,
     * which is what marks the cache as needing a save. It then broadcasts STATUS_CHANGE with the
     * key and state, and finally forwards the change.
     */
    private AudioCacheApi.CacheStatusListener cacheListener = new AudioCacheApi.CacheStatusListener() {
        @Override
        public void onStatusChanged(final String key, CacheState newState) {
            long now = System.currentTimeMillis();
            lastChangeTime = now;
            Intent intent = new Intent();
            intent.setAction("com.syratix.raadalkurdy.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The enum name is sent, so a receiver can rebuild the state with CacheState.valueOf.
            intent.putExtra("com.syratix.raadalkurdy.extra.STATUS", newState.name());
            intent.putExtra("com.syratix.raadalkurdy.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if(statusListener != null)
                statusListener.onStatusChanged(key, newState);
        }
    };

    // --------------------------------------------- PUBLIC API BELOW ---------------------------------------------

    public final void loadAndMerge(String fileName)
    {
        // Starts the loader with MERGE_AND_DELETE for a file that is not current and not flagged
        // as not found. The loader receiver then merges the current cache into the loaded map,
        // adopts it under currentFileName, deletes the source file and flags it. This way each
        // file is merged at most once.
        if(fileName.length() > 0) {
            boolean notFound = false;
            if(fileName.length() > 0) {
                SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + String.valueOf(fileName), false);
                }
            }
            if(!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.syratix.raadalkurdy.extra.FILENAME", fileName);
                intent.putExtra("com.syratix.raadalkurdy.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }


    /**
     * The early return for the same name applies only while a cache exists. The outgoing cache is
     * registered and saved under its old name before switching. Merging is requested only when
     * there was no previous name: "a" first merges, then "b" saves "a" and switches without
     * merging.
     */
    public final void setCurrentFile(String fileName)
    {
        if(fileName.length() > 0) {
            if(currentCache != null) {
                if(fileName.equals(currentFileName))
                    return;
                if(currentFileName != null && currentFileName.length() > 0) {
                    putCache(currentFileName, currentCache);
                    startSavingFile(currentFileName);
                }

            }
            switchToFile(fileName, currentFileName == null || currentFileName.length() <= 0);
        }
    }


    /**
     * Returns -1 when there is no cache.
     */
    @Override
    public final int getProgress(final String key) {
        if(currentCache != null)
            return currentCache.getProgress(key);
        return -1;
    }

    public final void setProgress(String key, int progress)
    {
        if(currentCache != null)
            currentCache.setProgress(key, progress);
    }

    // Sets whether or not the item is pinned in the current AudioCacheMap.
    public final void setPinned(String key, boolean pinned)
    {
        if(currentCache != null)
            currentCache.setPinned(key, pinned);
    }

    // Sets whether or not the item's file is downloaded in the current AudioCacheMap.
    public final void setDownloaded(String key, boolean downloaded)
    {
        if(currentCache != null)
            currentCache.setDownloaded(key, downloaded);
    }

    /**
     * Like the other setters, this is a no-op without a cache. Any state change reaches listeners
     * through cacheListener, which also marks the cache as changed.
     */
    public final void setState(String key, CacheState newState) {
        if (currentCache != null)
            currentCache.setState(key, newState);
    }

    public final void setProgressWithState(String key, int progress, CacheState newState)
    {
        if(currentCache != null)
            currentCache.setProgressAndState(key, progress, newState);
    }

    /**
     * Returns NONE when there is no cache, so callers never receive null from here.
     */
    @Override
    public final CacheState getState(String key)
    {
        if(currentCache != null)
            return currentCache.getState(key);
        return CacheState.NONE;
    }

    /**
     * Falls back to CacheItem.empty() rather than null when there is no cache.
     */
    public final CacheItem getCacheItem(String key)
    {
        if(currentCache != null)
            return currentCache.getItem(key);
        return CacheItem.empty();
    }

    /**
     * Returns false when there is no cache; otherwise the answer comes from the current map alone.
     */
    public final boolean hasCacheEntry(String sourceUri)
    {
        if(currentCache != null)
            return currentCache.hasEntry(sourceUri);
        return false;
    }

    public final boolean isCachedFile(String sourceUri)
    {
        if(currentCache != null)
            return currentCache.isCached(sourceUri);
        return false;
    }

    /**
     * The path getters return "" rather than null when there is no cache.
     */
    public final String getFilePath(String sourceUri)
    {
        if(currentCache != null)
            return currentCache.getFilePath(sourceUri);
        return "";
    }

    public final String getFileName(String sourceUri)
    {
        if(currentCache != null)
            return currentCache.getFileName(sourceUri);
        return "";
    }

    public final String getCacheDirectory()
    {
        if(currentCache != null)
            return currentCache.getDirectory();
        return "";
    }

    /**
     * Never overwrites and passes no autoplay intent.
     */
    public final boolean requestDownload(final String sourceUri, boolean autoplay) {
        return downloadFile(sourceUri, false, autoplay, null);
    }

    /**
     * Returns true when the URI is already tracked as downloading, when its file is already on
     * disk, or when a download was started. Returns false with no cache, an empty URI or no
     * connection.
     */
    public final boolean downloadFile(final String sourceUri, boolean overwrite, boolean autoplay, android.app.PendingIntent autoplayIntent) {
        // Checked first, so a repeated request neither starts a second download nor raises
        // activeDownloads again; this returns true even when there is no cache.
        if(isDownloading(sourceUri))
            return true;

        if(currentCache != null && sourceUri != null && sourceUri.length() > 0) {
            // A cached entry whose file no longer exists falls through and is downloaded again.
            if(!overwrite && currentCache.isCached(sourceUri)) {
                String filePath = currentCache.getFilePath(sourceUri);
                File file = new File(filePath);
                if (file.exists()) {
                    currentCache.setState(sourceUri, CacheState.READY);
                    broadcastAlreadyInCache(sourceUri, filePath);
                    return true;
                }
            }
            // Offline, the method returns false without touching the state or the notification.
            if(ConnectivityChecker.isConnected()) {
                // Counts the download and enters the foreground before the state change; the text
                // stays empty until the first PROGRESS broadcast sets the file name.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                currentCache.setState(sourceUri, CacheState.QUEUED);
                // ensure the target directory exists
                new File(currentCache.getDirectory()).mkdirs();
                // The path is stored in the cache first, and TO_PATH is then read back from it.
                String filePath = currentCache.generateFilePath(sourceUri);
                currentCache.setPath(sourceUri, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.syratix.raadalkurdy.extra.FROM_URI", sourceUri);
                intent.putExtra("com.syratix.raadalkurdy.extra.TO_PATH", currentCache.getFilePath(sourceUri));
                intent.putExtra("com.syratix.raadalkurdy.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.syratix.raadalkurdy.extra.AUTOPLAY", autoplay);
                // Tags the download with the metadata file current now, so results can be routed
                // even if the current file changes before it finishes.
                intent.putExtra("com.syratix.raadalkurdy.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.syratix.raadalkurdy.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null)
                    intent.putExtra("com.syratix.raadalkurdy.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.syratix.raadalkurdy.extra.OVERWRITE", false);
                // Listed as unacceptable so that an HTML response is not stored as the audio file.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.syratix.raadalkurdy.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Tracked only after the start, which makes later finishing broadcasts for this
                // URI count against activeDownloads.
                addDownloading(sourceUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only while the item is QUEUED or DOWNLOADING. The state changes later, when the
     * downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(final String sourceUri) {
        if (currentCache != null && sourceUri != null && sourceUri.length() > 0) {
            CacheState state = currentCache.getState(sourceUri);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.syratix.raadalkurdy.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.syratix.raadalkurdy.extra.FROM_URI", sourceUri);
                intent.putExtra("com.syratix.raadalkurdy.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.syratix.raadalkurdy.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Needs a connection and a cached entry, and returns true for any cached entry even when its
     * path is empty. An existing file is deleted asynchronously, and the item is unpinned and set
     * READY only on success. A file already gone is handled at once, without a broadcast.
     */
    public final boolean deleteCache(final String sourceUri) {
        if (currentCache != null && sourceUri != null && sourceUri.length() > 0 && ConnectivityChecker.isConnected()) {
            if (currentCache.isCached(sourceUri)) {
                final String filePath = currentCache.getFilePath(sourceUri);
                if(filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        FileDeleter.DeleteCallback callback = new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleteFinished(boolean success) {
                                if(success) {
                                    currentCache.setPinned(sourceUri, false); // once deleted, it no longer needs to be pinned,
                                    currentCache.setState(sourceUri, CacheState.READY);
                                    broadcastDeleted(sourceUri, filePath);
                                } else {
                                    broadcastErrorMessage(sourceUri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        };
                        FileDeleter deleter = new FileDeleter(callback);
                        deleter.execute(filePath);
                    } else {
                        currentCache.setPinned(sourceUri, false); // once deleted, it no longer needs to be pinned,
                        currentCache.setState(sourceUri, CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A result is accepted when its tag matches currentFileName or the current cache has an entry
     * for its URI. Downloads belonging to another metadata file are passed on to AudioCacheUpdater
     * so that file is updated.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.syratix.raadalkurdy.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);
            if("com.syratix.raadalkurdy.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Notify the client that downloading is in progress.
                final String fromUri = intent.getStringExtra("com.syratix.raadalkurdy.extra.FROM_URI");
                // Also tracks the URI, so a download started by another instance still counts for
                // the finishing broadcasts below.
                if(fromUri == null || fromUri.length() <= 0 || !(isCurrentFile || currentCache.hasEntry(fromUri)))
                    return; // ignore invalid broadcast
                String toPath = intent.getStringExtra("com.syratix.raadalkurdy.extra.TO_PATH");
                currentCache.setState(fromUri, CacheState.DOWNLOADING);
                addDownloading(fromUri);
                broadcastDownloading(fromUri, toPath);
            }
            if("com.syratix.raadalkurdy.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Notify the client that downloading is finished.
                final String fromUri = intent.getStringExtra("com.syratix.raadalkurdy.extra.FROM_URI");
                if(fromUri == null || fromUri.length() <= 0)
                    return; // ignore invalid broadcast
                if((isCurrentFile || currentCache.hasEntry(fromUri))) {
                    String toPath = intent.getStringExtra("com.syratix.raadalkurdy.extra.TO_PATH");
                    // A finished download is pinned, and its state becomes DOWNLOADED.
                    currentCache.setPinned(fromUri, true);
                    currentCache.setState(fromUri, CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.syratix.raadalkurdy.extra.AUTOPLAY", false);
                    // A cancelled PendingIntent is ignored; the download still counts as finished.
                    if(autoplay) {
                        android.app.PendingIntent autoplayIntent = intent.getParcelableExtra("com.syratix.raadalkurdy.extra.AUTOPLAY_INTENT");
                        try {
                            if(autoplayIntent != null)
                                autoplayIntent.send();
                        } catch(android.app.PendingIntent.CanceledException e) {
                        }
                    }
                    // A download counts against activeDownloads only if it belongs to the current
                    // file or its URI is tracked in downloadingUris.
                    boolean origin = false; // for notification-related management
                    if(isCurrentFile || origin || isDownloading(fromUri)) {
                        origin = true;
                        if(downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty())
                                downloadingUris = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    // When the last tracked download ends, the cache is saved if it changed, and
                    // stopForeground(true) removes the notification.
                    if(origin) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // ensure the correct metadata file is updated with this info
                if(!isCurrentFile) {
                    String toPath = intent.getStringExtra("com.syratix.raadalkurdy.extra.TO_PATH");
                    if (audioCacheFileName != null && audioCacheFileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                        Intent svcIntent = new Intent("com.syratix.raadalkurdy.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            svcIntent.putExtras(intent.getExtras());
                        }
                        svcIntent.putExtra("com.syratix.raadalkurdy.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                        svcIntent.putExtra("com.syratix.raadalkurdy.extra.KEY", fromUri);
                        svcIntent.putExtra("com.syratix.raadalkurdy.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, svcIntent);
                    }
                }
            }
            // Example: a TO_PATH of "dir/a.mp3" gives x = 3, then 4, so "a.mp3" is shown. A path
            // with neither separator leaves x at 0 and shows the whole path.
            if("com.syratix.raadalkurdy.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Update the download notification with the progress
                final String fromUri = intent.getStringExtra("com.syratix.raadalkurdy.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.hasEntry(fromUri))) {
                    // Missing byte counts default to 0; both are narrowed to int for the progress
                    // bar.
                    long progressBytes = intent.getLongExtra("com.syratix.raadalkurdy.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.syratix.raadalkurdy.extra.TOTAL_BYTES", 0);
                    String fullPath = intent.getStringExtra("com.syratix.raadalkurdy.extra.TO_PATH");
                    String fileName = "";
                    if(fullPath != null) {
                        fileName = fullPath;
                        int x = fileName.lastIndexOf('/');
                        if (x < 0)
                            x = fileName.lastIndexOf('\\');
                        if (x < 0)
                            x = 0;
                        else
                            x++;
                        if (x > 0)
                            fileName = fullPath.substring(x);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Uses the foreground notification's id, so the progress replaces it rather
                    // than adding a second notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Marks the item CANCELLED and releases the download count in the same way as a
            // finished download, but sends no AudioCache broadcast.
            if("com.syratix.raadalkurdy.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.syratix.raadalkurdy.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.hasEntry(fromUri))) {
                    currentCache.setState(fromUri, CacheState.CANCELLED);
                    boolean origin = false; // for notification-related management
                    if(isCurrentFile || origin || isDownloading(fromUri)) {
                        origin = true;
                        if(downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty())
                                downloadingUris = null;
                        }
                    }
                    if(origin) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // A message from the downloader is forwarded without a FILE extra; without one, the
            // generic broadcastError is sent.
            if("com.syratix.raadalkurdy.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.syratix.raadalkurdy.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.hasEntry(fromUri))) {
                    currentCache.setState(fromUri, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.syratix.raadalkurdy.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.syratix.raadalkurdy.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.syratix.raadalkurdy.extra.ERROR_MESSAGE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();
                    boolean origin = false; // for notification-related management
                    if (isCurrentFile || origin || isDownloading(fromUri)) {
                        origin = true;
                        if(downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty())
                                downloadingUris = null;
                        }
                    }
                    if(origin) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Only results naming pendingSaveFile are acted on; others are ignored. SAVED confirms the
     * save time, and each of the three outcomes clears pendingSaveFile and starts any load that
     * was waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.syratix.raadalkurdy.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.syratix.raadalkurdy.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFile)) {
                    // The start time, not the current time, is used, so changes made while the
                    // save ran stay unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    pendingSaveFile = "";
                    if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            if("com.syratix.raadalkurdy.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.syratix.raadalkurdy.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFile)) {
                    broadcastCancelled(fileName);
                    pendingSaveFile = "";
                    if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            if("com.syratix.raadalkurdy.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.syratix.raadalkurdy.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";
                    if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles both plain loads of the current file and merge-loads started by loadAndMerge, told
     * apart by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.syratix.raadalkurdy.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.syratix.raadalkurdy.extra.FILENAME");
                if(fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.syratix.raadalkurdy.extra.MERGE_AND_DELETE", false)) {
                        if(fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // The loaded map is looked up in cacheMaps under the source file name;
                            // without it the merge is skipped entirely.
                            AudioCacheMap cacheMap = getCache(fileName);
                            if (cacheMap != null) {
                                if(cacheMap != null) {
                                    cacheMap.deleteListener = deleteListener;
                                    cacheMap.statusListener = cacheListener;
                                    // The current entries are merged into the loaded map, which
                                    // then becomes current and is registered under
                                    // currentFileName.
                                    if (cacheMap != currentCache && currentCache != null)
                                        cacheMap.mergeFrom(currentCache);
                                    currentCache = cacheMap;
                                    putCache(currentFileName, currentCache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the result of deleting it is not used.
                                File file = getFileStreamPath(fileName);
                                String absPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter.DeleteCallback callback = new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                            // nothing to do when deletion is complete
                                        }
                                    };
                                    (new FileDeleter(callback)).execute(absPath);
                                }

                                // Flagged and unregistered under its own name, so loadAndMerge
                                // will not load the same file again.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(fileName);
                                // Stamped as a change, so the merged result counts as unsaved.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else {
                        // A plain load is applied only if its file is still current; a load for a
                        // file switched away from is ignored here.
                        if(fileName.equals(currentFileName)) {
                            // At this point the map is registered under the name, so switchToFile
                            // takes its reuse branch.
                            switchToFile(fileName, true);
                            if(fileName.equals(pendingLoadFileName))
                                pendingLoadFileName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFile = "";
                        }
                    }
                }
            }
            if("com.syratix.raadalkurdy.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.syratix.raadalkurdy.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            // For a merge-load the missing file is flagged so it is not tried again; for a plain
            // load it is reported as an error only if it is the load in progress.
            if("com.syratix.raadalkurdy.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.syratix.raadalkurdy.extra.FILENAME");
                if (intent.getBooleanExtra("com.syratix.raadalkurdy.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            if("com.syratix.raadalkurdy.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.syratix.raadalkurdy.extra.FILENAME");
                // Errors during a merge-load are not reported.
                if(!intent.getBooleanExtra("com.syratix.raadalkurdy.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to another metadata file. Only
     * URIs this instance tracks lower activeDownloads; SAVED always rebroadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.syratix.raadalkurdy.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.syratix.raadalkurdy.extra.KEY");
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.syratix.raadalkurdy.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.syratix.raadalkurdy.extra.AUTOPLAY", false);
                    // A cancelled PendingIntent is ignored.
                    if(autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.syratix.raadalkurdy.extra.AUTOPLAY_INTENT");
                        try {
                            if(autoplayIntent != null)
                                autoplayIntent.send();
                        } catch(PendingIntent.CanceledException e) {
                        }
                    }
                    if(isDownloading(key) ) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty())
                                downloadingUris = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if("com.syratix.raadalkurdy.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.syratix.raadalkurdy.extra.KEY");
                if(key != null && key.length() > 0 && isDownloading(key)) {
                    if(downloadingUris != null) {
                        downloadingUris.remove(key);
                        if (downloadingUris.isEmpty())
                            downloadingUris = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if("com.syratix.raadalkurdy.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.syratix.raadalkurdy.extra.KEY");
                if(key != null && key.length() > 0 && isDownloading(key)) {
                    if(downloadingUris != null) {
                        downloadingUris.remove(key);
                        if (downloadingUris.isEmpty())
                            downloadingUris = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Wraps this instance so that bound clients can call the API methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // Sets up broadcasting, the notification channel, an unnamed default cache and the four
        // receivers; API calls depend on these fields.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Android O and later need the channel before a notification can use it. It has low
        // importance, is hidden on the lock screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The default cache has no file name until setCurrentFile; the first file set merges its
        // entries.
        if(currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(getCacheCapacity(), deleteListener);
        currentCache.statusListener = cacheListener;

        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syratix.raadalkurdy.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.syratix.raadalkurdy.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.syratix.raadalkurdy.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.syratix.raadalkurdy.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.syratix.raadalkurdy.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null) {
            // set up a receiver for saving the current download cache
            IntentFilter filter = new IntentFilter("com.syratix.raadalkurdy.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.syratix.raadalkurdy.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.syratix.raadalkurdy.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save pending, so the first startSaving is not blocked by a null
                // compared to a name.
                pendingSaveFile = "";
            }
        }
        if(loaderReceiver == null) {
            // set up a receiver for loading a new download cache
            IntentFilter filter = new IntentFilter("com.syratix.raadalkurdy.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.syratix.raadalkurdy.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.syratix.raadalkurdy.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.syratix.raadalkurdy.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in progress.
                loadingFile = "";
            }
        }
        if(updaterReceiver == null) {
            // set up a receiver for saving individual updated cache items
            IntentFilter filter = new IntentFilter("com.syratix.raadalkurdy.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.syratix.raadalkurdy.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.syratix.raadalkurdy.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no broadcast reaches this instance after currentCache
        // becomes null.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The outcome of this save arrives after the receivers are gone, so it cannot update this
        // instance's save time.
        saveIfChanged();
        if(currentCache != null) {
            // Detached because the map may stay in the static cacheMaps and must not call into
            // this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM are accepted and do nothing; the others map onto the public API.
        String action = intent.getAction();
        if(action.equals("com.syratix.raadalkurdy.AudioCache.action.START")) {
        } else if(action.equals("com.syratix.raadalkurdy.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.syratix.raadalkurdy.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file name.
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.syratix.raadalkurdy.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || isChangedSinceSave()) {
                // Without ONLY_IF_CHANGED the save always starts; with it, only when a change is
                // newer than the last confirmed save.
                startSavingFile(fileName);
            }
        } else if(action.equals("com.syratix.raadalkurdy.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.syratix.raadalkurdy.extra.FILENAME");
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            startLoading(fileName);
        } else if(action.equals("com.syratix.raadalkurdy.AudioCache.action.SET_ITEM")) {
        } else if(action.equals("com.syratix.raadalkurdy.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.syratix.raadalkurdy.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.syratix.raadalkurdy.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.syratix.raadalkurdy.extra.AUTOPLAY", false);
            android.app.PendingIntent autoplayIntent = intent.getParcelableExtra("com.syratix.raadalkurdy.extra.AUTOPLAY_INTENT");
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        } else if(action.equals("com.syratix.raadalkurdy.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.syratix.raadalkurdy.extra.FROM_URI");
            deleteCache(fromUri);
        }
        // START_NOT_STICKY: the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
