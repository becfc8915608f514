/*
 * Tests AudioCacheService and the two screens against a local HTTP handler whose answer depends on
 * the path. Paths starting "/late" wait before answering, "/slow" waits after the first bytes,
 * "/missing" answers 404, and ".html" is sent as HTML. Every path sends 4096 zero bytes of body.
 * Tests never sleep for fixed times: they poll through waitFor, and a counter of LOADED broadcasts
 * shows when the cache index has been read. tearDown releases the waiting handlers so their
 * threads end.
 */
package com.mivorio.dev634306.app653003;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.mivorio.dev634306.app653003.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Holds "/late" and "/slow" answers until tearDown counts it down or 10 seconds pass.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Reaches zero once a "/late" request has reached the handler, so a test knows the download is
     * waiting on the server.
     */
    private final CountDownLatch asked = new CountDownLatch(1);
    /**
     * Every state the cache listener reports, in order and across all URLs.
     */
    private final List<CacheState> states = new ArrayList<>();
    /**
     * Number of LOADED broadcasts so far; callers compare it with a value taken before a load.
     */
    private int loads;
    /**
     * Created but not started; the controller is kept so a test can destroy this instance and
     * build a new one.
     */
    private ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    private AudioCacheService cache = controller.get();
    private final Host host = new Host(cache);

    @Before
    public void setUp() throws Exception {
        host.server().createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean html = path.endsWith(".html");
            // Waits before any headers are sent, so the client gets no answer and the download
            // stays QUEUED.
            if (path.startsWith("/late")) {
                asked.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // "/missing" still sends a body, so the error must come from the status and not from
            // an empty answer.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // 4096 bytes, the length the first test expects of the cached file.
                out.write(new byte[4096]);
                out.flush();
                // After the first bytes the connection stays open, keeping the download in
                // DOWNLOADING until it is cancelled.
                if (path.startsWith("/slow")) {
                    release.await(10, TimeUnit.SECONDS);
                }
            } catch (Exception ignored) {
            }
        });
        // Counts LOADED broadcasts from the cache, which arrive only when the host delivers them.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loads++;
            }
        }, new IntentFilter("com.mivorio.dev634306.app653003.AudioCache.broadcast.LOADED"));
        // Each test starts with the test index loaded.
        startCache();
    }

    @After
    public void tearDown() {
        release.countDown();
        host.stop();
    }

    private String url(String name) {
        return "http://localhost:18080/" + name;
    }

    private void startCache() {
        // Set before loading so that states holds a download's whole sequence.
        cache.setListener((uri, state) -> states.add(state));
        // Taken before the call, so only a broadcast from this load ends the wait.
        int before = loads;
        cache.loadCache("test_cache.dat");
        waitFor(() -> loads > before);
    }

    /** Runs the services the app started (downloader, saver, loader) and delivers broadcasts. */
    private void waitFor(BooleanSupplier done) {
        // Gives up silently after 500 rounds of at least 20 ms each, about 10 seconds, and leaves
        // the failure to the assertions that follow.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            host.runAll();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private CacheState download(String name, CacheState until) {
        assertTrue(cache.startDownload(url(name), false, true));
        waitFor(() -> cache.getState(url(name)) == until);
        // After a timeout this is whatever state was reached, so the caller's assertEquals shows
        // it.
        return cache.getState(url(name));
    }

    @Test
    public void cachedTrackIsInCacheFolderAndSurvivesRestart() {
        assertEquals(CacheState.DOWNLOADED, download("track.mp3", CacheState.DOWNLOADED));
        // The exact list shows that each step was reported once and in order.
        assertEquals(Arrays.asList(CacheState.QUEUED, CacheState.DOWNLOADING, CacheState.DOWNLOADED), states);
        File file = new File(cache.getFilePath(url("track.mp3")));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertEquals(4096, file.length());

        // The index file appears only after destroy, so the test waits for it before building a
        // new service.
        controller.destroy();
        File index = RuntimeEnvironment.getApplication().getFileStreamPath("test_cache.dat");
        waitFor(index::exists);
        // A new instance reads the same index, so the entry and its path must come back from the
        // file.
        cache = (controller = Robolectric.buildService(AudioCacheService.class).create()).get();
        startCache();
        waitFor(() -> cache.isCached(url("track.mp3")));
        assertTrue(cache.getItem(url("track.mp3")).cached);
        assertEquals(file.getPath(), cache.getFilePath(url("track.mp3")));
    }

    @Test
    public void deleteRemovesTheFile() {
        download("track.mp3", CacheState.DOWNLOADED);
        File file = new File(cache.getFilePath(url("track.mp3")));
        assertTrue(cache.deleteCachedFile(url("track.mp3")));
        // Deletion may finish later, so the wait covers both the file and the flag.
        waitFor(() -> !file.exists() && !cache.isCached(url("track.mp3")));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url("track.mp3")));
    }

    @Test
    public void missingOrHtmlAnswerIsAnError() {
        // A 404 answer and an HTML content type both end in ERROR, and neither leaves a file
        // behind.
        assertEquals(CacheState.ERROR, download("missing.mp3", CacheState.ERROR));
        assertEquals(CacheState.ERROR, download("page.html", CacheState.ERROR));
        assertFalse(cache.isCached(url("page.html")));
        assertFalse(new File(cache.getFilePath(url("page.html"))).exists());
    }

    @Test
    public void cancelStopsTheDownload() {
        // The "/slow" handler is blocked after 4096 bytes, so DOWNLOADING is reached and stays.
        assertEquals(CacheState.DOWNLOADING, download("slow.mp3", CacheState.DOWNLOADING));
        cache.cancelDownload(url("slow.mp3"));
        waitFor(() -> cache.getState(url("slow.mp3")) == CacheState.CANCELLED);
        assertEquals(CacheState.CANCELLED, cache.getState(url("slow.mp3")));
        // A cancelled download leaves no partial file.
        assertFalse(new File(cache.getFilePath(url("slow.mp3"))).exists());
    }

    @Test
    public void cancelStopsADownloadStillWaitingForTheServer() {
        assertTrue(cache.startDownload(url("late.mp3"), false, true));
        // Once the handler has the request and no headers have been sent, the state is still
        // QUEUED.
        waitFor(() -> asked.getCount() == 0);
        assertEquals(CacheState.QUEUED, cache.getState(url("late.mp3")));
        cache.cancelDownload(url("late.mp3"));
        waitFor(() -> cache.getState(url("late.mp3")) == CacheState.CANCELLED);
        assertEquals(CacheState.CANCELLED, cache.getState(url("late.mp3")));
    }

    private RecyclerView rows(Activity screen) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // Measuring and laying out creates the holders; a row outside the 480 by 800 area would
        // have no holder, and findViewHolderForAdapterPosition would return null.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        return rows;
    }

    /** Picks the row's context menu entry of that group (11 "Cache track" ... 19 "Delete from cache"). */
    private void select(Activity screen, int row, int group) {
        // createContextMenu calls the row's listener, which passes through the adapter's context
        // listener to the screen that fills the menu.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows(screen).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        // Every item of the group goes to onContextItemSelected, as if the user had picked it.
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getGroupId() == group) screen.onContextItemSelected(menu.getItem(i));
    }

    private int mark(Activity screen, int row) {
        // VISIBLE or GONE, as the adapter last bound the row.
        return rows(screen).findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_cached).getVisibility();
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type) {
        // Each screen triggers a cache load, and its broadcast ends the wait.
        int before = loads;
        ActivityController<T> screen = Robolectric.buildActivity(type).setup();
        waitFor(() -> loads > before);
        return screen;
    }

    @Test
    public void rowsFollowTheCacheAndCacheTrackPlaysTheRowWhenItIsThere() {
        AudioService player = host.service(AudioService.class);
        // The same steps run on both screens, each with its own remote.wav URL at row 2.
        for (Class<? extends Activity> type : Arrays.asList(Audio178604.class, Audio178691.class)) {
            Activity screen = open(type).get();
            String uri = url(type.getSimpleName() + "/remote.wav");
            // Group 11 both caches and plays, so the wait needs the file and playback.
            select(screen, 2, 11);
            waitFor(() -> cache.isCached(uri) && player.isPlaying());
            assertTrue(new File(cache.getFilePath(uri)).exists());
            assertEquals(View.VISIBLE, mark(screen, 2));
            assertEquals(View.GONE, mark(screen, 0));
            assertEquals("Remote tone", player.getNowPlayingText());
            // Playback stops here, so the final isStopped shows that groups 19 and 12 start no
            // playback.
            shadowOf(screen).clickMenuItem(R.id.stop);
            host.runAll();
            select(screen, 2, 19);
            waitFor(() -> !cache.isCached(uri));
            assertEquals(View.GONE, mark(screen, 2));
            // Group 12 caches the track again, and the final check shows it does not play it.
            select(screen, 2, 12);
            waitFor(() -> cache.isCached(uri));
            assertEquals(View.VISIBLE, mark(screen, 2));
            assertTrue(player.isStopped());
        }
    }

    @Test
    public void aScreenLeftUnbindsAndItsDownloadsStayKnownAndSaved() {
        // On Wi-Fi, where the screens keep a cached track's flag while its file is there.
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected Wi-Fi network.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        String uri = url("Audio178604/remote.wav");
        ActivityController<Audio178604> first = open(Audio178604.class);
        select(first.get(), 2, 12);
        waitFor(() -> cache.isCached(uri));
        first.pause().stop().destroy();
        // Destroying the screen leaves no bound connection, so the adapter's binding to the cache
        // was released.
        assertEquals(Arrays.asList(), shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections());
        // Built without waiting for its load broadcast, then the cache entry is checked.
        Robolectric.buildActivity(Audio178604.class).setup();
        host.runAll();
        assertTrue(cache.isCached(uri));
        open(Audio178691.class);
        // Opening the other screen makes isCached report false for this URL, and reopening the
        // first screen makes it true again.
        assertFalse(cache.isCached(uri));
        open(Audio178604.class);
        assertTrue(cache.isCached(uri));
    }
}
