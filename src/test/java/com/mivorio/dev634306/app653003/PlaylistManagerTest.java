package com.mivorio.dev634306.app653003;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Audio178701's expandable list (a .m3u served on this machine) through its PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final AtomicInteger fetches = new AtomicInteger();
    private HttpServer server;
    /** Held here: the binder keeps only a weak reference to the service. */
    private final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();

    private void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
        server.createContext("/radio.m3u", exchange -> {
            fetches.incrementAndGet();
            byte[] body = "#EXTM3U\n#EXTINF:-1,Station One\nhttp://localhost:18080/one\n#EXTINF:-1,Station Two\nhttp://localhost:18080/two\n".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @Before
    public void bindServices() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.mivorio.dev634306.app653003.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), audioService.onBind(bind));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class), null, Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    /** Runs the next request the screen sent to its manager, then delivers the manager's broadcasts. */
    private String handleNext() {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!intent.getComponent().getClassName().endsWith("Audio178701_PlaylistManager"));
        Robolectric.buildIntentService(Audio178701_PlaylistManager.class).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return intent.getAction().replaceAll(".*\\.", "");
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
        View row = ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Tone D", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        row.performClick();
        Intent play;
        do {
            play = shadowOf(screen).getNextStartedService();
        } while (!play.hasExtra("com.mivorio.dev634306.app653003.extra.TRACK_INDEX"));
        assertEquals(1, play.getIntExtra("com.mivorio.dev634306.app653003.extra.TRACK_INDEX", -1));
        assertEquals(audioService.getPlayAction(), play.getAction());
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row.createContextMenu(menu);
        assertEquals("Tone D", menu.getHeaderTitle().toString());
    }

    @Test
    public void firstOpenExpandsTheFetchedListAndSavesIt() throws Exception {
        serve();
        Audio178701 screen = open();
        assertEquals("LOAD", handleNext());
        assertEquals("EXPAND", handleNext());
        assertEquals(3, rows(screen));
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
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Audio178701_playlist.json");
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath())).replaceAll("\"timestamp\":\\d+", "\"timestamp\":" + twoDaysAgo).getBytes());
        Audio178701 screen = open();
        handleNext();
        assertEquals(PlaylistStatus.STALE, status(screen));
        assertEquals("EXPAND", handleNext());
        assertEquals(2, fetches.get());
    }

    @Test
    public void serverDownGivesErrorAndRefreshExpandsAgain() {
        Audio178701 screen = open();
        handleNext();
        MenuItem refresh = ReflectionHelpers.getField(screen, "refreshMenuItem");
        assertNotNull(refresh.getActionView());
        assertEquals("EXPAND", handleNext());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status(screen));
        assertNull(refresh.getActionView());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        assertEquals("EXPAND", handleNext());
    }
}
