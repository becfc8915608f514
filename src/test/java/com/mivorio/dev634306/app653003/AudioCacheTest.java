package com.mivorio.dev634306.app653003;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.mivorio.dev634306.app653003.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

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
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private final CountDownLatch release = new CountDownLatch(1);
    private final Map<Class<?>, ServiceController<? extends Service>> workers = new HashMap<>();
    private final List<CacheState> states = new ArrayList<>();
    private HttpServer server;
    private int loads;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    private AudioService player; // the screen's binder holds it only weakly

    @Before
    public void setUp() throws Exception {
        serve(0);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loads++;
            }
        }, new IntentFilter("com.mivorio.dev634306.app653003.AudioCache.broadcast.LOADED"));
        startCache();
    }

    private void serve(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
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
        server.start();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + name;
    }

    private void startCache() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        cache.setListener((uri, state) -> states.add(state));
        int before = loads;
        cache.loadCache("test_cache.dat");
        waitFor(() -> loads > before);
    }

    /** Runs the services the app started (downloader, saver, loader) and delivers broadcasts. */
    private void waitFor(BooleanSupplier done) {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                Class<? extends Service> type = intent.getComponent().getClassName().endsWith("FileDownloader") ? FileDownloader.class
                        : intent.getComponent().getClassName().endsWith("Saver") ? AudioCacheSaver.class : AudioCacheLoader.class;
                ServiceController<? extends Service> worker = workers.get(type);
                if (worker == null) {
                    workers.put(type, worker = Robolectric.buildService(type, intent).create());
                }
                worker.withIntent(intent).startCommand(0, i);
            }
            shadowOf(Looper.getMainLooper()).idle();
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
    public void screenCachesARemoteRowFromItsContextMenu() throws Exception {
        server.stop(0);
        serve(18080); // the port of the screen's remote track
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.mivorio.dev634306.app653003.audio.action.START", null, app, AudioService.class);
        player = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), player.onBind(bind));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class), null, cache.onBind(null));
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
