/*
 * Drives AudioService and SoundboardService directly through onStartCommand and checks their
 * state, getters, broadcasts and notification under Robolectric. Each test gets a service either
 * from start, which binds it and loads a three-item playlist, or from Host, which also binds the
 * screen Audio178691 uses. The helper send idles the main looper after every command so that
 * posted work and broadcasts finish before the asserts. Host's media provider makes every source
 * last 1000 ms, so advancing the looper clock stands in for playback time.
 */
package com.mivorio.dev634306.app653003;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the app's actions, extras and broadcasts; action names, extra keys and
     * broadcast names are built by appending to it.
     */
    private static final String P = "com.mivorio.dev634306.app653003.";
    /**
     * Both URLs only name data sources for the shadow media player; BAD is given a preparation
     * failure in knowSources.
     */
    private static final String REMOTE = "http://localhost:8089/remote.mp3", BAD = "http://localhost:8089/bad.mp3";
    private final Host host = new Host();
    private final Application app = host.app;

    @Before
    public void knowSources() {
        // Runs before each test so that setting BAD as a data source throws IOException; the test
        // unplayableTrackBroadcastsError depends on this.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD), new IOException());
    }

    /**
     * Binds a fresh service of the given class and sets a playlist of two assets plus a remote
     * item at index 2 whose URL is remote, letting tests choose a playable or failing third track.
     */
    private <T extends AudioService> T start(Class<T> type, String remote) {
        Intent bind = new Intent(P + "audio.action.START", null, app, type).putExtra(P + "extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(type, bind).create().get();
        // The service used by the tests is the one the binder refers to, read through its
        // serviceReference, which may differ from the instance built above.
        T service = type.cast(((ServiceBinder<?>) created.onBind(bind)).serviceReference.get());
        service.setPlaylist(new Playlist("Audio178604/playlist", "Test", new ArrayList<>(Arrays.asList(
                new AudioItem("A", null, "tone_a.wav", AudioItem.TrackType.ASSET),
                new AudioItem("B", null, "tone_b.wav", AudioItem.TrackType.ASSET),
                new AudioItem("C", null, remote, AudioItem.TrackType.REMOTE)))));
        return service;
    }

    private void send(AudioService service, String action, int index) {
        // The index travels as the TRACK_INDEX extra; tests pass -1 with actions other than play.
        // Idling afterwards runs anything the command posted to the main looper.
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String broadcast) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Scans from newest to oldest, so the latest broadcast with that name wins; returns null
        // when none was sent.
        for (int i = sent.size() - 1; i >= 0; i--) if ((P + "broadcast." + broadcast).equals(sent.get(i).getAction())) return sent.get(i);
        return null;
    }

    @Test
    public void playsPausesSeeksSkipsAndStops() {
        AudioService s = start(AudioService.class, REMOTE);
        send(s, s.getPlayAction(), 1);
        assertTrue(s.isPlaying());
        Intent state = last("STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra(P + "extra.STATE"));
        assertEquals("B", ((AudioItem) state.getParcelableExtra(P + "extra.CURRENT_ITEM")).title);
        assertEquals("B", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        // 1000 comes from the media info that Host gives every source.
        assertEquals(1000, s.getDuration());
        s.seekTo(400);
        assertEquals(400, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        send(s, s.getPauseAction(), -1);
        assertTrue(s.isPaused());
        // Playing index 1 again after the pause resumes at the 400 ms seek point instead of
        // restarting.
        send(s, s.getPlayAction(), 1);
        assertTrue(s.isPlaying());
        assertEquals(400, s.getCurrentPosition());
        // Skip from B reaches the remote item C, which the service reports as streaming; rewind
        // then returns to B.
        send(s, s.getSkipAction(), -1);
        assertEquals("C", s.getNowPlayingText());
        assertTrue(s.isStreaming());
        send(s, s.getRewindAction(), -1);
        assertEquals("B", s.getCurrentItem().title);
        send(s, s.getStopAction(), -1);
        assertTrue(s.isStopped());
        // After stop the service reports a position of -1.
        assertEquals(-1, s.getCurrentPosition());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        AudioService s = start(AudioService.class, REMOTE);
        // Each row is repeat mode, starting index and the expected now-playing text once the track
        // ends: ONE_TRACK at B replays B, ALL_TRACKS at the last item C wraps to A, OFF at C
        // leaves no current track.
        Object[][] cases = {{Playlist.RepeatMode.ONE_TRACK, 1, "B"}, {Playlist.RepeatMode.ALL_TRACKS, 2, "A"}, {Playlist.RepeatMode.OFF, 2, null}};
        for (Object[] c : cases) {
            s.setRepeatMode((Playlist.RepeatMode) c[0]);
            send(s, s.getPlayAction(), (Integer) c[1]);
            // Advancing 1000 ms, the full length Host gives each source, lets the current track
            // end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertEquals(c[2], s.hasCurrentTrack() ? s.getNowPlayingText() : null);
        }
        assertTrue(s.isStopped());
    }

    @Test
    public void unplayableTrackBroadcastsError() {
        AudioService s = start(AudioService.class, BAD);
        // Index 2 is the BAD source, so preparation throws and the service stops and broadcasts an
        // error naming the item.
        send(s, s.getPlayAction(), 2);
        assertTrue(s.isStopped());
        assertEquals("Unable to play C", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void screenPlaysTappedRowAndBlinksWhilePaused() {
        // Host's instance is the AudioService the screen is bound to, so its state reflects the
        // screen's clicks.
        AudioService s = host.service(AudioService.class);
        Activity a = Robolectric.buildActivity(Audio178691.class).setup().get();
        RecyclerView rows = a.findViewById(R.id.recycler);
        // Measuring and laying out the list makes it create row views that can be clicked.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        rows.getChildAt(1).performClick();
        // runAll hands the play request the screen started to the bound service.
        host.runAll();
        assertTrue(s.isPlaying());
        assertEquals(s.getNowPlayingText(), ((TextView) a.findViewById(R.id.track_title)).getText().toString());
        assertEquals(1000, ((SeekBar) a.findViewById(R.id.seekbar)).getMax());
        a.findViewById(R.id.pause).performClick();
        host.runAll();
        // 500 ms into the pause, the current-time label is found invisible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void soundboardResumesAPausedUrlTrack() {
        SoundboardService s = Robolectric.buildService(SoundboardService.class).create().get();
        // The URL to play is passed as the intent's data; 300 ms of idling moves the playback
        // position to 300.
        s.onStartCommand(new Intent(P + "soundboard.action.URL", Uri.parse(REMOTE)), 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(s.isPlaying());
        send(s, P + "soundboard.action.PAUSE_IF_PLAYING", -1);
        assertTrue(s.isPaused());
        send(s, P + "soundboard.action.PLAY_IF_PAUSED", -1);
        assertTrue(s.isPlaying());
        // Resuming keeps the 300 ms position reached before the pause.
        assertEquals(300, s.getCurrentPosition());
    }

    @Test
    public void soundboardActions() {
        SoundboardService s = start(SoundboardService.class, REMOTE);
        send(s, SoundboardService.PLAY_ACTION, 0);
        assertTrue(s.isPlaying());
        assertEquals("A (playing)", shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Unlike resuming from pause, playing index 0 again while it plays returns the position to
        // 0.
        send(s, SoundboardService.PLAY_ACTION, 0);
        assertEquals(0, s.getCurrentPosition());
        send(s, SoundboardService.SKIP_ACTION, -1);
        assertEquals("B", s.getNowPlayingText());
        send(s, SoundboardService.REWIND_ACTION, -1);
        assertEquals("A", s.getNowPlayingText());
        send(s, SoundboardService.PAUSE_ACTION, -1);
        assertTrue(s.isPaused());
        send(s, SoundboardService.STOP_ACTION, -1);
        assertTrue(s.isStopped());
    }
}
