/*
 * Shows a podcast's episodes in a RecyclerView, drives playback through a bound AudioService and
 * drives downloads through a bound AudioCacheService. The playlist comes from one of two places.
 * Podcast22290_PlaylistManager can load a saved JSON file or expand the resource arrays, and it
 * answers by local broadcast. Otherwise onCreate builds the playlist straight from those arrays.
 * Four local receivers turn service and manager broadcasts into list redraws, playlist swaps and
 * status text. CacheSyncTask brings cache entries in line with files on storage and player state
 * whenever a service connects, the list is refreshed or a cache file loads. Row context menus
 * encode their action as the group id and the row as the item id, and setting a system sound
 * passes through the WRITE_SETTINGS screen and then the storage permission, carrying the request
 * in pendingRingtoneType and pendingTrackIndex.
 */
package com.syratix.raadalkurdy;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Implements View.OnClickListener for the transport buttons and the repeat and shuffle indicators,
 * plus the two PlaylistAdapter callbacks for row taps and row context menus. refreshPlaylistView
 * passes this activity to the PlaylistAdapter constructor three times.
 */
public class Podcast22290 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
  /**
   * Static, so one checker is shared by every instance of this screen. isParentReachable delegates
   * to it.
   */
  private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
  /**
   * Static flag read in onCreateItemContextMenu. While it is false, remote tracks are not offered
   * the download and download-and-play entries.
   */
  private static boolean downloadsEnabled;
  /**
   * Last message written by setStatusText. It is saved as StatusText in onSaveInstanceState and
   * written back to the title view in onCreate after recreation.
   */
  private String statusText;
  /**
   * Set from the binder in audioServiceConnection and cleared only in onDestroy, so it can still
   * reference the service after onStop has unbound it. Most callers test it for null rather than
   * testing audioServiceBound.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set when the cache binding connects and nulled in onStop after unbinding. Code that needs the
   * cache while it is null falls back to sending intents to AudioCacheService.
   */
  private AudioCacheService audioCacheService;
  /**
   * Each bound/binding pair keeps onStart from issuing a second bindService while an earlier one
   * has not yet connected. Both flags of a pair are reset together in onStop.
   */
  private boolean cacheServiceBound;
  private boolean cacheServiceBinding;
  private AudioCacheServiceReceiver cacheReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * The most recent sync started by startCacheSync. onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * The playlist shown in the list. The load and expand broadcasts replace it wholesale.
   * onServiceConnected also replaces it when the service already holds a playlist that isSameAs
   * this one.
   */
  private Playlist playlist;
  private AudioCacheApi playlistSource;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private View trackInfoView;
  private int toolbarSwatchColor;
  /**
   * -1 until onCreate asks AppUtils for it. It is used only to look up the app name for share
   * text.
   */
  int themeIndex;
  /**
   * Vertical scroll of the track-info dialog's ScrollView. It is saved while the dialog is showing
   * and reapplied by a posted scrollTo in onPrepareDialog, and showTrackInfo resets it to 0 for
   * new content.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are the content of dialog 2. fillTrackInfo writes them and
   * onPrepareDialog reads them. They are also saved in the instance state, so the dialog can be
   * rebuilt after recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The track whose info dialog 3 is fetching. It is non-null from the context selection until
   * showTrackInfo, a failed asset open or a cancel clears it. It is saved as GettingTrackInfo, and
   * its presence after recreation makes onCreate load the playlist with a max age of 0.
   */
  AudioItem pendingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Uri of the last live stream whose status page yielded no metadata. A TrackInfoTask callback
   * writes it and isDifferentFromLastBad reads it, which is why it is volatile.
   */
  volatile String lastBadHtml;
  /**
   * The pending ringtone pair carries a request across permission dialogs and the settings screen.
   * -1 in either means nothing is pending, and onActivityResult resumes only when both are set.
   */
  private int pendingRingtoneType;
  private int pendingTrackIndex;
  /**
   * Reloaded from PodcastPreferences on every onStart.
   */
  private PlayMode playerType;
  private Toast toast;
  private int lastSeekPosition;
  private int lastReportedSeek;
  private boolean audioServiceBound;
  private boolean audioServiceBinding;
  private boolean ringtoneEnabled;
  private boolean alarmEnabled;
  private boolean notificationEnabled;
  private boolean shareEnabled;
  private boolean showShareAction;
  private boolean playlistExpandable;
  /**
   * Asks for track 0 to start once both playlist and service are ready. It is cleared after the
   * first attempt in onServiceConnected or refreshPlaylistView, and onCreate starts it at false.
   */
  private boolean pendingAutoPlay;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;
  /**
   * Phase of blinkTimer: the view is shown on ticks where this is true, and then the flag flips.
   */
  private boolean blinkVisible;
  /**
   * Created in the constructor, so it posts to the thread that built the activity. Fetch callbacks
   * and failure paths use it to run the dialog work there.
   */
  private final Handler mainHandler;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Records a spinner request made while refreshMenuItem was not yet available.
   * onCreateOptionsMenu starts the spinner when it finds the flag set. The flag is saved across
   * recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the menu keeps the refresh item. It is set when the playlist is expandable and is
   * saved across recreation.
   */
  private boolean needRefreshAction;
  private int lastRotation;
  /**
   * Track index from the AutoPlayTrack launch extra, with -1 for none. It is consumed once both
   * the playlist and the service are present.
   */
  private int autoPlayTrack;
  /**
   * True while dialog 2 is up. Its OK button or a cancel clears it, and it is saved so a recreated
   * activity can rebuild the dialog.
   */
  boolean showingTrackInfo;

  /**
   * Connects the binding started in onStart or playTrack. The service keeps its own non-empty
   * playlist, or the local field swaps to the service's playlist when the two are isSameAs, or the
   * service receives the local playlist when it has none. Auto-play then runs once.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is cast to ServiceBinder and the service is taken from its reference. The check
      // below covers a null result.
      Podcast22290.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      Podcast22290.this.audioServiceBound = true;
      if ((Podcast22290.this.playlist != null) && (Podcast22290.this.audioService != null))
      {
        Playlist servicePlaylist = Podcast22290.this.audioService.getPlaylist();
        // When the service already has a non-empty playlist, it is adopted only if isSameAs
        // matches, so a service holding a different playlist keeps it. Otherwise the local
        // playlist is handed over.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          // Taking the service's instance keeps the list the adapter draws on the same Playlist
          // object the service returned.
          if (Podcast22290.this.playlist.isSameAs(servicePlaylist))
          {
            Podcast22290.this.playlist = servicePlaylist;
            Podcast22290.this.audioService.playerType = 2;
            Podcast22290.this.audioService.setCacheAvailable(Podcast22290.isCacheEnabled());
            PlaylistAdapter adapter = (PlaylistAdapter)Podcast22290.this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          // The service has no playlist or an empty one, so it gets the local playlist.
          Podcast22290.this.audioService.setPlaylist(Podcast22290.this.playlist);
          Podcast22290.this.audioService.playerType = 2;
          Podcast22290.this.audioService.setCacheAvailable(Podcast22290.isCacheEnabled());
        }
        // Started here because the sync needs the service to mark the current track as playing,
        // streaming or paused.
        Podcast22290.this.startCacheSync();
        // An explicit AutoPlayTrack wins over pendingAutoPlay, and both are cleared so auto-play
        // fires once. Unlike refreshPlaylistView, this path does not check whether the service is
        // already playing.
        if (Podcast22290.this.autoPlayTrack >= 0)
        {
          Podcast22290.this.playTrack(Podcast22290.this.autoPlayTrack);
          Podcast22290.this.autoPlayTrack = -1;
          Podcast22290.this.pendingAutoPlay = false;
        }
        else if (Podcast22290.this.pendingAutoPlay)
        {
          Podcast22290.this.playTrack(0);
          Podcast22290.this.pendingAutoPlay = false;
        }
      }
      // Rebuilds the menu so onPrepareOptionsMenu can re-evaluate goto_current_track now that a
      // service is available. It runs even when playlist is still null.
      Podcast22290.this.supportInvalidateOptionsMenu();
    }

    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its last reference.
      Podcast22290.this.audioServiceBound = false;
    }
  };

  /**
   * Connects the cache binding. The service is pointed at its cache files, the adapter gets it for
   * drawing download state, and a sync reconciles the entries.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Podcast22290.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      Podcast22290.this.cacheServiceBound = true;
      // Makes audio_cache.dat the service's current file and merges Podcast22290_cache.dat into
      // it. AudioCacheServiceReceiver resyncs when a LOADED broadcast names either file. onStart
      // repeats these two calls when the service is already bound.
      Podcast22290.this.audioCacheService.setCurrentFile("audio_cache.dat");
      Podcast22290.this.audioCacheService.loadAndMerge("Podcast22290_cache.dat");
      // Cache use is switched on only when the service holds this playlist.
      if ((Podcast22290.this.audioService != null) && (Podcast22290.this.playlist != null)
          && (Podcast22290.this.playlist.isSameAs(Podcast22290.this.audioService.getPlaylist())))
      {
        Podcast22290.this.audioService.setCacheAvailable(true);
      }
      PlaylistAdapter adapter = (PlaylistAdapter)Podcast22290.this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.setCache(Podcast22290.this.audioCacheService);
      Podcast22290.this.startCacheSync();
    }

    // Detaching the cache from the adapter stops rows from querying a service that has gone, and
    // playlistSource is dropped with it. audioCacheService itself is left until onStop.
    public final void onServiceDisconnected(ComponentName name)
    {
      Podcast22290.this.cacheServiceBound = false;
      Podcast22290.this.playlistSource = null;
      PlaylistAdapter adapter = (PlaylistAdapter)Podcast22290.this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.setCache(null);
    }
  };

  // Toggles the visibility of the current time view on each tick.
  private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable()
  {
    // Does nothing until setCurrentTimeText has found currentTimeView.
    public final void run()
    {
      if (Podcast22290.this.currentTimeView != null)
      {
        TextView view = Podcast22290.this.currentTimeView;
        // INVISIBLE rather than GONE keeps the layout from shifting on each tick.
        if (Podcast22290.this.blinkVisible)
          view.setVisibility(View.VISIBLE);
        else
          view.setVisibility(View.INVISIBLE);
        Podcast22290.this.blinkVisible = !Podcast22290.this.blinkVisible;
      }
    }
  });

  /**
   * Redraws the seek bar and elapsed time, then reposts itself on the seek bar one second later
   * while the service reports playing. It therefore stops by itself once playback pauses or stops.
   * With seekBar null it neither updates nor reposts.
   */
  private Runnable seekBarUpdater = new Runnable()
  {
    public final void run()
    {
      if (Podcast22290.this.audioService != null)
      {
        if (Podcast22290.this.seekBar != null)
        {
          int position = Podcast22290.this.audioService.getPosition();
          // -1 from getPosition means there is no position. The bar is set to -1 and the label
          // shows 0:00.
          if (position != -1)
          {
            Podcast22290.this.seekBar.setProgress(position);
            Podcast22290.this.setCurrentTimeText(Podcast22290.formatTime(position));
          }
          else
          {
            Podcast22290.this.seekBar.setProgress(position);
            Podcast22290.this.setCurrentTimeText("0:00");
          }
          if (Podcast22290.this.audioService.isPlaying())
            Podcast22290.this.seekBar.postDelayed(Podcast22290.this.seekBarUpdater, 1000L);
        }
      }
    }
  };

  /**
   * -1 stands for none in lastRotation, themeIndex, pendingRingtoneType, pendingTrackIndex and
   * autoPlayTrack.
   */
  public Podcast22290()
  {
    this.toast = null;
    this.lastSeekPosition = -536870913;
    this.lastReportedSeek = -536870913;
    this.audioServiceBound = false;
    this.audioServiceBinding = false;
    this.ringtoneEnabled = false;
    this.alarmEnabled = false;
    this.notificationEnabled = false;
    this.shareEnabled = false;
    this.showShareAction = false;
    this.blinkVisible = false;
    // The no-argument Handler binds to the Looper of the thread running this constructor.
    this.mainHandler = new Handler();
    this.lastRotation = -1;
    this.themeIndex = -1;
    this.pendingRingtoneType = -1;
    this.pendingTrackIndex = -1;
    // STREAM until onStart replaces it with the value from PodcastPreferences.
    this.playerType = PlayMode.STREAM;
    this.autoPlayTrack = -1;
  }

  /**
   * Service PendingIntent wrapping createPlayIntent, used as the auto-play callback when
   * download-and-play is chosen from the context menu. PendingIntents whose intents differ only in
   * extras count as the same one, so callers pass a fresh request code from RequestCodes.next() to
   * keep each track's extras.
   */
  static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode)
  {
    return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, trackTitle), 0);
  }

  /**
   * Builds a PLAY intent for AudioService with the track index, player type 2, the manager's
   * action prefix, the playlist id when a playlist is given and the title when non-empty. It also
   * nests a PendingIntent that asks Podcast22290_PlaylistManager to load
   * Podcast22290_playlist.json, so the play request carries a way to reach the saved playlist.
   */
  private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle)
  {
    Intent playIntent = new Intent("com.syratix.raadalkurdy.audio.action.PLAY", null, context, AudioService.class);
    playIntent.putExtra("com.syratix.raadalkurdy.extra.TRACK_INDEX", trackIndex);
    playIntent.putExtra("com.syratix.raadalkurdy.extra.PLAYER_TYPE", 2);
    if (playlist != null)
      playIntent.putExtra("com.syratix.raadalkurdy.extra.PLAYLIST_ID", playlist.id);
    playIntent.putExtra("com.syratix.raadalkurdy.extra.PLAYLIST_MANAGER_PREFIX", Podcast22290_PlaylistManager.getActionPrefix());
    if ((trackTitle != null) && (!trackTitle.isEmpty()))
      playIntent.putExtra("com.syratix.raadalkurdy.extra.TITLE", trackTitle);
    Intent loadIntent = Podcast22290_PlaylistManager.createLoadIntent(context, "Podcast22290_playlist.json");
    PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
    playIntent.putExtra("com.syratix.raadalkurdy.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
    return playIntent;
  }

  /**
   * Builds the share text for one track. With a title, any of album, artist and year follow in
   * parentheses joined by commas, then a space and the uri. For example, title T with artist R, no
   * album or year, and uri u gives "T (R) u". Without a title the uri alone is used, and a null
   * track gives an empty string. The result is wrapped in the listening_to string.
   */
  private String buildNowPlayingText(AudioItem track)
  {
    String text = "";
    Date date;
    boolean hasAlbum;
    boolean hasArtist;
    boolean hasYear;
    if (track != null)
    {
      text = track.title;
      if ((text != null) && (text.length() > 0))
      {
        String album = track.album;
        String artist = track.artist;
        String year = track.year;
        hasAlbum = album != null && album.length() > 0;
        hasArtist = artist != null && artist.length() > 0;
        hasYear = year != null && year.length() > 0;
        // The parenthesis order is album, artist, date. The year string goes through DateParser
        // and is printed as an abbreviated date, not as typed.
        if (hasAlbum || hasArtist || hasYear)
        {
          text += " (";
          if (hasAlbum)
          {
            text += album;
            if (hasArtist)
            {
              text += ", ";
              text += artist;
            }
            if (hasYear)
            {
              date = DateParser.parse(year);
              text += ", ";
              text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasArtist)
          {
            text += artist;
            if (hasYear)
            {
              date = DateParser.parse(year);
              text += ", ";
              text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasYear)
          {
            date = DateParser.parse(year);
            text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
          text += ")";
        }
        // text begins with the non-empty title here, so the uri is always preceded by a space.
        if (text.length() > 0)
          text += " ";
        text += track.uri;
      }
      else if ((track.uri != null) && (track.uri.length() > 0))
      {
        text = track.uri;
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Starts setting a track as ringtone, notification or alarm sound. type 1, 2 or 3 picks the kind
   * and doubles as the permission request code, so onRequestPermissionsResult can tell the kinds
   * apart. pendingRingtoneType keeps the type and pendingTrackIndex the track position, for
   * onRequestPermissionsResult and onActivityResult to resume with.
   */
  private void setRingtoneWithPermission(int type, int trackIndex)
  {
    this.pendingRingtoneType = type;
    this.pendingTrackIndex = trackIndex;
    // This storage check is the second stage. Callers reach it only after canWriteSettings has
    // returned true.
    int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permission != PackageManager.PERMISSION_GRANTED)
    {
      // The rationale dialog appears only when the platform reports that the user declined before.
      // Otherwise the system prompt is requested directly.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        String rationale = getString(R.string.file_save_permission_request);
        showPermissionRationale(rationale, new DialogInterface.OnClickListener()
        {
          // showPermissionRationale hands this same listener to both buttons, so the switch on the
          // button id tells OK from Cancel.
          public final void onClick(DialogInterface dialogInterface, int i)
          {
            switch (i)
            {
            default:
              Podcast22290.this.pendingRingtoneType = -1;
              Podcast22290.this.pendingTrackIndex = -1;
              break;
            case DialogInterface.BUTTON_POSITIVE:
              // The positive button asks for the permission, with the type as request code. The
              // negative button, any other button or a cancel drops the pending request.
              ActivityCompat.requestPermissions(Podcast22290.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Podcast22290.this.pendingRingtoneType);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              Podcast22290.this.pendingRingtoneType = -1;
              Podcast22290.this.pendingTrackIndex = -1;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          public final void onCancel(DialogInterface dialog)
          {
            Podcast22290.this.pendingRingtoneType = -1;
            Podcast22290.this.pendingTrackIndex = -1;
          }
        });
      }
      else
      {
        // type doubles as the request code here as well.
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
      }
    }
    else
    {
      // Maps menu types to RingtoneManager kinds: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to
      // TYPE_ALARM. onRequestPermissionsResult repeats the same mapping for the granted case, so
      // the two must change together.
      switch (type)
      {
      case 1:
        setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
      }
      // The request was handled synchronously, so the pending pair is cleared right away.
      this.pendingRingtoneType = -1;
      this.pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load Podcast22290_playlist.json, with maxAge in
   * milliseconds as the allowed age. The answer comes back as a broadcast to
   * PlaylistManagerReceiver: PLAYLIST_LOADED adopts the loaded playlist and PLAYLIST_NOT_LOADED
   * starts expandPlaylist.
   */
  private void loadPlaylistIfStale(long maxAge)
  {
    Intent intent = new Intent("com.syratix.raadalkurdy.Podcast22290.PlaylistManager.action.LOAD", null, this, Podcast22290_PlaylistManager.class);
    intent.putExtra("com.syratix.raadalkurdy.PlaylistManager.extra.FILENAME", "Podcast22290_playlist.json");
    intent.putExtra("com.syratix.raadalkurdy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    this.startService(intent);
  }

  /**
   * Applies a repeat mode to the service and the local playlist, each when present. It persists
   * the mode's name under REPEAT_MODE with a synchronous commit. It toasts message only when that
   * is non-empty, so the options menu, which passes null, shows nothing.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(repeatMode);
    if (this.playlist != null)
      this.playlist.repeatMode = repeatMode;
    SharedPreferences sharedPreferences = getSharedPreferences("com.syratix.raadalkurdy.SoundBoardActivity", MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
    {
      // One Toast is created lazily and reused, so quick taps on the repeat indicator update a
      // single toast.
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Starts playback of trackIndex through the service. The track is looked up through the adapter,
   * so nothing plays before refreshPlaylistView has created one, or without a service reference.
   * The service is started, not only bound, so playback is not tied to the binding that onStop
   * releases.
   */
  private void playTrack(int trackIndex)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(trackIndex);
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem track = null;
    if (adapter != null)
      track = adapter.getItem(trackIndex);
    if ((track != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 2;
      this.audioService.setCacheAvailable(true);
      Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      serviceIntent.putExtra("com.syratix.raadalkurdy.extra.TRACK_INDEX", trackIndex);
      // A saved progress of 0 or more becomes SEEK_TO, so a partly heard episode resumes where it
      // stopped. After a rewind (group 18) the stored 0 restarts it from the beginning.
      if (this.audioCacheService != null)
      {
        int progress = this.audioCacheService.getProgress(track.uri);
        if (progress >= 0)
          serviceIntent.putExtra("com.syratix.raadalkurdy.extra.SEEK_TO", progress);
      }
      startService(serviceIntent);
      // Forces setStatusText to look up the title view again.
      this.trackTitleView = null;
      // Binds only when not bound yet. The connection then runs onServiceConnected, including its
      // auto-play logic.
      if (!this.audioServiceBound)
      {
        this.audioServiceBinding = true;
        bindService(serviceIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Runs its checks in order: read-write external storage, a playlist, a valid index, not a live
   * stream, and for TYPE_RINGTONE only, a device with telephony. On a device without a phone
   * radio, TYPE_NOTIFICATION and TYPE_ALARM go through, while TYPE_RINGTONE shows
   * unable_to_set_ringtone_on_wifi. The work is handed to SetRingtoneService with the item, the
   * audio folder and the kind.
   */
  private void setRingtone(int trackIndex, int type)
  {
    if (isExternalStorageMounted())
    {
      if (this.playlist != null)
      {
        AudioItem item = null;
        if (this.playlist.isValidIndex(trackIndex))
          item = this.playlist.getItem(trackIndex);
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          }
          else if ((hasTelephony()) || (type != RingtoneManager.TYPE_RINGTONE))
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.syratix.raadalkurdy.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.syratix.raadalkurdy.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
            intent.putExtra("com.syratix.raadalkurdy.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
          else
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        }
        else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
  }

  /**
   * Accepts only the RingtoneManager kinds TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any
   * other value throws IllegalArgumentException. Callers must pass the mapped kind, not the menu
   * type 3.
   */
  private String getRingtoneTypeName(int type)
  {
    int resId;
    switch (type)
    {
    default:
      throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    case RingtoneManager.TYPE_RINGTONE:
      resId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_ALARM:
      resId = R.string.alarm_sound;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      resId = R.string.notification_sound;
    }
    return getString(resId);
  }

  // Always true in this build.
  private static boolean isCacheEnabled()
  {
    return true;
  }

  /**
   * Used by PlaylistManagerReceiver, so every loaded or expanded playlist it adopts starts with
   * repeat OFF.
   */
  private static Playlist.RepeatMode getDefaultRepeatMode()
  {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Renders a service position through TimeFormatter.formatMillis for the elapsed-time label.
   */
  private static String formatTime(int position)
  {
    return TimeFormatter.formatMillis(position);
  }

  /**
   * False for a null or empty path, or without a cache service. Otherwise it checks that the file
   * at getFilePath(path) exists. The cache sync passes the service it holds, as onStop nulls the
   * field while the sync may still run.
   */
  private boolean isCachedFileAvailable(AudioCacheService cacheService, String path)
  {
    return (cacheService != null) && (path != null) && (path.length() > 0) && (new File(cacheService.getFilePath(path)).exists());
  }

  /**
   * The view is looked up once and cached. A layout without time_current leaves the text unset.
   */
  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView)this.findViewById(R.id.time_current));
    if (this.currentTimeView != null)
      this.currentTimeView.setText(text);
  }

  /**
   * Each call starts a new task and keeps only the newest one for onStop to cancel. On API 11 and
   * later AsyncTask.execute runs tasks one after another on a shared background thread, so
   * overlapping calls queue rather than run together.
   */
  private void startCacheSync()
  {
    this.cacheSyncTask = new CacheSyncTask();
    this.cacheSyncTask.execute();
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
   * afterwards. The expander carries the same path, sort, repeat and detail-screen settings as the
   * direct build in onCreate. It is published through the static setCurrentPlaylist before the
   * intent is sent. The refresh spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING
   * status hides it.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.syratix.raadalkurdy.Podcast22290.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast22290_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Podcast22290/podcast_playlist_0";
    expander.sortOrder = Playlist.SortOrder.MANUAL;
    expander.shuffleMode = this.getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.detailActivityName = "com.syratix.raadalkurdy.Podcast22290_Episode";
    Podcast22290_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.syratix.raadalkurdy.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast22290_track_files);
    intent.putExtra("com.syratix.raadalkurdy.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast22290_track_titles);
    intent.putExtra("com.syratix.raadalkurdy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast22290_track_descriptions);
    intent.putExtra("com.syratix.raadalkurdy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast22290_track_types);
    intent.putExtra("com.syratix.raadalkurdy.PlaylistManager.extra.FILENAME", "Podcast22290_playlist.json");
    intent.putExtra("com.syratix.raadalkurdy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    this.showRefreshProgress();
  }

  /**
   * Binds the playlist to the list, restores the saved scroll, resyncs the cache and settles any
   * pending auto-play. The first call creates the PlaylistAdapter; later calls swap its playlist
   * and, when a cache service is bound, its cache.
   */
  private void refreshPlaylistView()
  {
    if (this.recyclerView == null)
      return;
    if (this.recyclerView.getAdapter() == null)
    {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService);
      this.recyclerView.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(this.playlist);
        if (this.audioCacheService != null)
        {
          adapter.setCache(this.audioCacheService);
        }
      }
    }
    this.restoreScrollPosition();
    this.startCacheSync();
    // Auto-play starts only when the service is stopped, or paused on a different playlist, so a
    // listener already playing or paused on this playlist is not interrupted. The flags are
    // cleared either way. For example, with autoPlayTrack 3 and the service paused on this
    // playlist, nothing plays and autoPlayTrack becomes -1.
    if ((this.playlist != null) && (this.audioService != null))
    {
      Playlist current;
      boolean equal;
      if (this.autoPlayTrack >= 0)
      {
        current = this.audioService.getPlaylist();
        equal = this.playlist.isSameAs(current);
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!equal)))
        {
          this.playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
        this.pendingAutoPlay = false;
      }
      else if (this.pendingAutoPlay)
      {
        current = this.audioService.getPlaylist();
        equal = this.playlist.isSameAs(current);
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!equal)))
        {
          this.playTrack(0);
        }
        this.pendingAutoPlay = false;
      }
    }
  }

  /**
   * The local starts at SEQUENTIAL, so the result is SEQUENTIAL. onCreate, expandPlaylist and
   * PlaylistManagerReceiver copy it onto new playlists.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null)
      if (this.playlist != null)
        shuffleMode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        shuffleMode = this.audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    return shuffleMode;
  }

  /**
   * Reads listIndex from this activity's own preferences, as saved by savePlaylistState, and
   * defaults to row 0.
   */
  private void restoreScrollPosition()
  {
    SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
      {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Stores the first fully visible row, the playback state name and the current index. A row
   * result of -1, when no row is fully visible, is saved as 0. It is called from onPause and
   * before a manual refresh, so restoreScrollPosition can return to the same row.
   */
  private void savePlaylistState()
  {
    if (this.layoutManager != null)
    {
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1)
        listIndex = 0;
      SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True when the service holds this playlist by isSameAs. Prev, next and AudioServiceReceiver use
   * it to decide whether to act through the service or on the local list.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  /**
   * Only read-write MEDIA_MOUNTED counts here, whereas CacheSyncTask also accepts
   * MEDIA_MOUNTED_READ_ONLY.
   */
  private static boolean isExternalStorageMounted()
  {
    String externalStorageState = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(externalStorageState);
  }

  /**
   * Swaps the refresh item for the refresh_progress layout. Before the menu exists, the request is
   * stored in startProgressWhenReady and replayed by onCreateOptionsMenu.
   */
  private void showRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
      this.startProgressWhenReady = false;
    }
    else
    {
      this.startProgressWhenReady = true;
    }
  }

  /**
   * Also clears a stored request, so a spinner asked for before the menu existed will not appear
   * later.
   */
  private void hideRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(this.refreshMenuItem, null);
    }
    this.startProgressWhenReady = false;
  }

  /**
   * The playlist travels through the static setCurrentPlaylist, not the intent; only the file name
   * is an extra. It is called from onStop when the manager is idle and after each PLAYLIST_LOADED.
   */
  private void savePlaylistToDisk()
  {
    Intent intent = new Intent("com.syratix.raadalkurdy.Podcast22290.PlaylistManager.action.SAVE", null, this, Podcast22290_PlaylistManager.class);
    intent.putExtra("com.syratix.raadalkurdy.PlaylistManager.extra.FILENAME", "Podcast22290_playlist.json");
    Podcast22290_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * WRITE_SETTINGS is granted at install time before API 23, so only later versions need the
   * runtime check.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
      return true;
    return Settings.System.canWrite(this);
  }

  /**
   * Second permission stage for system sounds. On API 23 and later WRITE_SETTINGS can only be
   * granted on the system settings screen. The positive button opens that screen for this package
   * with request code 50, and onActivityResult continues from there. The fields are filled as in
   * setRingtoneWithPermission.
   */
  private void requestWriteSettingsPermission(int type, int trackIndex)
  {
    this.pendingRingtoneType = type;
    this.pendingTrackIndex = trackIndex;
    String rationale = this.getString(R.string.write_settings_permission_request);
    this.showPermissionRationale(rationale, new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface dialogInterface, int i)
      {
        switch (i)
        {
        default:
          Podcast22290.this.pendingRingtoneType = -1;
          Podcast22290.this.pendingTrackIndex = -1;
          break;
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          // Opens the settings page for this app's package.
          intent.setData(Uri.parse("package:com.syratix.raadalkurdy"));
          Podcast22290.this.startActivityForResult(intent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
          Podcast22290.this.pendingRingtoneType = -1;
          Podcast22290.this.pendingTrackIndex = -1;
        }
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      public final void onCancel(DialogInterface dialog)
      {
        Podcast22290.this.pendingRingtoneType = -1;
        Podcast22290.this.pendingTrackIndex = -1;
      }
    });
  }

  /**
   * The same listener is passed for OK and Cancel. Dismissing the dialog with back or an outside
   * touch goes to onCancel instead.
   */
  private void showPermissionRationale(String message, DialogInterface.OnClickListener onOkay, DialogInterface.OnCancelListener onCancel)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onOkay).setNegativeButton(android.R.string.cancel, onOkay).setOnCancelListener(onCancel).create().show();
  }

  /**
   * Only a device reporting PHONE_TYPE_NONE, no phone radio, gives false. A missing
   * TelephonyManager counts as having telephony.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Sets up the list and restores saved fields. It then gets a playlist from the manager when the
   * playlist is expandable, or builds it directly from resources otherwise. When the manager is
   * already loading or expanding, no new request is made here.
   */
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Podcast22290_activity_title);
    this.recyclerView = ((RecyclerView)this.findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.themeIndex == -1)
    {
      this.themeIndex = AppUtils.getThemeIndex(this);
    }
    boolean showingInfo = false;
    // These keys must match onSaveInstanceState, including the spelling LastBad7Html.
    if (savedInstanceState != null)
    {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch that was under way when the activity was destroyed counts as showing info for the
      // max-age choice below.
      if (this.pendingTrackInfoItem != null)
        showingInfo = true;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null)
        this.setStatusText(this.statusText);
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // A launch with the AutoPlayTrack extra plays that track once the service connects or the
    // playlist view is refreshed.
    Intent intent = this.getIntent();
    if (intent != null)
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    }
    this.pendingAutoPlay = false;
    // A new load or expansion is started only when the manager reports none in progress.
    if (!Podcast22290_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // A saved playlist up to a day old is kept. A pending or shown track-info dialog lowers the
        // age to 0.
        long maxAge = DateUtils.DAY_IN_MILLIS;
        if ((this.showingTrackInfo) || (showingInfo))
          maxAge = 0L;
        this.loadPlaylistIfStale(maxAge);
      }
      else
      {
        // The non-expandable case builds the playlist in place from four parallel resource arrays,
        // and item i takes its file, title, description and type from index i. If the arrays
        // differ in length, items stays null but the expander is still marked FINISHED.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast22290/podcast_playlist_0";
        expander.state = Playlist.PlaylistExpander.ExpanderState.STARTED;
        Resources resources = getResources();
        String[] trackFiles = resources.getStringArray(R.array.Podcast22290_track_files);
        String[] trackTitles = resources.getStringArray(R.array.Podcast22290_track_titles);
        String[] trackDescriptions = resources.getStringArray(R.array.Podcast22290_track_descriptions);
        String[] trackTypes = resources.getStringArray(R.array.Podcast22290_track_types);
        expander.items = null;
        expander.state = Playlist.PlaylistExpander.ExpanderState.STARTED;
        fill:
        {
          if ((trackFiles != null) && (trackTitles != null) && (trackDescriptions != null) && (trackTypes != null) && (trackFiles.length == trackTitles.length) && (trackFiles.length == trackDescriptions.length) && (trackFiles.length == trackTypes.length))
          {
            expander.items = new ArrayList<>(trackFiles.length);
            int l = trackFiles.length;
            for (int i = 0; i < l; i++)
            {
              if (expander.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED)
                break fill;
              String url = trackFiles[i];
              // Enum valueOf throws IllegalArgumentException for a type name that AudioItem.Type
              // does not define.
              AudioItem.Type trackType = AudioItem.Type.valueOf(trackTypes[i]);
              AudioItem.Builder builder = new AudioItem.Builder();
              builder.uri = url;
              builder.title = trackTitles[i];
              builder.description = trackDescriptions[i];
              builder.type = trackType;
              AudioItem track = builder.build();
              expander.items.add(track);
            }
          }
          expander.timestamp = System.currentTimeMillis();
          expander.state = Playlist.PlaylistExpander.ExpanderState.FINISHED;
        }
        expander.sortOrder = Playlist.SortOrder.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityName = "com.syratix.raadalkurdy.Podcast22290_Episode";
        playlist = expander.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // A recreated activity keeps the restored flags, while a fresh one works out expandability
      // itself.
      if (savedInstanceState == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this);
        this.needRefreshAction = this.playlistExpandable;
      }
      if (Podcast22290_PlaylistManager.isExpanding(this))
        showRefreshProgress();
    }
    // The volume keys adjust media volume on this screen.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    // Stores the current display rotation.
    WindowManager windowManager = (WindowManager)this.getSystemService(WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null)
      this.lastRotation = display.getRotation();
  }

  /**
   * Binds the audio service and the cache service when each is neither bound nor being bound, and
   * registers the four local receivers. The audio service is only bound here, with a START action;
   * playback intents start it later.
   */
  public void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getDefaultPlayMode(this);
    // The binding flag guards against a second bindService if onStart repeats before the first
    // connection arrives.
    if ((!this.audioServiceBound) && (!this.audioServiceBinding))
    {
      this.audioServiceBinding = true;
      Intent intent = new Intent("com.syratix.raadalkurdy.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.syratix.raadalkurdy.extra.PLAYER_TYPE", 2);
      this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
    }
    // The cache service is started as well as bound, so it keeps running after the unbind in
    // onStop. BIND_IMPORTANT raises its priority while bound. When already bound, the two cache
    // files are loaded again instead.
    if ((!this.cacheServiceBound) && (!this.cacheServiceBinding))
    {
      this.cacheServiceBinding = true;
      Intent intent = new Intent("com.syratix.raadalkurdy.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
      startService(intent);
      this.bindService(intent, this.cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
    }
    else if ((this.cacheServiceBound) && (this.audioCacheService != null))
    {
      this.audioCacheService.setCurrentFile("audio_cache.dat");
      this.audioCacheService.loadAndMerge("Podcast22290_cache.dat");
    }
    // The receivers go through LocalBroadcastManager, so only broadcasts sent inside this process
    // reach them. The null checks keep a repeated onStart from registering twice.
    if (this.cacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.syratix.raadalkurdy.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.syratix.raadalkurdy.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.syratix.raadalkurdy.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.syratix.raadalkurdy.AudioCache.broadcast.DELETED");
      filter.addAction("com.syratix.raadalkurdy.AudioCache.broadcast.LOADED");
      filter.addAction("com.syratix.raadalkurdy.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.syratix.raadalkurdy.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.cacheReceiver = new AudioCacheServiceReceiver();
      if (this.cacheReceiver != null)
        this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.syratix.raadalkurdy.broadcast.STATE_CHANGED");
      filter.addAction("com.syratix.raadalkurdy.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.syratix.raadalkurdy.broadcast.POSITION_CHANGED");
      filter.addAction("com.syratix.raadalkurdy.broadcast.TRACK_CHANGED");
      filter.addAction("com.syratix.raadalkurdy.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.syratix.raadalkurdy.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.syratix.raadalkurdy.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.syratix.raadalkurdy.Podcast22290.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.syratix.raadalkurdy.Podcast22290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.syratix.raadalkurdy.Podcast22290.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.syratix.raadalkurdy.Podcast22290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.syratix.raadalkurdy.Podcast22290.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
    }
  }

  /**
   * Tears down in a set order: save the playlist if the manager is idle, cancel the sync and
   * unbind audio. Then it detaches the cache from the adapter, requests a cache save while the
   * service reference is still held, and unbinds and drops the cache service. Last, it unregisters
   * the receivers and forgets the cached views.
   */
  public void onStop()
  {
    super.onStop();
    // Saving is skipped while the manager is saving or expanding; expansions are requested with
    // SAVE_AFTER_EXPANDING.
    if ((this.playlistExpandable) && (!Podcast22290_PlaylistManager.isSavingOrExpanding(this)))
      this.savePlaylistToDisk();
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.audioServiceBound)
    {
      this.unbindService(this.audioServiceConnection);
      this.audioServiceBound = false;
      this.audioServiceBinding = false;
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if (adapter != null)
    {
      adapter.setCache(null);
    }
    // Called before audioCacheService is nulled below, so it receives the bound service, or null
    // when none was bound.
    AudioCacheService.requestSaveIfChanged(this, this.audioCacheService);
    if (this.cacheServiceBound)
    {
      this.unbindService(this.cacheServiceConnection);
      this.cacheServiceBound = false;
      this.cacheServiceBinding = false;
      this.audioCacheService = null;
    }
    if (this.cacheReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }
    if (this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // Dropped so they are looked up again after the next start.
    this.trackTitleView = null;
    this.seekBar = null;
    this.hideRefreshProgress();
  }

  /**
   * For expandable playlists, reacts to the manager's last status. After an expansion the playlist
   * is expanded again; after a save it is reloaded if older than a day.
   */
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdHelper.onActivityRestart();
      PlaylistManagerStatus status = Podcast22290_PlaylistManager.readStatus(this);
      if (status == PlaylistManagerStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistManagerStatus.SAVED)
      {
        long maxAge = DateUtils.DAY_IN_MILLIS;
        this.loadPlaylistIfStale(maxAge);
      }
    }
  }

  /**
   * The primary color is stored as toolbarSwatchColor; -1 leaves the previous value.
   */
  protected void onToolbarSwatchReady(int primaryColor, int tintColor)
  {
    if (primaryColor != -1)
    {
      this.toolbarSwatchColor = primaryColor;
    }
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Mirrors the keys read in onCreate. The dialog's scroll offset is read and written only while
   * dialog 2 is showing and its view exists.
   */
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingTrackInfoItem != null)
      outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View view = this.trackInfoView.findViewById(R.id.scrollview);
      if (view != null)
      {
        this.trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * audio_main must contain R.id.recycler, which onCreate uses without a null check, and
   * contentAdLayout for the banner.
   */
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public void onResume()
  {
    super.onResume();
  }

  public void onPause()
  {
    super.onPause();
    // Saving on pause keeps the scroll row and current track even if the process is later killed.
    this.savePlaylistState();
    this.retainingInstance = false;
  }

  /**
   * Cancels any track-info fetch and clears the pending item before dropping the service
   * reference.
   */
  public void onDestroy()
  {
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Marks that the activity is going through a configuration change; onPause resets the flag.
   */
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Managed dialogs: onCreateDialog runs once per id until removeDialog, and onPrepareDialog runs
   * before every show. Id 3 is the indeterminate getting_track_info spinner, and cancelling it
   * aborts the fetch. Id 2 is the info dialog built around an inflated audio_track_info view.
   */
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    default:
      dialog = super.onCreateDialog(id);
      break;
    case 3:
    {
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface dialogInterface)
        {
          if (Podcast22290.this.trackInfoTask != null)
          {
            Podcast22290.this.trackInfoTask.cancel(true);
            Podcast22290.this.trackInfoTask = null;
            Podcast22290.this.pendingTrackInfoItem = null;
            // Removing rather than dismissing makes the next request create the spinner anew.
            Podcast22290.this.removeDialog(3);
          }
        }
      }
      );
      break;
    }
    case 2:
    {
      // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
      // position.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface dialog, int id)
        {
          Podcast22290.this.showingTrackInfo = false;
        }
      }
      ).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface dialog)
        {
          Podcast22290.this.showingTrackInfo = false;
        }
      }
      ).create();
    }
    }
    return dialog;
  }

  /**
   * Id 3 starts the fetch for pendingTrackInfoItem. Id 2 fills the info view from the trackInfo
   * fields.
   */
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
    case 3:
    {
      AudioItem pendingItem = this.pendingTrackInfoItem;
      if (pendingItem != null)
      {
        // Live streams use AudioWebReader, unless the uri equals lastBadHtml, in which case the
        // dialog opens straight away with empty metadata.
        if (pendingItem.type.isLiveStream())
        {
          if (this.isDifferentFromLastBad(pendingItem.uri))
          {
            this.pendingTrackInfoItem = pendingItem;
            TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
            {
              public final void onTrackInfoReady(TrackMetadata metadata)
              {
                // A status page that gave nothing is remembered, so the next request skips it.
                if ((metadata == null) || (metadata == TrackMetadata.empty()))
                {
                  Podcast22290.this.lastBadHtml = pendingItem.uri;
                  metadata = TrackMetadata.empty();
                }
                Podcast22290.this.showTrackInfo(pendingItem, metadata);
              }
            };
            AudioWebReader webReader = new AudioWebReader(callback);
            this.trackInfoTask = webReader;
            webReader.execute(pendingItem.uri);
          }
          else
          {
            this.showTrackInfo(pendingItem, TrackMetadata.empty());
          }
          break;
        }
        // Non-live items are read by AudioFileReader from an asset file descriptor when they are
        // assets, and by AudioHttpReader from the uri otherwise.
        this.pendingTrackInfoItem = pendingItem;
        TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
        {
          public final void onTrackInfoReady(TrackMetadata metadata)
          {
            Podcast22290.this.showTrackInfo(pendingItem, metadata);
          }
        };
        if (pendingItem.isAsset())
        {
          AudioFileReader fileReader = new AudioFileReader(callback);
          this.trackInfoTask = fileReader;
          try
          {
            String baseFilename = pendingItem.uri;
            String audioFolder = this.playlist.audioFolder;
            String filename;
            // A null or empty audioFolder means the uri is the asset path itself; otherwise the
            // path is folder/uri.
            if ((audioFolder != null) && (!"".equals(audioFolder)))
              filename = audioFolder + "/" + baseFilename;
            else
              filename = baseFilename;
            // openFd throws IOException for a missing asset or one stored compressed. The catch
            // then opens the dialog with empty metadata via the handler.
            fileReader.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
          }
          catch (IOException ex)
          {
            ex.printStackTrace();
            this.trackInfoTask = null;
            this.pendingTrackInfoItem = null;
            if (this.mainHandler != null)
            {
              this.mainHandler.post(new Runnable()
              {
                public final void run()
                {
                  Podcast22290.this.showTrackInfo(pendingItem, TrackMetadata.empty());
                }
              });
            }
          }
          break;
        }
        AudioHttpReader httpReader = new AudioHttpReader(callback);
        this.trackInfoTask = httpReader;
        httpReader.execute(pendingItem.uri);
      }
      else
      {
        // With no pending item there is nothing to fetch, so the spinner is removed. Posting lets
        // the current show finish first.
        if (this.mainHandler != null)
        {
          this.mainHandler.post(new Runnable()
          {
            public final void run()
            {
              Podcast22290.this.removeDialog(3);
            }
          });
        }
      }
      break;
    }
    case 2:
    {
      // Each section (artist, album, year, shoutcast, description) is shown only when its text is
      // non-empty and set to GONE otherwise. A missing view is skipped. The title falls back
      // to track_has_no_title.
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        View trackInfoView = this.trackInfoView;
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          String title = this.trackInfoTitle;
          if ((title == null) || (title.length() <= 0))
            title = this.getString(R.string.track_has_no_title);
          titleText.setText(title);
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // post defers the scroll until the ScrollView has laid out its content, so a saved
            // offset beyond the first frame's height can still be reached.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              scrollView.post(new Runnable()
              {
                public final void run()
                {
                  scrollView.scrollTo(0, Podcast22290.this.trackInfoScrollY);
                }
              }
              );
            }
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
      break;
    }
    }
  }

  /**
   * Called from fetch callbacks and failure paths. The task and pending item are cleared at once.
   * The dialog swap is posted to mainHandler: remove the spinner, fill the fields, reset the
   * scroll and show dialog 2.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
  {
    this.trackInfoTask = null;
    this.pendingTrackInfoItem = null;
    Handler handler = this.mainHandler;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        public final void run()
        {
          Podcast22290.this.removeDialog(3);
          Podcast22290.this.fillTrackInfo(item, metadata);
          Podcast22290.this.trackInfoScrollY = 0;
          Podcast22290.this.showingTrackInfo = true;
          Podcast22290.this.showDialog(2);
        }
      }
      );
    }
  }

  /**
   * With real metadata, the title gains two line separators and the song title when that is
   * non-empty. A five-line status block is built: online when status is non-zero, then current and
   * unique listeners, peak, maximum and bitrate. For example, item title Show and song Song give
   * Show, a blank line, then Song. Artist, album and year are always set empty, so dialog 2 hides
   * those sections.
   */
  private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
  {
    String shoutcastInfo;
    if ((metadata != null) && (metadata != TrackMetadata.empty()))
    {
      String separator = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0)
        this.trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
      else
        this.trackInfoTitle = item.title;
      shoutcastInfo = new StringBuilder()
          .append(this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
          .append(this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(separator)
          .append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
          .append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
          .append(this.getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcastInfo = "";
    }
    this.trackInfoShoutcast = shoutcastInfo;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * goto_current_track is visible only when the service holds this playlist and the playlist has a
   * current index. onServiceConnected and the playlist receiver invalidate the menu to refresh
   * this.
   */
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(R.id.goto_current_track);
    if (item != null)
    {
      boolean enabled = false;
      if ((this.playlist != null) && (this.audioService != null))
      {
        boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        int trackIndex = this.playlist.getCurrentIndex();
        if ((isSamePlaylist) && (trackIndex != -1))
          enabled = true;
      }
      item.setVisible(enabled);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * refreshMenuItem is kept only when a refresh action is needed, and a spinner requested before
   * the menu existed is started here. With showShareAction set, share is always shown as an action
   * with its icon; otherwise it is removed.
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (this.showShareAction)
    {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null)
      {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null)
        {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady)
      {
        showRefreshProgress();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Handled items return true. Anything left false goes to super.onOptionsItemSelected, including
   * the two shuffle items and the repeat items when there is no playlist.
   */
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = true;
    Playlist.ShuffleMode shuffleMode = null;
    Playlist.RepeatMode repeatMode;
    switch (item.getItemId())
    {
    default:
      result = false;
      break;
    case R.id.preferences:
    {
      Intent intent = new Intent(this, PodcastPreferences.class);
      this.startActivity(intent);
      break;
    }
    case R.id.share:
    {
      String audioTitle = "";
      // An active service supplies the text: listening_to around its now-playing text, unless that
      // is empty or the no_track string, then a space and the current item's uri. Otherwise the
      // playlist's current item goes through buildNowPlayingText. With neither, the app name is
      // used.
      if ((this.audioService != null) && (this.audioService.isActive()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
        {
          audioTitle = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem audioItem = this.audioService.getCurrentItem();
        if (audioItem != null)
        {
          if (audioTitle.length() > 0)
            audioTitle = audioTitle + " ";
          audioTitle = audioTitle + audioItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        audioTitle = this.buildNowPlayingText(this.playlist.getCurrentItem());
      }
      if (audioTitle.length() == 0)
      {
        audioTitle = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeIndex));
      }
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, audioTitle);
      this.startActivity(shareIntent);
      break;
    }
    case R.id.stop:
      if (this.audioService != null)
      {
        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        this.startService(intent);
      }
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        this.setRepeatMode(repeatMode, null);
      }
      else
      {
        result = false;
      }
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        repeatMode = Playlist.RepeatMode.ONE_TRACK;
        this.setRepeatMode(repeatMode, null);
      }
      else
      {
        result = false;
      }
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        repeatMode = Playlist.RepeatMode.OFF;
        this.setRepeatMode(repeatMode, null);
      }
      else
      {
        result = false;
      }
      break;
    case R.id.shuffle_mode_on:
      shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      result = false;
      break;
    case R.id.shuffle_mode_off:
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      result = false;
      break;
    case R.id.goto_current_track:
    {
      boolean gotTrack = false;
      if ((this.playlist != null) && (this.audioService != null))
      {
        boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        int trackIndex = this.playlist.getCurrentIndex();
        if ((isSamePlaylist) && (trackIndex != -1))
        {
          gotTrack = true;
          Intent intent = new Intent(this, Podcast22290_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", trackIndex);
          Podcast22290_PlaylistManager.setCurrentPlaylist(this.playlist);
          this.startActivity(intent);
        }
      }
      if (!gotTrack)
      {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      break;
    }
    case R.id.refresh:
      // Saves the scroll row first so the rebuilt list returns to it.
      this.savePlaylistState();
      this.expandPlaylist();
      break;
    }
    return (result) || (super.onOptionsItemSelected(item));
  }

  /**
   * Play hands the local playlist to the service and plays its current index. Prev and next go to
   * the service only when it holds this playlist; otherwise they move the local cursor and redraw
   * the rows.
   */
  public void onClick(View view)
  {
    if (view != null)
    {
      int viewId = view.getId();
      if (viewId == R.id.play)
      {
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 2;
          Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          int trackIndex = 0;
          if (this.playlist != null)
            trackIndex = this.playlist.getCurrentIndex();
          serviceIntent.putExtra("com.syratix.raadalkurdy.extra.TRACK_INDEX", trackIndex);
          serviceIntent.putExtra("com.syratix.raadalkurdy.extra.PLAYER_TYPE", 2);
          this.startService(serviceIntent);
        }
      }
      else if (viewId == R.id.pause)
      {
        if (this.audioService != null)
        {
          Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          this.startService(serviceIntent);
        }
      }
      else if (viewId == R.id.stop)
      {
        if (this.audioService != null)
        {
          Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(serviceIntent);
        }
      }
      else if (viewId == R.id.prev)
      {
        if (this.isPlayingThisPlaylist())
        {
          Intent serviceIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
          this.startService(serviceIntent);
        }
        else if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.next)
      {
        if (this.isPlayingThisPlaylist())
        {
          Intent serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          this.startService(serviceIntent);
        }
        else if (this.playlist != null)
        {
          this.playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.indicator_shuffle)
      {
        String label = "";
        Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          label = this.getString(R.string.audio_shuffle_is_on);
        }
        else
        {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          label = this.getString(R.string.audio_shuffle_is_off);
        }
      }
      else if (viewId == R.id.indicator_repeat)
      {
        // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
        // toast. Without a playlist it starts from OFF, so a tap sets ONE_TRACK on the service
        // alone.
        String label = "";
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        if (this.playlist != null)
          repeatMode = this.playlist.repeatMode;
        switch (repeatMode)
        {
        default:
          break;
        case OFF:
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          label = this.getString(R.string.repeating_current_song);
          this.setRepeatMode(repeatMode, label);
          break;
        case ONE_TRACK:
          label = this.getString(R.string.repeating_all_songs);
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, label);
          break;
        case ALL_TRACKS:
          label = this.getString(R.string.repeat_is_off);
          this.setRepeatMode(Playlist.RepeatMode.OFF, label);
        }
      }
    }
  }

  /**
   * Negative positions are ignored (RecyclerView.NO_POSITION is -1). The episode screen gets only
   * the index, while the playlist goes through the static setCurrentPlaylist.
   * FLAG_ACTIVITY_CLEAR_TOP brings back an episode screen already in the task and
   * closes those above it.
   */
  @Override
  public void onItemClick(int position)
  {
    if (position < 0)
      return;
    Intent intent = new Intent(this, Podcast22290_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);
    Podcast22290_PlaylistManager.setCurrentPlaylist(this.playlist);
    AdHelper.showInterstitial(this, new ActivityStarter(this, intent));
  }

  /**
   * Builds a row's context menu; each entry's group id names the action and its item id is the row
   * position. Remote, non-local tracks not yet cached get download, stream and transport entries
   * chosen from cache state. Other tracks get play, pause, stop, rewind and delete chosen from
   * playlist.playbackState. Without a cache service, only the header and share appear.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem track = this.playlist.getItem(position);
      if (track != null)
      {
        menu.setHeaderTitle(track.title);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      AudioCacheService cacheService = this.audioCacheService;
      if (cacheService != null)
      {
        if ((track != null) && (track.isRemote()) && (!track.isLocalFile()) && (!cacheService.isCachedFile(track.uri)))
        {
          if (downloadsEnabled)
          {
            CacheItem.CacheState cacheItemStatus = cacheService.getState(track.uri);
            // Download is offered unless the track is queued, downloading, downloaded or playing.
            // While it is streaming, only plain download (12) is offered, not download-and-play
            // (11).
            boolean canDownload = (cacheItemStatus != CacheItem.CacheState.QUEUED) && (cacheItemStatus != CacheItem.CacheState.DOWNLOADING) && (cacheItemStatus != CacheItem.CacheState.DOWNLOADED) && (cacheItemStatus != CacheItem.CacheState.PLAYING);
            if (canDownload)
            {
              if (cacheService.getState(track.uri) != CacheItem.CacheState.STREAMING)
              {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
              }
              menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
          }
          boolean canCancelDownload = cacheService.getState(track.uri) == CacheItem.CacheState.DOWNLOADING;
          if (canCancelDownload)
          {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
          }
          CacheItem.CacheState streamStatus = cacheService.getState(track.uri);
          // Stream (14) is hidden while streaming, downloading, downloaded or playing. A
          // DOWNLOADING track therefore gets only cancel (13), plus rewind when it has saved
          // progress.
          boolean canStream = (streamStatus != CacheItem.CacheState.STREAMING) && (streamStatus != CacheItem.CacheState.DOWNLOADING) && (streamStatus != CacheItem.CacheState.DOWNLOADED) && (streamStatus != CacheItem.CacheState.PLAYING);
          if (canStream)
          {
            menu.add(14, position, 0, R.string.audio_context_menu_stream);
          }
          // thisTrackPlaying means the row is the current track of the service's playlist,
          // whatever its state. Pause needs it playing; stop needs it playing or paused.
          boolean thisTrackPlaying = (this.audioService != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrent(position));
          if ((thisTrackPlaying) && (this.audioService.isPlaying()))
          {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
          }
          if ((thisTrackPlaying) && ((this.audioService.isPlaying()) || (this.audioService.isPaused())))
          {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            if ((this.audioService != null) && (this.audioService.getPosition() > 0))
            {
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (cacheService.getProgress(track.uri) > 0)
          {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
        }
        else
        {
          boolean thisTrackPlaying = (this.audioService != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrent(position));
          AudioService.PlaybackState state = this.playlist.playbackState;
          // Play is offered unless this row is current and Playing. Pause is offered for Playing
          // or Preparing, and stop for any state but Stopped.
          if ((!thisTrackPlaying) || (state != AudioService.PlaybackState.Playing))
          {
            menu.add(15, position, 0, R.string.audio_context_menu_play);
          }
          if (thisTrackPlaying)
          {
            if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing))
            {
              menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (state != AudioService.PlaybackState.Stopped)
            {
              menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            if ((this.audioService != null) && (this.audioService.getPosition() > 0))
            {
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (cacheService.getProgress(track.uri) > 0)
          {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
          // Delete appears only for tracks whose file the cache service reports as cached.
          boolean isDownloaded = (track != null) && (cacheService.isCachedFile(track.uri));
          if (isDownloaded)
          {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
          }
        }
      }
      if (this.shareEnabled)
      {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  protected boolean isToolbarEnabled()
  {
    return true;
  }

  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  protected boolean isDetailActivity()
  {
    return false;
  }

  /**
   * Parent screens for up navigation come from the activity_000_classes array.
   */
  public String[] getParentClassNamesArray()
  {
    Resources resources = this.getResources();
    return resources.getStringArray(R.array.activity_000_classes);
  }

  protected boolean isParentReachable()
  {
    return navigationHelper.isReachable(this, "material");
  }

  protected String getActivityTypeForAnalytics()
  {
    return "Podcast";
  }

  protected String getActivityTitleForAnalytics()
  {
    return this.getString(R.string.Podcast22290_activity_title);
  }

  protected void onUserLeaveHint()
  {
  }

  /**
   * Reloads the banner into the same container onCreate uses.
   */
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
  }

  /**
   * Keeps the message so onSaveInstanceState can save it, and writes it to track_title. That view
   * is looked up once and cached until playTrack clears the cache.
   */
  private void setStatusText(String message)
  {
    this.statusText = message;
    if (this.trackTitleView == null)
      this.trackTitleView = ((TextView)this.findViewById(R.id.track_title));
    TextView titleView = this.trackTitleView;
    if (titleView != null)
      titleView.setText(message);
  }

  /**
   * The item id is the row position and the group id the action. Group 6 opens the track-info
   * spinner, which starts the fetch in onPrepareDialog. Groups 1 to 3 set a system sound, going
   * first through the WRITE_SETTINGS screen when needed. Unknown groups fall to super, and every
   * listed group returns true even when its flag disables it.
   */
  public boolean onContextItemSelected(MenuItem item)
  {
    int position = item.getItemId();
    if (position != -1)
    {
      int groupId = item.getGroupId();
      if (groupId != 6)
      {
        switch (groupId)
        {
        default:
          return super.onContextItemSelected(item);
        case 1:
          if (this.ringtoneEnabled)
          {
            if (this.canWriteSettings())
              this.setRingtoneWithPermission(1, position);
            else
              this.requestWriteSettingsPermission(1, position);
          }
          break;
        case 2:
          if (this.alarmEnabled)
          {
            if (this.canWriteSettings())
              this.setRingtoneWithPermission(2, position);
            else
              this.requestWriteSettingsPermission(2, position);
          }
          break;
        case 3:
          if (this.notificationEnabled)
          {
            if (this.canWriteSettings())
              this.setRingtoneWithPermission(3, position);
            else
              this.requestWriteSettingsPermission(3, position);
          }
          break;
        case 4:
          if (this.shareEnabled)
          {
            Intent intent = null;
            if (this.playlist != null)
            {
              AudioItem track = this.playlist.getItem(position);
              if (track != null)
              {
                String message = this.buildNowPlayingText(track);
                if (message.length() == 0)
                  message = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeIndex));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null)
              this.startActivity(intent);
          }
          break;
        // Download then auto-play for remote, non-live tracks. The PendingIntent from
        // createPlayPendingIntent goes to the cache service, directly when bound or in a DOWNLOAD
        // intent otherwise.
        case 11:
          if (this.playlist != null)
          {
            AudioItem track = this.playlist.getItem(position);
            if ((track != null) && (track.isRemote()) && (!track.type.isLiveStream()))
            {
              int requestCode = RequestCodes.next();
              PendingIntent autoPlayIntent = createPlayPendingIntent(this, this.playlist, position, track.title, requestCode);
              if (autoPlayIntent != null)
              {
                if (this.audioCacheService != null)
                {
                  this.audioCacheService.downloadFile(track.uri, false, true, autoPlayIntent);
                }
                else
                {
                  Intent intent = new Intent("com.syratix.raadalkurdy.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.syratix.raadalkurdy.extra.FROM_URI", track.uri);
                  intent.putExtra("com.syratix.raadalkurdy.extra.AUTOPLAY", true);
                  intent.putExtra("com.syratix.raadalkurdy.extra.AUTOPLAY_INTENT", autoPlayIntent);
                  this.startService(intent);
                }
              }
              else
              {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        // Plain download, through the bound service or through a DOWNLOAD intent with AUTOPLAY
        // false.
        case 12:
          if (this.playlist != null)
          {
            AudioItem track = this.playlist.getItem(position);
            if ((track != null) && (track.isRemote()) && (!track.type.isLiveStream()))
            {
              if (this.audioCacheService == null)
              {
                Intent intent = new Intent("com.syratix.raadalkurdy.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.syratix.raadalkurdy.extra.FROM_URI", track.uri);
                intent.putExtra("com.syratix.raadalkurdy.extra.AUTOPLAY", false);
                this.startService(intent);
              }
              else
              {
                this.audioCacheService.requestDownload(track.uri, false);
              }
            }
          }
          break;
        case 13:
          if ((this.playlist != null) && (this.audioCacheService != null))
          {
            AudioItem track = this.playlist.getItem(position);
            if (track != null)
              this.audioCacheService.cancelDownload(track.uri);
          }
          break;
        // Stream (14) and play (15) both go through playTrack, which resumes from saved cache
        // progress.
        case 14:
        case 15:
          this.playTrack(position);
          break;
        // Pause here and stop below act only when the row is the service's current track of this
        // playlist; for any other row they do nothing.
        case 16:
          if ((this.audioService != null) && (this.playlist != null))
          {
            boolean thisItemPlaying = (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrent(position));
            if (thisItemPlaying)
            {
              this.audioService.playerType = 2;
              this.audioService.setCacheAvailable(true);
              Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
              this.startService(serviceIntent);
            }
          }
          break;
        case 17:
          if ((this.audioService != null) && (this.playlist != null))
          {
            boolean thisItemPlaying = (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrent(position));
            if (thisItemPlaying)
            {
              this.audioService.playerType = 2;
              this.audioService.setCacheAvailable(true);
              Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
              this.startService(intent);
            }
          }
          break;
        // Rewind for the current track makes the service seek to 0 and resets the stored progress.
        // For other tracks only the stored progress is reset, so the next playTrack sends SEEK_TO
        // 0. Rows redraw to show the cleared progress. Without a cache service, a non-current row
        // is unchanged.
        case 18:
          if ((this.audioService != null) && (this.playlist != null))
          {
            boolean updateItemHistory = false;
            boolean thisItemPlaying = (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrent(position));
            if (thisItemPlaying)
            {
              this.audioService.playerType = 2;
              this.audioService.setCacheAvailable(true);
              this.audioService.seekTo(0);
              if (this.audioCacheService != null)
              {
                this.audioCacheService.setProgress(this.playlist.getItemUri(position), 0);
              }
              updateItemHistory = true;
            }
            else if (this.audioCacheService != null)
            {
              this.audioCacheService.setProgress(this.playlist.getItemUri(position), 0);
              updateItemHistory = true;
            }
            if (updateItemHistory)
            {
              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Delete goes through the bound service or a DELETE intent. The DELETED broadcast then
        // shows a toast if the uri is in this playlist.
        case 19:
          if (this.playlist != null)
          {
            AudioItem track = this.playlist.getItem(position);
            if (track != null)
            {
              if (this.audioCacheService == null)
              {
                Intent intent = new Intent("com.syratix.raadalkurdy.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.syratix.raadalkurdy.extra.FROM_URI", track.uri);
                this.startService(intent);
              }
              else
              {
                this.audioCacheService.deleteCache(track.uri);
              }
            }
          }
          break;
        }
      }
      else if (this.playlist != null)
      {
        AudioItem track = this.playlist.getItem(position);
        if (track != null)
        {
          this.pendingTrackInfoItem = track;
          this.showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Request codes 1 to 3 are the types passed by setRingtoneWithPermission, and
   * pendingTrackIndex holds the track position. A denied request, or an interrupted one with an
   * empty grantResults, sets nothing. The pending fields are cleared in every case, including
   * unrelated request codes.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
      {
        this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
      {
        this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
      {
        this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    }
    this.pendingRingtoneType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Code 50 is the return from the system MANAGE_WRITE_SETTINGS screen. The result code is not
   * consulted; canWriteSettings is read again instead. If a request is still pending, it continues
   * to the storage-permission step with its type and position. If the permission is still
   * missing, the request is dropped.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (this.canWriteSettings())
      {
        if ((this.pendingRingtoneType != -1) && (this.pendingTrackIndex != -1))
        {
          // Calls the storage step again, which may show its own rationale before the sound is
          // set.
          this.setRingtoneWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
        }
      }
      else
      {
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * False for a null uri, which also blocks the web fetch. For example, with lastBadHtml u, a
   * second request for u skips the network and shows empty metadata.
   */
  private boolean isDifferentFromLastBad(String newUrl)
  {
    return (newUrl != null) && (!newUrl.equals(this.lastBadHtml));
  }

  /**
   * Ignores every broadcast while the service holds a different playlist. State changes redraw
   * rows, position updates move the seek bar and time label when the bar exists, and errors
   * replace the status text.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Podcast22290.this.isPlayingThisPlaylist())
        return;
      if ("com.syratix.raadalkurdy.broadcast.STATE_CHANGED".equals(action))
      {
        RecyclerView.Adapter adapter = Podcast22290.this.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.syratix.raadalkurdy.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Podcast22290.this.seekBar != null)
        {
          int position = intent.getIntExtra("com.syratix.raadalkurdy.extra.SEEK_POSITION", 0);
          Podcast22290.this.seekBar.setProgress(position);
          Podcast22290.this.setCurrentTimeText(Podcast22290.formatTime(position));
        }
      }
      else if ("com.syratix.raadalkurdy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
      }
      else if ("com.syratix.raadalkurdy.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.syratix.raadalkurdy.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.syratix.raadalkurdy.extra.ERROR_MESSAGE");
        if (errorMessage != null)
        {
          Podcast22290.this.setStatusText(errorMessage);
        }
      }
    }
  }

  /**
   * Status changes redraw the rows, and deleting a uri in this playlist shows a toast. A LOADED
   * naming either of this screen's cache files resyncs and redraws. A non-empty error message is
   * shown as a toast.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.syratix.raadalkurdy.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        RecyclerView.Adapter adapter = Podcast22290.this.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if (("com.syratix.raadalkurdy.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.syratix.raadalkurdy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
      {
      }
      else if ("com.syratix.raadalkurdy.AudioCache.broadcast.DELETED".equals(action))
      {
        String audioFileName = intent.getStringExtra("com.syratix.raadalkurdy.extra.FROM_URI");
        if ((audioFileName != null) && (audioFileName.length() > 0) && (Podcast22290.this.playlist != null)
            && (Podcast22290.this.playlist.indexOf(audioFileName) != -1))
        {
          Toast.makeText(Podcast22290.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
        }
      }
      else if ("com.syratix.raadalkurdy.AudioCache.broadcast.LOADED".equals(action))
      {
        String filename = intent.getStringExtra("com.syratix.raadalkurdy.extra.FILENAME");
        if ((filename != null) && ((filename.equals("audio_cache.dat")) || (filename.equals("Podcast22290_cache.dat"))))
        {
          Podcast22290.this.startCacheSync();
          RecyclerView.Adapter adapter = Podcast22290.this.recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
      else if ("com.syratix.raadalkurdy.AudioCache.broadcast.CANCELLED".equals(action))
      {
      }
      else if ("com.syratix.raadalkurdy.AudioCache.broadcast.ERROR".equals(action))
      {
        String message = intent.getStringExtra("com.syratix.raadalkurdy.extra.ERROR_MESSAGE");
        if ((message != null) && (message.length() > 0))
          Toast.makeText(Podcast22290.this, message, Toast.LENGTH_LONG).show();
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Adopts playlists delivered by the manager, chains a failed load into an expansion, and stops
   * the spinner after an expansion or an expansion error.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.syratix.raadalkurdy.Podcast22290.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before playlist is replaced. It is true when the service exists and either has
        // no playlist or holds one isSameAs the old local playlist. No service gives false, and a
        // service on another playlist gives false, so that service keeps it.
        boolean updateService = !((Podcast22290.this.audioService == null) || ((Podcast22290.this.audioService.getPlaylist() != null) && (!Podcast22290.this.audioService.getPlaylist().isSameAs(Podcast22290.this.playlist))));
        Playlist.RepeatMode repeatMode = Podcast22290.getDefaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist managerPlaylist = Podcast22290_PlaylistManager.getCurrentPlaylist();
        if (managerPlaylist != null)
        {
          // The manager's static playlist becomes the local one, with default repeat and
          // SEQUENTIAL shuffle. applyPlaylistToService runs after this assignment, so inside it
          // currentPlaylist is newPlaylist itself.
          Podcast22290.this.playlist = managerPlaylist;
          Podcast22290.this.playlist.repeatMode = repeatMode;
          Podcast22290.this.playlist.shuffleMode = shuffleMode;
          applyPlaylistToService(Podcast22290.this.playlist);
          Podcast22290.this.refreshPlaylistView();
          Podcast22290.this.savePlaylistToDisk();
          if (updateService)
          {
            Podcast22290.this.audioService.setPlaylist(Podcast22290.this.playlist);
            Podcast22290.this.audioService.playerType = 2;
          }
          Podcast22290.this.supportInvalidateOptionsMenu();
        }
      }
      else if ("com.syratix.raadalkurdy.Podcast22290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Podcast22290.this.expandPlaylist();
      }
      else if ("com.syratix.raadalkurdy.Podcast22290.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean updateService = !((Podcast22290.this.audioService == null) || ((Podcast22290.this.audioService.getPlaylist() != null) && (!Podcast22290.this.audioService.getPlaylist().isSameAs(Podcast22290.this.playlist))));
        Playlist.RepeatMode repeatMode = Podcast22290.getDefaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist managerPlaylist = Podcast22290_PlaylistManager.getCurrentPlaylist();
        if (managerPlaylist != null)
        {
          Podcast22290.this.playlist = managerPlaylist;
          Podcast22290.this.playlist.repeatMode = repeatMode;
          Podcast22290.this.playlist.shuffleMode = shuffleMode;
          applyPlaylistToService(Podcast22290.this.playlist);
          Podcast22290.this.refreshPlaylistView();
          if (updateService)
          {
            Podcast22290.this.audioService.setPlaylist(Podcast22290.this.playlist);
            Podcast22290.this.audioService.playerType = 2;
          }
          Podcast22290.this.supportInvalidateOptionsMenu();
        }
        // Hidden even when the manager returned no playlist.
        Podcast22290.this.hideRefreshProgress();
      }
      else if ("com.syratix.raadalkurdy.Podcast22290.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.syratix.raadalkurdy.Podcast22290.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusString = intent.getStringExtra("com.syratix.raadalkurdy.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          // valueOf throws IllegalArgumentException for a status name that PlaylistManagerStatus
          // lacks.
          PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
          switch (status)
          {
          case ERROR_EXPANDING:
            Podcast22290.this.hideRefreshProgress();
            break;
          default:
            break;
          }
        }
      }
    }

    /**
     * Hands newPlaylist to the audio service while keeping the service's current track. When the
     * service already holds a playlist, samePlaylist is true if the local playlist is that same
     * instance or equal to it in every listed field. Only when it is false is the current track
     * carried over. In that case, a newPlaylist that is not isSameAs the service's playlist
     * returns early and leaves the service untouched.
     */
    private void applyPlaylistToService(Playlist newPlaylist)
    {
      if ((Podcast22290.this.audioService != null) && (newPlaylist != null))
      {
        Playlist assignedPlaylist = Podcast22290.this.audioService.getPlaylist();
        if (assignedPlaylist != null)
        {
          boolean samePlaylist = true;
          Playlist currentPlaylist = Podcast22290.this.playlist;
          if (currentPlaylist != assignedPlaylist)
          {
            if (currentPlaylist != null)
            {
              samePlaylist = (ObjectUtils.equal(assignedPlaylist.name, currentPlaylist.name)) && (ObjectUtils.equal(assignedPlaylist.id, currentPlaylist.id)) && (ObjectUtils.equal(assignedPlaylist.sortOrder, currentPlaylist.sortOrder)) && (ObjectUtils.equal(assignedPlaylist.audioFolder, currentPlaylist.audioFolder)) && (ObjectUtils.equal(assignedPlaylist.shuffleMode, currentPlaylist.shuffleMode)) && (ObjectUtils.equal(assignedPlaylist.timestamp, currentPlaylist.timestamp)) && (ObjectUtils.equal(assignedPlaylist.repeatMode, currentPlaylist.repeatMode)) && (ObjectUtils.equal(assignedPlaylist.source, currentPlaylist.source)) && (ObjectUtils.equal(assignedPlaylist.items, currentPlaylist.items)) && (ObjectUtils.equal(assignedPlaylist.path, currentPlaylist.path));
            }
            else
            {
              samePlaylist = false;
            }
          }
          if (!samePlaylist)
          {
            if (!assignedPlaylist.isSameAs(newPlaylist))
              return;
            // Carries the current track over. If the service's item is still at the old index,
            // that index is kept. Otherwise newPlaylist is searched, first by equals and then by
            // uri. For example, with no old index and the service item equal to
            // newPlaylist.items[2], index 2 becomes current. An index that isValidIndex rejects
            // leaves newPlaylist's current index unchanged.
            int oldTrack = assignedPlaylist.getCurrentIndex();
            int newTrack = -1;
            if ((oldTrack == -1) || (!AudioItem.same(assignedPlaylist.getItem(oldTrack), Podcast22290.this.audioService.getCurrentItem())))
            {
              AudioItem assignedTrackItem = Podcast22290.this.audioService.getCurrentItem();
              if (assignedTrackItem != null)
              {
                int trackIndex = -1;
                if ((newPlaylist.items != null) && (assignedTrackItem != null))
                {
                  int l = newPlaylist.items.size();
                  for (int i = 0; i < l; i++)
                  {
                    if (assignedTrackItem.equals(newPlaylist.items.get(i)))
                    {
                      trackIndex = i;
                      break;
                    }
                  }
                }
                if (trackIndex == -1)
                {
                  trackIndex = newPlaylist.indexOf(assignedTrackItem.uri);
                }
                newTrack = trackIndex;
              }
            }
            else
            {
              newTrack = oldTrack;
            }
            if (newPlaylist.isValidIndex(newTrack))
            {
              newPlaylist.setCurrentIndex(newTrack);
            }
          }
          // The service state is copied onto the playlist whenever the service had one. The
          // context menu reads playlist.playbackState to choose its play, pause and stop entries.
          newPlaylist.playbackState = Podcast22290.this.audioService.getState();
        }
        Podcast22290.this.audioService.setPlaylist(newPlaylist);
        Podcast22290.this.audioService.playerType = 2;
      }
    }
  }

  // Brings the cache entries of the playlist in line with the files on storage and the player state.
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    public CacheSyncTask()
    {
    }

    protected final void onCancelled()
    {
    }

    /**
     * Walks the playlist's tracks until done or cancelled. For a track with a cache entry, the
     * downloaded flag and DOWNLOADED status are checked against the file on storage. Queued items
     * are requested when online, and stale playing marks become STOPPED. The service's current
     * track is then marked from live player state. Returns whether any entry was changed.
     */
    protected final Boolean doInBackground(Void... params)
    {
      // The fields are read once: the main thread replaces the playlist and nulls the services
      // while this runs.
      Playlist currentPlaylist = Podcast22290.this.playlist;
      AudioCacheService cacheService = Podcast22290.this.audioCacheService;
      AudioService audioService = Podcast22290.this.audioService;
      boolean changed = false;
      if ((currentPlaylist != null) && (cacheService != null))
      {
        String externalStorageState = Environment.getExternalStorageState();
        // Read-only media counts here because only each file's existence is checked.
        boolean mounted = (Environment.MEDIA_MOUNTED.equals(externalStorageState)) || (Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState));
        // Network state is read once per run, and QUEUED remote, non-live items are requested only
        // when it is online.
        boolean canUseNetwork = ConnectivityChecker.isOnline();
        if (audioService != null)
        {
          boolean thisPlaylistPlaying = currentPlaylist.isSameAs(audioService.getPlaylist());
          // When the service holds another playlist, tracks are matched against AudioItem.empty()
          // rather than the service's item.
          AudioItem serviceItem = thisPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
          int count = currentPlaylist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem track = currentPlaylist.getItem(i);
            if (track != null)
            {
              String url = track.uri;
              boolean current = track.matches(serviceItem);
              if (cacheService.hasCacheEntry(url))
              {
                CacheItem cacheItem = cacheService.getCacheItem(url);
                // A downloaded flag without a file on mounted storage is cleared. A DOWNLOADED
                // status without the flag sets the flag when the file exists, or resets to NONE
                // when it does not. Both cases mark the run as changed.
                if (cacheItem.downloaded)
                {
                  if (!((mounted) && (Podcast22290.this.isCachedFileAvailable(cacheService, url))))
                  {
                    cacheService.setDownloaded(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((mounted) && (Podcast22290.this.isCachedFileAvailable(cacheService, url)))
                    cacheService.setDownloaded(url, true);
                  else
                    cacheService.setState(url, CacheItem.CacheState.NONE);
                  changed = true;
                }
                CacheItem.CacheState itemStatus = cacheItem.status;
                if ((canUseNetwork) && (itemStatus == CacheItem.CacheState.QUEUED))
                {
                  if ((track.isRemote()) && (!track.type.isLiveStream()))
                  {
                    cacheService.requestDownload(track.uri, false);
                  }
                }
                else if (((itemStatus == CacheItem.CacheState.PLAYING) || (itemStatus == CacheItem.CacheState.STREAMING)) && ((!thisPlaylistPlaying) || (!current)))
                {
                  // A track still marked PLAYING or STREAMING that is no longer the current item
                  // of the service's playlist is set to STOPPED.
                  cacheService.setState(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track takes its state from the service: playing while streaming gives
              // STREAMING, other playing gives PLAYING, and paused gives PAUSED. In any other
              // state, continue leaves the entry and changed untouched.
              if ((thisPlaylistPlaying) && (current))
              {
                CacheItem.CacheState newStatus;
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming())
                    newStatus = CacheItem.CacheState.STREAMING;
                  else
                    newStatus = CacheItem.CacheState.PLAYING;
                }
                else
                {
                  if (!audioService.isPaused())
                    continue;
                  newStatus = CacheItem.CacheState.PAUSED;
                }
                cacheService.setState(url, newStatus);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the file check runs. continue skips entries already in
          // agreement, so they do not set changed.
          int count = currentPlaylist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem track = currentPlaylist.getItem(i);
            if (track != null)
            {
              String url = track.uri;
              if (cacheService.hasCacheEntry(url))
              {
                CacheItem cacheItem = cacheService.getCacheItem(url);
                if (cacheItem.downloaded)
                {
                  if ((mounted) && (Podcast22290.this.isCachedFileAvailable(cacheService, url)))
                    continue;
                  cacheService.setDownloaded(url, false);
                }
                else
                {
                  if (cacheItem.status != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if ((mounted) && (Podcast22290.this.isCachedFileAvailable(cacheService, url)))
                    cacheService.setDownloaded(url, true);
                  else
                    cacheService.setState(url, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }

    /**
     * Redraws the list only for a finished run that reported a change. A run that found everything
     * consistent leaves the list alone.
     */
    protected final void onPostExecute(Boolean result)
    {
      if (!isCancelled() && (result != null) && (result.booleanValue()))
      {
        if (Podcast22290.this.recyclerView != null)
        {
          RecyclerView.Adapter adapter = Podcast22290.this.recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
}
