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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Acts as the click listener for the transport and mode buttons wired in onCreate and is handed to
 * PlaylistAdapter in refreshTrackList, so taps, row clicks and row context menus all land in
 * onClick, onTrackClicked or onCreateTrackContextMenu.
 */
public class Audio178604 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.AudioRowListener, PlaylistAdapter.AudioRowContextListener {
    /**
     * Name of the persisted playlist file; LOAD and SAVE requests to the playlist manager both
     * carry it, so a list saved in onStop or after a load is the one loadPlaylist asks for later.
     */
    protected static final String PERSISTED_PLAYLIST_FILENAME = "Audio178604_playlist.json";
    /**
     * Cache data file selected with switchCache each time the cache service connects, before
     * CacheUpdateTask starts reading item states.
     */
    protected static final String PERSISTED_CACHE_FILENAME = "Audio178604_cache.dat";

    /**
     * Private store holding only the shuffle and repeat mode names; the list scroll position and
     * player state go to getPreferences instead, a separate store (see savePlaylistPosition).
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev634306.app653003.AudioActivity";
    private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Resource id of the app name, used as the share-text fallback; -1 marks it as not yet
     * resolved, and onCreate resolves it once per instance.
     */
    int appNameId = -1;

    private static boolean isFirstLaunch = true;
    /**
     * Static, so one checker object serves every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Managed dialog id of the indeterminate progress shown while track info is looked up; the
     * info dialog itself uses the literal id 2 in showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These codes serve both as runtime permission request codes and as pendingRequestCode values;
     * the switches in onRequestPermissionsResult and setRingtoneWithPermission map each one to a
     * single RingtoneManager type, so the three must stay distinct.
     */
    private static final int PERMISSION_READ_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_READ_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_READ_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * -1 means no request is pending. pendingListIndex holds a playlist position, not a ringtone
     * kind.
     */
    private int pendingRequestCode = -1;
    private int pendingListIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Toolbar swatch colour painted behind the music controls; it only changes when
     * onToolbarSwatchReady reports something other than -1.
     */
    private int swatchColor;
    private Toast toast = null;
    /**
     * ARGB white with alpha 0xDF until applyToolbarColors derives real values; activeColor tints
     * controls that are on, inactiveColor tints the shuffle and repeat indicators while their mode
     * is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * The activity's playlist. It is replaced wholesale rather than edited: by the service's
     * object when onServiceConnected finds an equivalent list, and by the manager's current
     * playlist when a load or expand broadcast arrives, so code should read this field each time
     * rather than keep an older reference.
     */
    private Playlist playlist;
    /**
     * Created anew on each cache service connection and cancelled and dropped in onStop.
     */
    private CacheUpdateTask cacheUpdateTask;
    private CacheLoadTask pendingLoadTask;

    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop; bindRequested is
     * true from the bindService call until onStop unbinds. onStart binds only when both are false,
     * which prevents a second bind while the first is still connecting.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Both stay null until the matching connection callback runs, so every use checks for null;
     * audioService is also cleared in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and nulls the field, keeping registration and unregistration paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * View lookups cached lazily by the helper methods; onStop clears titleView and seekBar and
     * playTrackAt clears titleView, so later calls look the views up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs once binding completes: records the service, refreshes the seek bar and pause
        // blinking, then reconciles playlists. If the service holds a non-empty playlist that
        // isSamePlaylist accepts, the activity adopts that object; if the service holds nothing,
        // it receives ours; if it holds a different non-empty list, neither side changes. In the
        // first two cases the service is told not to advance on its own. Mode indicators are
        // repainted last.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // We've bound to the AudioService, cast the IBinder and get the service instance
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // audioService must already be assigned here because updateSeekBar and
            // isPlayingCurrentPlaylist read it.
            updateSeekBar();

            // A service already paused when the activity attaches gets the blinking elapsed time
            // at once.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Whenever we first bind to the service, update the track list.
            if (playlist != null && audioService != null) {
                // Reconciliation is skipped while the activity has no playlist yet, for example
                // while the manager is still loading; the PLAYLIST_LOADED handler then calls
                // syncServicePlaylist instead.
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    // If the playlists match, use the service's playlist
                    if (playlist.isSamePlaylist(p)) {
                        // From here on the activity and its adapter work with the playlist object
                        // returned by the service.
                        playlist = p;
                        audioService.nextTrackIndex = 0;
                        audioService.setPlayNextTrack(false);
                        PlaylistAdapter ra = (PlaylistAdapter) recyclerView.getAdapter();
                        if (ra != null) ra.setPlaylist(p);
                    }
                } else {
                    // The service had no tracks, so it takes ours and is told not to move to a
                    // next track by itself.
                    audioService.setPlaylist(playlist);
                    audioService.nextTrackIndex = 0;
                    audioService.setPlayNextTrack(false);
                }

                // A deferred request to start playback is honoured once the service is known,
                // starting at index 0, and then cleared so a reconnect does not restart it.
                if (pendingPlaylistRefresh) {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; bindRequested stays true, so onStart does not bind
            // again until onStop has unbound this connection, and audioService keeps its last
            // reference.
            serviceBound = false;
        }
    };

    /**
     * Reconciles the cache with the playlist each time the cache service connects: the service
     * switches to this activity's cache file first, then a fresh CacheUpdateTask runs against it
     * in the background.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // We've bound to the AudioCacheService, cast the IBinder and get the service instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache(PERSISTED_CACHE_FILENAME);
            cacheUpdateTask = new CacheUpdateTask();
            // The task reads all of its state through this field, so it must be set before
            // execute.
            cacheUpdateTask.activity = Audio178604.this;
            cacheUpdateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // A disconnect clears only the flag and pendingLoadTask; the audioCacheService
            // reference stays set.
            cacheServiceBound = false;
            pendingLoadTask = null;
        }
    };

    private boolean cacheServiceBound;

    /**
     * Each run flips the elapsed-time view between visible and invisible; the schedule belongs to
     * BlinkTask, which startBlinking starts on pause and stopBlinking stops on other states.
     */
    private BlinkTask blinkTask = new BlinkTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Worked example: timeBlinkVisible starts false, so the first run hides the time
                // and sets the flag true, the second run shows it again, and so on.
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Phase of the blink cycle; stopBlinking forces the view visible without touching this flag,
     * so a later blink may begin with either phase.
     */
    private boolean timeBlinkVisible = false;

    /**
     * True when the resource arrays describe a list the playlist manager must expand; it decides
     * between building the list inline and the load/expand path, and onStop and onRestart consult
     * it to save or reload.
     */
    private boolean playlistExpandable;
    /**
     * Reset to false on every create; when true, the next refreshTrackList or service connection
     * starts the first track and clears it.
     */
    private boolean pendingPlaylistRefresh;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Feature switches read by onCreateTrackContextMenu to offer an action and by
     * onContextItemSelected to perform it; a false switch still consumes the menu selection.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share item is pinned to the action bar with its icon; otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean shareInActionBar = true;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable and
     * carried across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is known.
     */
    private boolean progressPending;
    private MenuItem refreshMenuItem;
    /**
     * Created while the activity object is constructed, so runnables posted to it run on that
     * thread, which for an activity is the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Content view of the info dialog, inflated in onCreateDialog(2); onPrepareDialog fills its
     * children and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * showingTrackInfo, pendingTrackItem and the trackInfo fields are written to the saved state
     * and read back in onCreate, so a recreated activity can show the same info dialog or resume a
     * pending lookup.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI whose stream status page last failed; isNewBadHtml compares against it. volatile makes a
     * write from another thread visible to the main thread.
     */
    volatile String lastBadHtml;
    private String statusText;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the maximum saved-playlist age passed to loadPlaylist.
     */
    private static final long ONE_DAY_MILLISECS = 24L * 60L * 60L * 1000L;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch colour was found, so the controls keep their background and only the
        // text colours are applied.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);

            if (musicControls != null) musicControls.setBackgroundColor(this.swatchColor);
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Derives activeColor and inactiveColor and tints the controls. With textColor -1 the active
     * colour comes from the toolbar theme's text colour; otherwise the given colour is used. The
     * inactive colour starts equal to the active one and is replaced by a theme-derived value when
     * the theme resolves. Playback buttons, title and times get the active colour; the shuffle and
     * repeat indicators get the inactive one until updateModeIndicators repaints them.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            // Use the toolbar theme's text color
            int toolbarStyle = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

            // 0 means the theme attribute did not resolve, in which case activeColor keeps its
            // previous value.
            if (toolbarStyle != 0) {
                int activityColor = ThemeUtils.getTextColor(this, toolbarStyle);
                this.activeColor = ThemeUtils.toActiveColor(activityColor);
            }
        } else {
            // Use the color we were given
            this.activeColor = textColor;
        }

        // Fallback used when the toolbar theme below does not resolve.
        this.inactiveColor = this.activeColor;

        int toolbarStyle = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

        if (toolbarStyle != 0) {
            int activityColor = ThemeUtils.getTextColor(this, toolbarStyle);
            this.inactiveColor = ThemeUtils.toInactiveColor(activityColor, this.activeColor);
        }

        ImageView playImage = findViewById(R.id.play);

        if (playImage != null) playImage.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = findViewById(R.id.pause);

        if (pauseImage != null) pauseImage.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        TextView titleView = findViewById(R.id.track_title);

        if (titleView != null) titleView.setTextColor(activeColor);

        TextView currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null) currentTimeView.setTextColor(activeColor);

        ImageView rewImage = findViewById(R.id.prev);

        if (rewImage != null) rewImage.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        ImageView ffwImage = findViewById(R.id.next);

        if (ffwImage != null) ffwImage.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        // The indicators start inactive here; a later updateModeIndicators call is what shows an
        // enabled mode.
        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);

        if (shuffleImage != null) shuffleImage.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

        ImageView repeatImage = findViewById(R.id.indicator_repeat);

        if (repeatImage != null) repeatImage.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null) totalTimeView.setTextColor(activeColor);
    }

    /**
     * SHUFFLE only retints the existing icon with activeColor; SEQUENTIAL, and any other value,
     * reloads the shuffle icon and tints it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicatorButton = findViewById(R.id.indicator_shuffle);

        if (shuffleIndicatorButton != null) {
            switch (shuffleMode) {
            case SHUFFLE:
                shuffleIndicatorButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
            default:

                shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicatorButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

                break;
            }
        }
    }

    /**
     * Both indicators follow the saved preferences rather than the playlist objects, so they
     * always match what getShuffleMode and getRepeatMode report.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service's playlist, repaints the
     * indicator, persists the mode name and optionally toasts. Choosing SHUFFLE reshuffles the
     * local list every time, while the service's list is reshuffled only when hasSameOrder reports
     * that its order differs from the local list.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist audioServicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        // The service's list can be the very object held in playlist, since onServiceConnected may
        // adopt it, in which case the shuffle above already reordered it.
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // If the playlist contents match, the service's shuffled order is kept.
                boolean playlistsMatch = playlist != null ? audioServicePlaylist.hasSameOrder(playlist) : false;

                if (!playlistsMatch) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save the mode in shared preferences
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREFERENCE_PLAYLIST_MODE, shuffleMode.name());
                // commit() writes synchronously on the calling thread; getShuffleMode reads the
                // value straight back from this store.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the saved shuffle mode, defaulting to SEQUENTIAL when nothing is stored. Enum.valueOf
     * either returns a constant or throws, so the fallback chain below runs only when
     * getSharedPreferences returns null; a stored name that is not a ShuffleMode constant throws
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFERENCE_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            // Shared preferences were unavailable.
            // Use the shuffle mode from the playlist or the service.
            // Otherwise default to SEQUENTIAL.
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Maps each repeat mode to an icon and tint: OFF shows the repeat icon inactive, ONE_TRACK the
     * repeat-one icon active, ALL_TRACKS the repeat icon active; any other value falls back to the
     * OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sets the mode on the service first, then on the local playlist, then repaints the indicator
     * and persists the name; unlike shuffle, nothing needs reordering.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the mode in shared preferences
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREFERENCE_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same lookup as getShuffleMode with OFF as the default; the fallback chain is reached only
     * when the preferences store is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREFERENCE_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * One Toast is created lazily and reused, so each message replaces the text of that same
     * toast; null or empty messages are ignored.
     */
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen: inflates the controls stub, wires the buttons, sets up the list, restores
     * saved fields, then chooses how to obtain the playlist. Service binding and receiver
     * registration are left to onStart, so nothing here relies on a connected service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio178604_activity_title);

        // The stub is inflated with the music_controls layout; when it is absent the null checks
        // below simply skip wiring the controls it would have held.
        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);

            View controlsView = stub.inflate();

            if (controlsView == null) {
                // Inflation failed. Hide the stub.
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayButtons swaps their visibility
        // later; the other buttons only need a listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton b = findViewById(R.id.prev);
        if (b != null) b.setOnClickListener(this);

        b = findViewById(R.id.next);
        if (b != null) b.setOnClickListener(this);

        b = findViewById(R.id.indicator_shuffle);
        if (b != null) b.setOnClickListener(this);

        b = findViewById(R.id.indicator_repeat);
        if (b != null) b.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // Kept in a field so refreshTrackList can scroll it and savePlaylistPosition can read the
        // first visible row.
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name id hasn't been resolved yet.
        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }

        // Does the savedInstanceState contain previous values?
        if (savedInstanceState != null) {
            // Get values we were retaining
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Every key read here must match the key written in onSaveInstanceState, spelling
            // included.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The saved status text is shown again at once, before any service broadcast arrives.
            if (statusText != null) setTrackTitle(statusText);

            // progressPending, needRefreshAction and playlistExpandable come back so the menu and
            // the playlist path behave as before recreation; on a fresh start they keep their
            // field defaults of false.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistRefresh = false;
        // Three paths: manager idle and list expandable, ask it to load the saved list; manager
        // idle and list not expandable, build the list here from the resource arrays; manager
        // busy, show whatever list it holds and wait for its broadcast.
        if (!Audio178604_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist manager isn't running
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio178604_track_types, R.array.Audio178604_track_files);

            // An expandable list needs the refresh action, and its tracks arrive later through
            // PlaylistManagerReceiver.
            if (playlistExpandable) {
                needRefreshAction = true;

                // If we aren't displaying the track info dialog, do not reload the
                // playlist if we saved it less than 1 day ago.
                boolean fastLoad = showingTrackInfo || pendingTrackItem != null;

                // With the info dialog showing or a lookup pending, 0 is passed as the maximum age
                // instead of ONE_DAY_MILLISECS.
                loadPlaylist(fastLoad ? 0 : ONE_DAY_MILLISECS);
            } else {
                // Create our playlist directly from the resource arrays.
                Playlist.Builder builder = new Playlist.Builder(this);
                // Keep this prefix, source and owner class name in step with the identical
                // settings in expandPlaylist.
                builder.filenamePrefix = "Audio178604/playlist_653003_634306_178604";
                builder = builder.fromResources(this, R.array.Audio178604_track_files, R.array.Audio178604_track_titles, R.array.Audio178604_track_descriptions, R.array.Audio178604_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshTrackList();
            }
        } else {
            // Only a fresh start recomputes expandability; after recreation the restored values
            // stand, so a refresh action already shown is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio178604_track_types, R.array.Audio178604_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The menu may not exist yet, in which case showRefreshProgress only records the
            // request in progressPending.
            if (Audio178604_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }

            // The list the manager already holds shows until its result arrives.
            playlist = Audio178604_PlaylistManager.getCurrentPlaylist();
            // A null list means the manager has nothing to show yet; the track list stays empty
            // until PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
            if (playlist != null) {
                refreshTrackList();
            }
        }

        // Let this activity handle the media volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.setupAds(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme-derived colours are applied first; onToolbarSwatchReady can later override them
        // with a concrete colour.
        applyToolbarColors(-1);
    }

    private int lastRotation = -1;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Asks the playlist manager service to read PERSISTED_PLAYLIST_FILENAME, passing the maximum
     * age in milliseconds. Its reply reaches PlaylistManagerReceiver: PLAYLIST_LOADED adopts the
     * manager's current list, PLAYLIST_NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev634306.app653003.Audio178604.PlaylistManager.action.LOAD", null, this, Audio178604_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.FILENAME", PERSISTED_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * The static handoff is set before startService, so the list to write is in place when the
     * SAVE intent is handled.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev634306.app653003.Audio178604.PlaylistManager.action.SAVE", null, this, Audio178604_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.FILENAME", PERSISTED_PLAYLIST_FILENAME);
        Audio178604_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException, so callers pass only the three ringtone types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;

        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            ringtoneTypeName = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            ringtoneTypeName = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            ringtoneTypeName = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    /**
     * Writing system settings needs no runtime grant below Android 6.0 (API 23), so true is
     * returned there; from API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // We're on Marshmallow
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no telephony radio, so it cannot take a phone
     * ringtone; a missing TelephonyManager is treated as having a radio.
     */
    private boolean hasCellRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * listIndex is the playlist position of the track. The ringtone kind
     * is decided by requestCode. Both are parked in the pending fields until the settings screen
     * returns.
     */
    private void requestWriteSettingsPermission(final int requestCode, int listIndex) {
        // The pending values must be set before the settings screen opens, because
        // onActivityResult reads them to resume the request.
        pendingRequestCode = requestCode;
        pendingListIndex = listIndex;

        String message = getString(R.string.write_settings_permission_request);
        // Both buttons share this listener; only the positive button continues, while the negative
        // button or cancelling the dialog clears the pending request.
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The settings screen opens for the package named in this URI, so it has to be
                    // this application's package name.
                    intent.setData(Uri.parse("package:com.mivorio.dev634306.app653003"));
                    // Request code 50 is what onActivityResult matches to resume the ringtone
                    // request.
                    startActivityForResult(intent, 50);

                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingListIndex = -1;

                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingListIndex = -1;
            }
        });
    }

    /**
     * Positive and negative buttons report through one click listener and are told apart by which;
     * dismissing with back or an outside touch goes only to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Starts SetRingtoneService for the track at listIndex after checks made in order: external
     * storage mounted, playlist present, index valid, track not a live stream, and for
     * TYPE_RINGTONE a telephony radio present. Each failed check ends in its own long toast;
     * success hands the item, the playlist folder and the type to the service.
     */
    private void setRingtoneOfType(int listIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(listIndex)) {
                    audioItem = playlist.getItem(listIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A live stream can't be set as a ringtone.
                        String toastText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    } else if (!hasCellRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Notification and alarm sounds pass this check on devices without a
                        // radio; only the phone ringtone is refused.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev634306.app653003.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev634306.app653003.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev634306.app653003.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // We can't write to the SD card, so we can't set the ringtone. Explain why.
            String toastText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts a full rebuild of the playlist by the manager. An empty playlist carrying the current
     * modes and this activity's identity settings is published first; the intent then names the
     * four resource arrays and the file, and asks for a save after expanding. Refresh progress
     * stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        // Uses the application context for the component, unlike loadPlaylist and
        // savePlaylistToFile, which use the activity.
        Intent intent = new Intent("com.mivorio.dev634306.app653003.Audio178604.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio178604_PlaylistManager.class);

        // Create the new playlist object before the service starts expanding it.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.filenamePrefix = "Audio178604/playlist_653003_634306_178604";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio178604_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178604_track_files);
        intent.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178604_track_titles);
        intent.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178604_track_descriptions);
        intent.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178604_track_types);
        intent.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.FILENAME", PERSISTED_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Shows playlist in the list: the first call creates the adapter, later calls hand the
     * existing adapter the new playlist. It then scrolls to the row saved by savePlaylistPosition
     * (0 by default) and, if a playback request is pending and the service is known, may start
     * track 0.
     */
    void refreshTrackList() {
        if (recyclerView != null) {
            // Create an adapter for the current playlist, or hand the playlist to the existing one
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio178604));
            } else {
                PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                if (pa != null) pa.setPlaylist(playlist);
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }

            // Start the first track if a playback request is pending
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Track 0 starts when the service is stopped, or paused on another playlist.
                // Example: paused on this same playlist, nothing restarts and the user's position
                // is kept; playing anything, nothing changes. The pending flag is cleared either
                // way.
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrackAt(0);
                }

                pendingPlaylistRefresh = false;
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the track the service is on. Callers
        // assign newPlaylist to the playlist field first, so matches(playlist) compares the
        // service's list with the new one. When matches fails and isSamePlaylist also rejects the
        // new list, the method returns and the service keeps its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.validate();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is reused while it still points at the service's
                    // current item; otherwise that item is searched in newPlaylist, first as an
                    // item and then by its URI. Example: the service is on item X at index 3 but
                    // the rebuilt list has X at 5, so index becomes 5. No current item gives -1,
                    // which the validity check below ignores.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied whenever the service has a playlist, including when
                // the matches test skipped the index search.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.nextTrackIndex = 0;
        }
    }

    /**
     * Registered in onStart with the filter from AudioCacheService.newStatusFilter().
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show what the cache holds now; a track cached with AUTOPLAY plays once it is there.
            if (recyclerView != null && recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
            // indexOf on the URI extra gives -1 for an unknown URI or when no playlist is loaded,
            // and -1 blocks autoplay. The AUTOPLAY extra pairs with context menu group 11, which
            // sets it true when it has to start the cache service by intent.
            int index = playlist != null ? playlist.indexOf(intent.getStringExtra("com.mivorio.dev634306.app653003.extra.FROM_URI")) : -1;
            if (intent.getBooleanExtra("com.mivorio.dev634306.app653003.extra.AUTOPLAY", false) && index != -1) playTrackAt(index);
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's
     * current playlist and reapply the saved modes before syncing and redrawing; LOADED also saves
     * and refreshes the seek bar, EXPANDED hides refresh progress. NOT_LOADED falls back to a full
     * expand, SAVED is ignored, and ERROR acts only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev634306.app653003.Audio178604.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is reassigned, so it compares the service's list with
                // the previous local one; a service with no playlist counts as identical and
                // receives the new list below.
                boolean serviceHasIdenticalPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null current playlist leaves everything unchanged, including the old list on
                // screen.
                Playlist tempPlaylist = Audio178604_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Modes come from preferences rather than from the loaded list, so the user's
                    // latest choice wins.
                    syncServicePlaylist(playlist);
                    refreshTrackList();

                    updateModeIndicators();

                    // Persist the loaded playlist
                    savePlaylistToFile();

                    // If the service had the same playlist, update it with our new list.
                    if (serviceHasIdenticalPlaylist) {
                        // A service that was on the old version of this list gets the loaded
                        // object even when syncServicePlaylist returned early.
                        audioService.setPlaylist(playlist);
                        audioService.nextTrackIndex = 0;
                    }

                    updateSeekBar();

                    // After a reload the pause blink is restored if the service is paused on this
                    // list.
                    boolean isPlaying = audioService != null && isPlayingCurrentPlaylist();

                    if (isPlaying) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev634306.app653003.Audio178604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Couldn't load playlist. Force a full expand.
                expandPlaylist();
            } else if ("com.mivorio.dev634306.app653003.Audio178604.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED except the list is not saved here, since
                // expandPlaylist already asked the manager to save after expanding.
                boolean serviceHasIdenticalPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio178604_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();

                    updateModeIndicators();

                    // If the service had the same playlist, update it with our new list.
                    if (serviceHasIdenticalPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.nextTrackIndex = 0;
                    }
                }

                // Progress is hidden even when the manager has no current playlist.
                hideRefreshProgress();
            } else if ("com.mivorio.dev634306.app653003.Audio178604.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the playlist was saved.
            } else if ("com.mivorio.dev634306.app653003.Audio178604.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorName = intent.getStringExtra("com.mivorio.dev634306.app653003.PlaylistManager.extra.STATUS");

                if (errorName != null) {
                    // PlaylistStatus.valueOf throws for a name that is not a constant; of the
                    // statuses, only ERROR_EXPANDING changes the screen, by hiding the refresh
                    // progress started in expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorName);

                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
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

            if ("com.mivorio.dev634306.app653003.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev634306.app653003.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Keeps the controls in step with the service's broadcasts, but only while the service plays
     * this activity's playlist; broadcasts arriving while it plays another playlist are ignored
     * entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keep the track list coordinated with the currently-playing track.

            String action = intent.getAction();

            boolean currentPlaylist = isPlayingCurrentPlaylist();

            if (currentPlaylist) {
                if ("com.mivorio.dev634306.app653003.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev634306.app653003.extra.STATE");
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                    // Preparing shows the pause button and the new track's now-playing text, and
                    // rewinds the bar and elapsed time to 0:00 before any position arrives.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());

                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null) seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayButtons(true);
                        stopBlinking();

                        break;

                    // Paused shows the play button and starts the elapsed-time blink.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();

                        break;

                    // Stopped resets the bar and shows play; the title is blanked unless it
                    // currently reads the no-track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();

                        // Don't clear the title if it *is* "No Track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");

                        break;

                    default:
                        break;
                    }

                    // Rows are redrawn after every state change so they can reflect the new
                    // playback state.
                    RecyclerView.Adapter pa = recyclerView.getAdapter();
                    if (pa != null) pa.notifyDataSetChanged();
                } else if ("com.mivorio.dev634306.app653003.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position uses the same units as the seek bar maximum, which
                        // updateSeekBar sets from getDuration; TimeFormatter turns it into text.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev634306.app653003.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev634306.app653003.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev634306.app653003.extra.NOW_PLAYING_TEXT");

                    // An empty or missing text shows the no-track string. A non-empty text is
                    // blanked while the service is stopped, unless the title already reads
                    // no-track. Example: stopped, title "Song", new text "Song 2" gives an empty
                    // title.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        // Clear the title while stopped, unless it *is* "No Track"
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }

                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev634306.app653003.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do when the track changed.
                } else if ("com.mivorio.dev634306.app653003.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev634306.app653003.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass reconciling AudioCacheService entries with the playlist and the service's
     * playback. It reads the playlist, both services and cache state through the activity field
     * from the worker thread and returns whether any entry changed; onPostExecute then redraws the
     * rows. onStop cancels it, and each loop stops before the next item once cancelled.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Object, Object> {
        Audio178604 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anyItemsChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Network status is sampled once per run, so every item in the pass is judged by
                // the same values.
                boolean isOnWiFi = NetworkStatus.isOnWifi();
                boolean autoDownload = NetworkStatus.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean serviceOnSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist the current item is
                    // AudioItem.empty(), so no row counts as current.
                    AudioItem currentItem = serviceOnSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int localPlaylistSize = activity.playlist.size();

                    for (int i = 0; i < localPlaylistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrentItem = item.isSameItem(currentItem);

                            if (activity.audioCacheService.contains(uri)) {
                                // The item is in the cache.
                                CacheItem cachedItem = activity.audioCacheService.getItem(uri);

                                // Reset the cached flag unless we're on Wi-Fi and the cache file exists
                                if (cachedItem.cached && !(isOnWiFi && activity.cacheFileExists(uri))) {
                                    // The cached flag survives only when on Wi-Fi and the file is
                                    // on disk. Example: on mobile data with the file present, the
                                    // flag is still cleared.
                                    activity.audioCacheService.setCached(uri, false);
                                    anyItemsChanged = true;
                                }

                                // Start downloading queued items when auto-download is on (live streams excluded).
                                // Items marked playing or streaming that aren't the current item get stopped.
                                CacheItem.CacheState cacheItemState = cachedItem.state;

                                // Queued items start downloading only with auto-download on; live
                                // streams and non-cacheable items stay queued.
                                if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                } else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) {
                                    // An entry still marked playing or streaming is set to STOPPED
                                    // when the service is on another playlist or on another track.
                                    if (!serviceOnSamePlaylist || !itemIsCurrentItem) {
                                        // The item should not be playing because it's from another playlist or isn't the current item
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        anyItemsChanged = true;
                                    }
                                }
                            }

                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other state leaves it
                            // unchanged.
                            if (serviceOnSamePlaylist && itemIsCurrentItem) {
                                // The item is the current item
                                if (activity.audioService.isPlaying()) {
                                    // Classify it as playing or streaming
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        anyItemsChanged = true;
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        anyItemsChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    // Paused
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    anyItemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // The audio service isn't around, so we aren't playing anything.
                    int localPlaylistSize = activity.playlist.size();

                    // Without the audio service only the cached flag is reconciled; this branch
                    // tests isCached where the other tests contains.
                    for (int i = 0; i < localPlaylistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            // Reset the cached flag unless we're on Wi-Fi and the cache file exists
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cachedItem = activity.audioCacheService.getItem(uri);

                                if (cachedItem.cached && !(isOnWiFi && activity.cacheFileExists(uri))) {
                                    activity.audioCacheService.setCached(uri, false);
                                    anyItemsChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the task's result type is Object.
            return new Boolean(anyItemsChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean anyItemsChanged = (Boolean) result;

            // A cancelled task leaves the rows untouched.
            if (!isCancelled()) {
                if (anyItemsChanged && activity.recyclerView != null) {
                    // Notify the adapter that the cache state of at least one item has changed
                    RecyclerView.Adapter pa = activity.recyclerView.getAdapter();
                    if (pa != null) pa.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * False for an unbound cache service or a null or empty URI; otherwise checks for a file at
     * the path the cache service reports. Called from CacheUpdateTask's worker thread.
     */
    private boolean cacheFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Finishes a storage permission request made in setRingtoneWithPermission. The request code
     * selects the ringtone type; an empty grantResults array, as when the request is interrupted,
     * counts as a denial. The pending fields are cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case PERMISSION_READ_WRITE_EXTERNAL_STORAGE_ALARM:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneOfType(pendingListIndex, RingtoneManager.TYPE_ALARM);
            }

            break;

        case PERMISSION_READ_WRITE_EXTERNAL_STORAGE_RINGTONE:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneOfType(pendingListIndex, RingtoneManager.TYPE_RINGTONE);
            }

            break;

        case PERMISSION_READ_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneOfType(pendingListIndex, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingListIndex = -1;
    }

    /**
     * Resumes a ringtone request after the write-settings screen (request code 50) closes.
     * resultCode is not used; the grant is checked again directly, and super runs for every
     * request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The only intents we start are to give us write permission to system settings.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // -1 marks "no request". Position 0 is a valid pending index, so both fields are
                // checked against -1 rather than for truthiness. resultCode is ignored; the
                // permission is checked again instead.
                if (pendingRequestCode != -1 && pendingListIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingListIndex);
                }
            } else {
                // The pending operation wasn't successful
                pendingRequestCode = -1;
                // Without the grant the request is dropped without a message.
                pendingListIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Second step of setting a ringtone, which needs WRITE_EXTERNAL_STORAGE. Already granted, the
     * ringtone is set at once and the pending values cleared. Otherwise a rationale dialog whose
     * OK issues the permission request is shown, or the request is issued directly, and
     * onRequestPermissionsResult finishes. Example: alarm on row 4 gives requestCode 3 and
     * listIndex 4, and after the grant setRingtoneOfType(4, TYPE_ALARM).
     */
    private void setRingtoneWithPermission(int requestCode, int listIndex) {
        // Recorded before the check because onRequestPermissionsResult reads pendingListIndex
        // rather than its own arguments.
        pendingRequestCode = requestCode;
        pendingListIndex = listIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
            case PERMISSION_READ_WRITE_EXTERNAL_STORAGE_RINGTONE:
                setRingtoneOfType(listIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_READ_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                setRingtoneOfType(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_READ_WRITE_EXTERNAL_STORAGE_ALARM:
                setRingtoneOfType(listIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            // Reset the pending request data.
            pendingRequestCode = -1;
            pendingListIndex = -1;
        } else {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (showRationale) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is read from the field set at the top of this
                            // method.
                            ActivityCompat.requestPermissions(Audio178604.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingListIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingListIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * Builds the options menu: share is pinned with an icon or removed, refresh is kept and
     * remembered only when needRefreshAction is set, and a progress request made before the menu
     * existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Holding the item lets showRefreshProgress and hideRefreshProgress swap its action
            // view later; null means there is no refresh item.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the shuffle and repeat submenus check the entries matching the
        // saved preferences.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        // Set the proper checked menu item for the shuffle mode option
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                MenuItem subItem = null;

                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (subItem != null) {
                    // Found it
                    subItem.setChecked(true);
                }
            }
        }

        // Set the proper checked menu item for the repeat mode option
        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                MenuItem subItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Values other than the three modes check the off entry, matching the look
                // updateRepeatIndicator gives them.
                switch (repeatMode) {
                case OFF:
                    subItem = subMenu.findItem(R.id.repeat_mode_off);
                    break;

                case ONE_TRACK:
                    subItem = subMenu.findItem(R.id.repeat_mode_single);
                    break;

                case ALL_TRACKS:
                    subItem = subMenu.findItem(R.id.repeat_mode_all);
                    break;

                default:
                    subItem = subMenu.findItem(R.id.repeat_mode_off);
                    break;
                }

                if (subItem != null) {
                    // Found it
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
        // Share text priority: the service's current track (now-playing text plus the URI when
        // sharable), else the locally selected track through buildListeningText, else the app
        // name. Example: now-playing "Song" with a sharable item gives the listening_to text for
        // "Song" followed by a space and the URI.
        case R.id.share: {
            String listeningString = "";

            if (audioService != null && audioService.hasCurrentTrack()) {
                AudioItem audioItem;

                // Include track info in the "share" text
                String nowPlaying = audioService.getNowPlayingText();
                // The no-track placeholder is excluded from the share text.
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    listeningString = getString(R.string.listening_to, nowPlaying);
                }

                audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isSharable()) {
                    // Append the URL, too
                    if (listeningString.length() > 0) {
                        listeningString += " ";
                    }

                    listeningString += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // We have a selected track--maybe it just hasn't been played yet
                listeningString = buildListeningText(playlist.getCurrentItem());
            }

            if (listeningString.length() == 0) {
                listeningString = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningString);
            startActivity(sendIntent);

            consumed = true;
            break;
        }

        case R.id.stop:
            // Send a command to the AudioService to stop playing
            if (audioService != null) {
                // Stop is sent as an intent to the service's class, with the action the service
                // reports.
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            consumed = true;
            break;

        case R.id.refresh:
            // The scroll position is saved first so refreshTrackList can return to it once the
            // expanded list arrives.
            savePlaylistPosition();
            expandPlaylist();
            consumed = true;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        // Repeat items act only once a playlist exists; without one they are passed to super.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }

            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }

            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }

            break;

        // This item only reports that there is no current track.
        case R.id.goto_current_track:
            String message = getString(R.string.no_current_track);

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            consumed = true;
            break;
        }

        return consumed ? true : super.onOptionsItemSelected(item);
    }

    // Builds the "listening to" share text for an item: title, details in parentheses and, if sharable, the uri
    private String buildListeningText(AudioItem audioItem) {
        String text;

        // Builds the listening_to share text for one item. With a title, details follow in
        // parentheses: artist, album and year in that order, comma-separated, skipping empty ones,
        // and the URI is appended when the item is sharable. Example: title "Song", artist "A", no
        // album, year "1999" gives "Song (A, 1999)". Without a title the URI alone is used,
        // sharable or not; a null item gives an empty result.
        if (audioItem != null) {
            text = audioItem.title;

            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";

                    if (hasArtist) {
                        details = details + artist;

                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }

                    text = details + ")";
                }

                if (audioItem.isSharable()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }

        // An empty text stays empty, so callers fall back to the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * statusText is updated even when the view is not found, so the value saved in
     * onSaveInstanceState stays current.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) titleView.setText(title);
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml; a null URI counts as not new.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * This is the completion path of the stream status loader. The task and pending item are
     * cleared first so a later save or prepare doesn't start the lookup again.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // The dialog work is posted to the handler; it removes the progress dialog (id 3) and
            // then shows the info dialog (id 2), whose views onPrepareDialog fills from the
            // trackInfo fields set here.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // TrackInfo.empty() is compared by reference, so only the instance it returns
                    // takes the no-info branch.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String nl = System.getProperty("line.separator");

                        // We were able to get the track info
                        if (trackInfo.getSongTitle().length() > 0) {
                            // Example: item title "Station" and song title "Tune" give "Station",
                            // two line separators, then "Tune".
                            trackInfoTitle = audioItem.title + nl + nl + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Format the Shoutcast info.
                        String shoutcastStatus;

                        // A non-zero server status reads as online; the following lines format
                        // listener counts and bitrate through string resources.
                        if (trackInfo.serverStatus != 0) {
                            shoutcastStatus = getString(R.string.metadata_status_online);
                        } else {
                            shoutcastStatus = getString(R.string.metadata_status_offline);
                        }

                        trackInfoShoutcast = shoutcastStatus + nl
                                + getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + nl
                                + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + nl
                                + getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + nl
                                + getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared on this path, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog runs onCreateDialog(2) the first time and onPrepareDialog every
                    // time.
                    showDialog(2);
                    // A stream whose status page could not be read is reported.
                    if (!isNewBadHtml(audioItem.uri)) new Audio178604_TrackInfoErrorRunnable(Audio178604.this).run();
                }
            });
        }
    }

    /**
     * Creates the two managed dialogs: id 2 is the info dialog, where both OK and cancel clear
     * showingTrackInfo; id 3 is the indeterminate progress dialog, whose cancel stops the running
     * lookup. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });

            dialog = dialogBuilder.create();
            break;

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);

            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        // removeDialog discards the managed dialog, so the next showDialog(3)
                        // builds a fresh one and onPrepareDialog starts a new lookup.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For id 2 it copies the trackInfo fields into the
     * view; for id 3 it starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView t = trackInfoView.findViewById(R.id.title_text);
                        if (t != null)
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                t.setText(trackInfoTitle);
                            } else {
                                t.setText(getString(R.string.track_has_no_title));
                            }

                        // Each section has a heading, a divider and a text view, shown together
                        // when its value is non-empty and hidden together otherwise; the artist,
                        // album, year, Shoutcast and description blocks all follow this pattern.
                        View h = trackInfoView.findViewById(R.id.artist_heading);
                        View l = trackInfoView.findViewById(R.id.artist_line);
                        t = trackInfoView.findViewById(R.id.artist_text);

                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (h != null) h.setVisibility(View.VISIBLE);
                            if (l != null) l.setVisibility(View.VISIBLE);

                            if (t != null) {
                                t.setText(trackInfoArtist);
                                t.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (h != null) h.setVisibility(View.GONE);
                            if (l != null) l.setVisibility(View.GONE);
                            if (t != null) t.setVisibility(View.GONE);
                        }

                        h = trackInfoView.findViewById(R.id.album_heading);
                        l = trackInfoView.findViewById(R.id.album_line);
                        t = trackInfoView.findViewById(R.id.album_text);

                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (h != null) h.setVisibility(View.VISIBLE);
                            if (l != null) l.setVisibility(View.VISIBLE);

                            if (t != null) {
                                t.setText(trackInfoAlbum);
                                t.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (h != null) h.setVisibility(View.GONE);
                            if (l != null) l.setVisibility(View.GONE);
                            if (t != null) t.setVisibility(View.GONE);
                        }

                        h = trackInfoView.findViewById(R.id.year_heading);
                        l = trackInfoView.findViewById(R.id.year_line);
                        t = trackInfoView.findViewById(R.id.year_text);

                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (h != null) h.setVisibility(View.VISIBLE);
                            if (l != null) l.setVisibility(View.VISIBLE);

                            if (t != null) {
                                t.setText(trackInfoYear);
                                t.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (h != null) h.setVisibility(View.GONE);
                            if (l != null) l.setVisibility(View.GONE);
                            if (t != null) t.setVisibility(View.GONE);
                        }

                        h = trackInfoView.findViewById(R.id.shoutcast_heading);
                        l = trackInfoView.findViewById(R.id.shoutcast_line);
                        t = trackInfoView.findViewById(R.id.shoutcast_text);

                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (h != null) h.setVisibility(View.VISIBLE);
                            if (l != null) l.setVisibility(View.VISIBLE);

                            if (t != null) {
                                t.setText(trackInfoShoutcast);
                                t.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (h != null) h.setVisibility(View.GONE);
                            if (l != null) l.setVisibility(View.GONE);
                            if (t != null) t.setVisibility(View.GONE);
                        }

                        h = trackInfoView.findViewById(R.id.description_heading);
                        l = trackInfoView.findViewById(R.id.description_line);
                        t = trackInfoView.findViewById(R.id.description_text);

                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (h != null) h.setVisibility(View.VISIBLE);
                            if (l != null) l.setVisibility(View.VISIBLE);

                            if (t != null) {
                                t.setText(trackInfoDescription);
                                t.setVisibility(View.VISIBLE);
                                final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                                if (sv != null) {
                                    // Posted so the scroll happens after the text has been laid
                                    // out; trackInfoScrollY comes from onSaveInstanceState, or 0
                                    // for a fresh lookup.
                                    sv.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Restore our last scroll position
                                            sv.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (h != null) h.setVisibility(View.GONE);
                            if (l != null) l.setVisibility(View.GONE);
                            if (t != null) t.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Picks the lookup for the pending item: a live stream with a new URI queries its
            // status page with HtmlLoadTask; a live stream matching lastBadHtml goes straight to
            // showTrackInfo with empty info; an asset is read with TrackInfoFileTask; anything
            // else uses RemoteTrackInfoTask. The running task is kept in trackInfoTask so the
            // progress cancel and onDestroy can stop it.
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingTrackItem != null) {
                    final AudioItem audioItem = pendingTrackItem;

                    if (audioItem.type.isLiveStream()) {
                        // The track is a live stream; query its server for metadata.
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            Audio178604_HtmlLoadListener listener = new Audio178604_HtmlLoadListener(this, audioItem);

                            HtmlLoadTask htmlLoadTask = new HtmlLoadTask(listener);
                            trackInfoTask = htmlLoadTask;
                            htmlLoadTask.execute(audioItem.uri);
                        } else {
                            // It's a stream and has no metadata we know about.
                            showTrackInfo(audioItem, TrackInfo.empty());
                        }
                    } else {
                        // We have a downloaded or local item. Get the metadata from that.
                        pendingTrackItem = audioItem;
                        Audio178604_TrackInfoLoadListener listener = new Audio178604_TrackInfoLoadListener(this, audioItem);

                        if (audioItem.isAsset()) {
                            TrackInfoFileTask fileTask = new TrackInfoFileTask(listener);
                            trackInfoTask = fileTask;

                            try {
                                // Example: folder "music" and uri "a.mp3" give the asset path
                                // "music/a.mp3"; a null or empty folder leaves "a.mp3".
                                String uri = audioItem.uri;
                                // Asset items read the playlist folder; a list still loading
                                // after a restart has none yet.
                                String folder = playlist != null ? playlist.folder : null;

                                // Assets inside a folder are addressed as "<folder>/<file>"
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                                // openFd hands the asset's file descriptor to the task and throws
                                // an IOException when the path names no openable asset.
                                fileTask.execute(getAssets().openFd(assetPath));
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                // If the asset can't be opened, the request is dropped and the
                                // item's own title and description are shown.
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Audio178604_TrackInfoFallback(this, audioItem));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask streamInfoTask = new RemoteTrackInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With nothing pending, for example after recreation lost it, the dialog
                    // is dismissed on the next main-thread turn and the failure reported.
                    if (handler != null) {
                        handler.post(new Audio178604_TrackInfoErrorRunnable(this));
                    }
                }

            break;

        default:
            break;
        }
    }

    /**
     * Runs a row context action. The item id is the row's playlist position and the group id picks
     * the action, as set up in onCreateTrackContextMenu, so the two methods must stay in step. An
     * item id of -1 goes to super, and so does an unknown group.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = false;
        Intent intent; // The intent we will dispatch
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
            case 1: // Set this track as a ringtone
                // Ringtone kinds may need two grants: write-settings first through the system
                // screen, then storage through setRingtoneWithPermission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // Check permission to write to the SD card, in case that's where the downloaded file will get stored.
                        setRingtoneWithPermission(PERMISSION_READ_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                    } else {
                        // The track position is parked in pendingListIndex and handed back
                        // later as the listIndex of setRingtoneOfType.
                        requestWriteSettingsPermission(PERMISSION_READ_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                    }
                }

                consumed = true;
                break;

            case 2: // Set this track as a notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_READ_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_READ_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                    }
                }

                consumed = true;
                break;

            case 3: // Set this track as an alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_READ_WRITE_EXTERNAL_STORAGE_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_READ_WRITE_EXTERNAL_STORAGE_ALARM, index);
                    }
                }

                consumed = true;
                break;

            case 4: { // Start share activity
                if (shareEnabled) {
                    String listeningString = "";

                    intent = null;

                    // The row's own item is shared here, not the service's current track as in the
                    // options menu.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            // Build a String similar to the options menu share item
                            listeningString = buildListeningText(audioItem);
                            if (listeningString.length() == 0) {
                                listeningString = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                consumed = true;
                break;
            }

            // Parks the row's item in pendingTrackItem and shows the progress dialog;
            // onPrepareDialog for id 3 starts the actual lookup.
            case 6: // Get track info
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                consumed = true;
                break;

            // A bound cache service is asked directly; otherwise a DOWNLOAD intent starts it with
            // AUTOPLAY true, and AudioCacheServiceReceiver plays a URI when a status broadcast
            // carries AUTOPLAY true.
            case 11: // Cache track
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);

                    // Live streams and non-cacheable items are never downloaded from this menu.
                    if (audioItem != null && audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev634306.app653003.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev634306.app653003.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev634306.app653003.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                    }
                }

                consumed = true;
                break;

            // Same as group 11 but the intent asks for no autoplay and the direct call passes
            // false as its last argument.
            case 12: // Auto-download track
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev634306.app653003.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev634306.app653003.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev634306.app653003.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }

                consumed = true;
                break;

            // Cancelling needs the bound service; without it the selection is consumed and nothing
            // happens.
            case 13: // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                consumed = true;
                break;

            // Groups 14 and 15 both start the row through playTrackAt.
            case 14: // Play service track
                playTrackAt(index);
                consumed = true;

                break;

            case 15: // Play local track
                playTrackAt(index);
                consumed = true;

                break;

            // Pause and stop act only when the row is the service's current track in this same
            // playlist; other rows consume the selection without effect.
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    boolean isPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    if (isPlayingTrack) {
                        audioService.nextTrackIndex = 0;

                        // Tell AudioService not to play the next track
                        audioService.setPlayNextTrack(false);
                        Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(audioServiceIntent);
                    }
                }

                consumed = true;
                break;

            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean isPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    if (isPlayingTrack) {
                        audioService.nextTrackIndex = 0;

                        // Tell AudioService not to play the next track
                        audioService.setPlayNextTrack(false);
                        Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(audioServiceIntent);
                    }
                }

                consumed = true;
                break;

            // Rewinds the row: the service's current row is seeked to 0 and its stored progress
            // reset; another row only has its stored progress reset, which needs the cache
            // service. Rows are redrawn when anything changed.
            case 18: // Rewind to beginning
                if (audioService != null && playlist != null) {
                    boolean changed;
                    boolean isPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    if (isPlayingTrack) {
                        audioService.nextTrackIndex = 0;

                        // Tell AudioService not to play the next track
                        audioService.setPlayNextTrack(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackId(index), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackId(index), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }

                    if (changed) {
                        // Force at least our current item to update in case it isn't playing
                        RecyclerView.Adapter pa = recyclerView.getAdapter();
                        if (pa != null) pa.notifyDataSetChanged();
                    }
                }

                consumed = true;
                break;

            // Deletes through the bound service, or through a DELETE intent that starts it.
            case 19: // Delete from cache
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev634306.app653003.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev634306.app653003.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }

                consumed = true;
                break;

            default:
                return super.onContextItemSelected(item);
            }
        }

        return consumed ? true : super.onContextItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes every field onCreate restores, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // Store away the pending track item
        if (pendingTrackItem != null) {
            // Only written while a lookup is pending, so onCreate reads null otherwise.
            savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured from the live dialog only while it is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any running track info lookup before the pending item and service reference are
        // dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        // Replacing the adapter ends its own binding to the cache service.
        if (recyclerView != null) recyclerView.setAdapter(null);
    }

    /**
     * Starts the track at index: marks it current in the local playlist, gets the item through the
     * adapter and, when both an item and a service reference exist, gives the service this
     * playlist and sends a play intent with the index. Otherwise nothing is sent. The service is
     * bound again only when its reference exists but the binding was lost.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Get the item at that index
        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = pa != null ? pa.getItem(index) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.nextTrackIndex = 0;

            // Tell the service not to play the next track. We're taking over
            audioService.setPlayNextTrack(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev634306.app653003.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Dropping the cached title view makes updateSeekBar set the title from the service's
            // now-playing text.
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /*
     * Called when the Activity loses focus.
     */
    @Override
    protected void onPause() {
        // The list position is saved on every pause so a later refreshTrackList can scroll back to
        // it.
        super.onPause();

        // Save the list scroll position and current playlist status (including track) in our shared preferences
        savePlaylistPosition();

        retainingInstance = false;
    }

    /**
     * Saves the first completely visible row as listIndex (NO_POSITION, when no row is completely
     * visible, becomes 0), plus the playlist's player state name and current index;
     * refreshTrackList reads listIndex back.
     */
    void savePlaylistPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Swaps the refresh item's view for a spinner when the item exists; otherwise records the
     * request in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the spinner and any recorded request.
     */
    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressPending = false;
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Leaves the elapsed time visible after the blink stops.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    /**
     * The pause button shows only when asked for and the service is playing this playlist; the
     * play and pause buttons get opposite visibility.
     */
    private void updatePlayButtons(boolean showPause) {
        boolean pauseShown = showPause && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (pauseShown) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (pauseShown) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Enables and fills the seek bar only while the service plays this playlist, otherwise
     * disables it. With a current track the maximum is the duration, and a -1 position or duration
     * shows 0:00; while playing, seekUpdater is scheduled after 1000 ms. The listener seeks the
     * service only for user drags on this playlist.
     */
    private void updateSeekBar() {
        // If the service is playing our playlist, enable the seekbar and keep it updated. Otherwise disable it.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            boolean isPlaying = audioService != null && isPlayingCurrentPlaylist();

            if (isPlaying) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // A null titleView, as after playTrackAt or onStop, means the title is taken
                    // from the service.
                    if (titleView == null) setTrackTitle(audioService.getNowPlayingText());

                    int seekPosition = audioService.getCurrentPosition();

                    // Make sure the seekbar is on the current track
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalDuration = audioService.getDuration();

                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the setProgress calls made by broadcasts and
                        // seekUpdater.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /** Called when the Activity will start interacting with the user. */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /** Called when the Activity is being stopped. */
    @Override
    protected void onStop() {
        // Undoes onStart: saves an expandable playlist unless the manager is busy with it, cancels
        // the cache task, unbinds the cache service and the audio service, unregisters the four
        // receivers and drops cached views.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio178604_PlaylistManager.isSavingOrExpanding(this)) {
                // The playlist manager isn't working on our playlist, so save it now.
                savePlaylistToFile();
            }
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // onStart binds the cache service on every start, so this unconditional unbind keeps the
        // two calls paired.
        unbindService(cacheServiceConnection);

        // serviceBound and bindRequested are reset together so onStart binds again when the
        // activity returns. A bind still pending, or whose service disconnected, is unbound too.
        if (bindRequested) {
            // Detach and disconnect our service connection (if any)
            unbindService(audioServiceConnection);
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

        // Release resources
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /** Called when the Activity is restarted after being stopped. */
    @Override
    protected void onRestart() {
        // On return from the background, an expandable list is refreshed by the manager's status:
        // EXPANDED expands again, SAVED reloads the file if it is younger than one day, and other
        // statuses change nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio178604_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLISECS);
            }
        }
    }

    /** Called when the Activity becomes visible. */
    @Override
    protected void onStart() {
        // Reconnects what onStop released: the audio service (only when neither bound nor a bind
        // is pending), the cache service and the four receivers, then syncs the seek bar.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            // Bind to the AudioService
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev634306.app653003.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev634306.app653003.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Bound on every start; the matching unbind is in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // Create our broadcast receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev634306.app653003.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev634306.app653003.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev634306.app653003.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev634306.app653003.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev634306.app653003.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            // This receiver is registered through AudioCacheService.registerAppReceiver, while the
            // other three use registerReceiver directly.
            if (audioServiceReceiver != null) AudioCacheService.registerAppReceiver(this, audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            // Create our broadcast receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev634306.app653003.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev634306.app653003.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            // Create our broadcast receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev634306.app653003.Audio178604.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev634306.app653003.Audio178604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev634306.app653003.Audio178604.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev634306.app653003.Audio178604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev634306.app653003.Audio178604.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, filter);
        }

        if (audioCacheServiceReceiver == null) {
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, AudioCacheService.newStatusFilter());
        }

        updateSeekBar();
    }

    /**
     * True only when both the service and a local playlist exist and isSamePlaylist accepts them;
     * most UI updates from the service are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        // True if the service is playing our playlist
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Polls the service position once a second while it plays; it stops rescheduling when the
     * service no longer plays, when the service reference is gone, or when onStop has cleared
     * seekBar.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();

                    // Make sure the seekbar is on the current track
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    // If the track is playing, keep tracking the seek position
                    if (audioService.isPlaying()) seekBar.postDelayed(seekUpdater, 1000);
                }
            }
        }
    };

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onTrackClicked(int listIndex) {
        // Start playing the file at the indicated position
        if (listIndex >= 0) {
            playTrackAt(listIndex);
        }
    }

    /**
     * Routes the control buttons. Play hands the playlist to the service and plays the current
     * index (0 without a playlist). Previous and next go to the service while it plays this
     * playlist, otherwise they move the local selection and redraw. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int buttonNameId = v.getId();
            Intent intent;

            if (buttonNameId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.nextTrackIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev634306.app653003.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev634306.app653003.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (buttonNameId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonNameId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonNameId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter pa = recyclerView.getAdapter();
                        if (pa != null) pa.notifyDataSetChanged();
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonNameId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter pa = recyclerView.getAdapter();
                        if (pa != null) pa.notifyDataSetChanged();
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonNameId == R.id.indicator_shuffle) {
                // Toggle the playlist mode
                Playlist.ShuffleMode currentMode = getShuffleMode();

                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonNameId == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getRepeatMode();

                switch (currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Builds a row's context menu: group ids name the action and the row position is the item id,
     * which onContextItemSelected reads back. Track info (6) needs an item, ringtone (1) needs a
     * radio, notification (2), alarm (3) and share (4) depend on their switches, and cacheable
     * items add groups 11 to 19.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Build the context menu for a valid position in the playlist.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                int groupId;

                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    // Add the action to show the track's info
                    groupId = 6;
                    menu.add(groupId, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasCellRadio()) {
                    // Add the action to set the track as the phone ringer
                    groupId = 1;
                    menu.add(groupId, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    // Add the action to set the track as the notification
                    groupId = 2;
                    menu.add(groupId, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    // Add the action to set the track as the alarm
                    groupId = 3;
                    menu.add(groupId, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    groupId = 4;
                    menu.add(groupId, position, 0, R.string.audio_context_menu_share);
                }

                if (item != null && item.isCacheable()) {
                    String[] cacheItems = getResources().getStringArray(R.array.audio_cache_context_menu);
                    // Labels come from audio_cache_context_menu at index groupId - 11, so the
                    // array needs at least nine entries; group 13, for example, uses entry 2.
                    for (groupId = 11; groupId <= 19; groupId++) menu.add(groupId, position, 0, cacheItems[groupId - 11]);
                }
            }
        }
    }
}
