package com.mivorio.dev634306.app653003;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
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
import org.robolectric.android.controller.ServiceController;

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
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<CacheState> states = new ArrayList<>();
    private int loads;
    private ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    private AudioCacheService cache = controller.get();
    private final Host host = new Host(cache);

    @Before
    public void setUp() throws Exception {
        host.server().createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean html = path.endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[4096]);
                out.flush();
                if (path.startsWith("/slow")) {
                    release.await(10, TimeUnit.SECONDS);
                }
            } catch (Exception ignored) {
            }
        });
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loads++;
            }
        }, new IntentFilter("com.mivorio.dev634306.app653003.AudioCache.broadcast.LOADED"));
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
        cache.setListener((uri, state) -> states.add(state));
        int before = loads;
        cache.loadCache("test_cache.dat");
        waitFor(() -> loads > before);
    }

    /** Runs the services the app started (downloader, saver, loader) and delivers broadcasts. */
    private void waitFor(BooleanSupplier done) {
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
        return cache.getState(url(name));
    }

    @Test
    public void cachedTrackIsInCacheFolderAndSurvivesRestart() {
        assertEquals(CacheState.DOWNLOADED, download("track.mp3", CacheState.DOWNLOADED));
        assertEquals(Arrays.asList(CacheState.QUEUED, CacheState.DOWNLOADING, CacheState.DOWNLOADED), states);
        File file = new File(cache.getFilePath(url("track.mp3")));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertEquals(4096, file.length());

        controller.destroy();
        File index = RuntimeEnvironment.getApplication().getFileStreamPath("test_cache.dat");
        waitFor(index::exists);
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
        waitFor(() -> !file.exists() && !cache.isCached(url("track.mp3")));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url("track.mp3")));
    }

    @Test
    public void missingOrHtmlAnswerIsAnError() {
        assertEquals(CacheState.ERROR, download("missing.mp3", CacheState.ERROR));
        assertEquals(CacheState.ERROR, download("page.html", CacheState.ERROR));
        assertFalse(cache.isCached(url("page.html")));
        assertFalse(new File(cache.getFilePath(url("page.html"))).exists());
    }

    @Test
    public void cancelStopsTheDownload() {
        assertEquals(CacheState.DOWNLOADING, download("slow.mp3", CacheState.DOWNLOADING));
        cache.cancelDownload(url("slow.mp3"));
        waitFor(() -> cache.getState(url("slow.mp3")) == CacheState.CANCELLED);
        assertEquals(CacheState.CANCELLED, cache.getState(url("slow.mp3")));
        assertFalse(new File(cache.getFilePath(url("slow.mp3"))).exists());
    }

    @Test
    public void screenCachesARemoteRowFromItsContextMenu() {
        Audio178604 screen = Robolectric.buildActivity(Audio178604.class).setup().get();
        int before = loads;
        waitFor(() -> loads > before);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(2).itemView.createContextMenu(menu);
        MenuItem cacheTrack = null;
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getGroupId() == 11) cacheTrack = menu.getItem(i);
        assertEquals("Cache track", cacheTrack.getTitle().toString());
        screen.onContextItemSelected(cacheTrack);
        String uri = url("Audio178604/remote.wav");
        waitFor(() -> cache.isCached(uri));
        assertTrue(new File(cache.getFilePath(uri)).exists());
        RecyclerView rows = screen.findViewById(R.id.recycler);
        rows.getAdapter().notifyDataSetChanged();
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        assertEquals(View.VISIBLE, rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.row_cached).getVisibility());
        assertEquals(View.GONE, rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_cached).getVisibility());
    }
}
