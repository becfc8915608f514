/*
 * Plays Playlist items with one MediaPlayer at a time. onStartCommand maps action strings to play,
 * pause, skip, stop and rewind. playItem releases the old player and prepares a new one
 * asynchronously; onPrepared then starts it and posts the foreground notification. On completion,
 * advance posts playNext to the handler; on any error, fail stops and broadcasts ERROR.
 * setPlaybackState keeps playbackState, session.state and phase in step and broadcasts
 * STATE_CHANGED. A playlist must be set with setPlaylist before the play, skip and rewind actions
 * can start anything.
 */
package com.mivorio.dev634306.app653003;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the items of a Playlist with MediaPlayer. Bound by the audio screens, driven by the actions
 * they start it with, and reporting every change as a broadcast.
 */
public class AudioService extends Service {

    /**
     * Preparing lasts from playItem until onPrepared; hasCurrentTrack counts only Playing and
     * Paused.
     */
    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    public enum PlaybackPhase {Idle, Playing}

    public static class PlayerCommands {
        public enum Command {SEEK_TO}
    }

    /** The player's state as a code, read against getIdleState()/getPlayingState(). */
    static class Session {
        /**
         * Holds getPlayingState() while Playing and getIdleState() otherwise, as set by
         * setPlaybackState.
         */
        int state;

        boolean hasState(int code) {
            return state == code;
        }
    }

    /** Transport commands on the current track. */
    class Controller {
        /**
         * The command itself is not checked, so any command is allowed when a track is prepared
         * and is not a live stream. For example, a playing STREAM item cannot seek.
         */
        boolean canPerform(PlayerCommands.Command command) {
            return hasCurrentTrack() && !currentItem.type.isLiveStream();
        }

        void seekTo(int position) {
            AudioService.this.seekTo(position);
        }
    }

    /**
     * Shared by extras, action strings and broadcast names, so a broadcast named ERROR has the
     * action PREFIX + "broadcast.ERROR".
     */
    static final String PREFIX = "com.mivorio.dev634306.app653003.";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio";

    PlaybackState playbackState = PlaybackState.Stopped;
    PlaybackPhase phase = PlaybackPhase.Idle;
    Session session;
    Controller controller;
    MediaPlayer player;
    /** The index a pending advance (playNextTrack) starts, and where play starts without a valid TRACK_INDEX. */
    public int nextTrackIndex;
    /**
     * Set by advance, then checked and cleared by playNext. skip, rewind, stop and
     * setPlayNextTrack(false) clear it, so an already-posted playNext then does nothing.
     */
    private boolean playNextTrack;
    private Playlist playlist;
    private AudioItem currentItem;
    private String notificationText = "";
    private int playerType;
    private Handler handler;

    /**
     * This runs from the handler, so playItem, which releases the old player, runs after the
     * completion callback has returned rather than inside it.
     */
    private final Runnable playNext = new Runnable() {
        @Override
        public void run() {
            if (playNextTrack && playlist != null) {
                playNextTrack = false;
                playItem(playlist.getItem(nextTrackIndex));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        session = new Session();
        controller = new Controller();
        handler = new Handler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The type is kept unchanged when the intent carries no PLAYER_TYPE.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and unknown actions are ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // If the process is killed, the service is not recreated.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops a posted advance, so it cannot start a player after the service is gone.
        handler.removeCallbacks(playNext);
        releasePlayer();
        super.onDestroy();
    }

    //region Hooks for subclasses
    protected void onTrackProgress(String id, long duration) {
    }

    /**
     * The hooks are empty here. onPlaybackStarted is called from both onPrepared and resume.
     */
    protected void onPlaybackStarted() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackCompleted() {
    }

    protected void onTrackEnded(String id) {
    }

    /** Called once the player has started the prepared track. */
    public void onPrepared(MediaPlayer mp) {
        // The notification text is the track title followed by the audio_notification_playing
        // string in parentheses.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
        onPlaybackStarted();
    }

    int getIdleState() {
        return 1;
    }

    int getPlayingState() {
        return 3;
    }

    void updateState() {
        // phase is Playing only while session holds the playing code; Preparing, Paused and
        // Stopped all give Idle.
        phase = session.hasState(getPlayingState()) ? PlaybackPhase.Playing : PlaybackPhase.Idle;
    }
    //endregion

    //region Actions
    /** Plays the TRACK_INDEX item; the current item resumes if paused and goes on if playing. */
    void play(Intent intent) {
        // Without a playlist, the intent's TRACK_INDEX and PLAYER_TYPE are not read.
        if (playlist == null) {
            // A URL track plays without a playlist, so only its resume applies.
            if (isPaused()) resume();
            return;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // A missing TRACK_INDEX means the current item. An index the playlist rejects, such as 7
        // in a five-item list, falls back to nextTrackIndex.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) index = nextTrackIndex;
        AudioItem item = playlist.getItem(index);
        // When the item matches the current one by uri and title, it is not restarted: it resumes
        // if paused, and Playing or Preparing is left alone.
        if (player != null && AudioItem.areSame(item, currentItem)) {
            if (isPaused()) resume();
            return;
        }
        // The index is stored before playback, so later next and previous calls count from it.
        playlist.setCurrentIndex(index);
        playItem(item);
    }

    void pause(boolean leaveForeground) {
        // Only Playing can be paused; Preparing or Stopped is ignored.
        if (isPlaying()) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            // stopForeground(false) keeps the notification but lets the service leave the
            // foreground.
            if (leaveForeground) stopForeground(false);
            onPlaybackPaused();
        }
    }

    private void resume() {
        // Both callers reach this only when isPaused(), and pause sets Paused only while a player
        // exists.
        player.start();
        setPlaybackState(PlaybackState.Playing);
        updateNotification();
        onPlaybackStarted();
    }

    void skip() {
        // A manual skip cancels any advance still pending from a finished track.
        playNextTrack = false;
        if (playlist != null) playItem(playlist.next(Playlist.AdvanceReason.MANUAL));
    }

    void rewind() {
        playNextTrack = false;
        if (playlist != null) playItem(playlist.previous());
    }

    /**
     * The order is: release the player, broadcast Stopped, remove the notification, run the hook,
     * then end the service.
     */
    void stop() {
        playNextTrack = false;
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        stopForeground(true);
        onPlaybackStopped();
        stopSelf();
    }

    /** Plays the intent's data URL as a track of its own. */
    void loadUrl(Intent intent) {
        // The URL serves as both title and uri, and as a REMOTE item it needs no playlist.
        String url = intent.getDataString();
        if (url != null) playItem(new AudioItem(url, null, url, AudioItem.TrackType.REMOTE));
    }

    void pauseIfPlaying() {
        pause(true);
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) play(intent);
    }

    public void seekTo(int position) {
        if (hasCurrentTrack()) {
            player.seekTo(position);
            // onTrackProgress receives the new position as its second argument.
            sendBroadcast(newBroadcast("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
            onTrackProgress(currentItem.uri, position);
        }
    }

    private void playItem(AudioItem item) {
        // A null item, for example when next or previous returns nothing, leaves the current
        // player untouched.
        if (item == null) return;
        releasePlayer();
        currentItem = item;
        // currentItem is set first, so the broadcast carries the new title.
        sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                AudioService.this.onPrepared(mp);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // onTrackEnded runs before advance, while currentItem is still the finished track.
                onTrackEnded(currentItem.uri);
                advance();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                // An asset is opened as folder/uri; for example, folder "music" and uri "a.mp3"
                // give "music/a.mp3". The descriptor is closed once setDataSource has returned.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing and TRACK_CHANGED are sent before prepareAsync, so listeners see them
            // before onPrepared.
            setPlaybackState(PlaybackState.Preparing);
            sendBroadcast(newBroadcast("TRACK_CHANGED"));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /** After a track ends: the playlist's next item (by its repeat mode) is started, or playback stops. */
    private void advance() {
        // With no playlist, or when the playlist returns no next item for TRACK_ENDED, playback
        // stops and onPlaybackCompleted runs after stop.
        AudioItem next = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : null;
        if (next == null) {
            stop();
            onPlaybackCompleted();
        } else {
            // next has already moved the playlist, so its current index is the item that playNext
            // will start.
            nextTrackIndex = playlist.getCurrentIndex();
            playNextTrack = true;
            handler.post(playNext);
        }
    }

    private void fail() {
        String message = getString(R.string.audio_error_playing, getNowPlayingText());
        stop();
        // ERROR is sent after the Stopped STATE_CHANGED that stop broadcasts.
        sendBroadcast(newBroadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulling the field makes hasCurrentTrack and the release in playItem see that no
            // player is left.
            player = null;
        }
    }
    //endregion

    //region State and broadcasts
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // For example, Paused stores getIdleState() and sets phase to Idle. The broadcast carries
        // the state name, the player type and the current item.
        session.state = state == PlaybackState.Playing ? getPlayingState() : getIdleState();
        updateState();
        sendBroadcast(newBroadcast("STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType).putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem));
    }

    private Intent newBroadcast(String name) {
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /** Shows the notification text, keeping the service in the foreground while it plays. */
    void updateNotification() {
        // From Android O the channel must exist before notifying; creating it again with the same
        // id does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // With an id of 0, getAppName loads the application label through the PackageManager.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(AppUtils.getAppName(this, 0))
                .setContentText(notificationText).build());
    }
    //endregion

    //region Getters and setters
    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** False drops an advance to the next track that is still pending. */
    public void setPlayNextTrack(boolean playNextTrack) {
        this.playNextTrack = playNextTrack;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /** A track is prepared: playing or paused. */
    public boolean hasCurrentTrack() {
        // Preparing is excluded, so the position and duration stay -1 until onPrepared.
        return player != null && (isPlaying() || isPaused());
    }

    public int getCurrentPosition() {
        return hasCurrentTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasCurrentTrack() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // Any non-asset track counts, REMOTE files as well as live streams.
        return hasCurrentTrack() && !currentItem.isAsset();
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the modes read OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    /** Next track. */
    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    /** Previous track. */
    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }
    //endregion
}
