package com.mivorio.dev634306.app653003;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The music controls and options menu of the three audio screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreenControlsTest {
    private static final Class<?>[] SCREENS = {Audio178604.class, Audio178691.class, Audio178701.class};
    private final Host host = new Host();
    private final Application app = host.app;
    private final AudioService s = host.service(AudioService.class);

    @Before
    public void setUp() throws Exception {
        host.serve("/radio.m3u", () -> "#EXTM3U\n#EXTINF:-1,One\nhttp://localhost:18080/one\n#EXTINF:-1,Two\nhttp://localhost:18080/two\n");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Opens the screen with the modes its screens share reset. */
    private ActivityController<? extends Activity> open(Class<?> screen) {
        app.getSharedPreferences("com.mivorio.dev634306.app653003.AudioActivity", 0).edit().clear().commit();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup();
        host.runAll();
        return c;
    }

    private void click(Activity a, int id, String toast) {
        a.findViewById(id).performClick();
        host.runAll();
        if (toast != null) assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private String title(Activity a, int row) {
        RecyclerView rows = a.findViewById(R.id.recycler);
        return ((PlaylistAdapter) rows.getAdapter()).getItem(row).title;
    }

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

    @Test
    public void playingScreenSeeksSkipsSharesAndStops() throws Exception {
        for (Class<?> screen : SCREENS) {
            Activity a = open(screen).get();
            RecyclerView rows = a.findViewById(R.id.recycler);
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
}
