/*
 * Drives the three audio screens under Robolectric against one AudioService taken from a Host that
 * serves a three-track radio playlist. Each test loops over the screens and opens each through
 * open(), which rewrites the screens' preferences file before the activity is built, so the stored
 * playlist mode starts from a known value. Rows are tapped after a forced layout, and the main
 * looper is advanced in one-second steps so tracks can end. Assertions then read the service's
 * state, the latest toast and the intents the screen started. The field s is the same service
 * object for every screen in a loop, so each round begins from whatever the previous round left in
 * it.
 */
package com.mivorio.dev634306.app653003;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The music controls and options menu of the three audio screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreenControlsTest {
    /**
     * Every looping test runs its checks once per class listed here, so a screen added to this
     * array is covered by all of them.
     */
    private static final Class<?>[] SCREENS = {Audio178604.class, Audio178691.class, Audio178701.class};
    private final Host host = new Host();
    private final Application app = host.app;
    /**
     * Looked up once per test instance; tests that open screens through the field host read
     * playback state from this object.
     */
    private final AudioService s = host.service(AudioService.class);

    @Before
    public void setUp() throws Exception {
        // Three playlist entries titled One, Two and Three, so a full unrepeated pass plays three
        // titles.
        host.serve("/radio.m3u", () -> "#EXTM3U\n#EXTINF:-1,One\nhttp://localhost:18080/one\n#EXTINF:-1,Two\nhttp://localhost:18080/two\n"
                + "#EXTINF:-1,Three\nhttp://localhost:18080/three\n");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Opens the screen with the modes its screens share reset. */
    private ActivityController<? extends Activity> open(Class<?> screen) {
        return open(host, screen, Playlist.ShuffleMode.SEQUENTIAL);
    }

    /**
     * Clears the whole preferences file and stores only PLAYLIST_MODE, with commit() writing
     * synchronously so the activity built next reads it. host.runAll() then lets work queued
     * during setup finish before the caller inspects the screen. The host parameter lets a test
     * pass a fresh Host.
     */
    private ActivityController<? extends Activity> open(Host host, Class<?> screen, Playlist.ShuffleMode mode) {
        app.getSharedPreferences("com.mivorio.dev634306.app653003.AudioActivity", 0).edit().clear().putString("PLAYLIST_MODE", mode.name()).commit();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup();
        host.runAll();
        return c;
    }

    private RecyclerView rows(Activity a) {
        RecyclerView rows = a.findViewById(R.id.recycler);
        // Measuring and laying out at 1000 by 1000 creates the row views.
        // findViewHolderForAdapterPosition returns null for a position with no laid-out holder, so
        // taps would fail without this step.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        return rows;
    }

    /** Taps the row, then lets each track play its second until the service stops; the titles played. */
    private List<String> playFrom(Host host, Activity a, int row) {
        AudioService s = host.service(AudioService.class);
        rows(a).findViewHolderForAdapterPosition(row).itemView.performClick();
        host.runAll();
        List<String> played = new ArrayList<>();
        // The cap of 20 titles ends the loop even if playback never stops, for example under a
        // repeat mode, so a broken case fails an assertion instead of hanging.
        while (s.isPlaying() && played.size() < 20) {
            played.add(s.getNowPlayingText());
            // Moving the main looper clock on by one second lets the current track finish; runAll
            // then processes what that produced.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            host.runAll();
        }
        return played;
    }

    private List<String> titles(Activity a) {
        List<String> titles = new ArrayList<>();
        // Titles in adapter order, used as the unshuffled reference order.
        for (int i = 0; i < rows(a).getAdapter().getItemCount(); i++) titles.add(title(a, i));
        return titles;
    }

    private void click(Activity a, int id, String toast) {
        a.findViewById(id).performClick();
        host.runAll();
        if (toast != null) assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads the title from the adapter's item rather than from the row view, so it also works for
     * rows that have not been laid out.
     */
    private String title(Activity a, int row) {
        RecyclerView rows = a.findViewById(R.id.recycler);
        return ((PlaylistAdapter) rows.getAdapter()).getItem(row).title;
    }

    /**
     * While nothing plays, the share text must start with listening_to formatted around an empty
     * string. Each first toggle's toast reports the new mode. After recreate, the second toggles
     * report shuffle off and repeating all tracks, which only follows if shuffle on and repeat-one
     * survived the recreation.
     */
    @Test
    public void idleScreenSharesAndKeepsShuffleAndRepeatAfterRecreate() throws Exception {
        for (Class<?> screen : SCREENS) {
            ActivityController<? extends Activity> c = open(screen);
            shadowOf(c.get()).clickMenuItem(R.id.share);
            assertTrue(shadowOf(c.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).startsWith(c.get().getString(R.string.listening_to, "")));
            click(c.get(), R.id.indicator_shuffle, "Shuffle is on");
            click(c.get(), R.id.indicator_repeat, "Repeating the current track");
            c.recreate();
            host.runAll();
            click(c.get(), R.id.indicator_shuffle, "Shuffle is off");
            click(c.get(), R.id.indicator_repeat, "Repeating all tracks");
        }
    }

    /**
     * A progress of 400 with fromUser true goes straight to the bar's listener, and the service
     * position must then read 400. Next and then previous move between rows 1 and 0, and the share
     * text names row 0's title. One press each of repeat and shuffle yields ONE_TRACK and SHUFFLE,
     * and the stop menu item leaves the service stopped.
     */
    @Test
    public void playingScreenSeeksSkipsSharesAndStops() throws Exception {
        for (Class<?> screen : SCREENS) {
            Activity a = open(screen).get();
            RecyclerView rows = a.findViewById(R.id.recycler);
            // The same forced layout as rows(), so row 0 has a view holder to click.
            rows.measure(0, 0);
            rows.layout(0, 0, 1000, 1000);
            rows.findViewHolderForAdapterPosition(0).itemView.performClick();
            host.runAll();
            assertTrue(screen.getSimpleName(), s.isPlaying());
            SeekBar bar = a.findViewById(R.id.seekbar);
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 400, true);
            host.runAll();
            assertEquals(screen.getSimpleName(), 400, s.getCurrentPosition());
            click(a, R.id.next, null);
            assertEquals(title(a, 1), s.getCurrentItem().title);
            click(a, R.id.prev, null);
            assertEquals(title(a, 0), s.getCurrentItem().title);
            shadowOf(a).clickMenuItem(R.id.share);
            Intent send = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(a.getString(R.string.listening_to, title(a, 0))));
            click(a, R.id.indicator_repeat, null);
            click(a, R.id.indicator_shuffle, null);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, s.getRepeatMode());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, s.getShuffleMode());
            shadowOf(a).clickMenuItem(R.id.stop);
            host.runAll();
            assertTrue(screen.getSimpleName(), s.isStopped());
        }
    }

    /**
     * With shuffle on and row 1 tapped, row 1's title must come first and the set of played titles
     * must equal the set of list titles. Equal sizes rule out repeats: three titles played
     * followed by a stopped service means each track played exactly once and playback then ended.
     */
    @Test
    public void shuffledTapPlaysTheRowThenEveryOtherTrackOnce() {
        for (Class<?> screen : SCREENS) {
            Activity a = open(screen).get();
            click(a, R.id.indicator_shuffle, "Shuffle is on");
            List<String> played = playFrom(host, a, 1);
            assertEquals(title(a, 1), played.get(0));
            assertEquals(new HashSet<>(titles(a)), new HashSet<>(played));
            assertEquals(screen.getSimpleName(), titles(a).size(), played.size());
            assertTrue(s.isStopped());
        }
    }

    /**
     * Passes as soon as one round plays an order that differs from the list; allowing up to
     * fifteen rounds keeps a shuffle that happens to match the list order from failing the test.
     */
    @Test
    public void listOpenedWithShuffleStoredPlaysInARandomOrder() {
        for (Class<?> screen : SCREENS) {
            boolean random = false;
            // A new service each round holds no list, so the screen plays a list of its own.
            for (int round = 0; round < 15 && !random; round++) {
                Host fresh = new Host();
                Activity a = open(fresh, screen, Playlist.ShuffleMode.SHUFFLE).get();
                // Comparing the whole played list with the titles also counts a round with missing
                // or extra plays as different.
                random = !playFrom(fresh, a, 0).equals(titles(a));
            }
            assertTrue(screen.getSimpleName(), random);
        }
    }

    /**
     * Calling onServiceDisconnected on each bound connection mimics the services going away while
     * still bound. After pause, stop and destroy, no connection may remain bound, so the screen
     * must still unbind in that state.
     */
    @Test
    public void aScreenStoppedAfterItsServicesWentAwayLeavesNoBinding() {
        for (Class<?> screen : SCREENS) {
            ActivityController<? extends Activity> c = open(screen);
            for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
                connection.onServiceDisconnected(new ComponentName(app, AudioService.class));
            }
            c.pause().stop().destroy();
            assertEquals(screen.getSimpleName(), 0, shadowOf(app).getBoundServiceConnections().size());
        }
    }

    /**
     * Collects every registered receiver whose filter has the app's STATE_CHANGED action and
     * checks that its flags include RECEIVER_NOT_EXPORTED. Masking tests that bit alone, whatever
     * other flags are set. The two screens and the interstitial helper together must register
     * exactly three such receivers.
     */
    @Test
    public void playerStateReceiversTakeOnlyTheAppsBroadcasts() {
        open(Audio178604.class);
        open(Audio178691.class);
        InterstitialHelperBase.registerReceiver(app);
        List<String> receivers = new ArrayList<>();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction("com.mivorio.dev634306.app653003.broadcast.STATE_CHANGED")) {
                receivers.add(w.broadcastReceiver.getClass().getName());
                assertEquals(Context.RECEIVER_NOT_EXPORTED, w.flags & Context.RECEIVER_NOT_EXPORTED);
            }
        }
        // Unregisters the helper's receiver so it does not stay on the application after this
        // test.
        InterstitialHelperBase.unregisterReceiver(app);
        assertEquals(3, receivers.size());
    }

    /**
     * Tapping row 1 of this screen starts "One", so its tracks sit at rows 1 to 3. After the
     * screen stops, one more second moves the service to "Two". On return only row 2 may show a
     * bold title, so the highlight must follow the service and not the row that was tapped.
     * Another second then reaches "Three".
     */
    @Test
    public void expandableScreenComingBackKeepsTheServicesTrack() {
        ActivityController<? extends Activity> c = open(Audio178701.class);
        rows(c.get()).findViewHolderForAdapterPosition(1).itemView.performClick();
        host.runAll();
        assertEquals("One", s.getNowPlayingText());
        c.pause().stop();
        host.runAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        host.runAll();
        assertEquals("Two", s.getNowPlayingText());
        c.restart().start().resume();
        host.runAll();
        for (int row = 0; row < 4; row++) {
            Typeface face = ((TextView) rows(c.get()).findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_title)).getTypeface();
            assertEquals("row " + row, row == 2, face != null && face.getStyle() == Typeface.BOLD);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        host.runAll();
        assertEquals("Three", s.getNowPlayingText());
    }
}
