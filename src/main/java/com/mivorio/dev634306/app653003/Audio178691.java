/*
 * Shows one fixed track list, drives a bound playback service and a bound cache service from it,
 * and keeps the on-screen controls in step with their broadcasts. The list comes either straight
 * from four resource arrays, or from a playlist manager service that loads or expands it and
 * answers with broadcasts that PlaylistManagerReceiver turns into a new playlist, pushed to the
 * playback service through updateServicePlaylist. The fields playlist, audioService and
 * cacheService are shared by every handler. onStart binds both services and registers four
 * receivers, and onStop saves, cancels, unbinds and unregisters in the reverse direction. Context
 * menu actions lead either to cache downloads or, for sound settings, through a write-settings
 * check and a storage permission check before setAsSound runs. Track info goes from
 * showDialog(DLG_GETTING_TRACK_INFO) to onPrepareDialog, which starts a loader task, and then to
 * showTrackInfo, which fills the trackInfo fields and opens DLG_SHOW_TRACK_INFO.
 */
package com.mivorio.dev634306.app653003;

import android.Manifest;
import android.app.Dialog;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio178691 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.AudioRowListener, PlaylistAdapter.AudioRowContextListener {

	/**
	 * Receiver for the playback service's state, title, position and error broadcasts; it is
	 * registered in onStart and unregistered in onStop, so it only acts while the activity is
	 * started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isPlayingPlaylist is also false while the service is not yet bound or no playlist
			// exists, so every broadcast that arrives before binding is dropped as well.
			if (isPlayingPlaylist() == false) {
				// This means the user has started playing a different list.
				// We ignore AudioService broadcasts.
				return;
			}
			if ("com.mivorio.dev634306.app653003.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev634306.app653003.extra.STATE");
				// Enum valueOf throws if the STATE extra is missing or names no PlaybackState, so
				// the service must always send a valid constant name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Paused shows the play button and starts blinking the current time label; the
					// blinker keeps toggling the label until a Playing, Preparing or Stopped state
					// stops it.
					case Paused: {
						updatePlayPauseButtons(false);
						if (statusBlinker != null) {
							statusBlinker.start();
						}
					}
					break;
					// updateSeekBar also reads the position and duration and schedules
					// progressUpdater while playing; stopping the blinker alone could leave the
					// label hidden, so it is forced visible.
					case Playing: {
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (statusBlinker != null && currentTimeView != null) {
							statusBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;
					// Preparing starts a new track: the title is taken from the service, the pause
					// button shown, and progress and time reset to zero before the first
					// POSITION_CHANGED arrives.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (statusBlinker != null && currentTimeView != null) {
							statusBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
					}

					break;
					// onStop nulls seekBar, so it is looked up again here before resetting it.
					case Stopped: {
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						updatePlayPauseButtons(false);
						if (statusBlinker != null && currentTimeView != null) {
							statusBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);

						}
						// The title is blanked on stop, unless it already shows the no-track text,
						// which is left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
					default: {
					}
					break;
				}

				// Rows show per-track playback state, so each state change redraws the whole list;
				// recyclerView is set in onCreate and is assumed present here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev634306.app653003.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev634306.app653003.extra.NOW_PLAYING_TEXT");
				// An empty or missing title falls back to the no-track text; a non-empty title is
				// replaced by an empty one when the service is stopped and the label does not
				// already show the no-track text.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev634306.app653003.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position defaults to 0 when the extra is missing; the same value drives
					// both the seek bar and the time label.
					int position = intent.getIntExtra("com.mivorio.dev634306.app653003.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev634306.app653003.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev634306.app653003.broadcast.ERROR".equals(action)) {
				// An error message takes the place of the track title; a broadcast without a
				// message changes nothing.
				String message = intent.getStringExtra("com.mivorio.dev634306.app653003.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}


	/**
	 * Receiver for the playlist manager service; it turns load and expand results into the
	 * activity's playlist and pushes it to the playback service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev634306.app653003.Audio178691.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Must be computed before playlist is replaced below, because isSamePlaylist() compares
				// against the old list. It is also true when the service has no list yet.
				boolean wasPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read before the new list arrives so the replacement list carries the
				// user's saved shuffle and repeat modes rather than whatever the stored file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the list over through a static getter, not through the intent,
				// so the manager must set it before sending this broadcast.
				Playlist newPlaylist = Audio178691_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// updateServicePlaylist runs before updateTrackList so the service's current
					// index is carried into the new list before the rows are drawn.
					updateServicePlaylist(playlist);
					updateTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded list is written back through the manager, which also
					// refreshes what the manager's static slot holds.
					savePlaylist();
					// wasPlaying is only true when audioService was non-null, so the dereference
					// here is guarded by that computation.
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.nextTrackIndex = 0;
					}
					updateSeekBar();

					// Reloading the list while paused restarts the blinking time label, matching
					// what the Paused broadcast does.
					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (statusBlinker != null) {
							statusBlinker.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev634306.app653003.Audio178691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list could be loaded, the list is rebuilt from the resource
				// arrays, which also shows the refresh progress until PLAYLIST_EXPANDED or an
				// expand error arrives.
				expandPlaylist();
			}
			else if ("com.mivorio.dev634306.app653003.Audio178691.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as PLAYLIST_LOADED but without saving, since expandPlaylist
				// already asks the manager to save after expanding, and without the seek bar and
				// blinker updates.
				boolean wasPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio178691_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					updateTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.nextTrackIndex = 0;
					}
				}
				// Progress is hidden even when the manager returned no list, so the spinner never
				// outlives an expansion.
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev634306.app653003.Audio178691.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev634306.app653003.Audio178691.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect, hiding the refresh progress; other statuses
				// and a missing status extra are ignored, and an unknown status name makes valueOf
				// throw.
				String statusCode = intent.getStringExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshProgress();
						}
						break;
					}
				}
			}
		}
	}


	/**
	 * Receiver for the cache service's status filter; it redraws the rows and, for a download
	 * started with AUTOPLAY, plays that track once the broadcast names it.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The rows show what the cache holds now; a track cached with AUTOPLAY plays once it is there.
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
			// The track is found by its URI; no playlist or an unknown URI gives -1, which
			// suppresses playback below.
			int index = playlist != null ? playlist.indexOf(intent.getStringExtra("com.mivorio.dev634306.app653003.extra.FROM_URI")) : -1;
			if (intent.getBooleanExtra("com.mivorio.dev634306.app653003.extra.AUTOPLAY", false) && index != -1) {
				playTrack(index);
			}
		}
	}


	/**
	 * Connection to the playback service; once connected it reconciles the activity's list with
	 * whatever list the service already holds.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceReference, so this cast requires the
			// service to return a ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updateSeekBar();
			// A paused service shows a blinking time label.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (statusBlinker != null) {
					statusBlinker.start();
				}
			}

			// If the service holds no list or an empty one, it is given ours with play-next
			// switched off; if it holds the same list, the activity adopts the service's instance
			// so its current index and shuffle order match what is playing.
			if (playlist != null && audioService != null) {
				Playlist existingPlaylist = audioService.getPlaylist();
				if (existingPlaylist == null || existingPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.nextTrackIndex = 0;
					audioService.setPlayNextTrack(false);
				}
				else {
					if (playlist.isSamePlaylist(existingPlaylist)) {
						playlist = existingPlaylist;
						audioService.nextTrackIndex = 0;
						audioService.setPlayNextTrack(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(existingPlaylist);
						}
					}
				}

				// A pending refresh starts the first track once the service can accept it, then
				// clears so it runs only once.
				if (pendingRefresh == true) {
					playTrack(0);
					pendingRefresh = false;
				}
			}

			// Indicators are redrawn after binding so they show the saved modes with the current
			// theme colours.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}


		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service; each connection selects this activity's cache file and
	 * starts a CacheSyncTask over the list.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// The cache is switched to CACHE_FILE before the sync starts, because the sync reads
			// entries from whichever cache is active.
			cacheService.switchCache(CACHE_FILE);
			cacheTask = new CacheSyncTask();
			// The task reads the activity's fields directly, so the activity must be set before
			// execute.
			cacheTask.activity = Audio178691.this;
			cacheTask.execute();
		}


		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Disconnecting the cache also drops any pending CacheLoadTask.
			pendingTask = null;
		}
	};


	/**
	 * Inflated body of the track info dialog, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold the dialog's text between fillTrackInfo and onPrepareDialog, and
	 * are saved and restored so the dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is saved in the instance state, and a non-null value on
	 * restore marks the info dialog as being restored.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI whose status page last failed to load; hasNewHtml compares against it. It is volatile so
	 * a write from another thread is seen here.
	 */
	volatile String lastBadHtml;


	/**
	 * Builds the share text for an item: the title, then a parenthesised list of artist, album and
	 * year joined by commas, then the URI when the item is sharable.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Worked example: title "Song", artist "A", no album, year "1999" gives "Song (A,
				// 1999)"; only album "B" gives "Song (B)"; none of the three gives just "Song".
				if (haveArtist || haveAlbum || haveYear) {
					text += " (";
					if (haveArtist) {
						text += artist;
						if (haveAlbum) {
							text += ", " + album;
						}
						if (haveYear) {
							text += ", " + year;
						}
					}
					else if (haveAlbum) {
						text += album;
						if (haveYear) {
							text += ", " + year;
						}
					}
					else if (haveYear) {
						text += year;
					}
					text += ")";
				}
				if (item.isSharable()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
			else {
				text = "";
			}
		}

		// An empty text stays empty, so callers fall back to the app name.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}


	/**
	 * Resolved in onCreate when still -1; used to fall back to the app name in share text.
	 */
	int appNameId = -1;
	/**
	 * The pending pair remembers which sound type (1 ringtone, 2 notification, 3 alarm) and which
	 * row a permission request was for, across the dialog, system screen and permission callback;
	 * -1 means none.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;


	/**
	 * Runs setAsSound right away when storage writing is already granted; otherwise it requests
	 * the permission with the type as request code, so onRequestPermissionsResult finishes the job
	 * using pendingItemIndex.
	 */
	private void checkStoragePermission(final int type, final int itemIndex) {
		pendingRequestCode = type;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale dialog uses one listener for both buttons, so the switch on which
				// decides whether to request or to forget the pending action.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// OK requests the permission with pendingRequestCode, which was set
							// just above from type.
							case DialogInterface.BUTTON_POSITIVE: {
								// Prompt the user once explanation has been shown
								ActivityCompat.requestPermissions(Audio178691.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							}
							break;
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
							break;
							default: {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			// We already have the required permission.
			switch (type) {
				// Type codes map 1, 2 and 3 to the ringtone, notification and alarm sound types;
				// any other code does nothing but still clears the pending pair.
				case 1: {
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				case 2: {
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				case 3: {
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			// The pending pair is cleared after a direct run, because no callback will arrive to
			// clear it.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}


	/**
	 * Asks the manager to load the saved list file, passing maxAge in milliseconds; the result
	 * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev634306.app653003.Audio178691.PlaylistManager.action.LOAD", null, this, Audio178691_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.FILENAME", "Audio178691_playlist.json");
		intent.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}


	/**
	 * Fills the dialog fields from an item and optional stream status; artist, album and year are
	 * always emptied, so those sections are hidden by onPrepareDialog.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo info) {
		// A null info and the TrackInfo.empty() instance, compared by reference, both give the
		// title-only form with no status text.
		if (info != null && info != TrackInfo.empty()) {
			String nl = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				// With a stream song title the dialog title becomes the item title, a blank line,
				// then the song title, using the platform line separator.
				trackInfoTitle = item.title + nl + nl + info.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			// The status text is five lines: online or offline from a non-zero serverStatus,
			// current and unique listeners, peak, maximum listeners, and bitrate.
			trackInfoShoutcast = (info.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl + getString(R.string.metadata_max_listeners, info.maxListeners)
					+ nl + getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}


	/**
	 * Finishes a track info request: the task and pending item are cleared first so a save no
	 * longer records a pending fetch, then the dialog swap runs on the handler's thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// The progress dialog is removed, not just dismissed, so the next fetch gets a
					// freshly created one and onPrepareDialog runs again.
					removeDialog(DLG_GETTING_TRACK_INFO);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DLG_SHOW_TRACK_INFO);
					// A stream whose status page could not be read is reported.
					if (!hasNewHtml(item.uri)) new Audio178691_TrackInfoErrorRunnable(Audio178691.this).run();
				}
			});
		}
	}


	/**
	 * True for a non-null URI that differs from the last failing one; while lastBadHtml is null,
	 * any non-null URI counts as new.
	 */
	private boolean hasNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}


	/**
	 * Hands a new list to the playback service while keeping the track it is on; when the service
	 * is playing a different list, the service is left untouched.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist lastPlaying = audioService.getPlaylist();
			if (lastPlaying != null) {
				Playlist.validate();
				// The early return happens only when the service's list matches neither the
				// current playlist field nor the new list, so an unrelated list the user started
				// elsewhere keeps playing.
				if (!lastPlaying.matches(playlist)) {
					if (!lastPlaying.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own current index is trusted only if its item equals the item
					// the service reports; otherwise the new list is searched for the item, then
					// for its URI.
					int currentIndex = lastPlaying.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(lastPlaying.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied into the list, which savePlaylistState
				// later stores under PREF_STATE.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.nextTrackIndex = 0;
		}
	}


	/**
	 * True when the list is built by the manager service rather than straight from resources; it
	 * decides loading, saving and refreshing on restart and stop, and is kept in the instance
	 * state.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next bind or list update starts track 0, then the flag is cleared.
	 */
	private boolean pendingRefresh;
	private boolean retainedInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;


	/**
	 * Rows report negative indices, which are ignored; any other index is played through
	 * playTrack.
	 */
	@Override
	public void onTrackClicked(final int index) {
		if (index >= 0) {
			playTrack(index);
		}
	}


	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs a phone radio; notification, alarm and share entries only
			// need their enabled flags.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(NOTIFICATION_SOUND_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(ALARM_SOUND_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
			}
			if (item != null && item.isCacheable()) {
				String[] cacheItems = getResources().getStringArray(R.array.audio_cache_context_menu);
				// Adds nine cache actions with group ids 11 through 19, each labelled from the
				// array at group minus 11; for example group 14 uses entry 3, so the array needs
				// at least nine entries.
				for (int group = DOWNLOAD_FOR_LATER; group <= DELETE_FILE; group++) menu.add(group, index, 0, cacheItems[group - DOWNLOAD_FOR_LATER]);
			}
		}
	}


	/**
	 * Dispatches on the group id with the row index taken from the item id; an id of -1 means the
	 * item is not one of this activity's row entries and goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				// Track info stores the item and opens the progress dialog; onPrepareDialog then
				// picks the item up and starts the matching loader.
				case TRACK_INFO_GROUP: {
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							trackItem.type.isLiveStream();
							pendingTrackItem = trackItem;
							showDialog(DLG_GETTING_TRACK_INFO);
						}
					}
					handled = true;
				}
				break;
				// Setting a sound first needs the write-settings grant, then storage permission;
				// each step remembers type and index so the chain can resume after a system screen
				// or dialog.
				case RINGTONE_GROUP: {
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(1, index);
						}
						else {
							requestWriteSettingsPermission(1, index);
						}
					}
					handled = true;
				}
				break;
				case NOTIFICATION_SOUND_GROUP: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(2, index);
						}
						else {
							requestWriteSettingsPermission(2, index);
						}
					}
					handled = true;
				}
				break;
				case ALARM_SOUND_GROUP: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(3, index);
						}
						else {
							requestWriteSettingsPermission(3, index);
						}
					}
					handled = true;
				}
				break;
				case SHARE_GROUP: {
					Intent sendIntent = null;
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(index);
							if (currentItem != null) {
								String nowPlaying = buildNowPlayingText(currentItem);
								// An item that yields no text shares the app name instead, so the
								// send intent never carries empty text.
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
								}

								sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
					handled = true;
				}
				break;
				case PLAY_CURRENT: {
					playTrack(index);
					handled = true;
				}
				break;
				case PLAY: {
					playTrack(index);
					handled = true;
				}
				break;
				case PAUSE: {
					// Pause and stop only act when the row is the current track of the list the
					// service is playing; for other rows the entry is consumed without effect.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index) == true) {
						audioService.nextTrackIndex = 0;
						audioService.setPlayNextTrack(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					handled = true;
				}
				break;
				case STOP: {
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index) == true) {
						audioService.nextTrackIndex = 0;
						audioService.setPlayNextTrack(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					handled = true;
				}
				break;
				// Resume rewinds to the start: for the playing track the service seeks to 0 and
				// the stored cache progress is zeroed; for other lists only the stored progress is
				// zeroed, which needs the cache service.
				case RESUME: {
					boolean canResume = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index) == true) {
							canResume = true;
							audioService.nextTrackIndex = 0;
							audioService.setPlayNextTrack(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getTrackId(index), 0);
							}
						}
						else {
							if (cacheService != null) {
								canResume = true;
								cacheService.setProgress(playlist.getTrackId(index), 0);
							}
						}

						if (canResume == true) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					handled = true;
				}
				break;
				// Both download entries skip live streams and items that cannot be cached; with
				// the cache service bound they call it directly, otherwise they start it with an
				// intent whose AUTOPLAY extra differs between the two.
				case DOWNLOAD_FOR_LATER: {
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(index);
						if (currentItem != null && currentItem.isCacheable() && currentItem.type.isLiveStream() == false) {
							if (cacheService != null) {
								cacheService.startDownload(currentItem.uri, false, true);
							}
							else {
								Intent downloadIntent = new Intent("com.mivorio.dev634306.app653003.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev634306.app653003.extra.FROM_URI", currentItem.uri);
								// With AUTOPLAY true, AudioCacheServiceReceiver plays the track
								// when the cache service broadcasts about this URI.
								downloadIntent.putExtra("com.mivorio.dev634306.app653003.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
						}
					}
					handled = true;
				}
				break;
				case DOWNLOAD: {
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(index);
						if (currentItem != null && currentItem.isCacheable() && currentItem.type.isLiveStream() == false) {
							if (cacheService != null) {
								cacheService.startDownload(currentItem.uri, false, false);
							}
							else {
								Intent downloadIntent = new Intent("com.mivorio.dev634306.app653003.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev634306.app653003.extra.FROM_URI", currentItem.uri);
								downloadIntent.putExtra("com.mivorio.dev634306.app653003.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					handled = true;
				}
				break;
				// Cancelling needs the bound cache service; there is no intent fallback, so while
				// unbound the entry does nothing.
				case STOP_DOWNLOAD: {
					if (playlist != null && cacheService != null) {
						AudioItem cancelItem = playlist.getItem(index);
						if (cancelItem != null) {
							cacheService.cancelDownload(cancelItem.uri);
						}
					}
					handled = true;
				}
				break;
				// Deleting works bound or unbound, falling back to a DELETE intent carrying the
				// item's URI.
				case DELETE_FILE: {
					if (playlist != null) {
						AudioItem deleteItem = playlist.getItem(index);
						if (deleteItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(deleteItem.uri);
							}
							else {
								Intent deleteIntent = new Intent("com.mivorio.dev634306.app653003.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev634306.app653003.extra.FROM_URI", deleteItem.uri);
								startService(deleteIntent);
							}
						}
					}
					handled = true;
				}
				break;
				default: {
					handled = super.onContextItemSelected(item);
				}
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}


	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				name = getString(R.string.ringtone);
			}
			break;
			case RingtoneManager.TYPE_NOTIFICATION: {
				name = getString(R.string.notification_sound);
			}
			break;
			case RingtoneManager.TYPE_ALARM: {
				name = getString(R.string.alarm_sound);
			}
			break;
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return name;
	}


	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for ringtones, that a phone radio exists; each failed check
	 * shows its own toast.
	 */
	private void setAsSound(int index, int type) {

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(index) == true) {
					selectedItem = playlist.getItem(index);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else {
						if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
							// The actual setting happens in SetRingtoneService, which receives the
							// item, the list's folder and the sound type.
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.mivorio.dev634306.app653003.SetRingtoneService.AUDIO_ITEM", selectedItem);
							ringtoneIntent.putExtra("com.mivorio.dev634306.app653003.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.mivorio.dev634306.app653003.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtoneIntent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Background pass that reconciles cache entries with files on disk and with what the playback
	 * service is doing; it returns whether anything changed so onPostExecute can redraw once.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set by cacheConnection before execute; the task reads and writes the activity's services
		 * through it from the background thread.
		 */
		Audio178691 activity;


		@Override
		protected final Object doInBackground(Object[] params) {
			boolean update = false;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean wifi = NetworkStatus.isOnWifi();
				boolean autoDownload = NetworkStatus.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					Playlist lastPlaying = activity.audioService.getPlaylist();
					boolean samePlaylist = activity.playlist.isSamePlaylist(lastPlaying);
					// The service's current item is used only when it plays this list; otherwise
					// the empty item stands in as the track to match against.
					AudioItem lastItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int fileCount = activity.playlist.size();
					for (int i = 0; i < fileCount; i++) {
						// onStop cancels the task, and the loop checks for that before each item
						// so a long list stops early.
						if (isCancelled() == true) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fileUrl = item.uri;
							boolean playing = item.isSameItem(lastItem);
							// contains covers every entry the cache knows, downloaded or not,
							// unlike isCached used in the unbound branch.
							if (activity.cacheService.contains(fileUrl) == true) {
								// The track is known to the cache
								CacheItem cacheItem = activity.cacheService.getItem(fileUrl);

								if (cacheItem.cached) {
									boolean fileExists = false;
									// The file is checked on disk only on Wi-Fi. Off Wi-Fi
									// fileExists stays false, so every cached entry is marked not
									// cached.
									if (wifi && (activity.cacheService != null && fileUrl != null && fileUrl.length() > 0)) {
										fileExists = new File(activity.cacheService.getFilePath(fileUrl)).exists();
									}
									if (fileExists == false) {
										activity.cacheService.setCached(fileUrl, false);
										update = true;
									}
								}

								// Adjust the state of the file
								CacheItem.CacheState state = cacheItem.state;
								// A queued download is queued again with both flags false when the
								// device is online (auto-download); live or non-cacheable items are
								// left as they are.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									// We were going to download the file, but we're on
									// mobile network now
									if (item.isCacheable() == false || item.type.isLiveStream() == true) {
									}
									else {
										activity.cacheService.startDownload(item.uri, false, false);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// Only one row may show playing or streaming, so any other
									// entry left in those states from an earlier session is reset
									// to STOPPED.
									if (samePlaylist == false || playing == false) {
										// Not the song currently being played
										activity.cacheService.setState(fileUrl, CacheItem.CacheState.STOPPED);
										update = true;
									}
								}
							}
							// The current track's state is then set from the service, even when
							// the cache has no entry for it: streaming, playing from file, or
							// paused.
							if (samePlaylist == true && playing == true) {
								if (activity.audioService.isPlaying() == true) {
									if (activity.audioService.isStreaming() == true) {
										activity.cacheService.setState(fileUrl, CacheItem.CacheState.STREAMING);
										update = true;
									}
									else {
										activity.cacheService.setState(fileUrl, CacheItem.CacheState.PLAYING);
										update = true;
									}
								}
								else if (activity.audioService.isPaused() == true) {
									activity.cacheService.setState(fileUrl, CacheItem.CacheState.PAUSED);
									update = true;
								}
							}
						}
					}
				}
				else {
					// Audio service not bound
					int fileCount = activity.playlist.size();
					for (int i = 0; i < fileCount; i++) {
						if (isCancelled() == true) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fileUrl = item.uri;
							if (activity.cacheService.isCached(fileUrl) == true) {
								CacheItem cacheItem = activity.cacheService.getItem(fileUrl);
								if (cacheItem.cached) {
									boolean fileExists = false;
									if (wifi && (activity.cacheService != null && fileUrl != null && fileUrl.length() > 0)) {
										fileExists = new File(activity.cacheService.getFilePath(fileUrl)).exists();
									}
									if (fileExists == false) {
										activity.cacheService.setCached(fileUrl, false);
										update = true;
									}
								}
							}
						}
					}
				}
			}

			// The result is boxed because the untyped AsyncTask passes Object to onPostExecute.
			return new Boolean(update);
		}


		@Override
		protected final void onPostExecute(Object result) {
			Boolean doUpdate = (Boolean) result;
			// The list is redrawn only if the task was not cancelled, something changed, and the
			// view still exists.
			if (isCancelled() == false && doUpdate.booleanValue() == true && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}


		@Override
		protected final void onCancelled() {

		}
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	/**
	 * A primary colour of -1 leaves the controls bar background unchanged; a secondary colour of
	 * -1 makes applyThemeColors derive the accent from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;

			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(secondaryColor);
	}


	/**
	 * Starting values that applyThemeColors replaces; with no usable toolbar theme and a -1
	 * colour, accentColor keeps its initial value.
	 */
	private int accentColor = -536870913;
	private int defaultColor = -536870913;
	private int toolbarColor;


	/**
	 * Computes the accent colour from the given colour or the toolbar theme's text colour, and an
	 * inactive variant used for idle indicators, then tints each control.
	 */
	private void applyThemeColors(int newColor) {
		if (newColor == -1) {
			int resId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				int textColor = ThemeUtils.getTextColor(this, resId);
				accentColor = ThemeUtils.toActiveColor(textColor);
			}
		}
		else {
			accentColor = newColor;
		}
		// defaultColor falls back to the accent when no toolbar theme resolves, so idle and active
		// indicators then look the same.
		defaultColor = accentColor;
		int defaultThemeRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (defaultThemeRes != 0) {
			int textColor = ThemeUtils.getTextColor(this, defaultThemeRes);
			defaultColor = ThemeUtils.toInactiveColor(textColor, accentColor);
		}

		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(accentColor);
		}
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}
		ImageView prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start in the inactive colour; updateShuffleIndicator and
		// updateRepeatIndicator switch them to the accent when their mode is on.
		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}


	@Override
	protected void onUserLeaveHint() {

	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private static boolean DEBUG = true;
	/**
	 * One checker shared by every instance of this activity; isParentReachable asks it about this
	 * activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();


	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}


	/**
	 * Saves the dialog and menu state; the scroll offset is read from the live view only while the
	 * info dialog is showing, otherwise the last stored trackInfoScrollY is not saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
		}
		// The last failing URI is kept so a restored activity does not fetch that status page
		// again.
		outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressActive);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		// The title text is saved so onCreate can put it back before any broadcast arrives.
		outState.putString(STATE_STATUS_TEXT, statusText);
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	boolean showingTrackInfo;
	private boolean progressActive;
	private boolean needRefreshAction;
	/**
	 * The list shown in the rows; it may be replaced by the service's own instance when both name
	 * the same list.
	 */
	private Playlist playlist;
	private CacheLoadTask pendingTask;
	private boolean serviceBound = false;
	/**
	 * Set whenever bindService is called for playback; onStop unbinds only when it is set, which
	 * pairs each bind with one unbind.
	 */
	private boolean bindRequested = false;
	private AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int displayRotation = -1;


	/**
	 * Registered in onStart for the ringtone service's result and error actions; both are received
	 * without further action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev634306.app653003.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev634306.app653003.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}


	/**
	 * Applies a shuffle mode to the activity's list and to the service's list, redraws the
	 * indicator, stores the mode, and toasts the message if one is given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
			// The service's list is shuffled only when its order differs from the activity's
			// freshly shuffled list, so a shared instance is not shuffled twice.
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || servicePlaylist.hasSameOrder(playlist) == false)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(playlistMode);
		SharedPreferences prefs = getSharedPreferences(PREF_ACTIVITY, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, playlistMode.name());
				// commit writes synchronously, so getShuffleMode reads the new mode right away.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}


	/**
	 * In shuffle mode only the tint changes to the accent; the drawable is left as set by the last
	 * sequential update.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				case SHUFFLE: {
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				default: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}


	/**
	 * Reads the saved shuffle mode, defaulting to SEQUENTIAL; an unknown stored name makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getSharedPreferences(PREF_ACTIVITY, MODE_PRIVATE);
		if (prefs != null) {
			playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		// While preferences are available the result is never null, so the fallback to the list,
		// the service or SEQUENTIAL only runs without preferences.
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			}
			else {
				if (audioService != null) {
					playlistMode = audioService.getShuffleMode();
				}
				else {
					playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return playlistMode;
	}


	/**
	 * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(PREF_ACTIVITY, MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				}
				else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}


	/**
	 * The adapter is created on the first call and reused afterwards, being handed the current
	 * list; the scroll position comes from the activity-private preferences, a different file from
	 * PREF_ACTIVITY.
	 */
	void updateTrackList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio178691));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// A pending refresh starts track 0 only if the service is stopped, or paused on
			// another list, so a paused track of this list is not restarted.
			if (pendingRefresh == true && playlist != null && audioService != null) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() == true || (audioService.isPaused() == true && isSame == false)) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}


	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the list's player
	 * state and current index, in the activity-private preferences.
	 */
	void savePlaylistState() {
		if (layoutManager != null) {

			int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
				firstCompletelyVisibleItemPosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, firstCompletelyVisibleItemPosition);
					if (playlist != null) {
						editor.putString(PREF_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	/**
	 * False whenever the service or the list is missing; otherwise true when both name the same
	 * playlist.
	 */
	private boolean isPlayingPlaylist() {
		boolean equals = false;
		if (audioService != null && playlist != null) {
			equals = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return equals;
	}


	/**
	 * Saves the current list through the manager service; the list must be placed in the manager's
	 * static slot before the service starts, since the intent only carries the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev634306.app653003.Audio178691.PlaylistManager.action.SAVE", null, this, Audio178691_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.FILENAME", "Audio178691_playlist.json");
		Audio178691_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}


	/**
	 * Asks the manager to rebuild the list from the four resource arrays and save it; an empty
	 * list built with the file prefix, modes and owner class goes into the static slot first to
	 * carry those settings.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev634306.app653003.Audio178691.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio178691_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.filenamePrefix = "Audio178691/playlist_653003_634306_178691";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio178691_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178691_track_files);
		intent.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178691_track_titles);
		intent.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178691_track_descriptions);
		intent.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178691_track_types);
		intent.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.FILENAME", "Audio178691_playlist.json");
		intent.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Progress is shown here and hidden when PLAYLIST_EXPANDED or ERROR_EXPANDING arrives, or
		// in onStop.
		showRefreshProgress();
	}


	/**
	 * Before API 23 no write-settings grant exists, so the result is true there.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}


	/**
	 * Explains the need to change system settings, then on OK opens the system write-settings
	 * screen for this package; onActivityResult receives request code 50 and resumes with the
	 * remembered type and index.
	 */
	private void requestWriteSettingsPermission(final int type, final int itemIndex) {
		pendingRequestCode = type;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev634306.app653003"));
						startActivityForResult(intent, 50);
					}
					break;
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
					break;
					default: {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}


	/**
	 * On return from the settings screen the grant is checked again: if granted and an action is
	 * pending, the storage permission step runs; if not, the pending action is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingItemIndex != -1) {
						checkStoragePermission(pendingRequestCode, pendingItemIndex);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * A single toast is reused, so a new message replaces the shown one instead of queueing behind
	 * it.
	 */
	private Toast toast = null;


	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}


	/**
	 * OK and Cancel share one listener, so callers must switch on which; dismissing the dialog
	 * goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
	}


	/**
	 * True unless the telephony manager reports PHONE_TYPE_NONE; a missing telephony manager also
	 * counts as having a phone.
	 */
	private boolean hasPhoneService() {
		boolean hasPhoneService = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasPhoneService = false;
		}
		return hasPhoneService;
	}


	/**
	 * statusText mirrors the title so it can be saved and compared against the no-track text; the
	 * view is looked up lazily because onStop and playTrack clear it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}


	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}


	/**
	 * If the menu is not built yet, progressActive records the request so onCreateOptionsMenu can
	 * show the spinner once the refresh item exists.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressActive = false;
		}
		else {
			progressActive = true;
		}
	}


	void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressActive = false;
	}

	private MenuItem refreshMenuItem;


	/**
	 * Marks the track current, hands the whole list to the service and starts it with the index;
	 * without a bound service or a row item, only the current index changes.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem currentItem = (adapter != null ? adapter.getItem(index) : null);
		if (currentItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.nextTrackIndex = 0;
			audioService.setPlayNextTrack(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev634306.app653003.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing titleView makes the next updateSeekBar take the title from the service,
			// since it only sets the title when the view reference is null.
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				// Binding with the play intent lets onServiceConnected finish the setup when the
				// service was not bound yet.
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}


	/**
	 * Refreshes the seek bar from the service: it is enabled only when the service plays this
	 * list, its range is the duration, and a position or duration of -1 shows as zero.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack() == true) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}
					// While playing, progressUpdater is scheduled to read the position again after
					// 1000 ms.
					if (audioService.isPlaying() == true) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}


					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}


					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service is playing this list;
						// progress set by code does not seek.
						if (fromUser == true) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}


	/**
	 * Exactly one of the two buttons is visible: pause only when playing is reported and the
	 * service is playing this list, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlayingPlaylist = false;
		if (playing == true) {
			isPlayingPlaylist = isPlayingPlaylist();
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingPlaylist == true) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingPlaylist == true) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * View references filled lazily by findViewById; onStop clears titleView and seekBar so they
	 * are looked up again after restart.
	 */
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private String statusText;


	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}


	private final Handler handler = new Handler();
	private CacheSyncTask cacheTask;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Flips on every blinker tick; the runnable shows or hides the time label from it, so the
	 * label blinks while paused.
	 */
	private boolean blinkVisible = false;
	private BlinkTask statusBlinker = new BlinkTask(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible == true) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});


	/**
	 * Control bar clicks; play, pause and stop need the bound service, while prev and next fall
	 * back to moving the list's cursor when this list is not the one playing.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.nextTrackIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play uses the list's current index, or 0 without a list, and resends the
					// whole list first.
					playIntent.putExtra("com.mivorio.dev634306.app653003.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					playIntent.putExtra("com.mivorio.dev634306.app653003.extra.PLAYER_TYPE", 0);
					startService(playIntent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else {
					// Without playback of this list, prev only moves the list's current index and
					// redraws, so the next play starts from there.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SHUFFLE and SEQUENTIAL based on the saved
				// mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
				// toasting each new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					}
					break;
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					}
					break;
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					}
					break;
				}
			}
		}
	}


	/**
	 * Applies a repeat mode to the service and the list, redraws the indicator, stores the mode
	 * with a synchronous commit, and toasts the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences(PREF_ACTIVITY, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}


	/**
	 * OFF uses the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
	 * accent, ALL_TRACKS the plain icon in the accent.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
				case OFF: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				case ONE_TRACK: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				case ALL_TRACKS: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				default: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		// List position and current track are stored on every pause so updateTrackList can scroll
		// back to them.
		savePlaylistState();
		retainedInstance = false;
	}


	/**
	 * For manager-built lists the manager's stored status is read again: an expanded list is
	 * expanded anew, and a saved list is loaded if under 24 * 60 * 60 * 1000 = 86,400,000 ms, one
	 * day, old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable == true) {
			AdHelper.reset();
			PlaylistStatus playlistStatus = Audio178691_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
	}


	/**
	 * Cancels an info fetch in flight and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		// Replacing the adapter ends its own binding to the cache service.
		if (recyclerView != null) {
			recyclerView.setAdapter(null);
		}
	}


	/**
	 * Builds the controls and list, restores saved dialog and menu state, then obtains the
	 * playlist by one of three paths depending on whether the manager service is busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio178691_activity_title);
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated controls keep the id from their own layout instead of being
			// given a new one.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1) {
			appNameId = AppUtils.getAppNameId(this);
		}
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// Restoring an info dialog counts both when it was showing and when a fetch was
			// pending.
			boolean showing = showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			restoringTrackInfo = pendingTrackItem != null || showing;
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressActive = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}
		else {
			restoringTrackInfo = false;
		}
		pendingRefresh = false;
		// With the manager idle, an expandable list is loaded through the manager, while a fixed
		// list is built here from the four resource arrays and shown right away.
		if (!Audio178691_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio178691_track_types, R.array.Audio178691_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is one day normally and 0 when the info dialog is showing or
				// being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.filenamePrefix = "Audio178691/playlist_653003_634306_178691";
				Playlist.Builder tracksBuilder = builder.fromResources(this, R.array.Audio178691_track_files, R.array.Audio178691_track_titles, R.array.Audio178691_track_descriptions, R.array.Audio178691_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				updateTrackList();
			}
		}
		else {
			if (savedInstanceState == null) {
				// Without saved state the expandable flag is recomputed; with saved state the
				// restored value is kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio178691_track_types, R.array.Audio178691_track_files);
			}
			if (Audio178691_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
			// The list the manager already holds shows until its result arrives.
			playlist = Audio178691_PlaylistManager.getPlaylist();
			if (playlist != null) {
				updateTrackList();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.setupAds(this, findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 makes the colours come from the toolbar theme until a swatch arrives through
		// onToolbarSwatchReady.
		applyThemeColors(-1);
	}


	/**
	 * Creates the two track info dialogs; anything else goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DLG_SHOW_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// Both OK and cancel clear showingTrackInfo, so the dialog is not reopened
						// after recreation once closed.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
			}
			break;
			case DLG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and removes the dialog
				// so a later request recreates it; with no task running, cancelling only dismisses
				// it.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DLG_GETTING_TRACK_INFO);
						}
					}
				});
			}
			break;
			default: {
				dialog = super.onCreateDialog(id);
			}
			break;
		}
		return dialog;
	}


	/**
	 * Shows share as an action icon when enabled and keeps the refresh entry only when the list
	 * can be refreshed, showing the spinner if one was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}


	/**
	 * Share, stop, refresh and the mode entries; shuffle entries and repeat entries without a list
	 * return false, so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.share: {
				String nowPlaying = "";
				// Share text prefers the service's now-playing text unless it is the no-track
				// text, plus the URI of a sharable item; without a current service track it is
				// built from the list's current item.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isSharable()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sendIntent);
				handled = true;
			}
			break;
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
			}
			break;
			case R.id.refresh: {
				// The scroll position is saved first so the rebuilt list can scroll back to it.
				savePlaylistState();
				expandPlaylist();
				handled = true;
			}
			break;
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
			}
			break;
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
			}
			break;
			case R.id.repeat_mode_off: {
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			}
			break;
			case R.id.repeat_mode_single: {
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
			break;
			case R.id.repeat_mode_all: {
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}
			break;
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
			default: {
				handled = false;
			}
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}


	/**
	 * For the info dialog, fills each section and hides it when its text is empty; for the
	 * progress dialog, starts the loader for the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DLG_SHOW_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title shows the no-title text instead, so the title line is never
					// blank.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout has measured the new
							// description; an immediate scrollTo would apply to the old content
							// size.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DLG_GETTING_TRACK_INFO) {
			// A null pending item means there is nothing to fetch, so the progress dialog is
			// dismissed and the failure reported, posted rather than done during prepare.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams fetch their status page unless this URI failed before, in which
				// case empty info is shown right away.
				if (item.type.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						pendingTrackItem = item;
						HtmlLoadTask task = new HtmlLoadTask(new Audio178691_HtmlLoadListener(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else {
						showTrackInfo(item, TrackInfo.empty());
					}
				}
				else {
					pendingTrackItem = item;
					Audio178691_TrackInfoLoadListener callback = new Audio178691_TrackInfoLoadListener(this, item);
					// Assets are read from the app package through a file descriptor; other items
					// are fetched by URI with a remote loader.
					if (item.isAsset()) {
						TrackInfoFileTask task = new TrackInfoFileTask(callback);
						trackInfoTask = task;
						try {
							String fileName = item.uri;
							// A list still loading after a restart has no folder yet.
							String folder = playlist != null ? playlist.folder : null;
							// The asset path joins folder and URI: folder "tracks" and URI "a.mp3"
							// give "tracks/a.mp3"; a null or empty folder uses the URI alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							task.execute(getAssets().openFd(path));
						}
						catch (IOException e) {
							// When the asset cannot be opened, the fetch state is cleared and a
							// fallback is posted so the progress dialog does not stay up.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio178691_TrackInfoFallback(this, item));
							}
						}
					}
					else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else if (handler != null) {
				// No pending item, as after a restore that lost it, posts the error runnable
				// instead of starting a fetch.
				handler.post(new Audio178691_TrackInfoErrorRunnable(this));
			}
		}
	}


	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId;
				switch (repeatMode) {
					case OFF: {
						itemId = R.id.repeat_mode_off;
					}
					break;
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
					}
					break;
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
					}
					break;
					default: {
						itemId = R.id.repeat_mode_off;
					}
					break;
				}
				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Request codes 1, 2 and 3 match the types passed by checkStoragePermission; a grant runs
	 * setAsSound for the remembered row, and the pending pair is cleared whether or not it was
	 * granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}


	/**
	 * Binds to the playback service only if no bind is active or pending, binds to the cache
	 * service on every start, and creates each receiver only if none is registered.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev634306.app653003.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev634306.app653003.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache bind has no guard because onStop unbinds it every time, keeping binds and
		// unbinds paired.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev634306.app653003.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev634306.app653003.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev634306.app653003.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev634306.app653003.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev634306.app653003.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// The playback receiver is registered through a cache service helper, unlike the
				// other three receivers, which use registerReceiver directly.
				AudioCacheService.registerAppReceiver(this, audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev634306.app653003.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev634306.app653003.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev634306.app653003.Audio178691.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev634306.app653003.Audio178691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev634306.app653003.Audio178691.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev634306.app653003.Audio178691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev634306.app653003.Audio178691.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(audioCacheServiceReceiver, AudioCacheService.newStatusFilter());
		}
		// The seek bar is refreshed last; before the service connects it is disabled.
		updateSeekBar();
	}


	/**
	 * Saves a manager-built list unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds, unregisters every receiver and clears view references.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio178691_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		unbindService(cacheConnection);
		// A bind still pending, or whose service disconnected, is unbound too.
		if (bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}


	/**
	 * Self-rescheduling poll: every 1000 ms while the service is playing it copies the position to
	 * the seek bar and time label, and it stops once playback stops or onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
				else {
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying() == true) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Cache file selected by cacheConnection before each sync.
	 */
	private static final String CACHE_FILE = "Audio178691_cache.dat";

	private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";

	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";

	/**
	 * Dialog ids for showDialog and removeDialog; both create and prepare switch on them.
	 */
	private static final int DLG_GETTING_TRACK_INFO = 3;
	private static final int DLG_SHOW_TRACK_INFO = 2;

	/**
	 * Preference file for the shuffle and repeat modes; list index, player state and current track
	 * go to the activity-private preferences instead.
	 */
	private static final String PREF_ACTIVITY = "com.mivorio.dev634306.app653003.AudioActivity";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Context menu group ids; 11 through 19 must stay contiguous because onCreateTrackContextMenu
	 * adds them with one loop from DOWNLOAD_FOR_LATER to DELETE_FILE.
	 */
	private static final int TRACK_INFO_GROUP = 6;
	private static final int SHARE_GROUP = 4;
	private static final int RINGTONE_GROUP = 1;
	private static final int NOTIFICATION_SOUND_GROUP = 2;
	private static final int ALARM_SOUND_GROUP = 3;
	private static final int PLAY_CURRENT = 14;
	private static final int PLAY = 15;
	private static final int PAUSE = 16;
	private static final int STOP = 17;
	private static final int RESUME = 18;
	private static final int DOWNLOAD_FOR_LATER = 11;
	private static final int DOWNLOAD = 12;
	private static final int DELETE_FILE = 19;
	private static final int STOP_DOWNLOAD = 13;
}
