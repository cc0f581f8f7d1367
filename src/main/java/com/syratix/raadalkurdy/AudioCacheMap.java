/*
 * Each audio URI gets one record of download and playback details, shared by the cache services
 * and the player. Setters create a missing entry through getOrCreate, which is the only place
 * eviction happens. Getters never create entries and return defaults for unknown keys (-1, NONE,
 * "", CacheItem.empty()). The public accessors hold the map's own lock. mergeFrom takes the other
 * map's lock and then this one's, one after the other. Listeners are public fields and are called
 * from inside the synchronized setters.
 */
package com.syratix.raadalkurdy;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache entries keyed by audio URI, least recently used first. It holds at most capacity entries
 * unless all of them are pinned; making room drops the least recently used unpinned entry and
 * deletes its downloaded file. It is read and written as a JSON file in the app's files.
 */
public class AudioCacheMap {
    /**
     * Called after an evicted entry's file deletion was tried; success is also true when the file
     * did not exist afterwards.
     */
    public interface CacheDeleteListener {
        void onCacheDelete(String sourceUri, String filePath, boolean success);
    }

    /**
     * With capacity 0, every new key first evicts unpinned entries until none are left. The map
     * then holds at most one unpinned entry (the newest), while pinned entries still add up.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Not set by the constructor; while it is null, status changes go unreported.
     */
    public AudioCacheApi.CacheStatusListener statusListener;
    public CacheDeleteListener deleteListener;

    /**
     * Used both for the JSON file's bytes and for the bytes hashed in generateFilePath.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final int capacity;
    /**
     * The third argument true orders entries by access, so get and put move a key to the end and
     * iteration starts at the least recently used. Read-only lookups such as getState and
     * getProgress therefore count as a use.
     */
    private final LinkedHashMap<String,CacheItem> items = new LinkedHashMap<String,CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Eviction runs only for a new key, one unpinned entry per pass. Example: capacity 3 holding A
     * (pinned), B, C; adding D removes B and leaves A, C, D. If all three were pinned, nothing is
     * removed and the map grows to 4.
     */
    private CacheItem getOrCreate(String key)
    {
        CacheItem item = items.get(key);
        if(item == null) {
            while(items.size() >= capacity && removeEldestUnpinned()) {
            }
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private boolean removeEldestUnpinned()
    {
        // Removing through the iterator is what allows a change in mid-iteration without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<String,CacheItem>> iterator = items.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String,CacheItem> entry = iterator.next();
            CacheItem item = entry.getValue();
            if(!item.pinned) {
                iterator.remove();
                // Only an entry marked downloaded with a path has a file to delete. Entries that
                // only tracked progress or state are dropped with no listener call.
                if(item.downloaded && item.filePath.length() > 0) {
                    File file = new File(item.filePath);
                    boolean success = file.delete() || !file.exists();
                    if(deleteListener != null)
                        deleteListener.onCacheDelete(entry.getKey(), item.filePath, success);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * getItem and mergeFrom work on fresh copies, so no CacheItem object is shared between
     * callers, this map and the other map.
     */
    private static CacheItem copy(CacheItem item)
    {
        CacheItem result = new CacheItem();
        result.status = item.status;
        result.downloaded = item.downloaded;
        result.filePath = item.filePath;
        result.progress = item.progress;
        result.pinned = item.pinned;
        return result;
    }

    public synchronized int getProgress(String key)
    {
        CacheItem item = items.get(key);
        // -1 means there is no entry; mergeFrom also treats a negative progress as unknown.
        return item != null ? item.progress : -1;
    }

    /**
     * Like the other setters, this creates the entry when it is missing, which can evict another
     * one.
     */
    public synchronized void setProgress(String key, int progress)
    {
        getOrCreate(key).progress = progress;
    }

    public synchronized void setPinned(String key, boolean pinned)
    {
        getOrCreate(key).pinned = pinned;
    }

    /**
     * DOWNLOADED also marks the file as downloaded. The status listener hears only real changes.
     */
    public synchronized void setState(String key, CacheItem.CacheState newState)
    {
        CacheItem item = getOrCreate(key);
        // The flag is set even when the status is already DOWNLOADED; only setDownloaded(false)
        // clears it.
        if(newState == CacheItem.CacheState.DOWNLOADED)
            item.downloaded = true;
        if(item.status != newState) {
            item.status = newState;
            if(statusListener != null)
                statusListener.onStatusChanged(key, newState);
        }
    }

    public synchronized void setProgressAndState(String key, int progress, CacheItem.CacheState newState)
    {
        // Progress is written before the state, so a status listener that calls getProgress sees
        // the new value.
        getOrCreate(key).progress = progress;
        setState(key, newState);
    }

    public synchronized CacheItem.CacheState getState(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheState.NONE;
    }

    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // Unknown keys get CacheItem.empty() rather than null.
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized boolean hasEntry(String key)
    {
        // containsKey does not count as an access, so it leaves the eviction order unchanged.
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        // Needs both the flag and a non-empty path; whether the file still exists is not checked
        // here.
        return item != null && item.downloaded && item.filePath.length() > 0;
    }

    public synchronized String getFilePath(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    public String getFileName(String key)
    {
        String path = getFilePath(key);
        // Without a slash, lastIndexOf gives -1 and the whole path comes back. "/dl/a.mp3" gives
        // "a.mp3".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getDirectory()
    {
        // The public Downloads directory on external storage, not the app's private files.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    /**
     * The URI's last path segment, made safe for a file name, plus a hash of the whole URI so that
     * each URI gets its own file; the segment's extension is kept.
     */
    public String generateFilePath(String uri)
    {
        String name = Uri.parse(uri).getLastPathSegment();
        if(name == null)
            name = "";
        String extension = "";
        int dot = name.lastIndexOf('.');
        // A name whose only dot is the first character, such as ".x", keeps no extension and
        // becomes "_x". A name ending in a dot gets the extension ".".
        if(dot > 0) {
            extension = "." + name.substring(dot + 1).replaceAll("[^A-Za-z0-9]", "");
            name = name.substring(0, dot);
        }
        name = name.replaceAll("[^A-Za-z0-9_-]", "_");
        // nameUUIDFromBytes is a name-based MD5 UUID, so the same uri always yields the same path.
        // %016x prints the top 64 bits zero-padded, and negative values as their two's-complement
        // bits.
        long hash = UUID.nameUUIDFromBytes(uri.getBytes(UTF_8)).getMostSignificantBits();
        return new File(getDirectory(), name + "_" + String.format("%016x", hash) + extension).getAbsolutePath();
    }

    public synchronized void setPath(String key, String filePath)
    {
        getOrCreate(key).filePath = filePath;
    }

    /**
     * Clearing the flag of a DOWNLOADED entry also sets it to NONE: its file is gone.
     */
    public synchronized void setDownloaded(String key, boolean downloaded)
    {
        getOrCreate(key).downloaded = downloaded;
        if(!downloaded && getState(key) == CacheItem.CacheState.DOWNLOADED)
            setState(key, CacheItem.CacheState.NONE);
    }

    /**
     * The other map's entries win, field by field: a state other than NONE, a known progress, and
     * the download fields of an entry that has a file path. An entry created in the other map only
     * to record progress therefore keeps this map's downloaded file.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        // The other map's entries are copied under its lock first and then applied under this
        // lock. The two locks are never held together, so two maps merging into each other cannot
        // deadlock.
        ArrayList<String> keys = new ArrayList<String>();
        ArrayList<CacheItem> others = new ArrayList<CacheItem>();
        synchronized(other) {
            for(Map.Entry<String,CacheItem> entry : other.items.entrySet()) {
                keys.add(entry.getKey());
                others.add(copy(entry.getValue()));
            }
        }
        synchronized(this) {
            for(int i = 0; i < keys.size(); i++) {
                CacheItem from = others.get(i);
                // getOrCreate marks each merged key as recently used, in the other map's order,
                // and may evict this map's older unpinned entries to make room.
                CacheItem item = getOrCreate(keys.get(i));
                if(from.status != CacheItem.CacheState.NONE)
                    item.status = from.status;
                if(from.progress >= 0)
                    item.progress = from.progress;
                if(from.filePath.length() > 0) {
                    item.filePath = from.filePath;
                    item.downloaded = from.downloaded;
                    item.pinned = from.pinned;
                }
            }
        }
    }

    /**
     * Entries are read in the order they were written, least recently used first.
     */
    static AudioCacheMap read(InputStream in, int capacity) throws IOException
    {
        // The whole stream is buffered first, because JSONArray parses the complete text.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while((count = in.read(buffer)) != -1)
            bytes.write(buffer, 0, count);
        // Loading goes through getOrCreate, so a file with more unpinned entries than capacity
        // keeps only the last ones. The earlier downloaded files are deleted with no listener to
        // hear of it.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), UTF_8));
            for(int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = map.getOrCreate(object.getString("key"));
                // A status name that is not a CacheState constant makes valueOf throw
                // IllegalArgumentException, which is not a JSONException and passes out unwrapped.
                item.status = CacheItem.CacheState.valueOf(object.getString("status"));
                item.downloaded = object.getBoolean("downloaded");
                item.filePath = object.getString("filePath");
                item.progress = object.getInt("progress");
                item.pinned = object.getBoolean("pinned");
            }
        } catch(JSONException e) {
            // Malformed JSON or a missing field comes out as IOException, which AudioCacheLoader
            // reports as ERROR.
            throw new IOException(e);
        }
        return map;
    }

    synchronized void write(OutputStream out) throws IOException
    {
        JSONArray array = new JSONArray();
        try {
            // Iteration follows access order, so entries are written least recently used first and
            // read rebuilds the same order.
            for(Map.Entry<String,CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject object = new JSONObject();
                object.put("key", entry.getKey());
                object.put("status", item.status.name());
                object.put("downloaded", item.downloaded);
                object.put("filePath", item.filePath);
                object.put("progress", item.progress);
                object.put("pinned", item.pinned);
                array.put(object);
            }
        } catch(JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes(UTF_8));
    }

    /**
     * Throws FileNotFoundException when the app has no file of that name.
     */
    static AudioCacheMap readFile(Context context, String fileName, int capacity) throws IOException
    {
        InputStream in = context.openFileInput(fileName);
        try {
            return read(in, capacity);
        } finally {
            in.close();
        }
    }

    void writeFile(Context context, String fileName) throws IOException
    {
        // MODE_PRIVATE replaces the file's previous contents instead of appending to them.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            write(out);
        } finally {
            out.close();
        }
    }
}
