/*
 * An IntentService that loads, expands and saves one process-wide Playlist, which is kept in a
 * static field. It handles LOAD, EXPAND and SAVE intents one at a time on its worker thread. Each
 * step writes a PlaylistStatus to a volatile field and to private SharedPreferences, so other
 * components can follow progress through the static getStatus helpers without binding to the
 * service. Results go out as broadcasts carrying the filename, the playlist id or the status name.
 * A CANCEL intent is caught in onStartCommand, before it is queued, so it can reach a loader or
 * expander already running. EXPAND and SAVE work on whatever currentPlaylist holds, so they need a
 * prior LOAD or setCurrentPlaylist.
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

public class Audio178604_PlaylistManager extends IntentService {
  
  /**
   * Shared by all callers in the process. Only setCurrentPlaylist, a successful LOAD or a
   * successful EXPAND replace it.
   */
  private static Playlist currentPlaylist;

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * The store used by the latest load or save. Volatile because onStartCommand and onDestroy run
   * on the main thread while onHandleIntent uses it on the worker thread.
   */
  private volatile Playlist.PlaylistFileStore playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * In-memory copy of the last value given to setStatus. broadcastError reads it, so status must
   * be set before an error is broadcast.
   */
  private volatile PlaylistStatus status;
  /**
   * Set by CANCEL and not reset in this instance, so a LOAD or EXPAND handled afterwards by the
   * same instance is reported as cancelled.
   */
  private volatile boolean cancelled;
  
  public Audio178604_PlaylistManager() {
    super("Audio178604_PlaylistManager");
    // Only the field starts as UNKNOWN; the stored preference keeps whatever an earlier instance
    // wrote until the next setStatus.
    status = PlaylistStatus.UNKNOWN;
  }
  
  /**
   * Reads the persisted status and returns UNKNOWN when none was ever stored. valueOf throws
   * IllegalArgumentException if the stored string matches no enum constant.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev634306.app653003.Audio178604.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
      result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    
    return result;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * True while a load or an expansion is recorded as in progress.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return ( status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING );
  }

  /**
   * True while a save or an expansion is recorded as in progress.
   */
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return ( status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING );
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    
    boolean shouldSave = (status != PlaylistStatus.SAVING);
    
    // A running save is left alone, a running load is stopped
    if ( shouldSave ) {
      if ( playlistLoader != null ) {
        if ( playlistLoader.isPending() || playlistLoader.isRunning() ) {
          playlistLoader.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
        }
      }
    }
      
    // The expander is cancelled whatever the status, even while a save runs.
    if ( playlistExpander != null ) {
      if ( playlistExpander.isPending() || playlistExpander.isRunning() ) {
        playlistExpander.cancel();
      }
    }
    
    super.onDestroy();
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued. This is how CANCEL can
   * reach work that onHandleIntent is already doing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
  
    if ( intent != null ) {
      if ( "com.mivorio.dev634306.app653003.Audio178604.PlaylistManager.action.CANCEL".equals ( intent.getAction () ) ) {        
        cancelled = true;
        if ( playlistLoader != null ) playlistLoader.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
        if ( playlistExpander != null ) playlistExpander.cancel();
        stopSelf();
      }
    }
    
    // A CANCEL intent is still handed to the superclass and queued; onHandleIntent then does
    // nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * commit() writes synchronously, so a getStatus call made right after returns the new value.
   */
  private void setStatus ( PlaylistStatus newStatus ) {
    status = newStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev634306.app653003.Audio178604.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor edit = sharedPreferences.edit();
      if (edit != null) {
        edit.putString("STATUS", status.name());
        edit.commit();
      }
    }
  }

  /**
   * Returns the stored playlist only if the read succeeded and its timestamp is within maxAge;
   * otherwise it returns null, with the reason left in status. A maxAge of zero or less turns off
   * the age check. For example, with maxAge one day (86,400,000 ms), a file written 90,000,000 ms
   * earlier is STALE. A timestamp in the future gives a negative age and is also STALE.
   */
  private Playlist loadPlaylist ( String filename, long maxAge ) {
    Playlist playlist = null;

    playlistLoader = new Playlist.PlaylistFileStore ();
    if ( playlistLoader != null ) {
      try {
        // Age is measured from the moment before the read starts.
        long now = System.currentTimeMillis();
  
        playlistLoader.load(this, filename);
        
        // Null is returned. A failed read sets ERROR_LOADING; a cancel leaves the status as it was.
        if ( playlistLoader.isCancelled() || playlistLoader.hasFailed() ) {
          // Nothing to load
          if ( playlistLoader.hasFailed() ) setStatus(PlaylistStatus.ERROR_LOADING);
        } else {
          long age = now - playlistLoader.timestamp;
          if ( maxAge > 0 && ( age < 0 || age > maxAge ) ) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is caught ahead of its superclass IOException, so a missing file
        // reports NOT_FOUND instead of ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
  
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return playlist;
  }
  
  /**
   * Writes playlist to filename and broadcasts PLAYLIST_SAVED on success. A null playlist, a null
   * or empty filename, or an IOException all fall through to ERROR_SAVING and an ERROR broadcast
   * with the filename.
   */
  private void savePlaylist ( Playlist playlist, String filename ) {
    if ( playlist != null && filename != null && ! "".equals ( filename ) ) {
      // Set before the write so that onDestroy sees SAVING and leaves this store alone.
      setStatus(PlaylistStatus.SAVING);

      // Replacing the field makes this save the store that a CANCEL acts on.
      playlistLoader = new Playlist.PlaylistFileStore ( playlist );
      if ( playlistLoader != null ) {
        try {
          playlistLoader.save(this, filename);
          setStatus (PlaylistStatus.SAVED);

          Intent savedIntent = new Intent();
          savedIntent.setAction("com.mivorio.dev634306.app653003.Audio178604.PlaylistManager.broadcast.PLAYLIST_SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(savedIntent);
      
          // Returning here skips the error path below.
          return;
        } catch ( IOException e ) {
          e.printStackTrace ();
        }
      }
    }
    
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError( filename, null );
  }

  /**
   * Runs on the worker thread, one intent at a time. Actions other than LOAD, EXPAND and SAVE
   * change nothing.
   */
  @Override
  protected void onHandleIntent ( Intent intent ) {

    if ( intent != null ) {
      final String action = intent.getAction ();
      
      if ( "com.mivorio.dev634306.app653003.Audio178604.PlaylistManager.action.LOAD".equals ( action ) ) {
        // LOADING is stored before the filename is checked, so a missing filename still passes
        // through LOADING on its way to ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        
        String filename = intent.getStringExtra ( "com.mivorio.dev634306.app653003.PlaylistManager.extra.FILENAME" );
        // With no MAX_AGE extra, a saved playlist older than one day is treated as stale.
        long maxAge = intent.getLongExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        Playlist playlist = null;
        
        if ( filename != null && ! "".equals ( filename ) )  {
          playlist = loadPlaylist(filename, maxAge);
          
          // Cancellation is checked first. A playlist that loaded before the cancel arrived is
          // dropped, and FRESH is overwritten with CANCELLED_LOADING.
          if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError( filename, null );
          } else if ( playlist == null ) {
            // status still holds the reason loadPlaylist set, such as STALE or NOT_FOUND, and
            // receivers get it in the STATUS extra.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.mivorio.dev634306.app653003.Audio178604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.STATUS", status.name());
            notLoadedIntent.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(notLoadedIntent);
          } else {
            Intent loadFinished = new Intent();
            loadFinished.setAction("com.mivorio.dev634306.app653003.Audio178604.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadFinished.addCategory(Intent.CATEGORY_DEFAULT);
            
            if ( playlist != null ) {
              // Stored before the broadcast so receivers can fetch it with getCurrentPlaylist.
              currentPlaylist = playlist;
              loadFinished.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(loadFinished);
            }
          }
        } else {
          // A null or empty filename is treated as an error, and no read is attempted.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError( filename, null );
        }
      } else if ( "com.mivorio.dev634306.app653003.Audio178604.PlaylistManager.action.EXPAND".equals ( action ) ) {
        setStatus(PlaylistStatus.EXPANDING);
        
        // Works on the playlist as it is now; a later change to the static field does not affect
        // this run.
        Playlist srcPlaylist = currentPlaylist;
        String playlistId = null;
        int filesResId = 0;
        int titlesResId = 0;
        int descriptionsResId = 0;
        int trackTypesResId = 0;
        String filename = null;
        boolean saveAfterExpand = false;
        
        if ( srcPlaylist != null ) {
          playlistId = srcPlaylist.id;
          // Each array id defaults to 0 when its extra is missing. getStringArray throws
          // Resources.NotFoundException for an id that names no array.
          filesResId = intent.getIntExtra ( "com.mivorio.dev634306.app653003.PlaylistManager.extra.FILES_RES_ID", 0 );
          titlesResId = intent.getIntExtra ( "com.mivorio.dev634306.app653003.PlaylistManager.extra.TITLES_RES_ID", 0 );
          descriptionsResId = intent.getIntExtra ( "com.mivorio.dev634306.app653003.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
          trackTypesResId = intent.getIntExtra ( "com.mivorio.dev634306.app653003.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
          filename = intent.getStringExtra ( "com.mivorio.dev634306.app653003.PlaylistManager.extra.FILENAME" );
          // A null filename passes this test, because "".equals(null) is false; savePlaylist then
          // reports ERROR_SAVING.
          saveAfterExpand = ! "".equals(filename) && intent.getBooleanExtra( "com.mivorio.dev634306.app653003.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        }

        // Without a current playlist there is nothing to expand
        if ( srcPlaylist == null ) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError( null, null );
          return;
        }

        Playlist newPlaylist = null;
        
        // A CANCEL that came before this intent ran stops the expansion before any resources are
        // read.
        if ( cancelled ) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError( null, srcPlaylist.id );
          return;
        } else if ( srcPlaylist != null ) {
          Resources res = getResources();
          if ( res != null ) {
            // Stored in the field before expand() runs so that CANCEL or onDestroy can reach it
            // mid-expansion.
            playlistExpander = new Playlist.PlaylistExpander ( srcPlaylist.id, srcPlaylist.title );
            if ( playlistExpander != null ) {
              String[] locations = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              
              Playlist.PlaylistExpander expander = playlistExpander;
              expander.logo = srcPlaylist.logo;
              expander.originalPlaylistVersion = srcPlaylist.version;
              expander.originalPlaylistStatus = srcPlaylist.status;
              expander.originalPlaylistLoadedTime = srcPlaylist.loadedTime;
              newPlaylist = expander.expand(locations, titles, descriptions, trackTypes).build();
            }
          }
        }
      
        // Cancellation wins over a result: an expansion that finished but was flagged as cancelled
        // is not published.
        if ( playlistExpander != null && playlistExpander.isCancelled() ) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError( null, playlistId );
        } else if ( newPlaylist != null ) {
          setStatus(PlaylistStatus.EXPANDED);
          
          if ( newPlaylist != null ) {
            Intent expandFinished = new Intent();
            expandFinished.setAction("com.mivorio.dev634306.app653003.Audio178604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandFinished.addCategory(Intent.CATEGORY_DEFAULT);
            
            // Replaces the shared playlist before the broadcast, so receivers and a later SAVE see
            // the expanded one.
            currentPlaylist = newPlaylist;
            expandFinished.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
            sendBroadcast(expandFinished);
            
          }
          
          // Runs only after EXPANDED has been stored and broadcast. savePlaylist then moves the
          // status on to SAVING, then SAVED or ERROR_SAVING.
          if ( saveAfterExpand ) savePlaylist(newPlaylist, filename);
        } else {
          // Reached when no playlist was built, for example because getResources returned null.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError( null, playlistId );
        }
      } else if ( "com.mivorio.dev634306.app653003.Audio178604.PlaylistManager.action.SAVE".equals ( action ) ) {
        // savePlaylist sets SAVING again. A null currentPlaylist or a missing filename ends in
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);

        Playlist srcPlaylist = currentPlaylist;
        String filename = intent.getStringExtra ( "com.mivorio.dev634306.app653003.PlaylistManager.extra.FILENAME" );

        savePlaylist(srcPlaylist, filename);
      } else if ( "com.mivorio.dev634306.app653003.Audio178604.PlaylistManager.action.CANCEL".equals ( action ) ) {        
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Every failure and cancellation uses this one ERROR action, and receivers tell them apart by
   * the STATUS extra. FILENAME and PLAYLIST_ID are added only when they are not null.
   */
  private void broadcastError( String filename, String playlistId ) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev634306.app653003.Audio178604.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.STATUS", status.name());
    if ( filename != null ) intent.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.FILENAME", filename);
    if ( playlistId != null ) intent.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(intent);
  }
}
