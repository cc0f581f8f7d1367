package com.syratix.raadalkurdy;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of one playlist through a MediaPlayer. Screens bind it to read its state and
 * start it with the audio.action.* intents; every change goes out as a local broadcast.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.syratix.raadalkurdy.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.syratix.raadalkurdy.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.syratix.raadalkurdy.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.syratix.raadalkurdy.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.syratix.raadalkurdy.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.syratix.raadalkurdy.extra.TRACK_INDEX";
    private static final String EXTRA_SEEK_TO = "com.syratix.raadalkurdy.extra.SEEK_TO";
    private static final String EXTRA_PLAYER_TYPE = "com.syratix.raadalkurdy.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.syratix.raadalkurdy.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "com.syratix.raadalkurdy.extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = "com.syratix.raadalkurdy.extra.SEEK_POSITION";
    private static final String EXTRA_FILE = "com.syratix.raadalkurdy.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = "com.syratix.raadalkurdy.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.syratix.raadalkurdy.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.syratix.raadalkurdy.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.syratix.raadalkurdy.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.syratix.raadalkurdy.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = "com.syratix.raadalkurdy.broadcast.ERROR";

    /**
     * The instance between onCreate and onDestroy, for the static playlist hand-over. Only
     * touched on the main thread.
     */
    private static AudioService runningService;

    public int playerType;
    public PlaybackState state = PlaybackState.Stopped;
    /**
     * The index of currentItem in playlist, -1 for none.
     */
    public int trackIndex = -1;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private boolean fromCache;
    private boolean cacheAvailable = true;
    private boolean playlistUpdated;
    /**
     * Milliseconds to seek to once the player is prepared; only values above 0 are used.
     */
    private int pendingSeek;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if ((state == PlaybackState.Playing) && prepared) {
                broadcastPosition(player.getCurrentPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            if ((pendingSeek > 0) && isSeekable())
                mp.seekTo(pendingSeek);
            pendingSeek = 0;
            // A pause that came while preparing leaves the prepared player paused.
            if (state == PlaybackState.Preparing) {
                mp.start();
                setState(PlaybackState.Playing);
                startPositionUpdates();
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The playlist's repeat mode decides: the same index again, the next one, or -1 past
            // the last, where the finished item stays current and playback stops.
            int index = (playlist != null) ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
            if (index == -1)
                stop();
            else
                play(index, -1);
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail(what + ", " + extra);
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        if (runningService == this)
            runningService = null;
        releasePlayer();
        setState(PlaybackState.Stopped);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * START only keeps the service started. A PLAY without TRACK_INDEX plays the playlist's
     * current index.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if ((index == -1) && (playlist != null))
                index = playlist.getCurrentIndex();
            play(index, intent.getIntExtra(EXTRA_SEEK_TO, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // -1 at either end of the playlist: nothing to move to, playback goes on.
            if (playlist != null)
                play(playlist.previous(), -1);
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null)
                play(playlist.next(Playlist.AdvanceReason.MANUAL), -1);
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A null playlist is ignored. The playlist's playbackState follows the service from here on.
     * An active item keeps playing: its index is looked up by uri in the new playlist, as
     * adoptPlaylist does; otherwise the current index is left as the caller set it.
     */
    public void setPlaylist(Playlist playlist) {
        if (playlist != null) {
            this.playlist = playlist;
            playlist.playbackState = state;
            int index = (isActive() && (currentItem != null)) ? playlist.indexOf(currentItem.uri) : -1;
            if (index != -1) {
                playlist.setCurrentIndex(index);
                trackIndex = index;
            }
        }
    }

    /**
     * Marks the playlist as handed over again, so the next track started announces itself with
     * TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED even at the same index.
     */
    public void setPlaylistUpdated(boolean playlistUpdated) {
        this.playlistUpdated = playlistUpdated;
    }

    /**
     * Whether PLAY may use a downloaded copy from the audio_cache.dat map; it may until told not to.
     */
    public void setCacheAvailable(boolean cacheAvailable) {
        this.cacheAvailable = cacheAvailable;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        if ((playlist != null) && (playlist.shuffleMode != null))
            return playlist.shuffleMode;
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isActive() {
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused) || (state == PlaybackState.Preparing);
    }

    /**
     * True when the player's source is the item's remote uri, not a downloaded copy.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPlayingFromCache() {
        return fromCache;
    }

    /**
     * A prepared player on an item that is not a live stream.
     */
    public boolean isSeekable() {
        return prepared && (currentItem != null) && !currentItem.isLiveStream();
    }

    /**
     * Milliseconds, or -1 without a prepared player.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Milliseconds, or 0 without a prepared player.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    /**
     * Seeks a seekable player and broadcasts the new position. While the player is still
     * preparing, the position is applied once it is prepared.
     */
    public void seekTo(int ms) {
        if (isSeekable()) {
            player.seekTo(ms);
            broadcastPosition(ms);
        } else if ((player != null) && !prepared) {
            pendingSeek = ms;
        }
    }

    public AudioItem getCurrentItem() {
        return (currentItem != null) ? currentItem : AudioItem.empty();
    }

    public String getNowPlayingText() {
        if ((currentItem != null) && (currentItem.title != null) && (currentItem.title.length() > 0))
            return currentItem.title;
        return getString(R.string.no_track);
    }

    /**
     * Called on the playlist manager's worker thread after a load.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called on the playlist manager's worker thread after an expansion.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * On the main thread, a running service that holds the same playlist adopts the new one, also
     * when a screen's receiver has already handed it over (its index is set there too).
     */
    private static void handOver(final Playlist newPlaylist) {
        if (newPlaylist == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if ((service != null) && (service.playlist != null) && service.playlist.isSameAs(newPlaylist)) {
                    service.adoptPlaylist(newPlaylist);
                }
            }
        });
    }

    /**
     * The current item keeps playing; its index is looked up by uri in the new playlist, and a
     * playlist without it, or an empty one (not yet expanded), is not adopted. The repeat and
     * shuffle modes carry over so completion keeps behaving as set.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        int index = (currentItem != null) ? newPlaylist.indexOf(currentItem.uri) : -1;
        if ((newPlaylist.size() == 0) || ((currentItem != null) && (index == -1)))
            return;
        newPlaylist.repeatMode = playlist.repeatMode;
        newPlaylist.shuffleMode = playlist.shuffleMode;
        playlist = newPlaylist;
        playlist.setCurrentIndex(index);
        playlist.playbackState = state;
        trackIndex = index;
    }

    /**
     * Resumes the paused player when index is its item; otherwise prepares the item afresh. An
     * index outside the playlist does nothing. seekTo is in milliseconds, -1 when not given.
     */
    private void play(int index, int seekTo) {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null)
            return;
        if ((state == PlaybackState.Paused) && (player != null) && (index == trackIndex) && AudioItem.same(item, currentItem)) {
            resume(seekTo);
            return;
        }
        releasePlayer();
        setTrack(index, item);
        pendingSeek = seekTo;
        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            if (item.isAsset()) {
                String folder = playlist.audioFolder;
                String path = ((folder == null) || (folder.length() == 0)) ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                String cachedPath = getCachedFilePath(item.uri);
                if (cachedPath != null) {
                    player.setDataSource(cachedPath);
                    fromCache = true;
                } else {
                    player.setDataSource(this, Uri.parse(item.uri));
                    streaming = item.isRemote();
                }
            }
        } catch (IOException e) {
            fail(e.getMessage());
            return;
        }
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    /**
     * A seekTo other than the current position is applied first. A player paused before it was
     * prepared goes back to Preparing and starts when ready.
     */
    private void resume(int seekTo) {
        if (prepared) {
            if ((seekTo >= 0) && (seekTo != player.getCurrentPosition()) && isSeekable())
                player.seekTo(seekTo);
            player.start();
            setState(PlaybackState.Playing);
            startPositionUpdates();
        } else {
            if (seekTo >= 0)
                pendingSeek = seekTo;
            setState(PlaybackState.Preparing);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /**
     * The downloaded file for uri when the cache may be used and the file is there, else null.
     */
    private String getCachedFilePath(String uri) {
        if (cacheAvailable) {
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            if ((cache != null) && cache.isCached(uri)) {
                String filePath = cache.getFilePath(uri);
                if ((filePath != null) && new File(filePath).exists())
                    return filePath;
            }
        }
        return null;
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
        fromCache = false;
        pendingSeek = 0;
    }

    private void startPositionUpdates() {
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    /**
     * Makes index the current track of the service and its playlist, announcing a new item.
     */
    private void setTrack(int index, AudioItem item) {
        boolean changed = playlistUpdated || (index != trackIndex) || !AudioItem.same(item, currentItem);
        playlistUpdated = false;
        trackIndex = index;
        currentItem = item;
        if (playlist != null)
            playlist.setCurrentIndex(index);
        if (changed) {
            Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            send(intent);
            send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        }
    }

    private void setState(PlaybackState newState) {
        if (playlist != null)
            playlist.playbackState = newState;
        if (state != newState) {
            state = newState;
            Intent intent = new Intent(BROADCAST_STATE_CHANGED);
            intent.putExtra(EXTRA_STATE, state.name());
            intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
            intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
            send(intent);
            // The item's cache entry carries its playback state to the rows and status lines.
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            if ((cache != null) && (currentItem != null) && (newState != PlaybackState.Preparing))
                cache.setState(currentItem.uri, (newState == PlaybackState.Paused) ? CacheItem.CacheState.PAUSED
                        : (newState == PlaybackState.Stopped) ? CacheItem.CacheState.STOPPED
                        : streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        }
    }

    /**
     * Stops, then reports the failure with the item's name and the detail.
     */
    private void fail(String detail) {
        String name = "";
        if (currentItem != null)
            name = ((currentItem.title != null) && (currentItem.title.length() > 0)) ? currentItem.title : currentItem.uri;
        String message = getString(R.string.error_playing_track, name);
        if ((detail != null) && (detail.length() > 0))
            message = message + " (" + detail + ")";
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void broadcastPosition(int ms) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, ms);
        intent.putExtra(EXTRA_FILE, getCurrentItem().uri);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
