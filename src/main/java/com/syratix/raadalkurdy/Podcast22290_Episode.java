/*
 * Shows one podcast episode taken from a shared playlist and lets the user play, pause, rewind,
 * stream, download, cancel or delete it. In onStart it binds to an audio playback service and an
 * audio cache service and registers three local broadcast receivers; onStop saves the cache and
 * releases all of them, so the service references can be null at any moment and nearly every
 * method checks them first. The shown episode is trackIndex within playlist, and loadTrack fills
 * the header, description, times, status and menus from that item. Broadcasts from the services
 * are matched against the shown track's URL and then update the status text, seek bar, play/pause
 * buttons and options menu.
 */
package com.syratix.raadalkurdy;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast22290_Episode extends AndromoActivity {
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast22290_activity_title); }
	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

	/**
	 * Gates the download, cancel-download and delete options items and the download context
	 * entries; while it is false, onPrepareOptionsMenu and updateMenuItems hide all three options
	 * items.
	 */
	private static boolean downloadsEnabled;
	/**
	 * Shared by every instance; isParentReachable asks it whether a parent can be reached under
	 * the "material" key.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	/**
	 * Index of the podcast list class within the activity_000_classes array, found in onCreate;
	 * stays -1 when no entry matches, and loadTrack passes it to AppUtils.getParentName.
	 */
	int parentIndex = -1;

	/**
	 * Runs before the options menu is shown, including after each supportInvalidateOptionsMenu
	 * call. The go-to-current-track item is visible only when the audio service holds the same
	 * playlist, that playlist has a current index, and the index differs from the shown one.
	 * Example: service on index 3, page on 5 gives visible; page on 3 gives hidden; current index
	 * -1 gives hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if ((playlist == null) || (audioService == null)) {
				gotoCurrentTrackItem.setVisible(false);
			} else {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(isSamePlaylist && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex));
			}
		}
		// The three download items all depend on the cache state of the shown track's URL;
		// updateMenuItems applies the same rules when broadcasts arrive between menu preparations.
		if (downloadsEnabled && (audioCacheService != null) && (playlist != null))
		{
			String fileUrl = getCurrentTrackUrl();
			AudioItem currentItem = playlist.getItem(trackIndex);
			// Files already in the cache do not count as downloadable, so download and cancel hide
			// once the file is cached, and delete shows.
			boolean isDownloadableItem = ((currentItem != null) && (currentItem.isDownloadable()) && (!audioCacheService.isCachedFile(fileUrl)));
			if (downloadItem != null) {
				// canDownload is false while the file is QUEUED, DOWNLOADING, DOWNLOADED or
				// PLAYING, so Download cannot be offered twice for a file already in progress.
				downloadItem.setVisible(isDownloadableItem && canDownload(fileUrl));
			}
			if (cancelDownloadItem != null) {
				// Cancel is offered only while the cache service reports QUEUED or DOWNLOADING for
				// this URL, so at most one of Download and Cancel is visible.
				cancelDownloadItem.setVisible(isDownloadableItem && isQueuedOrDownloading(fileUrl));
			}
			if (deleteItem != null) {
				// Delete uses the opposite cache test from isDownloadableItem, so it shows only
				// when Download and Cancel are both hidden for a downloadable item.
				deleteItem.setVisible((currentItem != null) && currentItem.isDownloadable() && audioCacheService.isCachedFile(getCurrentTrackUrl()));
			}
		} else {
			// With downloads off, no bound cache service or no playlist, none of the three items
			// can act, so all are hidden.
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Service actions return true at once; share and preferences only build an intent, which is
	 * started after the switch. Any id not listed goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;

		switch (item.getItemId()) {
			case R.id.rewind:
				// Rewind works only when the audio service holds this playlist. It seeks the
				// service to 0 and clears the saved progress of the playlist's current item, which
				// may differ from the shown track; the seek bar and time label reset only when the
				// shown track is the active one.
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if ((audioCacheService != null) && (playlist != null)) {
						AudioItem item2 = playlist.getCurrentItem();
						if (item2 != null) {
							audioCacheService.setProgress(item2.uri, 0);
						}
					}
					if ((getSeekBar() != null) && isSelectedTrackActive()) {
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
				}
				return true;
			case R.id.stop:
				// Stop goes to the audio service as a STOP action intent through startService, and
				// only when the service holds this playlist.
				if (isPlaylistPlaying()) {
					intent = new Intent("com.syratix.raadalkurdy.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.download:
				// With the cache service bound the download is requested directly; otherwise a
				// DOWNLOAD action intent starts the cache service with the URL and autoplay false,
				// so the request still reaches it.
				if (audioCacheService != null) {
					audioCacheService.requestDownload(getCurrentTrackUrl(), false);
				} else {
					intent = new Intent("com.syratix.raadalkurdy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.syratix.raadalkurdy.extra.FROM_URI", getCurrentTrackUrl());
					intent.putExtra("com.syratix.raadalkurdy.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					// Cancelling needs the bound cache service; when it is not bound the item does
					// nothing.
					audioCacheService.cancelDownload(getCurrentTrackUrl());
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					// Same direct-call-or-intent pattern as download: the DELETE action intent
					// carries the URL when the service is not bound.
					audioCacheService.deleteCache(getCurrentTrackUrl());
				} else {
					intent = new Intent("com.syratix.raadalkurdy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.syratix.raadalkurdy.extra.FROM_URI", getCurrentTrackUrl());
					startService(intent);
				}
				return true;
			// Jumps this page to whatever track the playlist reports as current. A current index
			// of -1 or a missing playlist shows a long toast instead, and the item still counts as
			// handled.
			case R.id.goto_current_track:
			{
				String errorMessage = null;
				if (playlist != null) {
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						loadTrack(currentTrackIndex);
						return true;
					}
					errorMessage = getString(R.string.no_current_track);
				} else {
					errorMessage = getString(R.string.error_no_playlist);
				}
				int toastDuration = Toast.LENGTH_LONG;
				Toast toast = Toast.makeText(this, errorMessage, toastDuration);
				toast.show();
				return true;
			}
			// Builds "title (author, source, date) url". Example: title T, author A, source S and
			// a parsable date D give "T (A, S, D) U"; only a parsable date gives "T (D) U" with no
			// comma; no author, source or date gives "T U".
			case R.id.share:
				String share = "";
				String appTitle = getTitle().toString();

				if (playlist != null) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null) {
						String extra = "";
						String title = item2.title;
						String author = item2.author;
						String source = item2.source;
						String date = item2.pubDate;
						boolean hasAuthor = ((author != null) && (author.length() > 0));
						boolean hasSource = ((source != null) && (source.length() > 0));
						boolean hasDate = ((date != null) && (date.length() > 0));

						// Parentheses are added when any of the three fields is non-empty; a date
						// that fails to parse adds nothing inside them.
						if (hasAuthor || hasSource || hasDate) {
							title = title + " (";
							if (hasAuthor) {
								title = title + author;
								if (hasSource) {
									title = title + ", " + source;
								}
								if (hasDate) {
									// The date is shown as an abbreviated date without time
									// through the DateUtils flags; DateParser returning null drops
									// it from the text.
									Date itemDate = DateParser.parse(date);

									if (itemDate != null) {
										int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;

										extra = DateUtils.formatDateTime(this, itemDate.getTime(), dateFlags);
										title = title + ", " + extra;
									}
								}
							} else if (hasSource) {
								title = title + source;
								if (hasDate) {
									Date itemDate = DateParser.parse(date);

									if (itemDate != null) {
										int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;

										extra = DateUtils.formatDateTime(this, itemDate.getTime(), dateFlags);
										title = title + ", " + extra;
									}
								}
							} else if (hasDate) {
								Date itemDate = DateParser.parse(date);

								if (itemDate != null) {
									int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;

									extra = DateUtils.formatDateTime(this, itemDate.getTime(), dateFlags);
									title = title + extra;
								}
							}
							title = title + ")";
						}
						title = title + " ";
						title = title + item2.uri;
						share = title;
					}
					// With a playlist the shared text is the built string, which stays empty when
					// no item sits at trackIndex; without a playlist the activity title is shared.
					appTitle = share;
				}

				// Plain-text ACTION_SEND; the chosen text is inserted into the listening_to format
				// string.
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, appTitle));
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		// Only share and preferences reach this point with an intent; every other handled case has
		// already returned.
		if (intent != null) {
			startActivity(intent);
			return true;
		}

		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The same resource array that onCreate searches to find parentIndex.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Keeps references to the go-to, download, cancel and delete items so onPrepareOptionsMenu and
	 * updateMenuItems can toggle them later. shareEnabled starts false and is not assigned in this
	 * class, so the share item is removed unless that field changes.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The base class finishes menu setup with the same inflater, and its result decides
		// whether the menu is shown.
		boolean coreMenu = super.onCreateOptionsMenu(inflater, menu, true);
		return coreMenu;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		this.finish();
		super.onBackPressed();
	}

	/**
	 * Order matters: the broadcast manager is needed by onStart, the control stub must be inflated
	 * before the buttons are looked up, and the track is loaded last so its views exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast22290_activity_title);

		// Inflates episode_controls into the music_controls stub; with NO_ID as inflated id the
		// new root keeps the id from its own layout. A null result hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The button fields may already be set, so the lookup runs only when empty; each button
		// gets a click listener and a long-press context menu.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		// Register the buttons view (whichever of play/pause) as having a
		// context menu so long clicks will open a context menu.
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Scans the activity_000_classes names, each prefixed with the package name and a dot, for
		// the podcast list class. Example: entries Home and Podcast22290 give parentIndex 1; no
		// match leaves -1. The outer loop covers the single array id.
		if (parentIndex == -1) {
			// parent classnames from resources
			final int[] arrayIds = {
				R.array.activity_000_classes,
			};
			for (int i = 0; i <= 0; i++) {
				final String[] classNames = getResources().getStringArray(arrayIds[i]);
				final String prefix = getPackageName() + ".";
				int classIndex = 0;
				for (String className : classNames) {
					if ((prefix + className).equals("com.syratix.raadalkurdy.Podcast22290")) {
						parentIndex = classIndex;
						break;
					}
					classIndex++;
				}
				if (parentIndex != -1) {
					break;
				}
			}
		}

		// Restore saved state.
		if (savedInstanceState != null) {
			// The index saved by onSaveInstanceState is restored into trackIndex; the track loads
			// here only if a playlist is already present, otherwise onStart loads it after
			// fetching the playlist.
			trackIndex = savedInstanceState.getInt("Track");
			if ((playlist != null) && (trackIndex != -1)) {
				loadTrack(trackIndex);
			}
		}

		// Fallback when no index was restored: the TRACK_INDEX extra names the episode and the
		// playlist manager supplies the current playlist. loadTrack sets the field only if that
		// index holds an item.
		if ((playlist != null) && (trackIndex == -1)) {
			// try to load from intent extra
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast22290_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);

		// Volume keys adjust the music stream while this screen is shown; the tint call below
		// passes white so applyTint falls back to the toolbar theme colour.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize tint color.
		applyTint(Color.WHITE);
	}	

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int tintColor) {
		if (primaryColor != Color.WHITE) {
			toolbarSwatchColor = primaryColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyTint(tintColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onSaveInstanceState(Bundle instanceState) {
		super.onSaveInstanceState(instanceState);
		// Stored under "Track", the key onCreate reads back.
		instanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * Runs each time the activity becomes visible: picks the playlist and track, reads the play
	 * mode, binds both services, registers receivers and sets up the seek bar. The bind flags stop
	 * a second bind while one is pending or active; onStop resets them.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast22290_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int trackIndex = -1;

			// An index already held (from saved state or an earlier load) wins over the launching
			// intent's TRACK_INDEX extra; -1 from the intent loads nothing.
			if (this.trackIndex != -1) {
				trackIndex = this.trackIndex;
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}
		// Read on every start, so a change made in the preferences screen applies when the user
		// returns; the play button and the context Play entry both use it.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The start intent carries player type 2, the same value this class writes to
		// audioService.playerType and checks in STATE_CHANGED broadcasts and on connection.
		// BIND_AUTO_CREATE creates the service if needed.
		if (!serviceBound && !bindingRequested) {
			bindingRequested = true;
			Intent startIntent = new Intent("com.syratix.raadalkurdy.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.syratix.raadalkurdy.extra.PLAYER_TYPE", 2);
			// Bind to service (starts the service).
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so under Android's service rules it keeps
		// running after onStop unbinds. When already bound, the shared cache file is selected and
		// the podcast cache file merged in, as the connection callback also does.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cacheStartIntent = new Intent("com.syratix.raadalkurdy.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheStartIntent);
			bindService(cacheStartIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
		} else if (cacheBound) {
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast22290_cache.dat");
			}
		}

		// Each receiver is registered only when its field is null; onStop unregisters and clears
		// all three, so every onStart registers a fresh set. LocalBroadcastManager keeps them to
		// broadcasts inside this app.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.syratix.raadalkurdy.broadcast.STATE_CHANGED");
			filter.addAction("com.syratix.raadalkurdy.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.syratix.raadalkurdy.broadcast.POSITION_CHANGED");
			filter.addAction("com.syratix.raadalkurdy.broadcast.TRACK_CHANGED");
			filter.addAction("com.syratix.raadalkurdy.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("com.syratix.raadalkurdy.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.syratix.raadalkurdy.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.syratix.raadalkurdy.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.syratix.raadalkurdy.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				broadcastManager.registerReceiver(downloadReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.syratix.raadalkurdy.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.syratix.raadalkurdy.AudioCache.broadcast.LOADED");
			filter.addAction("com.syratix.raadalkurdy.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.syratix.raadalkurdy.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.syratix.raadalkurdy.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.syratix.raadalkurdy.AudioCache.broadcast.DELETED");
			filter.addAction("com.syratix.raadalkurdy.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.syratix.raadalkurdy.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// Does nothing until the audio service is bound; the connection callback calls it again.
		setupSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Asks the cache service to save pending changes while the reference is still set, then
	 * unbinds. The flags are cleared so the next onStart binds again, and the cached status and
	 * seek bar views are cleared so they are looked up afresh.
	 */
	@Override
	public void onStop() {
		super.onStop();

		AudioCacheService.requestSaveIfChanged(this, audioCacheService);

		if (serviceBound) {
			this.unbindService(audioServiceConnection);
			serviceBound = false;
			bindingRequested = false;
			audioService = null;
		}

		if (cacheBound) {
			this.unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The new intent replaces the old one, so later getIntent calls see it. A null playlist from
	 * the manager keeps the current one, and a missing TRACK_INDEX keeps the current track.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist newPlaylist = Podcast22290_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	/**
	 * Entries are added only when the cache service is bound and a playlist exists; otherwise the
	 * menu has just its header. Three cases follow: a downloadable item not yet cached, no bound
	 * audio service, and everything else (cached or not downloadable).
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if ((audioCacheService != null) && (playlist != null)) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			// Download, Download and play, Cancel and Stream depend on the cache state, and Pause
			// and Stop on the shown track being active. No Play entry is added in this branch, so
			// play comes from Stream or Download and play.
			if ((currentItem != null) && (currentItem.isDownloadable()) && !audioCacheService.isCachedFile(getCurrentTrackUrl()))
			{
				if (downloadsEnabled && canDownload(getCurrentTrackUrl())) {
					addMenuItemIfAbsent(menu, CONTEXTMENUID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, CONTEXTMENUID_DOWNLOAD, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentTrackUrl())) {
					addMenuItemIfAbsent(menu, CONTEXTMENUID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				if (canStream(getCurrentTrackUrl())) {
					addMenuItemIfAbsent(menu, CONTEXTMENUID_STREAM, R.string.audio_context_menu_stream);
				}

				// Pause needs the shown track active and playing; Stop also allows the paused
				// state.
				if (isSelectedTrackActive() && audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, CONTEXTMENUID_PAUSE, R.string.audio_context_menu_pause);
				}

				if (isSelectedTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfAbsent(menu, CONTEXTMENUID_STOP, R.string.audio_context_menu_stop);
				}
			} else if (audioService == null) {
				if (!isSelectedTrackActive() || !audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, CONTEXTMENUID_PLAY, R.string.audio_context_menu_play);
				}
			} else {
				if (!isSelectedTrackActive() || !audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, CONTEXTMENUID_PLAY, R.string.audio_context_menu_play);
				}

				if (isSelectedTrackActive() && audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, CONTEXTMENUID_PAUSE, R.string.audio_context_menu_pause);
				}

				if (isSelectedTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfAbsent(menu, CONTEXTMENUID_STOP, R.string.audio_context_menu_stop);
				}
			}

			// Rewind appears whenever the seek bar shows progress above zero, even if the shown
			// track is not the active one.
			if ((seekBar != null) && (seekBar.getProgress() > 0)) {
				addMenuItemIfAbsent(menu, CONTEXTMENUID_REWIND, R.string.audio_context_menu_rewind);
			}

			// Delete is offered for any cached file, whichever branch ran above.
			if (audioCacheService.isCachedFile(getCurrentTrackUrl())) {
				addMenuItemIfAbsent(menu, CONTEXTMENUID_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * The base class may already have added an entry with the same id, so each id is added at most
	 * once.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int menuId, int titleResId) {
		if (menu.findItem(menuId) == null) {
			menu.add(Menu.NONE, menuId, Menu.NONE, titleResId);
		}
	}

	/**
	 * Mirrors the options menu actions with the context ids 11 to 19; Play uses the preferred mode
	 * and Stream forces STREAM.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;

		switch (item.getItemId()) {
			case CONTEXTMENUID_PLAY:
				playWithMode(playMode);
				return true;
			case CONTEXTMENUID_PAUSE:
				if (isSelectedTrackActive()) {
					pausePlayback();
				}
				return true;
			case CONTEXTMENUID_STOP:
				if (isPlaylistPlaying()) {
					intent = new Intent("com.syratix.raadalkurdy.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case CONTEXTMENUID_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.requestDownload(getCurrentTrackUrl(), false);
				} else {
					intent = new Intent("com.syratix.raadalkurdy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.syratix.raadalkurdy.extra.FROM_URI", getCurrentTrackUrl());
					intent.putExtra("com.syratix.raadalkurdy.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			// Needs the item at trackIndex. A fresh request code from RequestCodes.next keeps this
			// PendingIntent from matching an earlier one, so the autoplay target is this playlist
			// and track.
			case CONTEXTMENUID_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						int requestCode = RequestCodes.next();

						PendingIntent pendingIntent = Podcast22290.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
						if (audioCacheService != null) {
							// The third argument true asks for autoplay after download, matching
							// the AUTOPLAY true extra sent when the service is not bound, which
							// also carries the PendingIntent.
							audioCacheService.downloadFile(getCurrentTrackUrl(), false, true, pendingIntent);
						} else {
							intent = new Intent("com.syratix.raadalkurdy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.syratix.raadalkurdy.extra.FROM_URI", getCurrentTrackUrl());
							intent.putExtra("com.syratix.raadalkurdy.extra.AUTOPLAY", true);
							intent.putExtra("com.syratix.raadalkurdy.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
					}
				}
				return true;
			case CONTEXTMENUID_STREAM:
				// Streams directly even if the preferred mode would download first.
				playWithMode(PlayMode.STREAM);
				return true;
			case CONTEXTMENUID_CANCEL_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentTrackUrl());
				}
				return true;
			case CONTEXTMENUID_DELETE:
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentTrackUrl());
				} else {
					intent = new Intent("com.syratix.raadalkurdy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.syratix.raadalkurdy.extra.FROM_URI", getCurrentTrackUrl());
					startService(intent);
				}
				return true;
			case CONTEXTMENUID_REWIND:
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if ((audioCacheService != null) && (playlist != null)) {
						AudioItem item2 = playlist.getCurrentItem();
						if (item2 != null) {
							audioCacheService.setProgress(item2.uri, 0);
						}
					}
					if ((getSeekBar() != null) && isSelectedTrackActive()) {
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Created with the activity on the main thread; the DELETED handler posts its delayed status
	 * refresh here.
	 */
	private final Handler handler = new Handler();
	/**
	 * Ids for the entries built in onCreateContextMenu and matched in onContextItemSelected; they
	 * differ from each other.
	 */
	private final static int CONTEXTMENUID_DOWNLOAD_AND_PLAY = 11;
	private final static int CONTEXTMENUID_DOWNLOAD = 12;
	private final static int CONTEXTMENUID_CANCEL_DOWNLOAD = 13;
	private final static int CONTEXTMENUID_STREAM = 14;
	private final static int CONTEXTMENUID_PLAY = 15;
	private final static int CONTEXTMENUID_PAUSE = 16;
	private final static int CONTEXTMENUID_STOP = 17;
	private final static int CONTEXTMENUID_REWIND = 18;
	private final static int CONTEXTMENUID_DELETE = 19;

	////////////////////////////////////////////////////////////////////////////////
	// Audio service
	////////////////////////////////////////////////////////////////////////////////

	FileDownloaderReceiver downloadReceiver = null;

	/**
	 * Handles download progress, cancellation and errors. Each broadcast is acted on only when its
	 * FROM_URI equals the shown track's URL, so downloads of other episodes do not change this
	 * page.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.syratix.raadalkurdy.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.syratix.raadalkurdy.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentTrackUrl())) {
					long progress = intent.getLongExtra("com.syratix.raadalkurdy.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.syratix.raadalkurdy.extra.TOTAL_BYTES", 0);
					// With a known total the text shows "x of y" and the bar is scaled through
					// TimeFormatter.toProgressUnits. Example: half the bytes gives the bar at
					// half; progress equal to total hides it. With total 0 only the downloaded
					// size is shown.
					if (total > 0) {
						showStatusText(TimeFormatter.formatDownloadProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						int progressUnits = TimeFormatter.toProgressUnits(progress);
						int totalUnits = TimeFormatter.toProgressUnits(total);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalUnits);
							downloadProgress.setProgress(progressUnits);
							downloadProgress.setVisibility((progressUnits < totalUnits) ? View.VISIBLE : View.GONE);
						}
					} else {
						showStatusText(TimeFormatter.formatDownloadedBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					// updateMenuItems invalidates the menu only when a visibility flips, so
					// frequent progress broadcasts do not rebuild it each time.
					updateMenuItems();
				}
			} else if ("com.syratix.raadalkurdy.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.syratix.raadalkurdy.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentTrackUrl())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.syratix.raadalkurdy.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.syratix.raadalkurdy.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentTrackUrl())) {
					String errorMessage = intent.getStringExtra("com.syratix.raadalkurdy.extra.ERROR_MESSAGE");
					// A non-empty error message is shown in the error_message format; otherwise
					// the generic ERROR label.
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						showStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	AudioCacheServiceReceiver cacheReceiver = null;

	/**
	 * Reacts to cache service events. Except for LOADED, which is keyed by file name, each action
	 * is matched against the shown track's URL.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.syratix.raadalkurdy.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.syratix.raadalkurdy.extra.FILENAME");
				if (filename != null) {
					// Only the two cache files this activity loads trigger a menu refresh.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast22290_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ("com.syratix.raadalkurdy.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.syratix.raadalkurdy.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentTrackUrl()))) {
					updateMenuItems();
				}
			} else if ("com.syratix.raadalkurdy.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.syratix.raadalkurdy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.syratix.raadalkurdy.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentTrackUrl()))) {
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheItem.CacheState.DOWNLOADED);
					// The state is set to DOWNLOADED; when the audio service is bound, its
					// position is saved with it. A position of -1 is taken as unknown.
					if ((audioCacheService != null) && (playlist != null)) {
						int currentPosition = -1;
						if (audioService != null) {
							currentPosition = audioService.getPosition();
						}
						if (currentPosition != -1) {
							audioCacheService.setProgressWithState(fromUri, currentPosition, CacheItem.CacheState.DOWNLOADED);
						} else {
							audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.syratix.raadalkurdy.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.syratix.raadalkurdy.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentTrackUrl()))) {
					// The deleted message stays for 4500 ms, then the runnable restores a playback
					// status (PLAYING or PAUSED) or the cache state. It reads the service fields
					// when it runs, so it uses whatever is bound then.
					showStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheItem.CacheState.PAUSED);
									} else if (audioCacheService != null) {
										showCacheStatus(audioCacheService.getState(getCurrentTrackUrl()));
									}
								} else if (audioCacheService != null) {
									showCacheStatus(audioCacheService.getState(getCurrentTrackUrl()));
								}
								updateMenuItems();
							}
						}, 4500);
					}

					Toast message = Toast.makeText(Podcast22290_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG); 
					message.show();
				}
			} else if ("com.syratix.raadalkurdy.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.syratix.raadalkurdy.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentTrackUrl()))) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.syratix.raadalkurdy.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.syratix.raadalkurdy.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentTrackUrl()))) {
					String errorMessage = intent.getStringExtra("com.syratix.raadalkurdy.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						showStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.syratix.raadalkurdy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action carries the URL under FILE rather than FROM_URI. The STATUS text is
				// parsed with CacheState.valueOf, which throws IllegalArgumentException for a name
				// that is not a constant.
				String playlistFile = intent.getStringExtra("com.syratix.raadalkurdy.extra.FILE");
				if ((playlistFile != null) && (playlistFile.length() > 0) && (playlistFile.equals(getCurrentTrackUrl()))) {
					String statusString = intent.getStringExtra("com.syratix.raadalkurdy.extra.STATUS");
					if (statusString != null) {
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
						showCacheStatus(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	AudioServiceReceiver audioReceiver = null;

	/**
	 * Follows the audio service: playback state, position, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.syratix.raadalkurdy.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.syratix.raadalkurdy.extra.STATE");
				int playerType = intent.getIntExtra("com.syratix.raadalkurdy.extra.PLAYER_TYPE", 0);
				AudioItem item2 = intent.getParcelableExtra("com.syratix.raadalkurdy.extra.CURRENT_ITEM");

				// State is applied only when the broadcast is from player type 2, the playlist's
				// current index is the shown track, and the sent item matches the playlist's
				// current item. Any other case resets this page to idle: progress at 0:00, play
				// button shown, time blinking.
				if ((playerType == 2)
					&& (playlist != null)
					&& (item2 != null) 
					&& (playlist.getCurrentIndex() == trackIndex)
					&& (item2.matches(playlist.getCurrentItem())))
				{
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					boolean isPlaying = state == AudioService.PlaybackState.Playing;
					setPlayPauseVisibility(isPlaying);

					if (isPlaying) {
						setupSeekBar();
						startBlink();
						String fileUrl = getCurrentTrackUrl();
						// resolveCacheState prefers the cache service's own state and falls back
						// to PLAYING only when that state is NONE.
						CacheItem.CacheState status = resolveCacheState(fileUrl, CacheItem.CacheState.PLAYING);
						showCacheStatus(status);
					} else if (state == AudioService.PlaybackState.Paused) {
						stopBlink();
						showCacheStatus(CacheItem.CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						// Stopped clears the seek bar and time to 0:00; the status uses the cache
						// state or STOPPED, which shows as empty text.
						resetProgress();
						startBlink();
						String fileUrl = getCurrentTrackUrl();
						CacheItem.CacheState status = resolveCacheState(fileUrl, CacheItem.CacheState.STOPPED);
						showCacheStatus(status);
					} else if (state == AudioService.PlaybackState.Preparing) {
						startBlink();
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if ((currentItem != null) && (currentItem.isDownloadable())) {
								// Buffering text appears only for a downloadable item the cache
								// does not hold; local or cached files start without it.
								if ((audioCacheService == null) || !audioCacheService.isCachedFile(currentItem.uri)) {
									showStatusText(getString(R.string.buffering));
								}
							}
						}
					}

					// The go-to-current-track item is refreshed only on Playing.
					if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					resetProgress();
					setPlayPauseVisibility(false);
					startBlink();
				}
			} else if ("com.syratix.raadalkurdy.broadcast.POSITION_CHANGED".equals(action)) {
				// For the shown file only, the seek bar and time follow the service position and
				// the cache stores it as saved progress.
				String fileUrl = intent.getStringExtra("com.syratix.raadalkurdy.extra.FILE");
				if (isCurrentFile(fileUrl)) {
					int seekPosition = intent.getIntExtra("com.syratix.raadalkurdy.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						showCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(fileUrl, seekPosition);
					}
				}
			} else if ("com.syratix.raadalkurdy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.syratix.raadalkurdy.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service when it moves to another index; the same index is ignored to
				// avoid reloading the page.
				int trackIndex = intent.getIntExtra("com.syratix.raadalkurdy.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast22290_Episode.this.trackIndex) {
					loadTrack(trackIndex);
				}
			} else if ("com.syratix.raadalkurdy.broadcast.ERROR".equals(action)) {
				// An error is shown only while the audio service is bound.
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Plays in the mode read from preferences at the time of the click.
	 */
	private class PlayClickListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			playWithMode(playMode);
		}
	}

	/**
	 * pausePlayback acts only when the shown track is the active one.
	 */
	private class PauseClickListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * serviceBound turns true once the connection delivers a service; bindingRequested marks a
	 * bind call already made. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindingRequested = false;
	private AudioService audioService;
	private LocalBroadcastManager broadcastManager;
	private AudioCacheService audioCacheService = null;
	/**
	 * Same pair of flags for the cache service connection.
	 */
	private boolean cacheBound = false;
	private boolean cacheBindRequested = false;

	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	private View buttonsView = null;
	private MenuItem gotoCurrentTrackItem = null;
	private MenuItem downloadItem = null;
	private MenuItem cancelDownloadItem = null;
	private MenuItem deleteItem = null;
	/**
	 * Found lazily by showStatusText and showCacheStatus; cleared in onStop.
	 */
	private TextView statusText = null;
	private ProgressBar downloadProgress = null;
	/**
	 * Read in onCreateOptionsMenu to keep or remove the share item.
	 */
	private boolean shareEnabled = false;
	private int toolbarSwatchColor;

	/**
	 * Used until onStart reads the preferred mode.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	private Playlist playlist = null;
	/**
	 * Index of the shown episode in playlist; -1 means none is shown, and getCurrentTrackUrl then
	 * returns an empty string.
	 */
	private int trackIndex = -1;

	private TextView timeCurrentText = null;
	private TextView timeTotalText = null;

	/**
	 * Replaced by applyTint as soon as onCreate runs.
	 */
	private int tintColor = -536870913;

	// Managing UI state

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		// The binder is cast to ServiceBinder and its serviceReference read; an empty reference
		// leaves serviceBound false and stops here.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null) {
				return;
			}

			serviceBound = true;

			setupSeekBar();

			// Reconciles playlists. An empty service gets this one; the same playlist adopts the
			// service's instance so index and state are shared; a different one replaces the
			// service's only when that is not Preparing, Playing or Paused, so another list's
			// playback continues.
			if (playlist != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					if (playlist.isSameAs(currentPlaylist)) {
						playlist = currentPlaylist;
					} else {
						if ((currentPlaylist.playbackState != AudioService.PlaybackState.Preparing)
							&& (currentPlaylist.playbackState != AudioService.PlaybackState.Playing)
							&& (currentPlaylist.playbackState != AudioService.PlaybackState.Paused))
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				// The service is now known, so the go-to and download items are re-evaluated.
				supportInvalidateOptionsMenu();
				if (audioService != null) {
					// When the service is paused on the shown item the time label stops blinking,
					// as the Paused broadcast would do.
					if ((playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused)) {
						AudioItem item2 = playlist.getCurrentItem();
						if ((item2 != null) && item2.matches(audioService.getCurrentItem())) {
							stopBlink();
						}
					}
				}
			} else {
				// With no playlist of its own this page adopts the service's, but only for player
				// type 2 and a playlist whose className equals this class name or whose
				// shortClassName is part of it; it then shows the playlist's current track.
				Playlist currentPlaylist = audioService.getPlaylist();
				if ((currentPlaylist != null) && (currentPlaylist.size() > 0) && (audioService.getPlayerType() == 2))
				{
					String className2 = getClass().getName();
					if (className2.equals(currentPlaylist.className) || className2.contains(currentPlaylist.shortClassName)) {
						playlist = currentPlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Called when the service process goes away; bindingRequested stays set, so onStart
			// does not bind again until onStop clears it.
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		// Loads the shared cache file and merges the podcast file into it, then shows the shown
		// track's cache state and menus. Saved progress is restored only when the service is not
		// on this track, because then the seek bar follows the service instead.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast22290_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						boolean isPlaying = (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
						if (!isPlaying) {
							restoreSavedProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Starting the service delivers the intent's action; binding follows if not yet bound, and the
	 * connection callback sets up the seek bar. When already bound, the seek bar is refreshed at
	 * once.
	 */
	private void startAudioService(Intent intent) {
		Context context = this;

		context.startService(intent);

		if (!serviceBound) {
			bindingRequested = true;
			context.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	/**
	 * False without the cache service. Example: ERROR, CANCELLED or NONE give true; QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING give false.
	 */
	private boolean canDownload(String fromUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getState(fromUri);
		return (status != CacheItem.CacheState.QUEUED)
			&& (status != CacheItem.CacheState.DOWNLOADING)
			&& (status != CacheItem.CacheState.DOWNLOADED)
			&& (status != CacheItem.CacheState.PLAYING);
		}

	/**
	 * False without the cache service, and false when the file is already streaming, downloading,
	 * downloaded, playing or paused.
	 */
	private boolean canStream(String fromUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getState(fromUri);
		return (status != CacheItem.CacheState.STREAMING)
			&& (status != CacheItem.CacheState.DOWNLOADING)
			&& (status != CacheItem.CacheState.DOWNLOADED)
			&& (status != CacheItem.CacheState.PLAYING)
			&& (status != CacheItem.CacheState.PAUSED);
	}

	/**
	 * True only in the DOWNLOADING state; QUEUED counts as false here.
	 */
	private boolean isDownloading(String fromUri) {
		if (audioCacheService == null) {
			return false;
		}
		return audioCacheService.getState(fromUri) == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Both queued and active downloads count, so Cancel is offered before transfer begins.
	 */
	private boolean isQueuedOrDownloading(String fromUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getState(fromUri);
		return (status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * NONE stands in when the cache service is not bound, so loadTrack then hides the download
	 * progress.
	 */
	private CacheItem.CacheState getCacheState(String fromUri) {
		if (audioCacheService != null) {
			return audioCacheService.getState(fromUri);
		}
		return CacheItem.CacheState.NONE;
	}

	/**
	 * An empty or null URL never matches, so with no track shown every broadcast is ignored.
	 */
	private boolean isCurrentFile(String fileUrl) {
		return (fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentTrackUrl());
	}

	/**
	 * The shown item's URL, or an empty string when there is no playlist or no item at trackIndex;
	 * receivers and menu tests compare against it.
	 */
	private String getCurrentTrackUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * The view is looked up once and reused until onStop clears it.
	 */
	private void showStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * STOPPED and READY show empty text; every other state shows its label from getLabel.
	 */
	private void showCacheStatus(CacheItem.CacheState cacheStatus) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if ((cacheStatus == CacheItem.CacheState.STOPPED) || (cacheStatus == CacheItem.CacheState.READY)) {
				statusText.setText("");
			} else {
				statusText.setText(cacheStatus.getLabel(this));
			}
		}
	}

	/**
	 * Shows the go-to item when the service holds this playlist and its current index differs from
	 * the shown track; the menu is invalidated only when the visibility changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoCurrentTrackItem != null) {
			boolean isVisible = gotoCurrentTrackItem.isVisible();
			boolean newVisible = (audioService != null) && (trackIndex != -1) && isPlaylistPlaying() && !isPlaylistAtTrack();
			if (isVisible != newVisible) {
				gotoCurrentTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * True only when the service holds the same playlist and its trackIndex equals the shown one;
	 * false whenever the service is not bound.
	 */
	private boolean isSelectedTrackActive() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
	}

	/**
	 * Applies the service's current state to the controls, with the same per-state steps as the
	 * STATE_CHANGED handler. Unlike that handler it does not check player type or that the service
	 * is on the shown track.
	 */
	private void syncWithService() {
		if (audioService != null) {
			setPlayPauseVisibility(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();

			if (state == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				startBlink();
				String fileUrl = getCurrentTrackUrl();
				CacheItem.CacheState status = resolveCacheState(fileUrl, CacheItem.CacheState.PLAYING);
				showCacheStatus(status);
			} else if (state == AudioService.PlaybackState.Paused) {
				stopBlink();
				showCacheStatus(CacheItem.CacheState.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startBlink();
				String fileUrl = getCurrentTrackUrl();
				CacheItem.CacheState status = resolveCacheState(fileUrl, CacheItem.CacheState.STOPPED);
				showCacheStatus(status);
			} else if (state == AudioService.PlaybackState.Preparing) {
				startBlink();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if ((currentItem != null) && (currentItem.isDownloadable())) {
						if ((audioCacheService == null) || !audioCacheService.isCachedFile(currentItem.uri)) {
							showStatusText(this.getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist, whatever its playback state; rewind and
	 * stop use it as their guard.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Clears the seek bar and time label to 0:00; the label still updates when the bar is missing.
	 */
	private void resetProgress() {
		SeekBar seekBar = getSeekBar();
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		showCurrentTime("0:00");	
	}

	private SeekBar seekBar = null;
	/**
	 * Looked up on first use; setupSeekBar also reassigns it and onStop clears it.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Example: cache state DOWNLOADED returns DOWNLOADED; NONE, or no cache service, returns the
	 * given default.
	 */
	private CacheItem.CacheState resolveCacheState(String fileUrl, CacheItem.CacheState defaultCacheState) {
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getState(fileUrl);
		}
		if (status == CacheItem.CacheState.NONE) {
			status = defaultCacheState;
		}
		return status;
	}

	/**
	 * True when the playlist's current index is the shown track.
	 */
	private boolean isPlaylistAtTrack() {
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * Needs the audio service bound; otherwise only the view lookup happens. For a seekable,
	 * active track the bar mirrors service duration and position and a one-second updater starts;
	 * otherwise the cache's saved progress is shown so a later play resumes from there.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null)) {
			boolean isSamePlaylist = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
			boolean isSameTrack = isSamePlaylist && (audioService.trackIndex == trackIndex);

			if (audioService.isSeekable() && isSameTrack) {
				seekBar.setMax(audioService.getDuration());
				int seekPosition = audioService.getPosition();
				String currentTimeString = "0:00";
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					currentTimeString = TimeFormatter.formatMillis(seekPosition);
				} else {
					seekBar.setProgress(0);
				}
				showCurrentTime(currentTimeString);

				int duration = audioService.getDuration();
				String totalTimeString = "0:00";
				if (duration > 0) {
					totalTimeString = TimeFormatter.formatMillis(duration);
				}
				showTotalTime(totalTimeString);

				if (audioService.isPlaying()) {
					// progressUpdater reposts itself each second while playback continues.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem currentItem = null;
				if (playlist != null) {
					currentItem = playlist.getItem(trackIndex);
				}
				if ((audioCacheService != null) && (currentItem != null)) {
					int savedPosition = audioCacheService.getProgress(currentItem.uri);
					String currentTimeString = "0:00";
					if (savedPosition > 0) {
						seekBar.setProgress(savedPosition);
						currentTimeString = TimeFormatter.formatMillis(savedPosition);
					} else {
						seekBar.setProgress(0);
					}
					showCurrentTime(currentTimeString);
				} else {
					seekBar.setProgress(0);
				}
			}
			// User drags seek the service only when the shown track is active, but progress is
			// always saved, so getSeekPosition passes it to the next play.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && (audioService != null)) {
						boolean isSamePlaylist = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
						boolean isSameTrack = isSamePlaylist && (audioService.trackIndex == trackIndex);

						if (isSameTrack) {
							audioService.seekTo(progress);
						}
						showCurrentTime(TimeFormatter.formatMillis(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentTrackUrl(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// The pause button shows only when the service is playing the shown track.
			boolean isPlaying = audioService.isPlaying() && isSameTrack;
			setPlayPauseVisibility(isPlaying);
		}
	}

	/**
	 * The buttons container swaps its click listener to match the visible button, so a tap
	 * anywhere in it plays or pauses.
	 */
	private void setPlayPauseVisibility(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		// Set the click action based on state.
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		// Set the visibility based on state.
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Tracks whether any visibility changed and invalidates the menu at most once, so repeated
	 * broadcasts with no change cost no menu rebuild.
	 */
	private void updateMenuItems() {
		boolean invalidateOptions = false;
		// The same conditions as onPrepareOptionsMenu, which runs after each invalidation.
		if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
			String fileUrl = getCurrentTrackUrl();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean isDownloadableItem = ((currentItem != null) && (currentItem.isDownloadable()) && (!audioCacheService.isCachedFile(fileUrl)));

			if (downloadItem != null) {
				boolean isDownloadVisible = downloadItem.isVisible();
				boolean newDownloadVisible = isDownloadableItem && canDownload(fileUrl);
				if (isDownloadVisible != newDownloadVisible) {
					downloadItem.setVisible(newDownloadVisible);
					invalidateOptions = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isCancelDownloadVisible = cancelDownloadItem.isVisible();
				boolean newCancelDownloadVisible = isDownloadableItem && isQueuedOrDownloading(fileUrl);
				if (isCancelDownloadVisible != newCancelDownloadVisible) {
					cancelDownloadItem.setVisible(newCancelDownloadVisible);
					invalidateOptions = true;
				}
			}
			if (deleteItem != null) {
				boolean isDeleteVisible = deleteItem.isVisible();
				boolean newDeleteVisible = (currentItem != null) && currentItem.isDownloadable() && audioCacheService.isCachedFile(getCurrentTrackUrl());
				if (isDeleteVisible != newDeleteVisible) {
					deleteItem.setVisible(newDeleteVisible);
					invalidateOptions = true;
				}
			}
		} else {
			if ((downloadItem != null) && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidateOptions = true;
			}
			if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidateOptions = true;
			}
			if ((deleteItem != null) && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidateOptions = true;
			}
		}
		if (invalidateOptions) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Does nothing, and leaves trackIndex unchanged, when there is no playlist or no item at the
	 * index. Otherwise sets the field first, since the helpers called below read it.
	 */
	private void loadTrack(int trackIndex) {
		String title = "";
		String subtitle = "";
		String trackText = "";
		String dateText = "";
		String description = "";
		String shortDescription = "";

		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				this.trackIndex = trackIndex;
				title = item.title;
				description = item.description;

				// The date is shown relative to now at minute resolution with abbreviations; a
				// string DateParser cannot read is shown as it is.
				if ((item.pubDate != null) && (item.pubDate.length() > 0)) {
					Date itemDate = DateParser.parse(item.pubDate);
					Date now = new Date();

					if (itemDate != null) {
						dateText = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateText = item.pubDate;
					}
				}

				// Set the header text.
				TextView titleTextView = (TextView) findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(title);
				}

				// Set the sub-header text.
				TextView trackTextView = (TextView) findViewById(R.id.track_text);
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) findViewById(R.id.artist_text);

				if ((this.trackIndex != -1) && (playlist != null)) {
					// Position is shown one-based. Example: trackIndex 0 in a playlist of 12 gives
					// the x_of_y string with 1 and 12.
					trackText = this.getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackTextView != null) {
						trackTextView.setText(trackText);
						trackTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackTextView != null) {
						trackTextView.setVisibility(View.GONE);
					}
				}

				TextView dateTextView = (TextView) findViewById(R.id.date_text);
				if ((dateText != null) && (dateText.length() > 0)) {
					if (dateTextView != null) {
						dateTextView.setText(dateText);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
				}

				// Set the description text.
				TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
				if (descriptionTextView != null) {
					// A null description shows no_description; an empty one stays empty.
					if (description == null) {
						description = this.getString(R.string.no_description);
					}
					descriptionTextView.setText(description);
				}

				// Set the artist text.
				subtitle = shortDescription;
				if (subtitle.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(subtitle);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				// Shows the new item's cache state; the download bar stays only while this file is
				// DOWNLOADING; the seek bar takes the saved progress.
				updateCacheStatus(item.uri);
				if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				restoreSavedProgress(item.uri);

				// Duration in seconds gives the total label and a seek bar maximum in
				// milliseconds. Example: 90 gives max 90000. Zero or less leaves both unchanged.
				if (item.durationSeconds > 0) {
					showTotalTime(TimeFormatter.formatDuration(item.durationSeconds));
					if (getSeekBar() != null) {
						seekBar.setMax(item.durationSeconds * 1000);
					}
				}
				// Menus and play controls are refreshed last, once trackIndex and the views hold
				// the new track.
				updateGotoTrackItem();
				updateMenuItems();
				syncWithService();

				{
					String currentTitle = getActivityTitleForAnalytics();
					String parentName = "Podcast (" + AppUtils.getParentName(this, this.parentIndex) + ")";
				}
			}
		}
	}

	/**
	 * Does nothing while the cache service is not bound.
	 */
	private void updateCacheStatus(String fileUrl) {
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getState(fileUrl);
			showCacheStatus(status);
		}
	}

	/**
	 * Cached after the first lookup; startBlink needs this field set before it will run.
	 */
	private void showCurrentTime(String text) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(text);
		}
	}

	/**
	 * Cached after the first lookup, like the current-time label.
	 */
	private void showTotalTime(String text) {
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(text);
		}
	}

	/**
	 * Acts only when the service is on the shown track. The cache state is set to PAUSED before
	 * the PAUSE action intent is sent.
	 */
	private void pausePlayback() {
		boolean isPlaying = (audioService != null) && (playlist != null) && ((playlist.isSameAs(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex));

		if (isPlaying) {
			if (audioCacheService != null) {
				audioCacheService.setState(getCurrentTrackUrl(), CacheItem.CacheState.PAUSED);
			}

			// Ask the audio service to pause.
			Intent startIntent = new Intent("com.syratix.raadalkurdy.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
			startService(startIntent);
		}
	}

	/**
	 * Local and resource files play at once. Cached downloadable files play from the cache, and
	 * STREAM mode plays straight from the URL. In any other mode the file is downloaded first with
	 * autoplay on. Without a bound cache service, a remote downloadable item only produces a
	 * toast. A live stream, or another remote item that cannot be downloaded, streams at once.
	 */
	private void playWithMode(PlayMode mode) {
		// An index outside the playlist does nothing. A bound service is given this playlist and
		// marked updated before any PLAY intent arrives.
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlaylistUpdated(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (!item.isLocalFile() && !item.isResourceFile()) {
					if (!item.isLiveStream() && item.isDownloadable()) {
						if (audioCacheService != null) {
							// Already cached: play the local copy.
							if (audioCacheService.isCachedFile(item.uri)) {
								// The seek bar position, from saved progress or a drag, is sent as
								// SEEK_TO and saved in the cache. The status reads STREAMING if
								// the service is streaming this very file, otherwise PLAYING.
								Intent intent = new Intent("com.syratix.raadalkurdy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.syratix.raadalkurdy.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.syratix.raadalkurdy.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.syratix.raadalkurdy.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(item.uri, seekPosition);
								showCacheStatus(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								startAudioService(intent);
								return;
							}
							if (mode == PlayMode.STREAM) {
								// Same intent as the cached case. The status reads PLAYING if the
								// service already plays this file from cache, otherwise STREAMING.
								Intent intent = new Intent("com.syratix.raadalkurdy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.syratix.raadalkurdy.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.syratix.raadalkurdy.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.syratix.raadalkurdy.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(item.uri, seekPosition);
								showCacheStatus(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
								startAudioService(intent);
								return;
							}
							// Otherwise download first; playback starts from the cache.
							if (canDownload(item.uri)) {
								// Reached only when canDownload allows it; when the file is
								// QUEUED, DOWNLOADING, DOWNLOADED without a cached copy, or
								// PLAYING, the method ends without playing.
								String fileUrl = item.uri;
								if ((fileUrl != null) && (fileUrl.length() > 0)) {
									// The download needs external storage; without it a toast is
									// shown and nothing starts.
									if (StorageUtils.isExternalStorageAvailable()) {
										audioCacheService.setProgress(item.uri, getSeekPosition());
										// The play intent asks the cache service to start playback
										// once the download finishes. A false return means the
										// request was refused, and the user is told.
										PendingIntent pendingIntent = Podcast22290.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next());
										if (!audioCacheService.downloadFile(fileUrl, false, true, pendingIntent)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										return;
									}
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
								// Reached after the storage toast or an empty URL; nothing plays.
								return;
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					} else {
						// Live streams and items that cannot be downloaded stream at once, and no
						// SEEK_TO extra is sent.
						Intent intent = new Intent("com.syratix.raadalkurdy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.syratix.raadalkurdy.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.syratix.raadalkurdy.extra.PLAYER_TYPE", 2);
						showCacheStatus(CacheItem.CacheState.STREAMING);
						startAudioService(intent);
					}
				} else {
					// Local and resource files play at once from the seek bar position, which is
					// also saved when the cache service is bound.
					Intent intent = new Intent("com.syratix.raadalkurdy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.syratix.raadalkurdy.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.syratix.raadalkurdy.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.syratix.raadalkurdy.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekPosition);
					}
					showCacheStatus(CacheItem.CacheState.PLAYING);
					startAudioService(intent);
				}
			}
		}
	}

	/**
	 * Only a positive saved value is applied; zero or no cache service leaves the bar as it is.
	 */
	private void restoreSavedProgress(String fileUrl) {
		if (audioCacheService != null) {
			int savedProgress = audioCacheService.getProgress(fileUrl);
			if (savedProgress > 0) {
				SeekBar seekBar = getSeekBar();
				if (seekBar != null) {
					seekBar.setProgress(savedProgress);
					showCurrentTime(TimeFormatter.formatMillis(savedProgress));
				}
			}
		}
	}

	/**
	 * Returns 0 when the seek bar cannot be found.
	 */
	private int getSeekPosition() {
		SeekBar seekbar = getSeekBar();
		if (seekbar != null) {
			return seekbar.getProgress();
		}
		return 0;
	}

	/**
	 * Updates the bar from the service position while the shown track is active, and reposts
	 * itself every 1000 ms only while playing. Pausing, stopping, losing the service or onStop
	 * clearing seekBar ends the chain.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isSamePlaylist = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
				boolean isSameTrack = isSamePlaylist && (audioService.trackIndex == trackIndex);

				if (isSameTrack) {
					int seekPosition = audioService.getPosition();

					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						showCurrentTime(TimeFormatter.formatMillis(seekPosition));
					} else {
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Each timer tick flips the current-time label between visible and invisible; nothing happens
	 * until that label has been looked up.
	 */
	private boolean blinkVisible = false;
	private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentText != null) {
				if (blinkVisible) {
					timeCurrentText.setVisibility(View.VISIBLE);
				} else {
					timeCurrentText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Stops the ticks; the label keeps whatever visibility the last tick left.
	 */
	private void stopBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	/**
	 * Needs the current-time label already found; otherwise blinking does not start. The label is
	 * made visible at once so the cycle begins shown.
	 */
	private void startBlink() {
		if ((blinkTimer != null) && (timeCurrentText != null)) {
			blinkTimer.start();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	// Button listeners
	////////////////////////////////////////////////////////////////////////////////

	private PlayClickListener playClickListener = new PlayClickListener();
	/**
	 * Built with the activity, before onCreate wires them to the buttons; setPlayPauseVisibility
	 * swaps them on the buttons container.
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener();

	////////////////////////////////////////////////////////////////////////////////
	// Tinting
	////////////////////////////////////////////////////////////////////////////////

	private void applyTint(int tintColor) {
		// White means "use the toolbar theme's swatch colour"; if that theme attribute resolves to
		// 0 the previous tintColor is kept. The colour tints the play and pause icons with SRC_IN
		// and colours the time, status, track and date texts.
		if (tintColor == Color.WHITE) {
			int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.tintColor = ThemeUtils.getSwatchColor(ThemeUtils.getThemeColor(this, themeId));
			}
		} else {
			this.tintColor = tintColor;
		}

		final ImageView playButton2 = (ImageView) findViewById(R.id.play);
		if (playButton2 != null) {
			playButton2.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButton2 = (ImageView) findViewById(R.id.pause);
		if (pauseButton2 != null) {
			pauseButton2.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeText2 = (TextView) findViewById(R.id.time_current);
		if (timeText2 != null) {
			timeText2.setTextColor(this.tintColor);
		}
		TextView statusText2 = (TextView) findViewById(R.id.status_text);
		if (statusText2 != null) {
			statusText2.setTextColor(this.tintColor);
		}
		TextView timeTotalText2 = (TextView) findViewById(R.id.time_total);
		if (timeTotalText2 != null) {
			timeTotalText2.setTextColor(this.tintColor);
		}
		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackTextView != null) {
			trackTextView.setTextColor(this.tintColor);
		}
		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateTextView != null) {
			dateTextView.setTextColor(this.tintColor);
		}
	}
}
