/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records a status both in a volatile field and
 * in private SharedPreferences, so readStatus and the is-helpers can report progress from any
 * context without a service instance. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. A loaded or expanded playlist is kept in a static field that expand
 * and save read later. A cancel intent is caught in onStartCommand on the main thread and flags
 * the store and expander, so the worker notices it after its current step.
 */
package com.syratix.raadalkurdy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.syratix.raadalkurdy.Playlist.PlaylistExpander;
import com.syratix.raadalkurdy.Playlist.PlaylistExpander.ExpanderState;
import com.syratix.raadalkurdy.Playlist.PlaylistStore;
import com.syratix.raadalkurdy.Playlist.PlaylistStore.StoreState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast22290_PlaylistManager extends IntentService {

    public static final String EXTRA_FILENAME =
            "com.syratix.raadalkurdy.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS =
            "com.syratix.raadalkurdy.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.syratix.raadalkurdy.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.syratix.raadalkurdy.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID =
            "com.syratix.raadalkurdy.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.syratix.raadalkurdy.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.syratix.raadalkurdy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.syratix.raadalkurdy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.syratix.raadalkurdy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Default age limit, used when a load intent lacks EXTRA_MAX_AGE_MILLISECS: 24*60*60*1000 =
     * 86,400,000 ms, which fits in int arithmetic.
     */
    public static final long MAX_PLAYLIST_AGE_MILLISECS =
            24 * 60 * 60 * 1000;   // 24 hours

    /**
     * Shared by every action and broadcast name and returned by getActionPrefix.
     */
    private static final String ACTION_PREFIX =
            "com.syratix.raadalkurdy.Podcast22290.PlaylistManager.";

    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    // SharedPreferences
    private static final String PREFERENCES_NAME =
            "com.syratix.raadalkurdy.Podcast22290.PlaylistManager";
    /**
     * Holds the status enum's name(); readStatus turns it back with valueOf.
     */
    private static final String STATUS_KEY = "STATUS";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +
            "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
            "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +
            "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +
            "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX +
            "broadcast.ERROR";

    /**
     * Static so it outlives each service instance: set by a successful load or expand and by
     * setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist mCurrentPlaylist;

    private LocalBroadcastManager mBroadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistManagerStatus mStatus = PlaylistManagerStatus.UNKNOWN;
    private volatile PlaylistStore mPlaylistStore;
    private volatile PlaylistExpander mPlaylistExpander;

    /**
     * Set only by a cancel intent in onStartCommand; checked after a load and before an expand.
     */
    private volatile boolean mCancelled;

    public Podcast22290_PlaylistManager() {
        super("Podcast22290_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast22290_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the saved copy however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, the store fails, the file is missing or unreadable,
     * or the saved copy is too old. On cancel the status stays as the caller set it; a store
     * failure ends as ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in a field so onStartCommand and onDestroy can mark it CANCELLED while load runs.
        mPlaylistStore = new PlaylistStore();
        if(mPlaylistStore != null) {
            try {
                // The time is taken before load, so the age is measured from the start of the
                // request. Example: timestamp 1,000, timeNow 90,000, limit 86,400,000 gives age
                // 89,000, which is within the limit, so the result is FRESH.
                long timeNow = System.currentTimeMillis();
                mPlaylistStore.load(this, filename);
                if(!mPlaylistStore.isCancelled() &&
                        mPlaylistStore.state != StoreState.FAILED) {
                    long ageMillisecs = timeNow - mPlaylistStore.timestamp;
                    // A limit of 0 or less turns the check off. With a limit set, a negative age
                    // (a timestamp later than now) counts as STALE.
                    if(maxAgeMillisecs <= 0 || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
                        playlist = new Playlist(mPlaylistStore, this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistManagerStatus.STALE);
                    }
                } else if(mPlaylistStore.state == StoreState.FAILED) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                // This must come before the IOException catch because FileNotFoundException is a
                // subclass of it; otherwise a missing file would report ERROR_LOADING.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than a service field, so it works while no instance
     * exists. It gives UNKNOWN when the key is absent; valueOf throws IllegalArgumentException for
     * a stored string that names no constant.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper ctx) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs =
                ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains(STATUS_KEY)) {
                status = PlaylistManagerStatus.valueOf(
                        prefs.getString(STATUS_KEY,
                                PlaylistManagerStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        mCurrentPlaylist = playlist;
    }

    /**
     * Success sets SAVED, broadcasts and returns early. A null or empty filename, or an
     * IOException from save, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if((playlist != null)
                && (filename != null)
                && (!"".equals(filename))) {
            // While the status is SAVING, onDestroy leaves the store alone, so a write in progress
            // is not marked cancelled.
            setStatus(PlaylistManagerStatus.SAVING);
            mPlaylistStore = new PlaylistStore(playlist);
            if(mPlaylistStore == null) { return; }
            try {
                mPlaylistStore.save(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences together, so the in-process status and the persisted
     * status stay the same.
     */
    private void setStatus(PlaylistManagerStatus status) {
        mStatus = status;
        writeStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistManagerStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the calling thread, so a readStatus that
                // follows already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from mStatus, so callers must call setStatus first. Filename and id
     * extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return mCurrentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        boolean ret;
        PlaylistManagerStatus status = readStatus(ctx);
        ret = (status == PlaylistManagerStatus.EXPANDING);
        return ret;
    }

    /**
     * LOADING is set before the filename is checked, so this reports true as soon as a load
     * request starts.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        boolean ret;
        PlaylistManagerStatus status = readStatus(ctx);
        ret = (status == PlaylistManagerStatus.LOADING ||
                status == PlaylistManagerStatus.EXPANDING);
        return ret;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        boolean ret;
        PlaylistManagerStatus status = readStatus(ctx);
        ret = (status == PlaylistManagerStatus.SAVING ||
                status == PlaylistManagerStatus.EXPANDING);
        return ret;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must exist before onHandleIntent runs.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The store is cancelled only when no save is under way; the expander is cancelled
        // whenever it is pending or running.
        if(mStatus != PlaylistManagerStatus.SAVING) {
            if((mPlaylistStore != null) &&
                    (mPlaylistStore.state == StoreState.PENDING ||
                            mPlaylistStore.state == StoreState.RUNNING)) {
                mPlaylistStore.state = StoreState.CANCELLED;
            }
        }
        if((mPlaylistExpander != null) &&
                (mPlaylistExpander.state == ExpanderState.PENDING ||
                        (mPlaylistExpander.state == ExpanderState.RUNNING))) {
            mPlaylistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // Set first so that status queries report LOADING while the request is handled.
                setStatus(PlaylistManagerStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);

                if((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation takes priority over the load result: even a FRESH playlist is
                // discarded and reported as CANCELLED_LOADING. The expander check also sees a
                // cancelled expander left over from an earlier request in the same instance.
                if(mCancelled ||
                        (mPlaylistStore != null && mPlaylistStore.isCancelled())
                        ||
                        (mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if(playlist != null) {
                    if(playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is updated before the broadcast, so receivers that
                        // call getCurrentPlaylist get the new playlist.
                        mCurrentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        mBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    mBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                // The playlist to expand must already be current, from a load or from
                // setCurrentPlaylist; otherwise the request ends as ERROR_EXPANDING.
                Playlist playlist = mCurrentPlaylist;
                if(playlist == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured before playlist is replaced by the built result, so later
                // error broadcasts carry the original id.
                String playlistId = playlist.id;
                // The four resource ids default to 0, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so callers must
                // supply all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename forces saving off. A null filename still reads the flag and
                // then makes savePlaylist end with ERROR_SAVING.
                boolean saveAfterExpanding = ("".equals(filename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if(mCancelled) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                }
                if(playlist != null) {
                    Resources res = getResources();
                    if(res != null) {
                        mPlaylistExpander = new PlaylistExpander(playlist.id, playlist.title);
                        if(mPlaylistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The source playlist's metadata is copied onto the expander before
                            // expand, so the built playlist keeps its author, image, description
                            // and link.
                            mPlaylistExpander.author = playlist.author;
                            mPlaylistExpander.imageUrl = playlist.imageUrl;
                            mPlaylistExpander.description = playlist.description;
                            mPlaylistExpander.link = playlist.link;
                            playlist = mPlaylistExpander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }
                // Checked after build because a cancel can arrive from the main thread during
                // expand.
                if(mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if(playlist != null) {
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    // AudioService receives the built result, which becomes current below.
                    AudioService.onPlaylistExpanded(playlist);
                    if(playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        mCurrentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        mBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Saving runs in the same request after the expanded broadcast, moving the status
                // on to SAVING and then to SAVED or ERROR_SAVING.
                if(saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                    return;
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                // Saves the static current playlist, so a load or expand must have set it first.
                savePlaylist(mCurrentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                if(mPlaylistStore != null) {
                    mPlaylistStore.state = StoreState.CANCELLED;
                }
                if(mPlaylistExpander != null) {
                    mPlaylistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
