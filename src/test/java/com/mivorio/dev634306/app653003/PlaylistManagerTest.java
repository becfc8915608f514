/*
 * Tests Audio178701's list, which starts requests to Audio178701_PlaylistManager, and
 * Audio178691's rows. Host serves a two-station .m3u on localhost and counts fetches, letting
 * tests tell a fresh download from a load of the saved JSON file. Each test drives the manager one
 * request at a time through handleNext, then checks the rows, the status the manager reports and
 * the saved file. Tests that edit the saved file or shared preferences do so between requests, so
 * the next request sees the change.
 */
package com.mivorio.dev634306.app653003;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Audio178701's expandable list (a .m3u served on this machine) through its PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Counts requests for the .m3u; reopen and stale-file tests compare it with the number of
     * downloads expected.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    private final Host host = new Host();

    private void serve() throws Exception {
        // Two #EXTINF entries give two stations; with the screen's other entry the expanded list
        // has three rows.
        host.serve("/radio.m3u", () -> {
            fetches.incrementAndGet();
            return "#EXTM3U\n#EXTINF:-1,Station One\nhttp://localhost:18080/one\n#EXTINF:-1,Station Two\nhttp://localhost:18080/two\n";
        });
    }

    @After
    public void stop() {
        host.stop();
    }

    /** Runs the next request the screen sent to its manager, then delivers the manager's broadcasts. */
    private String handleNext() {
        // Strips everything up to the last dot of the action, so a request ending in .LOAD returns
        // LOAD. Throws NullPointerException when the screen started no such request.
        return host.run("Audio178701_PlaylistManager").getAction().replaceAll(".*\\.", "");
    }

    private Audio178701 open() {
        return Robolectric.buildActivity(Audio178701.class).setup().get();
    }

    private int rows(Audio178701 screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private PlaylistStatus status(Audio178701 screen) {
        return Audio178701_PlaylistManager.getStatus(screen);
    }

    @Test
    public void rowsShowTitlesATapPlaysTheRowAndALongPressBuildsItsMenu() {
        Audio178691 screen = Robolectric.buildActivity(Audio178691.class).setup().get();
        // Row 1 is a bound row because setup laid out the list.
        View row = ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Tone D", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        row.performClick();
        Intent play;
        // Skips started services without a TRACK_INDEX extra, such as the screen's binds, until
        // the play request appears.
        do {
            play = shadowOf(screen).getNextStartedService();
        } while (!play.hasExtra("com.mivorio.dev634306.app653003.extra.TRACK_INDEX"));
        assertEquals(1, play.getIntExtra("com.mivorio.dev634306.app653003.extra.TRACK_INDEX", -1));
        assertEquals(host.service(AudioService.class).getPlayAction(), play.getAction());
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row.createContextMenu(menu);
        assertEquals("Tone D", menu.getHeaderTitle().toString());
    }

    @Test
    public void firstOpenExpandsTheFetchedListAndSavesIt() throws Exception {
        serve();
        Audio178701 screen = open();
        // The first open requests LOAD; with no saved file an EXPAND follows, which downloads the
        // .m3u and saves the result.
        assertEquals("LOAD", handleNext());
        assertEquals("EXPAND", handleNext());
        assertEquals(3, rows(screen));
        // Position 2 is the second station of the .m3u, after the screen's own entry and Station
        // One.
        assertEquals("Station Two", ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2).title);
        assertEquals(PlaylistStatus.SAVED, status(screen));
        assertTrue(new File(screen.getFilesDir(), "Audio178701_playlist.json").exists());
    }

    @Test
    public void reopenLoadsTheSavedFileWithoutFetching() throws Exception {
        serve();
        open();
        handleNext();
        handleNext();
        // The second open finds the file just saved, so LOAD alone fills the list and the fetch
        // count stays at 1.
        Audio178701 screen = open();
        assertEquals("LOAD", handleNext());
        assertEquals(PlaylistStatus.FRESH, status(screen));
        assertEquals(3, rows(screen));
        assertEquals(1, fetches.get());
    }

    @Test
    public void aFileOlderThanADayIsNotUsed() throws Exception {
        serve();
        open();
        handleNext();
        handleNext();
        File file = new File(host.app.getFilesDir(), "Audio178701_playlist.json");
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        // Rewrites only the timestamp field to two days back, leaving the rest of the saved list
        // as written.
        Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath())).replaceAll("\"timestamp\":\\d+", "\"timestamp\":" + twoDaysAgo).getBytes());
        Audio178701 screen = open();
        handleNext();
        // The old file is reported STALE and an EXPAND follows, making a second download.
        assertEquals(PlaylistStatus.STALE, status(screen));
        assertEquals("EXPAND", handleNext());
        assertEquals(2, fetches.get());
    }

    @Test
    public void anUnreadableSavedFileIsALoadErrorAndTheListIsFetchedAgain() throws Exception {
        serve();
        // The JSON stops after the timestamp key, so parsing the file fails.
        Files.write(new File(host.app.getFilesDir(), "Audio178701_playlist.json").toPath(), "{\"timestamp\":".getBytes());
        Audio178701 screen = open();
        assertEquals("LOAD", handleNext());
        assertEquals(PlaylistStatus.ERROR_LOADING, status(screen));
        assertEquals("EXPAND", handleNext());
        assertEquals(3, rows(screen));
    }

    @Test
    public void aScreenRecreatedWhileItsListLoadsShowsTheManagersList() throws Exception {
        serve();
        ActivityController<Audio178701> first = Robolectric.buildActivity(Audio178701.class).setup();
        handleNext();
        handleNext();
        // The manager's worker is loading the list again when the screen is recreated.
        host.app.getSharedPreferences(Audio178701_PlaylistManager.SHARED_PREFS, 0).edit().putString("STATUS", "LOADING").commit();
        assertEquals(3, rows(first.recreate().get()));
    }

    @Test
    public void anExpandAfterACancelIsReportedCancelledOnce() {
        Audio178701 screen = open();
        handleNext();
        Intent expand;
        // Walks the started services until the EXPAND request, skipping binds and the LOAD
        // request.
        do {
            expand = shadowOf(host.app).getNextStartedService();
        } while (!Audio178701_PlaylistManager.ACTION_EXPAND.equals(expand.getAction()));
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Audio178701_PlaylistManager.BROADCAST_ERROR);
        // The filter needs the default category to match error broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(Audio178701_PlaylistManager.EXTRA_STATUS));
            }
        }, filter);
        IntentServiceController<Audio178701_PlaylistManager> manager = Robolectric.buildIntentService(Audio178701_PlaylistManager.class, expand).create();
        // The cancel reaches the manager before it handles the expand, so the expand ends
        // cancelled and only one error is broadcast.
        manager.get().onStartCommand(new Intent(Audio178701_PlaylistManager.ACTION_CANCEL), 0, 1);
        manager.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("CANCELLED_EXPANDING"), errors);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(screen));
    }

    @Test
    public void serverDownGivesErrorAndRefreshExpandsAgain() {
        // No .m3u is served in this test, so the expand fails.
        Audio178701 screen = open();
        handleNext();
        MenuItem refresh = ReflectionHelpers.getField(screen, "refreshMenuItem");
        // The refresh item has an action view while a request is pending and loses it once the
        // expand reports its error.
        assertNotNull(refresh.getActionView());
        assertEquals("EXPAND", handleNext());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status(screen));
        assertNull(refresh.getActionView());
        // Tapping refresh starts another EXPAND and restores the action view.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        assertEquals("EXPAND", handleNext());
    }
}
