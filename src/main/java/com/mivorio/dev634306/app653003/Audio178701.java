/*
 * Shows one playlist of audio tracks in a RecyclerView and controls a bound AudioService and
 * AudioCacheService from it, with a control bar for play, pause, previous, next, shuffle and
 * repeat. The list reaches the screen in one of two ways: it is built straight from resource
 * arrays, or it comes through Audio178701_PlaylistManager. The manager's LOAD, EXPAND and SAVE
 * intents answer with broadcasts, and PlaylistManagerReceiver turns these into a new playlist
 * field, a refreshed adapter and a service playlist kept in step. onStart binds both services and
 * registers four receivers, and onStop saves, unbinds and unregisters them, so each start pairs
 * with one stop. Shuffle and repeat modes are kept in shared preferences and read back by
 * loadShuffleMode and loadRepeatMode for the indicators and menus. Context menu commands are
 * routed by group id, and permission steps park their code and track index in pendingRequestCode
 * and pendingTrackIndex until a result arrives.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

/**
 * Screen that lists one playlist's tracks and drives AudioService playback through it. Most
 * controls act on the service only when isPlayingCurrentPlaylist() is true, meaning the service
 * plays our list (isSamePlaylist). Otherwise prev and next only move the local cursor. The screen also
 * handles the permission steps for setting a ringtone, the track info dialog, and loading or
 * expanding the playlist through Audio178701_PlaylistManager.
 */
public class Audio178701 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.AudioRowListener, PlaylistAdapter.AudioRowContextListener {
    /**
     * One static checker serves every instance of this screen; isParentReachable passes it this
     * activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean firstRun = true;
    protected RecyclerView recyclerView;
    /**
     * Text for track info dialog 2. fillTrackInfo writes these fields, and onPrepareDialog copies
     * them into trackInfoView, hiding each section whose text is null or empty.
     * onSaveInstanceState stores them under TrackInfo* keys so that onCreate can rebuild a dialog
     * that was open across a restart.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The fetch behind progress dialog 3, started in onPrepareDialog. It is cancelled when that
     * dialog is cancelled or the activity is destroyed. showTrackInfo sets it to null once a
     * result is in, so a later cancel of dialog 3 does nothing.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState reads it from the live
     * view, and a posted scrollTo restores it after the description is set; showTrackInfo resets
     * it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 should be showing. Its OK button and cancel clear it, and
     * onPrepareDialog fills the view only while it holds. A restored true value also makes
     * onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    protected LinearLayoutManager layoutManager;
    /**
     * Track whose info is being fetched for dialog 3. It is saved as a Parcelable so a restart can
     * resume the fetch, and onPrepareDialog(3) reads it to choose the fetch type; a null value
     * there posts the error runnable instead.
     */
    AudioItem gettingTrackInfo;
    /**
     * URL of a stream whose status page last failed; hasChangedHtml compares against it to skip a
     * repeat fetch. volatile makes a write from any thread visible to reads on the main thread. It
     * is saved under the key LastBad7Html, which onCreate reads back with the same spelling.
     */
    volatile String lastBadHtml;
    /**
     * Resource id of the app name, used for the share fallback text. -1 means it has not been
     * looked up yet, so onCreate calls AppUtils.getAppNameId at most once per instance.
     */
    int appNameId = -1;
    private Playlist playlist;
    /**
     * When true, the next bind or refreshPlaylistView may start track 0 and then clears the flag;
     * onCreate resets it to false.
     */
    private boolean needsPlaylistRefresh;
    private final Handler handler = new Handler();
    /**
     * Whether the track resource arrays describe a list that must be expanded through the manager.
     * It decides between loading and direct building in onCreate, saving in onStop and reloading
     * in onRestart, and it survives restarts under PlaylistIsExpandable.
     */
    private boolean playlistIsExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes that item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * Set when showProgress runs before the refresh menu item exists. onCreateOptionsMenu calls
     * showProgress again once it finds the item, and the flag survives restarts under
     * StartProgressWhenActionReady.
     */
    private boolean progressPending;
    private MenuItem refreshMenuItem;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and onStop
     * unregisters and nulls it, so a non-null field also means the receiver is registered.
     */
    private Audio178701.PlaylistManagerReceiver playlistReceiver;
    /**
     * The reconcile task started on each cache bind; onStop cancels it before unbinding.
     */
    private Audio178701.CacheStatusTask cacheStatusTask;
    /**
     * Set by cacheConnection. cacheService keeps its last value after a disconnect, and many
     * context menu paths fall back to intents when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheLoadTask cacheLoadTask;
    private int accentColor;
    private int defaultTintColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBound follows the connection callbacks, while bindRequested is set as soon as
     * bindService is called. onStart binds only when both are false. onStop unbinds whenever
     * bindRequested is true, so a bind that has not connected yet is still released.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private Audio178701.AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType streamType;
    /**
     * These flags gate the context menu entries and the matching handlers in
     * onContextItemSelected; the constructor sets each of them to true.
     */
    private boolean showRingtoneOption;
    private boolean showNotificationOption;
    private boolean showAlarmOption;
    private boolean showShareOption;
    private boolean showShareMenuItem;
    /**
     * Flipped by each run of the blink runnable, so the current time view alternates between shown
     * and hidden while paused.
     */
    private boolean blinkVisible;
    private Audio178701.SetRingtoneReceiver ringtoneReceiver;
    private Audio178701.AudioCacheServiceReceiver cacheReceiver;
    /**
     * Created once in the constructor and reused for every bind and unbind of its service, because
     * unbindService must receive the same ServiceConnection object that was bound.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkTask blinkTask;
    private Runnable progressUpdater;
    private Toast toast;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configurationChanging;
    /**
     * Last text passed to setTrackTitle. It is kept so it can be saved as StatusText, and so the
     * Stopped and NOW_PLAYING_TEXT_CHANGED handlers can tell whether the no_track text is already
     * showing.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * Display rotation read once in onCreate; it stays -1 when no display is returned.
     */
    private int screenRotation;
    /**
     * A ringtone request parked across permission steps: the code (1 ringtone, 2 notification, 3
     * alarm) and the playlist index. -1 in either means nothing is pending. A deny, a cancel or a
     * finished result sets both back to -1.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;

    public Audio178701() {
        // Both tints begin at the same fixed color value; applyToolbarColors replaces them from
        // the toolbar theme or from the swatch callback.
        this.accentColor = -536870913;
        this.defaultTintColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.streamType = PlayerType.STREAM;
        this.showRingtoneOption = true;
        this.showNotificationOption = true;
        this.showAlarmOption = true;
        this.showShareOption = true;
        this.showShareMenuItem = true;
        this.blinkVisible = false;
        this.screenRotation = -1;
        // Polls the service once a second to move the seek bar. It reposts itself only while
        // isPlaying() holds, so a pause or stop ends the loop and updateSeekBar starts it again. A
        // position of -1 shows the time as 0:00.
        this.progressUpdater = new Runnable() {
            public final void run() {
                if(Audio178701.this.audioService != null) {
                    if(Audio178701.this.seekBar != null) {
                        int position = Audio178701.this.audioService.getCurrentPosition();
                        if(position != -1) {
                            Audio178701.this.seekBar.setProgress(position);
                            Audio178701.this.setCurrentTime(TimeFormatter.format(position));
                        } else {
                            Audio178701.this.seekBar.setProgress(position);
                            Audio178701.this.setCurrentTime("0:00");
                        }

                        if(Audio178701.this.audioService.isPlaying()) {
                            Audio178701.this.seekBar.postDelayed(this, 1000L);
                        }

                    }
                }
            }
        };
        this.toast = null;
        this.configurationChanging = false;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerConnection = new ServiceConnection() {
            // Runs each time the bind completes, after onStart or playTrack. When the service
            // already has our playlist (isSamePlaylist), we adopt the service's instance, so both sides
            // share one object and the index the service advances shows in the adapter. A null or
            // empty service playlist is replaced by ours. Either way nextTrackIndex 0 and
            // setPlayNextTrack(false) make the next start play from the beginning instead of
            // resuming.
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio178701.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
                Audio178701.this.serviceBound = true;
                Audio178701.this.updateSeekBar();
                // A service that is already paused when the bind completes makes the current time
                // blink, just as a Paused broadcast would.
                if(Audio178701.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Audio178701.this.startBlinking();
                }

                if(Audio178701.this.playlist != null && Audio178701.this.audioService != null) {
                    Playlist servicePlaylist = Audio178701.this.audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        if(Audio178701.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio178701.this.playlist = servicePlaylist;
                            Audio178701.this.audioService.nextTrackIndex = 0;
                            Audio178701.this.audioService.setPlayNextTrack(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)Audio178701.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio178701.this.audioService.setPlaylist(Audio178701.this.playlist);
                        Audio178701.this.audioService.nextTrackIndex = 0;
                        Audio178701.this.audioService.setPlayNextTrack(false);
                    }

                    // A refresh queued before the service was ready runs here, after the two
                    // playlists are settled, and is cleared so it runs only once.
                    if(Audio178701.this.needsPlaylistRefresh) {
                        Audio178701.this.playTrack(0);
                        Audio178701.this.needsPlaylistRefresh = false;
                    }
                }

                // The indicators come from the saved preferences, not from the service, so they
                // match what the menus show.
                Audio178701.this.updateModeIndicators();
            }

            // Only serviceBound is cleared. bindRequested stays true, so onStart does not bind
            // again, while onStop still unbinds.
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio178701.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            // Each bind first points the cache service at this screen's cache file, then starts
            // CacheStatusTask. The task's activity field is set before execute because
            // doInBackground reads the playlist and both services through it.
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio178701.this.cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
                Audio178701.this.cacheBound = true;
                Audio178701.this.cacheService.switchCache("Audio178701_cache.dat");
                Audio178701.this.cacheStatusTask = Audio178701.this.new CacheStatusTask();
                Audio178701.this.cacheStatusTask.activity = Audio178701.this;
                Audio178701.this.cacheStatusTask.execute();
            }

            public final void onServiceDisconnected(ComponentName componentName) {
                // Dropping cacheLoadTask on disconnect leaves no task tied to a service that is
                // gone; cacheService itself keeps its last reference.
                Audio178701.this.cacheBound = false;
                Audio178701.this.cacheLoadTask = null;
            }
        };
        // Each run flips the current time view between visible and invisible. startBlinking and
        // stopBlinking drive it, and stopBlinking leaves the view visible.
        this.blinkTask = new BlinkTask(new Runnable() {
            public final void run() {
                if(Audio178701.this.currentTimeView != null) {
                    if(Audio178701.this.blinkVisible) {
                        Audio178701.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio178701.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Audio178701.this.blinkVisible = !Audio178701.this.blinkVisible;
                }
            }
        });
    }

    /**
     * Builds the share line for a track. Album, artist and year follow the title in
     * parentheses, comma separated, skipping empty ones; a URL item also gets its uri. Example:
     * title "Song", album "A", artist "B" and no year give "Song (A, B)". Without a title the
     * uri alone is used. Any other result passes through the listening_to format.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackText = "";
        if(audioItem != null) {
            if(audioItem.title != null && audioItem.title.length() > 0) {
                String mediaAlbum = audioItem.album;
                String mediaArtist = audioItem.artist;
                String mediaYear = audioItem.year;
                boolean hasAlbum = mediaAlbum != null && mediaAlbum.length() > 0;
                boolean hasArtist = mediaArtist != null && mediaArtist.length() > 0;
                boolean hasYear = mediaYear != null && mediaYear.length() > 0;
                String title = audioItem.title;
                // Inside the parentheses the order is always album, artist, year, and a later part
                // gets a ", " prefix only when an earlier part was written. Example: title "Song"
                // with only artist "B" gives "Song (B)".
                if(hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if(hasAlbum) {
                        title = title + mediaAlbum;
                        if(hasArtist) {
                            title = title + ", " + mediaArtist;
                        }

                        if(hasYear) {
                            title = title + ", " + mediaYear;
                        }
                    } else if(hasArtist) {
                        title = title + mediaArtist;
                        if(hasYear) {
                            title = title + ", " + mediaYear;
                        }
                    } else if(hasYear) {
                        title = title + mediaYear;
                    }

                    title = title + ")";
                }

                if(audioItem.isSharable()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + audioItem.uri;
                }

                trackText = title;
            } else if(audioItem.uri != null && audioItem.uri.length() > 0) {
                trackText = audioItem.uri;
            }
        }

        // An empty text stays empty, so callers fall back to the app name.
        return "".equals(trackText) ? "" : this.getString(R.string.listening_to, trackText);
    }

    /**
     * Storage step of setting a ringtone, notification or alarm sound, which needs
     * WRITE_EXTERNAL_STORAGE. Codes 1, 2 and 3 match the context menu groups. The request is
     * parked in the pending fields first, because the dialog path and onRequestPermissionsResult
     * read it from there rather than from these arguments.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // When the permission is already granted, the sound is set at once and the parked request
        // cleared, with no callback to wait for.
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, an explanation shows first. OK asks for the
            // permission with the parked code, while Cancel, back or any other button drops the
            // request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio178701.this.pendingRequestCode = -1;
                        Audio178701.this.pendingTrackIndex = -1;
                    }
                };
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch(i) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio178701.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio178701.this.pendingRequestCode);
                            return;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Audio178701.this.pendingRequestCode = -1;
                            Audio178701.this.pendingTrackIndex = -1;
                        }
                    }
                };
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                // A direct request; onRequestPermissionsResult finishes it using the parked track
                // index.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch(requestCode) {
                case 1:
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Asks Audio178701_PlaylistManager to read the saved JSON list. The answer arrives later as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and NOT_LOADED
     * turns into a full expand. onCreate passes one day, or 0 when it is restoring a track info
     * request; onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev634306.app653003.Audio178701.PlaylistManager.action.LOAD", null, this, Audio178701_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.FILENAME", "Audio178701_playlist.json");
        intent.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        this.startService(intent);
    }

    /**
     * Builds the info dialog text from the item and any stream status. Only the TrackInfo.empty()
     * instance itself counts as empty, because the check uses !=. With info, a song title goes
     * under the item title after a blank line, and the status block has five lines: online or
     * offline, current and unique listeners, peak, max and bitrate. A serverStatus of 0 reads as
     * offline. Artist, album and year are always emptied, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo info) {
        if(info != null && info != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if(info.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }

            this.trackInfoShoutcast = new StringBuilder()
                    .append(info.serverStatus != 0
                    ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Result path for the info fetches. Clearing the task and item first means a later cancel of
     * dialog 3 does nothing. The dialog work is posted to handler, which was created on the thread
     * that built the activity, so it runs there whichever thread calls this method. Dialog 3 is
     * removed rather than dismissed, so the next showDialog(3) builds a new one.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo info) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    Audio178701.this.removeDialog(3);
                    Audio178701.this.fillTrackInfo(audioItem, info);
                    Audio178701.this.trackInfoScrollY = 0;
                    Audio178701.this.showingTrackInfo = true;
                    Audio178701.this.showDialog(2);
                    // A stream whose status page could not be read is reported.
                    if(!Audio178701.this.hasChangedHtml(audioItem.uri)) new TrackInfoErrorRunnable(Audio178701.this).run();
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other value set the plain shuffle icon with the inactive tint; SHUFFLE
     * only changes the tint to the accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            switch(shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.defaultTintColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.defaultTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to our list and, separately, to the service's list, then stores it. Our
     * list is shuffled whenever SHUFFLE is chosen. The service list is shuffled only when our list
     * is null or hasSameOrder reports a different order. A null or empty message skips the toast,
     * and the menu paths pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        // The modes live in the shared AudioActivity preferences, not in the activity-private
        // ones, under PLAYLIST_MODE and REPEAT_MODE as enum names. loadShuffleMode and
        // loadRepeatMode read them back with valueOf. commit writes synchronously, before the
        // toast shows.
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev634306.app653003.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF and any other value use the plain repeat icon with the inactive tint. ONE_TRACK swaps in
     * the repeat-one icon with the accent tint, and ALL_TRACKS keeps the plain icon with the
     * accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            switch(repeatMode) {
            case OFF:
                repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(this.defaultTintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(this.defaultTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The service gets the mode through its setter and our list through its field, and either step
     * is skipped when its target is null. The menu paths pass a null message, so only the
     * indicator button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev634306.app653003.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument; the
     * cancel listener covers a cancel made without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only while playing is true and the service plays our list. Otherwise play shows,
     * so exactly one of the two is visible. Both views are looked up lazily and kept.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if(this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only when a cache service is bound and a non-empty name maps, through the service's
     * getFilePath, to a file that exists on disk. CacheStatusTask calls this from its background
     * thread.
     */
    private boolean hasCachedFile(String audioFile) {
        return this.cacheService != null && audioFile != null && audioFile.length() > 0 && new File(this.cacheService.getFilePath(audioFile)).exists();
    }

    /**
     * False for a null url or one equal to lastBadHtml, so a stream whose page failed last time is
     * not fetched again. Example: with lastBadHtml "a", url "a" gives false and url "b" gives
     * true.
     */
    private boolean hasChangedHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * First step of the ringtone flow when canWriteSettings is false. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * with the parked code and index. Cancel or back clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialogInterface) {
                Audio178701.this.pendingRequestCode = -1;
                Audio178701.this.pendingTrackIndex = -1;
            }
        };
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch(i) {
                case DialogInterface.BUTTON_NEGATIVE:
                    Audio178701.this.pendingRequestCode = -1;
                    Audio178701.this.pendingTrackIndex = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev634306.app653003"));
                    Audio178701.this.startActivityForResult(intent, 50);
                    break;
                default:
                    Audio178701.this.pendingRequestCode = -1;
                    Audio178701.this.pendingTrackIndex = -1;
                }

            }
        };
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Hands newPlaylist to the service without losing the track the service is on. If the service
     * playlist does not match ours, it is replaced only when isSamePlaylist(newPlaylist) holds; otherwise
     * the method returns and leaves the service's other list alone. When it does match, no index
     * work is needed and only the player state is copied. validate() is always called right
     * before matches().
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.validate();
                if(!servicePlaylist.matches(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Finds where the service is in newPlaylist. The service's own index is kept
                    // when it still points at the item the service reports as current. Otherwise
                    // newPlaylist is searched first by item and then by uri. Example: the service
                    // is at index 4, but the item there differs from getCurrentItem; that item
                    // sits at 2 in newPlaylist, so the result is 2.
                    int playIndex = servicePlaylist.getCurrentIndex();
                    if(playIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        if(currentTrack != null) {
                            playIndex = newPlaylist.indexOf(currentTrack);
                            if(playIndex == -1) {
                                playIndex = newPlaylist.indexOf(currentTrack.uri);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves newPlaylist's current index as it
                    // was.
                    if(newPlaylist.isValidIndex(playIndex)) {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }

                // Carries the service's playback state over, so the new list reports the same
                // state as the one it replaces.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }

            // A service with no playlist yet takes newPlaylist directly. nextTrackIndex 0 makes the
            // next start begin at the first track.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.nextTrackIndex = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one showing instead of queueing behind
     * it.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * A toolbarTitleColor of -1 means none was given, and the accent is then taken from the
     * toolbar theme's text color if the theme attribute resolves. defaultTintColor starts equal to
     * the accent and becomes the theme's inactive variant when a theme exists. The transport
     * buttons, the title and both times get the accent. The shuffle and repeat indicators get the
     * inactive tint until updateModeIndicators tints an active mode.
     */
    private void applyToolbarColors(int toolbarTitleColor) {
        if(toolbarTitleColor == -1) {
            int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                this.accentColor = ThemeUtils.toActiveColor(ThemeUtils.getTextColor(this, themeId));
            }
        } else {
            this.accentColor = toolbarTitleColor;
        }

        this.defaultTintColor = this.accentColor;
        int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeId != 0) {
            this.defaultTintColor = ThemeUtils.toInactiveColor(ThemeUtils.getTextColor(this, toolbarThemeId), this.accentColor);
        }

        ImageView imageView = this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = this.findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(this.defaultTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(this.defaultTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = this.findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.accentColor);
        }

    }

    /**
     * Checks these in order and stops with a toast at the first one that fails: external storage
     * is mounted, a playlist exists, the index is valid and has an item, the item is not a live
     * stream, and, for TYPE_RINGTONE, the device has a phone. When all pass, SetRingtoneService
     * starts with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem selectedItem = null;
                if(this.playlist.isValidIndex(position)) {
                    selectedItem = this.playlist.getItem(position);
                }

                if(selectedItem != null) {
                    if(selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if(!this.hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev634306.app653003.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        setRingtoneIntent.putExtra("com.mivorio.dev634306.app653003.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev634306.app653003.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The view is looked up on first use and kept; nothing happens when the layout lacks it.
     */
    private void setTotalTime(String totalDuration) {
        if(this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(totalDuration);
        }

    }

    /**
     * Starts one track on the service. The index is set on our list even when no item or service
     * is available, so the list cursor still moves. The service receives our list with
     * nextTrackIndex 0 and setPlayNextTrack(false), then a play intent with TRACK_INDEX. titleView
     * is cleared because updateSeekBar sets the title only when titleView is null, so the new
     * track's title shows.
     */
    private void playTrack(int position) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if(adapter != null) {
            audioItem = adapter.getItem(position);
        }

        if(audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.nextTrackIndex = 0;
            this.audioService.setPlayNextTrack(false);
            Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            startIntent.putExtra("com.mivorio.dev634306.app653003.extra.TRACK_INDEX", position);
            this.startService(startIntent);
            this.titleView = null;
            // Without a bound service, the same intent is used for binding, and onServiceConnected
            // then calls updateSeekBar.
            if(!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }

    }

    private void setCurrentTime(String currentDuration) {
        if(this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(currentDuration);
        }

    }

    /**
     * Only the three RingtoneManager types are accepted and any other value throws, so callers
     * pass one of those three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = "";
        switch(ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            name = this.getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = this.getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            name = this.getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * Rebuilds the list from the resource arrays. First the manager receives a new playlist built
     * with only the prefix, the source, the saved modes and the owner class. The EXPAND intent
     * then names the four resource arrays by id and asks for a save afterwards. The spinner shows
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent("com.mivorio.dev634306.app653003.Audio178701.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio178701_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.filenamePrefix = "Audio178701/playlist_653003_634306_178701";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.loadShuffleMode();
        builder.repeatMode = this.loadRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio178701_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178701_track_files);
        expandIntent.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178701_track_titles);
        expandIntent.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178701_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178701_track_types);
        expandIntent.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.FILENAME", "Audio178701_playlist.json");
        expandIntent.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.showProgress();
    }

    /**
     * The text is stored in statusText before the view lookup, so it is saved even when the view
     * is missing.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if(this.titleView == null) {
            this.titleView = this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(trackTitle);
        }

    }

    /**
     * Shows the current playlist: a new adapter the first time, and after that only a swapped
     * list. It then scrolls to the listIndex that savePlaylistState stored. A queued refresh plays
     * track 0 when the service is stopped, or when it is paused on another list; a service paused
     * on this list is not restarted.
     */
    void refreshPlaylistView() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio178701);
                this.recyclerView.setAdapter(playlistAdapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
            if(pref != null) {
                int listIndex = pref.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if(this.needsPlaylistRefresh && this.playlist != null && this.audioService != null) {
                Playlist current = this.audioService.getPlaylist();
                boolean isCurrent = this.playlist.isSamePlaylist(current);
                // Reads as isStopped() || (isPaused() && !isCurrent), because && binds tighter
                // than ||; a service that is playing, on any list, is left alone.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
                    this.playTrack(0);
                }

                this.needsPlaylistRefresh = false;
            }
        }

    }

    /**
     * A missing key reads as OFF, and a stored name that matches no constant makes valueOf throw
     * IllegalArgumentException. mode stays null only when no preferences object is returned, and
     * then falls back to our list, then to the service, then to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev634306.app653003.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same rules as loadRepeatMode: a missing key reads as SEQUENTIAL, and the fallback order is
     * our list, the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev634306.app653003.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Writes to the activity-private preferences, apart from the shared modes file. It stores the
     * first fully visible row (stored as 0 when there is none), and, when a list exists, that
     * list's player state name and current index. refreshPlaylistView scrolls back to listIndex.
     */
    void savePlaylistState() {
        if(this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
            if(pref != null) {
                SharedPreferences.Editor prefEditor = pref.edit();
                if(prefEditor != null) {
                    prefEditor.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        prefEditor.putString("playerState", this.playlist.playerState.name());
                        prefEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    prefEditor.commit();
                }
            }
        }

    }

    /**
     * True only with a service, a playlist, and isSamePlaylist matching the service's list. The
     * transport actions, the seek bar and AudioServiceReceiver all check it.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
            result = true;
        }

        return result;
    }

    /**
     * Below API 23 there is no runtime check, so the method reports true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as a phone.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Turns the refresh item into a spinner. Before onCreateOptionsMenu has found the item, the
     * request is only remembered in progressPending.
     */
    private void showProgress() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }

    }

    /**
     * Leaves the time visible, so stopping during a hidden blink phase does not keep it hidden.
     */
    private void stopBlinking() {
        if(this.blinkTask != null && this.currentTimeView != null) {
            this.blinkTask.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears progressPending even when there is no menu item, so a later menu build does not start
     * the spinner.
     */
    void hideProgress() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.progressPending = false;
    }

    /**
     * Refreshes the seek bar from the service. The bar is looked up on each call, because onStop
     * drops it. It is disabled when the service is missing or plays another list. With a current
     * track, max is the duration and progress the position, and -1 reads as 0 and 0:00; polling
     * starts only while playing. The change listener is set again on each call, and only user
     * moves on our list seek.
     */
    private void updateSeekBar() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService == null || !this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }

            this.seekBar.setEnabled(true);
            if(this.audioService.hasCurrentTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                if(this.titleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getCurrentPosition();
                if(position != -1) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }

                int duration = this.audioService.getDuration();
                if(duration != -1) {
                    this.setTotalTime(TimeFormatter.format(duration));
                } else {
                    this.setTotalTime("0:00");
                }

                if(this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(fromUser && Audio178701.this.audioService != null) {
                        if(Audio178701.this.isPlayingCurrentPlaylist()) {
                            Audio178701.this.audioService.seekTo(progress);
                        }

                        Audio178701.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The buttons follow the service state, and updatePlayPauseButtons again shows pause
            // only for our list.
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Zeroes the bar and the time after a stop; the bar is looked up again if onStop dropped it.
     */
    private void resetSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * The manager reads the list from its static current slot, so the slot is filled before the
     * SAVE intent is sent. The PLAYLIST_SAVED broadcast that follows is ignored by the receiver.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev634306.app653003.Audio178701.PlaylistManager.action.SAVE", null, this, Audio178701_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.FILENAME", "Audio178701_playlist.json");
        Audio178701_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    private void startBlinking() {
        if(this.blinkTask != null) {
            this.blinkTask.start();
        }
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.loadShuffleMode());
        this.updateRepeatIndicator(this.loadRepeatMode());
    }

    /**
     * A negative position is ignored.
     */
    @Override
    public final void onTrackClicked(int position) {
        if(position >= 0) {
            this.playTrack(position);
        }

    }

    /**
     * The group id carries the command and the item id carries the row position, and
     * onContextItemSelected reads both back: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
     * info, and 11 to 19 cache commands. The ringtone entry also needs a device with a phone, and
     * the track info entry needs a non-null item.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem selected = this.playlist.getItem(position);
            if(selected != null) {
                contextMenu.setHeaderTitle(selected.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.showRingtoneOption && this.hasCellularPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.showNotificationOption) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.showAlarmOption) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.showShareOption) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            if(selected != null && selected.isCacheable()) {
                String[] cacheItems = this.getResources().getStringArray(R.array.audio_cache_context_menu);
                // The cache entries take their titles in order from audio_cache_context_menu, so
                // that array needs at least nine entries; for example, group 14 uses entry 3.
                for(int group = 11; group <= 19; ++group) contextMenu.add(group, position, 0, cacheItems[group - 11]);
            }
        }

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If writing is now allowed and
     * a request is parked, the storage step runs next with the parked code and index; otherwise
     * the parked request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands our list to the service and plays its current index, or index 0 with no list,
     * with PLAYER_TYPE 0. Pause and stop send their actions whichever list the service holds. The
     * repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, reading the current
     * mode from preferences rather than from the view.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.nextTrackIndex = 0;
                    Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev634306.app653003.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    startIntent.putExtra("com.mivorio.dev634306.app653003.extra.PLAYER_TYPE", 0);
                    this.startService(startIntent);
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                if(this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes based on the stored mode, with a toast for
                // each.
                Playlist.ShuffleMode currentMode = this.loadShuffleMode();
                if(currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = this.loadRepeatMode();
                switch(currentMode) {
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                default:
                    break;
                }
            }
        }

    }

    /**
     * Dispatches on the group id, with the row position taken from the item id; an item id of -1
     * goes to super. Each listed group reports handled even when its guard skips the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if(position != -1) {
            handled = true;
            AudioItem audioItem;
            Intent shareIntent;
            Intent startIntent;
            Intent deleteIntent;
            switch(item.getGroupId()) {
            // Setting a ringtone takes up to three steps: the write-settings screen if needed, the
            // storage permission, then setAsRingtone. Each step passes the same code and position
            // on through the pending fields.
            case 1:
                if(this.showRingtoneOption) {
                    if(this.canWriteSettings()) {
                        this.requestStoragePermission(1, position);
                    } else {
                        this.requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if(this.showNotificationOption) {
                    if(this.canWriteSettings()) {
                        this.requestStoragePermission(2, position);
                    } else {
                        this.requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if(this.showAlarmOption) {
                    if(this.canWriteSettings()) {
                        this.requestStoragePermission(3, position);
                    } else {
                        this.requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if(this.showShareOption) {
                    // The share text comes from describeTrack, and an empty result falls back to
                    // the app name.
                    shareIntent = null;
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if(audioItem != null) {
                            String itemName = this.describeTrack(audioItem);
                            if(itemName.length() == 0) {
                                // Fallback text names the app, using the id that onCreate stored
                                // in appNameId.
                                itemName = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, itemName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Only records the item and shows progress dialog 3; onPrepareDialog(3) starts the
            // matching fetch, and showTrackInfo removes the dialog.
            case 6:
                if(this.playlist != null) {
                    AudioItem localItem = this.playlist.getItem(position);
                    if(localItem != null) {
                        localItem.type.isLiveStream();
                        this.gettingTrackInfo = localItem;
                        this.showDialog(3);
                    }
                }
                break;
            // Groups 11 and 12 both download a cacheable track that is not a live stream, and
            // differ only in autoplay. With the cache service unbound, the request goes out as an
            // intent carrying AUTOPLAY. AudioCacheServiceReceiver plays the track when a broadcast
            // carries AUTOPLAY true.
            case 11:
                if(this.playlist != null) {
                    audioItem = this.playlist.getItem(position);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if(this.cacheService != null) {
                            this.cacheService.startDownload(audioItem.uri, false, true);
                        } else {
                            startIntent = new Intent("com.mivorio.dev634306.app653003.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev634306.app653003.extra.FROM_URI", audioItem.uri);
                            startIntent.putExtra("com.mivorio.dev634306.app653003.extra.AUTOPLAY", true);
                            this.startService(startIntent);
                        }
                    }
                }
                break;
            case 12:
                if(this.playlist != null) {
                    audioItem = this.playlist.getItem(position);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if(this.cacheService != null) {
                            this.cacheService.startDownload(audioItem.uri, false, false);
                        } else {
                            startIntent = new Intent("com.mivorio.dev634306.app653003.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev634306.app653003.extra.FROM_URI", audioItem.uri);
                            startIntent.putExtra("com.mivorio.dev634306.app653003.extra.AUTOPLAY", false);
                            this.startService(startIntent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; this group has no intent fallback.
            case 13:
                if(this.playlist != null && this.cacheService != null) {
                    audioItem = this.playlist.getItem(position);
                    if(audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
                this.playTrack(position);
                break;
            case 15:
                this.playTrack(position);
                break;
            // Groups 16 and 17 act only when the service plays our list and this row is the
            // current track. They reset the service's next-track settings before sending the pause
            // or stop intent.
            case 16:
                if(this.audioService != null && this.playlist != null) {
                    boolean changePlayed = false;
                    if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        changePlayed = true;
                    }

                    if(changePlayed) {
                        this.audioService.nextTrackIndex = 0;
                        this.audioService.setPlayNextTrack(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null) {
                    boolean changePlayed = false;
                    if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        changePlayed = true;
                    }

                    if(changePlayed) {
                        this.audioService.nextTrackIndex = 0;
                        this.audioService.setPlayNextTrack(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            // Resets a track's saved progress. For the current track of our list, the service also
            // seeks to 0. For any other row, only the cache service's stored progress, keyed by
            // getTrackId, goes to 0. The rows redraw when anything changed.
            case 18:
                if(this.audioService != null && this.playlist != null) {
                    boolean changePlayed = false;
                    if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        changePlayed = true;
                        this.audioService.nextTrackIndex = 0;
                        this.audioService.setPlayNextTrack(false);
                        this.audioService.seekTo(0);
                        if(this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getTrackId(position), 0);
                        }
                    } else if(this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getTrackId(position), 0);
                        changePlayed = true;
                    }

                    if(changePlayed) {
                        RecyclerView.Adapter playedAdapter = this.recyclerView.getAdapter();
                        if(playedAdapter != null) {
                            playedAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly when the cache service is bound, and otherwise
            // through a DELETE intent to AudioCacheService.
            case 19:
                if(this.playlist != null) {
                    audioItem = this.playlist.getItem(position);
                    if(audioItem != null) {
                        if(this.cacheService != null) {
                            this.cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            deleteIntent = new Intent("com.mivorio.dev634306.app653003.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev634306.app653003.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the controls, restores dialog and menu state, then gets a playlist by one of three
     * paths. An expandable list loads through the manager. A plain list is built straight from the
     * four resource arrays and shows at once. While the manager is still loading, the list it
     * already holds is shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio178701_activity_title);
        // The control bar is a ViewStub inflated here with no inflated id, so the controls keep
        // their own ids for the lookups below; a null inflate result hides the stub.
        ViewStub musicControls = this.findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if(this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = this.findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter content changes do not change its
        // own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        long maxAge;
        if(this.appNameId == -1) {
            this.appNameId = AppUtils.getAppNameId(this);
        }

        boolean haveSavedState = false;
        // Restores what onSaveInstanceState wrote. A saved gettingTrackInfo means an info fetch
        // was in progress, which changes the load age used below.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.gettingTrackInfo != null) {
                haveSavedState = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.needsPlaylistRefresh = false;
        // While the manager reports a load in progress, no new load is started here.
        if(!Audio178701_PlaylistManager.isLoading(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio178701_track_types, R.array.Audio178701_track_files);
            if(this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // A plain first start loads with a one-day age; restoring an open info dialog or
                // an unfinished fetch passes 0.
                if(!this.showingTrackInfo && !haveSavedState) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.filenamePrefix = "Audio178701/playlist_653003_634306_178701";
                Playlist.Builder trackBuilder = builder.fromResources(this, R.array.Audio178701_track_files, R.array.Audio178701_track_titles, R.array.Audio178701_track_descriptions, R.array.Audio178701_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = this.loadShuffleMode();
                trackBuilder.repeatMode = this.loadRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // Only a first start recomputes expandability; after a restart the saved values stand.
            if(savedInstanceState == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio178701_track_types, R.array.Audio178701_track_files);
                this.needRefreshAction = this.playlistIsExpandable;
            }

            if(Audio178701_PlaylistManager.isExpanding(this)) {
                this.showProgress();
            }

            // The list the manager already holds shows until its result arrives.
            this.playlist = Audio178701_PlaylistManager.getCurrentPlaylist();
            if(this.playlist != null) {
                this.refreshPlaylistView();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.setupAds(this, this.findViewById(R.id.contentAdLayout));
        // Rotation is read once here; when no display is returned it stays -1.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.screenRotation = display.getRotation();
        }

        // -1 asks for theme colors until onToolbarSwatchReady supplies a title color.
        this.applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info view and 3 is the progress shown during a fetch. The
     * inflated info view is kept in trackInfoView because onPrepareDialog and onSaveInstanceState
     * read it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog;
        switch(id) {
        case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialogInterface, int which) {
                    Audio178701.this.showingTrackInfo = false;
                }
            };
            DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialogInterface) {
                    Audio178701.this.showingTrackInfo = false;
                }
            };
            dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, onOk).setOnCancelListener(onCancel).create();
            break;
        case 3:
            progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and removes the dialog so it is
            // rebuilt next time. Once showTrackInfo has cleared trackInfoTask, a cancel here has
            // no effect.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialogInterface) {
                    if(Audio178701.this.trackInfoTask != null) {
                        Audio178701.this.trackInfoTask.cancel(true);
                        Audio178701.this.trackInfoTask = null;
                        Audio178701.this.gettingTrackInfo = null;
                        Audio178701.this.removeDialog(3);
                    }

                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share item is pinned to the action bar. The refresh item stays only while
     * needRefreshAction holds, and then a progress request made before the menu existed is
     * replayed now that refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, optionsMenu);
        if(this.showShareMenuItem) {
            MenuItem shareItem = optionsMenu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = optionsMenu.findItem(R.id.refresh);
            if(this.progressPending) {
                this.showProgress();
            }
        } else {
            this.refreshMenuItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, optionsMenu, false);
    }

    /**
     * Cancelling the info fetch means AsyncTask skips its onPostExecute for this destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackInfo = null;
        this.audioService = null;
        // Replacing the adapter ends its own binding to the cache service.
        if(this.recyclerView != null) {
            this.recyclerView.setAdapter(null);
        }
    }

    /**
     * Refresh saves the scroll position before expanding, so the rebuilt list returns to it. Share
     * prefers the service's now-playing text, skipping the no_track text, and adds the uri of a
     * sharable item. Without a current service track it describes our current item, and an empty
     * result falls back to the app name. The shuffle items leave handled false, so super also sees
     * them; the repeat items count as handled only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String shareText;
        Intent intent;
        AudioItem current;
        switch(item.getItemId()) {
        case R.id.refresh:
            this.savePlaylistState();
            this.startPlaylistExpand();
            handled = true;
            break;
        case R.id.stop:
            if(this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }

            handled = true;
            break;
        case R.id.share:
            shareText = "";
            if(this.audioService != null && this.audioService.hasCurrentTrack()) {
                String title = this.audioService.getNowPlayingText();
                if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                    shareText = this.getString(R.string.listening_to, title);
                }

                current = this.audioService.getCurrentItem();
                if(current != null && current.isSharable()) {
                    if(shareText.length() > 0) {
                        shareText = shareText + " ";
                    }

                    shareText = shareText + current.uri;
                }
            } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                AudioItem currentTrack = this.playlist.getCurrentItem();
                shareText = this.describeTrack(currentTrack);
            }

            if(shareText.length() == 0) {
                shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameId));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            this.startActivity(intent);
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position and play state are written on each pause, so refreshPlaylistView can
     * restore the scroll later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.configurationChanging = false;
    }

    /**
     * Fills dialog 2 only while showingTrackInfo holds. Each of artist, album, year, stream status
     * and description shows its heading, rule line and text when its text is non-empty, and hides
     * all three otherwise. For dialog 3 it starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView tv;
                TextView text;
                View heading;
                View line;
                tv = this.trackInfoView.findViewById(R.id.title_text);
                if(tv != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        tv.setText(this.trackInfoTitle);
                    } else {
                        tv.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                text = this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so the saved offset is applied after the view has taken in
                            // the new text.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Audio178701.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Chooses the fetch. A live stream reads its status page through HtmlLoadTask, unless
            // its url failed last time, in which case empty info shows at once. Other items get a
            // TrackInfoLoadListener and a file or remote task.
            AudioItem item = this.gettingTrackInfo;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if(this.hasChangedHtml(item.uri)) {
                        this.gettingTrackInfo = item;
                        HtmlLoadListener htmlListener = new HtmlLoadListener(this, item);
                        HtmlLoadTask task = new HtmlLoadTask(htmlListener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    this.gettingTrackInfo = item;
                    TrackInfoLoadListener trackInfoListener = new TrackInfoLoadListener(this, item);
                    // Bundled assets are read through the AssetManager, and other non-stream items
                    // through RemoteTrackInfoTask.
                    if(item.isAsset()) {
                        TrackInfoFileTask trackInfoFileTask = new TrackInfoFileTask(trackInfoListener);
                        this.trackInfoTask = trackInfoFileTask;

                        try {
                            String audioFile = item.uri;
                            // A list still loading after a restart has no folder yet.
                            String subfolder = this.playlist != null ? this.playlist.folder : null;
                            // A non-empty folder is added as a prefix, so "a.mp3" in folder "x"
                            // opens "x/a.mp3".
                            if(subfolder != null && !"".equals(subfolder)) {
                                audioFile = subfolder + "/" + audioFile;
                            }

                            AssetFileDescriptor descriptor = this.getAssets().openFd(audioFile);
                            trackInfoFileTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            // A failed open clears the fetch state and posts TrackInfoFallback for
                            // the item instead.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfo = null;
                            if(this.handler != null) {
                                this.handler.post(new TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask streamInfoTask = new RemoteTrackInfoTask(trackInfoListener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }

    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is prepared, so
     * changes made with the indicator buttons show here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        int chosenId;
        if(shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if(shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
                chosenId = R.id.shuffle_mode_on;
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    chosenId = R.id.shuffle_mode_off;
                }

                MenuItem chosenItem = shuffleSubMenu.findItem(chosenId);
                if(chosenItem != null) {
                    chosenItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if(repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                switch(repeatMode) {
                case ALL_TRACKS:
                    chosenId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    chosenId = R.id.repeat_mode_single;
                    break;
                case OFF:
                    chosenId = R.id.repeat_mode_off;
                    break;
                default:
                    chosenId = R.id.repeat_mode_off;
                }

                MenuItem chosenItem = repeatSubMenu.findItem(chosenId);
                if(chosenItem != null) {
                    chosenItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Uses the parked track index rather than anything in the result. A denied or empty result
     * does nothing, and the parked request is cleared on every path, including codes passed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On returning to a stopped screen with an expandable list, an EXPANDED status expands again
     * and a SAVED status reloads with a one-day age; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistIsExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio178701_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the mark again.
        this.configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads. The dialog scroll offset is taken from the live view only
     * while the info dialog is showing; otherwise no offset is stored and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * The player type comes from preferences on each start. The player binds with a START intent
     * only when no bind is active or pending, while the cache service binds on every start,
     * matched by the unbind in onStop. updateSeekBar runs last, disabling the bar when no service
     * is known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        Intent startIntent;
        IntentFilter itFilter;
        if(!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not already running.
            startIntent = new Intent("com.mivorio.dev634306.app653003.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev634306.app653003.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        if(this.audioServiceReceiver == null) {
            itFilter = new IntentFilter("com.mivorio.dev634306.app653003.broadcast.STATE_CHANGED");
            itFilter.addAction("com.mivorio.dev634306.app653003.broadcast.NOW_PLAYING_TEXT_CHANGED");
            itFilter.addAction("com.mivorio.dev634306.app653003.broadcast.POSITION_CHANGED");
            itFilter.addAction("com.mivorio.dev634306.app653003.broadcast.TRACK_CHANGED");
            itFilter.addAction("com.mivorio.dev634306.app653003.broadcast.ERROR");
            itFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Audio178701.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, itFilter);
            }
        }

        if(this.ringtoneReceiver == null) {
            itFilter = new IntentFilter("com.mivorio.dev634306.app653003.SetRingtoneService.RINGTONE_SET");
            itFilter.addAction("com.mivorio.dev634306.app653003.SetRingtoneService.ERROR");
            itFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new Audio178701.SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, itFilter);
            }
        }

        if(this.playlistReceiver == null) {
            itFilter = new IntentFilter("com.mivorio.dev634306.app653003.Audio178701.PlaylistManager.broadcast.PLAYLIST_LOADED");
            itFilter.addAction("com.mivorio.dev634306.app653003.Audio178701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            itFilter.addAction("com.mivorio.dev634306.app653003.Audio178701.PlaylistManager.broadcast.PLAYLIST_SAVED");
            itFilter.addAction("com.mivorio.dev634306.app653003.Audio178701.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            itFilter.addAction("com.mivorio.dev634306.app653003.Audio178701.PlaylistManager.broadcast.ERROR");
            itFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new Audio178701.PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, itFilter);
            }
        }

        if(this.cacheReceiver == null) {
            this.cacheReceiver = new Audio178701.AudioCacheServiceReceiver();
            // The cache receiver's filter comes from AudioCacheService.newStatusFilter, so the
            // actions it hears are defined there.
            this.registerReceiver(this.cacheReceiver, AudioCacheService.newStatusFilter());
        }

        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding. Unbinding resets both bind flags,
     * so onStart binds again. View references are dropped because the next onStart looks them up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistIsExpandable && !Audio178701_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // The status task is cancelled before the unbind, because its loop reads cacheService.
        if(this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        this.unbindService(this.cacheConnection);

        // A bind still pending, or whose service disconnected, is unbound too.
        if(this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if(this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if(this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        // Clears the spinner and progressPending, so a restart does not show an old spinner.
        this.hideProgress();
    }

    /**
     * A toolbar color of -1 keeps the control bar background; the title color, including -1, goes
     * to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTitleColor) {
        if(toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlsLayout = this.findViewById(R.id.music_controls);
            if(musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(toolbarTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Brings the cache service's records into line with the playlist and the player, off the main
     * thread. For each track it clears a cached flag when NetworkStatus.isOnWifi() is false or the
     * file is gone, and starts queued downloads when auto-download is on. It sets PLAYING or
     * STREAMING on tracks other than the one playing to STOPPED, and marks the current track
     * STREAMING, PLAYING or PAUSED. It returns whether any record changed, and the loop stops
     * early once cancelled.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio178701 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean listChanged = false;
            if(this.activity.playlist != null && this.activity.cacheService != null) {
                boolean allowCaching = NetworkStatus.isOnWifi();
                boolean fetchAutomatically = NetworkStatus.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentTrack = playingThisPlaylist?this.activity.audioService.getCurrentItem():AudioItem.empty();
                    int trackCount = this.activity.playlist.size();

                    for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        String audioFile = null;
                        AudioItem thisTrack = this.activity.playlist.getItem(i);
                        if(thisTrack != null) {
                            audioFile = thisTrack.uri;
                            boolean isCurrentTrack = thisTrack.isSameItem(currentTrack);
                            if(this.activity.cacheService.contains(audioFile)) {
                                CacheItem state = this.activity.cacheService.getItem(audioFile);
                                // Example: off Wi-Fi allowCaching is false, so a track marked
                                // cached is set uncached even if its file exists.
                                if(state.cached && !(allowCaching && this.activity.hasCachedFile(audioFile))) {
                                    this.activity.cacheService.setCached(audioFile, false);
                                    listChanged = true;
                                }

                                CacheItem.CacheState cacheState = state.state;
                                // Auto-download starts only QUEUED tracks that are cacheable and
                                // not live, and requests them without autoplay.
                                if(fetchAutomatically && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(thisTrack.isCacheable() && !thisTrack.type.isLiveStream()) {
                                        this.activity.cacheService.startDownload(thisTrack.uri, false, false);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING mark stays only on the track our list
                                    // is playing; any other track's mark becomes STOPPED.
                                    this.activity.cacheService.setState(audioFile, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }

                            if(playingThisPlaylist && isCurrentTrack) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setState(audioFile, CacheItem.CacheState.STREAMING);
                                        listChanged = true;
                                    } else {
                                        this.activity.cacheService.setState(audioFile, CacheItem.CacheState.PLAYING);
                                        listChanged = true;
                                    }
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setState(audioFile, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player service, only the cached flags are checked.
                    int trackCount = this.activity.playlist.size();
                    for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem thisTrack = this.activity.playlist.getItem(i);
                        if(thisTrack != null) {
                            String audioFile = thisTrack.uri;
                            if(this.activity.cacheService.contains(audioFile) && this.activity.cacheService.getItem(audioFile).cached && !(allowCaching && this.activity.hasCachedFile(audioFile))) {
                                this.activity.cacheService.setCached(audioFile, false);
                                listChanged = true;
                            }
                        }
                    }
                }
            }

            // The Boolean result tells onPostExecute whether the rows need redrawing; a cancelled
            // task skips the redraw.
            return new Boolean(listChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean listChanged = (Boolean)result;
            if(!this.isCancelled() && listChanged.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show what the cache holds now; a track cached with AUTOPLAY plays once it is there.
            if(Audio178701.this.recyclerView != null && Audio178701.this.recyclerView.getAdapter() != null) {
                Audio178701.this.recyclerView.getAdapter().notifyDataSetChanged();
            }

            // position stays -1 when there is no playlist, which prevents autoplay.
            int position = Audio178701.this.playlist != null ? Audio178701.this.playlist.indexOf(intent.getStringExtra("com.mivorio.dev634306.app653003.extra.FROM_URI")) : -1;
            if(intent.getBooleanExtra("com.mivorio.dev634306.app653003.extra.AUTOPLAY", false) && position != -1) {
                Audio178701.this.playTrack(position);
            }
        }
    }

    /**
     * Applies player broadcasts only while the service plays our list, so another list's playback
     * does not change this screen. A STATE_CHANGED broadcast with a missing or unknown state name
     * is dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio178701.this.isPlayingCurrentPlaylist()) {
                if("com.mivorio.dev634306.app653003.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev634306.app653003.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev634306.app653003.extra.PLAYER_TYPE", 0);
                    if(state == null) {
                        return;
                    }

                    AudioService.PlaybackState playbackState;
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(state);
                    } catch (IllegalArgumentException e) {
                        return;
                    }

                    switch(playbackState) {
                    // Preparing shows the new title and the pause button and sets the time display
                    // back to zero.
                    case Preparing:
                        if (Audio178701.this.audioService != null) {
                            Audio178701.this.setTrackTitle(Audio178701.this.audioService.getNowPlayingText());
                        }
                        Audio178701.this.updatePlayPauseButtons(true);
                        Audio178701.this.stopBlinking();
                        if(Audio178701.this.seekBar != null) {
                            Audio178701.this.seekBar.setProgress(0);
                        }

                        Audio178701.this.setCurrentTime("0:00");
                        break;
                    // Stopped blanks the title unless it already shows the no_track text.
                    case Stopped:
                        Audio178701.this.resetSeekBar();
                        Audio178701.this.updatePlayPauseButtons(false);
                        Audio178701.this.stopBlinking();
                        if(Audio178701.this.statusText != null && !Audio178701.this.statusText.equals(Audio178701.this.getString(R.string.no_track))) {
                            Audio178701.this.setTrackTitle("");
                        }
                        break;
                    // Playing calls updateSeekBar, which restarts the once-a-second polling.
                    case Playing:
                        Audio178701.this.updateSeekBar();
                        Audio178701.this.updatePlayPauseButtons(true);
                        Audio178701.this.stopBlinking();
                        break;
                    case Paused:
                        Audio178701.this.updatePlayPauseButtons(false);
                        Audio178701.this.startBlinking();
                        break;
                    default:
                        break;
                    }

                    // The rows redraw after every recognised state.
                    RecyclerView.Adapter adapter = Audio178701.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if("com.mivorio.dev634306.app653003.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio178701.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev634306.app653003.extra.SEEK_POSITION", 0);
                        Audio178701.this.seekBar.setProgress(position);
                        Audio178701.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if("com.mivorio.dev634306.app653003.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes no_track. While the service is stopped, new text is
                    // blanked unless no_track is showing, in line with the Stopped case.
                    String description = intent.getStringExtra("com.mivorio.dev634306.app653003.extra.NOW_PLAYING_TEXT");
                    if(description == null || description.length() == 0) {
                        description = Audio178701.this.getString(R.string.no_track);
                    } else if(Audio178701.this.audioService != null && Audio178701.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio178701.this.statusText != null && !Audio178701.this.statusText.equals(Audio178701.this.getString(R.string.no_track))) {
                        description = "";
                    }

                    Audio178701.this.setTrackTitle(description);
                } else if(!"com.mivorio.dev634306.app653003.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev634306.app653003.broadcast.ERROR".equals(action)) {
                    String description = intent.getStringExtra("com.mivorio.dev634306.app653003.extra.ERROR_MESSAGE");
                    if(description != null) {
                        Audio178701.this.setTrackTitle(description);
                    }
                }

            }
        }
    }

    /**
     * Turns manager results into screen state. LOADED and EXPANDED adopt the manager's list with
     * the saved modes, sync it into the service and refresh the view. LOADED also saves the list
     * and restarts blinking, while EXPANDED ends the spinner. NOT_LOADED starts an expand, SAVED
     * is ignored, and an ERROR carrying ERROR_EXPANDING ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev634306.app653003.Audio178701.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean usingCurrentService;
                // Computed before the playlist field changes, so it compares the service with the
                // old list. It is true when the service has no list or holds ours, and false when
                // there is no service or it holds a different list. A true value hands the new
                // list to the service below.
                if(Audio178701.this.audioService == null || Audio178701.this.audioService.getPlaylist() != null && !Audio178701.this.audioService.getPlaylist().isSamePlaylist(Audio178701.this.playlist)) {
                    usingCurrentService = false;
                } else {
                    usingCurrentService = true;
                }

                Playlist.RepeatMode repeatMode = Audio178701.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio178701.this.loadShuffleMode();
                Playlist loadedPlaylist = Audio178701_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Audio178701.this.playlist = loadedPlaylist;
                    Audio178701.this.playlist.repeatMode = repeatMode;
                    Audio178701.this.playlist.shuffleMode = shuffleMode;
                    Audio178701.this.syncServicePlaylist(Audio178701.this.playlist);
                    Audio178701.this.refreshPlaylistView();
                    Audio178701.this.updateModeIndicators();
                    Audio178701.this.savePlaylist();
                    if(usingCurrentService) {
                        Audio178701.this.audioService.setPlaylist(Audio178701.this.playlist);
                        Audio178701.this.audioService.nextTrackIndex = 0;
                    }

                    Audio178701.this.updateSeekBar();
                    if(Audio178701.this.audioService != null && Audio178701.this.isPlayingCurrentPlaylist() && Audio178701.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio178701.this.startBlinking();
                    }
                }
            } else if("com.mivorio.dev634306.app653003.Audio178701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio178701.this.startPlaylistExpand();
            } else if("com.mivorio.dev634306.app653003.Audio178701.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean usingCurrentService;
                if(Audio178701.this.audioService == null || Audio178701.this.audioService.getPlaylist() != null && !Audio178701.this.audioService.getPlaylist().isSamePlaylist(Audio178701.this.playlist)) {
                    usingCurrentService = false;
                } else {
                    usingCurrentService = true;
                }

                Playlist.RepeatMode repeatMode = Audio178701.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio178701.this.loadShuffleMode();
                Playlist loadedPlaylist = Audio178701_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Audio178701.this.playlist = loadedPlaylist;
                    Audio178701.this.playlist.repeatMode = repeatMode;
                    Audio178701.this.playlist.shuffleMode = shuffleMode;
                    Audio178701.this.syncServicePlaylist(Audio178701.this.playlist);
                    Audio178701.this.refreshPlaylistView();
                    Audio178701.this.updateModeIndicators();
                    if(usingCurrentService) {
                        Audio178701.this.audioService.setPlaylist(Audio178701.this.playlist);
                        Audio178701.this.audioService.nextTrackIndex = 0;
                    }
                }

                Audio178701.this.hideProgress();
            } else if(!"com.mivorio.dev634306.app653003.Audio178701.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev634306.app653003.Audio178701.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(statusString);
                    } catch (IllegalArgumentException e) {
                        return;
                    }

                    switch(status) {
                    case ERROR_EXPANDING:
                        Audio178701.this.hideProgress();
                        break;
                    default:
                        break;
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev634306.app653003.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev634306.app653003.SetRingtoneService.ERROR".equals(action);
            }

        }
    }
}
