/*
 * Loads, expands and saves a playlist on the IntentService worker thread. One playlist is shared
 * process-wide in a static field, and the status of each step is mirrored into private
 * SharedPreferences so that other components can poll it through readStatus and the is* helpers.
 * LOAD reads a file through a PlaylistFileStore and keeps the result only if its timestamp is
 * within the maximum age. EXPAND builds a new playlist from the current one plus four string-array
 * resources, and can then save it. SAVE writes the current playlist, and each outcome is announced
 * by a broadcast carrying the file name, the playlist id or the status name. CANCEL is acted on in
 * onStartCommand, which marks the running loader or expander cancelled so the job in progress
 * notices it.
 */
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

public class Audio178691_PlaylistManager extends IntentService
{
	/**
	 * Returns the playlist currently held by the manager.
	 */
	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Replaces the shared playlist without writing a status or sending a broadcast; the next
	 * EXPAND or SAVE works on it.
	 */
	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the status last written by setStatus from any instance, and gives UNKNOWN when the key
	 * is absent; valueOf throws IllegalArgumentException if the stored text is not a constant
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = ctx.getSharedPreferences("com.mivorio.dev634306.app653003.Audio178691.PlaylistManager", Context.MODE_PRIVATE);
		if(pref != null && pref.contains("STATUS")) {
			result = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Static, so it outlives the service instance, which IntentService stops once its queue is
	 * empty; getPlaylist can still read it afterwards.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These volatile fields are written on the worker thread in onHandleIntent and read on the
	 * main thread in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFileStore loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent, and checked at the start and end of LOAD and at the start of
	 * EXPAND.
	 */
	private volatile boolean cancelRequested;
	
	public Audio178691_PlaylistManager() {
		super("Audio178691_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Unless the status is SAVING, a pending or running store is marked cancelled, so a save
		// in progress is left to finish; the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread because onHandleIntent runs queued intents one
		// at a time, so it would only see the cancel after the running job had ended.
		if (intent != null && "com.mivorio.dev634306.app653003.Audio178691.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelRequested = true;
			if (loader != null) loader.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
			if (expander != null) expander.cancel();
			// The intent is still passed to super and queued, where onHandleIntent ignores CANCEL.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent writes no status and sends nothing.
		if(intent == null) return;
		final String action = intent.getAction();
		if("com.mivorio.dev634306.app653003.Audio178691.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.FILENAME");
			// The default maximum age is one day, and a value of zero or less turns the age check
			// in loadPlaylist off.
			long maxage = intent.getLongExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			// A null or empty name fails before any store is created, and with a null name the
			// error broadcast carries no filename extra.
			if(fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
			else {
				Playlist loaded = loadPlaylist(fileName, maxage);
				// Cancellation is checked before the result, so even a successful load is dropped
				// and reported as CANCELLED_LOADING if a cancel arrived meanwhile.
				if(cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
				else if(loaded != null) {
					if(loaded != null) {
						final Intent broadcastNotice = new Intent();
						broadcastNotice.setAction("com.mivorio.dev634306.app653003.Audio178691.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastNotice.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is set before the broadcast is sent, so receivers
						// calling getPlaylist see the new one; the status stays FRESH as set in
						// loadPlaylist.
						currentPlaylist = loaded;
						broadcastNotice.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.FILENAME", fileName);
						this.sendBroadcast(broadcastNotice);
					}
				}
				else {
					// The status set in loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) is sent so
					// receivers can tell why.
					final Intent broadcastNotice = new Intent();
					broadcastNotice.setAction("com.mivorio.dev634306.app653003.Audio178691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastNotice.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastNotice.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.STATUS", status.name());
					broadcastNotice.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.FILENAME", fileName);
					this.sendBroadcast(broadcastNotice);
				}
			}
		}
		else if("com.mivorio.dev634306.app653003.Audio178691.PlaylistManager.action.EXPAND".equals(action)) {
			// EXPANDING is written before the null check, so pollers see it even when the expand
			// fails at once.
			setStatus(PlaylistStatus.EXPANDING);
			// Kept in a local so that a setPlaylist call from another thread during the expand
			// does not change which playlist is expanded.
			final Playlist current = currentPlaylist;
			if(current != null) {
				final String playlistId = current.id;
				Playlist expanded = null;
				// Each id defaults to 0, and getStringArray throws Resources.NotFoundException for
				// an id with no array, so callers must supply all four.
				int filesRes = intent.getIntExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesRes = intent.getIntExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsRes = intent.getIntExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typesRes = intent.getIntExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String fileName = intent.getStringExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.FILENAME");
				// Both the flag and a non-empty name are needed; a null name passes this test, but
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = ( ! "".equals(fileName)) && intent.getBooleanExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				// A cancel that arrived before the expander exists ends the job here with
				// CANCELLED_EXPANDING.
				if(cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				}
				else {
					if (current != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							if ((expander = new Playlist.PlaylistExpander(current.id, current.title)) != null)
							{
								String[] files = resources.getStringArray(filesRes);
								String[] titles = resources.getStringArray(titlesRes);
								String[] descriptions = resources.getStringArray(descriptionsRes);
								String[] types = resources.getStringArray(typesRes);
								
								// The expander's constructor takes only id and title, so the other
								// playlist-level fields are copied here.
								expander.logo = current.logo;
								expander.originalPlaylistVersion = current.version;
								expander.originalPlaylistStatus = current.status;
								expander.originalPlaylistLoadedTime = current.loadedTime;
								
								// A cancel during expand or build leaves the expander cancelled,
								// and that is checked below.
								expanded = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
				}
				// Checked before the result, so a cancel during expand or build reports
				// CANCELLED_EXPANDING.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if(expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (expanded != null)
					{
						final Intent broadcastNotice = new Intent();
						broadcastNotice.setAction("com.mivorio.dev634306.app653003.Audio178691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastNotice.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so receivers read the expanded playlist
						// through getPlaylist.
						currentPlaylist = expanded;
						broadcastNotice.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						this.sendBroadcast(broadcastNotice);
					}
					if(saveAfterExpanding) {
						// The status then moves from EXPANDED to SAVING and on to SAVED or
						// ERROR_SAVING, and each end state sends its own broadcast.
						savePlaylist(expanded, fileName);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				// With no current playlist, the error broadcast carries neither a filename nor an
				// id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if("com.mivorio.dev634306.app653003.Audio178691.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is shared now; with none set, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.FILENAME"));
		}
		else if("com.mivorio.dev634306.app653003.Audio178691.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Returns null unless the file loads and is fresh. Status becomes FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING, or stays LOADING if the store ends cancelled.
	 */
	private Playlist loadPlaylist(String fileName, long maxage)
	{
		Playlist result = null;
		if((loader = new Playlist.PlaylistFileStore()) != null) {
			try {
				// Taken before the load, so time spent reading does not add to the age; for
				// example, with a one-day maximum and a file timestamp one hour old, diff is
				// 3600000 and the result is FRESH.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// If the store is cancelled but has not failed, the status is left at LOADING and
				// the caller then reports CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long diff = now - loader.timestamp;
					// A timestamp later than now gives a negative diff, which is STALE unless the
					// age check is off.
					if (maxage <= 0 || (diff >= 0 && diff <= maxage)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist toSave, String fileName)
	{
		// With nothing to save or no name, nothing is written and only the error broadcast goes
		// out.
		if(toSave == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces loader, so onDestroy and CANCEL now see the save store; onDestroy skips it
			// while the status is SAVING, but CANCEL still marks it cancelled.
			loader = new Playlist.PlaylistFileStore(toSave);
			
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, fileName);
				// SAVED is written only after save returns without throwing.
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastNotice = new Intent();
				broadcastNotice.setAction("com.mivorio.dev634306.app653003.Audio178691.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastNotice.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastNotice.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.FILENAME", fileName);
				this.sendBroadcast(broadcastNotice);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
			
		}
	}
	
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first because broadcastError reads it, and commit writes synchronously,
		// so pollers see the new value by the time the following broadcast arrives.
		this.status = status;
		SharedPreferences pref = this.getSharedPreferences("com.mivorio.dev634306.app653003.Audio178691.PlaylistManager", Context.MODE_PRIVATE);
		if(pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if(edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the field, so setStatus must run first, and null file names or
	 * ids are left out of the intent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent broadcastNotice = new Intent();
		broadcastNotice.setAction("com.mivorio.dev634306.app653003.Audio178691.PlaylistManager.broadcast.ERROR");
		broadcastNotice.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastNotice.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.STATUS", status.name());
		if(fileName != null) broadcastNotice.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.FILENAME", fileName);
		if(playlistId != null) broadcastNotice.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.sendBroadcast(broadcastNotice);
	}
}
