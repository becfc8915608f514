package com.mivorio.dev634306.app653003;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlist loading, expanding and
 * saving in the background.
 */
public class Audio178701_PlaylistManager extends IntentService {

	/**
	 * Actions handled by PlaylistManager
	 */

	public static final String ACTION_LOAD = "com.mivorio.dev634306.app653003.Audio178701.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev634306.app653003.Audio178701.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev634306.app653003.Audio178701.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev634306.app653003.Audio178701.PlaylistManager.action.CANCEL";

	/**
	 * For PlaylistManager to communicate back to rest of app
	 */

	public static final String BROADCAST_ERROR = "com.mivorio.dev634306.app653003.Audio178701.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev634306.app653003.Audio178701.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev634306.app653003.Audio178701.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev634306.app653003.Audio178701.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev634306.app653003.Audio178701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * For talking to PlaylistManager
	 */

	public static final String EXTRA_STATUS = "com.mivorio.dev634306.app653003.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev634306.app653003.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev634306.app653003.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev634306.app653003.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev634306.app653003.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev634306.app653003.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev634306.app653003.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev634306.app653003.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev634306.app653003.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * SharedPreferences in which the status of the service is cached
	 */

	public static final String SHARED_PREFS = "com.mivorio.dev634306.app653003.Audio178701.PlaylistManager";
	public static final String SHARED_STATUS = "STATUS";

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistFileStore fileStore;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The playlist most recently loaded or expanded.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Empty constructor for dynamically instantiating a service.
	 */
	public Audio178701_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio178701_PlaylistManager");
	}

	/**
	 * This is static, so it is shared across service instances and readable after the service
	 * stops.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads the specified Playlist file from local app storage.
	 * 
	 * @param filename
	 *            the filename to read in
	 * @param maxAge
	 *            the maximum age of file acceptable, set to 0 or less to accept
	 *            any age, in milliseconds
	 */
	private Playlist loadPlaylistFile(String filename, long maxAge) {
		long now;
		long timeFromLastModified;
		Playlist playlist = null;

		fileStore = new Playlist.PlaylistFileStore();
		if (fileStore != null) {
			try {
				now = System.currentTimeMillis();
				fileStore.load(this, filename);
				// On cancel or failure this returns null; a cancel leaves status as it was and a
				// failure sets ERROR_LOADING, which the caller's NOT_LOADED broadcast carries.
				if (!fileStore.isCancelled()) {
					if (!fileStore.hasFailed()) {
						// The time is taken before load(), so age is measured from when the
						// request began. Example: maxAge 86400000 (one day) and lastModified 25
						// hours earlier gives 90000000, which is over the limit, so STALE.
						timeFromLastModified = now - fileStore.timestamp;
						// A negative age means the modification time is in the future, and that
						// also counts as stale. A maxAge of 0 or less skips the age check
						// entirely.
						if (maxAge > 0 && (timeFromLastModified < 0 || timeFromLastModified > maxAge)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = fileStore.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is its own status, so callers can tell it apart from a read
				// error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Error while reading.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Quick way of getting most recent status of playlist loading/expanding/
	 * saving; state cached in SharedPreferences
	 * 
	 * @param context
	 *            the context in which to retrieve the setting
	 * @return status of the service
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings;

		// Mode 0 is MODE_PRIVATE.
		settings = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (settings != null ? settings.contains(SHARED_STATUS) : false) {
			// Stored values are only ever written by setStatus() from name(), so they round-trip
			// through valueOf(). Any other string would make valueOf() throw.
			status = PlaylistStatus.valueOf(settings.getString(SHARED_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		Intent broadcastIntent;

		// A null playlist, or a null or empty filename, skips saving and goes straight to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistFileStore(playlist);
			if (fileStore == null) {
				return;
			}

			try {
				fileStore.save(this, filename);

				// Tell listeners the playlist was saved
				setStatus(PlaylistStatus.SAVED);
				broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				// Returning here keeps a successful save from reaching the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		SharedPreferences settings;
		SharedPreferences.Editor editor;

		// The field is set first because broadcastError() reads it. Callers must call setStatus()
		// before broadcastError().
		status = newStatus;
		settings = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (settings != null) {
			editor = settings.edit();
			if (editor != null) {
				editor.putString(SHARED_STATUS, newStatus.name());
				// commit() writes synchronously, so getStatus() in other components sees the new
				// status immediately.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent;

		broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Quick way to query whether PlaylistManager is expanding
	 * 
	 * @param context
	 *            the context in which to retrieve the cached status
	 * @return <code>true</code> if PlaylistManager is currently expanding
	 */

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Quick way to query whether PlaylistManager is loading or expanding
	 * 
	 * @param context
	 *            the context in which to retrieve the cached status
	 * @return <code>true</code> if PlaylistManager is currently loading or
	 *         expanding
	 */

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status;

		status = getStatus(context);
		// EXPANDING counts as loading, so callers waiting for a usable playlist also wait through
		// expansion.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Quick way to query whether PlaylistManager is saving or expanding
	 * 
	 * @param context
	 *            the context in which to retrieve the cached status
	 * @return <code>true</code> if PlaylistManager is currently saving or
	 *         expanding
	 */

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status;

		status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A store that is saving is left to finish. Only an in-progress read or write made for
		// another status is cancelled.
		if (PlaylistStatus.SAVING != status && fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
			// Cancel the filestore only if it is still in progress and not
			// saving
			fileStore.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// Cancel the expander only if it is still in progress
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles <code>Intent</code> actions for
	 * <code>PlaylistManager</code>
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		String filename;
		Intent broadcastIntent;
		int filesResId, titlesResId, descriptionsResId, trackTypesResId;
		String playlistId;
		Playlist playlist = null;
		long maxAge;
		boolean saveAfterExpanding;
		Resources resources;
		String[] fileNames, titles, descriptions, trackTypes;

		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is one day (24 × 60 × 60 × 1000).
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load the playlist file if filename exists; playlist
					// might be null
					playlist = loadPlaylistFile(filename, maxAge);

					// A cancel may arrive while the file is being read, so this is checked after
					// loading and before reporting success.
					if (cancelRequested || (fileStore != null && fileStore.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Success, broadcast the loaded playlist
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Not loaded, broadcast the status
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Fail if no current playlist
				if ((playlist = getCurrentPlaylist()) != null) {
					playlistId = playlist.id;
					// All four resource ids must be supplied. A missing extra gives 0, which is
					// not a valid resource id, so getStringArray() throws
					// Resources.NotFoundException.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename (null) still passes this test. savePlaylist() then
					// rejects it and reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if (playlist != null && (resources = getResources()) != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							fileNames = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);

							// Include surviving fields of the original
							// loaded current playlist in the new playlist
							expander.logo = playlist.logo;
							expander.originalPlaylistVersion = playlist.version;
							expander.originalPlaylistStatus = playlist.status;
							expander.originalPlaylistLoadedTime = playlist.loadedTime;

							playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}

					// The expander may be cancelled from onStartCommand during build(), so
					// cancellation takes priority over a non-null result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// Expanded successfully
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set the current playlist
							currentPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// This runs only after the EXPANDED broadcast, so listeners learn of the
						// new playlist even if saving then fails.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Expand called when no current playlist, fail
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here before the save starts, so onDestroy() already sees it and
				// will not cancel the store.
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here at once instead of waiting in the queue
		// behind the work in progress
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// This stays true for the rest of this service instance, so any later LOAD or EXPAND
			// handled by it reports as cancelled.
			cancelRequested = true;
			if (fileStore != null) {
				fileStore.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued here, and onHandleIntent ignores it when it comes up.
		return super.onStartCommand(intent, flags, startId);
	}

}
