/*
 * A soundboard audio service that receives commands as start intents and forwards each action
 * string to the matching playback method inherited from AudioService. Clients may also bind and
 * get a binder wrapping this service. When a player finishes preparing, playback is marked as
 * playing and the notification is refreshed. The five action getters return the same constants
 * that onStartCommand matches, so intents built from them route back here.
 */
package com.mivorio.dev634306.app653003;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    //region Constants
    public static final String PLAY_ACTION = "com.mivorio.dev634306.app653003.soundboard.action.PLAY";
    public static final String PAUSE_ACTION = "com.mivorio.dev634306.app653003.soundboard.action.PAUSE";
    public static final String STOP_ACTION = "com.mivorio.dev634306.app653003.soundboard.action.STOP";
    public static final String SKIP_ACTION = "com.mivorio.dev634306.app653003.soundboard.action.SKIP";
    public static final String REWIND_ACTION = "com.mivorio.dev634306.app653003.soundboard.action.REWIND";
    //endregion

    //region Lifecycle
    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent triggers no action, and the method still returns START_NOT_STICKY.
        if (intent != null) {
            String action = intent.getAction();

            // Actions are compared with equals on the constant first, so a null action matches no
            // branch; an unknown action is ignored.
            if (PLAY_ACTION.equals(action)) {
                play(intent);
            } else if (PAUSE_ACTION.equals(action)) {
                pause(true);
            } else if (SKIP_ACTION.equals(action)) {
                skip();
            } else if (STOP_ACTION.equals(action)) {
                stop();
            } else if (REWIND_ACTION.equals(action)) {
                rewind();
            } else if ("com.mivorio.dev634306.app653003.soundboard.action.URL".equals(action)) {
                loadUrl(intent);
            } else if ("com.mivorio.dev634306.app653003.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev634306.app653003.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start request arrives.
        return START_NOT_STICKY;
    }
    //endregion

    //region Callbacks from activity
    @Override
    protected final void onTrackProgress(String id, long duration) {
    }

    @Override
    protected final void onPlaybackStarted() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The notification shows the now-playing text plus the localized playing label in
        // parentheses, e.g. a title followed by that label.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    protected final void onTrackEnded(String id) {
    }
    //endregion

    //region Actions from activity
    @Override
    final int getIdleState() {
        // Fixed state codes reported to the base class.
        return 1;
    }

    @Override
    final int getPlayingState() {
        return 2;
    }

    @Override
    final void updateState() {
        // The phase is only ever promoted to Playing here, never demoted, and only when a session
        // exists and reports state 3.
        if (this.phase != PlaybackPhase.Playing) {
            if ((this.session != null && this.session.hasState(3))) {
                this.phase = PlaybackPhase.Playing;
            }
        }
    }

    @Override
    final void play(Intent data) {
        // If a track is already playing and the controller supports seeking, it is first seeked to
        // 0, so a repeated play restarts it from the beginning; super.play runs in every case.
        if (this.playbackState == PlaybackState.Playing && this.controller != null && this.controller.canPerform(PlayerCommands.Command.SEEK_TO)) {
            // Rewinding the track if it's already playing
            this.controller.seekTo(0);
        }
        super.play(data);
    }

    @Override
    public final String getPlayAction() {
        return PLAY_ACTION;
    }

    @Override
    public final String getPauseAction() {
        return PAUSE_ACTION;
    }

    @Override
    public final String getStopAction() {
        return STOP_ACTION;
    }

    @Override
    public final String getSkipAction() {
        return SKIP_ACTION;
    }

    @Override
    public final String getRewindAction() {
        return REWIND_ACTION;
    }
    //endregion
}
